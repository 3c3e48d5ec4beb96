/*
 * Binds each of LoginActivity's view fields by id from the source view, casting it to the required
 * type, and wires listeners: text changes in et_code go to onEtCodeTextChanged, and clicks on
 * btn_login, tv_type and iv_server go through debouncing listeners to the shared onClick. The
 * views that get listeners are kept in fields so that unbind can later detach the exact listeners
 * it added. The constructor must run first; unbind then clears everything and may be called only
 * once.
 */
package com.wh2007.meeting.ui.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.example.wanghuimeeting.R;

public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  private View viewTvType;

  private View viewBtnLogin;

  private View viewIvServer;

  private View viewEtCode;

  private TextWatcher viewEtCodeTextWatcher;

  @UiThread
  public LoginActivity_ViewBinding(final LoginActivity target, View source) {
    this.target = target;

    View view;
    target.mIvLogo = Utils.findRequiredViewAsType(source, R.id.iv_logo, "field 'mIvLogo'", ImageView.class);
    target.mRlAccount = Utils.findRequiredViewAsType(source, R.id.rl_account, "field 'mRlAccount'", RelativeLayout.class);
    target.mRlInvite = Utils.findRequiredViewAsType(source, R.id.rl_invite, "field 'mRlInvite'", RelativeLayout.class);
    target.mEtAccount = Utils.findRequiredViewAsType(source, R.id.et_account, "field 'mEtAccount'", EditText.class);
    target.mEtPassword = Utils.findRequiredViewAsType(source, R.id.et_password, "field 'mEtPassword'", EditText.class);
    // The required lookups fail with the given description if an id is missing from the layout;
    // et_code is kept in viewEtCode so unbind can remove this same watcher instance.
    view = Utils.findRequiredView(source, R.id.et_code, "field 'mEtCode' and method 'onEtCodeTextChanged'");
    target.mEtCode = Utils.castView(view, R.id.et_code, "field 'mEtCode'", EditText.class);
    viewEtCode = view;
    // Only onTextChanged forwards, passing the current text to onEtCodeTextChanged; the other two
    // callbacks do nothing.
    viewEtCodeTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onEtCodeTextChanged(p0);
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(viewEtCodeTextWatcher);
    target.mEtNickName = Utils.findRequiredViewAsType(source, R.id.et_nickname, "field 'mEtNickName'", EditText.class);
    view = Utils.findRequiredView(source, R.id.btn_login, "field 'mBtnLogin' and method 'onClick'");
    target.mBtnLogin = Utils.castView(view, R.id.btn_login, "field 'mBtnLogin'", Button.class);
    viewBtnLogin = view;
    // Clicks pass through DebouncingOnClickListener and then reach the shared onClick, which
    // branches on the view id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.mPbLogin = Utils.findRequiredViewAsType(source, R.id.pb_login, "field 'mPbLogin'", ProgressBar.class);
    view = Utils.findRequiredView(source, R.id.tv_type, "field 'mTvType' and method 'onClick'");
    target.mTvType = Utils.castView(view, R.id.tv_type, "field 'mTvType'", TextView.class);
    viewTvType = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.mTvVersion = Utils.findRequiredViewAsType(source, R.id.tv_version, "field 'mTvVersion'", TextView.class);
    view = Utils.findRequiredView(source, R.id.iv_server, "field 'mIvServer' and method 'onClick'");
    target.mIvServer = Utils.castView(view, R.id.iv_server, "field 'mIvServer'", ImageView.class);
    viewIvServer = view;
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
    LoginActivity target = this.target;
    // Unbinding a second time throws, because the first call clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every bound field is nulled so the activity keeps no references to views after unbind.
    target.mIvLogo = null;
    target.mRlAccount = null;
    target.mRlInvite = null;
    target.mEtAccount = null;
    target.mEtPassword = null;
    target.mEtCode = null;
    target.mEtNickName = null;
    target.mBtnLogin = null;
    target.mPbLogin = null;
    target.mTvType = null;
    target.mTvVersion = null;
    target.mIvServer = null;

    ((TextView) viewEtCode).removeTextChangedListener(viewEtCodeTextWatcher);
    viewEtCodeTextWatcher = null;
    viewEtCode = null;
    viewBtnLogin.setOnClickListener(null);
    viewBtnLogin = null;
    viewTvType.setOnClickListener(null);
    viewTvType = null;
    viewIvServer.setOnClickListener(null);
    viewIvServer = null;
  }
}
