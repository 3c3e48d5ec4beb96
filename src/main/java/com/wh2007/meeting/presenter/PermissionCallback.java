package com.wh2007.meeting.presenter;

import com.yanzhenjie.permission.Setting;

/**
 * Its callback method onAction() is empty, so a call to it has no effect.
 */
class PermissionCallback implements Setting.Action {
    PermissionCallback(SplashPresenter presenter) {}

    @Override
    public void onAction() {

    }
}
