/*
 * Shows attendees as a list of nickname rows and highlights the one row whose attendee ID equals
 * the stored selected ID. Row views are reused through a holder kept in each view's tag.
 */
package com.wh2007.meeting.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.wanghuimeeting.R;
import com.wh2007.common.ui.BaseListAdapter;
import app.model.AttendeeInfo;

import java.util.List;

/**
 * 接收人adapter
 */
public class ReceiverAdapter extends BaseListAdapter<AttendeeInfo> {
    /**
     * -1 is the starting value; with it no row is highlighted unless some attendee's ID is -1.
     */
    private long selectedId = -1;

    public ReceiverAdapter(Context context, List<AttendeeInfo> list,long selectuID) {
        super(context, list);
        selectedId = selectuID;
    }

    /**
     * Replaces the list and the selection together, then redraws every row so the highlight moves
     * to the new ID.
     */
    public void updateReceivers(List<AttendeeInfo> list,long selectuID) {
        items = list;
        selectedId = selectuID;
        notifyDataSetChanged();
    }
    public long getSelectedId(){
        return selectedId;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_pick_receiver_lv, parent, false);
            holder = new ViewHolder();
            holder.contentText = (TextView) convertView.findViewById(R.id.tv_content);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        AttendeeInfo attendeeInfo = items.get(position);
        // One of the two backgrounds is set on every call, because a reused row may still carry
        // the other one.
        if (selectedId == attendeeInfo.getID()) {
            holder.contentText.setBackgroundResource(R.drawable.shape_more_select_true);
        } else {
            holder.contentText.setBackgroundResource(R.drawable.shape_more_select_false);
        }

        holder.contentText.setText(((AttendeeInfo) getItem(position)).getNickName());
        return convertView;
    }

    private class ViewHolder {
        TextView contentText;
    }

}
