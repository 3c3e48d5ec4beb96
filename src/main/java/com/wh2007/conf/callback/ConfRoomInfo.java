package com.wh2007.conf.callback;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;

import base.conf.bean.info.AttendeeInfo;
import base.conf.bean.info.RoomInfo;
import com.wh2007.fileshare.FileItem;
import com.wh2007.hardware.camera.CameraConfig;
import com.wh2007.media.render.FrameQueue;
import com.wh2007.media.api.FrameListener;
import com.wh2007.scrshare.capture.ScreenFrameQueue;
import com.wh2007.scrshare.mark.MarkParams;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 房间接口
 */
public interface ConfRoomInfo {
    /**
     * Display names keyed by user id.
     */
    HashMap<Long, String> getUserNames();

    int getRoomMode();

    /**
     * Annotated for API level 21. Callers on older platforms must not rely on it.
     */
    @TargetApi(21)
    int getAudioMode();

    int getCameraCount();

    boolean isLocked();

    int getFrameRate();

    int getBitRate();

    @TargetApi(21)
    int getVideoMode();

    ArrayList<AttendeeInfo> getAttendees();

    int setRoomMode(int mode);

    int setSize(int width, int height);

    int setRegion(int index, int width, int height);

    /**
     * Receives the activity result belonging to requestPermission().
     */
    @TargetApi(21)
    int handleResult(int requestId, Intent intent);

    int setName(int type, String name);

    int setUserFlag(long userId, int flag);

    int setUserState(long userId, int state, int level);

    int setUserInfo(long userId, String nickname, String description);

    int setUserDetail(long userId, String company, String title, String phone);

    int setUserEnabled(long userId, boolean isEnabled);

    /**
     * Screen capture permission request. It takes the activity, a result value, the capture size
     * and the audio format.
     */
    @TargetApi(21)
    int requestPermission(Activity activity, int result, int width, int height, int sampleRate, int channelCount);

    int setCameraType(CameraConfig parameter);

    int setMarkParams(MarkParams parameter);

    int setFileName(File file);

    int setRoomName(String name);

    int setServer(String host, int port, String path, int version);

    int setAccount(String token, String number);

    int setEndpoint(String host, String port, String track, int layout);

    /**
     * Applies the full session configuration in one call. The remaining setters change single
     * values.
     */
    int configure(boolean cameraEnabled, String name, int level, boolean audioEnabled, boolean disabled,
                  boolean isKeeper, int service, String fps, long track, ArrayList<Long> interval);

    int setMembers(boolean isKeeper, ArrayList<Long> users, int level);

    long getServerTime();

    /**
     * Frame queue for one user's video stream, selected by videoId.
     */
    FrameQueue getFrameQueue(long userId, byte videoId);

    void removeUser(long userId);

    void updateLayout(long userId, int x, ArrayList<Integer> indexs, int order, int y);

    void setFrameListener(FrameListener listener);

    void setPaused(boolean isPaused);

    boolean setUserTag(long userId, String tag);

    int getQuality();

    int setQuality(int quality);

    int setPosition(int x, int y, int z);

    int clearUser(long userId);

    int setUserType(long userId, byte type);

    int setUserMute(long userId, boolean isMuted);

    int resetMarkParams(MarkParams parameter);

    int setEnabled(boolean isEnabled);

    ArrayList<Integer> getIndexes(int index, int length);

    int getIndex();

    int setIndex(int index);

    int setSpan(int start, int end);

    int adjustRegion(int index, int width, int height);

    int getUserIndex(long userId);

    boolean hasUserType(long userId, byte videoId);

    int getStatus();

    int setStatusCode(int statusCode);

    int setRange(int level, int size);

    int removeUserType(long userId, byte videoId);

    int getCount();

    boolean isUserPresent(long userId);

    int getSize();

    @TargetApi(21)
    int getOrientation();

    int getUserOrder(long userId);

    void reset();

    boolean containsUser(long userId);

    String getDisplayName();

    boolean isUserMuted(long userId);

    AttendeeInfo getAttendee(long userId);

    ArrayList<FileItem> getFiles();

    long getRoomId();

    ArrayList<CameraConfig> getCameras();

    RoomInfo getRoomInfo();

    String getRoomName();

    long getCreateTime();

    int getPeerCount();

    @TargetApi(21)
    int getStreamMode();

    int getLayout();

    int getSeatCount();

    ArrayList<CameraConfig> getCameraConfigs();

    int getPage();

    String getTitle();

    ArrayList<FileItem> getFileList();

    int getVolume();

    void clear();

    ScreenFrameQueue getScreenQueue();
}
