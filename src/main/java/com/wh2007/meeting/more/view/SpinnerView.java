/*
 * View contract that receives a raw ArrayAdapter plus a string list for a spinner and shows a
 * selection given by two names.
 */
package com.wh2007.meeting.more.view;

import android.widget.ArrayAdapter;

import com.wh2007.mvp.base.MvpView;

import java.util.List;

public interface SpinnerView extends MvpView {

    void setSpinnerItems(ArrayAdapter serverList, List<String> list1);

    void showSpinnerSelection(String name, String name1);
}
