/*
 * Binds each pending JoinRequest to a list row with the requester's name and two buttons. Both
 * buttons share one click listener per bind that reports the clicked view and the row position to
 * customClickListener; the view's id tells agree from reject and its tag holds the request.
 */
package com.wh2007.meeting.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.wanghuimeeting.R;
import com.wh2007.common.ui.BaseListAdapter;
import com.wh2007.meeting.model.JoinRequest;

import java.util.List;

/**
 * Users waiting to join: name, agree and reject; both buttons carry their JoinRequest as tag and
 * report to the custom click listener.
 */
public class WaitJoinRoomAdapter extends BaseListAdapter<JoinRequest> {

    public WaitJoinRoomAdapter(Context context, List<JoinRequest> items) {
        super(context, items);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_wait_join_lv, parent, false);
        }
        JoinRequest request = items.get(position);
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(request.getName());
        // A new listener is made on each bind, so a recycled row reports its current position, not
        // the one it was first built for.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks made before a listener is set are dropped.
                if (customClickListener != null) {
                    customClickListener.onCustomClick(v, position);
                }
            }
        };
        for (int id : new int[]{R.id.tv_agree, R.id.tv_reject}) {
            View button = convertView.findViewById(id);
            button.setTag(request);
            button.setOnClickListener(listener);
        }
        return convertView;
    }
}
