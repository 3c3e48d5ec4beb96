/*
 * Switch listener for MorePresenter's list: after a fast-click guard and skipping disabled rows, a
 * switch change on the row with id 6 calls presenter.toggleVideo, and other ids do nothing.
 */
package com.wh2007.meeting.presenter;

import com.wh2007.common.ui.BaseRvAdapter;
import com.wh2007.meeting.model.MoreItem;
import com.wh2007.meeting.ui.adapters.MoreListRvAdapter;

class MoreItemClickListener implements MoreListRvAdapter.OnSwitchListener {
    final MorePresenter presenter;

    MoreItemClickListener(MorePresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onSwitchChanged(BaseRvAdapter.BaseRvHolder holder, int position) {
        if (presenter.viewProxy.isFastClick()) {
            return;
        }
        // position indexes the adapter's current items at the moment the switch fires, so it must
        // still be in range.
        MoreItem microMenuInfo = (MoreItem) presenter.adapter.getItems().get(position);
        // Items where isDisabled() is true are skipped.
        if (microMenuInfo.isDisabled()) {
            return;
        }
        int wID = microMenuInfo.getId(); //得到 Localmenu ID
        switch (wID) {
            case 6:
                presenter.toggleVideo();
                break;
            default:
                break;
        }
    }
}
