package com.wh2007.meeting.di.module;

import com.wh2007.mvp.app.MvpApplication;

public final class AppProvider implements c.c.b_2<MvpApplication> {

    public AppProvider(AppModule module) {
    }
}
