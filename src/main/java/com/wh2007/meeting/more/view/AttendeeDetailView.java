/*
 * View contract for an attendee detail screen: the presenter installs a detail list adapter, hands
 * over an attendee for click handling, and the view saves and restores its state through a Bundle.
 */
package com.wh2007.meeting.more.view;

import android.os.Bundle;

import app.model.AttendeeInfo;
import com.wh2007.meeting.ui.adapters.AttendeeDetailRvAdapter;
import com.wh2007.mvp.base.MvpView;

public interface AttendeeDetailView extends MvpView {

    void saveDetailState(Bundle outState);

    void setDetailAdapter(AttendeeDetailRvAdapter attendeeDetailRvAdapter);

    void setDetailListener(AttendeeInfo attendeeInfo);

    void restoreDetailState(Bundle savedInstanceState);
}
