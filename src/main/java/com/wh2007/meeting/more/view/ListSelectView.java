/*
 * View contract that restores state from a Bundle and shows selected strings with a watermark and
 * a selection flag.
 */
package com.wh2007.meeting.more.view;

import android.os.Bundle;

import com.wh2007.mvp.base.MvpView;

import java.util.List;

public interface ListSelectView extends MvpView {

    void restoreListState(Bundle savedInstanceState);

    void showSelectedItems(String watermark, boolean selection, List<String> list);
}
