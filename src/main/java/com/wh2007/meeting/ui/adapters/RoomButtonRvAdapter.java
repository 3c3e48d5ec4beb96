/*
 * Binds each SelectItem to one button cell of the room's bar, with the item supplying the icon,
 * background, selected flag, name, name colour and unread count.
 */
package com.wh2007.meeting.ui.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.wanghuimeeting.R;
import com.wh2007.common.ui.BaseRvAdapter;
import com.wh2007.meeting.model.SelectItem;

import java.util.List;

/**
 * The room's button bar: icon on its background (selected state from the item), name and the
 * unread count.
 */
public class RoomButtonRvAdapter extends BaseRvAdapter<SelectItem> {

    public RoomButtonRvAdapter(Context context) {
        super(context);
    }

    @Override
    public List<SelectItem> getItems() {
        return items;
    }


    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.item_room_button_rv;
    }

    @Override
    public void bindItemView(BaseRvHolder holder, int position) {
        SelectItem item = items.get(position);
        ImageView icon = holder.getImageView(R.id.iv_room_button);
        icon.setImageResource(item.getIconId());
        icon.setBackgroundResource(item.getIconBg());
        // Only SELECT_STATUS_TRUE marks the icon selected; any other status leaves it unselected.
        icon.setSelected(item.getSelect() == SelectItem.SELECT_STATUS_TRUE);
        TextView name = holder.getTextView(R.id.tv_room_button);
        name.setText(item.getName());
        // getNameColor gives a colour resource id, resolved here through ContextCompat.getColor,
        // not a colour value.
        name.setTextColor(ContextCompat.getColor(context, item.getNameColor()));
        TextView count = holder.getTextView(R.id.tv_msg_count);
        count.setText(String.valueOf(item.getMsgCount()));
        // The count is written even when zero but shown only above zero, so 0 or a negative count
        // hides the badge.
        count.setVisibility(item.getMsgCount() > 0 ? View.VISIBLE : View.GONE);
    }
}
