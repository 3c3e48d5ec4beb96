/*
 * View contract that installs a DownloadRvAdapter and shows a download status string passed as
 * tag.
 */
package com.wh2007.meeting.more.view;

import com.wh2007.meeting.ui.adapters.DownloadRvAdapter;
import com.wh2007.mvp.base.MvpView;

public interface DownloadView extends MvpView {

    void showDownloadStatus(String tag);

    void setDownloadAdapter(DownloadRvAdapter downloadRvAdapter);
}
