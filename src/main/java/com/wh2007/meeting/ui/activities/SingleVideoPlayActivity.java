/*
 * Shows one shared video stream full screen. The presenter calls showShareSource with a FrameQueue
 * and a label; the queue is bound to the media layout, and the label is drawn with the text
 * attributes that initData builds. Touches go through gestureDetector: a confirmed single tap
 * toggles the title bar, and a double tap finishes the activity. setShareActive lets the presenter
 * hide or show the title bar. onDestroy drops the detector and releases the media layout.
 */
package com.wh2007.meeting.ui.activities;

import android.content.res.Configuration;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.OnClick;

import com.bumptech.glide.q.g;
import com.example.wanghuimeeting.R;
import com.wh2007.common.widgets.SimpleGestureHandler;
import com.wh2007.media.render.FrameQueue;
import com.wh2007.media.widget.WHMediaLayout;
import com.wh2007.meeting.component.ActivityComponentImpl;
import com.wh2007.meeting.more.view.ShareView;
import com.wh2007.meeting.presenter.SingleVideoPresenter;
import com.wh2007.meeting.ui.base.BaseMobileActivity;

public class SingleVideoPlayActivity extends BaseMobileActivity<SingleVideoPresenter> implements ShareView {
    @BindView(R.id.ml_big)
    WHMediaLayout mMediaLayout;
    @BindView(R.id.il_title)
    RelativeLayout mRlTitle;

    /**
     * Label style for text over the video. It stays null until initData builds it, and until then
     * showShareSource binds the frames but draws no text.
     */
    private WHMediaLayout.TextAttr overlayConfig;
    /**
     * Set in initData and cleared in onDestroy; while it is null, onTouchEvent falls back to the
     * default handling.
     */
    private GestureDetector gestureDetector;

    public SingleVideoPlayActivity() {
        super(R.layout.activity_single_video_pyayctivity, R.color.common_base_color_dark, true);
        prefersLandscape = true;
    }

    /**
     * Returns early if the title view is null, which it is after unbind. The presenter's timeout
     * is reset only when the bar becomes visible, not when it is hidden.
     */
    private void toggleTitle() {
        if (mRlTitle == null) {
            return;
        }
        if (mRlTitle.getVisibility() == View.VISIBLE) {
            mRlTitle.setVisibility(View.GONE);
        } else {
            mRlTitle.setVisibility(View.VISIBLE);
            presenter.resetTimeout();
        }
    }

    @Override
    public void showShareError(String message) {
        titleCenterView.setText(message);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @OnClick({R.id.rl_title_left})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_title_left:
                finish();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        // Cleared first so that touch events arriving during teardown take the default path in
        // onTouchEvent.
        gestureDetector = null;
        if (mMediaLayout != null) {
            mMediaLayout.release();
        }
        super.onDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector == null) {
            return super.onTouchEvent(event);
        }
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    protected void initPreLayout() {
        ((ActivityComponentImpl) buildComponent()).inject(this);
    }

    @Override
    protected void initData() {
        super.initData();

        // The handler below builds a second detector and assigns it to the same field, so only
        // that later detector receives touch events.
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            //双击试图
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                finish();
                return super.onDoubleTap(e);
            }
        });

        //适配参数
        mMediaLayout.setCoverImgSize(g.a(this, 40.0F));
        mMediaLayout.setForbidImgSize(g.a(this, 40.0F));
        mMediaLayout.setLoadingSize(g.a(this, 45.0F));

        overlayConfig = new WHMediaLayout.TextAttr("", 0,
                16, Color.parseColor("#FFFFFF"),
                g.a(this, 10.0F),
                g.a(this, 0.0F),
                g.a(this, 10.0F),
                g.a(this, 10.0F));

        // orientation comes from the base class. In portrait the title bar shows and fullscreen is
        // cleared; in any other orientation both are hidden.
        if (Configuration.ORIENTATION_PORTRAIT == orientation) {
            mRlTitle.setVisibility(View.VISIBLE);
            //显示状态栏
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            mRlTitle.setVisibility(View.GONE);
            //隐藏状态栏
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        SimpleGestureHandler gestureHandler = new SimpleGestureHandler() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
                SingleVideoPlayActivity.this.toggleTitle();
                // Returning false still toggles the bar; it only reports that the event was not
                // consumed.
                return false;
            }

            // A double tap closes the screen.
            @Override
            public boolean onDoubleTap(MotionEvent motionEvent) {
                finish();
                return true;
            }
        };
        gestureDetector = new GestureDetector(this, gestureHandler);
        presenter.resetTimeout();
        // Runs after the orientation branch, so the window ends up with FLAG_FULLSCREEN whichever
        // branch ran.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void setShareActive(boolean active) {
        if (mRlTitle == null) {
            return;
        }
        // While sharing is active the bar is hidden; the timeout is not reset here, unlike in
        // toggleTitle.
        if (active) {
            mRlTitle.setVisibility(View.GONE);
        } else {
            mRlTitle.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showShareSource(FrameQueue mVideoFrameQueue, String str) {
        //绑定数据渠道
        mMediaLayout.setRenderAdapter(mVideoFrameQueue);
        // The same overlayConfig instance is mutated on each call, so a later call replaces the
        // label drawn by the previous one.
        if (overlayConfig != null) {
            overlayConfig.setText(str);
            mMediaLayout.showText(overlayConfig);
        }
    }
}
