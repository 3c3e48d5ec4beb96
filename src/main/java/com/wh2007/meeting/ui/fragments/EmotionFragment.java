/*
 * Runs the chat input bar: picking receivers, the private-chat toggle, text entry with an emoji
 * panel, a send button, and a switch that hides the video strip and chat row. onCreate caches the
 * host activity as chatCallbacks, which onActivityCreated, onClick and setReceivers all use, so it
 * must come first. setupViews then builds the video list, the EmojiPopup and the embedded
 * EmotionCompleteFragment. Picked emojis and deletions come back through the KeyHandler methods,
 * which edit mEtContent in place, and receivers round-trip through PickReceiverActivity under
 * request code 0 and the select_receiver key.
 */
package com.wh2007.meeting.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.bumptech.glide.q.g;
import com.example.wanghuimeeting.R;
import com.wh2007.common.model.ResourceItem;
import com.wh2007.meeting.callback.KeyHandler;
import com.wh2007.meeting.callback.MemberListView;
import com.wh2007.meeting.model.ChatMessage2;
import com.wh2007.meeting.presenter.ConferenceControlFragment;
import com.wh2007.meeting.more.view.ToolbarView;
import com.wh2007.meeting.ui.activities.PickReceiverActivity;
import com.wh2007.meeting.ui.adapters.ChatVideoRvAdapter;
import com.wh2007.meeting.ui.base.BaseMobileFragment;
import com.wh2007.meeting.ui.widgets.EmojiPopup;
import com.wh2007.meeting.ui.widgets.RecycleViewDivider;
import com.wh2007.meeting.component.FragmentComponentImpl;

import java.util.ArrayList;

public class EmotionFragment extends BaseMobileFragment<ConferenceControlFragment> implements ToolbarView, KeyHandler, View.OnClickListener {

    @BindView(R.id.ll_private)
    LinearLayout mLlPrivate;
    @BindView(R.id.ll_main)
    LinearLayout mLlMain;
    @BindView(R.id.rl_receiver)
    RelativeLayout mRlReceivers;
    @BindView(R.id.tv_show_receivers)
    TextView mTvShowReceivers;
    @BindView(R.id.iv_receiver_inc)
    ImageView mIvInc;
    @BindView(R.id.cb_private)
    CheckBox mCbPrivate;
    @BindView(R.id.et_content)
    EditText mEtContent;
    @BindView(R.id.btn_send)
    Button mBtnSend;
    @BindView(R.id.ll_chat_ui)
    LinearLayout mLlChatUi;
    @BindView(R.id.iv_switch)
    ImageView mIvSwitch;
    @BindView(R.id.rv_video)
    RecyclerView mRvVideo;
    @BindView(R.id.ll_emotion_layout)
    LinearLayout mLlEmotion;
    @BindView(R.id.iv_show_emoji)
    ImageView mIvShowEmoji;

    private EmotionCompleteFragment emotionCompleteFragment;
    private MemberListView chatCallbacks=null;
    /**
     * Current receivers. Element 0 sets the header label and decides whether private chat is
     * allowed, and onActivityCreated leaves the list non-empty.
     */
    private ArrayList<ChatMessage2> receivers=null;
    private EmojiPopup emojiPopup;
    private Intent receiverIntent;
    /**
     * Separate from the base class's rootView, which setupViews reads through super for its view
     * lookups.
     */
    private View rootView;

    public EmotionFragment() {
        super(R.layout.fragment_emotion);
    }

    public boolean isEmotionShowing(){
        // emojiPopup exists only after setupViews ran with a context.
        return emojiPopup.interceptBackPress();
    }

