/*
 * Handles switch toggles in MoreFragment's menu list: after the view's fast-click check it reads
 * the item at the toggled position from the fragment's adapter and calls the fragment method
 * matching that item's ID.
 */
package com.wh2007.meeting.presenter;

import com.wh2007.common.ui.BaseRvAdapter;
import com.wh2007.meeting.model.MoreItem;
import com.wh2007.meeting.more.view.MoreListView;
import com.wh2007.meeting.ui.adapters.MoreListRvAdapter;

class MenuItemClickListener implements MoreListRvAdapter.OnSwitchListener {

    /**
     * The fragment's viewProxy and adapter are read again on each toggle.
     */
    final MoreFragment presenter;

    MenuItemClickListener(MoreFragment presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onSwitchChanged(BaseRvAdapter.BaseRvHolder viewHolder, int position) {
        // A fast repeated toggle is dropped before the item is read.
        if (((MoreListView) presenter.viewProxy).isFastClick()) {
            return;
        }

        MoreItem item = (MoreItem) presenter.adapter.getItems().get(position);

        // Items reporting isDisabled() true are ignored; only the listed IDs 5, 20 and 22 are acted
        // on.
        if (item.isDisabled()) {
            return;
        }

        switch (item.getId()) {
            case 5:
                presenter.applyAudioSwitch();
                break;
            case 20:
                presenter.applyMuteSwitch();
                break;
            case 22:
                presenter.loadAudioModes();
                break;
        }
    }
}
