/*
 * Runs the meeting room. The presenter drives it through RoomControlView, sending frame queues and
 * names into four fixed video tiles, the shared-screen layout, the local preview surface, status
 * texts and the button bar. Tile gestures go back the other way: a tap shows the button bar and
 * restarts its hide timer, and a double tap opens that tile's attendee alone. Navigation callbacks
 * start the matching activity with the presenter's bundle, and back asks to hang up instead of
 * closing. The four position-taking tile methods ignore positions outside 0..3.
 */
package com.wh2007.meeting.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.q.g;
import com.example.wanghuimeeting.R;
import com.wh2007.base.widget.WHSurfaceView;
import com.wh2007.common.widgets.SimpleGestureHandler;
import com.wh2007.conf.room.ConfManager;
import com.wh2007.media.render.FrameQueue;
import com.wh2007.media.widget.WHMediaLayout;
import com.wh2007.meeting.callback.ProgressCallback;
import com.wh2007.meeting.component.ActivityComponentImpl;
import com.wh2007.meeting.more.view.RoomControlView;
import com.wh2007.meeting.presenter.RoomPresenter2;
import com.wh2007.meeting.ui.adapters.RoomButtonRvAdapter;
import com.wh2007.meeting.ui.base.BaseMobileActivity;
import com.wh2007.scrshare.capture.ScreenFrameQueue;
import com.wh2007.scrshare.widget.WHScrShareLayout;

import java.util.List;

import app.model.AttendeeInfo;

/**
 * 会议室页面: four video tiles, the shared screen, the local camera preview and the button bar.
 */
public class RoomActivity extends BaseMobileActivity<RoomPresenter2> implements RoomControlView {

    /**
     * Request code for the return from the overlay settings page; screen-share results come back
     * under 2007 instead.
     */
    private static final int OVERLAY_PERMISSION = 1;

    /**
     * Indexed by the presenter's position 0..3, filled in the same order as tileIds.
     */
    private final WHMediaLayout[] videoTiles = new WHMediaLayout[4];
    /**
     * One TextAttr per tile, so setting one tile's name never changes another's.
     */
    private final WHMediaLayout.TextAttr[] tileTexts = new WHMediaLayout.TextAttr[4];
    private View videosView;
    private WHScrShareLayout screenShareLayout;
    private WHSurfaceView previewView;
    private TextView roomNameView;
    private TextView roomStateView;
    private TextView tipView;
    private RecyclerView buttonsView;
    private AlertDialog overlayDialog;

