/*
 * Holds the Activity given at construction and returns that same instance on every provideActivity
 * call.
 */
package com.wh2007.meeting.di.module;

import android.app.Activity;

public class ActivityModule {
    private final Activity activity;

    public ActivityModule(Activity activity) {
        this.activity = activity;
    }

    public Activity provideActivity() {
        return activity;
    }
}
