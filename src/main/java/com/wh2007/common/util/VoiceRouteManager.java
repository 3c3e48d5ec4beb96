/*
 * Manages the call audio route among speaker, earphone, wired headset and Bluetooth while holding
 * voice-call audio focus. The route code in mode changes through setMode, switchMode and the
 * event-driven switch and exit methods. These toggle speakerphone, Bluetooth SCO and the
 * AudioManager mode, and report each change to the listener, cast to RoomPresenter, through
 * onAudioRouteChanged. Headset plug and Bluetooth events arrive through EventBus on the main
 * thread, and audio-device callbacks are added when g.c() is true. release removes these
 * registrations, restores normal mode and nulls audioManager, which most methods dereference.
 */
package com.wh2007.common.util;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import com.bumptech.glide.q.g;
import com.wh2007.common.event.FlagHolder;
import com.wh2007.meeting.event.HeadsetEvent;
import com.wh2007.meeting.presenter.RoomPresenter;
import com.wh2007.open.handler.AudioDeviceCallbacks;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("MissingPermission")
public class VoiceRouteManager implements AudioManager.OnAudioFocusChangeListener, AudioDeviceCallbacks.AudioDeviceListener {

    public interface VoiceStateListener {
    }

    // Route codes: 0 speaker, 1 earphone, 2 wired headset, 3 bluetooth, -1 unavailable.
    private int mode = 0;
    /**
     * Route that resumeRoute tries to return to, starting as earphone.
     */
    private int savedMode = 1;
    private boolean hasAudioFocus = false;
    private AudioManager audioManager = null;
    private VoiceStateListener listener = null;
    /**
     * One list reused by getAvailableModes, so every caller gets the same object, rebuilt on each
     * call.
     */
    private List<Integer> availableModes;

    /**
     * A new instance has no focus yet, so it always requests voice-call focus, registers for
     * events, and then feeds itself a focus gain to set the first route.
     */
    public VoiceRouteManager(Context context, VoiceStateListener listener) {
        if (!hasAudioFocus) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            if (null == audioManager) {
                g.b("VoiceUtil", "VoiceUtils resume failed!");
            }

            // The request's return value is not read; hasAudioFocus becomes true only through the
            // simulated gain below.
            audioManager.requestAudioFocus(this, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
        }

        this.listener = listener;

        availableModes = new ArrayList<>();

        if (g.c())
            AudioDeviceCallbacks.addOnAudioDeviceChangeListener(this);
        EventBus.getDefault().register(this);

        // With mode at its start value 0, the gain path turns on the speaker and reports route 0.
        onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    }

    // Sets the audio route to speaker, earphone, wired headset or bluetooth headset.
    // Returns 0 on success, 1 if unchanged, 2 for an unknown route, 3 if the route is unavailable.
    public int setMode(int voiceMode) {
        // Asking for the current route returns 1 without touching any device.
        if (voiceMode == mode) {
            return 1;
        }

        switch (voiceMode) {
            case 0:
                enableSpeaker();

                if (isBluetoothConnected()) {
                    disableBluetoothSco();
                }

                break;

            // The wired route needs a plugged headset; it enters communication mode, stops SCO if
            // Bluetooth is connected, and turns the speaker off.
            case 2:
                if (isWiredHeadsetOn()) {
                    enableVoiceCallMode();

                    if (isBluetoothConnected())
                        disableBluetoothSco();

                    disableSpeaker();
                } else {
                    return 3;
                }

                break;

            // Earphone is refused while a wired headset is plugged; applyAudioMode then chooses
            // normal or communication mode.
            case 1:
                if (isWiredHeadsetOn()) {
                    return 3;
                } else {
                    if (isBluetoothConnected()) {
                        disableBluetoothSco();
                    }

                    disableSpeaker();
                    applyAudioMode();
                }
                break;

            case 3:
                if (isBluetoothConnected()) {
                    enableBluetoothSco();
                    disableSpeaker();
                } else {
                    return 3;
                }

                break;
            default:
                // An unknown code reports -1 and returns 2, and mode is left unchanged.
                if (listener != null)
                    ((RoomPresenter) listener).onAudioRouteChanged(-1, false);
                return 2;
        }

        // mode changes only on the success paths, after the device calls.
        mode = voiceMode;

        if (listener != null)
            ((RoomPresenter) listener).onAudioRouteChanged(voiceMode, false);
        return 0;
    }

