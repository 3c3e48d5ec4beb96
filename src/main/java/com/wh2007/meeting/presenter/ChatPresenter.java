/*
 * Runs the chat screen: it loads stored messages from RoomPresenter2, shows them through a
 * ChatMsgAdapter, appends each ChatMessage posted on EventBus, and sends typed text through
 * ConfManager.startSession. The recipient selection decides whether a message goes to one ID or to
 * every room attendee; it is preset from the attendee passed in the intent or set later by the
 * view. Conference callbacks are posted to ChatHandler as numbered messages. A switch result
 * naming another ID closes the view, and a user-info callback naming a chosen recipient resets the
 * selection to everyone. readArguments fills the message list before loadMeetingState builds the
 * adapter, and releaseResources unregisters from EventBus and quits the handler.
 */
package com.wh2007.meeting.presenter;

import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.bumptech.glide.q.g;
import com.example.wanghuimeeting.R;
import com.wh2007.conf.room.ConfManager;
import com.wh2007.meeting.model.ChatMessage;
import com.wh2007.meeting.model.ChatMessage2;
import com.wh2007.meeting.more.base.BaseMeetingView;
import com.wh2007.meeting.more.view.AttendeeSelectHost;
import com.wh2007.meeting.more.view.AttendeeSelectView;
import com.wh2007.meeting.ui.adapters.ChatMsgAdapter;
import com.wh2007.open.handler.BaseHandler;
import app.model.AttendeeInfo;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChatPresenter extends BaseMeetingView<AttendeeSelectView> implements AttendeeSelectHost, View.OnLongClickListener {
    // 聊天内容适配器
    private ChatMsgAdapter chatAdapter = null;
    // 聊天消息数据
    private List<ChatMessage> messages = new ArrayList<>();
    // 会议对象
    private RoomPresenter2 meetingManager;
    // 当前选中的接收者
    private ArrayList<ChatMessage2> selectedRecipients = new ArrayList<>();
    /**
     * Set by setPrivate and passed as the private flag of every sent message.
     */
    private boolean isPrivate = false;
    // 当前选中的接收者ID，为 0 时表示所有人
    private long selectedId = 0;
    // 事件处理
    private ChatHandler handler = new ChatHandler(this);
    // 私聊目标与会者信息
    private AttendeeInfo attendeeInfo;
    // 私聊目标与会者ID
    private long opId;

    /**
     * Registers with EventBus before anything else, so the pairing unregister in releaseResources
     * always has a registration even when the view is finished early below.
     */
    @Override
    protected void readArguments() {
        // 注册EventBus监听
        EventBus.getDefault().register(this);

        // 初始化变量
        Bundle bundle = view.getIntentData().getExtras();

        // 受话人
        if (bundle != null) {
            // The extra may be absent; then attendeeInfo stays null, opId stays 0 and no recipient
            // is preset.
            attendeeInfo = (AttendeeInfo) bundle.getSerializable("attendee_info");
            if (attendeeInfo != null) {
                opId = attendeeInfo.getID();
            }
        }

        // 获取会议对象
        meetingManager = RoomPresenter2.getInstance();
        // When there is no meeting instance, history loading and the recipient preset are skipped,
        // and meetingManager stays null.
        if (meetingManager == null) {
            view.finishView();
            return;
        }

        // 聊天消息
        messages.addAll(RoomPresenter2.getInstance().getChatMessages(0, 200));

        // 默认选择传入的与会者为接收者
        if (attendeeInfo != null) {
            ChatMessage2 recipient = new ChatMessage2(attendeeInfo.getID(), attendeeInfo.getNickName());
            ArrayList<ChatMessage2> recipients = new ArrayList<ChatMessage2>();
            recipients.add(recipient);
            setRecipients(recipients);
        }
    }

    @Override
    protected void releaseResources() {
        // Pairs the register in readArguments.
        EventBus.getDefault().unregister(this);

        // When opId is not among RoomPresenter2's user IDs, ConfManager's flag for opId is set to
        // 0; with no attendee passed in, opId is 0 and that ID is the one checked.
        if (meetingManager != null && !meetingManager.getUserIds().contains(opId)) {
            ConfManager.getInstance().setFlag(opId, (byte) 0);
        }

        handler.quit();
    }

    @Override
    protected void loadMeetingState() {
        // Built only after readArguments has filled messages; until chatAdapter is set,
        // onChatMsgAdd drops incoming events.
        chatAdapter = new ChatMsgAdapter(view.getContext(), messages, this);
        view.setAdapter(chatAdapter);
        view.setItemClickListener(attendeeInfo);
        // 定位到聊天记录最底部
        view.setSelection(messages.size() - 1);
    }

    /**
     * EventBus calls this on the main thread for each posted ChatMessage; events arriving before
     * loadMeetingState are dropped, not queued.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChatMsgAdd(ChatMessage msg) {
        // 当前适配器为空，忽略消息
        if (chatAdapter == null || messages == null) {
            return;
        }

        messages.add(msg);
        chatAdapter.notifyDataSetChanged();
        // 定位到聊天记录为下部
        view.scrollToMessage(messages.size() - 1);
    }

    /**
     * Sends the text through ConfManager.startSession with a fixed font name, size 14 and the
     * current private flag, then stores the message in RoomPresenter2's history only when the
     * returned code is 0.
     */
    public void sendChatMessage(String message) {
        final ConfManager manager = ConfManager.getInstance();
        ArrayList<AttendeeInfo> attendees = manager.getRoomList();
        String fontName = "\u5fae\u8f6f\u96c5\u9ed1";
        // 默认私聊标志
        boolean privateMessage = isPrivate;
        ArrayList<Long> dstIds = new ArrayList<Long>();
        int size;

        // 校准当前开放消息状态
        if (selectedRecipients != null) {
            size = selectedRecipients.size();

            for (int index = 0; index < size; index++) {
                // Overwritten on each pass, so the last recipient wins; e.g. [all(0), id 7] give
                // selectedId 7 and dstIds [7], while [id 7, all(0)] give 0 and every room
                // attendee's ID.
                selectedId = selectedRecipients.get(index).getId();
            }

            if (selectedRecipients.size() > 0 && selectedId != 0) {
                dstIds.add(selectedId);
            } else {
                // With no recipients, or "all" (ID 0) chosen, the message goes to everyone:
                // selectedId is 0 and dstIds holds every attendee ID.
                selectedId = 0;
                size = attendees.size();

                for (int j = 0; j < size; j++) {
                    dstIds.add(attendees.get(j).getID());
                }
            }
        } else {
            selectedId = 0;
            size = attendees.size();

            for (int j = 0; j < size; j++) {
                dstIds.add(attendees.get(j).getID());
            }
        }

        String nickName;
        AttendeeInfo opAttendee;

        if (selectedId == 0) {
            nickName = getStringById(R.string.act_menu_dst_name_all);
        } else {
            opAttendee = manager.getAttendee(selectedId);

            if (opAttendee != null) {
                nickName = opAttendee.getNickName();
            } else {
                // A chosen ID that ConfManager no longer returns falls back to the all-users name
                // and selectedId 0.
                nickName = getStringById(R.string.act_menu_dst_name_all);
                selectedId = 0;
            }
        }

        // Built before sending but kept only when the send succeeds.
        ChatMessage chatMessage = new ChatMessage(manager.getSize(), selectedId, privateMessage, message, true, dstIds);
        int errorCode = manager.startSession(privateMessage, fontName, 14, false, false, false,
                0,
                message,
                selectedId,
                dstIds);

        // On a nonzero code the warning is shown and the message is neither parsed nor stored.
        if (errorCode != 0) {
            view.showWarning(g.a((short) errorCode));
            return;
        }

        chatMessage.parseMsg(getStringById(R.string.act_menu_op_name_me), nickName);
        // meetingManager is null when readArguments found no meeting; the send has still happened
        // by this point.
        if (meetingManager == null) {
            return;
        }
        meetingManager.addChatMessage(chatMessage);
    }

    public void setPrivate(boolean privateMsg) {
        isPrivate = privateMsg;
    }

    /**
     * Reads the ChatMessage from the long-pressed view's tag. For a message sent by someone else
     * it offers that sender, or the all-users entry when ConfManager no longer has the sender, to
     * the view as the selection, and returns the view's answer as whether the long click is
     * consumed. Own messages and views without a message tag return false.
     */
    @Override
    public boolean onLongClick(View v) {
        ChatMessage message = (ChatMessage) v.getTag();
        boolean permitted = false;
        // 仅处理他人发送的消息
        if (message != null && !message.isIsOwn()) {
            ArrayList<ChatMessage2> selects = new ArrayList<>();
            AttendeeInfo target = ConfManager.getInstance().getAttendee(message.getOpId());

            if (target == null) {
                selects.add(new ChatMessage2(0L, getStringById(R.string.xml_act_chat_all)));
            } else {
                selects.add(new ChatMessage2(message.getOpId(), target.getNickName()));
            }

            permitted = ((AttendeeSelectView) view).isAnyItemSelected(selects);
        }

        return permitted;
    }

    /**
     * Callers may modify the result without changing the selection sendChatMessage reads.
     */
    public ArrayList<ChatMessage2> getSelectedRecipients() {
        if (selectedRecipients == null) {
            return null;
        }

        // 返回副本
        return new ArrayList<ChatMessage2>(selectedRecipients);
    }

    /**
     * Does nothing for an empty list, so setSelection is never handed -1.
     */
    public void scrollToBottom() {
        if (messages != null && !messages.isEmpty()) {
            view.setSelection(messages.size() - 1);
        }
    }

    /**
     * Posted as code 33 with the target ID; the handler closes the chat when that ID is not
     * getSize().
     */
    @Override
    public void onSwitchResult(short resultCode, long opId, long dstId, String lang) {
        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", resultCode);
        bundle.putLong("dstID", dstId);
        postMessage(33, bundle);
    }

    /**
     * 设置当前列表选中的接收者列表
     *
     * @param recipients 当前选择的接收者列表
     */
    public void setRecipients(ArrayList<ChatMessage2> recipients) {
        // Replaces the whole selection with the given entries; a null argument leaves the current
        // selection unchanged.
        if (recipients == null) {
            // 无效参数
            return;
        }

        if (selectedRecipients == null) {
            return;
        }

        selectedRecipients.clear();
        selectedRecipients.addAll(recipients);
    }

    /**
     * Posted as code 26; the handler reads only userID.
     */
    @Override
    public void onUserInfo(short resultCode, long dstId, AttendeeInfo attendeeInfo) {
        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", resultCode);
        bundle.putLong("userID", dstId);
        bundle.putSerializable("info", attendeeInfo);
        postMessage(26, bundle);
    }

    @Override
    public void onIndexSet(short resultCode, long opId, byte speaker) {
        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", resultCode);
        bundle.putLong("dstID", opId);
        bundle.putByte("index", speaker);
        postMessage(27, bundle);
    }

    /**
     * 消息事件创建函数
     *
     * @param what 消息类型
     */
    private void postMessage(int what, Bundle bundle) {
        // The code goes into what, and the bundle is attached only when it is not null.
        Message message = handler.obtainMessage();
        message.what = what;
        if (bundle != null) {
            message.setData(bundle);
        }
        handler.sendMessage(message);
    }

    /**
     * 处理发言者变更
     */
    private void handleDstChange(long itemId) {
        // Closes the chat for any switch target other than the getSize() ID; otherwise nothing
        // changes.
        if (itemId != ConfManager.getInstance().getSize()) {
            view.finishView();
        }
    }

    // 事件处理
    static class ChatHandler extends BaseHandler {

        ChatHandler(ChatPresenter presenter) {
            super(presenter);
        }

        @Override
        protected void handleMessage(Object o, Message msg, Bundle bundle) {
            ChatPresenter presenter = (ChatPresenter) o;
            switch (msg.what) {
                case 33:
                    if (bundle != null) {
                        long dstId = bundle.getLong("dstID");
                        presenter.handleDstChange(dstId);
                    }
                    break;
                case 26:
                    if (bundle != null) {
                        long userId = bundle.getLong("userID");

                        // Walks the selection from the end; when any chosen recipient has the
                        // reported ID, the whole selection becomes the single all-users entry (ID
                        // 0) and is shown again through the view, and the loop stops because the
                        // list was rebuilt.
                        for (int i = presenter.selectedRecipients.size() - 1; i > -1; i--) {
                            if (presenter.selectedRecipients.get(i).getId() == userId) {
                                presenter.selectedRecipients.clear();
                                presenter.selectedRecipients.add(new ChatMessage2(0L, presenter.getStringById(R.string.xml_act_chat_all)));
                                ((AttendeeSelectView) presenter.view).isAnyItemSelected(presenter.selectedRecipients);
                                break;
                            }
                        }
                    }
                    break;
            }
        }

        /**
         * Nothing to release when the looper quits.
         */
        @Override
        protected void beforeQuitLooper(Object o) {
        }
    }
}
