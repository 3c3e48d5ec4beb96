/*
 * Switches the chat input between the soft keyboard and the emoji panel, which is the content
 * field from ExpandHost, set by setEmotionView. Set-up runs through with, the bind methods and
 * build; the emoji button and the edit-text touch read content without a null check, so
 * setEmotionView must come before the first click or touch. Each switch pins the content view's
 * height, flips between panel and keyboard, and gives the weight back 200 ms later. keyboardHeight
 * holds the last measured keyboard height, the fallback computeHeight returns when the keyboard is
 * closed.
 */
package com.wh2007.meeting.ui.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.bumptech.glide.q.g;

/**
 * Switches the chat input between the soft keyboard and the emoji panel, which opens at the
 * keyboard's height; while it switches, the content above keeps its height so it does not jump.
 */
public class EmojiPopup extends ExpandHost {
    private Activity activity;
    private InputMethodManager inputManager;
    private View contentView;
    private EditText editText;
    /**
     * Starts as g.a(activity, 260.0F) and is replaced by each positive height showEmotionLayout
     * measures.
     */
    private int keyboardHeight;

    public static EmojiPopup with(Activity activity) {
        EmojiPopup popup = new EmojiPopup();
        popup.activity = activity;
        popup.inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        popup.keyboardHeight = g.a(activity, 260.0F);
        return popup;
    }

    public void setEmotionView(View emotionView) {
        content = emotionView;
    }

    public void bindToContent(View contentView) {
        this.contentView = contentView;
    }

    public void bindToEditText(EditText editText) {
        this.editText = editText;
        editText.requestFocus();
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only on ACTION_UP with the panel open does a touch swap the panel for the
                // keyboard, with the same pin and release as the emoji button.
                if (event.getAction() == MotionEvent.ACTION_UP && content.isShown()) {
                    lockContentHeight();
                    hideEmotionLayout(true);
                    unlockContentHeightDelayed();
                }
                // Returning false leaves the touch to the EditText, so cursor placement and focus
                // still work.
                return false;
            }
        });
    }

    public void bindToEmotionButton(View emotionButton) {
        emotionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pin comes before either branch, so the content keeps its size while the
                // keyboard and panel change places.
                lockContentHeight();
                if (content.isShown()) {
                    hideEmotionLayout(true);
                } else {
                    showEmotionLayout();
                }
                unlockContentHeightDelayed();
            }
        });
    }

    public void build() {
        // ALWAYS_HIDDEN keeps the keyboard shut when the screen opens, and ADJUST_RESIZE shrinks
        // the window above the keyboard, the resize the height pin holds off.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        hideSoftInput();
    }

    /**
     * Closes the emoji panel if it is open; true when it was.
     */
    public boolean interceptBackPress() {
        if (content != null && content.isShown()) {
            // Passing false closes the panel on back without bringing up the keyboard.
            hideEmotionLayout(false);
            return true;
        }
        return false;
    }

    public boolean isReadyToShow() {
        return content != null && editText != null;
    }

    public void showEmotionLayout() {
        // Measured before the keyboard is hidden, while it still takes screen space; afterwards
        // only the stored height would come back.
        int height = computeHeight();
        hideSoftInput();
        // Runs at once on this thread, with this popup as its host.
        new ExpandRunnable(this).run();
        if (height > 0) {
            // Only a positive height replaces the stored one.
            keyboardHeight = height;
        }
    }

    /**
     * The soft keyboard's height now, or the last one seen when it is closed.
     */
    @Override
    int computeHeight() {
        Rect visible = new Rect();
        View decor = activity.getWindow().getDecorView();
        decor.getWindowVisibleDisplayFrame(visible);
        // The screen below the visible frame; e.g. a root height of 2400 and a visible bottom of
        // 1500 give 900.
        int height = decor.getRootView().getHeight() - visible.bottom;
        // less the navigation bar, which the visible frame leaves out too
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int usableHeight = metrics.heightPixels;
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        // With a usable height of 2280 and a real height of 2400, the 120-pixel bar comes off,
        // leaving 780; with the keyboard closed the visible bottom is 2280, the result is 0, and
        // keyboardHeight is returned.
        height -= metrics.heightPixels - usableHeight;
        return height > 0 ? height : keyboardHeight;
    }

    private void hideEmotionLayout(boolean showSoftInput) {
        content.setVisibility(View.GONE);
        if (showSoftInput && editText != null) {
            editText.requestFocus();
            inputManager.showSoftInput(editText, 0);
        }
    }

    private void hideSoftInput() {
        if (editText != null) {
            inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    private void lockContentHeight() {
        // Only a LinearLayout child can be pinned; the fixed height and zero weight stop the
        // parent from handing it the space the keyboard or panel frees or takes.
        if (contentView != null && contentView.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentView.getLayoutParams();
            params.height = contentView.getHeight();
            params.weight = 0.0F;
        }
    }

    private void unlockContentHeightDelayed() {
        if (editText == null || contentView == null || !(contentView.getLayoutParams() instanceof LinearLayout.LayoutParams)) {
            return;
        }
        // After 200 ms, posted through the edit text, the weight returns to 1 so the content fills
        // the space left once the keyboard or panel has settled.
        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((LinearLayout.LayoutParams) contentView.getLayoutParams()).weight = 1.0F;
            }
        }, 200L);
    }
}
