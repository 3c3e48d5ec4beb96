/*
 * View contract that installs a MoreListRvAdapter and shows a list of OptionItem entries together
 * with a bottom height.
 */
package com.wh2007.meeting.more.view;

import com.wh2007.meeting.model.OptionItem;
import com.wh2007.meeting.ui.adapters.MoreListRvAdapter;
import com.wh2007.mvp.base.MvpView;

import java.util.ArrayList;

public interface MoreListView extends MvpView {

    void showMoreList(ArrayList<OptionItem> itemMoreList, int bottomHeight);

    void setMoreListAdapter(MoreListRvAdapter moreListRvAdapter);
}
