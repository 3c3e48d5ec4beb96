/*
 * Runs the chat screen: a message list plus an EmotionFragment input bar placed into
 * fl_chat_input. The MemberListView methods forward to the presenter: recipients and the private
 * flag are set and read there, showError sends the typed text, and refresh or updateState scroll
 * to the latest message. The presenter drives the list through setAdapter, setSelection and
 * scrollToMessage.
 */
package com.wh2007.meeting.ui.activities;

import android.widget.ListView;

import com.example.wanghuimeeting.R;
import com.wh2007.meeting.callback.KeyHandler;
import com.wh2007.meeting.callback.MemberListView;
import com.wh2007.meeting.component.ActivityComponentImpl;
import com.wh2007.meeting.model.ChatMessage2;
import com.wh2007.meeting.more.view.AttendeeSelectView;
import com.wh2007.meeting.presenter.ChatPresenter;
import com.wh2007.meeting.ui.adapters.ChatMsgAdapter;
import com.wh2007.meeting.ui.base.BaseMobileActivity;
import com.wh2007.meeting.ui.fragments.EmotionFragment;

import java.util.ArrayList;

import app.model.AttendeeInfo;

/**
 * 聊天页面: the message list and the input bar (EmotionFragment), whose calls reach the presenter
 * through MemberListView.
 */
public class ChatActivity extends BaseMobileActivity<ChatPresenter> implements AttendeeSelectView, MemberListView {

    private ListView chatList;
    private EmotionFragment emotionFragment;

    public ChatActivity() {
        super(R.layout.activity_chat, R.color.common_base_color_dark, true);
    }

    /**
     * 初始化 Component
     */
    @Override
    protected void initPreLayout() {
        ((ActivityComponentImpl) buildComponent()).inject(this);
    }

    @Override
    protected void initData() {
        super.initData();
        titleCenterView.setText(R.string.xml_chat_title);
        finishOnTitleLeft();
        chatList = findViewById(R.id.lv_chat);
        emotionFragment = new EmotionFragment();
        // the list keeps its height while the input switches between keyboard and emoji panel
        emotionFragment.setRootView(chatList);
        // The commit is asynchronous, so the fragment's view does not exist yet when initData
        // returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_chat_input, emotionFragment).commit();
    }

    @Override
    public void onBackPressed() {
        // 先关闭表情面板
        if (emotionFragment != null && emotionFragment.isEmotionShowing()) {
            // Back is consumed here, so the activity stays open while the emoji panel is showing.
            return;
        }
        super.onBackPressed();
    }

    /**
     * Hands out the input fragment as a KeyHandler; it is null until initData has run.
     */
    public KeyHandler getEmotionPanel() {
        return emotionFragment;
    }

    @Override
    public void setAdapter(ChatMsgAdapter adapter) {
        chatList.setAdapter(adapter);
    }

    @Override
    public void setSelection(int position) {
        chatList.setSelection(position);
    }

    /**
     * 私聊对象显示在标题
     */
    @Override
    public void setItemClickListener(AttendeeInfo attendeeInfo) {
        if (attendeeInfo != null) {
            titleCenterView.setText(getString(R.string.xml_chat_title) + "-" + attendeeInfo.getNickName());
        }
    }

    /**
     * 长按消息回复发送者
     */
    @Override
    public boolean isAnyItemSelected(ArrayList<ChatMessage2> receivers) {
        // Replaces the input's receivers with the given list; returning true marks the long press
        // as handled.
        emotionFragment.setReceivers(receivers);
        return true;
    }

    /**
     * 新消息后滚动到底部
     */
    @Override
    public void scrollToMessage(int position) {
        chatList.setSelection(position);
    }

    @Override
    public void setMuted(boolean muted) {
        // The flag is forwarded unchanged as the presenter's private-chat setting.
        presenter.setPrivate(muted);
    }

    @Override
    public void setMembers(ArrayList<ChatMessage2> members) {
        presenter.setRecipients(members);
    }

    @Override
    public ArrayList<ChatMessage2> getMembers() {
        return presenter.getSelectedRecipients();
    }

    @Override
    public void updateState(boolean enabled, int index) {
        // index is ignored; only an enabled update scrolls to the bottom.
        if (enabled) {
            presenter.scrollToBottom();
        }
    }

    @Override
    public void refresh() {
        presenter.scrollToBottom();
    }

    /**
     * 发送按钮
     */
    @Override
    public void showError(String message) {
        // The text is passed to the presenter as typed; any trimming or empty check happens there.
        presenter.sendChatMessage(message);
    }
}
