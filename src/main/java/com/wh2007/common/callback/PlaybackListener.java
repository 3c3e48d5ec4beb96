package com.wh2007.common.callback;

import com.wh2007.common.core.UpdateEvent;
import com.wh2007.common.core.VersionInfo;

public interface PlaybackListener {

    void onSessionReady(UpdateEvent event);

    void onPlaybackError(VersionInfo versionInfo, int errorCode);
}
