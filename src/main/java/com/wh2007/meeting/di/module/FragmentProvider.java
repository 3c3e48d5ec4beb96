/*
 * Dagger Factory that hands each get to FragmentModule, so every call reads the fragment's
 * Activity afresh and can get null.
 */
package com.wh2007.meeting.di.module;

import android.app.Activity;

import dagger.internal.Factory;

public final class FragmentProvider implements Factory<Activity> {
    private final FragmentModule module;

    public FragmentProvider(FragmentModule module) {
        this.module = module;
    }

    @Override
    public Activity get() {
        return module.provideActivity();
    }
}
