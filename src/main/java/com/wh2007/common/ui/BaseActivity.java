/*
 * Base activity for MVP screens that passes layout and status-bar settings to IBaseMvpActivity. It
 * supplies empty defaults for showWarning, initData and initPreLayout and returns itself as the
 * Context. On finish it dismisses whichever of its two dialogs is still showing.
 */
package com.wh2007.common.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.wh2007.common.contract.CommonContract;
import com.wh2007.mvp.base.IBaseMvpActivity;
import com.wh2007.mvp.base.Presenter;

public abstract class BaseActivity<T extends Presenter> extends IBaseMvpActivity<T> implements CommonContract {
    /**
     * Starts true and is set true again whenever finish dismisses a showing dialog.
     */
    protected boolean dialogDismissed = true;
    private AlertDialog alertDialog;
    private ProgressDialog progressDialog;

    public BaseActivity(int layoutId) {
        super(layoutId);
    }

    public BaseActivity(int layoutId, boolean useMvp) {
        super(layoutId, useMvp);
    }

    public BaseActivity(int layoutId, int statusBarColor) {
        super(layoutId, statusBarColor);
    }

    public BaseActivity(int layoutId, int statusBarColor, boolean lightStatusBar, boolean isDarkText) {
        super(layoutId, statusBarColor, lightStatusBar, isDarkText);
    }

    @Override
    public void showWarning(String message) {

    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initPreLayout() {

    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void finish() {
        // super.finish only asks for the activity to close, so the dialogs are still attached and
        // can be dismissed before the window goes away.
        super.finish();
        Dialog dialog = alertDialog;
        if (dialog != null && dialog.isShowing()) {
            alertDialog.dismiss();
            dialogDismissed = true;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            dialogDismissed = true;
        }
    }
}