    public RoomActivity() {
        super(R.layout.activity_room, R.color.common_base_color_dark, false);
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
        int[] tileIds = {R.id.ml_video_0, R.id.ml_video_1, R.id.ml_video_2, R.id.ml_video_3};
        for (int i = 0; i < tileIds.length; i++) {
            videoTiles[i] = findViewById(tileIds[i]);
            tileTexts[i] = new WHMediaLayout.TextAttr("", 0, 12, Color.WHITE,
                    g.a(this, 6.0F), g.a(this, 0.0F), g.a(this, 6.0F), g.a(this, 6.0F));
        }
        videosView = findViewById(R.id.ll_videos);
        screenShareLayout = findViewById(R.id.sl_screen_share);
        previewView = findViewById(R.id.sv_preview);
        roomNameView = findViewById(R.id.tv_room_name);
        roomStateView = findViewById(R.id.tv_room_state);
        tipView = findViewById(R.id.tv_room_tip);
        buttonsView = findViewById(R.id.rv_room_buttons);
        // The button bar is a single horizontal row.
        buttonsView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // a tap on a tile shows the button bar again, a double tap shows its video alone
        final SimpleGestureHandler gestures = new SimpleGestureHandler() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                setLoading(false);
                presenter.resetSpeakerTimeout();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // lastPosition is set by the touch listener before the event reaches the detector,
                // so it names the tile that was double-tapped.
                openSingleVideo(lastPosition);
                return true;
            }
        };
        // One detector serves all four tiles, which works only because each touch listener records
        // its position first.
        final GestureDetector detector = new GestureDetector(this, gestures);
        for (int i = 0; i < videoTiles.length; i++) {
            final int position = i;
            videoTiles[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    gestures.lastPosition = position;
                    return detector.onTouchEvent(event);
                }
            });
        }
    }

    private void openSingleVideo(int position) {
        List<Long> userIds = presenter.getUserIds();
        // A tile with no user behind it does nothing; with two users, a double tap on tile 3 is
        // ignored.
        if (position < userIds.size()) {
            AttendeeInfo info = ConfManager.getInstance().getAttendee(userIds.get(position));
            Bundle bundle = new Bundle();
            bundle.putLong("id", userIds.get(position));
            // An attendee the conference does not know is sent with an empty name.
            bundle.putString("name", info == null ? "" : info.getNickName());
            bundle.putInt("index", 0);
            startActivity2(SingleVideoPlayActivity.class, bundle);
        }
    }

    /**
     * 悬浮窗权限设置返回后再打开摄像头; 屏幕共享授权 (request code 2007) 交给会议
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked here; the presenter reopens the floating view however the
        // settings page was left.
        if (requestCode == OVERLAY_PERMISSION) {
            presenter.openFloatView();
        } else if (requestCode == 2007) {
            // Only the result code and data go to ConfManager.
            ConfManager.getInstance().onActivityResult(resultCode, data);
        }
    }

    /**
     * super is not called, so back never closes the room directly; leaving goes through the
     * hang-up confirmation.
     */
    @Override
    public void onBackPressed() {
        // 返回键同挂断
        onRefresh();
    }

    @Override
    protected void onDestroy() {
        dismissDialog();
        dismissShareDialog();
        // Tiles are null until initData has filled them, hence the check.
        for (WHMediaLayout tile : videoTiles) {
            if (tile != null) {
                tile.release();
            }
        }
        if (screenShareLayout != null) {
            screenShareLayout.release(); // its drawing task leaves the pool
        }
        super.onDestroy();
    }

    @Override
    public void setRoomButtonAdapter(RoomButtonRvAdapter roomButtonRvAdapter) {
        buttonsView.setAdapter(roomButtonRvAdapter);
    }

    @Override
    public WHSurfaceView getSurfaceView() {
        return previewView;
    }

    /**
     * 会议时长
     */
    @Override
    public void showMessagePair(String msg1, String msg2) {
        // An empty msg1 shows msg2 alone; otherwise both are joined with a space.
        roomNameView.setText(TextUtils.isEmpty(msg1) ? msg2 : msg1 + " " + msg2);
    }

    /**
     * 倒计时
     */
    @Override
    public void showName(String name) {
        roomStateView.setText(name);
    }

    @Override
    public void showToast2(String msg) {
        // Shares roomStateView with showName, so whichever is called last is shown.
        roomStateView.setText(msg);
    }

    /**
     * 悬浮窗权限
     */
    @Override
    public void finishRoom() {
        // A second request while the dialog is showing does not open another one.
        if (overlayDialog != null && overlayDialog.isShowing()) {
            return;
        }
        // The positive button opens the system overlay-permission page for this package, and its
        // return arrives in onActivityResult as OVERLAY_PERMISSION; cancel has no listener.
        overlayDialog = g.a(this, getString(R.string.act_splash_request_permission),
                getString(R.string.pt_room_suspension_permission_no),
                getString(R.string.act_splash_request_setting), getString(R.string.act_splash_request_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName())), OVERLAY_PERMISSION);
                    }
                }, null);
    }

    @Override
    public void dismissDialog() {
        if (overlayDialog != null && overlayDialog.isShowing()) {
            overlayDialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so the next finishRoom builds a fresh one.
        overlayDialog = null;
    }

    @Override
    public boolean isActive() {
        return isFinishing();
    }

    @Override
    public void setShareEnabled(boolean enabled, String tag) {
        // enabled is ignored; only the tag is shown.
        showWarning(tag);
    }

    /**
     * 他人共享时显示共享画面，隐藏视频窗口
     */
    @Override
    public void setMuted(boolean muted) {
        // true hides the tiles and shows the shared screen, and false does the reverse.
        videosView.setVisibility(muted ? View.GONE : View.VISIBLE);
        screenShareLayout.setVisibility(muted ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showShareDialog(boolean share, ScreenFrameQueue recordSource, String tag) {
        // The frame source is attached even when share is false; only visibility changes.
        screenShareLayout.setAdapter(recordSource, true);
        screenShareLayout.setVisibility(share ? View.VISIBLE : View.GONE);
        showTip(!TextUtils.isEmpty(tag), tag);
    }

    /**
     * 发言人显示在首个窗口
     */
    @Override
    public void setSpeakerOn(boolean inSpeaker) {
        // Only the first tile is ever marked as the speaker.
        videoTiles[0].setActivated(inSpeaker);
    }

    /**
     * 按钮栏: hidden 5 s after the last button tap (resetSpeakerTimeout), shown by a tap on a tile
     */
    @Override
    public void setLoading(boolean loading) {
        // true hides the bar and false shows it.
        buttonsView.setVisibility(loading ? View.GONE : View.VISIBLE);
    }

    @Override
    public void showTipWithCode(boolean active, String msg, int code) {
        showTip(active, msg);
    }

    /**
     * 更多
     */
    @Override
    public void handleIntent(Bundle bundle) {
        startActivity2(MoreActivity.class, bundle);
    }

    /**
     * 轮播
     */
    @Override
    public void applyViewState(Bundle bundle) {
        startActivity2(MultipleVideoPlayActivity.class, bundle);
    }

    /**
     * 与会者
     */
    @Override
    public void applyExtras(Bundle bundle) {
        startActivity2(AttendeeActivity.class, bundle);
    }

    /**
     * 聊天
     */
    @Override
    public void saveState(Bundle bundle) {
        startActivity2(ChatActivity.class, bundle);
    }

    /**
     * 登录页
     */
    @Override
    public void restoreState(Bundle bundle) {
        startActivity2(LoginActivity.class, bundle);
    }

    /**
     * 挂断
     */
    @Override
    public void onRefresh() {
        // The same text serves as title and message; OK starts leaving through
        // presenter.onReturning and Cancel does nothing.
        g.a(this, getString(R.string.pt_room_hang_up), getString(R.string.pt_room_hang_up),
                getString(R.string.label_ok), getString(R.string.label_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        presenter.onReturning();
                    }
                }, null);
    }

    /**
     * 邀请共享倒计时
     */
    @Override
    public void setItemTitleWithFlag(int count, String title, boolean inOther) {
        // The count drives the countdown dialog; start accepts through presenter.onDismiss(true)
        // and cancel calls stopShareOf.
        showShareDialog(title, count, new ProgressCallback() {
            @Override
            public void start() {
                presenter.onDismiss(true);
            }

            @Override
            public void cancel() {
                presenter.stopShareOf();
            }
        });
    }

    @Override
    public void setItemVisible(int count, boolean other) {
        setRejectCount(count);
        // A count of zero or below closes the countdown, for example once it reaches 0.
        if (count <= 0) {
            dismissShareDialog();
        }
    }

    @Override
    public void showMessageWithCode(String msg, int code) {
        showTip(true, msg);
        // The code is shown as seconds, so 30 reads "30S".
        roomStateView.setText(code + "S");
    }

    @Override
    public void showVideoItem(int position, FrameQueue recordSource, String tag, String msg) {
        if (position < 0 || position >= videoTiles.length) {
            return;
        }
        videoTiles[position].setVisibility(View.VISIBLE);
        videoTiles[position].setRenderAdapter(recordSource);
        // The tag becomes the tile's name text.
        setItemTitle(position, tag);
    }

    /**
     * 昵称
     */
    @Override
    public void setItemTitle(int position, String title) {
        if (position < 0 || position >= videoTiles.length) {
            return;
        }
        videoTiles[position].showText(tileTexts[position].setText(title));
    }

    /**
     * 清空窗口
     */
    @Override
    public void updateRoomState(int position) {
        if (position < 0 || position >= videoTiles.length) {
            return;
        }
        // Clears the tile's picture and name but leaves its visibility as it is.
        videoTiles[position].clearContent(true);
        videoTiles[position].clearTextAttrs();
    }

    @Override
    public void updateRoomProgress(int position, int visibility, boolean indeterminate) {
        if (position < 0 || position >= videoTiles.length) {
            return;
        }
        // visibility is a View constant applied as given; indeterminate is not used.
        videoTiles[position].setVisibility(visibility);
    }

    /**
     * 本地预览
     */
    @Override
    public void showItemAt(int visibility) {
        previewView.setVisibility(visibility);
    }

    @Override
    public void setHostFlag(boolean cameraOpen, String tag) {
        // The preview is visible only while the camera is open.
        previewView.setVisibility(cameraOpen ? View.VISIBLE : View.GONE);
        showWarning(tag);
    }

    @Override
    public void updateShareState(boolean audioOn, boolean videoOn, String tag, short mode) {
        // The tip shows only when video is off and the tag is not empty; audio and mode are not
        // used.
        showTip(!videoOn && !TextUtils.isEmpty(tag), tag);
    }

    /**
     * 语音/视频模式: 1 为语音模式，不显示视频窗口
     */
    @Override
    public void hideItem(int viewMode) {
        // Any viewMode other than 1 shows the tiles.
        videosView.setVisibility(viewMode == 1 ? View.GONE : View.VISIBLE);
    }

    /**
     * 屏幕方向
     */
    @Override
    public void removeItem(int orientation) {
        // Any value other than landscape locks the screen to portrait.
        setRequestedOrientation(orientation == Configuration.ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * 音频路由: 1 听筒走通话音量
     */
    @Override
    public void selectItem(int route) {
        // The volume keys then adjust the stream chosen here.
        setVolumeControlStream(route == 1 ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC);
    }

    private void showTip(boolean show, String msg) {
        // The text is set even when the tip is being hidden.
        tipView.setText(msg);
        tipView.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
