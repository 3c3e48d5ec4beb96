/*
 * Runs camera control on a dedicated worker thread: public calls pack their arguments into
 * Messages with codes 101 to 110 and post them to a CameraHandler whose Looper lives on that
 * thread, so devices are opened, closed and reconfigured there in arrival order. setCallback must
 * succeed first, because it starts the thread that creates the handler; until then, and after
 * release, every posting method returns -4424. The CameraWorker keeps the list of open
 * CameraController objects plus per-camera rotation, mirror, throttle and listener maps keyed by
 * UsbCameraManager.keyString, each guarded by its own lock. Preview frames come back through
 * onPreviewFrame, where they are validated, rotated and optionally mirrored into pooled I420
 * buffers, then handed to the CameraHost callback or to a FrameCache. A start stays pending until
 * five frames arrive from that camera or an error ends it, and only one start may be pending at a
 * time.
 */
package com.wh2007.hardware.camera;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bumptech.glide.q.g;
import com.wh2007.base.a.CameraReporter;
import com.wh2007.base.b.DataPool;
import com.wh2007.base.main.MainThreadRunner;
import com.wh2007.base.pool.ThreadPool;
import com.wh2007.base.widget.WHSurfaceView;
import com.wh2007.hardware.camera2.BitmapCallback;
import com.wh2007.hardware.camera2.CameraController;
import com.wh2007.hardware.camera2.CameraListener;
import com.wh2007.hardware.camera2.CameraStateListener;
import com.wh2007.hardware.camera2.PreviewCallback;
import com.wh2007.include.size.BaseModel;
import com.wh2007.include.packet.FrameHeader;
import com.wh2007.include.packet.MediaFrame;
import com.wh2007.media.stream.ImageConvert;
import com.wh2007.open.OpenSdk;
import com.wh2007.open.handler.AngleDetector;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/* 摄像头管理对外接口实现 */
public class CameraManager2 extends BaseModel implements CameraListener {
    /**
     * Shared by the handler thread and by direct callers such as getSupportedSizes and
     * getCameraRotation, which read its device list under deviceLock without going through
     * messages.
     */
    private final CameraWorker worker;

    /**
     * Set only by the worker thread once its Looper is prepared, and cleared by release; always
     * read through getHandler under handlerLock.
     */
    private CameraHandler         handler;

    /**
     * The single registered listener; setCallback refuses a second one until release clears it.
     * The worker casts it to CameraHost when reporting, so it must be one.
     */
    private CameraStateListener   callback;
    private ReentrantLock         handlerLock;
    private ReentrantLock         callbackLock;

    /**
     * Dispatches worker commands on the worker thread's Looper. It holds the worker weakly and
     * ignores every message once that reference is gone or has been cleared by code 101.
     */
    private static class CameraHandler extends Handler {
        WeakReference<CameraWorker> workerRef;

        CameraHandler(CameraWorker worker ) {
            workerRef = new WeakReference<>(worker);
        }

