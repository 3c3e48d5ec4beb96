package com.wh2007.mvp.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Base of the app's Application (the application AppModule is given). onCreate runs the start
 * hooks in order: onPreInit, init, initCrashReport, initSettings, onPostInit. The app going to the
 * background calls onPause, which starts the refresh timer; coming back calls onResume, which stops
 * it.
 */
public abstract class CoreApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // It is set first so the init hooks below can use it.
        AppGlobals.context = this;
        AppLifecycleCallbacks lifecycleCallbacks = new AppLifecycleCallbacks();
        // Only the foreground and background switches are used; the activity callbacks are empty
        // here.
        lifecycleCallbacks.setListener(new AppLifecycleListener() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onForeground() {
                onResume();
            }

            @Override
            public void onBackground() {
                onPause();
            }
        });
        registerActivityLifecycleCallbacks(lifecycleCallbacks);

        // Each hook is empty here; subclasses override the ones they need.
        onPreInit();
        // init installs what initSettings starts.
        init();
        initCrashReport();
        initSettings();
        onPostInit();
    }

    protected void onPreInit() {
    }

    protected void init() {
    }

    protected void initCrashReport() {
    }

    protected void initSettings() {
    }

    protected void onPostInit() {
    }

    protected void onResume() {
        // Coming back to the foreground stops the refresh timer that onPause started.
        stopTimers();
    }

    protected void onPause() {
        // This only starts the timer; onResume stops it.
        startRefreshTimer();
    }

    public void enableDebug() {
    }

    public void disableDebug() {
    }

    public void startRefreshTimer() {
    }

    public void stopTimers() {
    }
}
