/*
 * Shows one name per row from NameHolder items, and passes a null context to the base adapter.
 */
package com.wh2007.meeting.ui.adapters;

import android.widget.TextView;

import com.example.wanghuimeeting.R;
import com.wh2007.common.ui.BaseRvAdapter;
import com.wh2007.meeting.model.NameHolder;

public class ChatVideoRvAdapter extends BaseRvAdapter<NameHolder> {
    public ChatVideoRvAdapter(){
        super(null);
    }

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.item_chat_emotion_viceo_rv;
    }

    @Override
    public void bindItemView(BaseRvHolder holder, int position) {
        TextView textView = (TextView) holder.findView(R.id.tv_name);
        NameHolder nameHolder = getItems().get(position);
        textView.setText(nameHolder.getName());
    }
}
