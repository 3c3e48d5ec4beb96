package com.wh2007.common.callback;

import com.wh2007.common.update.UpdateEvent;

public interface ExtendedListener {

    void onChannelUpdate(UpdateEvent event);

    void onDownloadStarted();

    void onDownloadProgress(int progress);

    void onDownloadFinished(ControlListener callback, boolean reportFlag);
}
