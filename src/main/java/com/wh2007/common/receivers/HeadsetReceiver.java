/*
 * Posts a HeadsetEvent on the default EventBus for each headset-plug broadcast. The event carries
 * no data, so whether the headset went in or out is not passed on.
 */
package com.wh2007.common.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.wh2007.meeting.event.HeadsetEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Turns each wired-headset plug broadcast, in or out, into a HeadsetEvent.
 */
public class HeadsetReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        if (!Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) return;
        EventBus.getDefault().post(new HeadsetEvent());
    }
}