        CameraHandler(CameraWorker worker, Looper looper) {
            super(looper);
            workerRef = new WeakReference<>(worker);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            CameraWorker worker = workerRef.get();
            if (worker == null) return;
            // Codes: 101 shutdown, 102 and 110 start with or without the frame pool, 103 close one
            // camera, 104 close all, 105 resolution, fps and rotation, 106 display surface, 107
            // capture, 108 stop preview, 109 start timeout.
            switch (msg.what) {
                // Shutdown order matters: devices are closed before queued messages are dropped,
                // then the weak reference is cleared so any later message is ignored, and quitting
                // the Looper lets Looper.loop in CameraWorker.run return so the thread ends.
                case 101:
                    worker.stopAll();
                    removeCallbacksAndMessages(null);
                    workerRef.clear();
                    getLooper().quit(); // ends the worker's thread
                    break;
                case 102:
                    worker.startCameraTask((CameraConfig) msg.obj, true);
                    break;
                case 103:
                    int closeId = bundle.getInt("camera_id");
                    int closeType = bundle.getInt("camera_type");
                    // If the camera being closed is the one whose start is pending, the pending
                    // state is reset and its 109 timeout dropped, so no error is reported later
                    // for a camera that is already closed.
                    boolean currently = worker.previewing && worker.currentCameraId == closeId && worker.currentCameraType == closeType;
                    if (currently) {
                        worker.previewing = false;
                        worker.currentCameraId = -1;
                        worker.currentCameraType = -1;
                        worker.frameCount = -1;
                        removeMessages(109);
                    }
                    worker.stopCamera(closeId, closeType);
                    break;
                case 104:
                    worker.stopAll();
                    break;
                case 105:
                    int id = bundle.getInt("camera_id");
                    int type = bundle.getInt("camera_type");
                    int size = bundle.getInt("camera_size");
                    int fps = bundle.getInt("camera_fps");
                    int rotate = bundle.getInt("camera_preview_rotate");
                    // Parameter changes for a camera whose start is still pending are dropped, not
                    // deferred; the caller already got 0 from setCameraParams.
                    if (worker.previewing && worker.currentCameraId == id && worker.currentCameraType == type) {
                        g.b("CameraCore", "this camera is starting now!");
                        return;
                    }
                    // findRunningCamera walks cameraDevices, so every caller holds deviceLock; the
                    // finally releases it even if select throws.
                    worker.deviceLock.lock();
                    try {
                        CameraController connect = worker.findRunningCamera(id, type);
                        if (connect == null) {
                            g.b("CameraCore", "camera with id: " + id + " type: " + type + " unopened");
                        }else {
                            connect.select(size, fps, rotate);
                        }
                    } finally {
                        worker.deviceLock.unlock();
                    }
                    break;
                case 106:
                    int id1 = bundle.getInt("camera_id");
                    int type1 = bundle.getInt("camera_type");
                    WHSurfaceView holder = (WHSurfaceView) msg.obj;
                    // Same pending-start guard as code 105; the surface is neither applied nor
                    // retried.
                    if (worker.previewing && worker.currentCameraId == id1 && worker.currentCameraType == type1) {
                        g.b("CameraCore", "this camera is starting now!");
                        return;
                    }
                    worker.deviceLock.lock();
                    try {
                        CameraController connect = worker.findRunningCamera(id1, type1);
                        if (connect == null) {
                            g.b("CameraCore", "camera with id: " + id1 + " type: " + type1 + " unopened");
                        } else {
                            connect.setDisplay(holder);
                        }
                    } finally {
                        worker.deviceLock.unlock();
                    }
                    break;
                case 107:
                    int id2 = bundle.getInt("camera_id");
                    int type2 = bundle.getInt("camera_type");
                    worker.deviceLock.lock();
                    try {
                        CameraController connect = worker.findRunningCamera(id2, type2);
                        if (connect == null) {
                            g.b("CameraCore", "camera with id: " + id2 + " type: " + type2 + " unopened");
                        } else {
                            connect.startCapture();
                        }
                    } finally {
                        worker.deviceLock.unlock();
                    }
                    break;
                case 108:
                    int id3 = bundle.getInt("camera_id");
                    int type3 = bundle.getInt("camera_type");
                    worker.deviceLock.lock();
                    try {
                        CameraController connect = worker.findRunningCamera(id3, type3);
                        if (connect == null) {
                            g.b("CameraCore", "camera with id: " + id3 + " type: " + type3 + " unopened");
                        } else {
                            connect.stopPreview();
                        }
                    } finally {
                        worker.deviceLock.unlock();
                    }
                    break;
                // Delayed start timeout posted by scheduleReopen; code -1 is non-zero, so
                // onCameraError also stops the camera.
                case 109:
                    int errId = bundle.getInt("camera_id");
                    int errType = bundle.getInt("camera_type");
                    worker.onCameraError(-1, errId, errType);
                    break;
                case 110:
                    worker.startCameraTask((CameraConfig) msg.obj, false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Converts the latest I420 frame of one camera into an ARGB Bitmap and delivers it on the main
     * thread. setFrame and run share inputData and frameReady under frameLock, so each stored
     * frame is converted at most once and a newer setFrame overwrites one not yet converted.
     */
    private class PreviewBitmapTask implements Runnable {
        ReentrantLock frameLock;
        boolean       needsRedraw;
        BitmapCallback              listener;

        /**
         * left and top are passed to onBitmap, and run also passes them to clearCaches as the
         * camera id and type.
         */
        int left, top;
        int width, height;

        byte[] inputData;
        byte[] argbData;
        boolean frameReady;

        CameraManager2 owner;

        /**
         * Copies the frame so the caller's pooled buffer can be reused; the copy buffer is
         * reallocated only when the frame length changes.
         */
        void setFrame(int w, int h, byte[] frame) {
            frameLock.lock();
            try {
                width = w;
                height = h;
                if (inputData == null || frame.length != inputData.length) {
                    inputData = new byte[frame.length];
                }
                System.arraycopy(frame, 0, inputData, 0, frame.length);
                frameReady = true;
            } finally {
                frameLock.unlock();
            }
        }

        @Override
        public void run() {
            frameLock.lock();
            try {
                if (frameReady && width > 0 && height > 0) {
                    // ARGB_8888 needs four bytes per pixel: 640x480 gives 307200 << 2 = 1228800
                    // bytes.
                    int len = (width * height) << 2;
                    if (argbData == null || len != argbData.length) {
                        argbData = new byte[len];
                    }
                    ImageConvert.I420ToARGB(inputData, argbData, width, height);
                    // The pixels are copied into a new Bitmap captured by the posted Runnable, so
                    // the reused argbData can be overwritten by the next run without affecting a
                    // bitmap still waiting for the main thread.
                    final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(argbData));
                    MainThreadRunner.post(new Runnable() {
                        @Override
                        public void run() {
                            BitmapCallback callback;
                            // listener is re-read on the main thread under frameLock, so a
                            // listener cleared after conversion receives no bitmap.
                            frameLock.lock();
                            try {
                                callback = listener;
                            } finally {
                                frameLock.unlock();
                            }
                            if (callback == null) {
                                return;
                            }
                            callback.onBitmap(left, top, bitmap);
                        }
                    });
                    frameReady = false;
                    // When a redraw is flagged, the throttle entries for this key are dropped
                    // after posting, including this task's own frameTasks entry.
                    if (needsRedraw) {
                        owner.worker.clearCaches(left, top);
                    }
                }
            } finally {
                frameLock.unlock();
            }
        }
    }

    /**
     * Owns the open devices and per-camera settings. Its run method hosts the handler thread, and
     * it is registered on each controller via setPreviewCallback to receive frames and events.
     */
    class CameraWorker implements Runnable, PreviewCallback {
        /**
         * previewing, currentCameraId, currentCameraType and frameCount describe the single
         * pending start: set in startCameraTask, advanced by onPreviewFrame, and reset to false
         * and -1 by onCameraError or by a close of that camera.
         */
        boolean previewing;
        int currentCameraId;
        int currentCameraType;
        int frameCount;

        // 0 执行显示角度  1需要重绘
        int[] rotationState;

        /**
         * Chooses Camera2VideoStream over CameraStream for type 0; the constructor below is only
         * called with false in this class.
         */
        boolean                            camera2;
        /**
         * FrameCache receivers for starts made without the pool; onPreviewFrame delivers to the
         * first one matching the camera.
         */
        LinkedList<FrameCache> pendingListeners;
        LinkedList<CameraController>       cameraDevices;
        /**
         * frameTasks, frameIntervals and lastFrameTimes throttle bitmap previews per camera key
         * and are guarded together by taskLock.
         */
        Map<String, PreviewBitmapTask> frameTasks;
        Map<String, Long>              frameIntervals;
        Map<String, Long>              lastFrameTimes;
        Map<String, Integer>           rotations;
        /**
         * Last combined rotation seen per camera, used to detect orientation changes; read and
         * written without a lock.
         */
        Map<String, Integer>           lastOrientations;
        Map<String, Boolean>           mirrored;

        /**
         * Each lock guards one group of state. All are reentrant, which removeCamera and the error
         * paths inside startCameraTask rely on when they take a lock they already hold.
         */
        ReentrantLock listenerLock;
        ReentrantLock deviceLock;
        ReentrantLock rotationLock;
        ReentrantLock taskLock;
        ReentrantLock mirrorLock;

        CameraWorker(boolean isDefaultCamera) {
            previewing = false;
            currentCameraId = -1;
            currentCameraType = -1;
            frameCount = 0;

            rotationState = new int[2];

            camera2 = isDefaultCamera;
            pendingListeners = new LinkedList<>();
            cameraDevices = new LinkedList<>();
            frameTasks = new HashMap<>();
            frameIntervals = new HashMap<>();
            lastFrameTimes = new HashMap<>();

            rotations = new HashMap<>();
            lastOrientations = new HashMap<>();
            mirrored = new HashMap<>();

            listenerLock = new ReentrantLock();
            deviceLock = new ReentrantLock();
            rotationLock = new ReentrantLock();
            taskLock = new ReentrantLock();
            mirrorLock = new ReentrantLock();
        }

        /**
         * Defaults to false when no mirror flag was stored for the camera.
         */
        private boolean isMirrored(int cameraId, int cameraType) {
            boolean m_mirror = false;
            String key = UsbCameraManager.keyString(cameraId, cameraType);
            mirrorLock.lock();
            try {
                Boolean temp = mirrored.get(key);
                if (temp != null) {
                    m_mirror = temp;
                }
            } finally {
                mirrorLock.unlock();
            }
            return m_mirror;
        }

        /**
         * Builds a snapshot from a controller. The value of getFps() is used as the camera id and
         * getCameraId() as the type, the same pairing that findCamera's removeCamera call and
         * countCamerasOfType use; the stored rotation and mirror flag are added. Returns null for
         * a null device.
         */
        CameraConfig toCameraInfo(CameraController device) {
            if (device == null) {
                return null;
            }
            CameraConfig camera = new CameraConfig();
            camera.cameraId = device.getFps();
            camera.cameraType = device.getCameraId();

            camera.facing = device.getWidth();
            camera.fps = device.getStatus();
            camera.resolution = device.getHeight();
            camera.pageRotation = device.getPixelFormat();

            int angle = getRotation(device.getFps(), device.getCameraId());
            camera.dataAngle = angle;
            camera.mirror = isMirrored(device.getFps(), device.getCameraId());

            return camera;
        }

        /**
         * Keeps the last device matching the id and type, and closes, unregisters and forgets
         * every other one, so a start with autoRetry also shuts other open cameras. Null entries
         * are pruned. The caller must hold deviceLock.
         */
        CameraController findCamera(int cameraId, int cameraType) {
            CameraController back = null;
            Iterator<CameraController> iterator = cameraDevices.iterator();
            while (iterator.hasNext()) {
                CameraController device = iterator.next();
                if (device == null) {
                    iterator.remove();
                    continue;
                }
                if (device.isSupported(cameraId, cameraType)) {
                    back = device;
                } else {
                    device.close();
                    device.setPreviewCallback(null);
                    iterator.remove();
                    removeCamera(device.getFps(), device.getCameraId());
                }
            }
            return back;
        }

        /**
         * Returns the first matching device without changing the list, or null when none match;
         * callers hold deviceLock.
         */
        CameraController findRunningCamera(int cameraId, int cameraType) {
            CameraController back = null;
            for (CameraController device : cameraDevices) {
                if (device.isSupported(cameraId, cameraType)) {
                    back = device;
                    break;
                }
            }
            return back;
        }

        /**
         * Counts devices whose getCameraId() equals the type; startCameraTask uses it to allow at
         * most one camera2 or one USB camera at a time.
         */
        int countCamerasOfType(int cameraType) {
            int count = 0;
            for (CameraController device : cameraDevices) {
                if (device.getCameraId() == cameraType)  count++;
            }
            return count;
        }

        /**
         * Drops the bitmap task and its throttle state; later frames for the camera find no task
         * and skip the bitmap path.
         */
        void clearCaches(int cameraId, int cameraType) {
            String key = UsbCameraManager.keyString(cameraId, cameraType);
            taskLock.lock();
            try {
                frameTasks.remove(key);
                frameIntervals.remove(key);
                lastFrameTimes.remove(key);
            } finally {
                taskLock.unlock();
            }
        }

        /**
         * Ends the pending start and reports the code to the callback. onPreviewFrame passes 0
         * after five frames, which leaves the camera running; any non-zero code also closes it via
         * stopCamera. The pending 109 timeout is cancelled in both cases.
         */
        void onCameraError(int code, int id, int type) {
            previewing = false;
            currentCameraId = -1;
            currentCameraType = -1;
            frameCount = -1;
            if (code != 0) {
                stopCamera(id, type);
            }

            Handler mHandler = getHandler();
            if (mHandler != null) {
                mHandler.removeMessages(109);
            }

            reportStatus(code, id, type);
        }

        /**
         * Skips silently when no callback is registered; the cast requires the listener to be a
         * CameraHost.
         */
        private void reportStatus(int code, int id, int type) {
            CameraStateListener callback = getCallback();
            if (callback == null) {
                return;
            }
            ((CameraHost) callback).sendDeviceStatus(code, id, type);
        }

        /**
         * Arms a 5000 ms timeout: unless onCameraError or a close of the pending camera removes
         * message 109 first, the handler later reports -1 and stops the camera. Without a handler
         * the failure is reported at once with -4424.
         */
        public void scheduleReopen(int id, int type) {
            Handler mHandler = getHandler();
            if (mHandler == null) {
                onCameraError(-4424, id, type);
                return;
            }
            Bundle data = new Bundle();
            data.putInt("camera_id", id);
            data.putInt("camera_type", type);
            Message message = mHandler.obtainMessage();
            message.what = 109;
            message.setData(data);
            mHandler.sendMessageDelayed(message, 5000);
        }

        /**
         * Removes every FrameCache for the camera, plus any null entries.
         */
        void removeListeners(int cameraId, int cameraType) {
            listenerLock.lock();
            try {
                Iterator<FrameCache> iterator = pendingListeners.iterator();
                while (iterator.hasNext()) {
                    FrameCache livingListener = iterator.next();
                    if (livingListener == null) {
                        iterator.remove();
                    } else if (livingListener.matches(cameraId, cameraType)) {
                        iterator.remove();
                    }
                }
            } finally {
                listenerLock.unlock();
            }
        }

        /**
         * Forgets all per-camera state (throttle entries, mirror flag, rotation, last orientation
         * and FrameCache receivers) but does not close the device.
         */
        void removeCamera(int cameraId, int cameraType) {
            String key = UsbCameraManager.keyString(cameraId, cameraType);

            clearCaches(cameraId, cameraType);
            mirrorLock.lock();
            try {
                mirrored.remove(key);
            } finally {
                mirrorLock.unlock();
            }

            rotationLock.lock();
            try {
                rotations.remove(key);
            } finally {
                rotationLock.unlock();
            }
            lastOrientations.remove(key);

            listenerLock.lock();
            try {
                removeListeners(cameraId, cameraType);
            } finally {
                listenerLock.unlock();
            }
        }

        /**
         * On a fresh thread there is no Looper, so it prepares one, publishes a handler bound to
         * it and blocks in Looper.loop until code 101 quits it. On a thread that already has a
         * Looper it only creates the handler and returns.
         */
        @Override
        public void run() {
            // 如果当前Looper为null, 则初始化Looper实例
            Looper looper = Looper.myLooper();
            if (looper == null) {
                Looper.prepare();
                handlerLock.lock();
                try {
                    handler = new CameraHandler(this);
                } finally {
                    handlerLock.unlock();
                }
                Looper.loop();
            } else {
                handlerLock.lock();
                try {
                    handler = new CameraHandler(this, looper);
                } finally {
                    handlerLock.unlock();
                }
            }
        }

        /**
         * Returns the user-set display rotation for the camera, or 0 when none was stored.
         */
        int getRotation(int cameraId, int cameraType) {
            int back = 0;
            String key = UsbCameraManager.keyString(cameraId, cameraType);
            rotationLock.lock();
            try {
                Integer temp = rotations.get(key);
                if (temp != null) back = temp;
            } finally {
                rotationLock.unlock();
            }
            return back;
        }

        /**
         * Stores the rotation only if the camera is open, otherwise returns -4425. The value is
         * not validated here; onPreviewFrame adds it to the sensor angle for each frame.
         */
        int setDisplayRotation(int cameraId, int cameraType, int rotation) {
            deviceLock.lock();
            try {
                CameraController device = findRunningCamera(cameraId, cameraType);
                if (device == null) {
                    return -4425;
                }
            } finally {
                deviceLock.unlock();
            }
            String key = UsbCameraManager.keyString(cameraId, cameraType);
            rotationLock.lock();
            try {
                rotations.put(key, rotation);
            } finally {
                rotationLock.unlock();
            }
            return 0;
        }

        /**
         * Snapshots all open devices under deviceLock; returns an empty list when none are open.
         */
        ArrayList<CameraConfig> getCameraInfos() {
            CameraConfig camera;
            ArrayList<CameraConfig> cameras = new ArrayList<>();
            deviceLock.lock();
            try {
                for (CameraController device : cameraDevices) {
                    if (device == null) {
                        continue;
                    }
                    camera = toCameraInfo(device);
                    cameras.add(camera);
                }
            } finally {
                deviceLock.unlock();
            }
            return cameras;
        }

        public void onPreviewSizeChange(int id, int type) {
        }

        /**
         * While a start is pending, the event ends it as an error (code 0 leaves the camera open);
         * otherwise it is forwarded to the callback as device info.
         */
        public void notifyEvent(int code, int id, int type) {
            if (previewing) {
                onCameraError(code, id, type);
            } else {
                CameraStateListener callback = getCallback();
                if (callback == null){
                    return;
                }
                ((CameraHost) callback).sendDeviceInfo(code, id, type);
            }
        }

        /**
         * Handles one preview frame: it counts toward the pending start, validates size and
         * format, rotates into a pooled I420 buffer, optionally mirrors, offers the result to the
         * throttled bitmap task, then hands the buffer to the callback in pool mode or to the
         * camera's FrameCache. The raw buffer goes back through feedRawData when the frame fails
         * the rate or size test and after conversion; the per-format checks return without it.
         */
        public void onPreviewFrame(int cameraId, int cameraType,
                                   int facing, int orientation,
                                   int type, byte[] I420, ByteBuffer Ys, ByteBuffer Us, ByteBuffer Vs,
                                   int size, final int frameW, final int frameH,  int frameRate, boolean keyFrame,
                                   boolean needPool) {
            // The fifth frame from the camera whose start is pending completes the start via
            // onCameraError with code 0.
            if (previewing && cameraId == currentCameraId && cameraType == currentCameraType) {
                frameCount++;
                if (frameCount >= 5) {
                    onCameraError(0, cameraId, cameraType);
                }
            }

            // Frame rates outside 10 to 30 inclusive, or a non-positive size or dimension, drop
            // the frame, but the input buffer is still recycled.
            boolean validFps = frameRate >= 10 && frameRate <= 30;
            if (size <= 0 || frameW <= 0 || frameH <= 0 || !validFps) {
                feedRawData(I420, cameraId, cameraType);
                return;
            }
            // Packed formats must match the exact byte count: RGB565 and type 6 use two bytes per
            // pixel (640x480 gives 614400), and the 4:2:0 formats use 1.5 (640x480 gives 460800).
            // Plane-buffer types 4 and 5 only need their planes; type 4 falls through so that it
            // also requires Y and V.
            int dataLen = -1;
            switch (type) {
                case 0: // RGB565
                    if (I420 == null) return;
                    dataLen = (frameW * frameH) << 1;
                    if (size != dataLen) return;
                    break;
                case 1: // NV21
                case 2: // YV12
                case 3: // I420
                    if (I420 == null) return;
                    dataLen = (frameW * frameH * 3) >> 1;
                    if (size != dataLen) return;
                    break;
                case 4: // I420 分平面缓冲
                    if (Us == null) return;
                case 5: // NV21 分平面缓冲
                    if (Ys == null || Vs == null) return;
                    break;
                case 6:
                    if (Ys == null) return;
                    dataLen = (frameW * frameH) << 1;
                    if (size != dataLen) return;
                    break;
                default:
                    return;
            }

            // rotationState[1] flags a redraw; it is set when this camera has no stored
            // orientation or when the combined angle changed.
            rotationState[0] = 0;
            rotationState[1] = 0;
            // 用户设置角度叠加由传感器方向与屏幕方向换算出的角度
            int rotateAngle = 0, win = 0;
            // The combined angle is the user rotation plus a sensor term: for facing 0,
            // (orientation - display + 360) % 360; for facing 1, (orientation + display) % 360;
            // otherwise 0. Example: user 90, facing 0, sensor 90, display 0 gives (90 + 90) % 360
            // = 180; facing 1, sensor 270, display 90, user 0 gives 0.
            int displayRotation = AngleDetector.getAngle();
            rotationState[0] = getRotation(cameraId, cameraType);
            String key = UsbCameraManager.keyString(cameraId, cameraType);

            Integer temp = lastOrientations.get(key);
            if (temp == null) {
                rotationState[1] = 1;
                temp = displayRotation;
            }

            if (facing == 0) {
                rotateAngle = (orientation - displayRotation + 360) % 360;
                rotationState[0] = (rotationState[0] + rotateAngle) % 360;
            } else if (facing == 1) {
                rotateAngle = (orientation + displayRotation) % 360;
                rotationState[0] = (rotationState[0] + rotateAngle) % 360;
            } else {
                rotationState[0] = (rotationState[0] + win) % 360;
            }

            // temp is unboxed here, so this compares angle values. When no orientation was stored,
            // temp holds displayRotation, but the redraw flag is already set.
            if (temp != rotationState[0]) {
                rotationState[1] = 1;
            }
            if (rotationState[1] == 1) {
                lastOrientations.put(key, rotationState[0]);
            }

            // A quarter turn swaps the output dimensions: 640x480 at 90 or 270 becomes 480x640,
            // and these swapped sizes go to the converters and the consumers.
            int realW = frameW;
            int realH = frameH;
            if (rotationState[0] == 90 || rotationState[0] == 270) {
                realW = frameH;
                realH = frameW;
            }

            byte[] newI420 = null;
            // Consumers are told to redraw on an orientation change or a key frame.
            boolean redraw = rotationState[1] == 1 || keyFrame;
            // Pool mode and FrameCache mode draw from different DataPool keys; each buffer
            // acquired here is released under the same key unless ownership passes to pushFrame or
            // addFrame.
            String poolKey = needPool
                    ? "pool_key_camera_data_" + UsbCameraManager.keyString(cameraId, cameraType)
                    : "pool_key_data_draw_" + UsbCameraManager.packKey(cameraId, cameraType);
            newI420 = DataPool.getInstance().acquire(poolKey, size);
            boolean effective = true;
            // Each supported format is converted and rotated into I420 in one step. A type with no
            // branch here, including 6, which passed the size check, is logged and reported, and
            // its buffer released.
            switch (type) {
                case 3:
                    ImageConvert.I420Rotate(I420, newI420, realW, realH, rotationState[0]);
                    break;
                case 4:
                    ImageConvert.I420BufferCopyRotate(Ys, Us, Vs, realW, realH, newI420, rotationState[0]);
                    break;
                case 5:
                    ImageConvert.NV21BufferToI420Rotate(Ys, Vs, newI420, realW, realH, rotationState[0]);
                    break;
                case 1:
                    ImageConvert.NV21ToI420Rotate(I420, newI420, realW, realH, rotationState[0]);
                    break;
                case 0:
                    ImageConvert.RGB565ToI420Rotate(I420, realW, realH, newI420, rotationState[0]);
                    break;
                case 2:
                    ImageConvert.YV12ToI420Rotate(I420, newI420, realW, realH, rotationState[0]);
                    break;
                default:
                    g.b("CameraCore", "Unknown data type, please check it out!");
                    CameraReporter.report("camera", "Unknown data type, this must be an unsupported device!");
                    if (newI420 != null) {
                        DataPool.getInstance().release(poolKey, newI420);
                    }
                    newI420 = null;
            }

            // The raw input is recycled only after the conversion above has read it.
            feedRawData(I420, cameraId, cameraType);
            if (newI420 == null) {
                return;
            }

            // Mirroring uses a second pooled buffer and releases the rotated one, so one buffer
            // per frame leaves this method.
            if (isMirrored(cameraId, cameraType)) {
                byte[] mirrorI420 = DataPool.getInstance().acquire(poolKey, size);
                ImageConvert.I420Mirror(newI420, mirrorI420, realW, realH);
                DataPool.getInstance().release(poolKey, newI420);
                if (mirrorI420 == null) return;
                newI420 = mirrorI420;
            }

            final int width = realW, height = realH;

            // 镜像后的数据用于预览显示
            final byte[] data = newI420;

            // The bitmap task gets a copy at most once per interval: with interval 100, last time
            // 1000 and now 1080 the frame is skipped; at 1100 it runs and lastFrameTimes becomes
            // 1100. With no task for the key, nothing happens.
            String cacheKey = UsbCameraManager.keyString(cameraId, cameraType);
            taskLock.lock();
            try {
                PreviewBitmapTask cache = frameTasks.get(cacheKey);
                if (cache != null) {
                    Long temp2 = frameIntervals.get(cacheKey);
                    long interval = temp2 == null ? 0 : temp2;
                    long now = System.currentTimeMillis();
                    Long temp3 = lastFrameTimes.get(cacheKey);
                    long lastTime = temp3 == null ? now : temp3;
                    if ((now - lastTime) >= interval) {
                        cache.setFrame(width, height, data);
                        ThreadPool.execute(cache);
                        lastFrameTimes.put(cacheKey, now);
                    }
                }
            } finally {
                taskLock.unlock();
            }
            // 处理后的数据交给回调或帧缓存
            if (needPool) {
                // In pool mode the CameraHost takes the buffer through pushFrame; with no callback
                // it goes straight back to the pool.
                CameraStateListener callback = getCallback();
                if (callback != null) {
                    ((CameraHost) callback).pushFrame(cameraId, cameraType, newI420, newI420.length, width, height, redraw, frameRate);
                } else {
                    DataPool.getInstance().release(poolKey, newI420);
                }
            } else {
                // Otherwise the first FrameCache for the camera receives a MediaFrame whose header
                // carries the width in sequence, the height in flags and the byte size in
                // timestamp; with no receiver the buffer is released.
                FrameCache find = null;
                listenerLock.lock();
                try {
                    Iterator<FrameCache> iterator = pendingListeners.iterator();
                    while (iterator.hasNext()) {
                        FrameCache livingListener = iterator.next();
                        if (!livingListener.matches(cameraId, cameraType)) {
                            continue;
                        }
                        find = livingListener;
                        break;
                    }
                } finally {
                    listenerLock.unlock();
                }
                if (find != null) {
                    FrameHeader header = new FrameHeader();
                    header.frameType = 3;
                    header.codec = 0;
                    header.length = 0;
                    header.keyFrame = keyFrame;
                    header.sequence = (short) width;
                    header.flags = (short) height;
                    header.timestamp = size;
                    MediaFrame frame = new MediaFrame();
                    frame.data = newI420;
                    frame.header = header;
                    frame.size = size;
                    find.addFrame(frame);
                } else {
                    effective = false;
                }
                if (!effective) {
                    DataPool.getInstance().release(poolKey, newI420);
                }
            }
        }

        /**
         * Opens a camera on the worker thread. Only one start may be pending: a second one is
         * answered with -4430 and leaves the first untouched. -4424 means no handler and -4429
         * that the camera is already open. The -4428 rejection (a second camera2 or USB camera)
         * and the -4427 rejection (unknown type) go through onCameraError, which clears the
         * pending state and runs stopCamera for that id and type.
         */
        void startCameraTask(CameraConfig camera, boolean needPool) {
            // 同一时间只允许一个摄像头处于启动中
            if (previewing) {
                g.b("CameraCore", "there is another camera starting now!");
                reportStatus(-4430, camera.getCameraId(), camera.getCameraType());
                return;
            }
            if (getHandler() == null) {
                g.b("CameraCore", "camera task is already stopped!");
                onCameraError(-4424, camera.getCameraId(), camera.getCameraType());
                return;
            }
            int cameraId = camera.getCameraId();
            int cameraType = camera.getCameraType();
            previewing = true;
            currentCameraId = cameraId;
            currentCameraType = cameraType;
            frameCount = 0;
            deviceLock.lock();
            try {
                // With autoRetry, findCamera closes every other open device before checking for
                // this one; otherwise the list is only searched.
                CameraController sameCamera = camera.isAutoRetry() ? findCamera(cameraId, cameraType) : findRunningCamera(cameraId, cameraType);
                if (sameCamera != null) {
                    g.b("CameraCore", "camera with id: " + cameraId + " & type: " + cameraType + " already started!");
                    previewing = false;
                    currentCameraId = -1;
                    currentCameraType = -1;
                    frameCount = -1;
                    reportStatus(-4429, cameraId, cameraType);
                    return;
                }
                CameraController newCamera;
                // Type 0 is a built-in camera: Camera2VideoStream when camera2 is set, one at a
                // time, else CameraStream. Type 1 is a USB camera, also one at a time.
                switch (camera.getCameraType()) {
                    case 0:
                        if (camera2) {
                            if (countCamerasOfType(0) > 0) {
                                g.b("CameraCore", "can not run double camera2!");
                                onCameraError(-4428, cameraId, cameraType);
                                return;
                            } else {
                                newCamera = new Camera2VideoStream(getHandler());
                            }
                        } else {
                            newCamera = new CameraStream(getHandler());
                        }
                        break;
                    case 1:
                        if (countCamerasOfType(1) > 0) {
                            g.b("CameraCore", "can not run double usb camera!");
                            onCameraError(-4428, cameraId, cameraType);
                            return;
                        } else {
                            OpenSdk.isDisabled();
                            newCamera = new UvcVideoStream(getHandler());
                        }
                        break;
                    default:
                        onCameraError(-4427, cameraId, cameraType);
                        return;
                }
                // The device is listed and given this worker as preview callback before
                // startPreview, so its frames are routed here and counted toward the pending
                // start.
                cameraDevices.add(newCamera);
                newCamera.setPreviewCallback(this);
                newCamera.startPreview(camera.getResolution(), camera.getFps(),
                        camera.getPageRotation(), camera.getSurfaceView(), camera.getCameraId(), camera.getCameraType(),
                        camera.getUsbControlBlock(), needPool);
            } finally {
                deviceLock.unlock();
            }

            // 设置显示角度
            int dataAngle = camera.getDataAngle();
            // Rotation and mirror are stored after startPreview returns and only if the device is
            // still listed; frames handled before that use rotation 0 and no mirror.
            setDisplayRotation(cameraId, cameraType, dataAngle);

            // 设置是否镜像
            boolean mirror = camera.isMirror();
            CameraController newCamera;
            deviceLock.lock();
            try {
                newCamera = findRunningCamera(cameraId, cameraType);
            } finally {
                deviceLock.unlock();
            }
            if (newCamera != null) {
                String key = UsbCameraManager.keyString(cameraId, cameraType);
                mirrorLock.lock();
                try {
                    mirrored.put(key, mirror);
                } finally {
                    mirrorLock.unlock();
                }
            }

            // Without the pool, frames are delivered only to a FrameCache, so one is created for
            // the camera if none exists yet.
            if (!needPool) {
                listenerLock.lock();
                try {
                    FrameCache find = null;
                    Iterator<FrameCache> iterator = pendingListeners.iterator();
                    while (iterator.hasNext()) {
                        FrameCache livingListener = iterator.next();
                        if (!livingListener.matches(cameraId, cameraType)) {
                            continue;
                        }
                        find = livingListener;
                        break;
                    }
                    if (find == null) {
                        FrameCache listener = new FrameCache(cameraId, cameraType);
                        pendingListeners.add(listener);
                    }
                } finally {
                    listenerLock.unlock();
                }
            }
        }

        /**
         * Closes and unregisters every device matching the id and type, then forgets that camera's
         * state even if no device matched.
         */
        void stopCamera(int cameraId, int cameraType) {
            deviceLock.lock();
            try {
                Iterator<CameraController> iterator = cameraDevices.iterator();
                while (iterator.hasNext()) {
                    CameraController device = iterator.next();
                    if (device == null) {
                        iterator.remove();
                        continue;
                    }
                    if (device.isSupported(cameraId, cameraType)) {
                        device.close();
                        device.setPreviewCallback(null);
                        iterator.remove();
                    }
                }
            } finally {
                deviceLock.unlock();
            }
            removeCamera(cameraId, cameraType);
        }

        /**
         * Runs findCamera with -1, -1, which closes and forgets every device for which
         * isSupported(-1, -1) is false.
         */
        void stopAll() {
            deviceLock.lock();
            try {
                findCamera(-1, -1);
            } finally {
                deviceLock.unlock();
            }
        }

        /**
         * Only type 0 cameras take buffers back, and only when the open device is a CameraStream.
         */
        private void feedRawData(byte[] buffer, int cameraId, int cameraType) {
            if (cameraType != 0) {
                return;
            }
            deviceLock.lock();
            try {
                CameraController device = findRunningCamera(cameraId, cameraType);
                if (device instanceof  CameraStream) {
                    ((CameraStream) device).recycleBuffer(buffer);
                }
            } finally {
                deviceLock.unlock();
            }
        }
    }

    /**
     * Creates the worker without starting it; the handler stays null until setCallback starts the
     * worker thread.
     */
    public CameraManager2() {
        super();
        CameraHost.isSupported();
        worker = new CameraWorker(false);
        handler = null;
        callback = null;

        handlerLock = new ReentrantLock();
        callbackLock = new ReentrantLock();
    }

    private CameraStateListener getCallback() {
        callbackLock.lock();
        try {
            return callback;
        } finally {
            callbackLock.unlock();
        }
    }

    private CameraHandler getHandler() {
        handlerLock.lock();
        try {
            return handler;
        } finally {
            handlerLock.unlock();
        }
    }

    /**
     * Clears the callback first so no further status reaches it, then posts shutdown code 101 and
     * drops the handler, so later posting calls return -4424. The shutdown itself runs
     * asynchronously on the worker thread.
     */
    void release() {
        callbackLock.lock();
        try {
            callback = null;
        } finally {
            callbackLock.unlock();
        }
        handlerLock.lock();
        try {
            if (handler != null) {
                handler.sendEmptyMessage(101);
                handler = null;
            }
        } finally {
            handlerLock.unlock();
        }
    }

    /**
     * Returns -5536 for null and -5486 if a listener is already set. Each successful call starts a
     * new worker thread; the handler appears only when that thread runs, so posting calls made
     * right after this returns can still get -4424.
     */
    int setCallback(CameraStateListener listener) {
        if (listener == null) return -5536;
        callbackLock.lock();
        try {
            if (callback != null) return -5486;
            callback = listener;
        } finally {
            callbackLock.unlock();
        }
        // worker在自己的线程中运行，由其创建消息处理器；释放时其Looper退出，线程结束
        new Thread(worker, "camera-worker").start();
        return 0;
    }

    /**
     * Returns 0 once the close is queued, not when the device is closed; returns -4424 without a
     * handler.
     */
    @Override
    public int closeCamera(int id,int type) {
        CameraHandler mHandler = getHandler();
        if (mHandler == null){
            return -4424;
        }
        Bundle data = new Bundle();
        data.putInt("camera_id", id);
        data.putInt("camera_type", type);
        Message message = mHandler.obtainMessage();
        message.what = 103;
        message.setData(data);
        mHandler.sendMessage(message);
        return 0;
    }

    /**
     * isActive picks code 102 (frames through the DataPool to the callback) or 110 (frames to a
     * FrameCache). The outcome arrives later through the callback's status report.
     */
    @Override
    public int startCamera(CameraConfig camera) {
        CameraHandler mHandler = getHandler();
        if (mHandler == null) {
            return -4424;
        }
        Message message = mHandler.obtainMessage();
        message.what = camera.isActive() ? 102 : 110;
        message.obj = camera;
        mHandler.sendMessage(message);
        return 0;
    }

    /**
     * Queues the change; on the worker thread it is dropped if the camera is not open or its start
     * is still pending.
     */
    @Override
    public int setCameraParams(int cameraId, int cameraType, int resolution, int fps, int rotate) {
        CameraHandler mHandler = getHandler();
        if (mHandler == null) {
            return -4424;
        }

        Bundle data = new Bundle();
        data.putInt("camera_id", cameraId);
        data.putInt("camera_type", cameraType);
        data.putInt("camera_size", resolution);
        data.putInt("camera_fps", fps);
        data.putInt("camera_preview_rotate", rotate);
        Message message = mHandler.obtainMessage();
        message.what = 105;
        message.setData(data);
        mHandler.sendMessage(message);
        return 0;
    }

    /**
     * Reads the device list directly under deviceLock rather than through the handler; returns an
     * empty list when the camera is not open.
     */
    @Override
    public ArrayList<Integer> getSupportedSizes(int id, int type) {
        worker.deviceLock.lock();
        try {
            CameraController connect = worker.findRunningCamera(id, type);
            return connect == null ? new ArrayList<Integer>() : connect.getSupportedFormats();
        } finally {
            worker.deviceLock.unlock();
        }
    }

    @Override
    public ArrayList<CameraConfig> getCameras() {
        return worker.getCameraInfos();
    }

    /**
     * Runs on the caller's thread, not the handler; returns -4425 when the camera is not open.
     */
    @Override
    public int setDisplayRotation(int id, int type, int rotate) {
        return worker.setDisplayRotation(id, type, rotate);
    }

    /**
     * For an open camera, a stored rotation of 0 and no stored rotation both return 0.
     */
    @Override
    public int getCameraRotation(int id, int type) {
        worker.deviceLock.lock();
        try {
            CameraController controller = worker.findRunningCamera(id, type);
            // The value returned as the rotation is the stored rotation of this camera, and -1
            // means no such open camera.
            return controller == null ? -1 : worker.getRotation(id, type);
        } finally {
            worker.deviceLock.unlock();
        }
    }
}
