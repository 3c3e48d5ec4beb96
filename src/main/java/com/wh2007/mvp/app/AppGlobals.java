package com.wh2007.mvp.app;

import android.content.Context;

/**
 * The application context for code that has none at hand; set by CoreApplication.onCreate.
 */
public class AppGlobals {
    /**
     * This is null until CoreApplication.onCreate runs. It holds the Application, so it outlives
     * every activity.
     */
    public static Context context;
}
