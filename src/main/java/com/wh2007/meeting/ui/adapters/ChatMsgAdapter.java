/*
 * getItemViewType sorts each message into type 0, 1 or 2, and getView inflates the matching layout
 * only for a fresh row, relying on the list to hand back recycled rows of the same type. Every
 * bind then rewrites the texts and, for bubbles, the tag and long-press listener.
 */
package com.wh2007.meeting.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.q.g;
import com.example.wanghuimeeting.R;
import com.wh2007.common.ui.BaseListAdapter;
import com.wh2007.meeting.model.ChatMessage;

import java.util.List;

/**
 * Chat history rows: own messages on the right, others' on the left (a long press on either
 * reports the message, the row's tag), system notices centred.
 */
public class ChatMsgAdapter extends BaseListAdapter<ChatMessage> {
    private final View.OnLongClickListener longClickListener;

    public ChatMsgAdapter(Context context, List<ChatMessage> items, View.OnLongClickListener longClickListener) {
        super(context, items);
        this.longClickListener = longClickListener;
    }

    /**
     * Three matches types 0, 1 and 2 from getItemViewType; the list uses this count to keep
     * recycled rows apart by type, so a type outside 0 to 2 would break recycling.
     */
    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        ChatMessage message = items.get(position);
        // The notice check runs first, so a message that isMessage() reports true for is centred
        // whatever isIsOwn() says; otherwise own messages give 1 and the rest 0.
        if (message.isMessage()) {
            return 2;
        }
        return message.isIsOwn() ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatMessage message = items.get(position);
        int type = getItemViewType(position);
        if (convertView == null) {
            int layout = type == 2 ? R.layout.item_chat_msg_system
                    : type == 1 ? R.layout.item_chat_msg_right : R.layout.item_chat_msg_left;
            convertView = inflater.inflate(layout, parent, false);
        }
        TextView content = convertView.findViewById(R.id.tv_chat_content);
        // Notice rows return here, before the title and date lookups, which exist only in the
        // bubble layouts.
        if (type == 2) {
            content.setText(message.getMsgContent());
            return convertView;
        }
        ((TextView) convertView.findViewById(R.id.tv_chat_title)).setText(message.getTitle());
        ((TextView) convertView.findViewById(R.id.tv_chat_date)).setText(message.getDate());
        // The text goes through g.a with the content view's current text size before it is shown.
        content.setText(g.a(context, message.getText(), 1, (int) content.getTextSize()));
        // Tag and listener are set on each bind, so a recycled bubble reports the message it shows
        // now, not the one it showed before.
        convertView.setTag(message);
        convertView.setOnLongClickListener(longClickListener);
        return convertView;
    }
}
