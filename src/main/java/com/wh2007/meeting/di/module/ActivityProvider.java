/*
 * Dagger Factory that calls the module's provideActivity on each get, so it always returns the
 * Activity the module was built with.
 */
package com.wh2007.meeting.di.module;

import android.app.Activity;

import dagger.internal.Factory;

public final class ActivityProvider implements Factory<Activity> {
    private final ActivityModule module;

    public ActivityProvider(ActivityModule module) {
        this.module = module;
    }

    @Override
    public Activity get() {
        return module.provideActivity();
    }
}
