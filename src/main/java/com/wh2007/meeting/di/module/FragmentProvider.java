package com.wh2007.meeting.di.module;

import android.app.Activity;

public final class FragmentProvider implements c.c.b_2<Activity> {

    public FragmentProvider(FragmentModule module) {
    }
}
