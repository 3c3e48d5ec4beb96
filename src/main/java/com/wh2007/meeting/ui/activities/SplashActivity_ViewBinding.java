/*
 * Connects SplashActivity to its inflated layout. The constructor looks up four required views by
 * id: the holder as a plain View, one TextView and two ImageViews. unbind nulls those fields and
 * throws if called a second time.
 */
package com.wh2007.meeting.ui.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.example.wanghuimeeting.R;

public class SplashActivity_ViewBinding implements Unbinder {
  private SplashActivity target;

  @UiThread
  public SplashActivity_ViewBinding(SplashActivity target, View source) {
    this.target = target;

    // Typed as a plain View, so no cast is checked for the holder, unlike the three fields below.
    target.mViewHolder = Utils.findRequiredView(source, R.id.holder, "field 'mViewHolder'");
    target.mTvCopyRight = Utils.findRequiredViewAsType(source, R.id.tv_copy_right, "field 'mTvCopyRight'", TextView.class);
    target.mIvSplash = Utils.findRequiredViewAsType(source, R.id.iv_splash, "field 'mIvSplash'", ImageView.class);
    target.mIvIcon = Utils.findRequiredViewAsType(source, R.id.iv_icon, "field 'mIvIcon'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SplashActivity target = this.target;
    // Clearing target on the first call makes any repeat call fail here instead of silently
    // nulling the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mViewHolder = null;
    target.mTvCopyRight = null;
    target.mIvSplash = null;
    target.mIvIcon = null;
  }
}
