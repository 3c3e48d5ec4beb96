/*
 * Connects SingleVideoPlayActivity to its inflated layout. The constructor looks up the two
 * required views by id and stores them in the activity's fields. It also wires the back button in
 * the title bar to the activity's onClick through a debouncing listener. unbind reverses all of
 * this and can run only once per binding.
 */
package com.wh2007.meeting.ui.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.example.wanghuimeeting.R;
import com.wh2007.media.widget.WHMediaLayout;

public class SingleVideoPlayActivity_ViewBinding implements Unbinder {
  private SingleVideoPlayActivity target;

  /**
   * Kept only so unbind can detach the click listener from it.
   */
  private View titleLeftView;

  @UiThread
  public SingleVideoPlayActivity_ViewBinding(final SingleVideoPlayActivity target, View source) {
    this.target = target;

    View view;
    target.mMediaLayout = Utils.findRequiredViewAsType(source, R.id.ml_big, "field 'mMediaLayout'", WHMediaLayout.class);
    target.mRlTitle = Utils.findRequiredViewAsType(source, R.id.il_title, "field 'mRlTitle'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.rl_title_left, "method 'onClick'");
    titleLeftView = view;
    // Debounced, so a rapid second click does not reach onClick and finish the activity twice.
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
    SingleVideoPlayActivity target = this.target;
    // A second unbind call fails here, because the first call already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mMediaLayout = null;
    target.mRlTitle = null;

    // Removing the listener stops the view from keeping a reference to the activity through the
    // anonymous class.
    titleLeftView.setOnClickListener(null);
    titleLeftView = null;
  }
}
