/*
 * Checks that the headset, phone-call and Bluetooth receivers turn system broadcasts into EventBus
 * posts. A Subscriber registered on the default bus around each test records what arrives. The
 * headset receiver is reached through a real registered broadcast. The other two receivers have
 * onReceive called directly.
 */
package com.wh2007.common.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.wh2007.common.event.FlagHolder;
import com.wh2007.common.event.IntHolder;
import com.wh2007.meeting.event.HeadsetEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    /**
     * Each handler appends to one list, so the tests can assert on the order and the count of all
     * events together.
     */
    public static class Subscriber {
        final List<Object> events = new ArrayList<>();

        @Subscribe
        public void onHeadset(HeadsetEvent event) {
            events.add(event);
        }

        @Subscribe
        public void onCallState(IntHolder event) {
            // Only the int value is stored, so the list can be compared with the TelephonyManager
            // call-state constants.
            events.add(event.getValue());
        }

        @Subscribe
        public void onBluetooth(FlagHolder event) {
            // Stores the Boolean flag, which the Bluetooth test casts back.
            events.add(event.getFlag());
        }
    }

    private final Subscriber subscriber = new Subscriber();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void register() {
        // Registering before each test and unregistering after keeps a subscriber from receiving
        // another test's events.
        EventBus.getDefault().register(subscriber);
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(subscriber);
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // Robolectric delivers registered broadcasts on the main looper, so it must be idled
        // before the assertions can see the posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void headsetPlugBroadcastReachesTheSubscriber() {
        // as BaseApplication.registerHeadsetReceiver registers it
        app.registerReceiver(new HeadsetReceiver(), new IntentFilter("android.intent.action.HEADSET_PLUG"));
        // A state of 1 and then 0 sends a plug and then an unplug.
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));

        // Both broadcasts post, not just the plug.
        assertEquals(2, subscriber.events.size());
        assertTrue(subscriber.events.get(0) instanceof HeadsetEvent);
    }

    @Test
    public void phoneCallBroadcastsPostTheCallState() {
        // Called directly with the application as context, without registering the receiver.
        PhoneCallReceiver receiver = new PhoneCallReceiver();
        receiver.onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        receiver.onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        // An outgoing-call broadcast carries no state extra, and the expected list shows it posts
        // CALL_STATE_OFFHOOK.
        receiver.onReceive(app, new Intent(Intent.ACTION_NEW_OUTGOING_CALL));
        // a broadcast without a state posts nothing
        receiver.onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));

        // Ringing, idle and off-hook arrive in broadcast order, and the broadcast without a state
        // adds nothing.
        assertEquals(Arrays.<Object>asList(TelephonyManager.CALL_STATE_RINGING,
                TelephonyManager.CALL_STATE_IDLE, TelephonyManager.CALL_STATE_OFFHOOK), subscriber.events);
    }

    @Test
    public void bluetoothConnectPostsTrueAndTheNextDropPostsFalseOnce() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Gives the shadow adapter an enabled state and an A2DP connection, since the receiver
        // consults the adapter.
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        BluetoothPlugReceiver receiver = new BluetoothPlugReceiver();
        Intent connected = new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_CONNECTED);
        Intent dropped = new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED);

        receiver.onReceive(app, connected);
        receiver.onReceive(app, dropped);
        // A second drop posts nothing, so only two events are recorded: true, then false.
        receiver.onReceive(app, dropped);

        assertEquals(2, subscriber.events.size());
        assertTrue((Boolean) subscriber.events.get(0));
        assertFalse((Boolean) subscriber.events.get(1));
    }
}
