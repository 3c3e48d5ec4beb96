/*
 * Binds HallActivity's two views from the inflated layout and sends clicks on the title back area
 * to its onClick, then undoes both in unbind. findRequiredView fails if an id is absent. Clicks
 * pass through DebouncingOnClickListener before reaching HallActivity's own fast-click check.
 */
package com.wh2007.meeting.ui.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.example.wanghuimeeting.R;

public class HallActivity_ViewBinding implements Unbinder {
  private HallActivity target;

  private View viewTitleLeft;

  @UiThread
  public HallActivity_ViewBinding(final HallActivity target, View source) {
    this.target = target;

    View view;
    target.mRvHall = Utils.findRequiredViewAsType(source, R.id.rv_hall, "field 'mRvHall'", RecyclerView.class);
    target.mEtSearchRoom = Utils.findRequiredViewAsType(source, R.id.et_search, "field 'mEtSearchRoom'", EditText.class);
    view = Utils.findRequiredView(source, R.id.rl_title_left, "method 'onClick'");
    viewTitleLeft = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    HallActivity target = this.target;
    // target is nulled before the views are released, so a second unbind throws instead of
    // clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRvHall = null;
    target.mEtSearchRoom = null;

    viewTitleLeft.setOnClickListener(null);
    viewTitleLeft = null;
  }
}
