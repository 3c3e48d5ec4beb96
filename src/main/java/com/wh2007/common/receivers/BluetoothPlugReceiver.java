/*
 * Turns Bluetooth adapter and connection-state broadcasts into FlagHolder events on the default
 * EventBus. It posts false when the link is going down and true when it is up, after checking
 * profile connection states on the default adapter. A static latch, shared by every instance in
 * the process, lets the drop branch run at most once until a connected broadcast re-arms it.
 */
package com.wh2007.common.receivers;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.wh2007.common.event.FlagHolder;

import org.greenrobot.eventbus.EventBus;

public class BluetoothPlugReceiver extends BroadcastReceiver {

    /**
     * Set after the first pass through the drop branch, whether or not an event was posted, and
     * cleared only by the connected branch, so repeated disconnect broadcasts produce at most one
     * false event in between.
     */
    private static boolean stateNotified = false;

    @Override
    @SuppressLint("MissingPermission")
    public void onReceive(Context context, Intent intent) {
        // A null context, null intent or empty action ends the call with no effect; actions other
        // than the two listed fall out of the switch untouched.
        if (context == null) return;
        if (intent == null) return;
        String action = intent.getAction();
        if (action == null || TextUtils.isEmpty(action)) return;
        switch (action) {
            case BluetoothAdapter.ACTION_STATE_CHANGED:
            case BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED:
                // An adapter state change is read through EXTRA_STATE and a connection change
                // through EXTRA_CONNECTION_STATE; a connection broadcast without it defaults to
                // disconnected and takes the drop branch.
                int connectState = BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)
                        ? intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                        : intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED);
                // getDefaultAdapter returns null on a device without Bluetooth; the drop branch
                // then skips everything, latch included, and the connected branch returns early.
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // State values not listed here, such as the default from a state broadcast lacking
                // its extra, match no case and do nothing.
                switch (connectState) {
                    case BluetoothAdapter.STATE_DISCONNECTED:
                    case BluetoothAdapter.STATE_DISCONNECTING:
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        // False is posted only when one of the two profile queries reports one of
                        // the four listed states; the latch closes either way, so a later drop
                        // stays silent until a connected broadcast.
                        if (!stateNotified && bluetoothAdapter != null) {
                            int a2dp = bluetoothAdapter.getProfileConnectionState(BluetoothAdapter.STATE_CONNECTED);
                            int hcd1 = bluetoothAdapter.getProfileConnectionState(BluetoothAdapter.STATE_CONNECTING);
                            if (a2dp == BluetoothAdapter.STATE_DISCONNECTING
                                    || hcd1 == BluetoothAdapter.STATE_DISCONNECTING
                                    || a2dp == BluetoothAdapter.STATE_CONNECTED
                                    || hcd1 == BluetoothAdapter.STATE_DISCONNECTED) {
                                FlagHolder state = new FlagHolder(false);
                                EventBus.getDefault().post(state);
                            }
                            stateNotified = true;
                        }
                        break;
                    case BluetoothAdapter.STATE_CONNECTED:
                        // Returning here also leaves the latch unchanged, so a connected broadcast
                        // without an adapter does not re-arm the drop event.
                        if (bluetoothAdapter == null) return;
                        // True is posted only for an enabled adapter whose profile queries report
                        // connected; the latch is cleared regardless.
                        if (bluetoothAdapter.isEnabled()) {
                            int a2dp = bluetoothAdapter.getProfileConnectionState(BluetoothAdapter.STATE_CONNECTED);
                            int hdp = bluetoothAdapter.getProfileConnectionState(BluetoothAdapter.STATE_CONNECTING);
                            if (a2dp == BluetoothAdapter.STATE_CONNECTED || hdp == BluetoothAdapter.STATE_CONNECTED) {
                                FlagHolder flagHolder = new FlagHolder(true);
                                EventBus.getDefault().post(flagHolder);
                            }
                        }
                        stateNotified = false;
                        break;
                    // Connecting is ignored and keeps the latch as it was.
                    case BluetoothAdapter.STATE_CONNECTING:
                        break;
                }
                break;
        }
    }
}
