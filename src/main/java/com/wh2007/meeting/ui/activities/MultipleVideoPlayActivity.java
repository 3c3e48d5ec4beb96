/*
 * Runs the video carousel. The presenter pushes each attendee's frame queue and name, the position
 * as "index+1/count", and the loop-state text. A title-bar icon opens an option dialog whose three
 * rows are handled by separate listener classes. The interval row leads the presenter to call
 * showRecordedList, which opens a bottom wheel picker. A tap toggles the title bar and restarts
 * the presenter's hide check, and onDestroy releases the media layout.
 */
package com.wh2007.meeting.ui.activities;

import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.q.g;
import com.example.wanghuimeeting.R;
import com.wh2007.media.render.FrameQueue;
import com.wh2007.media.widget.WHMediaLayout;
import com.wh2007.meeting.component.ActivityComponentImpl;
import com.wh2007.meeting.model.DelayOption;
import com.wh2007.meeting.more.view.MeetingInfoView;
import com.wh2007.meeting.presenter.MultiVideoPresenter;
import com.wh2007.meeting.ui.base.BaseMobileActivity;
import com.wh2007.meeting.ui.widgets.picker.adapter.WheelAdapter;
import com.wh2007.meeting.ui.widgets.placeview.lib.WheelView;

import java.util.ArrayList;

/**
 * 视频轮播: the current attendee's video full screen, its place in the carousel, and an option
 * dialog (start/stop, restart, interval).
 */
public class MultipleVideoPlayActivity extends BaseMobileActivity<MultiVideoPresenter> implements MeetingInfoView {

    /**
     * Built once in initData and shown again on every tap of the title icon.
     */
    Dialog optionDialog;
    private WHMediaLayout mediaLayout;
    private View titleView;
    private TextView progressView;
    private TextView loopOptionView;
    private WHMediaLayout.TextAttr nameText;

    public MultipleVideoPlayActivity() {
        super(R.layout.activity_multiple_video_play, R.color.common_base_color_dark, true);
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
        titleCenterView.setText(R.string.xml_act_multiple_video_title);
        finishOnTitleLeft();
        mediaLayout = findViewById(R.id.ml_big);
        titleView = findViewById(R.id.il_title);
        progressView = findViewById(R.id.tv_progress);
        // One TextAttr serves every attendee; showRecordSource only swaps its text.
        nameText = new WHMediaLayout.TextAttr("", 0, 16, Color.WHITE,
                g.a(this, 10.0F), g.a(this, 0.0F), g.a(this, 10.0F), g.a(this, 10.0F));

        View options = LayoutInflater.from(this).inflate(R.layout.dialog_multiple_video_option, null);
        loopOptionView = options.findViewById(R.id.tv_option_loop);
        loopOptionView.setOnClickListener(new MultipleVideoPlayOptionOneListener(this));
        options.findViewById(R.id.tv_option_restart).setOnClickListener(new MultipleVideoPlayOptionTwoListener(this));
        options.findViewById(R.id.tv_option_delay).setOnClickListener(new MultipleVideoPlayOptionThreeListener(this));
        optionDialog = new Dialog(this, R.style.MoreDialogPopup);
        optionDialog.setContentView(options);
        titleRightIcon.setImageResource(R.drawable.ic_more_room);
        titleRightIcon.setVisibility(View.VISIBLE);
        titleRightIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionDialog.show();
            }
        });
        // Starts the hide check at once, so the title also hides when the screen is never tapped.
        presenter.scheduleCheck();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 点击显示标题, which hides again after the presenter's timeout
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // shown is true when the title is hidden now and about to appear: a hidden title
            // becomes visible and restarts the check, while a visible one is hidden with no timer.
            boolean shown = titleView.getVisibility() != View.VISIBLE;
            setRecording(!shown);
            if (shown) {
                presenter.scheduleCheck();
            }
        }
        // Returns true for every event, so this activity consumes all touches that reach it.
        return true;
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before release so its window does not outlive the activity.
        optionDialog.dismiss();
        mediaLayout.release();
        super.onDestroy();
    }

    @Override
    public void showRecordSource(FrameQueue recordSource, String name) {
        mediaLayout.setRenderAdapter(recordSource);
        // The result of setText is passed straight to showText, so the shared attribute carries
        // the new name.
        mediaLayout.showText(nameText.setText(name));
    }

    /**
     * 隐藏标题
     */
    @Override
    public void setRecording(boolean hideTitle) {
        titleView.setVisibility(hideTitle ? View.GONE : View.VISIBLE);
    }

    /**
     * 轮播状态
     */
    @Override
    public void showRecordError(String state) {
        loopOptionView.setText(state);
    }

    @Override
    public void setProgress(int count, int index) {
        // index is zero-based, so index 0 of 5 reads "1/5".
        progressView.setText((index + 1) + "/" + count);
    }

    /**
     * 轮播间隔
     */
    @Override
    public void showRecordedList(ArrayList<DelayOption> options, int index) {
        final Dialog pickerDialog = new Dialog(this, R.style.MoreDialogPopup);
        View picker = LayoutInflater.from(this).inflate(R.layout.dialog_more_picker, null);
        final WheelView wheelView = picker.findViewById(R.id.wv_picker);
        wheelView.setAdapter(new WheelAdapter<>(options));
        // Not cyclic, so the wheel stops at the first and last interval.
        wheelView.setCyclic(false);
        // Opens on the interval currently in use.
        wheelView.setCurrentItem(index);
        picker.findViewById(R.id.btn_enter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker stays open when the presenter rejects the chosen index.
                if (presenter.selectDelay(wheelView.getCurrentItem())) {
                    pickerDialog.dismiss();
                }
            }
        });
        picker.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickerDialog.dismiss();
            }
        });
        pickerDialog.setContentView(picker);
        // The window is anchored to the bottom and uses the MoreDialog animation.
        pickerDialog.getWindow().setGravity(Gravity.BOTTOM);
        pickerDialog.getWindow().setWindowAnimations(R.style.MoreDialog);
        pickerDialog.show();
    }
}
