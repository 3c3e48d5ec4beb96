package com.wh2007.meeting.presenter;

import com.yanzhenjie.permission.g.a_2;

/**
 * Its callback method a() is empty, so a call to it has no effect.
 */
class PermissionCallback implements a_2 {
    PermissionCallback(PermissionPresenter presenter) {}

    @Override
    public void a() {

    }
}
