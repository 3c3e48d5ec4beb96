/*
 * Handles flips of the switch widgets in the more-menu list, turning each change into a presenter
 * toggle for ids 5, 6, 15 and 24 and ignoring other ids. It uses the same fast-click guard and
 * disabled check as the row click handler, but unlike that handler it does not skip rows of type
 * 1.
 */
package com.wh2007.meeting.presenter;

import com.wh2007.common.ui.BaseRvAdapter;
import com.wh2007.meeting.model.MoreItem;
import com.wh2007.meeting.more.view.MeetingListView;
import com.wh2007.meeting.ui.adapters.MoreListRvAdapter;

class MoreItemClickListener3 implements MoreListRvAdapter.OnSwitchListener {
    final MorePresenter2 presenter;


    MoreItemClickListener3(MorePresenter2 morePresenter) {
        this.presenter = morePresenter;
    }


    @Override // com.wh2007.meeting.ui.adapters.MoreListRvAdapter.OnSwitchListener
    public void onSwitchChanged(BaseRvAdapter.BaseRvHolder baseRvHolder, int i) {
        if (((MeetingListView) this.presenter.viewProxy).isFastClick()) {
            return;
        }
        MoreItem moreItem = (MoreItem) this.presenter.listAdapter.getItems().get(i);
        // Items that report isDisabled() true are skipped, so only those returning false are
        // toggled.
        if (moreItem.isDisabled()) {
            return;
        }
        // Ids 5, 6 and 15 call the same toggles as a row tap, while 24 is handled only here.
        switch (moreItem.getId()) {
            case 5:
                this.presenter.toggleVideoOption();
                break;
            case 6:
                this.presenter.toggleMicState();
                break;
            case 15:
                this.presenter.toggleAutoJoinRoom();
                break;
            case 24:
                this.presenter.toggleSpeechStimulation();
                break;
        }
    }
}
