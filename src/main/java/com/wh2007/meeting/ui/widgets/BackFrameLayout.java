/*
 * Frame layout that hands the back key to a listener instead of normal key dispatch. Every
 * constructor makes it focusable in touch mode so it can hold focus and receive key events. With
 * no listener set, all key events pass through unchanged.
 */
package com.wh2007.meeting.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;

public class BackFrameLayout extends FrameLayout {
    private OnBackPressListener backPressListener;

    public BackFrameLayout(Context context) {
        super(context);
        setFocusableInTouchMode(true);
    }

    public BackFrameLayout(final Context context, AttributeSet attributeset) {
        super(context, attributeset);
        setFocusableInTouchMode(true);
    }

    public BackFrameLayout(final Context context, AttributeSet attributeset, int i) {
        super(context, attributeset, i);
        setFocusableInTouchMode(true);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // Key code 4 is KEYCODE_BACK. The action is not checked, so both the down and the up event
        // are consumed, and each one calls onBackPressed.
        if (keyEvent.getKeyCode() == 4 && backPressListener != null) {
            backPressListener.onBackPressed();
            return true;
        } else {
            return super.dispatchKeyEvent(keyEvent);
        }
    }

    public void setOnBackPressListener(OnBackPressListener onbackpresslistener) {
        backPressListener = onbackpresslistener;
    }

    public static interface OnBackPressListener {
        public abstract void onBackPressed();
    }
}
