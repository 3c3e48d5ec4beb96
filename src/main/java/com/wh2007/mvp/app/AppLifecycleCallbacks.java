/*
 * Forwards each activity lifecycle callback to an optional listener and counts started activities
 * to tell when the app enters or leaves the foreground. On the count's 0-to-1 step it posts
 * ForegroundEvent(true) on the default EventBus and calls onForeground; on the 1-to-0 step it
 * posts false and calls onBackground, each before the matching per-activity callback.
 */
package com.wh2007.mvp.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.wh2007.mvp.event.ForegroundEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * APP生命周期监听器
 */
public class AppLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private AppLifecycleListener listener = null;
    /**
     * Number of activities between onStart and onStop. Switching from A to B starts B (count 2)
     * before A stops (count 1), so no background event fires between screens.
     */
    private int startedCount = 0; // Started activities count

    /**
     * Package-private, so only code in this package can create instances.
     */
    AppLifecycleCallbacks() {
    }

    public void setListener(AppLifecycleListener listener) {
        this.listener = listener;
    }

    // -----------------------------------------------------------------------------
    // Application.ActivityLifecycleCallbacks delegates

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (listener != null) {
            listener.onActivityCreated(activity, savedInstanceState);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (listener != null) {
            listener.onActivityDestroyed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (listener != null) {
            listener.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (listener != null) {
            listener.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        if (listener != null) {
            listener.onActivitySaveInstanceState(activity, outState);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Checked before incrementing, so only the first started activity triggers the foreground
        // signal.
        if (startedCount == 0) {
            EventBus.getDefault().post(new ForegroundEvent(true));
            if (listener != null) {
                listener.onForeground();
            }
        }
        ++startedCount;
        if (listener != null) {
            listener.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        --startedCount;
        if (startedCount == 0) {
            EventBus.getDefault().post(new ForegroundEvent(false));
            if (listener != null) {
                listener.onBackground();
            }
        }
        if (listener != null) {
            listener.onActivityStopped(activity);
        }
    }

}
