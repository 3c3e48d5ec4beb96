package com.wh2007.meeting.di.module;

import android.app.Activity;

public final class ActivityProvider implements c.c.b_2<Activity> {

    public ActivityProvider(ActivityModule module) {
    }
}
