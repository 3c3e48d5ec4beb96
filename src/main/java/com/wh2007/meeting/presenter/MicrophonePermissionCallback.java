/*
 * Permission-denied action for HallListPresenter: it clears the presenter's permissionRequested
 * flag and shows the microphone request failure warning, ignoring the list it is given.
 */
package com.wh2007.meeting.presenter;

import com.example.wanghuimeeting.R;

import com.yanzhenjie.permission.Action;

class MicrophonePermissionCallback implements Action {
    final HallListPresenter presenter;

    MicrophonePermissionCallback(HallListPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onAction(Object List) {
        presenter.permissionRequested = false;
        presenter.viewProxy.showWarning(presenter.getStringById(R.string.pt_hall_request_microphone_fail));
    }
}
