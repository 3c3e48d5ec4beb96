/*
 * Maps two broadcast actions onto the default EventBus. An outgoing call posts OFFHOOK at once,
 * and a phone-state change posts the state named by EXTRA_STATE. Other actions, and states that
 * are missing or unknown, post nothing.
 */
package com.wh2007.common.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.wh2007.common.event.IntHolder;

import org.greenrobot.eventbus.EventBus;

/**
 * Turns phone-state and outgoing-call broadcasts into an IntHolder event holding the call state
 * (TelephonyManager.CALL_STATE_IDLE, _RINGING or _OFFHOOK); an outgoing call counts as off-hook.
 */
public class PhoneCallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(action)) {
            EventBus.getDefault().post(new IntHolder(TelephonyManager.CALL_STATE_OFFHOOK));
        } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
            // The extra may be null; the comparisons call equals on the constants, so a null state
            // matches none of them and nothing is posted.
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
                EventBus.getDefault().post(new IntHolder(TelephonyManager.CALL_STATE_RINGING));
            } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
                EventBus.getDefault().post(new IntHolder(TelephonyManager.CALL_STATE_OFFHOOK));
            } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
                EventBus.getDefault().post(new IntHolder(TelephonyManager.CALL_STATE_IDLE));
            }
        }
    }
}
