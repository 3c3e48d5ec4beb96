/*
 * View contract for a hall list: the presenter sets its adapter, shows a name or an empty state,
 * shows a wait dialog, hides join dialogs, and has state saved and restored through a Bundle.
 */
package com.wh2007.meeting.more.view;

import android.os.Bundle;

import com.wh2007.meeting.ui.adapters.HallListRvAdapter;
import com.wh2007.mvp.base.MvpView;

public interface HallListView extends MvpView {

    void showHallName(String name);

    void restoreHallState(Bundle savedInstanceState);

    void showWaitDialog();

    void setHallAdapter(HallListRvAdapter hallListRvAdapter);

    void hideJoinDialogs();

    void saveHallState(Bundle outState);

    void showEmpty();
}
