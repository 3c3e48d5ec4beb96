package com.wh2007.common.callback;

import com.wh2007.common.update.UpdateEvent;

/**
 * What a download task reports back to the update agent that started it.
 */
public interface ExtendedListener {

    void onDownloadStarted();

    void onDownloadProgress(int progress);

    /**
     * reportFlag is passed along with the callback when a download ends.
     */
    void onDownloadFinished(ControlListener callback, boolean reportFlag);

    void onChannelUpdate(UpdateEvent event);
}
