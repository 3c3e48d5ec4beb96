/*
 * Wraps the CoreApplication given at construction; WHApp.getAppComponent builds it with the static
 * WHApp instance.
 */
package com.wh2007.meeting.di.module;

import com.wh2007.mvp.app.CoreApplication;

public class AppModule {
    private final CoreApplication application;

    public AppModule(CoreApplication application) {
        this.application = application;
    }

    public CoreApplication provideApplication() {
        return application;
    }
}
