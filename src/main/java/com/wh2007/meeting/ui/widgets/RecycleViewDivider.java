/*
 * Decoration for linear lists that reserves dividerSize below each item and paints a divider
 * there. It draws the theme's listDivider drawable when present, then a rectangle in the given
 * color over it. getItemOffsets always uses the bottom edge. onDraw draws bars under items when
 * the orientation argument is HORIZONTAL, and bars to the right of items otherwise. dividerPadding
 * is trimmed from both ends of each bar.
 */
package com.wh2007.meeting.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class RecycleViewDivider extends RecyclerView.ItemDecoration {
    /**
     * Theme attribute read in each constructor call to fetch the platform's list divider drawable.
     */
    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};
    private int color;
    private Paint paint;
    private Drawable divider;
    /**
     * 分割线高度，默认为2px
     */
    private int dividerSize = 2;
    private int orientation;
    /**
     * 分割线边距
     */
    private int dividerPadding = 0;

    public RecycleViewDivider(Context context, int orientation, int dividerSize, int color, int dividerPadding) {
        // Overwritten below by the color argument.
        this.color = Color.parseColor("#c4c3c3");
        // Only the two LinearLayoutManager orientation constants are accepted; any other value
        // throws before any resource is read.
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("请输入正确的参数！");
        }
        this.orientation = orientation;

        // The TypedArray is recycled after its one read. divider is null when the theme defines no
        // listDivider, and drawable draws are then skipped.
        final TypedArray a = context.obtainStyledAttributes(ATTRS);
        divider = a.getDrawable(0);
        a.recycle();

        this.dividerSize = dividerSize;
        this.color = color;
        // The paint is always created, so its rectangle is drawn over the drawable wherever both
        // exist and hides it unless the color is translucent.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        this.dividerPadding = dividerPadding;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // The space goes below every item, the last one included, whatever the orientation.
        outRect.set(0, 0, 0, dividerSize);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        // Under each child, a bar spans the padded width. For example, width 1080, no padding and
        // dividerPadding 20 give a bar from 20 to 1060, dividerSize tall, starting at the child's
        // bottom plus its bottom margin.
        if (orientation == LinearLayoutManager.HORIZONTAL) {
            int parentLeft = parent.getPaddingLeft() + dividerPadding;
            int parentRight = parent.getMeasuredWidth() - parent.getPaddingRight() - dividerPadding;
            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + dividerSize;
                if (divider != null) {
                    divider.setBounds(parentLeft, top, parentRight, bottom);
                    divider.draw(c);
                }
                if (paint != null) {
                    c.drawRect(parentLeft, top, parentRight, bottom, paint);
                }
            }
        } else {
            // Bars run the padded height at each child's right edge plus margin, a space that
            // getItemOffsets does not reserve sideways.
            int parentTop = parent.getPaddingTop() + dividerPadding;
            int parentBottom = parent.getMeasuredHeight() - parent.getPaddingBottom() - dividerPadding;
            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                int left = child.getRight() + params.rightMargin;
                int right = left + dividerSize;
                if (divider != null) {
                    divider.setBounds(left, parentTop, right, parentBottom);
                    divider.draw(c);
                }
                if (paint != null) {
                    c.drawRect(left, parentTop, right, parentBottom, paint);
                }
            }
        }
    }
}
