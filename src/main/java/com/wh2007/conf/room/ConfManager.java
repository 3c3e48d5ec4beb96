/*
 * Acts as the single entry point to one conference backend: a static install step sets up the SDK
 * and network monitoring, start() creates and starts a ConfBackend, most public instance methods
 * forward straight to it, and stop() or certain server events tear it down. The backend reference
 * is shared across threads and guarded by the ConfBackend.class monitor, while the listener list
 * has its own ReentrantLock. Package-private notify methods turn each backend event into callbacks
 * to every registered ConfEventCallback, each over a fresh snapshot of the list. Calls must go
 * install(), then getInstance().start(), then the forwarding methods; out of order, those methods
 * throw IllegalStateException. Three notify methods stop the backend before dispatching their own
 * event.
 */
package com.wh2007.conf.room;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;

import com.wh2007.conf.callback.ConfEventCallback;
import com.wh2007.conf.callback.ConfRoomInfo;
import com.wh2007.fileshare.FileItem;
import com.wh2007.hardware.camera.CameraConfig;
import com.wh2007.media.api.FrameListener;
import com.wh2007.media.render.FrameQueue;
import com.wh2007.media.render.VideoPipeline;
import com.wh2007.open.OpenSdk;
import com.wh2007.open.handler.NetworkStateMonitor;
import com.wh2007.scrshare.capture.ScreenFrameQueue;
import com.wh2007.scrshare.mark.MarkMove;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

import app.model.AttendeeInfo;
import app.model.RoomInfo;
import app.model.SubtitleInfo;

/**
 * ConfManager 会议管理器
 * 会议业务的统一入口：负责启动/停止底层会议控制器、转发业务调用并向监听器分发事件
 * 设计模式：线程安全单例模式
 */
public final class ConfManager {
    // 单例：全局唯一实例
    private static volatile ConfManager instance;
    // 底层会议控制器实例
    private volatile ConfRoomInfo backend = null;
    // 事件监听器列表
    private LinkedList<ConfEventCallback> listeners = new LinkedList<>();
    // 监听器列表线程安全锁
    private ReentrantLock listenersLock = new ReentrantLock();

    /**
     * Private, so getInstance() is the only way to obtain the object and at most one exists per
     * class loader.
     */
    private ConfManager() {
    }

    /**
     * 获取会议控制器实例（未启动时抛出异常）
     */
    private ConfRoomInfo getBackend() {
        // Checked before the started state, so calling any forwarding method before install()
        // reports the install message even though the backend is also null.
        checkInstalled();
        // Uses the same monitor as start() and stopBackend(); both hold it while backend.start()
        // or backend.stop() runs, so this call waits for either to finish instead of returning a
        // half-started backend.
        synchronized (ConfBackend.class) {
            // Null means start() has not run since the last stop, whether that stop came from
            // stop() or from a kick-out, conference close or login expiry.
            if (backend == null) {
                throw new IllegalStateException("ConfManager has not been started! " +
                        "pls to call method 'ConfManager.start()' first!");
            }
            // The reference leaves the lock here; the caller's forwarded call itself runs
            // unlocked.
            return backend;
        }
    }

    /**
     * 检查SDK是否初始化
     */
    private void checkInstalled() {
        // Keeps no flag of its own and asks OpenSdk each time, so whatever OpenSdk.isInitialized()
        // reports decides whether start() and every forwarding method may proceed.
        if (!OpenSdk.isInitialized()) {
            throw new IllegalStateException("ConfManager has not been initialed! " +
                    "pls to call method 'ConfManager.install()' first!");
        }
    }

    /**
     * 获取会议管理器单例（双重校验锁）
     */
    public static ConfManager getInstance() {
        // Fast path without locking; the field is volatile, so a thread that sees a non-null value
        // also sees the fully constructed object.
        if (instance == null) {
            synchronized (ConfManager.class) {
                // Checked again under the lock because two threads can both pass the first check;
                // only the first to enter creates the instance, so two concurrent first calls
                // still yield one ConfManager.
                if (instance == null) {
                    instance = new ConfManager();
                }
            }
        }
        return instance;
    }

    /**
     * 复制监听器列表到快照，遍历时不持有锁
     */
    private LinkedList<ConfEventCallback> copyListeners() {
        // The lock is held only while copying. Listener callbacks then run without it, so a
        // callback may call addListener() or removeListener() without blocking or disturbing the
        // list being iterated. Such a change applies from the next event onward. Each dispatch
        // gets its own copy, as events come from several threads (the network's, the screens').
        listenersLock.lock();
        try {
            // A new LinkedList per call, so the clear() each notify method runs afterwards empties
            // only this copy and never the registered listeners.
            return new LinkedList<>(listeners);
        } finally {
            // Unlocking in finally means a failure while copying cannot leave the lock held and
            // block addListener, removeListener and every later dispatch.
            listenersLock.unlock();
        }
    }

    /**
     * 初始化SDK与网络状态监听
     */
    public static void install(final Application application) {
        // Static and independent of getInstance(), so it can run before any ConfManager exists;
        // the messages in checkInstalled() and getBackend() name this method as the required first
        // step.
        OpenSdk.initialize(application);
        NetworkStateMonitor.initialize(application);
    }

    public static void setDebug(boolean isTest) {
        // Static pass-through that needs neither an instance nor a started backend, and skips
        // checkInstalled().
        OpenSdk.setTestMode(isTest);
    }

    public static void setLogEnabled(boolean debug) {
        // The boolean is passed unchanged to OpenSdk.setDebugMode; like setDebug it does no
        // install or started check.
        OpenSdk.setDebugMode(debug);
    }

