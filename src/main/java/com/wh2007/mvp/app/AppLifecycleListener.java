package com.wh2007.mvp.app;

import android.app.Activity;
import android.os.Bundle;

/**
 * Receives what AppLifecycleCallbacks sees: each activity's lifecycle, plus the switch of the whole
 * app between foreground and background.
 */
public interface AppLifecycleListener {

    /**
     * These methods match Application.ActivityLifecycleCallbacks.
     */
    void onActivityCreated(Activity activity, Bundle savedInstanceState);

    void onActivityStarted(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityStopped(Activity activity);

    void onActivityDestroyed(Activity activity);

    void onActivitySaveInstanceState(Activity activity, Bundle outState);

    /**
     * onForeground and onBackground are for the whole app; CoreApplication uses only these two.
     */
    void onForeground();

    void onBackground();
}
