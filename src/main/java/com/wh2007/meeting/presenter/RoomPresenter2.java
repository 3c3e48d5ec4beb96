/*
 * Drives the meeting room screen. Conference events arrive as numbered messages on the nested
 * MessageHandler, and each one becomes a change to the video slot list userIds, the bottom button
 * bar, the float view service or the local camera. The handlers share state: userIds with its
 * limit maxVisibleUsers, the current speaker id in lastPollTime, the share-shown flag isSpeakerOn
 * and viewMode. They also share isMicOpen, which makes most handlers return early once the room is
 * being left. Camera opens and closes pass through a small queue that runs one item at a time and
 * is advanced by camera results or a 3-second watchdog. readArguments must run before anything
 * posts to handler, and loadMeetingState builds the camera, slots and buttons that later events
 * update.
 */
package com.wh2007.meeting.presenter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.bumptech.glide.q.g;
import com.example.wanghuimeeting.R;
import com.wh2007.base.c.a.TaskScheduler;
import com.wh2007.common.util.ScreenShareNotifier;
import com.wh2007.common.util.VoiceRouteManager;
import com.wh2007.conf.room.ConfManager;
import com.wh2007.hardware.camera.CameraConfig;
import com.wh2007.include.size.VideoSize;
import com.wh2007.media.render.FrameQueue;
import com.wh2007.meeting.app.WHApp;
import com.wh2007.meeting.event.IdHolder;
import com.wh2007.meeting.event.SelectionState;
import com.wh2007.meeting.event.SpacerModel;
import com.wh2007.meeting.model.ChatMessage;
import com.wh2007.meeting.model.DeviceItem;
import com.wh2007.meeting.model.SelectItem;
import com.wh2007.meeting.more.view.RoomControlHost;
import com.wh2007.meeting.service.AppStopService;
import com.wh2007.meeting.service.FloatViewService;
import com.wh2007.meeting.ui.activities.RoomActivity;
import com.wh2007.meeting.ui.adapters.RoomButtonRvAdapter;
import com.wh2007.mvp.app.AppActivityManager;
import com.wh2007.mvp.cache.PrefsUtil;
import com.wh2007.mvp.event.ForegroundEvent;
import com.wh2007.open.handler.BaseHandler;
import com.wh2007.open.network.AppVersionUtils;
import com.wh2007.scrshare.capture.ScreenFrameQueue;
import com.wh2007.scrshare.mark.MarkMove;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.model.AttendeeInfo;
import app.model.RoomInfo;
import shared.text.LogMessageBuilder;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.locks.ReentrantLock;

/**
 * getInstance hands out the instance that readArguments stored last, and the class also acts as
 * the RoomControlHost for the room's control views.
 */
public class RoomPresenter2 extends RoomPresenter implements RoomControlHost {

    /**
     * The bottom button bar. It is created in loadMeetingState, so it is null before then.
     * updateButtonItem, updateMicButton and onUnreadChanged find its items by the fixed ids
     * assigned there.
     */
    RoomButtonRvAdapter buttonAdapter;


    public int viewMode2 = 1;

    /**
     * Set while a runtime camera permission request is open, so repeat calls to
     * requestCameraPermission return at once. Both the grant and the denial callbacks clear it.
     */
    private boolean permissionPending = false;
    // 相机相关
    private List<CameraConfig> cameraList;
    /**
     * The config that the queue opens. Null means openCamera must rebuild it from the saved prefs,
     * which is why switchCamera, onCameraResult and the -4332 case clear it before reopening.
     */
    private CameraConfig selectedCamera;
    /**
     * The list entry picked by the last rebuild. releaseResources closes this one.
     */
    private CameraConfig currentCamera;
    /**
     * Only onKickedOut clears it, and then releaseResources leaves the camera alone.
     */
    private boolean cameraEnabled = true;
    /**
     * Set when processQueue asks ConfManager to add the camera. It is cleared when going to the
     * background queues a close, or when the own share ends while in the background. Returning to
     * the foreground reopens the camera only while it is false.
     */
    private boolean cameraOpening;

    // 相机操作队列
    private List<DeviceItem> messageQueue = new ArrayList<>();
    /**
     * Counts camera open retries after failing results in onCameraResult. It returns to 0 on
     * success or after the third failure.
     */
    private int retryCount = 0;
    /**
     * Ticks left on the share-request countdown. onRequestSpeakerChange sets it to 7, and each
     * message 45 tick lowers it by one until it reaches 0.
     */
    private int pendingCount;
    /**
     * Holds either the repeating 3-second queue watchdog from processQueue or the 5-second
     * VolumeTimeoutTask from onVolumeChanged. Whichever is scheduled later replaces the other;
     * releaseResources and onBackgroundChanged cancel it.
     */
    ScheduledFuture pendingTask;
    /**
     * False while an open or close is in flight, so new queue items wait. stopCameraPreview and
     * onBackgroundChanged set it back to true.
     */
    private boolean queueEnabled = true;

    /**
     * Set in readArguments; updateDuration measures the elapsed meeting time from it.
     */
    private long startTime;
    /**
     * Only onVolumeChanged takes this lock, around its reordering of userIds.
     */
    private ReentrantLock slotLock = new ReentrantLock();

    // 当前对象
    private static volatile RoomPresenter2 instance;
    // the speaker whose slot a new speaker took, the speakers by recency
    long previousSpeakerId;
    /**
     * onVolumeChanged cuts it to the slot count before adding each new id at the front.
     */
    List<Long> recentSpeakers = new ArrayList<>();
    /**
     * At 1, onResume skips redrawing the slots. onSpeakerGranted and onSpeakerCancelled change
     * streams only while it is 0.
     */
    public int speechState = 0;

    /**
     * Returns null until a readArguments call has stored an instance.
     */
    public static RoomPresenter2 getInstance() {
        return instance;
    }

    /**
     * Passes the view a Bundle holding the chosen camera's type and id (when a config exists) and
     * the audio route mode. sessionTimer must already exist, which is only true once
     * loadMeetingState's posted setup has run.
     */
    public void saveCameraState() {
        Bundle bundle = new Bundle();
        if (selectedCamera != null) {
            bundle.putInt("bundle_key_camera_type", selectedCamera.getCameraType());
            bundle.putInt("bundle_key_camera_id", selectedCamera.getCameraId());
        }
        bundle.putInt("bundle_key_audio_mode", sessionTimer.getMode());
        viewProxy.handleIntent(bundle);
    }

