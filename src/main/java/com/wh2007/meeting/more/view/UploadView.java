/*
 * View contract with one method, which installs an UploadRvAdapter for the upload list.
 */
package com.wh2007.meeting.more.view;

import com.wh2007.meeting.ui.adapters.UploadRvAdapter;
import com.wh2007.mvp.base.MvpView;

public interface UploadView extends MvpView {

    void setUploadAdapter(UploadRvAdapter uploadRvAdapter);
}
