package com.wh2007.mvp.cache;

import android.support.annotation.Nullable;

import b.b.a.e_2;
import b.b.a.g;

public class LoggerConfig {
    public static void configure(final boolean abool, String tag) {
        g.b_2 settings = g.a();
        settings.a(true);
        settings.a(2);
        settings.b(5);
        settings.a(tag);
        g format = settings.a();
        e_2.a(new b.b.a.a_2(format) {
            @Override
            public boolean a(int priority, @Nullable String tag) {
                // Every log call passes this filter with the same answer, whatever its priority or
                // tag, so abool alone decides whether anything is logged.
                return abool;
            }
        });
    }
}
