package com.wh2007.meeting.ui.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.bumptech.glide.q.g;
import com.example.wanghuimeeting.R;
import com.wh2007.media.widget.WHMediaLayout;
import com.wh2007.meeting.component.ActivityComponentImpl;
import com.wh2007.meeting.presenter.SplashPresenter;
import com.wh2007.meeting.more.view.ListSelectView;
import com.wh2007.meeting.ui.base.BaseMobileActivity;
import com.wh2007.mvp.app.AppActivityManager;
import com.wh2007.mvp.cache.PrefsUtil;
import com.wh2007.mvp.cache.glide.GlideImageLoader;
import com.wh2007.mvp.cache.glide.ImageLoaderHolder;
import com.wh2007.oem.OemInfo;

import java.util.List;

public class SplashActivity extends BaseMobileActivity<SplashPresenter> implements ListSelectView {

    @BindView(R.id.holder)
    protected View mViewHolder;

    @BindView(R.id.tv_copy_right)
    protected TextView mTvCopyRight;

    @BindView(R.id.iv_splash)
    protected ImageView mIvSplash;

    @BindView(R.id.iv_icon)
    protected ImageView mIvIcon;

    /**
     * At most one dialog is held here, so it can be dismissed before a replacement is shown or
     * when the activity is destroyed.
     */
    protected AlertDialog permissionDialog;

    public SplashActivity() {
        super(R.layout.activity_splash, R.color.common_base_color_dark, false, false, false);
    }

    /**
     * The reference is cleared even when the dialog is not showing, so a stale dialog is never
     * reused.
     */
    protected void dismissPermissionDialog() {
        if (null != permissionDialog && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
        permissionDialog = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        exitIfLauncherRoot();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissPermissionDialog();
    }

    @Override
    protected void setPortrait() {
        // Stores the result in a static field of BaseMobileActivity before the base portrait
        // handling runs.
        BaseMobileActivity.rotationMismatch = g.a(this);
        super.setPortrait();
    }

    @Override
    protected void initPreLayout() {
        ((ActivityComponentImpl) buildComponent()).inject(this);
    }

    @Override
    protected void initData() {

        if (OemInfo.isHolderHidden()) {
            mViewHolder.setVisibility(View.GONE);
        }
        ((GlideImageLoader) ImageLoaderHolder.getInstance()).displayResource(OemInfo.isIconSplash() ? mIvIcon : mIvSplash, OemInfo.getSdkLevel());

        if (OemInfo.isShowCopyRight()) {
            mTvCopyRight.setVisibility(View.VISIBLE);
            mTvCopyRight.setText(R.string.xml_splash_copy_right);
        }

        WHMediaLayout.setVideoBackgroundColor(getResources().getColor(R.color.common_base_dark));
        WHMediaLayout.setGlobalCoverImg(R.drawable.ic_cover_while, g.a(this, 30.0F));
        // Falls back to 0 when no "draw_type" preference has been saved.
        WHMediaLayout.setGlobalDrawVideoType(PrefsUtil.getIntWithDefault("draw_type", 0));
        WHMediaLayout.setGlobalForbidImg(R.drawable.ic_forbidden, g.a(this, 30.0F));
        WHMediaLayout.setGlobalLoadingView(R.layout.layout_loading, g.a(this, 40.0F));

    }

    @Override
    public void onBackPressed() {
        // 启动页屏蔽返回键
    }

    @Override
    public void showSelectedItems(String str, boolean isPopToExitApp, final List<String> grantList) {
        // An empty message or a finishing activity shows nothing, so no dialog is attached to a
        // window that is going away.
        if (TextUtils.isEmpty(str) || isFinishing()) {
            return;
        }
        // Any earlier dialog is closed first, so repeated calls leave only the newest one on
        // screen.
        dismissPermissionDialog();
        // The last button's label reads exit or cancel depending on isPopToExitApp; both labels
        // lead to the same listener logic.
        permissionDialog = g.a(this,
                getString(R.string.act_splash_request_permission),
                str,
                getString(R.string.act_splash_request_setting),
                getString(isPopToExitApp ? R.string.act_splash_request_exit : R.string.act_splash_request_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each listener dismisses first and then checks presenter for null before
                        // calling into it. This one asks the presenter to request permissions
                        // again.
                        dismissPermissionDialog();
                        if (presenter != null) {
                            presenter.requestPermissions();
                        }
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissPermissionDialog();
                        if (presenter != null) {
                            // Hands the captured grantList to the presenter unchanged.
                            presenter.onPermissionsGranted(grantList);
                        }
                    }
                }
        );
        permissionDialog.show();
    }

    @Override
    public void restoreListState(Bundle args) {
        // args are passed through to LoginActivity. finish removes the splash screen from the back
        // stack.
        AppActivityManager.getInstance().startActivityWithFade(this, LoginActivity.class, args);
        finish();
    }

    @Override
    public Context getContext() {
        return this;
    }

}
