/*
 * Declares the room-side operations a conference backend exposes: lifecycle calls, the two login
 * routes, screen capture and recording, attendee and file-share lookups, per-user video key and
 * frame-queue access, camera configuration, chat sessions and screen marking. It holds no state
 * itself; behaviour and any call order it needs live in the implementing class.
 */
package com.wh2007.conf.callback;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;

import com.wh2007.fileshare.FileItem;
import com.wh2007.hardware.camera.CameraConfig;
import com.wh2007.media.api.FrameListener;
import com.wh2007.media.render.FrameQueue;
import com.wh2007.scrshare.capture.ScreenFrameQueue;
import com.wh2007.scrshare.mark.MarkMove;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import app.model.AttendeeInfo;
import app.model.RoomInfo;

/**
 * 房间接口
 * The conference backend as ConfManager calls it, one method per ConfManager operation under the
 * same name. ConfBackend implements it; what each name does is written there.
 */
public interface ConfRoomInfo {
    void start();

    void stop();

    /** Login by account: user, password, server host and port. */
    void configure(String user, String password, String host, int port);

    /** Login by invite code: nickname, code, server host and port. */
    void configureServer(String nickname, int code, String host, int port);

    @TargetApi(21)
    void startCapture();

    void stopCapture();

    void getCaptureState();

    void getHistory();

    void pauseCapture();

    @TargetApi(21)
    void startRecord();

    @TargetApi(21)
    int getRecordState();

    void stopRecord();

    int getDuration();

    /**
     * getAttendee and hasAttendee take the same long user id; hasAttendee answers presence as a
     * plain boolean rather than through the returned AttendeeInfo.
     */
    AttendeeInfo getAttendee(long userId);

    boolean hasAttendee(long userId);

    ArrayList<FileItem> getFileList();

    ArrayList<FileItem> getFileListAll();

    long getSize();

    long getTotal();

    long getUsed();

    String getName();

    RoomInfo getItem();

    long getPosition();

    void pause();

    ScreenFrameQueue getStatus();

    long getCurrentTime();

    void resume();

    String getPath();

    String getTitle();

    int getCount();

    HashMap<Long, String> getMap();

    boolean isRunning();

    void release();

    boolean isKeyPresent(long userId);

    int getAdapterIndex(long userId);

    /**
     * countKey, setFlag, checkKey and getFrameQueue all address a stream by the same pair of long
     * user id and byte index.
     */
    int countKey(long userId, byte index);

    void setFlag(long userId, byte index);

    boolean hasDecoder(long userId);

    int getKeyCount(long userId);

    int getSlot(int cameraId, int state);

    void setSlot(int cameraId, int cameraType);

    ArrayList<CameraConfig> getCameras();

    int getIndex(long key, int state);

    int getCode(int device);

    /**
     * Returns an int status rather than void, as do cancelJoinRoom and most setters that take
     * camera settings.
     */
    int setEnabled(boolean enabled);

    ArrayList<AttendeeInfo> getRoomList();

    void removeFile(long fileId);

    int getIdByName(String password);

    boolean checkKey(long userId, byte index);

    void reset();

    void clearItem(int value);

    int getStateCode(int roomType);

    int getSlotCount(int delay);

    void setActive(boolean active);

    @TargetApi(21)
    void pauseAll();

    void setName(int roomId, String password);

    void setTitle(String dir, String name);

    int getRoomState(long userId, boolean chair);

    int setMode(int cameraId, int cameraType, int resolution);

    ArrayList<CameraConfig> getCameraConfigs();

    int getSessionCount(boolean agree, ArrayList<Long> userIds, int mode);

    void setMarkInfo(MarkMove info);

    boolean checkName(long userId, String right);

    int getModeCode(int cameraId, int cameraType, int angle);

    int getFrameCount(long fileId, boolean localToo);

    int getRoomCount(long fileId, String dir, String name);

    ArrayList<Integer> getIds(int cameraId, int cameraType);

    int loadFile(File file);

    int getTaskCount(long userId, String account, String nickname, String password);

    FrameQueue getFrameQueue(long userId, byte index);

    int getKeyIndex(long userId);

    void addFrameListener(FrameListener listener);

    void clearListeners();

    /**
     * Takes a request code plus capture width, height, density and type; onActivityResult below
     * receives a code and Intent, the pair Android hands back from an Activity result.
     */
    @TargetApi(21)
    void startActivity(Activity activity, int requestCode, int width, int height, int density, int type);

    @TargetApi(21)
    void onActivityResult(int code, Intent intent);

    void updateMarkInfo(MarkMove info);

    /**
     * Ten positional arguments, with three adjacent style booleans after the font size; only their
     * order ties each value to its meaning.
     */
    int startSession(boolean isPrivate, String fontName, int fontSize, boolean bold, boolean italic,
                     boolean underline, int color, String text, long targetId, ArrayList<Long> userIds);

    /**
     * Takes one resolution as an int and a list of resolutions alongside fps and facing, all for
     * the same user id.
     */
    void setRoomIds(long userId, int resolution, ArrayList<Integer> resolutions, int fps, int facing);

    int getRoomIndex(long userId, int type, int value);

    int addCamera(CameraConfig config);

    int getCameraSlot(int cameraId, int cameraType, int fps);

    int getCameraIndex(int cameraId, int cameraType);

    // Operations the screens call that ConfManager had under no other name.

    boolean isMuted(long userId);

    boolean hasRequest(long userId);

    boolean isFileDownloaded(long fileId);

    void setSharerId(long userId);

    void setMarking(boolean marking);

    void requestMark();

    void stopMark();

    void clear();

    int cancelJoinRoom();
}
