/*
 * Row-tap listener for MoreFragment's menu list: after a fast-click guard and the row filters, a
 * tap on the row with id 18 makes the fragment rebuild and show its audio mode options.
 */
package com.wh2007.meeting.presenter;

import com.wh2007.common.ui.BaseRvAdapter;
import com.wh2007.meeting.model.MoreItem;

class AudioModeItemClickListener implements BaseRvAdapter.OnViewHolderClickListener {
    final MoreFragment presenter;

    AudioModeItemClickListener(MoreFragment presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onViewHolderClick(BaseRvAdapter.BaseRvHolder holder, int position) {
        if (presenter.viewProxy.isFastClick()) {
            return;
        }
        // position indexes the adapter's current item list, so get throws if the list has changed
        // size since the tap.
        MoreItem microMenuInfo = (MoreItem) presenter.adapter.getItems().get(position);

        // Rows of type 1 are skipped, and so are rows where isDisabled() is true.
        if (microMenuInfo.getType() == 1) {
            return;
        }
        if (microMenuInfo.isDisabled()) {
            return;
        }
        int wID = microMenuInfo.getId(); //得到 Localmenu ID
        switch (wID) {
            // 音频输出模式
            case 18: {
                presenter.loadAudioModes();
            }
            break;
            default:
                break;
        }
    }
}
