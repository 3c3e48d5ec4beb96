/*
 * Row of dot views used as an indicator. initDots builds one dot per count, with the first dot
 * selected. switchSelectedDot moves the selected background from one dot to another. dotSize and
 * dotMargin are derived once in the constructor from dotSizeDp and dotMarginDp through g.a.
 */
package com.wh2007.meeting.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.bumptech.glide.q.g;
import com.example.wanghuimeeting.R;

import java.util.ArrayList;

public class EmojiIndicatorView extends LinearLayout {
    private int dotSize;
    private int dotSizeDp = 6;
    private int dotMargin;
    private int dotMarginDp = 15;

    private Context mContext;
    private ArrayList<View> dots;

    public EmojiIndicatorView(Context context) {
        this(context, null);
    }

    public EmojiIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmojiIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
        dotSize = g.a(context, dotSizeDp);
        dotMargin = g.a(context, dotMarginDp);
    }

    /**
     * Rebuilds everything: the list and all child views are replaced, so calling it again with a
     * new count leaves no old dots. Only dots after the first get a left margin, so n dots span
     * n*dotSize + (n-1)*dotMargin.
     */
    public void initDots(int dotCount) {
        dots = new ArrayList<>();
        removeAllViews();
        for (int i = 0; i < dotCount; i++) {
            View view = new View(mContext);
            LayoutParams params = new LayoutParams(dotSize, dotSize);
            if (i != 0) {
                params.leftMargin = dotMargin;
            }
            view.setLayoutParams(params);
            if (i == 0) {
                view.setBackgroundResource(R.drawable.shape_chat_point_select);
            } else {
                view.setBackgroundResource(R.drawable.shape_chat_point_nomal);
            }
            dots.add(view);
            addView(view);
        }
    }

    public void switchSelectedDot(int lastPosition, int position) {
        // Negative indexes, or an equal pair, reset both indexes to 0. Indexes at or past the dot
        // count throw from dots.get, and initDots must have run first so that dots exists.
        if (lastPosition < 0 || position < 0 || lastPosition == position) {
            lastPosition = position = 0;
        }
        View lastView = dots.get(lastPosition);
        View currentView = dots.get(position);
        // The current dot is set to selected before the last dot is set to normal, so when both
        // refer to the same view, the normal background wins.
        currentView.setBackgroundResource(R.drawable.shape_chat_point_select);
        lastView.setBackgroundResource(R.drawable.shape_chat_point_nomal);
    }
}
