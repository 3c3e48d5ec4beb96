/*
 * Application base class that sets up shared singletons at start, registers broadcast receivers
 * and a network listener on request, and releases them when the app exits. init hands the
 * subclass's OEM type to OemInfo before configuring the conference manager, preferences and
 * logging. registerReceivers and unregisterReceivers work as a pair over the three receiver
 * fields. Network callbacks are turned into event objects and posted on the default EventBus.
 */
package com.wh2007.common;

import android.bluetooth.BluetoothAdapter;
import android.content.IntentFilter;

import com.wh2007.common.event.ConnectionEvent;
import com.wh2007.common.event.ModeChangeEvent;
import com.wh2007.common.receivers.BluetoothPlugReceiver;
import com.wh2007.common.receivers.HeadsetReceiver;
import com.wh2007.common.receivers.PhoneCallReceiver;
import com.wh2007.conf.room.ConfManager;
import com.wh2007.mvp.app.AppActivityManager;
import com.wh2007.mvp.app.CoreApplication;
import com.wh2007.mvp.cache.LoggerConfig;
import com.wh2007.mvp.cache.PrefsUtil;
import com.wh2007.oem.OemInfo;
import com.wh2007.open.handler.NetworkStateMonitor;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseApplication extends CoreApplication implements NetworkStateMonitor.NetworkChangeListener {

    /**
     * Returns null until onCreate has run, because sInstance is assigned only there.
     */
    public static BaseApplication getInstance() {
        return sInstance;
    }

    /**
     * Supplied by each concrete application; init reads it and passes it to OemInfo.initialize.
     */
    protected abstract int getOemType();
    private static BaseApplication sInstance;
    private PhoneCallReceiver mPhoneCallReceiver;
    private HeadsetReceiver mHeadsetReceiver;
    private BluetoothPlugReceiver mBluetoothPlugReceiver;

    private void registerHeadsetReceiver() {
        mHeadsetReceiver = new HeadsetReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // This is the wired headset plug broadcast; it is sticky, so the receiver can get the
        // current state as soon as it is registered.
        intentFilter.addAction("android.intent.action.HEADSET_PLUG");
        registerReceiver(mHeadsetReceiver, intentFilter);
    }

    private void registerPhoneCallReceiver() {
        mPhoneCallReceiver = new PhoneCallReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.PHONE_STATE");
        intentFilter.addAction("android.intent.action.NEW_OUTGOING_CALL");
        // 2147483647 is Integer.MAX_VALUE, the highest priority, which puts this receiver first
        // for ordered broadcasts such as NEW_OUTGOING_CALL.
        intentFilter.setPriority(2147483647);
        registerReceiver(mPhoneCallReceiver, intentFilter);
    }

    @Override
    public void disableDebug() {
        ConfManager.setDebug(false);
    }

    @Override
    public void enableDebug() {
        ConfManager.setDebug(true);
    }

    @Override
    protected void init() {
        super.init();
        // OemInfo is initialized before the brand is read for LoggerConfig below; moving that call
        // above this one would read the brand before initialize has run.
        OemInfo.initialize(getOemType(), this);
        ConfManager.install(this);
        PrefsUtil.setApplication(this);
        LoggerConfig.configure(false, OemInfo.getBrand());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void exitApp() {
        // unregisterReceivers also stops ConfManager, finishes every activity and resets OemInfo,
        // so all of that happens before the process is killed.
        unregisterReceivers();

        // 结束进程之前可以把你程序的注销或者退出代码放在这段代码之前
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    public void registerBluetoothReceiver() {
        mBluetoothPlugReceiver = new BluetoothPlugReceiver();
        IntentFilter intFilter = new IntentFilter();
        // Adapter on/off changes and connection state changes both go to the same receiver.
        intFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        registerReceiver(mBluetoothPlugReceiver, intFilter);
    }

    protected void unregisterReceivers() {
        ConfManager.getInstance().stop();
        AppActivityManager.getInstance().finishAllActivities();
        OemInfo.reset();

        // Each field is set only by its register method, so these checks let this run even when
        // registerReceivers never ran; the fields keep their references afterwards.
        if (mPhoneCallReceiver != null)
            unregisterReceiver(mPhoneCallReceiver);

        if (mHeadsetReceiver != null)
            unregisterReceiver(mHeadsetReceiver);

        if (mBluetoothPlugReceiver != null)
            unregisterReceiver(mBluetoothPlugReceiver);

        NetworkStateMonitor.removeOnNetworkChangeListener(this);
    }

    /**
     * Not called from onCreate or init here but by WHApp.onSplashLoaded; calling it twice leaves
     * the first receivers registered with no reference kept.
     */
    public void registerReceivers() {
        registerPhoneCallReceiver();
        registerHeadsetReceiver();
        registerBluetoothReceiver();

        NetworkStateMonitor.addOnNetworkChangeListener(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned after super.onCreate returns, so getInstance still returns null during that
        // call.
        sInstance = this;
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        // A new event is built for every callback and posted on the default EventBus, where
        // subscribers registered for ConnectionEvent receive it.
        ConnectionEvent connectionEvent = new ConnectionEvent(isConnected);
        EventBus.getDefault().post(connectionEvent);
    }

    @Override
    public void onNetworkChanged(int networkType, boolean isNetworkConnected) {
        ModeChangeEvent modeChangeEvent = new ModeChangeEvent(networkType, isNetworkConnected);
        EventBus.getDefault().post(modeChangeEvent);
    }
}
