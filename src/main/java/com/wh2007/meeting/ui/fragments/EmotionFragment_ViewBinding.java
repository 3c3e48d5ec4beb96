/*
 * Wires EmotionFragment's views and clicks to a given root. Thirteen fields are filled by id, and
 * five of those views also get a debouncing click listener that forwards to the fragment's
 * onClick. Each clickable view is kept in its own field so unbind can remove its listener after
 * the fragment's fields are cleared. unbind is one-shot: it nulls target first and throws on a
 * second call.
 */
package com.wh2007.meeting.ui.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.example.wanghuimeeting.R;

public class EmotionFragment_ViewBinding implements Unbinder {
    private EmotionFragment target;
    /**
     * Views holding click listeners, kept so unbind can detach them after the fragment's fields
     * are nulled.
     */
    private View llPrivateView;
    private View receiversView;
    private View contentView;
    private View sendView;
    private View switchView;

    @UiThread
    public EmotionFragment_ViewBinding(EmotionFragment target, View v) {
        this.target = target;

        View view;
        // findRequiredView fails on a missing id, and castView then fails if the view is not the
        // field's type. The message names both the field and the method, so a failure shows which
        // binding broke.
        view = Utils.findRequiredView(v, R.id.ll_private, "field 'mLlPrivate' and method 'onClick'");
        target.mLlPrivate = Utils.castView(view, R.id.ll_private, "field 'mLlPrivate'", LinearLayout.class);
        llPrivateView = view;
        // The debouncing listener collapses rapid repeat clicks before they reach onClick.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                // Captures the constructor's target parameter, not the field, so clearing the
                // field in unbind does not stop this call; removing the listener does.
                target.onClick(clickedView);
            }
        });
        // Views without handlers use the single lookup that checks both presence and type.
        target.mLlMain = Utils.findRequiredViewAsType(v, R.id.ll_main, "field 'mLlMain'", LinearLayout.class);
        view = Utils.findRequiredView(v, R.id.rl_receiver, "field 'mRlReceivers' and method 'onClick'");
        target.mRlReceivers = Utils.castView(view, R.id.rl_receiver, "field 'mRlReceivers'", RelativeLayout.class);
        receiversView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onClick(clickedView);
            }
        });
        target.mTvShowReceivers = Utils.findRequiredViewAsType(v, R.id.tv_show_receivers, "field 'mTvShowReceivers'", TextView.class);
        target.mIvInc = Utils.findRequiredViewAsType(v, R.id.iv_receiver_inc, "field 'mIvInc'", ImageView.class);
        target.mCbPrivate = Utils.findRequiredViewAsType(v, R.id.cb_private, "field 'mCbPrivate'", CheckBox.class);
        // The edit text gets a listener too, though onClick does nothing for its id.
        view = Utils.findRequiredView(v, R.id.et_content, "field 'mEtContent' and method 'onClick'");
        target.mEtContent = Utils.castView(view, R.id.et_content, "field 'mEtContent'", EditText.class);
        contentView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onClick(clickedView);
            }
        });
        view = Utils.findRequiredView(v, R.id.btn_send, "field 'mBtnSend' and method 'onClick'");
        target.mBtnSend = Utils.castView(view, R.id.btn_send, "field 'mBtnSend'", Button.class);
        sendView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onClick(clickedView);
            }
        });
        target.mLlChatUi = Utils.findRequiredViewAsType(v, R.id.ll_chat_ui, "field 'mLlChatUi'", LinearLayout.class);
        view = Utils.findRequiredView(v, R.id.iv_switch, "field 'mIvSwitch' and method 'onClick'");
        target.mIvSwitch = Utils.castView(view, R.id.iv_switch, "field 'mIvSwitch'", ImageView.class);
        switchView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onClick(clickedView);
            }
        });
        // The video strip, emotion layout and emoji button get no listener from this binding.
        target.mRvVideo = Utils.findRequiredViewAsType(v, R.id.rv_video, "field 'mRvVideo'", RecyclerView.class);
        target.mLlEmotion = Utils.findRequiredViewAsType(v, R.id.ll_emotion_layout, "field 'mLlEmotion'", LinearLayout.class);
        target.mIvShowEmoji = Utils.findRequiredViewAsType(v, R.id.iv_show_emoji, "field 'mIvShowEmoji'", ImageView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        EmotionFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling the fields lets the fragment drop its views; setToolbarVisible and hideKeyboard
        // check mEtContent for null and return when it has been cleared.
        target.mLlPrivate = null;
        target.mLlMain = null;
        target.mRlReceivers = null;
        target.mTvShowReceivers = null;
        target.mIvInc = null;
        target.mCbPrivate = null;
        target.mEtContent = null;
        target.mBtnSend = null;
        target.mLlChatUi = null;
        target.mIvSwitch = null;
        target.mRvVideo = null;
        target.mLlEmotion = null;
        target.mIvShowEmoji = null;

        // Listeners are removed through the saved views because the fragment's fields were already
        // nulled above.
        llPrivateView.setOnClickListener(null);
        llPrivateView = null;
        receiversView.setOnClickListener(null);
        receiversView = null;
        contentView.setOnClickListener(null);
        contentView = null;
        sendView.setOnClickListener(null);
        sendView = null;
        switchView.setOnClickListener(null);
        switchView = null;
    }
}
