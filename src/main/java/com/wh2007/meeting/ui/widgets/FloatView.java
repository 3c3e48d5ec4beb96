/*
 * Linear layout that can be dragged and that routes taps to registered child views. onTouchEvent
 * tracks each gesture in raw screen coordinates. Movement past a 10-pixel slop reports deltas to
 * the move listener. A release near the press point counts as a tap and goes to the innermost
 * registered view under the finger. insideViews, filled through addInsideView, limits which
 * children can receive taps.
 */
package com.wh2007.meeting.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class FloatView extends LinearLayout {
    /**
     * -1 before any press, 0 after ACTION_DOWN, and 2 once dragging has started.
     */
    private int touchState = -1;
    private float downX = 0.0F;
    private float downY = 0.0F;
    private float lastX = 0.0F;
    private float lastY = 0.0F;
    private OnViewMoveListener moveListener;
    private OnInsideViewClickListener clickListener;
    private List<View> insideViews = new ArrayList<>();

    public FloatView(Context context) {
        super(context);
    }

    public FloatView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Depth-first search that returns the first registered view under the point. Children are
     * checked before their parent, so a registered child wins over a registered container around
     * it. Coordinates are screen pixels, which matches getLocationOnScreen.
     */
    private View findTouchedView(View target, int downX, int downY) {
        if (target instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) target;
            View touchedView = null;
            for (int i = 0; i < parent.getChildCount(); i++) {
                touchedView = findTouchedView(parent.getChildAt(i), downX, downY);
                if (touchedView != null) {
                    break;
                }
            }
            if (touchedView == null) {
                return checkInsideView(parent, downX, downY);
            }
            return touchedView;
        } else {
            return checkInsideView(target, downX, downY);
        }
    }

    private View checkInsideView(View target, int downX, int downY) {
        int[] loc = new int[2];
        target.getLocationOnScreen(loc);
        int left = loc[0];
        int top = loc[1];
        int right = left + target.getMeasuredWidth();
        int bottom = top + target.getMeasuredHeight();
        // Only views registered through addInsideView can match. Both bounds are inclusive, so a
        // touch on an edge counts as inside.
        boolean isInside = insideViews.contains(target);
        if (isInside && downY >= top && downY <= bottom && downX >= left && downX <= right) {
            return target;
        }
        return null;
    }

    /**
     * Looks the id up among this layout's descendants. Unknown ids and repeats are ignored, so
     * each view is registered at most once.
     */
    public void addInsideView(int inSideViewId) {
        View v = findViewById(inSideViewId);
        if (v == null) {
            return;
        }
        if (insideViews.contains(v)) {
            return;
        }
        insideViews.add(v);
    }

    public void clearInsideViews() {
        insideViews.clear();
    }

    public void setOnInsideViewClickListener(OnInsideViewClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setOnViewMoveListener(OnViewMoveListener moveListener) {
        this.moveListener = moveListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        float mx = event.getRawX();
        float my = event.getRawY();
        boolean isTouchAll = false;
        int touchSlope = 10;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Both points are reset here. The last point drives the per-move deltas. The down
                // point is used on release to tell a tap from a drag. Returning true keeps the
                // rest of the gesture coming to this view.
                touchState = 0;
                lastX = mx;
                downX = mx;
                lastY = my;
                downY = my;
                isTouchAll = true;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = mx - lastX;
                float dy = my - lastY;
                // Moves under 10 pixels on both axes since the last reported point are ignored,
                // and the last point is not advanced. Slow drags therefore build up until they
                // pass the slop; for example, three 4-pixel steps report one 12-pixel delta.
                if (Math.abs(dx) < touchSlope && Math.abs(dy) < touchSlope) {
                    break;
                }
                // Dragging needs a press seen by this view (state 0) and continues in state 2. The
                // listener gets the delta since the last reported point, not since the press.
                if (touchState == 0 || touchState == 2) {
                    touchState = 2;
                    if (null != moveListener) {
                        moveListener.onViewMove(this, dx, dy);
                    }
                    lastX = mx;
                    lastY = my;
                    isTouchAll = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // A release more than 10 pixels from the press point on either axis is not treated
                // as a tap.
                if (Math.abs(mx - downX) > touchSlope || Math.abs(my - downY) > touchSlope) {
                    break;
                }
                // A tap is handled only if no drag started and a click listener is set. A tap on
                // no registered child falls back to performClick and still returns false. A tap on
                // a registered child goes to the listener and is consumed.
                if (touchState == 0 && null != clickListener) {
                    View touchChild = findTouchedView(this, (int) mx, (int) my);
                    if (null == touchChild) {
                        performClick();
                    } else {
                        clickListener.onClick(touchChild);
                        isTouchAll = true;
                    }
                }
                break;
        }
        return isTouchAll;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public interface OnViewMoveListener {
        void onViewMove(View paramView, float dx, float dy);
    }

    public interface OnInsideViewClickListener {
        void onClick(View paramView);
    }
}
