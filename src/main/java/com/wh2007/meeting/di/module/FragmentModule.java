/*
 * Reads the fragment's host Activity at each call, so the result is null while the fragment is
 * detached.
 */
package com.wh2007.meeting.di.module;

import android.app.Activity;
import android.support.v4.app.Fragment;

public class FragmentModule {
    private final Fragment fragment;

    public FragmentModule(Fragment fragment) {
        this.fragment = fragment;
    }

    public Activity provideActivity() {
        return fragment.getActivity();
    }
}
