/*
 * Keeps the send button in step with the fragment's text field: after each edit it checks whether
 * the text is empty and sets the button's enabled state and background to match.
 */
package com.wh2007.meeting.ui.fragments;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import com.example.wanghuimeeting.R;

class SendButtonTextWatcher implements TextWatcher {
    final EmotionFragment mFragment;

    SendButtonTextWatcher(EmotionFragment emotionFragment) {
        this.mFragment = emotionFragment;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Empty text disables the button and shows the "unable" background. The early return stops
        // the enabled branch below from overriding that.
        if (TextUtils.isEmpty(editable.toString())) {
            this.mFragment.mBtnSend.setEnabled(false);
            this.mFragment.mBtnSend.setBackgroundResource(R.drawable.shape_chat_reply_btn_unable);
            return;
        }
        this.mFragment.mBtnSend.setEnabled(true);
        this.mFragment.mBtnSend.setBackgroundResource(R.drawable.shape_chat_reply_btn);
    }
}
