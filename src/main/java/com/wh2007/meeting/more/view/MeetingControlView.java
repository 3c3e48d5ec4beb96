/*
 * View contract for meeting control: the presenter pushes connection info and two sets of meeting
 * flags, drives start, pause, end and clear steps, hides dialogs, and restores state from a
 * Bundle.
 */
package com.wh2007.meeting.more.view;

import android.os.Bundle;

import com.wh2007.mvp.base.MvpView;

public interface MeetingControlView extends MvpView {

    void restoreMeetingState(Bundle savedInstanceState);

    void showMeetingInfo(String ip, String userId, int sign);

    void updateMeetingFlags(String meetingId, String date, boolean meetingStatus, boolean isHost);

    void setMeetingFlags(String meetingId, String date, boolean statusAction, boolean isLastSign);

    void clearMeeting();

    void showStartDialog();

    void pauseMeeting();

    void onMeetingEnd();

    void hideDialog();
}
