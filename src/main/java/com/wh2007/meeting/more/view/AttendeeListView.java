/*
 * View contract for an attendee list: it installs an AttendeeRvAdapter, shows an attendee name,
 * and saves and restores its state through a Bundle.
 */
package com.wh2007.meeting.more.view;

import android.os.Bundle;

import com.wh2007.meeting.ui.adapters.AttendeeRvAdapter;
import com.wh2007.mvp.base.MvpView;

public interface AttendeeListView extends MvpView {

    void restoreAttendeeState(Bundle savedInstanceState);

    void setAttendeeAdapter(AttendeeRvAdapter attendeeRvAdapter);

    void saveAttendeeState(Bundle outState);

    void showAttendeeName(String name);
}