    @Override
    public void setupViews(LayoutInflater inflater) {
        Context context = getContext();
        if (null == context) {
            return;
        }
        mRvVideo.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        mRvVideo.addItemDecoration(new RecycleViewDivider(context, 1, 1, ContextCompat.getColor(context,R.color.common_base_white),2));
        mRvVideo.setAdapter(new ChatVideoRvAdapter());

        mIvSwitch.setSelected(false);

        Drawable drawable = getResources().getDrawable(R.drawable.selector_chat_emotion_checkbox);
        // setCompoundDrawables draws nothing without bounds, so the drawable is sized to 16 sp in
        // pixels, rounded: a scaledDensity of 2.75 gives 44 + 0.5, truncated to 44.
        drawable.setBounds(0,0,(int)(16.0f* context.getResources().getDisplayMetrics().scaledDensity+0.5f),(int)(16.0f* context.getResources().getDisplayMetrics().scaledDensity+0.5f));
        mCbPrivate.setCompoundDrawables(null, null, drawable, null);
        mCbPrivate.setClickable(false);// 不开启checkbox勾选， 整个条目点击实现勾选
        mCbPrivate.setFocusable(false);
        mCbPrivate.setFocusableInTouchMode(false);

        // The context must be a FragmentActivity; both EmojiPopup and the fragment transaction
        // need one.
        FragmentActivity activity = (FragmentActivity) context;

        EmojiPopup build = EmojiPopup.with(activity);
        // The emotion panel and the emoji button are found under the base class's rootView, while
        // bindToContent gets this class's own field.
        build.setEmotionView(super.rootView.findViewById(R.id.ll_emotion_layout));
        // rootView is whatever setRootView stored. It is null unless that ran before setupViews.
        build.bindToContent(rootView);
        build.bindToEditText(mEtContent);
        build.bindToEmotionButton(super.rootView.findViewById(R.id.iv_show_emoji));
        build.build();
        emojiPopup=build;

        mEtContent.addTextChangedListener(new SendButtonTextWatcher(this));

        addEmotionFragment(activity);

    }

    @Override
    public void setToolbarVisible(boolean visible) {
        if (null == mEtContent) {
            return;
        }
        if (visible) {
            mEtContent.setEnabled(true);
            mIvShowEmoji.setEnabled(true);
            mEtContent.setHint("");
        } else {
            mEtContent.setText("");
            mEtContent.setHint(getString(R.string.pt_chat_no_right_to_send_text));
            mEtContent.setEnabled(false);
            emojiPopup.interceptBackPress();
            mIvShowEmoji.setEnabled(false);
        }
    }

    //删除输入框中的表情
    @Override
    public void dispatchKeyEvent(KeyEvent event) {
        // Whatever event a caller passes, the edit text receives a new key event built from the
        // fixed values 0 and 67.
        mEtContent.dispatchKeyEvent(new KeyEvent(0, 67));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //获取默认的接受者列表
        receivers = chatCallbacks.getMembers();
        // chatCallbacks comes from onCreate, which runs before this. An absent or empty list is
        // replaced by one default ChatMessage2, so get(0) below always finds an element.
        if ((receivers==null)||(receivers.isEmpty())){
            receivers=new ArrayList<>();
            receivers.add(new ChatMessage2());
        }
        mTvShowReceivers.setText(receivers.get(0).getName());
        //接收者ID为0时不允许私聊
        if (receivers.get(0).getId()==0){
            // Unchecks the box and tells the activity that muting is off, keeping the two in step
            // before the row is disabled.
            mCbPrivate.setChecked(false);
            chatCallbacks.setMuted(false);
            mLlPrivate.setEnabled(false);
            mCbPrivate.setEnabled(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Request code 0 is the one the rl_receiver click uses, and the result is read under
            // the same select_receiver key it was sent with.
            if (requestCode == 0) {
                if (data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        //用于更新当前接受者列表
                        setReceivers((ArrayList<ChatMessage2>) extras.getSerializable("select_receiver"));
                    }
                }
            }
        }
    }

    @Override
    @OnClick({R.id.ll_private, R.id.rl_receiver, R.id.et_content, R.id.btn_send, R.id.iv_switch})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_private:
                // The checkbox itself is not clickable, so this row click toggles it, and each
                // change is passed to the activity through setMuted.
                if (mCbPrivate.isChecked()) {
                    mCbPrivate.setChecked(false);
                    chatCallbacks.setMuted(false);
                } else {
                    mCbPrivate.setChecked(true);
                    chatCallbacks.setMuted(true);
                }
                break;
            case R.id.rl_receiver:
                receiverIntent = new Intent(getActivity(), PickReceiverActivity.class);
                Bundle bundle = new Bundle();
                // Sends the current list to the picker; the chosen list comes back through
                // onActivityResult.
                bundle.putSerializable("select_receiver", receivers);
                receiverIntent.putExtras(bundle);
                startActivityForResult(receiverIntent, 0);
                break;
            case R.id.et_content:
                break;
            case R.id.btn_send:
                // The typed text goes to the activity's showError callback, and the field is then
                // cleared.
                String content = mEtContent.getText().toString();
                chatCallbacks.showError(content);
                mEtContent.setText("");
                break;
            case R.id.iv_switch:
                // The selected state tracks the mode. Deselecting hides the video strip and
                // reports false. Selecting hides the switch, the video strip and the chat row,
                // opens the emotion panel and reports true.
                if (mIvSwitch.isSelected()) {
                    mIvSwitch.setSelected(false);
                    mRvVideo.setVisibility(View.GONE);
                    chatCallbacks.updateState(false,0);
                } else {
                    mIvSwitch.setSelected(true);
                    mIvSwitch.setVisibility(View.GONE);
                    mRvVideo.setVisibility(View.GONE);
                    mLlChatUi.setVisibility(View.GONE);
                    showEmotionPanel();
                    g.a(getActivity(), mEtContent);
                    chatCallbacks.updateState(true,0);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must implement MemberListView; every use of chatCallbacks depends on
        // this cast.
        chatCallbacks = (MemberListView) getActivity();
    }

