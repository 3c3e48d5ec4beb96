package com.wh2007.common.update.callback;

import com.wh2007.common.update.VersionInfo;

/**
 * Turns the update mirror's version text into a VersionInfo.
 */
public interface DecoderHandle {
    /**
     * Any failure to parse surfaces as the declared Exception, which callers must catch or pass
     * on.
     */
    VersionInfo parseVersionInfo(String content) throws Exception;
}
