package com.wh2007.meeting.di.module;

import android.support.v4.app.Fragment;

public class FragmentModule {

    public FragmentModule(Fragment fragment) {
    }


}
