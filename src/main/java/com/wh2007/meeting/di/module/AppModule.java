package com.wh2007.meeting.di.module;

import com.wh2007.mvp.app.MvpApplication;

public class AppModule {

    public AppModule(MvpApplication application) {
    }


}