    /**
     * 停止底层会议控制器并通知监听器
     */
    private void stopBackend(boolean isServerClosed) {
        // 检验核心依赖是否初始化
        checkInstalled();
        // 获取会议控制器的同步锁
        synchronized (ConfBackend.class) {
            // 检查底层控制器是否存在
            if (backend != null) {
                // stop() runs while the monitor is held, so a concurrent start() cannot create a
                // replacement backend until this one has finished stopping.
                backend.stop();
                // 强制回收底层业务控制器
                backend = null;
            }
        }
        // 遍历获取快照，逐个通知监听器会议已停止
        LinkedList<ConfEventCallback> list = copyListeners();
        // Listeners are notified after the lock is released, so a callback may call start() again.
        // The notification is sent even when no backend was running, so onMuteChanged can arrive
        // for a conference that was already stopped.
        for (ConfEventCallback listener : list) {
            // isServerClosed is false when reached through stop() and true through
            // notifyKickedOut, notifyConfClosed and notifyLoginExpired, which lets a listener tell
            // a local stop from a server-driven one.
            listener.onMuteChanged(isServerClosed);
        }
        // 清空列表
        list.clear();
    }

    /**
     * Package-private, so only code in com.wh2007.conf.room can fire this event; it forwards to
     * onRoomDeleted with no arguments.
     */
    void notifyServiceDisconnected() {
        LinkedList<ConfEventCallback> list = copyListeners();
        // If a listener throws, the listeners after it in the snapshot miss this event and the
        // exception propagates to whichever thread called the notify method; the same holds for
        // every dispatch loop here.
        for (ConfEventCallback listener : list) {
            listener.onRoomDeleted();
        }
        // Clears only the local snapshot; the registered list is untouched.
        list.clear();
    }

    /**
     * Maps to onMeetingStart, passing no arguments, over the same copy, loop and clear shape as
     * the other dispatchers.
     */
    void notifyGroupMessage() {
        LinkedList<ConfEventCallback> list = copyListeners();
        for (ConfEventCallback listener : list) {
            listener.onMeetingStart();
        }
        list.clear();
    }

    /**
     * Maps to onAppReady with no arguments; no backend state is read or changed, so it works
     * whether or not start() has run.
     */
    void notifyServiceStartFailed() {
        LinkedList<ConfEventCallback> list = copyListeners();
        for (ConfEventCallback listener : list) {
            listener.onAppReady();
        }
        list.clear();
    }

    /**
     * Maps to onRoomReset; like the other plain dispatchers it does not check install or started
     * state.
     */
    void notifyPrivateMessage() {
        LinkedList<ConfEventCallback> list = copyListeners();
        for (ConfEventCallback listener : list) {
            listener.onRoomReset();
        }
        list.clear();
    }

