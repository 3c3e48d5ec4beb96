/*
 * Application class for the meeting app. onCreate publishes the instance through a static field,
 * and getAppComponent lazily builds the ServiceComponent around it, so both rely on onCreate
 * having run. The lifecycle hooks install MultiDex, set up crash reporting and start the
 * ConfManager singleton. startRefreshTimer, stopTimers and setScreenSharing share the autoRefresh
 * flag and the refreshTask handle, which together drive a periodic exit.
 */
package com.wh2007.meeting.app;

import android.content.Context;
import android.support.multidex.MultiDex;

import com.tencent.bugly.crashreport.CrashReport;
import com.wh2007.base.c.a.TaskScheduler;
import com.wh2007.common.BaseApplication;
import com.wh2007.common.util.ScreenShareNotifier;
import com.wh2007.conf.room.ConfManager;
import com.wh2007.meeting.component.ServiceComponent;
import com.wh2007.meeting.component.ServiceComponentImpl;
import com.wh2007.meeting.di.module.AppModule;
import com.wh2007.meeting.listener.SchemeConfig;
import com.wh2007.meeting.ui.activities.SplashActivity;
import com.wh2007.mvp.app.AppActivityManager;
import com.wh2007.open.network.AppVersionUtils;

import java.util.concurrent.ScheduledFuture;

public class WHApp extends BaseApplication implements SchemeConfig {

    public static ServiceComponent appComponent;
    /**
     * Null until onCreate runs; getAppComponent and SchemeConfig read it.
     */
    private static WHApp mInstance;
    /**
     * Assigned only when startRefreshTimer runs while autoRefresh is true, and cancelled by
     * stopTimers.
     */
    private ScheduledFuture refreshTask;

    private boolean autoRefresh = true;

    public static WHApp getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static ServiceComponent getAppComponent() {
        // Precondition: onCreate has already run. Otherwise AppModule receives a null mInstance,
        // and that component stays cached.
        if (appComponent == null) {
            appComponent = ServiceComponentImpl.builder().setServiceModule(new AppModule(mInstance)).build();
        }
        return appComponent;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    protected int getOemType() {
        return 0;
    }

    @Override
    protected void onPreInit() {
        super.onPreInit();
    }

    @Override
    protected void initCrashReport() {
        super.initCrashReport();
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(this);
        strategy.setAppChannel("acmemeeting");
        strategy.setAppVersion("v5.0.121704");
        strategy.setAppPackageName(AppVersionUtils.getPackageName(this));

        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false, strategy);
    }

    @Override
    protected void initSettings() {
        super.initSettings();

        ConfManager.setLogEnabled(false);
        ConfManager.setLoadLevel(0x2);
        // Both static settings are applied before the singleton is started.
        ConfManager.getInstance().start();
    }

    @Override
    protected void onPostInit() {
        super.onPostInit();
    }

    @Override
    public void exitApp() {
        ScreenShareNotifier.cancelNotification(this);
        AppActivityManager.getInstance().finishOthers(null);
        super.exitApp();
    }

    // Registers the phone, headset and Bluetooth receivers and the network listener each time the
    // splash screen has loaded.
    public void onSplashLoaded() {
        registerReceivers();
    }

    // Closes all activities and starts again from the splash screen
    public void registerHeadsetReceiver() {
        try {
            // The try block keeps a failed notification cancel from stopping the activities
            // closing and the splash screen starting.
            ScreenShareNotifier.cancelNotification(WHApp.this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppActivityManager.getInstance().finishOthers(null);
        unregisterReceivers();

        AppActivityManager.getInstance().startActivityWithFade(WHApp.this, SplashActivity.class, null);
    }

    @Override
    public void startRefreshTimer() {
        super.startRefreshTimer();
        // Only reads the flag when the timer starts; calling setScreenSharing afterwards leaves a
        // running task alone.
        if (autoRefresh) {
            // exits the app every 30 minutes
            refreshTask = TaskScheduler.scheduleWithDelay(new Runnable() {
                @Override
                public void run() {
                    // Calls BaseApplication.exitApp directly and skips this class's override, so
                    // on this path the notification is not cancelled and finishOthers is not
                    // called. Both time arguments are 30 * 60 * 1000L = 1,800,000 ms.
                    WHApp.super.exitApp();
                }
            }, 30 * 60 * 1000L, 30 * 60 * 1000L);
        }
    }

    @Override
    public void stopTimers() {
        super.stopTimers();
        // Null until a task has been scheduled. cancel(true) also interrupts a run in progress.
        // The field is not cleared, so a later call cancels the same future again, which changes
        // nothing.
        if (refreshTask != null) {
            refreshTask.cancel(true);
        }
    }

    /**
     * Writes autoRefresh. True lets the next startRefreshTimer schedule the periodic exit; false
     * makes it skip scheduling.
     */
    public void setScreenSharing(boolean val) {
        this.autoRefresh = val;
    }
}
