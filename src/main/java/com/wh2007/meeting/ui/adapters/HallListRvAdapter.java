/*
 * Binds each RoomInfo to the single hall card layout, passing showEmptyItem straight to the base
 * adapter.
 */
package com.wh2007.meeting.ui.adapters;

import android.content.Context;
import android.view.View;

import com.example.wanghuimeeting.R;
import com.wh2007.common.ui.BaseRvAdapter;

import app.model.RoomInfo;

/**
 * Room cards of the hall: name, id and a lock on rooms with a password.
 */
public class HallListRvAdapter extends BaseRvAdapter<RoomInfo> {

    public HallListRvAdapter(Context context, int showEmptyItem) {
        super(context, showEmptyItem);
    }

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.item_hall_rv;
    }

    @Override
    public void bindItemView(BaseRvHolder holder, int position) {
        RoomInfo room = getItems().get(position);
        holder.setText2(R.id.tv_room_name, room.getURoomName());
        holder.setText2(R.id.tv_room_id, String.valueOf(room.getRoomID()));
        // Any non-zero locked flag shows the lock; GONE on zero also clears a lock left on a
        // recycled card.
        holder.getImageView(R.id.iv_lock).setVisibility(room.getRoomIsLocked() != 0 ? View.VISIBLE : View.GONE);
    }
}
