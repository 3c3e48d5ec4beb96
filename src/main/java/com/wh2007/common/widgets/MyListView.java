package com.wh2007.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * ListView sized to all its rows, for nesting in a scrolling parent, that ignores moves and drops
 * the press when the finger lifts on another row.
 */
public class MyListView extends ListView {
    private int pressedPosition;

    public MyListView(Context context) {
        super(context);
    }

    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // getActionMasked already strips pointer bits; masking again changes nothing.
        int action = ev.getActionMasked() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                pressedPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
                return super.dispatchTouchEvent(ev);
            case MotionEvent.ACTION_MOVE:
                // Moves are consumed and not passed on, so this list never scrolls or drags
                // itself.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int position = pointToPosition((int) ev.getX(), (int) ev.getY());
                // Lifting on a different row than the press clears the press state and swallows
                // the event, so no click fires; a cancel always reaches the rows.
                if (action == MotionEvent.ACTION_UP && position != pressedPosition) {
                    setPressed(false);
                    invalidate();
                    return true;
                }
                // A matching up, or any cancel, is dispatched to super once.
                return super.dispatchTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MAX_VALUE >> 2 is the largest size that fits a measure spec's size bits; AT_MOST with it
        // lets the list measure every row at full height.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
