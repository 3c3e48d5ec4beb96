/*
 * Exposes a channel as VersionInfo and an attach call taking a ControlListener and two flags.
 */
package com.wh2007.common.callback;

import com.wh2007.common.update.VersionInfo;

public interface Session {

    VersionInfo getChannel();

    void attach(boolean canPlayChannel, ControlListener mediaController, boolean usingPreview);
}
