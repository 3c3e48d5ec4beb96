/*
 * Sets the log router to show thread info, method count 2, method offset 5 and the given tag, then
 * adds a sink on its output whose isLoggable returns abool for every priority and tag, so that one
 * flag turns all logging on or off.
 */
package com.wh2007.mvp.cache;

import android.support.annotation.Nullable;

import app.log.LogOutput;
import app.log.LogRouter;
import app.log.LogSink;
import app.log.Logger;

public class LoggerConfig {
    public static void configure(final boolean abool, String tag) {
        LogRouter.Builder settings = LogRouter.get();
        settings.showThreadInfo(true);
        settings.methodCount(2);
        settings.methodOffset(5);
        settings.tag(tag);
        LogOutput format = settings.output();
        Logger.addSink(new LogSink(format) {
            @Override
            public boolean isLoggable(int priority, @Nullable String tag) {
                // Priority and tag are ignored, so a sink added with false drops every message and
                // one added with true passes every message.
                return abool;
            }
        });
    }
}
