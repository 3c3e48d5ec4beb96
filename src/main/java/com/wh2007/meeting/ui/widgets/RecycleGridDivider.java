/*
 * Grid item decoration that spaces the cells and paints divider bars in one color. getItemOffsets
 * reserves dividerSize below each cell and splits dividerSize/2 onto the inner sides between
 * columns; when includeEdge is set, first-row cells also get space on top. onDraw fills vertical
 * bars between columns, placed from the first child's width, and a horizontal bar under the
 * attached children except the last spanCount. Both methods cast the layout manager to
 * GridLayoutManager, so the decoration needs a grid.
 */
package com.wh2007.meeting.ui.widgets;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class RecycleGridDivider extends RecyclerView.ItemDecoration {
    private int dividerSize;
    /**
     * Replaced by the constructor's color argument.
     */
    private int color = Color.parseColor("#c4c3c3");
    private Paint paint;
    private boolean includeEdge;

    public RecycleGridDivider(int dividerSize, int color, boolean includeEdge, boolean unused) {
        this.includeEdge = includeEdge;
        this.dividerSize = dividerSize;
        this.color = color;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(dividerSize);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();
        int childCount = parent.getChildCount();
        int spanCount = layoutManager.getSpanCount();
        // Half the divider on each side of a column boundary makes one full gap between
        // neighbours, and outer columns get 0 on their outer side. For example, dividerSize 10
        // gives 5 per side, while an odd size such as 7 gives 3 per side, a gap of 6.
        int childSize = dividerSize / 2;
        // Every pass works on the same view and sets the same rectangle. With no attached
        // children, outRect is left unchanged.
        for (int i = 0; i < childCount; i++) {
            int itemPosition = parent.getChildAdapterPosition(view);
            // 第一行
            if (itemPosition < spanCount) {
                // 顶部有边距
                if (includeEdge) {
                    // 列边缘
                    int column = itemPosition % spanCount;
                    // With includeEdge, first-row cells get dividerSize on top as well as below.
                    // For example, with spanCount 3, position 1 is a middle column and gets
                    // (childSize, dividerSize, childSize, dividerSize).
                    if (column == 0) {
                        outRect.set(0, dividerSize, childSize, dividerSize);
                    } else if (column == spanCount - 1) {
                        outRect.set(childSize, dividerSize, 0, dividerSize);
                    } else {
                        outRect.set(childSize, dividerSize, childSize, dividerSize);
                    }
                } else {
                    // 顶部无边距
                    int column = itemPosition % spanCount;
                    if (column == 0) {
                        outRect.set(0, 0, childSize, dividerSize);
                    } else if (column == spanCount - 1) {
                        outRect.set(childSize, 0, 0, dividerSize);
                    } else {
                        outRect.set(childSize, 0, childSize, dividerSize);
                    }
                }
            } else {
                // 非第一行
                // 左右两边无边距
                int column = itemPosition % spanCount;
                // Rows after the first get no top space; the bottom dividerSize of the row above
                // supplies the gap between rows.
                if (column == 0) {
                    outRect.set(0, 0, childSize, dividerSize);
                } else if (column == spanCount - 1) {
                    outRect.set(childSize, 0, 0, dividerSize);
                } else {
                    outRect.set(childSize, 0, childSize, dividerSize);
                }
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        // 一行有几列
        int spanCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
        // Vertical bars run from the top padding down to childBottom, which estimates the content
        // height from the first child's height.
        int top = parent.getPaddingTop();
        int childCount = parent.getChildCount();
        int parentTop = parent.getPaddingTop();
        int parentBottom = parent.getMeasuredHeight() - parent.getPaddingBottom();
        if (childCount > 0) {
            View child = parent.getChildAt(0);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // rowCount counts attached rows. For example, 7 children in 3 columns give ceil(7/3) =
            // 3 rows; with 100-pixel cells and dividerSize 10, the bars end at top padding + 300 +
            // 20, clipped to the bottom padding edge.
            double rowCount = Math.ceil(1.0D * childCount / spanCount);
            int childBottom = (int) (parentTop + child.getHeight() * rowCount + dividerSize * (rowCount - 1));
            if (childBottom > parentBottom) childBottom = parentBottom;
            // 画 spanCount - 1 条垂直分割线，位置按第一个子项的宽度推算
            for (int i = 0; i < spanCount - 1; i++) {
                if (paint != null) {
                    // Bar i starts after i+1 column widths, taken from the first child's right
                    // edge plus its margin, and is shifted by i half-dividers. This assumes equal
                    // column widths and that child 0 sits in the first column.
                    int left = (i + 1) * (params.rightMargin + child.getRight() - parent.getPaddingLeft()) + i * dividerSize / 2 + parent.getPaddingLeft();
                    c.drawRect(left, top, left + dividerSize, childBottom, paint);
                }
            }
        }

        int parentLeft = parent.getPaddingLeft();
        int parentRight = parent.getMeasuredWidth() - parent.getPaddingRight();
        int childCount2 = parent.getChildCount();
        for (int i = 0; i < childCount2; i++) {
            View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int top2 = child.getBottom() + params.bottomMargin;
            int bottom2 = top2 + dividerSize;
            // Counted by attached children, not rows. For example, 7 children in 3 columns draw
            // bars only under children 0 to 3.
            if (paint != null && i < childCount2 - spanCount) {
                c.drawRect(parentLeft, top2, parentRight, bottom2, paint);
            }
        }
    }
}
