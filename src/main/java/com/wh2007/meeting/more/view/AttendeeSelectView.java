/*
 * View contract for picking among chat messages: it takes a ChatMsgAdapter, sets a selection and
 * scrolls to a position, attaches an attendee for item clicks, and reports whether any item of a
 * given message list is selected.
 */
package com.wh2007.meeting.more.view;

import app.model.AttendeeInfo;
import com.wh2007.meeting.model.ChatMessage2;
import com.wh2007.meeting.ui.adapters.ChatMsgAdapter;
import com.wh2007.mvp.base.MvpView;

import java.util.ArrayList;

public interface AttendeeSelectView extends MvpView {

    void setAdapter(ChatMsgAdapter mAdapter);

    void setSelection(int position);

    void setItemClickListener(AttendeeInfo attendeeInfo);

    boolean isAnyItemSelected(ArrayList<ChatMessage2> itemChats);

    void scrollToMessage(int position);
}
