/*
 * Routes taps on the settings list to MorePresenter. After a debounce check it reads the tapped
 * MoreItem and drops type-1 rows and disabled rows. It then switches on the row id to open a
 * picker or to run a camera or video action.
 */
package com.wh2007.meeting.presenter;

import com.wh2007.common.ui.BaseRvAdapter;
import com.wh2007.meeting.model.MoreItem;
import com.wh2007.meeting.more.view.FileListView;

/**
 * 列表点击事件
 */
class MoreItemClickListener2 implements BaseRvAdapter.OnViewHolderClickListener {
    final MorePresenter presenter;

    MoreItemClickListener2(MorePresenter PM) {
        this.presenter = PM;
    }

    @Override
    public void onViewHolderClick(BaseRvAdapter.BaseRvHolder holder, int position) {
        // A tap that isFastClick flags does nothing.
        if (((FileListView) this.presenter.viewProxy).isFastClick()) {
            return;
        }
        MoreItem moreItem = (MoreItem) this.presenter.adapter.getItems().get(position);
        if (moreItem.getType() == 1) {
            return;
        }
        // Items whose isDisabled() returns true are ignored; only the false ones dispatch.
        if (moreItem.isDisabled()) {
            return;
        }
        // The ids match the rows MorePresenter builds: 1 resolution, 2 frame rate, 6 video on/off,
        // 12 rotation, 14 draw type, 17 camera switch; any other id is ignored.
        switch (moreItem.getId()) {
            case 1:
                // videoSizeItems is only built when a camera was selected, so while it is null the
                // resolution picker is not opened.
                if (this.presenter.videoSizeItems != null) {
                    ((FileListView) this.presenter.viewProxy).showImages(this.presenter.videoSizeItems, this.presenter.getSelectedSizeIndex());
                    return;
                }
                return;
            case 2:
                ((FileListView) this.presenter.viewProxy).showDocuments(this.presenter.fpsItems, this.presenter.getSelectedFpsIndex());
                return;
            case 6:
                this.presenter.toggleVideo();
                return;
            case 12:
                this.presenter.rotateCamera();
                return;
            case 14:
                ((FileListView) this.presenter.viewProxy).showVideos(this.presenter.drawTypeItems, this.presenter.getSelectedDrawTypeIndex());
                return;
            case 17:
                this.presenter.switchToOtherCamera();
                return;
        }
    }
}
