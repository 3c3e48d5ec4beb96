/*
 * Item decoration that adds gaps to the right of and below items, with no right gap on the first
 * column. Layouts that are not a GridLayoutManager, including staggered grids, get only a bottom
 * gap, and the last item gets none. For grids, offsets depend on the adapter position and the span
 * count read from the layout manager.
 */
package com.wh2007.meeting.ui.widgets;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

public class RecycleGridNormalDivider extends RecyclerView.ItemDecoration {
    /**
     * 列间（右侧）间隔尺寸
     */
    private int dividerWidth;

    /**
     * 行间（底部）间隔尺寸
     */
    private int dividerHeight;

    public RecycleGridNormalDivider() {

    }


    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // 物品的位置
        int itemPosition = parent.getChildAdapterPosition(view);
        // 列数
        int spanCount = -1;
        // spanCount stays -1 for any other layout manager, but only the grid branch below reads
        // it.
        RecyclerView.LayoutManager mLayoutManager = (RecyclerView.LayoutManager) parent.getLayoutManager();
        if (mLayoutManager instanceof GridLayoutManager) {
            spanCount = ((GridLayoutManager) mLayoutManager).getSpanCount();
        } else if (mLayoutManager instanceof StaggeredGridLayoutManager) {
            spanCount = ((StaggeredGridLayoutManager) mLayoutManager).getSpanCount();
        }

        // An adapter must be set; its count decides which item is last.
        int count = parent.getAdapter().getItemCount();


        // 如果是列表型，不是网格型
        if (!(parent.getLayoutManager() instanceof GridLayoutManager)) {
            // 最后一行，不加底部间隔
            if (itemPosition == count - 1) {
                // The item at the last adapter position gets no bottom gap; every other item gets
                // dividerHeight.
                outRect.set(0, 0, 0, 0);
            } else {
                outRect.set(0, 0, 0, dividerHeight);
            }


        } else {
            // 最后一行
            if ((parent.getLayoutManager() instanceof GridLayoutManager) && ((itemPosition + 1) > count - count % spanCount)) {
                // 第一列不加右侧间隔
                if ((parent.getLayoutManager() instanceof GridLayoutManager) && (itemPosition % spanCount == 0)) {
                    // The last-row test uses count - count % spanCount. For example, 10 items in 3
                    // columns give 9, so only position 9 passes, and 9 items pass none. Both
                    // branches here set the same offsets as the branches below, so column 0 gets
                    // only a bottom gap and other columns get a right and bottom gap.
                    outRect.set(0, 0, 0, dividerHeight);
                } else {
                    outRect.set(0, 0, dividerWidth, dividerHeight);
                }
            } else if ((parent.getLayoutManager() instanceof GridLayoutManager) && (itemPosition % spanCount == 0)) {
                // 第一列右侧无间隔，其余有

                outRect.set(0, 0, 0, dividerHeight);
            } else {

                outRect.set(0, 0, dividerWidth, dividerHeight);
            }
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent,
                           RecyclerView.State state) {
        if (parent.getLayoutManager() instanceof GridLayoutManager) {
            ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
        }
    }

}
