/*
 * View contract for recording: the presenter shows a FrameQueue source with a tag, toggles the
 * recording flag, reports errors, sets progress from a start and a length, and lists recorded
 * DelayOption items.
 */
package com.wh2007.meeting.more.view;

import com.wh2007.media.render.FrameQueue;
import com.wh2007.meeting.model.DelayOption;
import com.wh2007.mvp.base.MvpView;

import java.util.ArrayList;

public interface MeetingInfoView extends MvpView {

    void showRecordSource(FrameQueue recordSource, String tag);

    void setRecording(boolean recording);

    void showRecordError(String error);

    void setProgress(int startLen, int length);

    void showRecordedList(ArrayList<DelayOption> info, int i);
}
