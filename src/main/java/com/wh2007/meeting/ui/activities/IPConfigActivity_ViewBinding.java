/*
 * Binds IPConfigActivity's four fields and routes clicks on the dropdown icon, the confirm button
 * and the title back icon to its single onClick, which switches on the view id. Each click first
 * passes through DebouncingOnClickListener. unbind clears the fields and removes the three
 * listeners. Because target is nulled first, calling unbind twice throws.
 */
package com.wh2007.meeting.ui.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.example.wanghuimeeting.R;

public class IPConfigActivity_ViewBinding implements Unbinder {
  private IPConfigActivity target;

  private View viewSelect;

  private View viewIpSure;

  private View viewTitleLeft;

  @UiThread
  public IPConfigActivity_ViewBinding(final IPConfigActivity target, View source) {
    this.target = target;

    View view;
    target.mEtServiceAddress = Utils.findRequiredViewAsType(source, R.id.et_service_address, "field 'mEtServiceAddress'", EditText.class);
    target.mEtPort = Utils.findRequiredViewAsType(source, R.id.et_port, "field 'mEtPort'", EditText.class);
    // The icon is found once and then cast, because the same view is both the mIvSelect field and
    // a click source. A missing id or a wrong view type fails here at bind time.
    view = Utils.findRequiredView(source, R.id.iv_select, "field 'mIvSelect' and method 'onClick'");
    target.mIvSelect = Utils.castView(view, R.id.iv_select, "field 'mIvSelect'", ImageView.class);
    viewSelect = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.mCbUseOld = Utils.findRequiredViewAsType(source, R.id.use_old, "field 'mCbUseOld'", CheckBox.class);
    view = Utils.findRequiredView(source, R.id.btn_ip_sure, "method 'onClick'");
    viewIpSure = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_title_left, "method 'onClick'");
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
    IPConfigActivity target = this.target;
    // Checking and nulling target first makes a repeat call throw rather than reach views that are
    // already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEtServiceAddress = null;
    target.mEtPort = null;
    target.mIvSelect = null;
    target.mCbUseOld = null;

    viewSelect.setOnClickListener(null);
    viewSelect = null;
    viewIpSure.setOnClickListener(null);
    viewIpSure = null;
    viewTitleLeft.setOnClickListener(null);
    viewTitleLeft = null;
  }
}
