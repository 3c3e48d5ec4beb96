/*
 * Handles slider releases in MoreFragment's menu list. Only the item with ID 21 reacts: it stores
 * the new value on the item as text, passes it to ConfManager.getSlotCount and saves it under the
 * echo_cancellation preference key.
 */
package com.wh2007.meeting.presenter;

import com.wh2007.common.ui.BaseRvAdapter;
import com.wh2007.conf.room.ConfManager;
import com.wh2007.meeting.model.MoreItem;
import com.wh2007.meeting.ui.adapters.MoreListRvAdapter;
import com.wh2007.mvp.cache.PrefsUtil;

class MenuValueListener implements MoreListRvAdapter.OnSeekListener {

    final MoreFragment presenter;

    MenuValueListener(MoreFragment presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onSeekStop(BaseRvAdapter.BaseRvHolder viewHolder, int position, int newValue) {
        MoreItem item = (MoreItem) presenter.adapter.getItems().get(position);

        if (item.getId() == 21) {
            // Stored as a string; e.g. 7 becomes "7".
            item.setValue("" + newValue);
            ConfManager.getInstance().getSlotCount(newValue);
            PrefsUtil.putInt("echo_cancellation", newValue);
        }
    }
}
