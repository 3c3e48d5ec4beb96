/*
 * Attaches EmotionCompleteFragment's ViewPager and dot indicator from the given root view and
 * detaches them in unbind. Each lookup fails if the id is absent or the view has another type.
 * unbind clears target before the fields, so a second call throws instead of acting on cleared
 * state.
 */
package com.wh2007.meeting.ui.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.example.wanghuimeeting.R;
import com.wh2007.meeting.ui.widgets.EmojiIndicatorView;

public class EmotionCompleteFragment_ViewBinding implements Unbinder {
    private EmotionCompleteFragment target;

    @UiThread
    public EmotionCompleteFragment_ViewBinding(EmotionCompleteFragment target, View source) {
        this.target = target;

        target.mViewPager = Utils.findRequiredViewAsType(source, R.id.vp_complate_emotion_layout, "field 'mViewPager'", ViewPager.class);
        target.mEiv = Utils.findRequiredViewAsType(source, R.id.ll_point_group, "field 'mEiv'", EmojiIndicatorView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        EmotionCompleteFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mViewPager = null;
        target.mEiv = null;
    }
}
