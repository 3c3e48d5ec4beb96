/*
 * Minimal meeting fragment bound to PlaceholderView with an EventHandler tied to it. Its setup
 * hooks are empty, and its handler reads the message code without acting on it. releaseResources
 * unregisters the fragment from the default EventBus and then quits the handler.
 */
package com.wh2007.meeting.presenter;

import android.os.Bundle;
import android.os.Message;

import com.wh2007.meeting.more.base.BaseMeetingView;
import com.wh2007.meeting.more.view.PlaceholderHost;
import com.wh2007.meeting.more.view.PlaceholderView;
import com.wh2007.open.handler.BaseHandler;

import org.greenrobot.eventbus.EventBus;

public class EventFragment extends BaseMeetingView<PlaceholderView> implements PlaceholderHost {
    private EventHandler handler = new EventHandler(this);

    @Override
    protected void readArguments() {

    }

    @Override
    protected void releaseResources() {
        EventBus.getDefault().unregister(this);
        handler.quit();
    }

    @Override
    protected void loadMeetingState() {

    }

    /**
     * Handler bound to the fragment; it supplies the handleMessage and beforeQuitLooper hooks of
     * BaseHandler, and neither of them touches the fragment.
     */
    static class EventHandler extends BaseHandler<EventFragment> {
        EventHandler(EventFragment eventFragment) {
            super(eventFragment);
        }

        @Override
        protected void handleMessage(EventFragment thizObject, Message msg, Bundle bundle) {
            int what = msg.what;
        }

        @Override
        protected void beforeQuitLooper(EventFragment thizObject) {

        }
    }
}
