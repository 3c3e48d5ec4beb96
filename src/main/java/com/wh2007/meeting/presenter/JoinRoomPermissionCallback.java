/*
 * Runs once the requested permissions are granted for a hall-list row. It looks up the room at the
 * stored position and, only if that room has not yet ended, starts joining it: it records the room
 * id, sets flags on the presenter and shows a loading message.
 */
package com.wh2007.meeting.presenter;

import com.example.wanghuimeeting.R;
import com.wh2007.conf.room.ConfManager;
import com.wh2007.meeting.more.view.HallListView;
import com.yanzhenjie.permission.Action;

import app.model.RoomInfo;

import java.util.List;

/**
 * 权限申请回调
 */
class JoinRoomPermissionCallback implements Action<List<String>> {
    final int position;
    final HallListPresenter presenter;

    JoinRoomPermissionCallback(HallListPresenter HP, int i) {
        this.presenter = HP;
        this.position = i;
    }

    @Override
    public void onAction(List<String> permissions) {
        // Cleared before the end-time check, so it is reset whether or not the room is joined.
        this.presenter.permissionRequested = false;
        RoomInfo minute = (RoomInfo) this.presenter.adapter.getItems().get(this.position);
        if (System.currentTimeMillis() < minute.getRoomEndTime()) {
            this.presenter.roomId = minute.getRoomID();
            ConfManager.getInstance().setName(this.presenter.roomId, "");
            this.presenter.passwordPrompted = true;
            this.presenter.refreshing = true;
            ((HallListView) this.presenter.viewProxy).showMessage(this.presenter.getStringById(R.string.pt_login_join_loading_text));
        }
    }
}
