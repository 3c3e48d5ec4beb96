/*
 * Connects local and USB cameras to one EncoderOutput. open() stores the output, starts
 * UsbCameraManager with this object as listener, registers this object with CameraManager2 and
 * starts the FrameWorker thread. startCamera sends type 0 configs to the session and type 1
 * configs to the USB manager. The USB permission result comes back through onConnected, which then
 * starts the session camera. Events are packed into short messages (47004 status, 47006 opened,
 * 47007 closed), and frames from pushFrame pass through a one-slot buffer to the worker. Separate
 * locks guard the transport, the session and the manager, and release() clears them in that order.
 */
package com.wh2007.hardware.camera;

import com.wh2007.base.b.DataPool;
import com.wh2007.base.pool.ThreadPool;
import com.wh2007.hardware.camera2.CameraListener;
import com.wh2007.hardware.camera2.CameraStateListener;
import com.wh2007.hardware.camera2.EncoderOutput;
import com.wh2007.hardware.camera2.ErrorListener;
import com.wh2007.hardware.camera2.FrameListener;
import com.wh2007.open.OpenSdk;
import com.wh2007.open.handler.ProtocolBuffer;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class CameraHost implements FrameListener, CameraStateListener, ErrorListener {

    // Camera support interface
    private UsbCameraManager manager = new UsbCameraManager();
    /**
     * Set to null by release(); after that, every path that checks it reports or returns -5536.
     */
    private CameraManager2 session = new CameraManager2();

    // 帧数据处理线程
    private FrameWorker frameWorker = new FrameWorker();
    /**
     * Null until a successful open() and null again after release() or a failed open; read only
     * through getTransport() or under transportLock.
     */
    private EncoderOutput transport = null;

    /**
     * 功能锁
     */
    private ReentrantLock connectLock = new ReentrantLock();
    /**
     * Each lock guards one field: connectLock guards manager, transportLock guards transport,
     * sessionLock guards session.
     */
    private ReentrantLock transportLock = new ReentrantLock();
    private ReentrantLock sessionLock = new ReentrantLock();

    /**
     * 是否支持.
     *
     * @return 是否支持
     */
    public static synchronized boolean isSupported() {
        return false;
    }


    /**
     * 获取所有摄像头配置信息的快照
     * <p/>
     */
    public ArrayList<CameraConfig> getCameras() {
        // Holding connectLock stops release() from nulling manager mid-call. Once released, this
        // returns an empty list. The entries are fresh copies that carry only id, type and facing.
        connectLock.lock();
        try {
            return (null != manager)
                    ? manager.snapshotCameras()
                    : new ArrayList<CameraConfig>();
        } finally {
            connectLock.unlock();
        }
    }

    /**
     * Pairs with getSession(), which returns with sessionLock still held. It must run once per
     * getSession() call on the same thread, because ReentrantLock throws
     * IllegalMonitorStateException when a thread that doesn't own it calls unlock.
     */
    public void unlockSession() {
        sessionLock.unlock();
    }

    /**
     * 释放资源.
     */
    public void release() {
        // The transport is cleared first, so later status messages and worker iterations find no
        // writer. A second release() skips the null session and manager and only stops the worker
        // again.
        transportLock.lock();
        try {
            transport = null;
        } finally {
            transportLock.unlock();
        }

        sessionLock.lock();
        try {
            if (null != session) {
                session.release();
                session = null;
            }
        } finally {
            sessionLock.unlock();
        }

        connectLock.lock();
        try {
            if (null != manager) {
                manager.release();
                manager = null;
            }
        } finally {
            connectLock.unlock();
        }

        // Only stops the loop; a frame still pending in the worker slot stays there.
        frameWorker.stop();
    }

    /**
     * 打开所有摄像头.
     *
     * @param writer 数据输出
     * @return 操作结果: 0 成功, 负数 失败
     */
    public int open(final EncoderOutput writer) {
        // check null
        if (null == writer) {
            // A null writer is rejected before any state changes.
            return -5536;
        }

        // init transport
        transportLock.lock();
        try {
            if (null != transport) {
                // A second open() while a transport is set is refused with -5486 and leaves the
                // first transport in place.
                return -5486;
            }
            transport = writer;
        } finally {
            transportLock.unlock();
        }

        // init CameraManager
        connectLock.lock();
        int ret;
        try {
            // The manager is null after release(). The transport just stored is rolled back so
            // that a failed open leaves nothing set.
            if (null == manager) {
                transportLock.lock();
                try {
                    transport = null;
                } finally {
                    transportLock.unlock();
                }
                return -5536;
            }
            // Passing false makes the manager list local cameras through the legacy Camera API
            // instead of camera2.
            ret = manager.open(this,false);
        } finally {
            connectLock.unlock();
        }

        // init CameraManager2
        sessionLock.lock();
        // The session callback is registered only when the manager opened with 0. Its own return
        // value then becomes the result. sessionLock is released on both branches.
        if (0 == ret) {
            try {
                ret = session.setCallback(this);
            } finally {
                sessionLock.unlock();
            }
        } else {
            sessionLock.unlock();
        }

        // Start Frame Worker
        ThreadPool.execute(frameWorker);

        // The frame worker has already been started even when ret is negative.
        return ret;
    }

    /**
     * 获取传输层.
     *
     * @return 传输层
     */
    private EncoderOutput getTransport() {
        transportLock.lock();
        try {
            return transport;
        } finally {
            transportLock.unlock();
        }
    }

    /**
     * 打开指定摄像头，该操作为异步操作。连接成功或连接失败都会有对应的回调
     * <p/>
     *
     * @param cameraConfig 摄像头参数
     * @return 执行结果，0，操作没有问题立即返回；负数表示失败
     */
    public int startCamera(CameraConfig cameraConfig) {
        // sessionLock is taken here and each switch branch releases it itself. The USB branch
        // releases it before taking connectLock, so this path never holds the two locks together.
        int ret = 0;
        sessionLock.lock();
        if (null == session) {
            sessionLock.unlock();
            // sendDeviceStatus sends nothing when no transport is set, so the error may reach only
            // the return value.
            sendDeviceStatus(-5536,
                    cameraConfig.getCameraId(),
                    cameraConfig.getCameraType());
            return -5536;
        }

        // open camera by id and type
        switch (cameraConfig.getCameraType()) {
            // USB camera
            case 1:
                sessionLock.unlock();
                OpenSdk.isDisabled();
                connectLock.lock();
                try {
                    if (null != manager) {
                        // A 0 here only means a USB permission request was issued. The real
                        // outcome arrives later through onConnect → onConnected, or through
                        // onCancel → onError. The finally block still releases connectLock on this
                        // return.
                        return manager.connectCamera(cameraConfig);
                    }
                } finally {
                    connectLock.unlock();
                }
                // can't find camera
                sendDeviceStatus(-5536,
                        cameraConfig.getCameraId(),
                        cameraConfig.getCameraType());
                ret = -5536;
                break;
            // Local camera
            case 0:
                // Local cameras start directly while sessionLock is held.
                ret = session.startCamera(cameraConfig);
                sessionLock.unlock();
                break;
            // Network cameras (type 2) and unknown types are not opened here; they report and
            // return -4434.
            default:
                sessionLock.unlock();
                sendDeviceStatus(-4434,
                        cameraConfig.getCameraId(),
                        cameraConfig.getCameraType());
                ret = -4434;
                break;
        }
        return ret;
    }

    /**
     * 发送摄像头状态给平台
     * <p/>
     *
     * @param status 状态,正常为0，负数为错误
     * @param cameraId 摄像头编号
     * @param type 摄像头类型
     */
    public void sendDeviceStatus(int status, int cameraId, int type) {
        // Without a transport the status is dropped silently.
        EncoderOutput writer = getTransport();
        if (null == writer) {
            return;
        }
        // Twelve bytes hold three 4-byte fields: status, camera id, type. The length sent is the
        // buffer position after the writes.
        byte[] data = new byte[12];
        ProtocolBuffer pb = new ProtocolBuffer(data, data.length, false);
        pb.writeBytes(com.bumptech.glide.q.g.h(status), 4);
        pb.writeBytes(com.bumptech.glide.q.g.h(cameraId), 4);
        pb.writeBytes(com.bumptech.glide.q.g.h(type), 4);
        writer.writeData(47004, data, pb.getPosition());
    }

    /**
     * The short code is widened to int. For example, the -4432 that UsbCameraManager reports on a
     * cancelled permission goes out as status -4432 in message 47004.
     */
    public void onError(short error, CameraConfig cameraConfig) {
        sendDeviceStatus(error, cameraConfig.getCameraId(), cameraConfig.getCameraType());
    }

    /**
     * Returns with sessionLock still held, even when session is null. The caller must call
     * unlockSession() afterwards, or every other session path blocks.
     */
    public CameraListener getSession() {
        sessionLock.lock();
        return session;
    }

    /**
     * 摄像头断开回调
     * <p/>
     *
     * @param errCode  错误码: 0 正常断开, 负数 失败
     * @param cameraConfig  摄像头参数
     */
    public void onClosed(short errCode, CameraConfig cameraConfig) {
        EncoderOutput writer = getTransport();
        if (null == writer) {
            return;
        }
        // Ten bytes: the error code written as 2 bytes, then id and type through writeInt; the
        // message id is 47007.
        byte[] data = new byte[10];
        ProtocolBuffer pb = new ProtocolBuffer(data, data.length, false);
        pb.writeBytes(com.bumptech.glide.q.g.b(errCode), 2);
        pb.writeInt(cameraConfig.getCameraId());
        pb.writeInt(cameraConfig.getCameraType());
        writer.writeData(47007, data, pb.getPosition());
    }

    /**
     * 摄像头连接回调
     * <p/>
     *
     * @param errCode 错误码
     * @param cameraConfig  摄像头参数
     */
    public void onConnected(short errCode, CameraConfig cameraConfig) {
        // If the session exists, the USB-connected camera starts through it and the finally block
        // unlocks. The -5536 status below is sent only after release() has nulled the session.
        sessionLock.lock();
        try {
            if (null != session) {
                session.startCamera(cameraConfig);
                return;
            }
        } finally {
            sessionLock.unlock();
        }
        sendDeviceStatus(-5536,
                cameraConfig.getCameraId(),
                cameraConfig.getCameraType());
    }

    /**
     * 发送摄像头状态给平台
     * <p/>
     *
     * @param status 状态,正常为0，负数为错误
     * @param cameraId 摄像头编号
     * @param type 摄像头类型
     */
    public void sendDeviceInfo(int status, int cameraId, int type) {
        EncoderOutput writer = getTransport();
        if (null == writer) {
            return;
        }
        // Uses the same message 47004 as sendDeviceStatus, with the same field order: status, id,
        // type.
        byte[] data = new byte[12];
        ProtocolBuffer pb = new ProtocolBuffer(data, data.length, false);
        pb.writeBytes(com.bumptech.glide.q.g.h(status), 4);
        pb.writeBytes(com.bumptech.glide.q.g.h(cameraId), 4);
        pb.writeBytes(com.bumptech.glide.q.g.h(type), 4);
        writer.writeData(47004, data, pb.getPosition());
    }

    /**
     * 接收摄像头采集的图片数据
     * <p>
     * 数据为YUV格式，交给帧处理线程传输
     *
     * @param cameraId 摄像头Id参数
     * @param type 摄像头类型参数
     * @param pixels YUV数据
     * @param length YUV数据长度
     * @param width 图片宽
     * @param height 图片高
     * @param mirror 图片是否需要镜像
     * @param angle 图片角度
     */
    public void pushFrame(int cameraId, int type,
                          byte[] pixels, int length,
                          int width, int height,
                          boolean mirror, int angle) {

        // This never blocks the caller. If the worker has not yet taken the previous frame, that
        // frame is replaced and its buffer is returned to the pool.
        frameWorker.offer(cameraId, type, pixels, length, width, height, mirror, angle);
    }

    /**
     * 摄像头打开回调
     * <p/>
     *
     * @param errCode 错误码
     * @param cameraConfig  摄像头参数
     */
    public void onOpened(short errCode, CameraConfig cameraConfig) {
        EncoderOutput writer = getTransport();
        if (null == writer) {
            return;
        }

        // Same 10-byte layout as onClosed, but sent as message 47006.
        byte[] data = new byte[10];
        ProtocolBuffer pb = new ProtocolBuffer(data, data.length, false);
        pb.writeBytes(com.bumptech.glide.q.g.b(errCode), 2);
        pb.writeInt(cameraConfig.getCameraId());
        pb.writeInt(cameraConfig.getCameraType());
        writer.writeData(47006, data, pb.getPosition());
    }

    /**
     * Frame Information.
     *
     * @see FrameWorker
     */
    private static class FrameData {
        /**
         * 摄像头编号.
         */
        int cameraId;
        /**
         * 摄像头类型.
         */
        int cameraType;
        /**
         * 数据长度.
         */
        int dataLength;
        /**
         * 数据角度.
         */
        int dataAngle;
        /**
         * 图像宽度.
         */
        int width;
        /**
         * 图片高度.
         */
        int height;
        /**
         * 图片数据.
         */
        byte[] data;
        /**
         * 是否有效数据.
         */
        boolean pending = false;
        /**
         * 是否镜像.
         */
        boolean mirror;
    }

    /**
     * Frame Worker.
     */
    private class FrameWorker implements Runnable {

        /**
         * 是否运行中.
         */
        private volatile boolean running = true;

        /**
         * 摄像机帧信息.
         */
        private FrameData pendingFrame = null;

        /**
         * 缓存帧锁.
         */
        private ReentrantLock frameLock = new ReentrantLock();

        FrameWorker() {
        }

        /**
         * running is volatile, so the worker thread sees the change and leaves its loop after the
         * current iteration. offer() also starts refusing frames.
         */
        void stop() {
            running = false;
        }

        @Override
        public void run() {
            boolean needSleep;
            EncoderOutput writer;
            while (running) {
                needSleep = true;

                // The transport is read before frameLock is taken, so transportLock and frameLock
                // are never held at the same time.
                writer = getTransport();

                frameLock.lock();
                try {
                    // pending marks an undelivered frame in the single slot. Each frame is handled
                    // once and then the flag is cleared.
                    if (null != pendingFrame && pendingFrame.pending) {
                        if (null == writer) {
                            // With no writer the frame is discarded. Its buffer goes back to
                            // DataPool under a key built from id and type; for example, camera 1
                            // of type 0 gives "pool_key_camera_data_10".
                            DataPool.getInstance().release(
                                    "pool_key_camera_data_" + pendingFrame.cameraId + pendingFrame.cameraType,
                                    pendingFrame.data);
                            pendingFrame.data = null;
                            pendingFrame.pending = false;
                        } else {
                            writer.writeFrame(pendingFrame.cameraId, pendingFrame.cameraType,
                                    pendingFrame.data, pendingFrame.dataLength,
                                    pendingFrame.width, pendingFrame.height,
                                    pendingFrame.mirror,
                                    pendingFrame.dataAngle);
                            // After writeFrame the buffer is not released here; the slot only
                            // drops its reference.
                            pendingFrame.data = null;
                            pendingFrame.pending = false;
                            // needSleep stays true unless a frame was handed to the writer. The
                            // call below therefore runs only after idle or discarded iterations,
                            // and back-to-back frames are forwarded without that delay.
                            needSleep = false;
                        }
                    }
                } finally {
                    frameLock.unlock();
                }
                if (needSleep) {
                    com.bumptech.glide.q.g.a(5L);
                }
            }
        }

        void offer(int cameraId, int cameraType, byte[] pixels, int length, int width, int height,
                   boolean mirror, int angle) {
            if (!running) {
                return;
            }
            // The array must be exactly the stated length. A 640x480 YUV frame of 460800 bytes
            // with length 460800 passes. A larger pooled array with the same length is ignored.
            if (pixels.length != length) {
                return;
            }
            frameLock.lock();
            try {
                if (null == pendingFrame) {
                    pendingFrame = new FrameData();
                }
                // An unconsumed frame is overwritten, so only the newest frame survives when
                // frames arrive faster than the writer takes them.
                if (pendingFrame.pending) {
                    // drop
                    DataPool.getInstance().release(
                            "pool_key_camera_data_" + pendingFrame.cameraId + pendingFrame.cameraType,
                            pendingFrame.data);
                }
                // set pending frame
                pendingFrame.cameraId = cameraId;
                pendingFrame.cameraType = cameraType;
                pendingFrame.dataLength = length;
                pendingFrame.dataAngle = angle;
                pendingFrame.width = width;
                pendingFrame.height = height;
                pendingFrame.mirror = mirror;
                pendingFrame.data = pixels;
                pendingFrame.pending = true;
            } finally {
                frameLock.unlock();
            }
        }
    }
}
