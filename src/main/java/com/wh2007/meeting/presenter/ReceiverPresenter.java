/*
 * Backs the chat-recipient picker: it builds a list that starts with a chat-all entry followed by
 * the room attendees, hands it to a ReceiverAdapter, and narrows it by nickname in
 * filterReceivers. Join (5) and info-update (26) callbacks are posted as Bundles to
 * ReceiverHandler, which edits receivers and notifies the adapter. loadMeetingState creates the
 * adapter, so filterReceivers and updateAdapter change nothing visible before it runs.
 */
package com.wh2007.meeting.presenter;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.example.wanghuimeeting.R;
import com.wh2007.conf.room.ConfManager;
import com.wh2007.include.message.Attender;
import com.wh2007.meeting.model.ChatMessage2;
import com.wh2007.meeting.more.base.BaseMeetingView;
import com.wh2007.meeting.more.view.MemberListHost;
import com.wh2007.meeting.more.view.MemberListView;
import com.wh2007.meeting.ui.adapters.ReceiverAdapter;
import com.wh2007.open.handler.BaseHandler;
import app.model.AttendeeInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 聊天接收人选择
 */
public class ReceiverPresenter extends BaseMeetingView<MemberListView> implements MemberListHost {

    static class ReceiverHandler extends BaseHandler {
        ReceiverHandler(ReceiverPresenter t) { super(t); }

        @Override
        protected void handleMessage(Object t, Message msg, Bundle data) {
            ReceiverPresenter presenter = (ReceiverPresenter) t;
            switch (msg.what) {
                case 5: {    //监听指定用户进入
                    if (null != data) {
                        // The new attendee is appended at the end of receivers.
                        AttendeeInfo attend = (AttendeeInfo) data.getSerializable("info");
                        presenter.receivers.add(attend);
                        presenter.adapter.notifyDataSetChanged();
                    }
                }   break;
                case 26: {   //用户信息更新，移除该用户
                    if (null != data) {
                        long ssLong = data.getLong("userID");

                        // Removes entries whose ID matches userID, then refreshes the adapter
                        // once.
                        for (int i = 0; i < presenter.receivers.size(); i++) {
                            if (presenter.receivers.get(i).getID() == ssLong) {
                                presenter.receivers.remove(presenter.receivers.get(i));
                            }
                        }
                        presenter.adapter.notifyDataSetChanged();
                    }
                }   break;
            }
        }

        @Override
        protected void beforeQuitLooper(Object t) {
            ReceiverPresenter presenter = (ReceiverPresenter) t;
        }
    }

    private ArrayList<AttendeeInfo> receivers = null;
    private ReceiverAdapter adapter = null;
    private ReceiverHandler handler = new ReceiverHandler(this);


    /**
     * Reuses the same ArrayList object, clearing and refilling it. Index 0 is an entry built from
     * an Attender whose comment is the chat-all string. The room list follows, and any entry whose
     * ID equals getSize() is dropped.
     */
    private void loadReceivers() {
        ArrayList<AttendeeInfo> list = ConfManager.getInstance().getRoomList();
        if (null == receivers) {
            receivers = new ArrayList<>();
        }
        receivers.clear();
        Attender attender = new Attender();
        attender.setStartTime(0);
        attender.setComment(this.getStringById(R.string.xml_act_chat_all));
        receivers.add(0, new AttendeeInfo(attender));
        receivers.addAll(list);
        Iterator<AttendeeInfo> iterator = receivers.iterator();
        while (iterator.hasNext()) {
            AttendeeInfo next = iterator.next();
            if (next.getID() == ConfManager.getInstance().getSize()) {
                //移除自己
                iterator.remove();
            }
        }
    }

    /**
     * Reloads the full list, then matches nicknames as case-insensitive substrings, e.g. "an"
     * keeps "Ann" and "DAN". The first entry is added before matching, so it is always present,
     * and it appears twice if its nickname also matches. An empty or null name keeps the whole
     * list. Entries with a null nickname are skipped.
     */
    public void filterReceivers(String name) {
        loadReceivers();
        ArrayList<AttendeeInfo> filterBuddies = new ArrayList<>();
        filterBuddies.clear();
        if (null != receivers) {
            if (!TextUtils.isEmpty(name)) {
                if (receivers.size() > 0) filterBuddies.add(receivers.get(0));
                for (AttendeeInfo item : receivers) {
                    String nickName = item.getNickName();
                    if (null != nickName) {
                        nickName = nickName.toUpperCase();
                        name = name.toUpperCase();
                        if (nickName.contains(name)) {
                            filterBuddies.add(item);
                        }
                    }
                }
            } else {
                filterBuddies.addAll(receivers);
            }
        }
        updateAdapter(filterBuddies);
    }

    @Override
    protected void readArguments() {

    }

    @Override
    protected void loadMeetingState() {
        // Stops early when there is no Intent or no extras, leaving the adapter null.
        Intent data = viewProxy.getIntentData();
        if (null == data) return;
        Bundle bundle = data.getExtras();
        if (null == bundle) return;
        // The first item's id becomes the adapter's initial selection; a missing or empty list
        // falls back to a default ChatMessage2.
        ArrayList<ChatMessage2> userlist = (ArrayList<ChatMessage2>) bundle.getSerializable("select_receiver");
        if (null == userlist || userlist.isEmpty()) {//默认添加空项
            userlist = new ArrayList<>();
            userlist.add(new ChatMessage2());
        }

        loadReceivers();
        adapter = new ReceiverAdapter(viewProxy.getContext(), receivers, userlist.get(0).getId());
        this.viewProxy.setMemberAdapter(adapter);
        updateAdapter(receivers);
    }

    /**
     * Returns an empty list before loadMeetingState has created the adapter.
     */
    public List<AttendeeInfo> getSelectedReceivers() {
        if (null != adapter) {
            return adapter.getItems();
        }
        return new ArrayList<>();
    }

    /**
     * Keeps the current selection only if its ID is still in data; otherwise it resets to 0.
     * Example: selected 42 and a filter that drops 42 gives 0.
     */
    private void updateAdapter(ArrayList<AttendeeInfo> data) {
        if (null == data) data = new ArrayList<>();
        if (null == adapter) return;
        long selectId = adapter.getSelectedId();

        //选中的 ID 如果不在 LIST 中，那么置 ID = 0
        boolean filter = false;
        for (AttendeeInfo filteritem : data) {
            if (filteritem.getID() == selectId) filter = true;
        }
        if (!filter) selectId = 0;

        adapter.updateReceivers(data, selectId);
    }

    @Override
    public void onRoomUserInfo(short errCode, int roomID, long userID, AttendeeInfo attendee) {
        // Case 5 reads only the info attendee from this Bundle.
        Bundle bundle = this.handler.obtainBundle();
        bundle.putShort("resultCode", errCode);
        bundle.putInt("roomID", roomID);
        bundle.putLong("userID", userID);
        bundle.putSerializable("info", attendee);
        this.sendMessage(5, bundle);
    }

    @Override
    public void onUserInfo(short errCode, long userID, AttendeeInfo attendee) {
        // Case 26 reads only userID.
        Bundle bundle = this.handler.obtainBundle();
        bundle.putShort("resultCode", errCode);
        bundle.putLong("userID", userID);
        bundle.putSerializable("info", attendee);
        this.sendMessage(26, bundle);
    }

    /**
     * A null bundle posts the message without data, and both cases then skip it.
     */
    private void sendMessage(int msgId, Bundle bundle) {
        Message message = this.handler.obtainMessage();
        message.what = msgId;
        if (null != bundle) message.setData(bundle);
        handler.sendMessage(message);
    }

}
