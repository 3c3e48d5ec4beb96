/*
 * Meeting fragment whose readArguments and loadMeetingState hooks are empty; it only binds
 * BaseMeetingView to LoadingView and implements LoadingHost.
 */
package com.wh2007.meeting.presenter;

import com.wh2007.meeting.more.base.BaseMeetingView;
import com.wh2007.meeting.more.view.LoadingHost;
import com.wh2007.meeting.more.view.LoadingView;

public class PlaceholderFragment extends BaseMeetingView<LoadingView> implements LoadingHost {
    @Override
    protected void readArguments() {
    }


    @Override
    protected void loadMeetingState() {
    }

}
