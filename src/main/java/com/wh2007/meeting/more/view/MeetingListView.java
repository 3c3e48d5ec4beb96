/*
 * View contract for a meeting list screen with several item kinds: each show method takes a typed
 * list and an int, the presenter installs two different adapters, and the view handles search
 * filtering, load-more, refresh, empty-state toggling, arguments from a Bundle, and saving and
 * restoring its state.
 */
package com.wh2007.meeting.more.view;

import android.os.Bundle;

import com.wh2007.common.model.FpsItem;
import com.wh2007.common.model.ModeItem;
import com.wh2007.common.model.ResolutionItem;
import com.wh2007.meeting.model.DelayOption;
import com.wh2007.meeting.ui.adapters.MoreListRvAdapter;
import com.wh2007.meeting.ui.adapters.WaitJoinRoomAdapter;
import com.wh2007.mvp.base.MvpView;

import java.util.ArrayList;

public interface MeetingListView extends MvpView {

    void saveMeetingListState(Bundle outState);

    void showFavorites(ArrayList<ModeItem> favorites, int bottomHeight);

    void showRecords(ArrayList<FpsItem> records, int bottomHeight);

    void setRecordAdapter(WaitJoinRoomAdapter recordAdapter);

    void applyMeetingArgs(Bundle args);

    void filterMeetings(String search);

    /**
     * Unlike the other show methods, the int here is named DelayPosition rather than bottomHeight.
     */
    void showMeetings(ArrayList<DelayOption> list, int DelayPosition);

    void loadMore();

    void refreshMeetings();

    void showSchedules(ArrayList<ResolutionItem> schedules, int bottomHeight);

    void setMeetingAdapter(MoreListRvAdapter moreListRvAdapter);

    /**
     * Restore counterpart of saveMeetingListState; both work on a Bundle.
     */
    void restoreMeetingListState(Bundle savedInstanceState);

    void showArchived(ArrayList<ModeItem> pinned, int bottomHeight);

    void showPinned(ArrayList<ModeItem> pinned, int bottomHeight);

    void hideEmptyList();

    void showEmptyList();
}
