/*
 * Watches the system audio device list and tells listeners when input or output devices appear or
 * vanish. init builds one instance that registers itself with AudioManager, with callbacks
 * delivered through its own handler, and caches whether any input and output device exists. On
 * each add or remove callback, dispatchDeviceChange queries the devices again, compares the
 * results with the cached flags and notifies listeners. hasInputDevice and hasOutputDevice return
 * true whenever no answer can be got, and release unregisters everything so init can run again.
 */
package com.wh2007.open.handler;

import android.app.Application;
import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Audio Device Listener
 */
@RequiresApi(api = Build.VERSION_CODES.M)
public class AudioDeviceCallbacks extends AudioDeviceCallback {
    /**
     * Volatile singleton built by init and cleared by release; the static queries fall back to
     * true while it is null.
     */
    private static volatile AudioDeviceCallbacks instance;
    private Application  application  = null;
    private AudioManager audioManager = null;
    private AudioDeviceHandler handler;
    /**
     * Cached results of the last device queries; dispatchDeviceChange compares fresh results
     * against them to detect a flip.
     */
    private volatile boolean hasInput = false;
    private volatile boolean hasOutput = false;

    /**
     * Guarded by listenerLock; addListener does not check for duplicates, so a listener added
     * twice is notified twice.
     */
    private ArrayList<AudioDeviceListener> listeners = new ArrayList<>();
    private ReentrantLock listenerLock = new ReentrantLock();

    private AudioDeviceCallbacks(Context context) {
        // Created on the calling thread, so it uses that thread's Looper;
        // registerAudioDeviceCallback delivers device callbacks there.
        handler = new AudioDeviceHandler(this);
        application = (Application) context.getApplicationContext();
        audioManager = (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);
        // Without an AudioManager nothing is registered and both flags stay false, while the
        // static queries later answer true.
        if (audioManager == null) {
            return;
        }

        audioManager.registerAudioDeviceCallback(this, handler);
        // Both queries return true here, because instance is still null while this constructor
        // runs.
        hasInput = hasInputDevice();
        hasOutput = hasOutputDevice();
    }

    public static void init(Context context) {
        if (instance == null) {
            synchronized (AudioDeviceCallbacks.class) {
                if (instance == null) {
                    instance = new AudioDeviceCallbacks(context);
                }
            }
        }
    }

    private void addListener(AudioDeviceListener listener) {
        if (listener == null) {
            return;
        }

        listenerLock.lock();
        try {
            listeners.add(listener);
        } finally {
            listenerLock.unlock();
        }
    }

    /**
     * Does nothing before init or after release, so a listener passed then is never called.
     */
    public static void addOnAudioDeviceChangeListener(AudioDeviceListener listener) {
        if (instance == null) {
            return;
        }

        if (listener == null) {
            return;
        }

        instance.addListener(listener);
    }

    public static boolean hasOutputDevice() {
        // When this check fails the method answers true without querying devices, as in the
        // null-instance and null-manager cases below.
        if (!com.bumptech.glide.q.g.c()) {
            return true;
        }

        if (instance == null) {
            return true;
        }

        if (instance.audioManager == null) {
            return true;
        }

        AudioDeviceInfo[] audioDeviceInfo = instance.audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);

        // True when at least one output device is listed; a null or empty array gives false.
        return !(audioDeviceInfo == null || audioDeviceInfo.length < 1);
    }

    /**
     * Frees resources and clears instance, so a later init builds a new one.
     */
    public static void release() {
        if (instance == null) {
            return;
        }

        //清理application
        AudioDeviceCallbacks callbacks = instance;
        // instance is cleared before teardown, so static calls made meanwhile see null and return
        // early or answer true.
        instance = null;

        callbacks.application = null;

        //清理 线程
        if (callbacks.handler != null) {
            // On a main-looper handler, quit drops pending messages; on another looper it queues
            // message 0, which quits that looper.
            callbacks.handler.quit();
            callbacks.handler = null;
        }

        //清理 监听回调
        if (callbacks.audioManager != null) {
            callbacks.audioManager.unregisterAudioDeviceCallback(callbacks);
            callbacks.audioManager = null;
        }

        //listener
        callbacks.listenerLock.lock();
        try {
            callbacks.listeners.clear();
        } finally {
            callbacks.listenerLock.unlock();
        }
    }

    private void removeListener(AudioDeviceListener listener) {
        if (listener == null) {
            return;
        }

        listenerLock.lock();
        try {
            listeners.remove(listener);
        } finally {
            listenerLock.unlock();
        }
    }

    public static void removeOnAudioDeviceChangeListener(AudioDeviceListener listener) {
        if (instance == null) {
            return;
        }

        if (listener == null) {
            return;
        }

        instance.removeListener(listener);
    }

    @Override
    public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
        super.onAudioDevicesAdded(addedDevices);
        dispatchDeviceChange(addedDevices, true);
    }

    @Override
    public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
        super.onAudioDevicesRemoved(removedDevices);
        dispatchDeviceChange(removedDevices, false);
    }

    private void dispatchDeviceChange(AudioDeviceInfo[] deviceInfos, boolean added) {
        // Example: unplugging the only microphone makes isInput false while hasInput is true, so
        // each listener gets onInputChanged(false) and then onDevicesRemoved.
        boolean isInput = hasInputDevice();
        boolean inputChanged = false;
        if (isInput != hasInput) {
            inputChanged = true;
        }

        boolean isOutput = hasOutputDevice();
        boolean outputChanged = false;
        if (isOutput != hasOutput) {
            outputChanged = true;
        }

        hasInput = isInput;
        hasOutput = isOutput;

        listenerLock.lock();
        try {
            // For each listener the order is input change, output change, then the added or
            // removed devices; the device call is made even when neither flag changed.
            for (AudioDeviceListener listener : listeners) {
                if (inputChanged) {
                    listener.onInputChanged(isInput);
                }

                if (outputChanged) {
                    listener.onOutputChanged(isOutput);
                }
                if (added) {
                    listener.onDevicesAdded(deviceInfos);
                } else {
                    listener.onDevicesRemoved(deviceInfos);
                }
            }
        } finally {
            listenerLock.unlock();
        }
    }

    public static boolean hasInputDevice() {
        if (!com.bumptech.glide.q.g.c()) {
            return true;
        }

        if (instance == null) {
            return true;
        }

        if (instance.audioManager == null) {
            return true;
        }

        AudioDeviceInfo[] audioDeviceInfo = instance.audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
        return !(audioDeviceInfo == null || audioDeviceInfo.length < 1);
    }

    public interface AudioDeviceListener {
        void onOutputChanged(boolean hasOutputDevice);
        void onInputChanged(boolean hasInputDevice);
        void onDevicesAdded(AudioDeviceInfo[] deviceInfos);
        void onDevicesRemoved(AudioDeviceInfo[] deviceInfos);
    }

    /**
     * Handles no messages and does nothing before quitting; it only supplies a Looper and the quit
     * logic of BaseHandler.
     */
    private static class AudioDeviceHandler extends BaseHandler<AudioDeviceCallbacks> {

        AudioDeviceHandler(AudioDeviceCallbacks holder) {
            super(holder);
        }

        @Override
        protected void handleMessage(AudioDeviceCallbacks holder, Message msg, Bundle params) {
        }

        @Override
        protected void beforeQuitLooper(AudioDeviceCallbacks holder) {
        }
    }
}
