/*
 * Relays screen-share notification actions to the EventBus as NamedState events named after the
 * action, carrying the pause and landscape flags from the extras.
 */
package com.wh2007.common.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.wh2007.common.contract.Marker;
import com.wh2007.common.event.NamedState;
import com.wh2007.common.util.ScreenShareNotifier;

import org.greenrobot.eventbus.EventBus;

public class SSNotificationReceive extends BroadcastReceiver implements Marker {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) return;
        // A missing id reads as -1, so an intent without one is dropped unless getNotificationId
        // returns -1 too.
        int id = intent.getIntExtra("notification_id", -1);
        boolean pause = intent.getBooleanExtra("notification_pause", false);
        boolean land = intent.getBooleanExtra("notification_land", false);
        int myId = ScreenShareNotifier.getNotificationId();

        // Only intents for the notification currently held by ScreenShareNotifier are forwarded;
        // any other id is ignored.
        if (id != myId) return;
        NamedState namedState = new NamedState(action);
        namedState.setEnabled(pause);
        namedState.setVisible(land);
        EventBus.getDefault()
                .post(namedState);
    }
}
