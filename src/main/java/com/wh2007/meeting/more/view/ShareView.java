/*
 * View contract for sharing: it toggles the active state, shows an error text, and displays a
 * FrameQueue source with a tag.
 */
package com.wh2007.meeting.more.view;

import com.wh2007.media.render.FrameQueue;
import com.wh2007.mvp.base.MvpView;

public interface ShareView extends MvpView {

    void setShareActive(boolean active);

    void showShareError(String error);

    void showShareSource(FrameQueue source, String tag);
}
