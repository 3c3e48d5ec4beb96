/*
 * Offers two input helpers. limitByteLength attaches a ByteLengthWatcher that holds a field within
 * a byte budget using getByteLength's counting rule. addKeyboardListener watches global layout
 * passes of an activity's decor view and reports the soft keyboard's height and visibility each
 * time that height changes.
 */
package com.wh2007.common.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;

public class InputUtils {

    public static void limitByteLength(EditText et, int maxLength) {
        if (null == et) return;
        et.addTextChangedListener(new ByteLengthWatcher(et, maxLength));
    }

    public static void addKeyboardListener(final Activity activity, final KeyboardListener listener) {
        final View decorView = activity.getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Last reported height, compared on every layout pass so the listener hears only about
            // changes.
            int lastHeight = -1;

            @Override
            public void onGlobalLayout() {
                Rect visibleBounds = new Rect();

                decorView.getWindowVisibleDisplayFrame(visibleBounds);

                int bottom = visibleBounds.bottom;
                int height = decorView.getHeight();
                // Keyboard height is the decor height minus the visible frame's bottom, e.g. 2000
                // - 1200 = 800.
                int keyboard = height - bottom;

                if (lastHeight != keyboard) {
                    double ratio = (double) bottom / (double) height;

                    // A visible frame above 80% of the decor counts as no keyboard; with 1200 /
                    // 2000 = 0.6 shown is false and isShow is reported true.
                    boolean shown = ratio > 0.8;

                    listener.onKeyboardChanged(keyboard, !shown);
                }

                lastHeight = keyboard;
            }
        });
    }


    public static int getByteLength(String text) {
        int length = 0;
        for (int i = 0; i < text.length(); i++) {
            int codePoint = text.codePointAt(i);
            // Code points 0 to 255 count as one byte and all others as two, so "a中" gives 3; a
            // supplementary character spans two chars and adds 2 at each index, 4 in all.
            if (codePoint >= 0 && codePoint <= 255) {
                length++;
            } else {
                length += 2;
            }
        }

        return length;
    }

    public interface KeyboardListener {
        void onKeyboardChanged(int keyboardHeight, boolean isShow);
    }

}