    /**
     * Acts on the share button. While a share runs, it ends it only if this user is the sharer
     * (getPosition equals meetingId), by calling startRecord then reset; otherwise it warns that
     * someone else is sharing. With no share running, Android M and up first needs the overlay
     * permission (finishRoom without it); then getRecordState is called and a non-zero result is
     * warned.
     */
    public void toggleScreenShare() {
        if (ConfManager.getInstance().isRunning()) {
            if (meetingId == ConfManager.getInstance().getPosition()) {
                ConfManager.getInstance().startRecord();
                ConfManager.getInstance().reset();
            } else {
                viewProxy.showWarning(getStringById(R.string.pt_room_other_share));
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(viewProxy.getContext())) {
            viewProxy.finishRoom();
        } else {
            int nResult = ConfManager.getInstance().getRecordState();
            if (nResult != 0) {
                viewProxy.showWarning(g.a((short) nResult));
            }
        }
    }

    /**
     * isRecording blocks repeat taps from sending another request until onMicGranted or
     * onMicReleased clears it.
     */
    public void requestAudio() {
        if (isRecording) {
            return;
        }
        isRecording = true;
        ConfManager conf = ConfManager.getInstance();
        conf.getCode(3);
        isRecording = true;
        // isCameraOpen true means the user holds or waits for the mic (onMicReleased sets it when
        // the floor is given), so the call releases it; otherwise the same button applies for it.
        if (!isCameraOpen) {
            int nResult = conf.getAdapterIndex(meetingId);
            if (nResult != 0) {
                viewProxy.showWarning(g.a((short) nResult));
            }
        } else {
            conf.stopRecord();
        }
    }

    /**
     * Marks the room as being left through isMicOpen, which most handlers check first, before
     * releasing the conference, so events that still arrive are ignored.
     */
    public void onReturning() {
        isMicOpen = true;
        ConfManager.getInstance().release();
        viewProxy.showMessage(getStringById(R.string.xml_act_attendee_returning));
    }

    /**
     * Restarts a 5-second timer. Unless it is called again within 5 seconds, message 39 reaches
     * onSpeakerTimeout and the view shows loading.
     */
    public void resetSpeakerTimeout() {
        handler.removeMessages(39);
        handler.sendEmptyMessageDelayed(39, 5000L);
    }

    /**
     * Cancels the share-request countdown and passes lastStatusTime, the requester id stored by
     * onRequestSpeakerChange, to setSharerId.
     */
    public void stopShareOf() {
        handler.removeMessages(45);
        ConfManager.getInstance().setSharerId(lastStatusTime);
    }

    /**
     * Shows the elapsed time next to statusText. durationMs holds whole seconds, since the
     * millisecond difference is divided by 1000. Hours appear only above 3600 seconds: 3725 gives
     * "01:02:05" and 125 gives "02:05".
     */
    public void updateDuration() {
        long durationMs = (System.currentTimeMillis() - startTime) / 1000;
        String statusText = this.statusText;
        StringBuffer sb = new StringBuffer();
        long second = durationMs % 60;

        if (durationMs > 3600) {
            int hour = (int) (durationMs / 60 / 60);
            if (hour < 10) {
                sb.append("0" + hour + ":");
            } else {
                sb.append(hour + ":");
            }
        }

        long minute = durationMs / 60 % 60;

        if (minute < 10) {
            sb.append("0" + minute + ":");
        } else {
            sb.append(minute + ":");
        }
        if (second < 10) {
            sb.append("0" + second);
        } else {
            sb.append("" + second);
        }

        viewProxy.showMessagePair(statusText, sb.toString());
        // The handler calls this method back for message 38, which keeps the clock ticking once a
        // second.
        handler.sendEmptyMessageDelayed(38, 1000L);
    }

    /**
     * Android M and up needs the overlay permission; without it the share control is disabled with
     * a failure text. Otherwise it binds the float view when a share is running and no connection
     * exists yet, then opens the camera, asking for the camera permission first if needed.
     */
    public void openFloatView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(viewProxy.getContext())) {
                viewProxy.showToast(getStringById(R.string.pt_room_suspension_permission_no));
                viewProxy.setShareEnabled(false, getStringById(R.string.pt_room_suspension_fail));
                return;
            }
        }
        if (serviceConnection == null && ConfManager.getInstance().isRunning()) {
            bindFloatView();
        }
        viewProxy.dismissDialog();
        if (viewProxy.getContext().getPackageManager().checkPermission(Manifest.permission.CAMERA, AppVersionUtils.getPackageName(viewProxy.getContext())) != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission();
        } else {
            openCamera();
        }
    }

    /**
     * Mirrors getCode(4) on button 7: 0 shows the open text with state 0, anything else shows the
     * close text with state 1. toggleSpeaker flips the same value.
     */
    public void toggleAudioInput() {
        if (ConfManager.getInstance().getCode(4) == 0) {
            updateButtonItem(buttonAdapter, 7, 0, getStringById(R.string.pt_room_audio_input_open));
        } else {
            updateButtonItem(buttonAdapter, 7, 1, getStringById(R.string.pt_room_audio_input_close));
        }
    }

    /**
     * Updates the mic button (id 1) from the own attendee's state, then the view's share controls.
     * The value from g.a for the own attendee picks the button: 201 or 203 give the cancel-speech
     * text with state 1, 202 or 204 the apply text with state 0, and 205 a waiting icon with state
     * 2. Any other value leaves the button unchanged.
     */
    public void updateMicButton() {
        AttendeeInfo userInfo = ConfManager.getInstance().getAttendee(meetingId);
        if (userInfo != null) {
            switch (g.a(userInfo)) {
                case 201:
                case 203:
                    updateButtonItemWithIcon(buttonAdapter, 1, R.drawable.selector_room_iv_mic, getStringById(R.string.act_menu_cancel_speech), 1);
                    break;
                case 202:
                case 204:
                    updateButtonItemWithIcon(buttonAdapter, 1, R.drawable.selector_room_iv_mic, getStringById(R.string.act_menu_apply_for_a_speech), 0);
                    break;
                case 205:
                    updateButtonItemWithIcon(buttonAdapter, 1, R.drawable.ic_voice_wait, getStringById(R.string.xml_room_apply_for_a_wait), 2);
                    break;
                default:
                    break;
            }
        }
        // The camera and audio values count as on only when they equal 1 (isVideoSlot). With no
        // active camera config, the video flag is false and an empty text is passed.
        int nCameraState = ConfManager.getInstance().getCount();
        int nAudioDeviceState = ConfManager.getInstance().getCode(3);
        AttendeeInfo info = ConfManager.getInstance().getAttendee(meetingId);

        if (info == null) {
            return;
        }

        if (ConfManager.getInstance().getCameraConfigs().size() == 0) {
            viewProxy.updateShareState(isVideoSlot(nAudioDeviceState), false, "", g.a(info));
        } else {
            viewProxy.updateShareState(isVideoSlot(nAudioDeviceState), (isVideoSlot(nCameraState)), getStringById(R.string.pt_room_video_forbidden), g.a(info));
        }
    }

    /**
     * Flips the getCode(4) setting, through getSlot(4, 1) when it is 0 and getSlot(4, 0)
     * otherwise. Only on a 0 result are button 7 refreshed and a SelectionState posted for other
     * listeners; a non-zero result is shown as a warning.
     */
    public void toggleSpeaker() {
        ConfManager conf = ConfManager.getInstance();
        int result = 0;
        if (conf.getCode(4) == 0) {
            result = conf.getSlot(4, 1);
        } else {
            result = conf.getSlot(4, 0);
        }
        if (result != 0) {
            viewProxy.showWarning(g.a((short) result));
        } else {
            toggleAudioInput();
            EventBus.getDefault().post(new SelectionState(4, sessionTimer.getMode(), false));
        }
    }

    /**
     * Pauses capture one second after a transient audio focus loss rather than at once.
     */
    public void onAudioFocusLossTransient() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ConfManager.getInstance().pauseCapture();
            }
        }, 1000L);
    }

    /**
     * Android M and up needs the overlay permission, and the room ends without it. If a float
     * service is already held, it only switches to the mark-only view. Otherwise it binds
     * FloatViewService with BIND_AUTO_CREATE through a new FloatServiceConnection and then calls
     * setActive(false).
     */
    public void bindFloatView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(viewProxy.getContext())) {
                viewProxy.finishRoom();
                return;
            }
        }
        if (floatService != null) {
            floatService.showMarkOnly();
        } else {
            serviceConnection = new FloatServiceConnection();
            Intent intent = new Intent(viewProxy.getContext(), FloatViewService.class);
            viewProxy.getContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            ConfManager.getInstance().setActive(false);
        }
    }

    /**
     * Calls getCaptureState and drops any pending countdown tick (message 59).
     */
    public void stopCountDown() {
        ConfManager.getInstance().getCaptureState();
        handler.removeMessages(59);
    }

    /**
     * Hands the view an empty Bundle through applyExtras.
     */
    public void restoreState() {
        Bundle bundle = new Bundle();
        viewProxy.applyExtras(bundle);
    }

    /**
     * Refuses while someone else is sharing, meaning a non-zero sharer id other than meetingId.
     * Otherwise it calls setEnabled with true when viewMode is not 1 and false when it is; only a
     * non-zero immediate result is warned here.
     */
    public void checkShareRoom() {
        if (ConfManager.getInstance().getPosition() != 0
                && ConfManager.getInstance().getPosition() != meetingId) {
            viewProxy.showWarning(getStringById(R.string.pt_room_other_share_no_model));
            return;
        }
        int nRet = ConfManager.getInstance().setEnabled(viewMode != 1);
        if (nRet != 0) {
            viewProxy.showWarning(getStringById(R.string.pt_room_switch_model_fail));
        }
    }

    /**
     * Runs for message 29 with the server time. At or past the room's end time, it toasts, stops
     * the once-a-second resume loop (message 30) and leaves the room 3 seconds later. Before then
     * it only logs the time left.
     */
    private void logRemainingTime(long now) {
        RoomInfo roomInfo = ConfManager.getInstance().getItem();
        if (roomInfo == null) {
            return;
        }
        long endTime = roomInfo.getRoomEndTime();
        if (now >= endTime) {
            viewProxy.showToast(getStringById(R.string.pt_room_signout_three));
            handler.removeMessages(30);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitRoom();
                }
            }, 3000L);
        } else {
            StringBuilder message = LogMessageBuilder.createBuilder("count down: ");
            long day = 0, hor = 0, min = 0, sec = 0;
            // Formatting both times and parsing them back drops the milliseconds, so the
            // difference is in whole seconds.
            SimpleDateFormat pattern = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String sDate = pattern.format(now);
            String eDate = pattern.format(endTime);
            String f = "yyyy-MM-dd HH:mm:ss";
            SimpleDateFormat sdf = new SimpleDateFormat(f);
            try {
                long between = 0;

                Date parse = sdf.parse(sDate);
                Date parse1 = sdf.parse(eDate);

                long parseTime = parse.getTime();
                long parseTime1 = parse1.getTime();
                // Both branches split the absolute difference into days, hours, minutes and
                // seconds. For 90,061,000 ms that is 1 day, 1 hour, 1 minute and 1 second.
                if (parseTime1 > parseTime) {
                    between = parseTime1 - parseTime;
                    day = between / (24 * 60 * 60 * 1000);
                    hor = between / (60 * 60 * 1000) - day * 24;
                    min = between / (60 * 1000) - day * 24 * 60 - hor * 60;
                    sec = between / 1000 - day * 24 * 60 * 60 - hor * 60 * 60 - min * 60;
                } else {
                    between = parseTime - parseTime1;
                    day = between / (24 * 60 * 60 * 1000);
                    hor = between / (60 * 60 * 1000) - day * 24;
                    min = between / (60 * 1000) - day * 24 * 60 - hor * 60;
                    sec = between / 1000 - day * 24 * 60 * 60 - hor * 60 * 60 - min * 60;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Leftover minutes or seconds round the hour up, and a full 24 hours carries into the
            // day. The example above logs 1 day 2 hours 1 minute 1 second; 23 hours 30 minutes
            // logs 1 day 0 hours 30 minutes. A parse failure leaves every part at 0.
            if (min != 0 || sec != 0) {
                hor += 1;
            }
            if (hor / 24 != 0) {
                day += 1;
                hor -= 24;
            }
            Log.e("RoomActivity", message.append("剩余 " + day + " 天 " + hor + " 小时 " + min + " 分 " + sec + " 秒").toString());
        }
    }

    /**
     * Rebuilds the slots after a privilege change, walking from the end and calling setFlag 0 and
     * clearing the slot for each removed remote user. When slot 0 holds the speaker, that slot is
     * kept and the own user is kept only at index 1. Otherwise only the own user at index 0
     * survives. If the own user is then missing, it is appended and its camera drawn in the last
     * slot.
     */
    private void refreshVideoSlots() {
        for (int i = userIds.size() - 1; i > -1; i--) {
            if (getUserId(0) == lastPollTime) {
                if (i == 0) {
                    // 保留首位的发言人
                } else {
                    if (getUserId(i) != meetingId) {
                        ConfManager.getInstance().setFlag(getUserId(i), (byte) 0);
                    }
                    // 本人需要保留
                    if (i != 1 || getUserId(i) != meetingId) {
                        viewProxy.updateRoomState(i);
                        removeUserAt(i);
                    }
                }
            } else {
                if (i == 0 && getUserId(i) == lastPollTime) {
                    // 保留首位的发言人
                } else {
                    if (getUserId(i) != meetingId) {
                        ConfManager.getInstance().setFlag(getUserId(i), (byte) 0);
                    }
                    // 本人需要保留
                    if (i != 0 || getUserId(i) != meetingId) {
                        viewProxy.updateRoomState(i);
                        removeUserAt(i);
                    }
                }
            }
        }
        if (userIds.contains(meetingId)) {
            return;
        }
        addUserId(meetingId);
        FrameQueue picture2 = ConfManager.getInstance().getFrameQueue(meetingId, (byte) 0);
        if (picture2 != null) {
            showSlotVideo(userIds.size() - 1, picture2, ConfManager.getInstance().getName());
        }
    }

    /**
     * Message 96: shows the network toast and leaves the room 3 seconds later.
     */
    private void exitOnNetworkError() {
        viewProxy.showToast(getStringById(R.string.pt_room_network));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                exitRoom();
            }
        }, 3000L);
    }

    /**
     * When selectedCamera is null, rebuilds it from saved prefs, treating -1 from getInt2 as
     * unset, then queues an open (type 2). Defaults are the second camera when there are two or
     * more (else the first), size 1, fps 11 and rotation 0; with two cameras and no prefs, index 1
     * is picked. cameraList must already have been loaded by loadMeetingState.
     */
    private void openCamera() {
        if (selectedCamera == null) {
            int size = cameraList.size();
            int rotate = 0;
            int videoSize = 1;
            int defaultIndex;
            if (size > 1) {
                defaultIndex = 1;
            } else {
                defaultIndex = 0;
            }
            int savedIndex;
            if (PrefsUtil.getInt2("camera_index") == -1) {
                savedIndex = defaultIndex;
            } else {
                savedIndex = PrefsUtil.getInt2("camera_index");
            }
            if (PrefsUtil.getInt2("camera_size") != -1) {
                videoSize = PrefsUtil.getInt2("camera_size");
            }
            int fps = PrefsUtil.getInt2("camera_fps") == -1 ? 11 : PrefsUtil.getInt2("camera_fps");
            if (PrefsUtil.getInt2("camera_rotate") != -1) {
                rotate = PrefsUtil.getInt2("camera_rotate");
            }
            // 7 is the size updateCameraSize saves for a 1920-wide choice; it is opened as 6 here.
            if (videoSize == 7) {
                videoSize = 6;
            }
            // A saved index outside the current list falls back to the default, and the index
            // actually used is written back.
            if (savedIndex < cameraList.size()) {
                defaultIndex = savedIndex;
            }
            PrefsUtil.putInt("camera_index", defaultIndex);
            currentCamera = cameraList.get(defaultIndex);
            CameraConfig.Builder builder = new CameraConfig.Builder();
            builder.setCameraId(currentCamera.getCameraId());
            builder.setCameraType(currentCamera.getCameraType());
            builder.setPreview(viewProxy.getSurfaceView());
            builder.setSize(videoSize);
            builder.setRotation(rotate);
            builder.setFps(fps);
            selectedCamera = builder.build();
        }
        enqueueSpeaker(2, selectedCamera, "");
    }

    /**
     * Runs one runtime CAMERA request at a time. The rationale step continues the request without
     * showing anything. A grant opens the camera; a denial toasts and turns off the host flag and
     * the share control.
     */
    private void requestCameraPermission() {
        if (permissionPending) {
            return;
        }
        permissionPending = true;
        com.yanzhenjie.permission.AndPermission.with(WHApp.getInstance()).runtime().permission(com.yanzhenjie.permission.Permission.Group.CAMERA)
                .rationale(new com.yanzhenjie.permission.Rationale() {
            @Override
            public void showRationale(Context context, Object data, com.yanzhenjie.permission.RequestExecutor executor) {
                List list = (List) data;
                executor.execute();
            }
        }).onGranted(new com.yanzhenjie.permission.Action() {
            @Override
            public void onAction(Object data) {
                List list = (List) data;
                permissionPending = false;
                for (int i = 0; i < list.size(); i++) {
                    if (((String) list.get(i)).equals(Manifest.permission.CAMERA)) {
                        openCamera();
                    }
                }
            }
        }).onDenied(new com.yanzhenjie.permission.Action() {
            @Override
            public void onAction(Object data) {
                List list = (List) data;
                permissionPending = false;
                for (int i = 0; i < list.size(); i++) {
                    if (((String) list.get(i)).equals(Manifest.permission.CAMERA)) {
                        viewProxy.showToast(getStringById(R.string.pt_room_permission_camera_fail));
                        viewProxy.setHostFlag(false, "");
                        viewProxy.setShareEnabled(false, getStringById(R.string.pt_room_permission_camera_fail));
                    }
                }
            }
        }).start();
    }

    /**
     * Finishes the queue item in flight. It drops the oldest item (the tail), cancels the
     * watchdog, re-enables the queue and starts the next item if any. It is reached from a camera
     * result, an immediate open failure, the 500 ms delay after a close, or a close with no camera
     * to close.
     */
    private void stopCameraPreview() {
        if (messageQueue.size() > 0) {
            messageQueue.remove(messageQueue.size() - 1);
        }
        if (pendingTask != null) pendingTask.cancel(true);
        queueEnabled = true;
        processQueue();
    }

    /**
     * The speaker indicator is on whenever lastPollTime holds a non-zero speaker id.
     */
    private void refreshActiveSpeaker() {
        viewProxy.setSpeakerOn(lastPollTime != 0L);
    }

    /**
     * Message 39 lands here when resetSpeakerTimeout was not called again within 5 seconds.
     */
    private void onSpeakerTimeout() {
        viewProxy.setLoading(true);
    }

    /**
     * Message 58: clears the countdown text and cancels the pending tick (message 59).
     */
    private void clearCountDown() {
        viewProxy.showToast2("");
        handler.removeMessages(59);
    }

    /**
     * Ignored once the room is being left. The new count goes onto the chat item (type 6) as a
     * badge, and only the first match is updated.
     */
    @Override
    public void onUnreadChanged(int msgCount) {
        if (isMicOpen) {
            return;
        }
        super.onUnreadChanged(msgCount);
        if (buttonAdapter != null) {
            // 循环整个list找到聊天模块
            for (int i = 0; i < buttonAdapter.getItems().size(); i++) {
                if (((SelectItem) buttonAdapter.getItems().get(i)).getType() == 6) {
                    // 赋值 adapter 更换数据
                    ((SelectItem) buttonAdapter.getItems().get(i)).setMsgCount(msgCount);
                    buttonAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * Debounces rotation. Each call replaces a pending message 50, so only the last orientation
     * within 200 ms reaches changeOrientation.
     */
    public void onOrientationChanged(int orientation) {
        Bundle bundle = new Bundle();
        bundle.putInt("orientation", orientation);
        handler.removeMessages(50);
        sendMessageDelayed2(50, bundle, 200L);
    }

    /**
     * Must run before the rest of this class. It creates the handler that every other method posts
     * to, stores this as the instance returned by getInstance, starts the duration clock, takes
     * the room name as statusText and registers for the EventBus subscribers below, which
     * releaseResources unregisters.
     */
    @Override
    protected void readArguments() {
        handler = new MessageHandler(this);
        instance = this;
        startTime = System.currentTimeMillis();

        RoomInfo roomInfo = ConfManager.getInstance().getItem();
        if (roomInfo != null) statusText = roomInfo.getURoomName();
        EventBus.getDefault().register(this);
    }

    /** The app going to the background and back (AppLifecycleCallbacks). */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onForegroundChanged(ForegroundEvent event) {
        // onBackgroundChanged takes a background flag, so the foreground flag is inverted.
        onBackgroundChanged(!event.getForeground());
    }

    /** Another camera chosen in the camera settings (MorePresenter). */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCameraChosen(IdHolder camera) {
        // The id goes to switchCamera as the camera index to save; -1 there means move to the next
        // camera.
        switchCamera(camera.getId());
    }

    /**
     * Unregisters from the EventBus and cancels pendingTask. It then closes the open camera unless
     * onKickedOut cleared cameraEnabled, quits the handler and releases the audio route manager.
     * Any exception in these steps is logged and not rethrown.
     */
    @Override
    protected void releaseResources() {
        EventBus.getDefault().unregister(this);
        if (pendingTask != null) pendingTask.cancel(true);
        try {
            if (currentCamera != null && cameraEnabled) {
                // Clearing the queue first drops any pending open, so only this close is issued.
                messageQueue.clear();
                closeCamera(currentCamera, "");
            }
            handler.quit();
            if (sessionTimer != null) {
                sessionTimer.release();
            }
        } catch (Exception e) {
            g.b("IllegalStateException", e.getMessage());
        }
    }

    /**
     * Sets up the room once the base state is loaded. It starts the once-a-second resume loop
     * (message 30), opens the camera, fills the slots, builds the buttons and posts the initial
     * chat notices. With no camera at all, only the loop starts and a toast is shown.
     */
    @Override
    protected void loadMeetingState() {
        super.loadMeetingState();
        handler.sendEmptyMessage(30);
        cameraList = ConfManager.getInstance().getCameras();
        if (cameraList != null && !cameraList.isEmpty()) {
            // Without the overlay permission on Android M and up, the room ends, but the slot,
            // button and notice setup below still runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(viewProxy.getContext())) {
                viewProxy.finishRoom();
            } else {
                viewProxy.dismissDialog();
                if (viewProxy.getContext().getPackageManager().checkPermission(Manifest.permission.CAMERA, AppVersionUtils.getPackageName(viewProxy.getContext())) != PackageManager.PERMISSION_GRANTED) {
                    requestCameraPermission();
                } else {
                    openCamera();
                }
                if (ConfManager.getInstance().isRunning()) {
                    bindFloatView();
                }
            }
            // The slot list is rebuilt from scratch, and meetingId is refreshed from getSize after
            // the camera start.
            if (userIds != null) {
                userIds.clear();
            }
            meetingId = ConfManager.getInstance().getSize();
            boolean sharing = ConfManager.getInstance().isRunning();
            String nickname = "";
            // Breaking out of this labelled block on a missing video source skips only the slot
            // setup; buttons and notices are still built.
            setup:
            {
                // A running share replaces the slots with the share view. isSpeakerOn records
                // that, and a missing screen queue leaves the room.
                if (sharing) {
                    isSpeakerOn = true;
                    ScreenFrameQueue screenQueue = ConfManager.getInstance().getStatus();
                    if (screenQueue == null) {
                        exitRoom();
                        break setup;
                    }
                    viewProxy.setMuted(true);
                    AttendeeInfo sharer = ConfManager.getInstance().getAttendee(ConfManager.getInstance().getPosition());
                    String sharerName = sharer != null ? sharer.getNickName() : "";
                    viewProxy.showShareDialog(true, screenQueue, sharerName);
                } else {
                    // Without a share, the own camera preview takes slot 0. Without its frame
                    // queue, the room is closed.
                    FrameQueue capture = ConfManager.getInstance().getFrameQueue(ConfManager.getInstance().getSize(), (byte) 0);
                    if (capture == null) {
                        viewProxy.showToast(getStringById(R.string.pt_room_close));
                        exitRoom();
                        break setup;
                    }
                    ConfManager.getInstance().getSize();
                    showSlotVideo(0, capture, ConfManager.getInstance().getName());
                }
                // A non-zero id from getCurrentTime is taken as the current speaker. Its stream is
                // requested with index 15 unless a share is shown.
                long speakerId = ConfManager.getInstance().getCurrentTime();
                if (speakerId != 0L) {
                    previousSpeakerId = lastPollTime;
                    lastPollTime = speakerId;
                    refreshActiveSpeaker();
                    if (!sharing) {
                        ConfManager.getInstance().countKey(speakerId, (byte) 15);
                    }
                }
                // The own id goes into userIds here even while a share is shown.
                addUserId(meetingId);
                // Requests the index 0 stream of every other attendee except the speaker. It
                // counts only calls that return 0 and stops once the count reaches maxVisibleUsers
                // minus getUserCount(): with a limit of 4 and 1 counted user, it stops after 3
                // successes. During a share, no stream is requested.
                int subscribed = 0;
                for (AttendeeInfo attendee : ConfManager.getInstance().getRoomList()) {
                    long id = attendee.getID();
                    long selfId = meetingId;
                    if (id != selfId) {
                        if (sharing) {
                            attendee.getID();
                            continue;
                        }
                        if (selfId != attendee.getID() && speakerId != attendee.getID()) {
                            if (ConfManager.getInstance().countKey(attendee.getID(), (byte) 0) == 0) {
                                subscribed++;
                            }
                            if (subscribed >= maxVisibleUsers - getUserCount()) {
                                break;
                            }
                        }
                    }
                }
            }
            // Button 7 starts in state 0 with the open text when getCode(4) is 0, otherwise in
            // state 1 with the close text, matching toggleAudioInput.
            int audioState = ConfManager.getInstance().getCode(4) == 0 ? 0 : 1;
            String audioText = getStringById(ConfManager.getInstance().getCode(4) == 0
                    ? R.string.pt_room_audio_input_open
                    : R.string.pt_room_audio_input_close);
            // Button ids are fixed: 0 share, 1 mic, 2 view mode, 6 chat, 7 speaker, 8 video, 3
            // hang up, 4 members, 5 more. updateButtonItem and onUnreadChanged find items by these
            // ids.
            buttonAdapter = new RoomButtonRvAdapter(viewProxy.getContext());
            viewProxy.setRoomButtonAdapter(buttonAdapter);
            buttonAdapter.addItem(new SelectItem(0, R.drawable.selector_room_iv_share,
                    R.drawable.selector_btn_bg_select,
                    getStringById(R.string.act_menu_screen_share),
                    R.color.common_base_white, 0));
            buttonAdapter.addItem(new SelectItem(1, R.drawable.selector_room_iv_mic,
                    R.drawable.selector_btn_bg_select,
                    getStringById(R.string.act_menu_apply_for_a_speech),
                    R.color.common_base_white, 0));
            buttonAdapter.addItem(new SelectItem(2, R.drawable.ic_mode_gray,
                    R.drawable.selector_btn_bg_select,
                    getStringById(R.string.xml_room_audio_model),
                    R.color.common_base_white, 0));
            buttonAdapter.addItem(new SelectItem(6, R.drawable.ic_chat_while,
                    R.drawable.selector_btn_bg_select,
                    getStringById(R.string.xml_chat_title),
                    R.color.common_base_white, 0));
            buttonAdapter.addItem(new SelectItem(7, R.drawable.selector_room_iv_voice,
                    R.drawable.selector_btn_bg_select, audioText,
                    R.color.common_base_white, audioState));
            buttonAdapter.addItem(new SelectItem(8, R.drawable.ic_video_round,
                    R.drawable.selector_btn_bg_select,
                    getStringById(R.string.xml_attendee_right_splx),
                    R.color.common_base_white, 0));
            buttonAdapter.addItem(new SelectItem(3, R.drawable.ic_hangup,
                    R.drawable.selector_btn_red_bg_select,
                    getStringById(R.string.pt_room_hang_up),
                    R.color.common_base_white, 0));
            buttonAdapter.addItem(new SelectItem(4, R.drawable.ic_attender_while,
                    R.drawable.selector_btn_bg_select,
                    getStringById(R.string.xml_act_menu_members),
                    R.color.common_base_white, 0));
            buttonAdapter.addItem(new SelectItem(5, R.drawable.ic_more_room,
                    R.drawable.selector_btn_bg_select,
                    getStringById(R.string.xml_act_menu_more_func),
                    R.color.common_base_white, 0));
            // Taps on the buttons go to MeetingItemClickListener, which receives this presenter.
            buttonAdapter.setViewHolderClickListener(new MeetingItemClickListener(this));
            // 界面绘制完成后再初始化音频路由
            ((Activity) viewProxy.getContext()).getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    // The audio route manager is created in a second post onto handler.
                    // sessionTimer stays null until then, so saveCameraState, toggleSpeaker and
                    // handleOperationStart depend on this having run.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            sessionTimer = new VoiceRouteManager(viewProxy.getContext(), RoomPresenter2.this);
                            sessionTimer.switchMode();
                        }
                    });
                }
            });
            // A join-request hint is shown only when requests exist and the own user passes
            // isKeyPresent. The loop leaves nickname set to the last entry, and the same text is
            // shown for one request or several.
            ConfManager conf = ConfManager.getInstance();
            HashMap<Long, String> joinRequests = conf.getMap();
            if (joinRequests.size() > 0 && conf.isKeyPresent(conf.getSize())) {
                for (Map.Entry<Long, String> entry : joinRequests.entrySet()) {
                    nickname = entry.getValue();
                }
                if (joinRequests.size() > 1) {
                    viewProxy.showToast("(" + nickname + ")" + getStringById(R.string.pt_room_apply_join_roon));
                } else {
                    viewProxy.showToast("(" + nickname + ")" + getStringById(R.string.pt_room_apply_join_roon));
                }
            }
            // Each attendee other than the own user gets a type 0 chat notice. The room info then
            // adds one notice each for room type (0 "free", 1 "cen", else "report"), lock state (1
            // "lock", else "locked") and the seven privileges as types 2 to 8.
            ConfManager confManager = ConfManager.getInstance();
            ArrayList<AttendeeInfo> attendees = confManager.getRoomList();
            if (!attendees.isEmpty()) {
                for (AttendeeInfo attendee : attendees) {
                    if (attendee != null && attendee.getID() != confManager.getSize()) {
                        ChatMessage chatMessage = new ChatMessage();
                        chatMessage.buildMsg(0, attendee.getNickName());
                        addChatMessage(chatMessage);
                    }
                }
            }
            RoomInfo roomInfo = confManager.getItem();
            if (roomInfo != null) {
                ChatMessage typeMessage = new ChatMessage();
                int roomType = roomInfo.getRoomType();
                typeMessage.buildMsg(9, roomType != 0 ? roomType != 1 ? "report" : "cen" : "free");
                addChatMessage(typeMessage);
                int roomIsLocked = roomInfo.getRoomIsLocked();
                ChatMessage lockMessage = new ChatMessage();
                lockMessage.buildMsg(10, roomIsLocked == 1 ? "lock" : "locked");
                addChatMessage(lockMessage);
                ChatMessage videoMessage = new ChatMessage();
                videoMessage.buildMsg(2, g.f(roomInfo.getVideoPrivilege()));
                addChatMessage(videoMessage);
                ChatMessage textMessage = new ChatMessage();
                textMessage.buildMsg(3, g.f(roomInfo.getTextPrivilege()));
                addChatMessage(textMessage);
                ChatMessage recMessage = new ChatMessage();
                recMessage.buildMsg(4, g.f(roomInfo.getRecPrivilege()));
                addChatMessage(recMessage);
                ChatMessage wbdMessage = new ChatMessage();
                wbdMessage.buildMsg(5, g.f(roomInfo.getWbdPrivilege()));
                addChatMessage(wbdMessage);
                ChatMessage scrMessage = new ChatMessage();
                scrMessage.buildMsg(6, g.f(roomInfo.getScrPrivilege()));
                addChatMessage(scrMessage);
                ChatMessage mediaMessage = new ChatMessage();
                mediaMessage.buildMsg(7, g.f(roomInfo.getMediaPrivilege()));
                addChatMessage(mediaMessage);
                ChatMessage syncMessage = new ChatMessage();
                syncMessage.buildMsg(8, g.f(roomInfo.getSyncPrivilege()));
                addChatMessage(syncMessage);
            }
            // Returning here skips the toast below, which is reached only when the camera list is
            // null or empty.
            return;
        }
        viewProxy.showToast(getStringById(R.string.custom_toast_util_camera_testing_no));
    }

    /**
     * Runs the oldest queued request, the tail. It first arms a repeating 3-second watchdog that
     * drops the tail on the handler thread and moves on, so a request whose result does not arrive
     * does not hold up the queue. A close (id 1) goes to closeCamera. An open adds selectedCamera
     * and disables the queue until onCameraResult or the watchdog advances it.
     */
    private void processQueue() {
        if (messageQueue.size() > 0) {
            if (pendingTask != null) pendingTask.cancel(true);

            pendingTask = TaskScheduler.scheduleWithDelay(new Runnable() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (messageQueue.size() > 0) {
                                messageQueue.remove(messageQueue.size() - 1);
                                processQueue();
                            }
                        }
                    });
                }
            }, 3000L, 3000L);

            // The item is not removed here; it stays at the tail until stopCameraPreview or the
            // watchdog takes it off.
            DeviceItem usedInfo = messageQueue.get(messageQueue.size() - 1);
            if (usedInfo.getId() == 1) {
                closeCamera(usedInfo.getDevice(), usedInfo.getLabel());
                return;
            }
            if (selectedCamera != null) {
                cameraOpening = true;
                int result = ConfManager.getInstance().addCamera(selectedCamera);
                queueEnabled = false;
                viewProxy.setHostFlag(true, "");
                // On an immediate failure the item is finished at once. For -4332 the saved size
                // becomes 3 and the camera is rebuilt and queued again; any other code posts a
                // SpacerModel event. The code is toasted in both cases.
                if (0 != result) {
                    stopCameraPreview();
                    if (result == -4332) {
                        selectedCamera = null;
                        PrefsUtil.putInt("camera_size", 3);
                        if (viewProxy.getContext().getPackageManager().checkPermission(Manifest.permission.CAMERA, AppVersionUtils.getPackageName(viewProxy.getContext())) != PackageManager.PERMISSION_GRANTED) {
                            requestCameraPermission();
                        } else {
                            openCamera();
                        }
                    } else {
                        EventBus.getDefault().post(new SpacerModel());
                    }
                    String message = g.a((short) result);
                    viewProxy.showToast(message);
                }
            }
        }
    }

    /**
     * Leaves the room: when the room is not on top, the activities stacked above it are finished
     * first, then the result is set and the view finished.
     */
    private void exitRoom() {
        if (!isRoomActivityTop()) {
            AppActivityManager.getInstance().finishActivitiesAbove((Activity) viewProxy.getContext());
        }
        finishWithResult();
    }

    /**
     * Sets result 3 before finishing; onUserOut sets 4 instead for its -5472 case.
     */
    private void finishWithResult() {
        ((Activity) viewProxy.getContext()).setResult(3);
        viewProxy.finishView();
    }

    private boolean isRoomActivityTop() {
        return AppActivityManager.getInstance().getCurrentActivity() instanceof RoomActivity;
    }

    /**
     * Message 35: toasts the reason with a fixed suffix, stops the resume loop and releases the
     * conference 4.5 seconds later. It does not finish the view itself.
     */
    private void exitWithMessage(String message) {
        viewProxy.showToast(LogMessageBuilder.createBuilder(message)
                .append(getStringById(R.string.pt_room_signout_five)).toString());
        handler.removeMessages(30);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ConfManager.getInstance().release();
            }
        }, 4500L);
    }

    /**
     * Only the value 1 counts as on. updateMicButton uses it for both the camera and the audio
     * values.
     */
    private boolean isVideoSlot(int index) {
        return index == 1;
    }

    /**
     * Adds a remote user to the slots and keeps the own user last when it already is last.
     * Duplicates and the own id are ignored. When the list is full, the last remote entry is
     * dropped first. With a limit of 4, [A, B, C, self] plus D drops C and gives [A, B, D, self].
     */
    private void addUserSlot(long userId) {
        if (userIds.contains(userId)) {
            return;
        }
        if (userId == this.meetingId) {
            return;
        }

        if (userIds.size() > maxVisibleUsers - 1) {
            if (userIds.get(userIds.size() - 1) == meetingId) {
                removeUserAt(userIds.size() - 2);
            } else {
                removeUserAt(userIds.size() - 1);
            }
        }
        if (userIds.get(userIds.size() - 1) == meetingId) {
            insertUserId(userIds.size() - 1, userId);
        } else {
            insertUserId(userIds.size(), userId);
        }
    }

    /**
     * Draws a slot only while RoomActivity is the current activity; otherwise the call does
     * nothing and the slot keeps its old content.
     */
    private void showSlotVideo(int i, FrameQueue picture, String nickname) {
        boolean flag = isRoomActivityTop();
        if (!flag) {
            return;
        }
        viewProxy.showVideoItem(i, picture, nickname, "");
    }

    /**
     * Adds a request at the front while processQueue works from the back, so requests run oldest
     * first. Type 2 opens and type 1 closes. A request of the same type as the newest one is
     * dropped, so repeated opens or closes in a row collapse into one. Processing starts at once
     * only when nothing is in flight.
     */
    private void enqueueSpeaker(int type, CameraConfig camera, String label) {
        // 队首已是同类操作时不重复入队
        if (messageQueue.size() > 0 && messageQueue.get(0).getId() == type) {
            return;
        }
        messageQueue.add(0, new DeviceItem(type, camera, label));
        if (queueEnabled) {
            processQueue();
        }
    }

    /**
     * Closes the given camera, or the first active config when none is given; with no active
     * config the item is finished at once. The queue stays disabled for 500 ms. After that the
     * item is finished and the share control is turned off with the reason text placed before the
     * stop text.
     */
    private void closeCamera(CameraConfig camera, String reason) {
        queueEnabled = false;
        if (camera != null) {
        } else {
            ArrayList<CameraConfig> list = ConfManager.getInstance().getCameraConfigs();
            if (list.size() > 0) {
                camera = list.get(0);
            } else {
                stopCameraPreview();
                return;
            }
        }
        ConfManager.getInstance().setSlot(camera.getCameraId(), camera.getCameraType());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopCameraPreview();
                viewProxy.setShareEnabled(false, reason + getStringById(R.string.pt_room_camera_stop));
            }
        }, 500L);
    }

    /**
     * Saves the camera index to use and rebuilds the camera from it. For -1 it steps to the camera
     * after the current one, wrapping round: with three cameras and the current at index 2, it
     * picks 0. A single camera only gets a toast. If the current camera is not found, -1 is saved,
     * which openCamera reads as unset, so its default applies. The -1 path needs selectedCamera to
     * be set.
     */
    public void switchCamera(int type) {
        if (type == -1) {
            ArrayList<CameraConfig> cameraList = ConfManager.getInstance().getCameras();
            if (cameraList.size() == 1) {
                viewProxy.showToast(getStringById(R.string.pt_more_camera_on_other));
                return;
            } else {
                for (int i = 0; i < cameraList.size(); i++) {
                    CameraConfig info = cameraList.get(i);
                    if (info.getCameraId() == selectedCamera.getCameraId()) {
                        type = (i + 1) % cameraList.size();
                        break;
                    }
                }
            }
        }
        PrefsUtil.putInt("camera_index", type);
        selectedCamera = null;
        // Without the overlay permission on Android M and up, the room ends when it is on top.
        // Otherwise a toast and a SpacerModel event report the failure and no camera is opened.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(viewProxy.getContext())) {
                if (isRoomActivityTop()) {
                    viewProxy.finishRoom();
                } else {
                    viewProxy.showToast(getStringById(R.string.pt_room_suspension_fail));
                    EventBus.getDefault().post(new SpacerModel());
                }
                return;
            }
        }
        viewProxy.dismissDialog();

        if (viewProxy.getContext().getPackageManager().checkPermission(Manifest.permission.CAMERA, AppVersionUtils.getPackageName(viewProxy.getContext())) != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission();
        } else {
            openCamera();
        }
    }

    /**
     * Message 54: sends the first active camera's resolution, supported ids, fps and facing for
     * the given user through setRoomIds. Nothing happens when no camera is active.
     */
    private void applyCameraSettings(long userId) {
        ArrayList<CameraConfig> cameraInfos = ConfManager.getInstance().getCameraConfigs();
        if (cameraInfos != null && cameraInfos.size() > 0) {
            CameraConfig info = cameraInfos.get(0);
            ConfManager.getInstance().setRoomIds(userId,
                    info.getResolution(),
                    ConfManager.getInstance().getIds(info.getCameraId(), info.getCameraType()),
                    info.getFps(),
                    info.getFacing()
            );
        }
    }

    /**
     * Message 33, ignored once leaving. Another user's id means that user started a share: the
     * float view is bound, the share dialog replaces the slots, and each remote slot stream gets
     * setFlag 0. For the own id, a 0 code starts the own share flow; any other code is warned.
     */
    private void onMicResult(short code, long userId) {
        if (isMicOpen) {
            return;
        }
        if (userId != meetingId) {
            // 别人开启共享
            bindFloatView();
            viewProxy.showItemAt(8);
            AppActivityManager.getInstance().finishActivitiesAbove((Activity) viewProxy.getContext());
            this.isSpeakerOn = true;
            ScreenFrameQueue screenViewForDrawing = ConfManager.getInstance().getStatus();
            AttendeeInfo mem = ConfManager.getInstance().getAttendee(userId);
            if (screenViewForDrawing != null && mem != null) {
                viewProxy.setMuted(true);
                // Every slot is cleared and marked for the share before the remote streams are
                // released.
                for (int i = 0; i < maxVisibleUsers; i++) {
                    viewProxy.updateRoomState(i);
                    viewProxy.updateRoomProgress(i, 8, true);
                }
                // 断开其他人的链接
                for (int i = 0; i < userIds.size(); i++) {
                    if (getUserId(i) != meetingId) {
                        ConfManager.getInstance().setFlag(getUserId(i), (byte) 0);
                    }
                }
                // 参数一 是否展示笔记画板
                viewProxy.showShareDialog(true, screenViewForDrawing, mem.getNickName());
            }
        } else if (code == 0) {
            bindFloatView();
            // ConfManager.startActivity runs only while the room is on top, since it needs the
            // room activity as its host.
            if (isRoomActivityTop()) {
                ConfManager.getInstance().startActivity((FragmentActivity) viewProxy.getContext(), 2007, 6, 11,
                        R.drawable.bg_null, R.drawable.bg_null);
            }
            // the own share starts: its ongoing notification, whose buttons ScreenShareNotifier handles
            ScreenShareNotifier.showNotification(WHApp.getInstance(), false,
                    viewProxy.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
            // The camera is closed during the own share. The share label ends up before the stop
            // text that closeCamera shows.
            enqueueSpeaker(1, null, getStringById(R.string.pt_room_share_plan_start));
            updateButtonItem(buttonAdapter, 0, 1, getStringById(R.string.pt_chat_details_share_stop));
        } else {
            viewProxy.showWarning(g.a(code));
        }
    }

    /**
     * Hides the float view canvas while paused.
     */
    @Override
    public void onPause() {
        if (floatService != null) {
            floatService.hideCanvas();
        }
    }

    /**
     * Restarts the duration clock. If someone else is sharing, it marks every slot for the share
     * and makes sure that float view exists. Unless a share is shown or speechState is 1, it then
     * clears the slots past the list and redraws each entry, using stream index 15 for the speaker
     * and 0 for others; an empty list gets the own camera in slot 0.
     */
    @Override
    public void onResume() {
        updateDuration();
        long sharerId = ConfManager.getInstance().getPosition();
        if (0 != sharerId && sharerId != meetingId) {
            for (int i = 0; i < maxVisibleUsers; i++) {
                viewProxy.updateRoomProgress(i, 8, true);
            }
            if (floatService != null) {
                floatService.ensureFloatView();
            }
        }
        if (speechState == 1 || isSpeakerOn) {
            return;
        }

        for (int i = 0; i < maxVisibleUsers - userIds.size(); i++) {
            viewProxy.updateRoomState(userIds.size() + i);
        }

        if (userIds.size() == 0) {
            FrameQueue capture = ConfManager.getInstance().getFrameQueue(meetingId, (byte) 0);
            if (capture != null) {
                addUserId(meetingId);
                showSlotVideo(0, capture, ConfManager.getInstance().getName());
            }
        } else {
            for (int i = 0; i < userIds.size(); i++) {
                int nSessionType = lastPollTime == getUserId(i) ? 15 : 0;
                FrameQueue queue = ConfManager.getInstance().getFrameQueue(getUserId(i), (byte) nSessionType);
                AttendeeInfo userInfo = ConfManager.getInstance().getAttendee(getUserId(i));
                if (queue == null || userInfo == null) {
                } else {
                    getUserId(i);
                    showSlotVideo(i, queue, userInfo.getNickName());
                }
            }
        }
    }

    /**
     * Closing the share dialog. On success the activities above the room are finished, then
     * toggleScreenShare runs and the share-request countdown is cancelled.
     */
    public void onDismiss(boolean isSuc) {
        if (isSuc) {
            AppActivityManager.getInstance().finishActivitiesAbove((Activity) viewProxy.getContext());
        }
        toggleScreenShare();
        handler.removeMessages(45);
    }

    /**
     * Message 67: shows the mark canvas when allowed, otherwise the mark-only view and a not-ready
     * toast. Each float view call is skipped while no service is held.
     */
    private void onShareAllowed(boolean allowed) {
        if (allowed) {
            if (floatService != null) {
                floatService.showMarkCanvas();
            }
        } else {
            if (floatService != null) {
                floatService.showMarkOnly();
            }
            viewProxy.showToast(getStringById(R.string.act_menu_screen_share_not_ready));
        }
    }

    /**
     * Message 69. Like the other mark handlers, it does nothing while no float service is held.
     */
    private void updateMarkPosition(long userId, int moveId) {
        if (floatService != null) {
            floatService.updateMarkPosition(userId, moveId);
        }
    }

    private void onMarkCleared(long opId) {
        if (floatService != null) {
            floatService.showMarkOnly();
        }
    }

    /**
     * Message 50, after the 200 ms debounce in onOrientationChanged; the orientation value is
     * passed to removeItem.
     */
    private void changeOrientation(int orientation) {
        viewProxy.removeItem(orientation);
    }

    /**
     * One tick of the countdown begun by startCountDown; the handler passes the previous value
     * minus one. Above 0, it shows the seconds left and schedules the next tick; at 0 or below, it
     * cancels ticks and clears the text. Starting from 3, the ticks show 2S and 1S, then the text
     * clears.
     */
    private void onCountDownTick(int countDown) {
        if (countDown > 0) {
            Bundle arg = handler.obtainBundle();
            arg.putInt("countDown", countDown);
            sendMessageDelayed2(59, arg, 1000L);
            viewProxy.showName(countDown + "S");
        } else {
            handler.removeMessages(59);
            viewProxy.showToast2("");
        }
    }

    /**
     * Drops a remote user from the slots once checkKey no longer marks its index 0 stream, unless
     * that user is the speaker. The slot is cleared and released, and later slots move up and are
     * redrawn. While there is room, other unmarked attendees are requested until the successes
     * exceed the free slot count. Finally the first slot past the list is cleared.
     */
    private void onSpeakerRemoved(long userId) {
        if (userIds.contains(userId) && lastPollTime != userId) {
            int index = userIds.indexOf(userId);
            if (!ConfManager.getInstance().checkKey(userId, (byte) 0)) {
                viewProxy.updateRoomState(index);
                ConfManager.getInstance().setFlag(userId, (byte) 0);
                if (userIds != null) {
                    userIds.remove(Long.valueOf(userId));
                }
                for (; index < userIds.size(); index++) {
                    long id = getUserId(index);
                    AttendeeInfo attendeeInfo = ConfManager.getInstance().getAttendee(id);
                    FrameQueue queue = ConfManager.getInstance().getFrameQueue(id, (byte) 0);
                    if (attendeeInfo != null && queue != null) {
                        attendeeInfo.getID();
                        showSlotVideo(index, queue, attendeeInfo.getNickName());
                    }
                }
                int size = userIds.size();
                if (size < maxVisibleUsers) {
                    int subscribed = 0;
                    for (AttendeeInfo attendee : ConfManager.getInstance().getRoomList()) {
                        if (attendee.getID() == meetingId || ConfManager.getInstance().checkKey(attendee.getID(), (byte) 0)) {
                            continue;
                        }
                        if (ConfManager.getInstance().countKey(attendee.getID(), (byte) 0) == 0) {
                            subscribed++;
                        }
                        if (subscribed > maxVisibleUsers - getUserCount()) {
                            break;
                        }
                    }
                    if (size < maxVisibleUsers) {
                        viewProxy.updateRoomState(size);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Message 27: a remote stream is ready. It acts only for stream index 0 or 15 with a 0 code, a
     * user other than the own, and no share shown. The own preview, the user's queue and its
     * attendee must all exist, and the room must not be in the leaving state.
     */
    private void onUserPreviewed(short code, long userId, byte index) {
        if (index != 0 && index != 15) {
            return;
        }
        if (code == 0 && meetingId != userId && !isSpeakerOn) {
            AttendeeInfo info = ConfManager.getInstance().getAttendee(userId);
            FrameQueue selfQueue = ConfManager.getInstance().getFrameQueue(meetingId, (byte) 0);
            FrameQueue userQueue = ConfManager.getInstance().getFrameQueue(userId, index);
            if (selfQueue != null && userQueue != null && info != null && !isMicOpen) {
                int slot = 1;
                // Index 0 has three cases: the user matches previousSpeakerId, the user already
                // has a slot, or the user is new.
                if (index == 0) {
                    long previous = this.previousSpeakerId;
                    // The user named by previousSpeakerId goes back to the front: slot 1 behind
                    // another speaker, otherwise slot 0. Overflow past maxVisibleUsers drops the
                    // last remote entry, skipping an own user sitting at the limit. Every slot is
                    // redrawn, the own user is appended when missing and there is room, and
                    // previousSpeakerId is reset.
                    if (previous == userId) {
                        if (userIds.contains(previous)) {
                            removeUserId(this.previousSpeakerId);
                        }
                        long speakerId = lastPollTime;
                        insertUserId(speakerId != 0L && speakerId != userId ? 1 : 0, userId);
                        int size = userIds.size();
                        int max = this.maxVisibleUsers;
                        if (size > max) {
                            if (getUserId(max) == meetingId) {
                                ConfManager.getInstance().setFlag(getUserId(this.maxVisibleUsers - 1), (byte) 0);
                                removeUserId(getUserId(this.maxVisibleUsers - 1));
                            } else {
                                ConfManager.getInstance().setFlag(getUserId(this.maxVisibleUsers), (byte) 0);
                                removeUserId(getUserId(this.maxVisibleUsers));
                            }
                        }
                        for (int i = 0; i < userIds.size(); i++) {
                            FrameQueue queue;
                            if (lastPollTime == getUserId(i)) {
                                queue = ConfManager.getInstance().getFrameQueue(getUserId(i), (byte) 15);
                            } else {
                                queue = ConfManager.getInstance().getFrameQueue(getUserId(i), (byte) 0);
                            }
                            AttendeeInfo attendeeInfo = ConfManager.getInstance().getAttendee(getUserId(i));
                            if (queue != null && attendeeInfo != null) {
                                attendeeInfo.getID();
                                showSlotVideo(i, queue, attendeeInfo.getNickName());
                            }
                        }
                        if (userIds.size() < this.maxVisibleUsers && !userIds.contains(meetingId)) {
                            showSlotVideo(userIds.size(), selfQueue, ConfManager.getInstance().getName());
                            addUserId(meetingId);
                        }
                        this.previousSpeakerId = 0L;
                    } else if (userIds.contains(userId)) {
                        int position = userIds.indexOf(userId);
                        info.getID();
                        showSlotVideo(position, userQueue, info.getNickName());
                    } else {
                        int size = userIds.size();
                        int max = this.maxVisibleUsers;
                        // With room, the user goes before the own user when the own user is last,
                        // otherwise at the end, and the own preview is redrawn at its new index.
                        // With a limit of 4, [A, self] becomes [A, B, self].
                        if (size < max) {
                            int position;
                            if (userIds.size() > 0 && getUserId(userIds.size() - 1) == meetingId) {
                                position = userIds.size() - 1;
                            } else {
                                position = userIds.size();
                            }
                            info.getID();
                            showSlotVideo(position, userQueue, info.getNickName());
                            insertUserId(position, userId);
                            showSlotVideo(userIds.indexOf(meetingId), selfQueue, ConfManager.getInstance().getName());
                        } else {
                            // When the list is full, the last remote slot (skipping an own user at
                            // the end) is released and taken over. With a limit of 3, [A, B, self]
                            // plus C releases B and gives [A, C, self].
                            int position;
                            if (getUserId(max - 1) == meetingId) {
                                position = this.maxVisibleUsers - 2;
                            } else {
                                position = this.maxVisibleUsers - 1;
                            }
                            ConfManager.getInstance().setFlag(getUserId(position), (byte) 0);
                            removeUserId(getUserId(position));
                            info.getID();
                            showSlotVideo(position, userQueue, info.getNickName());
                            insertUserId(position, userId);
                        }
                    }
                } else {
                    // For the speaker stream (index 15), the speaker moves to slot 0. An existing
                    // entry is removed first; otherwise, when the list is full, the last remote
                    // entry is released. The remaining slots are then redrawn after it, and the
                    // own user is appended if it fits.
                    if (userIds.contains(lastPollTime)) {
                        removeUserId(lastPollTime);
                    } else {
                        int size = userIds.size();
                        int max = this.maxVisibleUsers;
                        if (size == max) {
                            if (getUserId(max - 1) == meetingId) {
                                ConfManager.getInstance().setFlag(getUserId(this.maxVisibleUsers - 2), (byte) 0);
                                removeUserId(getUserId(this.maxVisibleUsers - 2));
                            } else {
                                ConfManager.getInstance().setFlag(getUserId(this.maxVisibleUsers - 1), (byte) 0);
                                removeUserId(getUserId(this.maxVisibleUsers - 1));
                            }
                        }
                    }
                    insertUserId(0, lastPollTime);
                    showSlotVideo(0, userQueue, info.getNickName());
                    for (; slot < userIds.size(); slot++) {
                        FrameQueue queue;
                        if (lastPollTime == getUserId(slot)) {
                            queue = ConfManager.getInstance().getFrameQueue(getUserId(slot), (byte) 15);
                        } else {
                            queue = ConfManager.getInstance().getFrameQueue(getUserId(slot), (byte) 0);
                        }
                        AttendeeInfo attendeeInfo = ConfManager.getInstance().getAttendee(getUserId(slot));
                        if (queue != null && attendeeInfo != null) {
                            getUserId(slot);
                            showSlotVideo(slot, queue, attendeeInfo.getNickName());
                        }
                    }
                    if (userIds.size() < this.maxVisibleUsers && !userIds.contains(meetingId)) {
                        showSlotVideo(userIds.size(), selfQueue, ConfManager.getInstance().getName());
                        addUserId(meetingId);
                    }
                }
            }
        }
    }

    /**
     * Ignored once leaving; otherwise the camera queue and watchdog are reset first. Going to the
     * background starts AppStopService and queues a camera close, unless a share is shown or this
     * user is the sharer. Coming back stops that service and reopens the camera after such a
     * close. It then regains audio through sessionTimer and restarts Bluetooth SCO.
     */
    public void onBackgroundChanged(boolean inBackground) {
        if (isMicOpen) {
            return;
        }

        messageQueue.clear();
        queueEnabled = true;

        if (pendingTask != null) pendingTask.cancel(true);

        // isScreenSharing holds the background state from here on; onRequestSpeakerChange and
        // onHandoff read it.
        this.isScreenSharing = inBackground;

        if (inBackground) {

            Intent intent = new Intent(viewProxy.getContext(), AppStopService.class);
            viewProxy.getContext().startService(intent);

            if (selectedCamera != null && !isSpeakerOn && ConfManager.getInstance().getPosition() != meetingId) {
                enqueueSpeaker(1, selectedCamera, "");
                cameraOpening = false;
            }
        } else {
            Intent intent = new Intent(viewProxy.getContext(), AppStopService.class);
            viewProxy.getContext().stopService(intent);
            if (ConfManager.getInstance().getPosition() != meetingId && !isSpeakerOn && !cameraOpening) {
                if (selectedCamera != null) {
                    // Without the camera permission, the request is made while selectedCamera is
                    // kept, so a later grant queues that same config.
                    if (viewProxy.getContext().getPackageManager().checkPermission(Manifest.permission.CAMERA, AppVersionUtils.getPackageName(viewProxy.getContext())) != PackageManager.PERMISSION_GRANTED) {
                        this.requestCameraPermission();
                    } else {
                        selectedCamera = null;
                        openCamera();
                    }
                }
            }

            if (this.sessionTimer != null) {
                // When sessionTimer reports no audio focus, pauseCapture is called and the focus
                // flag set; a failure is only logged.
                if (!this.sessionTimer.getHasAudioFocus()) {
                    try {
                        ConfManager.getInstance().pauseCapture();
                        sessionTimer.setHasAudioFocus(true);
                    } catch (Exception e) {
                        g.b("RoomPresenter", LogMessageBuilder.createBuilder("restartAudiofail")
                                .append(e.getMessage()).toString());
                    }
                }
                this.sessionTimer.restartBluetoothSco();
            }
        }
    }

    /**
     * Message 26: a user left. For the own id, code -5472 marks the room as being left and
     * finishes with result 4 and an intent carrying the code, room id and user id; any other code
     * simply exits. A user with a slot gets a leave notice and loses its entry, and in the grid
     * layout (no share, viewMode not 1) the slots are rebuilt. Anyone else only gets the notice.
     */
    private void onUserOut(short code, long userId, AttendeeInfo user) {
        if (ConfManager.getInstance().getSize() == userId) {
            if (code == -5472) {
                Intent intent = new Intent();
                intent.putExtra("resultCode", code);
                intent.putExtra("roomID", ConfManager.getInstance().getTotal());
                intent.putExtra("userID", userId);
                isMicOpen = true;
                if (!isRoomActivityTop()) {
                    AppActivityManager.getInstance().finishActivitiesAbove((Activity) viewProxy.getContext());
                }
                viewProxy.dismissLoading();
                ((RoomActivity) viewProxy.getContext()).setResult(4, intent);
                viewProxy.finishView();
            } else {
                viewProxy.dismissLoading();
                exitRoom();
            }
        } else if (userIds.contains(userId)) {
            ChatMessage chatMessage = new ChatMessage();
            if (user != null) {
                chatMessage.buildMsg(1, user.getNickName());
                addChatMessage(chatMessage);
            }
            if (viewMode == 1) {
                if (isSpeakerOn) {
                    if (userIds != null) {
                        userIds.remove(Long.valueOf(userId));
                    }
                } else {
                    if (userIds != null) {
                        userIds.remove(Long.valueOf(userId));
                    }
                }
            } else if (isSpeakerOn) {
                if (userIds != null) {
                    userIds.remove(Long.valueOf(userId));
                }
            } else if (userIds.contains(userId)) {
                // A leaving speaker is cleared and released with index 15, others with 0. The slot
                // freed at the end is cleared and the shifted slots redrawn.
                int remove = userIds.indexOf(userId);
                int nSessionType = 0;
                if (userId == lastPollTime) {
                    lastPollTime = 0;
                    refreshActiveSpeaker();
                    nSessionType = 15;
                }
                ConfManager.getInstance().setFlag(userId, (byte) nSessionType);
                if (userIds != null) {
                    userIds.remove(Long.valueOf(userId));
                }
                viewProxy.updateRoomState(userIds.size());
                for (int i = remove; i < userIds.size(); i++) {
                    long id = getUserId(i);
                    AttendeeInfo attendeeInfo = ConfManager.getInstance().getAttendee(id);
                    FrameQueue queue = ConfManager.getInstance().getFrameQueue(id, (byte) 0);
                    if (attendeeInfo == null || queue == null) {
                    } else {
                        attendeeInfo.getID();
                        showSlotVideo(i, queue, attendeeInfo.getNickName());
                    }
                }

                // While slots are free, other unmarked attendees are requested until the successes
                // exceed the free count.
                int nCount = getUserCount();
                if (nCount < maxVisibleUsers) {
                    int size1 = 0;
                    for (AttendeeInfo attendee : ConfManager.getInstance().getRoomList()) {
                        if (attendee.getID() != meetingId && lastPollTime != attendee.getID() && !ConfManager.getInstance().checkKey(attendee.getID(), (byte) 0)) {

                            int nResult = ConfManager.getInstance().countKey(attendee.getID(), (byte) 0);
                            if (nResult == 0) {
                                size1++;
                            }
                            if (size1 > maxVisibleUsers - nCount) {
                                break;
                            }
                        }
                    }
                }
            }
        } else {
            ChatMessage chatMessage2 = new ChatMessage();
            if (user != null) {
                chatMessage2.buildMsg(1, user.getNickName());
                addChatMessage(chatMessage2);
            }
        }
    }

    /**
     * Swaps two slots, but only forwards (from less than to) and only when to is inside the list.
     * Slot 0 stays put while a speaker is set. A side whose queue or attendee is missing is
     * cleared rather than drawn.
     */
    public void swapSlots(int from, int to) {

        if (from == 0 && 0 != lastPollTime) {
            return;
        }

        if (userIds == null) {
            return;
        }

        if (userIds.size() <= to) {
            return;
        }
        if (from < to) {
            long id = getUserId(from);
            FrameQueue queue = ConfManager.getInstance().getFrameQueue(id, (byte) 0);
            AttendeeInfo info = ConfManager.getInstance().getAttendee(id);
            if (queue == null || info == null) {
                viewProxy.updateRoomState(to);
            } else {
                String nickname = info.getNickName();
                info.getID();
                showSlotVideo(to, queue, nickname);
            }
            long id2 = getUserId(to);
            FrameQueue queue2 = ConfManager.getInstance().getFrameQueue(id2, (byte) 0);
            AttendeeInfo info2 = ConfManager.getInstance().getAttendee(id2);
            if (queue2 == null || info2 == null) {
                viewProxy.updateRoomState(from);
            } else {
                String nickname = info2.getNickName();
                info2.getID();
                showSlotVideo(from, queue2, nickname);
            }
            userIds.set(from, id2);
            userIds.set(to, id);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Message 66, after handleOperationStart. Only state 2097152, from the own user with code 0,
     * changes anything; a non-zero code shows the switch-failed warning.
     */
    private void onVideoModeResult(short code, long opId, int state) {
        if (state != 2097152) {
            return;
        }
        if (isMicOpen) {
            return;
        }
        if (opId != meetingId) {
            return;
        }
        if (code != 0) {
            viewProxy.showWarning(getStringById(R.string.pt_room_switch_model_fail));
            return;
        }
        int mode = viewMode;
        // viewMode 1 switches to 0. The speaker is put back in slot 0 with overflow trimmed, the
        // own preview is redrawn, and each remote stream is requested again (15 for the speaker, 0
        // otherwise). Any mode other than 0 or 1 only resets the button.
        if (mode != 0) {
            if (mode != 1) {
                updateButtonItemWithIcon(buttonAdapter, 2, R.drawable.ic_mode_gray,
                        getStringById(R.string.xml_room_audio_model), 0);
                viewProxy.hideItem(viewMode);
            } else {
                viewMode = 0;
                viewProxy.hideItem(viewMode);
                updateButtonItemWithIcon(buttonAdapter, 2, R.drawable.ic_mode_gray,
                        getStringById(R.string.xml_room_audio_model), 0);
                long speakerId = lastPollTime;
                if (speakerId != 0L && !userIds.contains(speakerId)) {
                    insertUserId(0, lastPollTime);
                    int size = userIds.size();
                    int max = this.maxVisibleUsers;
                    if (size > max) {
                        if (getUserId(max) != meetingId) {
                            removeUserAt(this.maxVisibleUsers);
                        } else {
                            removeUserAt(this.maxVisibleUsers - 1);
                        }
                    }
                }
                showSlotVideo(userIds.indexOf(meetingId), ConfManager.getInstance().getFrameQueue(meetingId, (byte) 0), ConfManager.getInstance().getName());
                for (int i = 0; i < userIds.size(); i++) {
                    int sessionType = getUserId(i) == lastPollTime ? 15 : 0;
                    if (getUserId(i) != meetingId) {
                        ConfManager.getInstance().countKey(getUserId(i), (byte) sessionType);
                    }
                }
            }
        } else {
            // viewMode 0 switches to 1. All slots are cleared and each remote stream is released
            // through setFlag, 15 for the speaker and 0 otherwise, while userIds keeps its
            // entries.
            viewMode = 1;
            updateButtonItemWithIcon(buttonAdapter, 2, R.drawable.ic_mode_gray_video,
                    getStringById(R.string.xml_room_video_model), 0);
            viewProxy.hideItem(viewMode);
            for (int i = 0; i < this.maxVisibleUsers; i++) {
                viewProxy.updateRoomState(i);
            }
            for (int i = 0; i < userIds.size(); i++) {
                if (getUserId(i) != meetingId) {
                    if (lastPollTime == getUserId(i)) {
                        ConfManager.getInstance().setFlag(getUserId(i), (byte) 15);
                    } else {
                        ConfManager.getInstance().setFlag(getUserId(i), (byte) 0);
                    }
                }
            }
        }
    }

    /**
     * Message 32, carrying the cancelled user's id. For the own user, the mic button refreshes and
     * taps are allowed again. On success isCameraOpen is cleared, so requestAudio applies next
     * time, and an admin toast names who did it. In the grid layout, any other user goes to
     * onSpeakerRemoved.
     */
    private void onMicGranted(short code, long userId, long opId) {
        if (isMicOpen) {
            return;
        }
        if (userId == meetingId) {
            updateMicButton();
            isRecording = false;
            if (code == 0) {
                isCameraOpen = false;
                if (opId != meetingId) {
                    AttendeeInfo admin = ConfManager.getInstance().getAttendee(opId);
                    if (admin != null) {
                        viewProxy.showToast(getStringById(R.string.pt_chat_details_admin) + "(" + admin.getNickName()
                                + ")" + getStringById(R.string.pt_room_cancle_you_speaker));
                    }
                }
                // In the grid layout, each remote slot whose index 0 stream is no longer marked is
                // removed, except a speaker in slot 0. The loop runs backwards so removals do not
                // shift the indexes still to visit. firstRemoved ends at the lowest removed index,
                // and redrawing starts there after the freed tail slots are cleared.
                if (!isSpeakerOn && viewMode != 1) {
                    int size = userIds.size();
                    int firstRemoved = -1;
                    for (int i = size - 1; i > -1; i--) {
                        long id = getUserId(i);
                        long speakerId = lastPollTime;
                        if ((speakerId == 0L || i != 0 || id != speakerId) && id != meetingId
                                && !ConfManager.getInstance().checkKey(id, (byte) 0)) {
                            viewProxy.updateRoomState(i);
                            removeUserId(id);
                            firstRemoved = i;
                        }
                    }
                    if (firstRemoved != -1) {
                        int newSize = userIds.size();
                        for (int i = newSize; i < size; i++) {
                            viewProxy.updateRoomState(i);
                        }
                        for (; firstRemoved < newSize; firstRemoved++) {
                            FrameQueue queue = ConfManager.getInstance().getFrameQueue(getUserId(firstRemoved), (byte) 0);
                            AttendeeInfo attendeeInfo = ConfManager.getInstance().getAttendee(getUserId(firstRemoved));
                            if (queue != null && attendeeInfo != null) {
                                getUserId(firstRemoved);
                                showSlotVideo(firstRemoved, queue, attendeeInfo.getNickName());
                            }
                        }
                    }
                }
            } else {
                viewProxy.showWarning(g.a(code));
            }
        } else if (!isSpeakerOn && viewMode != 1) {
            onSpeakerRemoved(userId);
        }
    }

    /**
     * Message 31, carrying the speaker id; the handler maps -5492 to -5424 first. For the own
     * user, success sets isCameraOpen so the next requestAudio releases. In the grid layout it
     * then requests the streams of unmarked remote slots and fills free slots until
     * maxVisibleUsers is reached. -5473 also sets isCameraOpen and toasts according to room type 1
     * or 2.
     */
    private void onMicReleased(short code, long userId, long opId) {
        if (isMicOpen) {
            return;
        }
        if (userId == meetingId) {
            isRecording = false;
            updateMicButton();
            if (code == 0) {
                if (opId != meetingId) {
                    AttendeeInfo admin = ConfManager.getInstance().getAttendee(opId);
                    if (admin != null) {
                        viewProxy.showToast(getStringById(R.string.pt_chat_details_admin) + "(" + admin.getNickName()
                                + ")" + getStringById(R.string.pt_room_details_mac_up_other));
                    }
                }
                isCameraOpen = true;
                if (!isSpeakerOn && viewMode != 1) {
                    for (int i = 0; i < userIds.size(); i++) {
                        if (getUserId(i) != meetingId && getUserId(i) != lastPollTime
                                && !ConfManager.getInstance().checkKey(getUserId(i), (byte) 0)) {
                            ConfManager.getInstance().countKey(getUserId(i), (byte) 0);
                        }
                    }
                    if (userIds.size() < maxVisibleUsers) {
                        int size = userIds.size();
                        ArrayList<AttendeeInfo> list = ConfManager.getInstance().getRoomList();
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).getID() != meetingId && !userIds.contains(list.get(i).getID())
                                    && !ConfManager.getInstance().checkKey(list.get(i).getID(), (byte) 0)) {
                                if (ConfManager.getInstance().countKey(list.get(i).getID(), (byte) 0) == 0) {
                                    size++;
                                }
                                if (size >= maxVisibleUsers) {
                                    return;
                                }
                            }
                        }
                    }
                }
            } else if (code == -5473) {
                isCameraOpen = true;
                RoomInfo roomInfo = ConfManager.getInstance().getItem();
                if (roomInfo != null) {
                    if (roomInfo.getRoomType() == 1) {
                        viewProxy.showToast(getStringById(R.string.pt_room_need_admin_agree));
                    } else if (roomInfo.getRoomType() == 2) {
                        viewProxy.showToast(getStringById(R.string.pt_room_need_admin_agree_report));
                    }
                }
            } else {
                viewProxy.showToast(g.a(code));
            }
        } else {
            // For another user, its index 0 stream is requested when it has no slot and no marked
            // stream. An error is toasted only for the own action.
            if (!userIds.contains(userId) && !ConfManager.getInstance().checkKey(userId, (byte) 0)) {
                ConfManager.getInstance().countKey(userId, (byte) 0);
            }
            if (opId == meetingId && code != 0) {
                viewProxy.showToast(g.a(code));
            }
        }
    }

    /**
     * Toasts a change of the own admin state; isKeyPresent picks between the two texts.
     */
    private void onAdminChanged(long dstID) {
        if (!isMicOpen && dstID == meetingId) {
            if (ConfManager.getInstance().isKeyPresent(dstID)) {
                viewProxy.showToast(getStringById(R.string.pt_room_open_you_admin));
            } else {
                viewProxy.showToast(getStringById(R.string.pt_room_cancle_you_admin));
            }
        }
    }

    /**
     * Message 71: toasts an admin's action on the own user. Types 3 and 4 each pick one of two
     * texts by whether value is 0. Other types, and actions taken by the own user, show nothing.
     */
    private void onUserControlled(long opId, long dstId, int type, int value) {
        long selfId = meetingId;
        if (dstId == selfId && opId != selfId) {
            AttendeeInfo admin = ConfManager.getInstance().getAttendee(opId);
            if (admin != null) {
                String prefix = getStringById(R.string.pt_chat_details_admin) + "(" + admin.getNickName() + ")";
                if (type != 3) {
                    if (type == 4) {
                        String text = value == 0
                                ? LogMessageBuilder.createBuilder(prefix)
                                .append(getStringById(R.string.pt_room_cancle_you_out)).toString()
                                : LogMessageBuilder.createBuilder(prefix)
                                .append(getStringById(R.string.pt_room_open_you_out)).toString();
                        viewProxy.showToast(text);
                    }
                } else {
                    String text = value == 0
                            ? LogMessageBuilder.createBuilder(prefix)
                            .append(getStringById(R.string.pt_room_cancle_you_mic)).toString()
                            : LogMessageBuilder.createBuilder(prefix)
                            .append(getStringById(R.string.pt_room_open_you_mic)).toString();
                    viewProxy.showToast(text);
                }
            }
        }
    }

    /**
     * Handles messages 47, 86 and 63, only in the grid layout. The privilege value decides whether
     * the slots are rebuilt: 0 when the own user fails isKeyPresent, 1 when isCameraOpen is false,
     * 2 when both hold, 4 always, anything else not at all. Afterwards, unmarked remote streams
     * are requested again and free slots filled until the count reaches maxVisibleUsers.
     */
    private void onPrivilegeChanged(int privilege) {
        if (!isSpeakerOn && viewMode != 1) {
            switch (privilege) {
                case 0:
                    if (!ConfManager.getInstance().isKeyPresent(meetingId)) {
                        refreshVideoSlots();
                    }
                    break;
                case 1:
                    if (!isCameraOpen) {
                        refreshVideoSlots();
                    }
                    break;
                case 2:
                    if (!ConfManager.getInstance().isKeyPresent(meetingId) && !isCameraOpen) {
                        refreshVideoSlots();
                    }
                    break;
                case 4:
                    refreshVideoSlots();
                    break;
                default:
                    break;
            }
            for (int i = 0; i < userIds.size(); i++) {
                if (getUserId(i) != meetingId && getUserId(i) != lastPollTime
                        && !ConfManager.getInstance().checkKey(getUserId(i), (byte) 0)) {
                    ConfManager.getInstance().countKey(getUserId(i), (byte) 0);
                }
            }
            if (userIds.size() < maxVisibleUsers) {
                int size = userIds.size();
                ArrayList<AttendeeInfo> list = ConfManager.getInstance().getRoomList();
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).getID() != meetingId && !userIds.contains(list.get(i).getID())
                            && !ConfManager.getInstance().checkKey(list.get(i).getID(), (byte) 0)) {
                        if (ConfManager.getInstance().countKey(list.get(i).getID(), (byte) 0) == 0) {
                            size++;
                        }
                        if (size >= maxVisibleUsers) {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Message 36, ignored once leaving. cameraEnabled is cleared so releaseResources skips the
     * camera close. Every other activity is finished, and the view gets type_login_start 1 before
     * the result is set.
     */
    private void onKickedOut(String reason) {
        if (!isMicOpen) {
            cameraEnabled = false;
            viewProxy.showToast(reason);
            handler.removeMessages(30);
            Bundle bundle = new Bundle();
            AppActivityManager.getInstance().finishOthers((Activity) viewProxy.getContext());
            bundle.putInt("type_login_start", 1);
            isMicOpen = true;
            viewProxy.restoreState(bundle);
            finishWithResult();
        }
    }

    private void onMarkMoved(long opId, MarkMove mark) {
        if (floatService != null) {
            floatService.drawMark(opId, mark);
        }
    }

    /**
     * One tick of message 45. The handler posts the next tick before calling this, so the
     * removeMessages at 0 cancels that just-posted tick and ends the countdown. Starting from 7,
     * it runs seven ticks.
     */
    private void onShareRequestTick(boolean other) {
        pendingCount--;
        viewProxy.setItemVisible(pendingCount, other);
        if (pendingCount == 0) {
            handler.removeMessages(45);
        }
    }

    /**
     * Message 62: toasts the reason, stops the resume loop and finishes the room with result 3.
     */
    private void onRoomClosed(String reason) {
        viewProxy.showToast(reason);
        handler.removeMessages(30);
        AppActivityManager.getInstance().finishActivitiesAbove((Activity) viewProxy.getContext());
        finishWithResult();
    }

    /**
     * Refreshes the mic button. For the own user it also posts the SelectionState for type 4,
     * which needs sessionTimer to exist.
     */
    private void handleOperationStart(long opId) {
        updateMicButton();
        if (!isMicOpen && opId == meetingId) {
            EventBus.getDefault().post(new SelectionState(4, sessionTimer.getMode(), false));
        }
    }

    /**
     * Message 52: clears the speaker. With no share running and speechState 0, the user's speaker
     * stream (index 15) is released. If requesting its regular stream then fails and the user has
     * a slot, that slot is removed, the rest redrawn and the freed last slot cleared.
     */
    private void onSpeakerCancelled(long opId) {
        lastPollTime = 0L;
        refreshActiveSpeaker();
        ConfManager conf = ConfManager.getInstance();
        if (!conf.isRunning() && speechState == 0) {
            conf.setFlag(opId, (byte) 15);
            if (conf.countKey(opId, (byte) 0) != 0 && userIds.contains(opId)) {
                userIds.remove(Long.valueOf(opId));
                for (int i = 0; i < userIds.size(); i++) {
                    FrameQueue queue = conf.getFrameQueue(userIds.get(i).longValue(), (byte) 0);
                    AttendeeInfo attendeeInfo = conf.getAttendee(userIds.get(i).longValue());
                    if (queue != null && attendeeInfo != null) {
                        userIds.get(i).longValue();
                        showSlotVideo(i, queue, attendeeInfo.getNickName());
                    }
                }
                viewProxy.updateRoomState(userIds.size());
            }
        }
    }

    /**
     * Message 5: a user joined; ignored once leaving. While a share is shown, the user goes to
     * slot 0 if it matches previousSpeakerId, otherwise before a trailing own user if there is
     * room, and overflow is trimmed. In viewMode 1, addUserSlot places it; otherwise only its
     * stream is requested. A join notice follows whenever attendee info came along.
     */
    private void onUserInfo(short code, int roomId, long userId, AttendeeInfo info) {
        if (isMicOpen) {
            return;
        }
        if (userId != ConfManager.getInstance().getSize()) {
            if (isSpeakerOn) {
                if (previousSpeakerId == userId) {
                    insertUserId(0, userId);
                    previousSpeakerId = 0L;
                } else if (userIds.size() < maxVisibleUsers) {
                    int size = userIds.size();
                    insertUserId(userIds.get(userIds.size() - 1).longValue() == meetingId ? userIds.size() - 1 : size, userId);
                }
                int size = userIds.size();
                int max = maxVisibleUsers;
                if (size > max) {
                    if (userIds.get(max).longValue() == meetingId) {
                        removeUserAt(maxVisibleUsers - 1);
                    } else {
                        removeUserAt(maxVisibleUsers);
                    }
                }
            } else if (viewMode == 1) {
                addUserSlot(userId);
            } else {
                ConfManager.getInstance().countKey(userId, (byte) 0);
            }
        }
        if (info != null) {
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.buildMsg(0, info.getNickName());
            addChatMessage(chatMessage);
        }
    }

    /**
     * Message 51: records the new speaker in both previousSpeakerId and lastPollTime. With no
     * share and speechState 0, its regular slot stream is released and its entry removed if it has
     * one, then its speaker stream (index 15) is requested; a failure is warned.
     */
    private void onSpeakerGranted(long speakerId) {
        previousSpeakerId = speakerId;
        lastPollTime = speakerId;
        refreshActiveSpeaker();
        if (!ConfManager.getInstance().isRunning() && speechState == 0) {
            if (userIds.contains(speakerId)) {
                ConfManager.getInstance().setFlag(speakerId, (byte) 0);
                if (userIds != null) {
                    userIds.remove(Long.valueOf(speakerId));
                }
            }
            int result = ConfManager.getInstance().countKey(speakerId, (byte) 15);
            if (result != 0) {
                String message = g.a((short) result);
                viewProxy.showWarning(message);
            }
        }
    }

    /**
     * Message 3, ignored once leaving. For -4533, -4331 and -4528, the room is marked as being
     * left and finished after every other activity ends, each code with its own toast. -4529 only
     * shows a toast, and other codes are ignored.
     */
    private void setNetworkState(short code) {
        if (!isMicOpen) {
            if (code != -4533 && code != -4331) {
                if (code == -4529) {
                    viewProxy.showToast(getStringById(R.string.wherror_network_reconnection));
                } else if (code == -4528) {
                    isMicOpen = true;
                    viewProxy.showToast(getStringById(R.string.wherror_network_disconnection));
                    Bundle bundle = new Bundle();
                    AppActivityManager.getInstance().finishOthers((Activity) viewProxy.getContext());
                    viewProxy.restoreState(bundle);
                    finishWithResult();
                }
            } else {
                isMicOpen = true;
                viewProxy.showToast(getStringById(R.string.netniopoint_server_connect_error));
                Bundle bundle = new Bundle();
                AppActivityManager.getInstance().finishOthers((Activity) viewProxy.getContext());
                viewProxy.restoreState(bundle);
                finishWithResult();
            }
        }
    }

    /**
     * Message 55: toasts the error, then ends the share with startRecord followed by reset, the
     * same calls toggleScreenShare uses for the own share.
     */
    private void onShareError(short code) {
        viewProxy.showToast(g.a(code));
        ConfManager.getInstance().startRecord();
        ConfManager.getInstance().reset();
    }

    /**
     * Message 57: ends the activities above the room, shows who started the countdown and its
     * start value, and schedules the first tick (message 59) one second later, replacing any
     * countdown already running.
     */
    private void startCountDown(long userId, int countDown) {
        AttendeeInfo attendeeInfo = ConfManager.getInstance().getAttendee(userId);
        if (attendeeInfo == null) {
            return;
        }
        AppActivityManager.getInstance().finishActivitiesAbove((Activity) viewProxy.getContext());
        viewProxy.showMessageWithCode(attendeeInfo.getNickName(), countDown);
        Bundle arg = handler.obtainBundle();
        arg.putInt("countDown", countDown);
        handler.removeMessages(59);
        g.b("countDown", LogMessageBuilder.formatMessage("开始-----", countDown));
        sendMessageDelayed2(59, arg, 1000L);
    }

    /**
     * Message 44, ignored once leaving. With bGrant, lastStatusTime takes the requester id and a
     * seven-tick countdown starts (message 45 every second), flagged as other when the room is not
     * on top; in the background an admin toast is added. Without bGrant, an admin toast is shown
     * when someone else did it, and toggleScreenShare runs.
     */
    private void onRequestSpeakerChange(long opID, boolean bGrant) {
        if (isMicOpen) {
            return;
        }
        if (bGrant) {
            AttendeeInfo admin = ConfManager.getInstance().getAttendee(opID);
            if (admin == null) {
                return;
            }
            pendingCount = 7;
            lastStatusTime = opID;
            Bundle bundle = new Bundle();
            if (isRoomActivityTop()) {
                viewProxy.setItemTitleWithFlag(pendingCount, g.a(g.a(admin.getIdentity()), admin.getNickName()), false);
                bundle.putBoolean("isOther", false);
            } else {
                viewProxy.setItemTitleWithFlag(pendingCount, g.a(g.a(admin.getIdentity()), admin.getNickName()), true);
                bundle.putBoolean("isOther", true);
            }
            if (isScreenSharing) {
                AttendeeInfo requester = ConfManager.getInstance().getAttendee(opID);
                if (requester != null) {
                    viewProxy.showToast(getStringById(R.string.pt_chat_details_admin) + "("
                            + requester.getNickName() + ")"
                            + getStringById(R.string.pt_room_details_you_share_room));
                }
            }
            handler.removeMessages(45);
            sendMessageDelayed2(45, bundle, 1000L);
        } else {
            if (opID != meetingId) {
                AttendeeInfo admin = ConfManager.getInstance().getAttendee(opID);
                if (admin != null) {
                    viewProxy.showToast(getStringById(R.string.pt_chat_details_admin) + "("
                            + admin.getNickName() + ")"
                            + getStringById(R.string.pt_room_cancle_you_share));
                }
            }
            toggleScreenShare();
        }
    }

    /**
     * Message 60; a null name keeps the current statusText.
     */
    private void setNowName(String nowName) {
        if (nowName != null) {
            statusText = nowName;
        }
    }

    /**
     * Message 34: a share ended. The float view is hidden and unbound first. When another user's
     * share ended, the share view goes away; in the grid layout the slots and streams are restored
     * and free slots filled, while in viewMode 1 only item 0 is shown again. When the own share
     * ended, the notification is cancelled and the camera may be reopened.
     */
    private void onHandoff(long dstId, long opId) {
        if (isMicOpen) {
            return;
        }
        if (floatService != null) {
            floatService.hideCanvas();
        }
        if (serviceConnection != null) {
            viewProxy.getContext().unbindService(serviceConnection);
            floatService = null;
            serviceConnection = null;
        }
        if (dstId != meetingId) {
            isSpeakerOn = false;
            viewProxy.setMuted(false);
            if (viewMode != 1) {
                for (int i = 0; i < maxVisibleUsers; i++) {
                    viewProxy.updateRoomProgress(i, 0, true);
                }
                FrameQueue selfQueue = ConfManager.getInstance().getFrameQueue(meetingId, (byte) 0);
                AttendeeInfo selfInfo = ConfManager.getInstance().getAttendee(meetingId);
                if (selfQueue != null && selfInfo != null) {
                    int index = userIds.indexOf(meetingId);
                    selfInfo.getID();
                    showSlotVideo(index, selfQueue, selfInfo.getNickName());
                }
                long speakerId = lastPollTime;
                if (0L != speakerId && !userIds.contains(speakerId)) {
                    insertUserId(0, lastPollTime);
                    int size = userIds.size();
                    int max = maxVisibleUsers;
                    if (size > max) {
                        if (getUserId(max) != meetingId) {
                            removeUserAt(maxVisibleUsers);
                        } else {
                            removeUserAt(maxVisibleUsers - 1);
                        }
                    }
                }
                // Streams are requested again for every entry now in userIds, including the own
                // id, with 15 for the speaker.
                if (userIds.size() > 0) {
                    for (int i = userIds.size() - 1; i >= 0; i--) {
                        long id = getUserId(i);
                        int sessionType = lastPollTime == id ? 15 : 0;
                        ConfManager.getInstance().countKey(id, (byte) sessionType);
                    }
                }
                int size = userIds.size();
                // Free slots are filled from the room list unless a share still runs. The return
                // ends the method once the count exceeds maxVisibleUsers.
                for (AttendeeInfo attendee : ConfManager.getInstance().getRoomList()) {
                    if (attendee.getID() != meetingId) {
                        if (ConfManager.getInstance().isRunning()) {
                            attendee.getID();
                            continue;
                        }
                        if (lastPollTime != attendee.getID() && !userIds.contains(attendee.getID())) {
                            if (ConfManager.getInstance().countKey(attendee.getID(), (byte) 0) == 0) {
                                size++;
                            }
                            if (size > maxVisibleUsers) {
                                return;
                            }
                        }
                    }
                }
                return;
            }
            viewProxy.showItemAt(0);
        } else {
            // 自己的共享结束，恢复摄像头
            ScreenShareNotifier.cancelNotification(WHApp.getInstance());
            WHApp.getInstance().setScreenSharing(false);
            // The camera returns only when a config exists and the app is in the foreground. A
            // missing permission is requested; a close at the queue front leads to a reopen; an
            // empty queue with no active camera also reopens. Otherwise the queue still holds
            // work.
            if (selectedCamera != null && !isScreenSharing) {
                if (viewProxy.getContext().getPackageManager().checkPermission(Manifest.permission.CAMERA, AppVersionUtils.getPackageName(viewProxy.getContext()))
                        != PackageManager.PERMISSION_GRANTED) {
                    selectedCamera = null;
                    requestCameraPermission();
                } else if (messageQueue.size() > 0) {
                    if (messageQueue.get(0).getId() == 1) {
                        selectedCamera = null;
                        openCamera();
                    }
                } else if (ConfManager.getInstance().getCameraConfigs().size() == 0) {
                    selectedCamera = null;
                    openCamera();
                }
            }
            if (isScreenSharing) {
                cameraOpening = false;
            }
            updateButtonItem(buttonAdapter, 0, 0, getStringById(R.string.act_menu_screen_share));
        }
    }

    /**
     * Message 40, ignored once leaving; it first finishes the queue item. Codes 0, -4429 and -4428
     * count as success and reset the retry count. Any other code reopens from prefs up to two
     * times: retryCount 0 and 1 retry, and the third failure resets it to 0 and toasts.
     */
    private void onCameraResult(short resultCode) {
        if (isMicOpen) {
            return;
        }
        stopCameraPreview();
        if (resultCode != 0 && resultCode != -4429 && resultCode != -4428) {
            viewProxy.setShareEnabled(true, getStringById(R.string.pt_room_camera_stop) + g.a(resultCode));
            int retries = retryCount;
            if (retries < 2) {
                retryCount = retries + 1;
                selectedCamera = null;
                openCamera();
            } else {
                retryCount = 0;
                viewProxy.showToast(g.a(resultCode));
            }
        } else {
            retryCount = 0;
            updateMicButton();
        }
    }

    /**
     * Message 95: someone is talking; reports about the current speaker are ignored. Under
     * slotLock, viewMode 1 shows a talk tip. Unless the speech_stimulation pref is 0 (unset counts
     * as on), the talker is moved forward: into slot 1 behind a speaker or slot 0 otherwise, into
     * the list, or just gets its stream requested.
     */
    private void onVolumeChanged(long userId, int volume) {
        if (lastPollTime == userId) {
            return;
        }
        slotLock.lock();
        try {
            boolean sharing = isSpeakerOn;
            int target = 1;
            if (!sharing && viewMode == 1) {
                Bundle bundle = handler.obtainBundle();
                bundle.putLong("userId", userId);
                bundle.putInt("volume", volume);
                bundle.putBoolean("isshow", true);
                sendMessage(41, bundle);
                lastVolumeTime = System.currentTimeMillis();
                // This replaces whatever pendingTask holds (the same field processQueue uses for
                // its watchdog) with a 5-second VolumeTimeoutTask.
                if (pendingTask != null) {
                    pendingTask.cancel(true);
                    pendingTask = null;
                }
                pendingTask = TaskScheduler.schedule(new VolumeTimeoutTask(this, userId, volume), 5000L);
                lastVolumeTime = System.currentTimeMillis();
                handler.removeMessages(1);
                handler.sendMessageDelayed(new Message(), 2000L);
            }
            // 关闭语音激励时不调整视窗
            if ((PrefsUtil.getInt2("speech_stimulation") == -1 ? 1
                    : PrefsUtil.getInt2("speech_stimulation")) == 0) {
                return;
            }
            // With a slot and at least two entries, the talker swaps with the target slot and both
            // slots are redrawn.
            if (userIds.contains(userId) && userIds.size() > 1) {
                if (0L == lastPollTime) {
                    target = 0;
                }
                if (getUserId(target) != userId) {
                    int index = userIds.indexOf(userId);
                    Long previous = getUserId(target);
                    swapSlotWithUser(target, index, userId);
                    userIds.set(target, userId);
                    userIds.set(index, previous);
                }
            } else if (viewMode == 1) {
                if (userIds.size() > 0 && getUserId(0) != userId) {
                    if (userIds.contains(userId)) {
                        if (0L != lastPollTime && userIds.size() > 1) {
                            Long previous = getUserId(1);
                            int index = userIds.indexOf(userId);
                            userIds.set(1, userId);
                            userIds.set(index, previous);
                        } else {
                            Long previous = getUserId(0);
                            int index = userIds.indexOf(userId);
                            userIds.set(0, userId);
                            userIds.set(index, previous);
                        }
                    } else {
                        addUserSlot(userId);
                        previousSpeakerId = userId;
                    }
                }
            } else if (userId != meetingId) {
                if (ConfManager.getInstance().countKey(userId, (byte) 0) == 0) {
                    previousSpeakerId = userId;
                }
            } else {
                int size = userIds.size();
                int max = maxVisibleUsers;
                if (size == max) {
                    removeUserAt(max - 1);
                    addUserId(meetingId);
                    swapSlots(0, userIds.size());
                }
            }
        } finally {
            slotLock.unlock();
        }
        // Keeps recentSpeakers newest first. A known id moves to the front; otherwise the list is
        // cut to userIds.size() entries before the id is added, so it holds at most one more than
        // the slot list.
        List<Long> recent = recentSpeakers;
        if (recent != null && userIds != null) {
            if (recent.contains(userId)) {
                recentSpeakers.remove(Long.valueOf(userId));
                recentSpeakers.add(0, Long.valueOf(userId));
                return;
            }
            if (recentSpeakers.size() >= userIds.size() && recentSpeakers.size() > userIds.size()) {
                recentSpeakers.subList(userIds.size(), recentSpeakers.size()).clear();
            }
            recentSpeakers.add(0, Long.valueOf(userId));
        }
    }

    /**
     * Message 43: counts one unread message and stores it.
     */
    private void onChatMessage(ChatMessage chatMessage) {
        unreadCount++;
        addChatMessage(chatMessage);
    }

    /**
     * Message 87: hints at a join request only for this room (getTotal), only when the own user
     * passes isKeyPresent, and not for a cancellation.
     */
    private void showJoinHint(int id, String nickname, boolean isCancel) {
        ConfManager confManager = ConfManager.getInstance();
        // 只提示管理员
        if (confManager.getTotal() == id && confManager.isKeyPresent(confManager.getSize()) && !isCancel) {
            viewProxy.showToast("(" + nickname + ")" + getStringById(R.string.pt_room_apply_join_roon));
        }
    }

    /**
     * Message 49: retitles the user's slot if it has one.
     */
    private void onNickNameChanged(long userId, String name) {
        if (userIds.contains(userId)) {
            viewProxy.setItemTitle(userIds.indexOf(Long.valueOf(userId)), name);
        }
    }

    /**
     * Moves userId into slot from and the current holder into slot to. Outside viewMode 1 both are
     * redrawn first, and if either queue or attendee is missing nothing changes at all.
     */
    private void swapSlotWithUser(int from, int to, long userId) {
        long oldUserId = getUserId(from);
        AttendeeInfo oldAttendeeInfo = ConfManager.getInstance().getAttendee(oldUserId);
        long otherUserId = userId;
        AttendeeInfo attendeeInfo1 = ConfManager.getInstance().getAttendee(otherUserId);
        String nickname;
        if (viewMode != 1) {
            FrameQueue queue = ConfManager.getInstance().getFrameQueue(oldUserId, (byte) 0);
            FrameQueue otherQueue = ConfManager.getInstance().getFrameQueue(otherUserId, (byte) 0);
            if (attendeeInfo1 == null || oldAttendeeInfo == null || queue == null || otherQueue == null) {
                return;
            }

            nickname = attendeeInfo1.getNickName();
            attendeeInfo1.getID();
            showSlotVideo(from, otherQueue, nickname);
            nickname = oldAttendeeInfo.getNickName();
            oldAttendeeInfo.getID();
            showSlotVideo(to, queue, nickname);
        }
        userIds.set(from, otherUserId);
        userIds.set(to, oldUserId);
    }

    /**
     * Message 53, for the own user only: applies a video size and frame rate to the first active
     * camera. A 1920-wide size is replaced by the last id from getIds when more than one is
     * offered, and is saved as 7, which openCamera maps to 6; other sizes are saved as given. Size
     * and rate failures are warned separately.
     */
    private void updateCameraSize(long dstID, int wMode, int nFrameRate) {
        ArrayList<CameraConfig> cameraInfos = ConfManager.getInstance().getCameraConfigs();
        if (dstID != meetingId) {
            return;
        }
        if (cameraInfos != null && cameraInfos.size() > 0) {
            CameraConfig info = cameraInfos.get(0);
            VideoSize size = VideoSize.getWHVideoSize(wMode);
            List<Integer> array = ConfManager.getInstance().getIds(info.getCameraId(), info.getCameraType());

            int wWidth = size.width;
            if (wWidth == 1920) {
                if (array.size() > 1) {
                    wMode = array.get(array.size() - 1);
                }
            }
            int errCode = ConfManager.getInstance().setMode(info.getCameraId(), info.getCameraType(), wMode);
            if (errCode != 0) {
                viewProxy.showWarning(g.a((short) errCode));
            }

            if (wWidth == 1920) {
                PrefsUtil.putInt("camera_size", 7);
            } else {
                PrefsUtil.putInt("camera_size", wMode);
            }

            int fpsResult = ConfManager.getInstance().getCameraSlot(info.getCameraId(), info.getCameraType(), nFrameRate);
            if (fpsResult != 0) {
                viewProxy.showWarning(g.a((short) fpsResult));
            }
        }
    }

    /**
     * Message 41: shows a tip with the user's name and the passed value; users without attendee
     * info are skipped.
     */
    private void updateUserVideo(long userId, int mute, boolean forceShow) {
        AttendeeInfo attendeeInfo = ConfManager.getInstance().getAttendee(userId);
        if (attendeeInfo == null) {
            return;
        }
        viewProxy.showTipWithCode(forceShow, attendeeInfo.getNickName(), mute);
    }

    /**
     * Message 56 lands here and does nothing.
     */
    private void ignoreEvent() {}

    /**
     * Routes handler messages to the presenter's methods. handleMessage receives the presenter and
     * the message's Bundle. Messages 30, 38, 39 and 96 need no Bundle; every other case drops the
     * message when the Bundle is null.
     */
    static class MessageHandler extends BaseHandler<RoomPresenter2> implements Serializable {

        MessageHandler(RoomPresenter2 presenter) {
            super(presenter);
        }

        @Override
        protected void handleMessage(RoomPresenter2 presenter, Message msg1, Bundle bundle) {
            Message msg;
            switch (msg1.what) {
                case 3:
                    if (null == bundle) {
                        break;
                    }
                    presenter.setNetworkState(bundle.getShort("resultCode"));
                    break;
                case 5:
                    if (null == bundle) {
                        break;
                    }
                    long userId = bundle.getLong("userID");
                    presenter.onUserInfo(bundle.getShort("resultCode"), bundle.getInt("roomID"), userId, (AttendeeInfo) bundle.getSerializable("info"));
                    break;
                case 47:
                    if (null == bundle) {
                        break;
                    }
                    presenter.onAdminChanged(bundle.getLong("userID"));
                    presenter.onPrivilegeChanged(bundle.getInt("nowPrivilege"));
                    break;
                case 26:
                    if (null == bundle) {
                        break;
                    }
                    presenter.onUserOut(bundle.getShort("resultCode"), bundle.getLong("userID"), (AttendeeInfo) bundle.getSerializable("info"));
                    break;
                case 27:
                    if (null == bundle) {
                        break;
                    }
                    presenter.onUserPreviewed(bundle.getShort("resultCode"), bundle.getLong("dstID"), bundle.getByte("index"));
                    break;
                case 86:
                    if (null == bundle) {
                        break;
                    }
                    presenter.onAdminChanged(bundle.getLong("dstID"));
                    presenter.onPrivilegeChanged(bundle.getInt("nowPrivilege"));
                    break;
                case 87:
                    if (null == bundle) {
                        break;
                    }
                    presenter.showJoinHint(bundle.getInt("roomID"), bundle.getString("nickname"), bundle.getBoolean("cancel"));
                    break;
                case 95:
                    if (null == bundle) {
                        break;
                    }
                    presenter.onVolumeChanged(bundle.getLong("userId"), bundle.getInt("volume"));
                    break;
                case 96:
                    presenter.exitOnNetworkError();
                    break;
                case 29:
                    if (null == bundle) {
                        break;
                    }
                    presenter.logRemainingTime(bundle.getLong("srvTime"));
                    break;
                // The resume loop calls resume and re-posts itself one second later. It runs until
                // an exit path calls removeMessages(30).
                case 30:
                    ConfManager.getInstance().resume();
                    sendEmptyMessageDelayed(30, 1000L);
                    break;
                case 31:
                    if (null == bundle) {
                        break;
                    }
                    short releaseCode = bundle.getShort("resultCode");
                    // -5492 is passed on as -5424.
                    presenter.onMicReleased(releaseCode == -5492 ? (short) -5424 : releaseCode,
                            bundle.getLong("speakerID"), bundle.getLong("opID"));
                    break;
                case 32:
                    if (null == bundle) {
                        break;
                    }
                    presenter.onMicGranted(bundle.getShort("resultCode"), bundle.getLong("cancelID"), bundle.getLong("opID"));
                    break;
                case 33:
                    if (null == bundle) {
                        break;
                    }
                    presenter.onMicResult(bundle.getShort("resultCode"), bundle.getLong("dstID"));
                    break;
                case 34:
                    if (null == bundle) {
                        break;
                    }
                    presenter.onHandoff(bundle.getLong("dstID"), bundle.getLong("opID"));
                    break;
                case 35:
                    if (null == bundle) {
                        break;
                    }
                    presenter.exitWithMessage(bundle.getString("reason"));
                    break;
                case 36:
                    if (null == bundle) {
                        break;
                    }
                    presenter.onKickedOut(bundle.getString("reason"));
                    break;
                case 38:
                    presenter.updateDuration();
                    break;
                case 39:
                    presenter.onSpeakerTimeout();
                    break;
                case 40:
                    if (null == bundle) {
                        break;
                    }
                    presenter.onCameraResult(bundle.getShort("resultCode"));
                    break;
                case 41:
                    if (null == bundle) {
                        break;
                    }
                    presenter.updateUserVideo(bundle.getLong("userId"), bundle.getInt("volume"), bundle.getBoolean("isshow", false));
                    break;
                case 43:
                    if (null == bundle) {
                        break;
                    }
                    presenter.onChatMessage((ChatMessage) bundle.getSerializable("chatMsgModel"));
                    break;
                case 44:
                    if (null == bundle) {
                        break;
                    }
                    presenter.onRequestSpeakerChange(bundle.getLong("opID"), bundle.getBoolean("bGrant"));
                    break;
                case 45:
                    if (null == bundle) {
                        break;
                    }
                    // The next tick is posted before onShareRequestTick runs, so the tick that
                    // reaches 0 can remove it again.
                    msg = obtainMessage();
                    msg.what = 45;
                    msg.setData(bundle);
                    sendMessageDelayed(msg, 1000L);
                    presenter.onShareRequestTick(bundle.getBoolean("isOther"));
                    break;
                case 49:
                    if (null == bundle) {
                        break;
                    }
                    presenter.onNickNameChanged(bundle.getLong("id"), bundle.getString("name"));
                    break;
                case 50:
                    if (null == bundle) {
                        break;
                    }
                    presenter.changeOrientation(bundle.getInt("orientation"));
                    break;
                case 51:
                    if (null == bundle) {
                        break;
                    }
                    presenter.onSpeakerGranted(bundle.getLong("opID"));
                    break;
                case 52:
                    if (null == bundle) {
                        break;
                    }
                    presenter.onSpeakerCancelled(bundle.getLong("opID"));
                    break;
                case 53:
                    if (null == bundle) {
                        break;
                    }
                    presenter.updateCameraSize(bundle.getLong("dstID"), bundle.getInt("videoSize"), bundle.getInt("fps"));
                    break;
                case 54:
                    if (null == bundle) {
                        break;
                    }
                    presenter.applyCameraSettings(bundle.getLong("opID"));
                    break;
                case 55:
                    if (null == bundle) {
                        break;
                    }
                    presenter.onShareError(bundle.getShort("errCode"));
                    break;
                case 56:
                    if (null == bundle) {
                        break;
                    }
                    presenter.ignoreEvent();
                    break;
                case 57:
                    if (null == bundle) {
                        break;
                    }
                    presenter.startCountDown(bundle.getLong("opID"), bundle.getInt("countDown"));
                    break;
                case 58:
                    if (null == bundle) {
                        break;
                    }
                    presenter.clearCountDown();
                    break;
                case 59:
                    if (null == bundle) {
                        break;
                    }
                    // The stored value is one above the one to show, so each tick counts down by
                    // one.
                    presenter.onCountDownTick(bundle.getInt("countDown") - 1);
                    break;
                case 60:
                    if (null == bundle) {
                        break;
                    }
                    presenter.setNowName(bundle.getString("nowName"));
                    break;
                case 61:
                    if (null == bundle) {
                        break;
                    }
                    presenter.sendPrivilegeChange(bundle.getInt("type"));
                    break;
                case 62:
                    if (null == bundle) {
                        break;
                    }
                    presenter.onRoomClosed(bundle.getString("reason"));
                    break;
                case 63:
                    if (null == bundle) {
                        break;
                    }
                    presenter.onPrivilegeChanged(bundle.getInt("nowPrivilege"));
                    break;
                case 66:
                    if (null == bundle) {
                        break;
                    }
                    short code = bundle.getShort("resultCode");
                    long opID = bundle.getLong("opID");
                    int state = bundle.getInt("userState");
                    int boardType = bundle.getInt("value");
                    // Both handlers see the same event: handleOperationStart refreshes the mic
                    // button, and onVideoModeResult acts only on state 2097152.
                    presenter.handleOperationStart(opID);
                    presenter.onVideoModeResult(code, opID, state);
                    break;
                case 67:
                    if (null == bundle) {
                        break;
                    }
                    presenter.onShareAllowed(bundle.getBoolean("bAllow"));
                    break;
                case 68:
                    if (null == bundle) {
                        break;
                    }
                    presenter.onMarkMoved(bundle.getLong("opID"), (MarkMove) bundle.getSerializable("markMove"));
                    break;
                case 69:
                    if (null == bundle) {
                        break;
                    }
                    presenter.updateMarkPosition(bundle.getLong("userID"), bundle.getInt("moveID"));
                    break;
                case 70:
                    if (null == bundle) {
                        break;
                    }
                    presenter.onMarkCleared(bundle.getLong("opID"));
                    break;
                case 71:
                    if (null == bundle) {
                        break;
                    }
                    presenter.onUserControlled(bundle.getLong("opID"), bundle.getLong("dstID"),
                            bundle.getInt("type"), bundle.getInt("value"));
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void beforeQuitLooper(RoomPresenter2 presenter) {
        }
    }
}
