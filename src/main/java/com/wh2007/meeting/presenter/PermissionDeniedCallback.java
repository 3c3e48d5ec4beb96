/*
 * A rationale for the permission request that shows nothing and continues the request at once; the
 * constructor does not keep the presenter passed to it.
 */
package com.wh2007.meeting.presenter;

import android.content.Context;

import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RequestExecutor;

import java.util.List;

/**
 * 权限申请回调
 */
class PermissionDeniedCallback implements Rationale<List<String>> {

    PermissionDeniedCallback(HallListPresenter HP) {
    }

    @Override
    public void showRationale(Context context, List<String> permissions, RequestExecutor executor) {
        executor.execute();
    }
}
