/*
 * Binds MoreActivity's rv_more RecyclerView field and routes clicks on rl_title_left, through a
 * debouncing listener, to the activity's onClick. The constructor must run first; unbind then
 * detaches the click listener, clears the field and throws if it is called again.
 */
package com.wh2007.meeting.ui.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.example.wanghuimeeting.R;

public class MoreActivity_ViewBinding implements Unbinder {
  private MoreActivity target;

  private View viewRlTitleLeft;

  @UiThread
  public MoreActivity_ViewBinding(final MoreActivity target, View source) {
    this.target = target;

    View view;
    target.mRvMore = Utils.findRequiredViewAsType(source, R.id.rv_more, "field 'mRvMore'", RecyclerView.class);
    // rl_title_left has no field of its own; the view is kept only so that unbind can remove its
    // listener.
    view = Utils.findRequiredView(source, R.id.rl_title_left, "method 'onClick'");
    viewRlTitleLeft = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    MoreActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRvMore = null;

    viewRlTitleLeft.setOnClickListener(null);
    viewRlTitleLeft = null;
  }
}
