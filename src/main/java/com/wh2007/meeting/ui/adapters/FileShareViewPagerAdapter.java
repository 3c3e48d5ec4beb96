package com.wh2007.meeting.ui.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Serves fragments from a list by index. A null list reports zero pages, but getItem still indexes
 * the list directly.
 */
public class FileShareViewPagerAdapter extends FragmentPagerAdapter {
    List<Fragment> fragments;
    public FileShareViewPagerAdapter(FragmentManager manager,List<Fragment>fragments){
        super(manager);
        this.fragments = fragments;
    }
    @Override
    public Fragment getItem(int i) {
        return fragments.get(i);
    }

    @Override
    public int getCount() {
        return fragments != null ? fragments.size() : 0;
    }
}