    //Disable speaker mode.
    public void disableSpeaker() {
        audioManager.setSpeakerphoneOn(false);
    }

    //Resume speaker/earphone/bluetooth headset mode.
    public void resumeRoute() {
        // Without focus, the listener gets -1 and the route stays as it is.
        if (!hasAudioFocus) {
            if (listener != null)
                ((RoomPresenter) listener).onAudioRouteChanged(-1, true);
            return;
        }

        // Acts only while the speaker route is active; any other route is left alone.
        if (mode != 0) {
            return;
        }

        disableSpeaker();

        boolean resumeRoute = false;

        // A saved earphone or wired route prefers the wired headset and then Bluetooth; a saved
        // Bluetooth route prefers Bluetooth and then wired.
        if (savedMode == 2 || savedMode == 1) {
            if (isWiredHeadsetOn()) {
                mode = 2;
                enableVoiceCallMode();

                if (listener != null)
                    ((RoomPresenter) listener).onAudioRouteChanged(2, true);
                resumeRoute = true;
            } else if (isBluetoothConnected()) {
                mode = 3;
                enableBluetoothSco();

                if (listener != null)
                    ((RoomPresenter) listener).onAudioRouteChanged(3, true);
                resumeRoute = true;
            }
        } else if (savedMode == 3) {
            if (isBluetoothConnected()) {
                mode = 3;
                enableBluetoothSco();

                if (listener != null)
                    ((RoomPresenter) listener).onAudioRouteChanged(3, true);
                resumeRoute = true;
            } else if (isWiredHeadsetOn()) {
                mode = 2;
                enableVoiceCallMode();

                if (listener != null)
                    ((RoomPresenter) listener).onAudioRouteChanged(2, true);
                resumeRoute = true;
            }
        }

        // With neither device present, it falls back to earphone: for example, saved route 1 with
        // nothing connected sets mode 1 and reports (1, true).
        if (!resumeRoute) {
            mode = 1;
            applyAudioMode();
            if (listener != null)
                ((RoomPresenter) listener).onAudioRouteChanged(1, true);
        }
    }

    public int getMode() {
        return mode;
    }

    public List<Integer> getAvailableModes() {
        // The list always holds 0, then exactly one of 2 or 1, then 3 if Bluetooth is connected;
        // wired plus Bluetooth gives [0, 2, 3].
        availableModes.clear();

        availableModes.add(0);

        if (isWiredHeadsetOn()) {
            availableModes.add(2);
        } else {
            availableModes.add(1);
        }

        if (isBluetoothConnected())
            availableModes.add(3);

        return availableModes;
    }

    /**
     * Picks Bluetooth, then wired, then speaker, with no focus check; the speaker case reports
     * false as the second argument.
     */
    public void switchMode() {
        if (isBluetoothConnected()) {
            disableSpeaker();
            enableBluetoothSco();

            mode = 3;

            if (listener != null)
                ((RoomPresenter) listener).onAudioRouteChanged(3, true);
        } else if (isWiredHeadsetOn()) {
            mode = 2;
            disableSpeaker();
            enableVoiceCallMode();

            if (listener != null)
                ((RoomPresenter) listener).onAudioRouteChanged(2, true);
        } else {
            enableSpeaker();

            mode = 0;

            if (listener != null)
                ((RoomPresenter) listener).onAudioRouteChanged(0, false);
        }
    }

    //If bluetooth headset is connected.
    public boolean isBluetoothConnected() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        if (null != adapter && adapter.isEnabled()) {
            int bluetoothHS = adapter.getProfileConnectionState(BluetoothHeadset.HEADSET);
            int bluetoothA2DP = adapter.getProfileConnectionState(BluetoothA2dp.A2DP);
            // Counts as connected if either the headset or the A2DP profile is connected;
            // BluetoothA2dp.STATE_CONNECTED is the shared profile constant.
            return bluetoothHS == BluetoothA2dp.STATE_CONNECTED || bluetoothA2DP == BluetoothA2dp.STATE_CONNECTED;
        }