    /**
     * Maps to onMeetingEnd; it does not stop the backend, unlike the three notify methods that
     * call stopBackend(true).
     */
    void notifyMessageSent() {
        LinkedList<ConfEventCallback> list = copyListeners();
        for (ConfEventCallback listener : list) {
            listener.onMeetingEnd();
        }
        list.clear();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void startCapture() {
        // Throws IllegalStateException before reaching the backend when install() or start() has
        // not run.
        getBackend().startCapture();
    }

    public void stopCapture() {
        getBackend().stopCapture();
    }

    /**
     * Returns nothing; whatever the backend does with the state stays inside it.
     */
    public void getCaptureState() {
        getBackend().getCaptureState();
    }

    public void getHistory() {
        getBackend().getHistory();
    }

    public void pauseCapture() {
        getBackend().pauseCapture();
    }

    /**
     * 启动会议控制器，需先调用install
     */
    public void start() {
        // Fails fast with IllegalStateException when OpenSdk is not initialized, before any
        // backend is created.
        checkInstalled();
        // Unlocked volatile read: once a backend exists, start() returns at once, so calling it
        // twice leaves the first backend running and creates no second one.
        if (backend == null) {
            synchronized (ConfBackend.class) {
                // Rechecked under the monitor since two threads may both see null above; the
                // second to enter finds the backend set by the first and does nothing.
                if (backend == null) {
                    // 创建会议控制器实例并启动
                    backend = new ConfBackend();
                    // Runs while the monitor is held, so getBackend() on other threads blocks
                    // until start() returns rather than handing out the backend before it is
                    // started.
                    backend.start();
                }
            }
        }
    }

    /**
     * 会议停止
     */
    public void stop() {
        // After stop(), the next start() creates a new ConfBackend rather than restarting the old
        // one, because stopBackend() drops the reference.
        stopBackend(false);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void startRecord() {
        // Same started requirement as every forwarder; the @TargetApi annotations on the recording
        // methods do not gate anything at runtime.
        getBackend().startRecord();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public int getRecordState() {
        // The int comes straight from the backend; this class gives it no meaning.
        return getBackend().getRecordState();
    }

    public void stopRecord() {
        getBackend().stopRecord();
    }

    public int getDuration() {
        return getBackend().getDuration();
    }

    /**
     * The backend's result is returned as is; no lookup or caching happens in this class.
     */
    public AttendeeInfo getAttendee(long uid) {
        return getBackend().getAttendee(uid);
    }

    /**
     * Needs a started backend, so it cannot be used to ask about an attendee after stop():
     * getBackend() throws first.
     */
    public boolean hasAttendee(long uid) {
        return getBackend().hasAttendee(uid);
    }

    /**
     * Returns the backend's list reference directly; this class makes no copy of it.
     */
    public ArrayList<FileItem> getFileList(){
        return getBackend().getFileList();
    }

    public ArrayList<FileItem> getFileListAll(){
        return getBackend().getFileListAll();
    }
    /**
     * getSize, getTotal, getUsed and the getters that follow are plain pass-throughs that add only
     * the install and started checks.
     */
    public long getSize(){
        return getBackend().getSize();
    }
    public long getTotal(){
        return getBackend().getTotal();
    }
    public long getUsed(){
        return getBackend().getUsed();
    }
    public String getName(){
        return getBackend().getName();
    }
    public RoomInfo getItem(){
        return getBackend().getItem();
    }

    public long getPosition (){
        return getBackend().getPosition();
    }
    /**
     * pause() and resume() forward separately; this class keeps no paused flag, so their pairing
     * is left to the backend.
     */
    public void pause(){
        getBackend().pause();
    }

    /**
     * Returns the ScreenFrameQueue object the backend provides, without wrapping it.
     */
    public ScreenFrameQueue getStatus(){
        return getBackend().getStatus();
    }
    public long getCurrentTime(){
        return getBackend().getCurrentTime();
    }
    public void resume(){
        getBackend().resume();
    }

    public String getPath() {
        return getBackend().getPath();
    }

    public String getTitle(){
        return getBackend().getTitle();
    }
    public int getCount() {
        return getBackend().getCount();
    }

    public HashMap<Long, String> getMap() {
        return getBackend().getMap();
    }

    /**
     * Throws IllegalStateException instead of returning false when start() has not run, so it
     * cannot be used to probe whether a backend exists.
     */
    public boolean isRunning() {
        return getBackend().isRunning();
    }

    /**
     * Forwards release() but keeps the reference, so getBackend() still returns the same backend
     * afterwards; only stopBackend() clears it.
     */
    public void release() {
        getBackend().release();
    }

    /**
     * Maps to onRoomExit; the backend keeps running, unlike a kick-out.
     */
    void notifySelfOffline() {
        LinkedList<ConfEventCallback> list = copyListeners();
        for (ConfEventCallback listener : list) {
            listener.onRoomExit();
        }
        list.clear();
    }

    public static void setLoadLevel(int loadLevel) {
        // The int is narrowed to short with no range check, so values outside -32768..32767 wrap:
        // 40000 becomes 40000 - 65536 = -25536. Static and with no install check.
        VideoPipeline.setLoadLevel((short) loadLevel);
    }

    /**
     * Single-line forwarders like this one and configure() behave exactly as the multi-line ones:
     * install and started checks, then the backend call.
     */
    public boolean isKeyPresent(long session) {return getBackend().isKeyPresent(session);}

    /**
     * All four arguments reach the backend unchecked.
     */
    public void configure(String host,String user,String key,int mode){getBackend().configure(host,user,key,mode);}

    public int getAdapterIndex(long session) {
        return getBackend().getAdapterIndex(session);
    }

    /**
     * The byte type is forwarded without validation, unlike setSlot and setMode, which run
     * CameraConfig checks first.
     */
    public int countKey(long session, byte type) {
        return getBackend().countKey(session,type);
    }

    public void setFlag(long session, byte type) {
        getBackend().setFlag(session,type);
    }
    public boolean hasDecoder(long session) {return getBackend().hasDecoder(session);}

    /**
     * Maps to onUserChanged with the same status and userId.
     */
    void notifyUserJoined(short status, long userId) {
        LinkedList<ConfEventCallback> list = copyListeners();
        for (ConfEventCallback listener : list) {
            listener.onUserChanged(status, userId);
        }
        list.clear();
    }

    /**
     * 先停止会议控制器，再通知监听器
     */
    void notifyKickedOut(short status, long userId) {
        // The backend is stopped before listeners learn of the kick-out. Each listener gets
        // onMuteChanged(true) first and onCountDeleted second, and any backend call made from
        // onCountDeleted throws IllegalStateException.
        stopBackend(true);
        // A fresh snapshot is taken after stopBackend(true) has dispatched its own, so a listener
        // that removed itself inside onMuteChanged does not receive onCountDeleted.
        LinkedList<ConfEventCallback> list = copyListeners();
        for (ConfEventCallback listener : list) {
            listener.onCountDeleted(status, userId);
        }
        list.clear();
    }

    /**
     * Maps to onOperationStart with the userId.
     */
    void notifyUserOnline(long userId) {
        LinkedList<ConfEventCallback> list = copyListeners();
        for (ConfEventCallback listener : list) {
            listener.onOperationStart(userId);
        }
        list.clear();
    }

    /**
     * Maps to onUserOut with the userId; no attendee state is updated in this class.
     */
    void notifyUserOffline(long userId) {
        LinkedList<ConfEventCallback> list = copyListeners();
        for (ConfEventCallback listener : list) {
            listener.onUserOut(userId);
        }
        list.clear();
    }

    /**
     * Maps to onTimeUpdated with the userId.
     */
    void notifyUserInfoChanged(long userId) {
        LinkedList<ConfEventCallback> list = copyListeners();
        for (ConfEventCallback listener : list) {
            listener.onTimeUpdated(userId);
        }
        list.clear();
    }

    /**
     * Maps to onOperationDone with the userId.
     */
    void notifyHandRaised(long userId) {
        LinkedList<ConfEventCallback> list = copyListeners();
        for (ConfEventCallback listener : list) {
            listener.onOperationDone(userId);
        }
        list.clear();
    }

    public int getKeyCount(long session){
        return getBackend().getKeyCount(session);
    }
    public int getSlot(int camera,int mode) {
        return getBackend().getSlot(camera,mode);
    }
    public void setSlot(int adapter, int camera) {
        // getBackend() runs before the camera check, so an unstarted manager reports
        // IllegalStateException even when camera is also invalid.
        ConfRoomInfo backend = getBackend();
        // Validation sits between the started check and the forward, so the backend is called only
        // after CameraConfig.checkCameraType returns normally.
        CameraConfig.checkCameraType(camera);
        backend.setSlot(adapter, camera);
    }
    public ArrayList<CameraConfig> getCameras(){
        return getBackend().getCameras();
    }
    /**
     * host, port, name and mode all reach the backend unchecked; no port range test is done here.
     */
    public void configureServer(String host, int port, String name,int mode){getBackend().configureServer(host,port,name,mode);}

    public int getIndex(long session, int adapter){return getBackend().getIndex(session,adapter);}

    public int getCode(int adapter){return getBackend().getCode(adapter);}

    /**
     * Returns the backend's int result; nothing in this class records the enabled state.
     */
    public int setEnabled(boolean enabled){return getBackend().setEnabled(enabled);}

    public ArrayList<AttendeeInfo> getRoomList(){return getBackend().getRoomList();}

    /**
     * Maps to onPrivilegeChanged with slot and value in the same order.
     */
    void notifyCameraOpened(int slot, int value) {
        LinkedList<ConfEventCallback> list = copyListeners();
        for (ConfEventCallback listener : list) {
            listener.onPrivilegeChanged(slot, value);
        }
        list.clear();
    }

    /**
     * taskId goes to the backend unchecked; no local task list is kept.
     */
    public void removeFile(long taskId) {
        getBackend().removeFile(taskId);
    }

    /**
     * Maps to onUserDeleted; the backend is left running.
     */
    void notifyUserLeft(short status, long userId) {
        LinkedList<ConfEventCallback> list = copyListeners();
        for (ConfEventCallback listener : list) {
            listener.onUserDeleted(status, userId);
        }
        list.clear();
    }

    public int getIdByName(String name){
        return getBackend().getIdByName(name);
    }


    public boolean checkKey(long session,byte type){
        return getBackend().checkKey(session,type);
    }

    /**
     * reset() and clear() forward to different backend methods, and neither touches this class's
     * listeners or backend reference.
     */
    public void reset(){
        getBackend().reset();
    }
    public void clearItem(int id){
        getBackend().clearItem(id);
    }

    /**
     * Maps to onMicStateChanged with status first, then userId.
     */
    void notifySpeakerChanged(short status, long userId) {
        LinkedList<ConfEventCallback> list = copyListeners();
        for (ConfEventCallback listener : list) {
            listener.onMicStateChanged(status, userId);
        }
        list.clear();
    }

    /**
     * Maps to onUserLeft with the userId.
     */
    void notifyHandDown(long userId) {
        LinkedList<ConfEventCallback> list = copyListeners();
        for (ConfEventCallback listener : list) {
            listener.onUserLeft(userId);
        }
        list.clear();
    }

    /**
     * Maps to onTextChanged with slot and value.
     */
    void notifyCameraClosed(int slot, int value) {
        LinkedList<ConfEventCallback> list = copyListeners();
        for (ConfEventCallback listener : list) {
            listener.onTextChanged(slot, value);
        }
        list.clear();
    }

    void notifyCameraError(int slot, int value) {
        LinkedList<ConfEventCallback> list = copyListeners();
        for (ConfEventCallback listener : list) {
            listener.onRecordingChanged(slot, value);
        }
        list.clear();
    }

    /**
     * Maps to onScreenShareChanged with slot and value.
     */
    void notifyEncoderStarted(int slot, int value) {
        LinkedList<ConfEventCallback> list = copyListeners();
        for (ConfEventCallback listener : list) {
            listener.onScreenShareChanged(slot, value);
        }
        list.clear();
    }

    void notifyEncoderStopped(int slot, int value) {
        LinkedList<ConfEventCallback> list = copyListeners();
        for (ConfEventCallback listener : list) {
            listener.onMediaSwitch(slot, value);
        }
        list.clear();
    }

    void notifySpeakRequested(long userId) {
        LinkedList<ConfEventCallback> list = copyListeners();
        for (ConfEventCallback listener : list) {
            listener.onServerTime(userId);
        }
        list.clear();
    }

    public int getStateCode(int slot){
        return getBackend().getStateCode(slot);
    }

    public int getSlotCount(int slot){return getBackend().getSlotCount(slot);}

    public void setActive(boolean active){getBackend().setActive(active);}

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void pauseAll(){getBackend().pauseAll();}

    /**
     * Maps to onLayoutChanged with slot and value.
     */
    void notifyDecoderStarted(int slot, int value) {
        LinkedList<ConfEventCallback> list = copyListeners();
        for (ConfEventCallback listener : list) {
            listener.onLayoutChanged(slot, value);
        }
        list.clear();
    }

    public void setName(int slot, String name){getBackend().setName(slot, name);}
    public void setTitle(String title,String id){getBackend().setTitle(title,id);}
    public int getRoomState(long id, boolean lock) {return getBackend().getRoomState(id, lock);}
    public int setMode(int slot, int cameraType , int resolution) {
        // Order of failure: not installed or not started first, then checkCameraType on
        // cameraType, then checkResolution on resolution; only after all three does the backend
        // see the call.
        ConfRoomInfo backend = getBackend();
        CameraConfig.checkCameraType(cameraType);
        CameraConfig.checkResolution(resolution);
        return backend.setMode(slot, cameraType, resolution);
    }

    void notifyDecoderStopped(int slot, int value) {
        LinkedList<ConfEventCallback> list = copyListeners();
        for (ConfEventCallback listener : list) {
            listener.onStateChanged(slot, value);
        }
        list.clear();
    }

    void notifyVideoSizeChanged(int slot, int value) {
        LinkedList<ConfEventCallback> list = copyListeners();
        for (ConfEventCallback listener : list) {
            listener.onScreenChanged(slot, value);
        }
        list.clear();
    }

    public ArrayList<CameraConfig> getCameraConfigs(){return getBackend().getCameraConfigs();}

    /**
     * Maps to onVideoChanged with slot and value.
     */
    void notifyFrameRateChanged(int slot, int value) {
        LinkedList<ConfEventCallback> list = copyListeners();
        for (ConfEventCallback listener : list) {
            listener.onVideoChanged(slot, value);
        }
        list.clear();
    }

    /**
     * pools is handed over by reference; this method neither copies it nor checks it for null.
     */
    public int getSessionCount(boolean pause, ArrayList<Long> pools , int mode){
        return getBackend().getSessionCount(pause,pools,mode);
    }

    public void setMarkInfo(MarkMove info) {
        getBackend().setMarkInfo(info);
    }

    void notifyResolutionChanged(int slot, int width, int height) {
        LinkedList<ConfEventCallback> list = copyListeners();
        for (ConfEventCallback listener : list) {
            // slot is narrowed to short for onCameraChanged, so a slot of 70000 would arrive as
            // 70000 - 65536 = 4464; width and height pass through as ints.
            listener.onCameraChanged((short) slot, width, height);
        }
        list.clear();
    }

    void notifyUserRemoved(long userId) {
        LinkedList<ConfEventCallback> list = copyListeners();
        for (ConfEventCallback listener : list) {
            listener.onRoomClosed(userId);
        }
        list.clear();
    }

    public boolean checkName(long num,String name){
        return getBackend().checkName(num,name);
    }

    public int getModeCode(int slot,int camera,int mode){
        // After the started check, mode is checked with checkDataAngle and camera with
        // checkCameraType, in that order, before the backend call.
        ConfRoomInfo backend = getBackend();
        CameraConfig.checkDataAngle(mode);
        CameraConfig.checkCameraType(camera);
        return backend.getModeCode(slot,camera,mode);
    }

    /**
     * Maps to onRoomNotice with status and userId.
     */
    void notifyHostChanged(short status, long userId) {
        LinkedList<ConfEventCallback> list = copyListeners();
        for (ConfEventCallback listener : list) {
            listener.onRoomNotice(status, userId);
        }
        list.clear();
    }

    public int getFrameCount(long session,boolean enabled){
        return getBackend().getFrameCount(session,enabled);
    }

    void notifyJoinResult(short status) {
        LinkedList<ConfEventCallback> list = copyListeners();
        for (ConfEventCallback listener : list) {
            // Maps to sendLoginResult with the status; no backend state changes here.
            listener.sendLoginResult(status);
        }
        list.clear();
    }

    void notifyVideoOpened(short status, long userId) {
        LinkedList<ConfEventCallback> list = copyListeners();
        for (ConfEventCallback listener : list) {
            listener.onRoomReady(status, userId);
        }
        list.clear();
    }

    public int getRoomCount(long id, String pwd,String title){
        return getBackend().getRoomCount(id,pwd,title);
    }

    public ArrayList<Integer> getIds(int port,int state){
        ConfRoomInfo backend = getBackend();
        // The state argument, not port, goes through checkCameraType before the backend call.
        CameraConfig.checkCameraType(state);
        return backend.getIds(port,state);
    }

    /**
     * 先停止会议控制器，再通知监听器
     */
    void notifyConfClosed(short status) {
        // Closing the conference follows the same order as a kick-out: the backend is stopped and
        // onMuteChanged(true) is sent before onBanned.
        stopBackend(true);
        // Snapshot taken after the stop notification, so any listener changes made in
        // onMuteChanged already apply to onBanned.
        LinkedList<ConfEventCallback> list = copyListeners();
        for (ConfEventCallback listener : list) {
            listener.onBanned(status);
        }
        list.clear();
    }

    public int loadFile(File file){
        return getBackend().loadFile(file);
    }

    void notifyVideoClosed(short status, long userId) {
        LinkedList<ConfEventCallback> list = copyListeners();
        for (ConfEventCallback listener : list) {
            listener.onMediaRemoved(status, userId);
        }
        list.clear();
    }

    /**
     * 从回调列表中移除某个指定回调
     */
    public void removeListener(ConfEventCallback listener) {
        listenersLock.lock();   // 获取锁
        try {
            // Returns early when the list is null; otherwise LinkedList.remove drops only the
            // first entry equal to the listener and does nothing when it is absent.
            if (listeners == null) return;
            // 从集合中移除该回调对象
            listeners.remove(listener);
        } finally {
            listenersLock.unlock();
        }
    }

    void notifyBitrateChanged(int slot, int value) {
        LinkedList<ConfEventCallback> list = copyListeners();
        for (ConfEventCallback listener : list) {
            listener.onResetRight(slot, value);
        }
        list.clear();
    }

    public int getTaskCount(long id,String name,String value,String extra){
        return getBackend().getTaskCount(id,name,value,extra);
    }

    /**
     * Maps to onDstOperationResult with status, fromId and toId in order.
     */
    void notifyHostTransferred(short status, long fromId, long toId) {
        LinkedList<ConfEventCallback> list = copyListeners();
        for (ConfEventCallback listener : list) {
            listener.onDstOperationResult(status, fromId, toId);
        }
        list.clear();
    }

    /**
     * Returns the backend's FrameQueue for the session and type unchanged.
     */
    public FrameQueue getFrameQueue(long session,byte type){
        return getBackend().getFrameQueue(session,type);
    }

    void notifyVideoSwitched(short status, long fromId, long toId) {
        LinkedList<ConfEventCallback> list = copyListeners();
        for (ConfEventCallback listener : list) {
            listener.onTransferResult(status, fromId, toId);
        }
        list.clear();
    }

    public int getKeyIndex(long session){
        return getBackend().getKeyIndex(session);
    }

    /**
     * Maps to onUserEvent with status and userId.
     */
    void notifyAudioOpened(short status, long userId) {
        LinkedList<ConfEventCallback> list = copyListeners();
        for (ConfEventCallback listener : list) {
            listener.onUserEvent(status, userId);
        }
        list.clear();
    }

    void notifyPreviewStarted(int slot, int value) {
        LinkedList<ConfEventCallback> list = copyListeners();
        for (ConfEventCallback listener : list) {
            listener.onMicChanged(slot, value);
        }
        list.clear();
    }

    /**
     * Frame listeners live in the backend, separate from the ConfEventCallback list this class
     * manages.
     */
    public void addFrameListener(FrameListener listener) {
        getBackend().addFrameListener(listener);
    }

    void notifyPreviewStopped(int slot, int value) {
        LinkedList<ConfEventCallback> list = copyListeners();
        for (ConfEventCallback listener : list) {
            listener.onChatChanged(slot, value);
        }
        list.clear();
    }

    /**
     * Clears the backend's listeners only; ConfEventCallback listeners registered through
     * addListener() stay in place.
     */
    public void clearListeners() {
        getBackend().clearListeners();
    }

    /**
     * Maps to onVideoModeChanged with status, width and height.
     */
    void notifyScreenSizeChanged(short status, int width, int height) {
        LinkedList<ConfEventCallback> list = copyListeners();
        for (ConfEventCallback listener : list) {
            listener.onVideoModeChanged(status, width, height);
        }
        list.clear();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void startActivity(Activity activity,int width,int height,int density,int type,int count){
        // The Activity check runs before getBackend(), so a null or finishing Activity gives
        // IllegalArgumentException even when the manager is not started; the int arguments are not
        // checked.
        if(activity==null||activity.isFinishing()){throw new IllegalArgumentException("Activity Unavailable!");}
        getBackend().startActivity(activity,width,height,density,type,count);
    }

    /**
     * 先停止会议控制器，再通知监听器
     */
    void notifyLoginExpired(short status) {
        // An expired login also stops the backend first, so listeners receive onMuteChanged(true)
        // before onPasswordUpdated.
        stopBackend(true);
        // The snapshot for onPasswordUpdated is taken only after the stop notification completes.
        LinkedList<ConfEventCallback> list = copyListeners();
        for (ConfEventCallback listener : list) {
            listener.onPasswordUpdated(status);
        }
        list.clear();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onActivityResult(int code,Intent intent){getBackend().onActivityResult(code,intent);}

    public void updateMarkInfo(MarkMove info) {
        getBackend().updateMarkInfo(info);
    }

    public int startSession(boolean enabled,String name,int type,boolean firstOption,boolean secondOption,boolean thirdOption,int level,String extra,long targetId,ArrayList<Long> userIds){
        // The ten arguments go to the backend in the same order; userIds is passed by reference
        // without a copy.
        return getBackend().startSession(enabled,name,type,firstOption,secondOption,thirdOption,level,extra,targetId,userIds);
    }

    void notifyVideoParamChanged(short status, long session, int width, int height) {
        LinkedList<ConfEventCallback> list = copyListeners();
        for (ConfEventCallback listener : list) {
            listener.onAudioStateResult(status, session, width, height);
        }
        list.clear();
    }

    /**
     * roomIds is passed by reference; startIndex and checkIndex are not range-checked here.
     */
    public void setRoomIds(long id,int room,ArrayList<Integer>roomIds,int startIndex, int checkIndex){ getBackend().setRoomIds(id,room,roomIds,startIndex,checkIndex);}

    public int getRoomIndex(long id,int startIndex, int checkIndex) {
        return getBackend().getRoomIndex(id,startIndex,checkIndex);
    }

    /**
     * Maps to onDstGranted; videoEnable passes straight through and no per-session state is kept
     * in this class.
     */
    void notifyVideoStateChanged(short status, long session, long ssrc, boolean videoEnable) {
        LinkedList<ConfEventCallback> list = copyListeners();
        for (ConfEventCallback listener : list) {
            listener.onDstGranted(status, session, ssrc, videoEnable);
        }
        list.clear();
    }

    public int addCamera(CameraConfig info) {
        ConfRoomInfo backend = getBackend();
        // The started check runs first, so passing null info to an unstarted manager reports
        // IllegalStateException rather than the null-argument message.
        if (info == null) {
            throw new IllegalArgumentException("The CameraInfo can't be null !");
        }
        return backend.addCamera(info);
    }

    void notifyTextMessage(short status, long session, long ssrc, String text) {
        LinkedList<ConfEventCallback> list = copyListeners();
        for (ConfEventCallback listener : list) {
            listener.onFileResult(status, session, ssrc, text);
        }
        list.clear();
    }

    public int getCameraSlot(int state,int angle,int mode) {
        ConfRoomInfo backend = getBackend();
        // checkFps is applied to mode and checkCameraType to angle, after the started check; state
        // goes through unchecked.
        CameraConfig.checkFps(mode);
        CameraConfig.checkCameraType(angle);
        return backend.getCameraSlot(state,angle,mode);
    }

    void notifyDeviceStateChanged(short status, long session, byte selectIndex) {
        LinkedList<ConfEventCallback> list = copyListeners();
        for (ConfEventCallback listener : list) {
            listener.onIndexSet(status, session, selectIndex);
        }
        list.clear();
    }

    public int getCameraIndex(int flags,int angle) {
        ConfRoomInfo backend = getBackend();
        // Only angle is validated; flags is passed straight through.
        CameraConfig.checkCameraType(angle);
        return backend.getCameraIndex(flags,angle);
    }

    /**
     * 添加事件监听器
     */
    public void addListener(ConfEventCallback listener) {
        // No duplicate check: adding the same listener twice makes it receive every event twice,
        // and one removeListener() call then removes only one of the two entries.
        listenersLock.lock();   // 获取锁
        try {
            // 若监听器列表未初始化，先创建集合
            if (listeners == null) {
                // Recreates the list if it is null, so the add below always has a list to go into.
                listeners = new LinkedList<>();
            }
            // 将监听器添加到集合中
            listeners.add(listener);
        } finally {
            listenersLock.unlock();
        }
    }

    /**
     * Maps to onSpeakerChanged with status, fromId and toId.
     */
    void notifySpeakerSwitched(short status, long fromId, long toId) {
        LinkedList<ConfEventCallback> list = copyListeners();
        for (ConfEventCallback listener : list) {
            listener.onSpeakerChanged(status, fromId, toId);
        }
        list.clear();
    }

    void notifyNicknameChanged(long userId, String nickname) {
        LinkedList<ConfEventCallback> list = copyListeners();
        for (ConfEventCallback listener : list) {
            listener.onMsgReceived(userId, nickname);
        }
        list.clear();
    }

    /**
     * The three shorts pass to onConnectionChanged in the order type, level, slot.
     */
    void notifyNetworkQuality(short type, short level, short slot) {
        LinkedList<ConfEventCallback> list = copyListeners();
        for (ConfEventCallback listener : list) {
            listener.onConnectionChanged(type, level, slot);
        }
        list.clear();
    }

    void notifyUserMuted(long id, boolean enable) {
        LinkedList<ConfEventCallback> list = copyListeners();
        for (ConfEventCallback listener : list) {
            listener.onGrantChanged(id, enable);
        }
        list.clear();
    }

    /**
     * Maps to onRequestFail; it does not stop the backend.
     */
    void notifyLeaveResult(short status) {
        LinkedList<ConfEventCallback> list = copyListeners();
        for (ConfEventCallback listener : list) {
            listener.onRequestFail(status);
        }
        list.clear();
    }

    void notifyConfLockChanged(boolean enable) {
        LinkedList<ConfEventCallback> list = copyListeners();
        for (ConfEventCallback listener : list) {
            listener.onPrivilegeToggle(enable);
        }
        list.clear();
    }

    /**
     * Maps to onSwitchResult with status, both ids and the name.
     */
    void notifyNameChanged(short status, long fromId, long toId, String name) {
        LinkedList<ConfEventCallback> list1 = copyListeners();
        for (ConfEventCallback listener : list1) {
            listener.onSwitchResult(status, fromId, toId, name);
        }
        list1.clear();
    }

    void notifyUserReplaced(long oldId, long newId) {
        LinkedList<ConfEventCallback> list1 = copyListeners();
        for (ConfEventCallback listener : list1) {
            listener.onUserLeaved(oldId, newId);
        }
        list1.clear();
    }

    void notifyUserInvited(short status, long fromId, long toId) {
        LinkedList<ConfEventCallback> list1 = copyListeners();
        for (ConfEventCallback listener : list1) {
            listener.onCancelResult(status, fromId, toId);
        }
        list1.clear();
    }

    void notifyServerMessage(short status, String message) {
        LinkedList<ConfEventCallback> list1 = copyListeners();
        for (ConfEventCallback listener : list1) {
            listener.onMessage(status, message);
        }
        list1.clear();
    }

    void notifyAudioClosed(short status, long userId) {
        LinkedList<ConfEventCallback> list1 = copyListeners();
        for (ConfEventCallback listener : list1) {
            listener.onMediaChanged(status, userId);
        }
        list1.clear();
    }

    /**
     * Both lists are passed to every listener by reference, so all listeners in the snapshot see
     * the same list objects.
     */
    void notifyFileListReceived(short status, ArrayList<FileItem> directoryList, ArrayList<FileItem> fileList) {
        LinkedList<ConfEventCallback> list1 = copyListeners();
        for (ConfEventCallback listener : list1) {
            listener.onFileList(status, directoryList, fileList);
        }
        list1.clear();
    }

    /**
     * Maps to onModeChanged with status, current and total; no progress ratio is computed here.
     */
    void notifyFileProgress(short status, int current, int total) {
        LinkedList<ConfEventCallback> list1 = copyListeners();
        for (ConfEventCallback listener : list1) {
            listener.onModeChanged(status, current, total);
        }
        list1.clear();
    }

    /**
     * Maps to onUserIdChanged with fileId and userId.
     */
    void notifyFileShared(int fileId, long userId) {
        LinkedList<ConfEventCallback> list1 = copyListeners();
        for (ConfEventCallback listener : list1) {
            listener.onUserIdChanged(fileId, userId);
        }
        list1.clear();
    }

    void notifyDataInfoReceived(short status, SubtitleInfo dataInfo) {
        LinkedList<ConfEventCallback> list1 = copyListeners();
        for (ConfEventCallback listener : list1) {
            listener.onStatusInfo(status, dataInfo);
        }
        list1.clear();
    }

    void notifyUserRemarkChanged(short status, long userId, String remark) {
        LinkedList<ConfEventCallback> list1 = copyListeners();
        for (ConfEventCallback listener : list1) {
            listener.onNameChanged(status, userId, remark);
        }
        list1.clear();
    }

    void notifyUserRightChanged(short status, long userId, int right, int value) {
        LinkedList<ConfEventCallback> list1 = copyListeners();
        for (ConfEventCallback listener : list1) {
            listener.onUserStateChanged(status, userId, right, value);
        }
        list1.clear();
    }

    void notifyAudioStateChanged(short status, long session, long ssrc, boolean flag) {
        LinkedList<ConfEventCallback> list1 = copyListeners();
        for (ConfEventCallback listener : list1) {
            listener.onGrantResult(status, session, ssrc, flag);
        }
        list1.clear();
    }

    void notifyUserRoleChanged(short status, long userId, byte role) {
        LinkedList<ConfEventCallback> list1 = copyListeners();
        for (ConfEventCallback listener : list1) {
            listener.onBroadcastIndex(status, userId, role);
        }
        list1.clear();
    }

    void notifyChatMessage(long fromId, long toId, String message) {
        LinkedList<ConfEventCallback> list1 = copyListeners();
        for (ConfEventCallback listener : list1) {
            listener.onInvitedOut(fromId, toId, message);
        }
        list1.clear();
    }

    void notifyUserRequest(long fromId, long toId, int type) {
        LinkedList<ConfEventCallback> list1 = copyListeners();
        for (ConfEventCallback listener : list1) {
            listener.onTalkInfo(fromId, toId, type);
        }
        list1.clear();
    }

    void notifyRemoteControl(long fromId, long toId, int type, int value) {
        LinkedList<ConfEventCallback> list1 = copyListeners();
        for (ConfEventCallback listener : list1) {
            listener.onTypeValueChanged(fromId, toId, type, value);
        }
        list1.clear();
    }

    void notifyMediaRequest(long fromId, long toId, byte mediaType, int width, int height) {
        LinkedList<ConfEventCallback> list1 = copyListeners();
        for (ConfEventCallback listener : list1) {
            listener.onVideoParams(fromId, toId, mediaType, width, height);
        }
        list1.clear();
    }

    /**
     * All ten values reach onChatMessageReceived in the order they arrive.
     */
    void notifySessionStarted(long id, long targetId, boolean enabled, String name, int type, boolean firstOption, boolean secondOption, boolean thirdOption, int level, String extra) {
        LinkedList<ConfEventCallback> list1 = copyListeners();
        for (ConfEventCallback listener : list1) {
            listener.onChatMessageReceived(id, targetId, enabled, name, type, firstOption, secondOption, thirdOption, level, extra);
        }
        list1.clear();
    }

    void notifyFileReceived(long fromId, long toId, String fileName, int current, int total) {
        LinkedList<ConfEventCallback> list1 = copyListeners();
        for (ConfEventCallback listener : list1) {
            listener.onCountDownInvite(fromId, toId, fileName, current, total);
        }
        list1.clear();
    }

    void notifyRecordStateChanged(boolean flag) {
        LinkedList<ConfEventCallback> list1 = copyListeners();
        for (ConfEventCallback listener : list1) {
            listener.onAllowChanged(flag);
        }
        list1.clear();
    }

    void notifyUserStateChanged(long userId, int state) {
        LinkedList<ConfEventCallback> list1 = copyListeners();
        for (ConfEventCallback listener : list1) {
            listener.onUserMoved(userId, state);
        }
        list1.clear();
    }

    /**
     * Maps to onErrorCode with the raw code; no code is interpreted or acted on here, and the
     * backend keeps running.
     */
    void notifyErrorCode(short code) {
        LinkedList<ConfEventCallback> list1 = copyListeners();
        for (ConfEventCallback listener : list1) {
            listener.onErrorCode(code);
        }
        list1.clear();
    }

    /**
     * The same MarkMove object goes to every listener in the snapshot.
     */
    void notifyMarkReceived(long userId, MarkMove info) {
        LinkedList<ConfEventCallback> list1 = copyListeners();
        for (ConfEventCallback listener : list1) {
            listener.onMarkMove(userId, info);
        }
        list1.clear();
    }

    /**
     * The same AttendeeInfo object reaches every listener, with no copy made.
     */
    void notifyRoomInfoUpdated(long userId, AttendeeInfo info) {
        LinkedList<ConfEventCallback> list1 = copyListeners();
        for (ConfEventCallback listener : list1) {
            listener.onAttendeeInfo(userId, info);
        }
        list1.clear();
    }

    void notifyFileStateChanged(int fileId, long userId, String fileName, boolean finished) {
        LinkedList<ConfEventCallback> list1 = copyListeners();
        for (ConfEventCallback listener : list1) {
            listener.onCancelInvite(fileId, userId, fileName, finished);
        }
        list1.clear();
    }

    void notifyRoomAdded(short status, int index, long roomId, AttendeeInfo info) {
        LinkedList<ConfEventCallback> list1 = copyListeners();
        for (ConfEventCallback listener : list1) {
            listener.onRoomUserInfo(status, index, roomId, info);
        }
        list1.clear();
    }

    void notifyRoomUpdated(short status, long roomId, AttendeeInfo info) {
        LinkedList<ConfEventCallback> list1 = copyListeners();
        for (ConfEventCallback listener : list1) {
            listener.onUserInfo(status, roomId, info);
        }
        list1.clear();
    }

    /**
     * The items list is shared by reference with every listener.
     */
    void notifyRoomItemsReceived(short status, int index, ArrayList<RoomInfo> items) {
        LinkedList<ConfEventCallback> list1 = copyListeners();
        for (ConfEventCallback listener : list1) {
            listener.onRoomsLoaded(status, index, items);
        }
        list1.clear();
    }

    void notifyRoomItemChanged(short status, int index, long roomId, RoomInfo item) {
        LinkedList<ConfEventCallback> list1 = copyListeners();
        for (ConfEventCallback listener : list1) {
            listener.onRoomInfo(status, index, roomId, item);
        }
        list1.clear();
    }

    /**
     * Maps to onNowNameChanged with title and id.
     */
    void notifyTitleChanged(String title, String id) {
        LinkedList<ConfEventCallback> list1 = copyListeners();
        for (ConfEventCallback listener : list1) {
            listener.onNowNameChanged(title, id);
        }
        list1.clear();
    }

    /**
     * current and total are longs passed to onTalkStart as is; no ratio is computed.
     */
    void notifyTransferProgress(long current, long total) {
        LinkedList<ConfEventCallback> list1 = copyListeners();
        for (ConfEventCallback listener : list1) {
            listener.onTalkStart(current, total);
        }
        list1.clear();
    }

    /**
     * The operations below are the screens' calls that had no counterpart under another name;
     * like the ones above, each needs a started backend.
     */
    public boolean isMuted(long uid) {
        // Result comes straight from the backend; uid is not checked against any attendee list in
        // this class.
        return getBackend().isMuted(uid);
    }

    public boolean hasRequest(long uid) {
        return getBackend().hasRequest(uid);
    }

    public boolean isFileDownloaded(long fileId) {
        return getBackend().isFileDownloaded(fileId);
    }

    public void setSharerId(long uid) {
        getBackend().setSharerId(uid);
    }

    /**
     * The flag is forwarded only; this class keeps no marking state of its own.
     */
    public void setMarking(boolean marking) {
        getBackend().setMarking(marking);
    }

    /**
     * requestMark and stopMark take no arguments and keep no local state, so calling stopMark
     * without a prior requestMark is left to the backend to handle.
     */
    public void requestMark() {
        getBackend().requestMark();
    }

    public void stopMark() {
        getBackend().stopMark();
    }

    public void clear() {
        getBackend().clear();
    }

    /**
     * Returns the backend's int result unchanged.
     */
    public int cancelJoinRoom() {
        return getBackend().cancelJoinRoom();
    }
}
