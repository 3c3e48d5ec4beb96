/*
 * Receives a ready session as an UpdateEvent, and a failure as VersionInfo plus an integer error
 * code.
 */
package com.wh2007.common.callback;

import com.wh2007.common.update.UpdateEvent;
import com.wh2007.common.update.VersionInfo;

public interface PlaybackListener {

    void onSessionReady(UpdateEvent event);

    void onPlaybackError(VersionInfo versionInfo, int errorCode);
}