        return false;
    }

    //If is holding audio focus.
    public boolean getHasAudioFocus() {
        return hasAudioFocus;
    }

    public boolean isWiredHeadsetOn() {
        return audioManager.isWiredHeadsetOn();
    }

    // Restarts bluetooth SCO while the bluetooth route is active.
    public void restartBluetoothSco() {
        if (!hasAudioFocus) {
            if (listener != null)
                ((RoomPresenter) listener).onAudioRouteChanged(-1, true);
            return;
        }

        if (!isBluetoothConnected()) {
            return;
        }

        if (mode != 3) {
            return;
        }

        // SCO is restarted only when Bluetooth is the active route and still connected.
        disableBluetoothSco();
        enableBluetoothSco();
    }

    // Leaves the bluetooth route for the wired headset or the speaker.
    public void exitBluetoothRoute() {
        if (!hasAudioFocus) {
            if (listener != null)
                ((RoomPresenter) listener).onAudioRouteChanged(-1, true);
            return;
        }

        if (mode != 3) {
            return;
        }

        // SCO is stopped first, then the wired headset is used if plugged, or else the speaker.
        disableBluetoothSco();

        if (isWiredHeadsetOn()) {
            enableVoiceCallMode();
            mode = 2;

            if (listener != null)
                ((RoomPresenter) listener).onAudioRouteChanged(2, true);
        } else {
            enableSpeaker();
            mode = 0;

            if (listener != null)
                ((RoomPresenter) listener).onAudioRouteChanged(0, true);
        }
    }

    // Switches to the bluetooth route.
    public void switchToBluetooth() {
        if (!hasAudioFocus) {
            if (listener != null)
                ((RoomPresenter) listener).onAudioRouteChanged(-1, true);
            return;
        }

        int currentMode = mode;
        if (currentMode == 3) {
            return;
        }

        // Leaving the speaker turns speakerphone off first; from earphone or wired, only SCO is
        // started.
        if (currentMode == 0) {
            disableSpeaker();
        }

        enableBluetoothSco();
        mode = 3;

        if (listener != null)
            ((RoomPresenter) listener).onAudioRouteChanged(3, true);
    }

    // Leaves the wired headset route for bluetooth or the speaker.
    public void exitHeadsetRoute() {
        if (!hasAudioFocus) {
            if (listener != null)
                ((RoomPresenter) listener).onAudioRouteChanged(-1, true);
            return;
        }

        if (mode != 2) {
            return;
        }

        // Leaving wired prefers Bluetooth and otherwise the speaker.
        if (isBluetoothConnected()) {
            enableBluetoothSco();
            mode = 3;

            if (listener != null)
                ((RoomPresenter) listener).onAudioRouteChanged(3, true);
        } else {
            enableSpeaker();
            mode = 0;

            if (listener != null)
                ((RoomPresenter) listener).onAudioRouteChanged(0, true);
        }
    }

    // Switches to the wired headset route.
    public void switchToHeadset() {
        if (!hasAudioFocus) {
            if (listener != null)
                ((RoomPresenter) listener).onAudioRouteChanged(-1, true);
            return;
        }

        int currentMode = mode;
        if (currentMode == 2) {
            return;
        }

        // From Bluetooth, SCO is stopped; from the speaker, resumeRoute runs first and may already
        // report 2 or 3 before route 2 is set and reported again.
        if (currentMode == 3) {
            disableBluetoothSco();
        }

        if (mode == 0) {
            resumeRoute();
        }

        enableVoiceCallMode();
        mode = 2;

        if (listener != null)
            ((RoomPresenter) listener).onAudioRouteChanged(2, true);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // After release, audioManager is null and focus changes are ignored.
        if (audioManager == null) return;

        switch (focusChange) {
            // A permanent loss clears the flag and abandons the request; transient losses are only
            // forwarded.
            case AudioManager.AUDIOFOCUS_LOSS:
                hasAudioFocus = false;
                audioManager.abandonAudioFocus(this);
                ((RoomPresenter) listener).onAudioFocusLoss();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                ((RoomPresenter) listener).onAudioFocusLossTransient();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                ((RoomPresenter) listener).onAudioFocusLossTransientCanDuck();
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                ((RoomPresenter) listener).onAudioFocusGain();
                hasAudioFocus = true;
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

                // From the speaker, mode passes through -1, none of the savedMode cases match, and
                // the speaker is re-enabled and reported as (0, true). From any other route, mode
                // is reset to 0 so that resumeRoute will act and choose wired, Bluetooth or
                // earphone.
                if (mode == 0) {
                    mode = -1;

                    if (!hasAudioFocus) {
                        if (listener != null)
                            ((RoomPresenter) listener).onAudioRouteChanged(-1, true);
                        return;
                    }

                    if (mode != 0) {
                        if (mode == 1)
                            savedMode = 1;

                        if (mode == 2)
                            savedMode = 2;

                        if (mode == 3) {
                            savedMode = 3;
                            disableBluetoothSco();
                        }

                        enableSpeaker();

                        mode = 0;

                        if (listener != null)
                            ((RoomPresenter) listener).onAudioRouteChanged(0, true);
                    }
                } else {
                    mode = 0;
                    resumeRoute();
                }
                break;
            default:
                break;
        }
    }

    /** A wired headset plugged in or out (HeadsetReceiver). */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHeadsetPlugged(HeadsetEvent event) {
        // The plug state is read from AudioManager rather than from the event.
        if (isWiredHeadsetOn()) {
            switchToHeadset();
        } else {
            exitHeadsetRoute();
        }
    }

    /** A Bluetooth headset connected (true) or gone (BluetoothPlugReceiver). */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothChanged(FlagHolder connected) {
        // The flag is true when a Bluetooth headset connected and false when it is gone.
        if (connected.getFlag()) {
            switchToBluetooth();
        } else {
            exitBluetoothRoute();
        }
    }

    @Override
    public void onOutputChanged(boolean status) {

    }

    @Override
    public void onInputChanged(boolean isAudioModeInCall) {
        // Each input-device change reapplies the audio mode.
        applyAudioMode();
    }

    //Enable voice call mode.
    public void enableVoiceCallMode() {
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    //Apply audio mode.
    public void applyAudioMode() {
        // When g.c() is true and no input device exists, normal mode is used; otherwise
        // communication mode.
        if (g.c() && !AudioDeviceCallbacks.hasInputDevice()) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        } else {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
    }

    //Enable speaker mode.
    public void enableSpeaker() {
        audioManager.setSpeakerphoneOn(true);
    }

    //Enable bluetooth SCO.
    public void enableBluetoothSco() {
        // SCO errors are only printed, leaving the route code as the caller sets it.
        try {
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unregisters first so no event arrives mid-teardown. It then undoes the route (speaker off
     * for 0, SCO off for 3, nothing for 1 or 2), restores normal mode, abandons focus, and nulls
     * audioManager, so the instance cannot be reused.
     */
    public void release() {
        EventBus.getDefault().unregister(this);
        if (g.c())
            AudioDeviceCallbacks.removeOnAudioDeviceChangeListener(this);
        listener = null;

        switch (mode) {
            case 0:
                disableSpeaker();
                break;
            case 2:
                break;
            case 1:
                break;
            case 3:
                disableBluetoothSco();
                break;
            default:
                break;
        }

        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.abandonAudioFocus(this);
        hasAudioFocus = false;
        audioManager = null;
    }

    /**
     * Overrides the flag that the focus guards read, without requesting or abandoning focus.
     */
    public void setHasAudioFocus(boolean hasAudioFocus) {
        this.hasAudioFocus = hasAudioFocus;
    }

    public void disableBluetoothSco() {
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
    }

    /**
     * audio device callback.
     */
    @Override
    public void onDevicesAdded(AudioDeviceInfo[] audioDeviceInfos) {
    }

    @Override
    public void onDevicesRemoved(AudioDeviceInfo[] audioDeviceInfos) {

    }
}
