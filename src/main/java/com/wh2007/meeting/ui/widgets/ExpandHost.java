package com.wh2007.meeting.ui.widgets;

import android.view.View;

/**
 * A panel that opens at a height it works out (see ExpandRunnable).
 */
abstract class ExpandHost {
    /**
     * This is the panel view; EmojiPopup sets it in setEmotionView.
     */
    View content;

    /**
     * The result is in pixels and is the height the panel opens at.
     */
    abstract int computeHeight();
}
