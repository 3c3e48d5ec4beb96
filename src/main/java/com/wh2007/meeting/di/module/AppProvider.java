/*
 * Dagger Factory that hands each get to AppModule.provideApplication and returns the application
 * the module was created with.
 */
package com.wh2007.meeting.di.module;

import com.wh2007.mvp.app.CoreApplication;

import dagger.internal.Factory;

public final class AppProvider implements Factory<CoreApplication> {
    private final AppModule module;

    public AppProvider(AppModule module) {
        this.module = module;
    }

    @Override
    public CoreApplication get() {
        return module.provideApplication();
    }
}
