/*
 * Reacts to the result of a version check on behalf of MorePresenter2. It dismisses the loading
 * indicator and, when version info arrives, stores it on the presenter and rewrites the text and
 * colour of menu item 13. Both callbacks return early when the presenter's view is null.
 */
package com.wh2007.meeting.presenter;

import com.example.wanghuimeeting.R;
import com.wh2007.common.update.UpdateEvent;
import com.wh2007.common.update.VersionInfo;
import com.wh2007.common.callback.PlaybackListener;
import com.wh2007.meeting.more.view.MeetingListView;

class UpdateCheckListener implements PlaybackListener {
    final MorePresenter2 presenter;


    UpdateCheckListener(MorePresenter2 morePresenter) {
        this.presenter = morePresenter;
    }


    @Override // com.wh2007.common.callback.PlaybackListener
    public void onSessionReady(UpdateEvent updateEvent) {
        if (this.presenter.viewProxy == null) {
            return;
        }
        ((MeetingListView) this.presenter.viewProxy).dismissLoading();
    }


    @Override // com.wh2007.common.callback.PlaybackListener
    public void onPlaybackError(VersionInfo versionInfo, int i) {
        if (this.presenter.viewProxy == null) {
            return;
        }
        // Without a list adapter nothing happens, not even dismissing the loading indicator.
        if (this.presenter.listAdapter == null) {
            return;
        }
        ((MeetingListView) this.presenter.viewProxy).dismissLoading();
        this.presenter.updateInfo = versionInfo;
        if (!this.presenter.updateInfo.hasUpdate) {
            // Item 13 is the same id the row click handler maps to checkVersion.
            this.presenter.updateMenuItemState(13, this.presenter.getStringById(R.string.update_error_no_new), R.color.common_base_text_3rd, -1);
            return;
        }
        // With an update available, state 1 shows the downloaded text in the muted colour, and
        // states 0, 2 and 3 show the needs-update text in the dark colour. Any other state leaves
        // the item unchanged.
        switch (i) {
            case 1:
                this.presenter.updateMenuItemState(13, this.presenter.getStringById(R.string.pt_more_apk_download_ok), R.color.common_base_text_3rd, -1);
                return;
            case 0:
            case 2:
            case 3:
                this.presenter.updateMenuItemState(13, this.presenter.getStringById(R.string.pt_more_need_update), R.color.common_base_color_text_dark, -1);
                return;
            default:
                return;
        }
    }
}
