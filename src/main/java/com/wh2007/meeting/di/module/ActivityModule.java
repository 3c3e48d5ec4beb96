package com.wh2007.meeting.di.module;

import android.app.Activity;

public class ActivityModule {

    public ActivityModule(Activity activity) {
    }

}