    @Override
    protected void initViews() {
        ((FragmentComponentImpl) tryLazyLoad()).inject(this);
    }

    public void showEmotionPanel() {
        // Opens the panel only when interceptBackPress returns false and the popup reports it is
        // ready.
        if (!emojiPopup.interceptBackPress()&&emojiPopup.isReadyToShow()){
            emojiPopup.showEmotionLayout();
        }
    }

    public void hideKeyboard(){
        if (mEtContent!=null){
            g.a(getActivity(),mEtContent);
        }
    }

    public void addEmotionFragment(FragmentActivity activity){
        emotionCompleteFragment = new EmotionCompleteFragment();
        FragmentManager fm = activity.getSupportFragmentManager();
        if(fm== null){
            return;
        }
        FragmentTransaction ft = fm.beginTransaction();
        // replace drops any fragment already in fl_emotion_content, so a repeated setupViews keeps
        // a single emoji grid. commit is asynchronous.
        ft.replace(R.id.fl_emotion_content, emotionCompleteFragment);
        ft.commit();
        //默认关闭按钮
        mBtnSend.setEnabled(false);
        mBtnSend.setBackgroundResource(R.drawable.shape_chat_reply_btn_unable);
    }

    public void setReceivers(ArrayList<ChatMessage2> receivers) {
        // A null result changes nothing. A non-null list must hold at least one entry, since
        // get(0) follows, and onActivityCreated must already have set this.receivers.
        if (receivers!=null) {
            // Copies into the existing list instead of replacing it, while setMembers below gets
            // the caller's list.
            this.receivers.clear();
            this.receivers.addAll(receivers);
            //更新头显示列表
            mTvShowReceivers.setText(this.receivers.get(0).getName());
            //传递当前选中的接收者信息
            chatCallbacks.setMembers(receivers);
            //接收者ID为0时不允许私聊
            if (this.receivers.get(0).getId()==0){
                mCbPrivate.setChecked(false);
                chatCallbacks.setMuted(false);
                mLlPrivate.setEnabled(false);
                mCbPrivate.setEnabled(false);
            }else{
                // A non-zero first id re-enables the private row that an id of 0 disabled, and
                // leaves the box checked or unchecked as it was.
                mLlPrivate.setEnabled(true);
                mCbPrivate.setEnabled(true);
            }
        }
    }

    public void setRootView(View rootView) {
        this.rootView = rootView;
    }

    @Override
    public void onItemSelected(ResourceItem selectedEmotion, int emotionType) {
        // 获取当前光标位置，在指定位置上添加表情图片文本
        int curPosition = mEtContent.getSelectionStart();
        StringBuilder sb = new StringBuilder(mEtContent.getText().toString());
        // Example: text hi with the cursor at 2 and an emotion named [ok] gives hi[ok], and the
        // cursor moves to 2 + 4 = 6.
        sb.insert(curPosition, selectedEmotion.getName());

        // 特殊文字处理,将表情等转换一下
        SpannableStringBuilder text = g.a(context, sb.toString(), emotionType, (int) mEtContent.getTextSize());
        // setText replaces the whole content, so the cursor is placed again below.
        mEtContent.setText(text);

        // 将光标设置到新的位置, 方便继续插入文字
        int newPosition = curPosition + selectedEmotion.getName().length();
        mEtContent.setSelection(newPosition);
    }
}
