/*
 * Drives one USB Video Class camera. startPreview opens it from a USB control block, picks a
 * resolution, attaches a preview surface and prepares a frame pool; startCapture then starts
 * streaming with this object as the frame callback. onFrame copies each frame and, at most once
 * per frameIntervalMs, deliverFrame hands it to the sink, which must be a
 * CameraManager2.CameraWorker; errors go to the same sink as event codes. Surface create and
 * destroy events become messages 107 and 108 on the background handler. stateLock guards settings
 * and surfaces, sinkLock guards the sink and handlerLock guards the handler.
 */
package com.wh2007.hardware.camera;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.View;

import com.bumptech.glide.q.g;
import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;
import com.wh2007.base.a.CameraReporter;
import com.wh2007.base.widget.SurfaceCallback;
import com.wh2007.base.widget.WHSurfaceView;
import com.wh2007.hardware.camera2.CameraController;
import com.wh2007.hardware.camera2.PreviewCallback;
import com.wh2007.include.size.VideoSize;

import shared.text.LogMessageBuilder;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

@SuppressWarnings("all")
public class UvcVideoStream
        implements CameraController,IFrameCallback, SurfaceCallback {

    /**
     * Reentrant, which select relies on: it holds this lock while calling stopPreview,
     * applySizeAndFps and startCapture, and each of them locks it again.
     */
    private ReentrantLock stateLock         = new ReentrantLock();              //摄像头参数操作锁

    /**
     * Stays -1 until startPreview stores the caller's id; isSupported, pool keys and every sink
     * notification use the stored value.
     */
    private int        cameraId = -1;                                           //摄像头ID
    private int        cameraType = 1;                                          //摄像头类型
    private int        videoSize = -1;                                          //摄像头当前分辨率大小
    private int        width = 0;                                               //摄像头当前分辨率宽
    private int        height = 0;                                              //摄像头当前分辨率高
    private int        fps = 0;                                                 //摄像头当前帧率
    private int        facing = 0;                                              //前 or 后置摄像头
    /**
     * Set to 1000 / fps with integer division, so 30 fps gives 33 ms and 10 fps gives 100 ms.
     */
    private long       frameIntervalMs = 0;                                     //小于该值的帧将被丢弃
    private long       lastFrameMs = 0;                                         //最近一次处理的帧
    /**
     * Volatile because deliverFrame reads it without stateLock. It also chooses which pool key
     * startPreview prepares and close releases.
     */
    private volatile boolean   useCameraDataPool = true;                        //使用摄像头数据缓冲池
    /**
     * Cleared only after startPreview opens the camera, and set again by close; while it is true,
     * startCapture and stopPreview leave the camera alone.
     */
    private boolean    previewStopped = true;                                   //摄像头当前预览状态：停止or开始
    /**
     * Flipped by startCapture and stopPreview under stateLock before they touch the camera, so a
     * repeated call returns early.
     */
    private boolean    previewing = false;                                      //是否当前正在预览
    /**
     * Cleared by deliverFrame after the first delivered frame, and reset whenever preview starts
     * or a size is applied.
     */
    private boolean    firstFrame = true;                                       //是否是预览的第一帧

    private UVCCamera  camera = null;                                           //USB摄像头库(基于UVC协议)
    /**
     * Holds the size values of matching VideoSize entries, sorted ascending by applySizeAndFps;
     * index 0 is the fallback choice.
     */
    private ArrayList<Integer> supportedSizes = null;                           //摄像头当前支持的分辨率(按顺序从小到大)

    private WHSurfaceView surface = null;                                            //摄像头当前预览Surface
    /**
     * Set by setDisplay to the surface being replaced; stopPreview detaches it, shows it again and
     * clears it.
     */
    private WHSurfaceView oldSurface = null;                                         //上一个摄像头预览Surface

    private PreviewCallback sink = null;                                        //摄像头帧监听回调

    /**
     * Guards handler, which close sets to null so that later surface events report -4424 instead
     * of posting a message.
     */
    private ReentrantLock   handlerLock = new ReentrantLock();
    private Handler         handler;

    private ReentrantLock sinkLock          = new ReentrantLock();              //帧侦听器操作锁
    /**
     * The sink can be swapped while frames arrive, so every read and write goes through sinkLock.
     */
    private PreviewCallback getSink() { sinkLock.lock(); try { return sink; } finally { sinkLock.unlock(); }}
    private void setSink(PreviewCallback sink) { sinkLock.lock();try { this.sink = sink; } finally { sinkLock.unlock(); } }


    UvcVideoStream(Handler bzHandler) {
        // Required up front because surface create and destroy events are forwarded only through
        // this handler.
        if (null == bzHandler)
            throw new NullPointerException("UVCVideoStream Background Thread Handler can't be null !");
        handlerLock.lock();
        try { this.handler = bzHandler; }
        finally { handlerLock.unlock(); }
    }

    @Override
    public void close() {
        stateLock.lock();
        try {
            if (supportedSizes != null) {
                supportedSizes.clear();
                supportedSizes = null;
            }
            if (null != surface)
                surface.removeCallback(this);
            surface = null;
            // The key prefix matches the one startPreview chose for the same flag, so the pool it
            // ensured is the one released.
            if (useCameraDataPool)
                UsbCameraManager.releaseFrameBuffer("pool_key_camera_data_" + UsbCameraManager.keyString(cameraId, cameraType));
            else
                UsbCameraManager.releaseFrameBuffer("pool_key_data_draw_" + UsbCameraManager.packKey(cameraId, cameraType));
        } finally {
            stateLock.unlock();
        }
        // The camera is stopped and destroyed after stateLock is released; stopPreview takes that
        // lock itself.
        try {
            if (null != camera) {
                stopPreview();
                camera.close();
                camera.destroy();
                camera = null;
                previewStopped = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            g.b("UVC", LogMessageBuilder.of("close uvc camera failed:").append(e.toString()).toString());
        }
        handlerLock.lock();
        try { this.handler = null; }
        finally { handlerLock.unlock(); }
    }

    @Override
    public int getHeight() {
        stateLock.lock();
        try { return videoSize; }
        finally { stateLock.unlock(); }
    }

    @Override
    public int getFps() {
        stateLock.lock();
        try { return cameraId; }
        finally { stateLock.unlock(); }
    }

    @Override
    public ArrayList<Integer> getSupportedFormats() {
        stateLock.lock();
        // Returns a copy, so callers cannot change the cached list. The list is empty before the
        // first open and after close.
        try { return null == supportedSizes ? new ArrayList<>() : new ArrayList<>(supportedSizes);} finally { stateLock.unlock(); }
    }

    @Override
    public void startCapture() {
        stateLock.lock();
        try {
            if (previewing)
                return;
            previewing = true;
        }
        finally { stateLock.unlock(); }
        // Until startPreview has opened a camera, only the previewing flag changes here.
        if (previewStopped)
            return;
        if (null == camera) {
            notifyError(-4425);
            return;
        }
        if (null == surface) {
            notifyError(-4422);
            return;
        }
        try {
            g.b("UVC", "startPreview");
            camera.setPreviewDisplay(surface.getHolder());
            camera.setFrameCallback(this, 2);
            camera.startPreview();
            // The next delivered frame reaches the sink flagged as the first one.
            firstFrame = true;
        } catch (Exception e) {
            e.printStackTrace();
            // previewing is rolled back so that a later startCapture can try again.
            stateLock.lock();
            try { previewing = false; }
            finally { stateLock.unlock(); }
            notifyError(-4516);
            g.b("UVC", "start uvc camera preview failed!");
            CameraReporter.report("camera", "start uvc camera preview failed!");
        }
    }

    @Override
    public int getCameraId() {
        stateLock.lock();
        try { return cameraType; }
        finally { stateLock.unlock(); }
    }

    @Override
    public void onFrame(ByteBuffer frame) {
        // Null or empty buffers are ignored before any allocation.
        if (null == frame || 0 == frame.remaining())
            return;
        // The bytes are copied into a fresh array, which is the array the sink receives.
        byte[] data = new byte[frame.remaining()];
        frame.get(data);
        if (0 == data.length)
            return;
        try {
            long currentMoment = System.currentTimeMillis();
            // At 15 fps the interval is 66 ms: a frame 40 ms after the last delivered one is
            // dropped, and one at 70 ms is delivered and becomes the new reference. If
            // deliverFrame throws, lastFrameMs keeps its old value.
            if (currentMoment - lastFrameMs >= frameIntervalMs) {
                deliverFrame(data, data.length);
                lastFrameMs = currentMoment;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getPixelFormat() {
        return 0;
    }

    @Override
    public void setPreviewCallback(PreviewCallback callback) {
        setSink(callback);
    }

    //适配视频分辨率
    private int applySizeAndFps(int videoSize) {
        // Needs an open camera. It rebuilds supportedSizes from the camera's list, chooses width,
        // height and this.videoSize, then sets the preview size with automatic focus and white
        // balance. Returns 0, -4425 without a camera, or -4423 when no size could be chosen.
        if (null == camera) {
            return -4425;
        }
        List<Size> uvcSupportedSizes = camera.getSupportedSizeList();
        if (null == supportedSizes)
            supportedSizes = new ArrayList<>();
        else
            supportedSizes.clear();
        for(Size size : uvcSupportedSizes) {
            // Each camera size is compared with VideoSize indices 7 down to 0, and every match
            // adds that entry's size value.
            for(int i = 7; i > -1; i--) {
                VideoSize examSize = VideoSize.getWHVideoSize(i);
                if (examSize.width == size.width && examSize.height == size.height) {
                    supportedSizes.add(examSize.size);
                }
            }
        }
        int sizeLength = supportedSizes.size();
        //循环冒泡排序
        for(int i = sizeLength - 1; i > 0; i--) {
            for(int j = 0; j < i; j++) {
                if (supportedSizes.get(j + 1) < supportedSizes.get(j)) {
                    Integer tmp = supportedSizes.get(j);
                    supportedSizes.set(j, supportedSizes.get(j + 1));
                    supportedSizes.set(j + 1, tmp);
                }
            }
        }
        VideoSize wHVideoSize = VideoSize.getWHVideoSize(videoSize);
        // -1 asks for no particular size, so the first sorted entry is taken.
        if (videoSize == -1 ) {
            if (null == supportedSizes || 0 == supportedSizes.size()) {
                g.b("UVC", "resolutions got failed !!");
            } else {
                VideoSize first = VideoSize.getWHVideoSize(supportedSizes.get(0));
                width = first.width;
                height = first.height;
                this.videoSize = VideoSize.getVideoSize(width, height);
            }
        } else {
            int searchWidth  = wHVideoSize.width;
            int searchHeight = wHVideoSize.height;
            // Reset to -1 so the check below can tell whether the exact width and height appear
            // among the camera's sizes.
            this.videoSize = -1;
            for(Size size : uvcSupportedSizes) {
                if (size.width == searchWidth && size.height == searchHeight) {
                    this.width  = size.width;
                    this.height = size.height;
                    this.videoSize = videoSize;
                    break;
                }
            }
            // With no exact match, the code falls back to the first sorted entry, as it does for
            // -1.
            if (-1 == this.videoSize) {
                if (null == supportedSizes || 0 == supportedSizes.size()) {
                    g.b("UVC", "resolutions got failed !!");
                } else {
                    VideoSize first = VideoSize.getWHVideoSize(supportedSizes.get(0));
                    this.width = first.width;
                    this.height = first.height;
                    this.videoSize = VideoSize.getVideoSize(this.width, this.height);
                }
            }
        }
        // Fails when no size was chosen; the preview size, focus and white balance then keep their
        // previous settings.
        if (width == 0 || height == 0 || this.videoSize == -1) {
            return -4423;
        }
        g.b("UVC", LogMessageBuilder.of("width: ").append(width).append(" height: ").append(height).toString());
        camera.setPreviewSize(width, height);
        camera.resetFocus();
        camera.setAutoFocus(true);
        camera.resetWhiteBlance();
        camera.setAutoWhiteBlance(true);
        camera.updateCameraParams();
        firstFrame = true;
        return 0;
    }

    @Override
    public int getWidth() {
        stateLock.lock();
        try { return facing; } finally { stateLock.unlock(); }
    }

    @Override
    public boolean isSupported(int cameraId, int cameraType) {
        stateLock.lock();
        try {
            if (this.cameraId == cameraId && this.cameraType == cameraType)
                return true;
            return false;
        } finally { stateLock.unlock(); }
    }

    @Override
    public int startPreview(int videoSize, int fps, int facing, WHSurfaceView surface, int cameraId, int cameraType, USBMonitor.UsbControlBlock usbControlBlock, boolean useCameraFrameBuffer) {
        // Checked before stateLock, so bad arguments change no stored state; the sink still hears
        // -4426, tagged with the previous id and type.
        if (cameraId < 0 || null == surface || null == usbControlBlock) {
            g.b("UVC", "uvc camera params illegal");
            notifyError(-4426);
            return -4426;
        }
        stateLock.lock();
        try {
            // fps is clamped to the range 10 to 30, so 5 becomes 10 and 60 becomes 30, before the
            // interval is derived.
            if (fps < 10)
                this.fps = 10;
            else if (fps > 30)
                this.fps = 30;
            else
                this.fps = fps;
            frameIntervalMs = 1000 / this.fps;
            this.videoSize = videoSize;
            this.cameraId = cameraId;
            this.cameraType = cameraType;
            this.useCameraDataPool = useCameraFrameBuffer;
            // Starting the throttle clock now means frames arriving within the first interval are
            // dropped.
            lastFrameMs = System.currentTimeMillis();
            // On failure the surface, previewStopped and the pool stay unchanged, although fps,
            // size and ids already hold the new values.
            int errorCode = openCamera(videoSize, usbControlBlock);
            if (errorCode != 0) {
                notifyError(errorCode);
                return errorCode;
            }
            previewStopped = false;
            this.surface = surface;
            this.surface.addCallback(this);
            // The pool is sized for the chosen videoSize; the draw key is the same one FrameCache
            // releases trimmed frames into.
            if (useCameraFrameBuffer)
                UsbCameraManager.ensureFrameBuffer("pool_key_camera_data_" + UsbCameraManager.keyString(this.cameraId, this.cameraType), this.videoSize);
            else
                UsbCameraManager.ensureFrameBuffer("pool_key_data_draw_" + UsbCameraManager.packKey(this.cameraId, this.cameraType), this.videoSize);
        } catch (Exception e) {
            e.printStackTrace();
            notifyError(-4516);
            return -4516;
        } finally { stateLock.unlock(); }
        // The runnable passed to g.a hides any previous surface. Unless capture is already
        // running, it also posts a toggle that makes the new surface invisible and then visible
        // again.
        g.a(new Runnable() {
            @Override
            public void run() {
                stateLock.lock();
                try {
                    if (null != oldSurface)
                        oldSurface.setVisibility(View.INVISIBLE);
                    if (UvcVideoStream.this.surface != null && !previewing) {
                        UvcVideoStream.this.surface.post(new Runnable() {
                            @Override
                            public void run() {
                                if (null != UvcVideoStream.this.surface) {
                                    UvcVideoStream.this.surface.setVisibility(View.INVISIBLE);
                                    UvcVideoStream.this.surface.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                }
                finally { stateLock.unlock(); }
            }
        });
        int currentCameraId   = 0;
        int currentCameraType = 0;
        stateLock.lock();
        try { currentCameraId = this.cameraId; currentCameraType = this.cameraType; }
        finally { stateLock.unlock(); }
        // The sink is cast to CameraManager2.CameraWorker here, as in deliverFrame and
        // notifyError; any other PreviewCallback makes the cast throw ClassCastException.
        PreviewCallback handler = getSink();
        if (null != handler)
            ((CameraManager2.CameraWorker) handler).scheduleReopen(currentCameraId, currentCameraType);
        return 0;
    }

    /**
     * Refuses with -4429 when a camera is already open, so close must run first. On an open
     * failure the camera is closed and the field cleared; on a size failure the opened camera is
     * kept.
     */
    private int openCamera(int videoSize, USBMonitor.UsbControlBlock usbControlBlock) {
        if (null != camera)
            return -4429;
        if (null == usbControlBlock) {
            return -5510;
        }
        try {
            // Assigned before open so that the catch block can reach a camera that failed partway
            // through opening.
            camera = new UVCCamera();
            camera.open(usbControlBlock);
            int fmtErrorCode = applySizeAndFps(videoSize);
            if (fmtErrorCode != 0)
                return fmtErrorCode;
            g.b("UVC", (facing == 1 ? "Front" : "Back") +  "UVC Camera:" + this.cameraId + " Open OK!!");
        } catch (Exception e) {
            // An opened camera is closed and destroyed before the field is cleared, as in close().
            if (null != camera) {
                try {
                    camera.close();
                    camera.destroy();
                } catch (Exception ignored) {
                }
            }
            camera = null;
            e.printStackTrace();
            g.b("UVC", LogMessageBuilder.of("UVC Camera:").append(this.cameraId).append(" Open error!! reason: ").append(e.toString()).toString());
            CameraReporter.reportInternal(4, 103, "camera", "camera open error!!");
            return -4516;
        }
        return 0;
    }

    @Override
    public void stopPreview() {
        stateLock.lock();
        try {
            // A second call, or one made without a prior startCapture, returns here.
            if (!previewing)
                return;
            previewing = false;
        } finally { stateLock.unlock(); }
        if (null == camera)
            return;
        // previewing is already cleared even when these early returns skip the camera.
        if (previewStopped)
            return;
        try {
            g.b("UVC", "stopPreview");
            camera.stopPreview();
        } catch (Exception e) {
            e.printStackTrace();
            notifyError(-4516);
            g.b("UVC", "stop uvc camera preview failed!");
            CameraReporter.report("camera", "stop uvc camera preview failed!");
        }

        // The surface replaced by setDisplay is detached from this stream before it is shown
        // again.
        stateLock.lock();
        try {
            if (null != oldSurface)
                oldSurface.removeCallback(UvcVideoStream.this);
        } finally {
            stateLock.unlock();
        }

        // The runnable passed to g.a makes the replaced surface visible and then clears
        // oldSurface, so this happens once per setDisplay.
        g.a(new Runnable() {
            @Override
            public void run() {
                stateLock.lock();
                try {
                    if (null != oldSurface)
                        oldSurface.setVisibility(View.VISIBLE);
                    oldSurface = null;
                } finally {
                    stateLock.unlock();
                }
            }
        });
    }

    @Override
    public int select(int videoSize, int fps, int unState) {
        // Requires an open camera. Passing -1 for videoSize or fps keeps the current value, and
        // unchanged values return 0 with nothing done.
        if (null == camera)
            return -4425;
        stateLock.lock();
        try {
            if (fps == -1)
                fps = this.fps;
            if (videoSize == -1)
                videoSize = this.videoSize;
            if (this.videoSize == videoSize && this.fps == fps)
                return 0;
            g.b("UVC", "videoSize: " + videoSize + " fps: " + fps);
            // Only a lower bound of 10 applies here; for example, 15 gives 15 fps and a 66 ms
            // interval.
            if (this.fps != fps) {
                if (fps < 10)
                    this.fps = 10;
                else
                    this.fps = fps;
                frameIntervalMs = 1000 / this.fps;
            }
            // A change to fps alone needs no restart, because fps only feeds onFrame's throttle
            // and the value passed to the sink.
            if (this.videoSize == videoSize)
                return 0;
            // Streaming is stopped, the size is reapplied and capture restarts; if the size fails,
            // capture stays stopped.
            stopPreview();
            int errorCode = applySizeAndFps(videoSize);
            if (errorCode == 0) {
                startCapture();
                return 0;
            }
            return errorCode;
        } finally { stateLock.unlock(); }
    }

    @Override
    public int setDisplay(WHSurfaceView surface) {
        // Requires an open camera.
        if (null == camera)
            return -4425;
        stateLock.lock();
        try {
            // The previous surface is kept so stopPreview can detach it and show it again; a
            // second setDisplay before stopPreview replaces it.
            oldSurface = this.surface;
            this.surface = surface;
            this.surface.addCallback(this);
        } finally {
            stateLock.unlock();
        }
        // Unlike startPreview, this toggles the new surface even while capture is running.
        g.a(new Runnable() {
            @Override
            public void run() {
                stateLock.lock();
                try {
                    if (null != oldSurface)
                        oldSurface.setVisibility(View.INVISIBLE);
                    if (null != UvcVideoStream.this.surface) {
                        UvcVideoStream.this.surface.post(new Runnable() {
                            @Override
                            public void run() {
                                if (null != UvcVideoStream.this.surface) {
                                    UvcVideoStream.this.surface.setVisibility(View.INVISIBLE);
                                    UvcVideoStream.this.surface.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                } finally {
                    stateLock.unlock();
                }
            }
        });
        return 0;
    }

    @Override
    public void onSurfaceChanged(int cameraId, SurfaceHolder holder, int i1, int i2, int i3) {
    }

    @Override
    public void onSurfaceDestroyed(int cameraId, SurfaceHolder holder) {
        // The cameraId argument is ignored; the handler gets message 108 carrying this stream's
        // stored id and type under camera_id and camera_type.
        int currentCameraId   = 0;
        int currentCameraType = 0;
        stateLock.lock();
        try {
            currentCameraId   = this.cameraId;
            currentCameraType = cameraType;
        } finally { stateLock.unlock(); }
        handlerLock.lock();
        Handler handler = null;
        try { handler = this.handler; }
        finally { handlerLock.unlock(); }
        // After close the handler is null, and the sink is told -4424 instead.
        if (null == handler) {
            notifyError(-4424);
            return;
        }
        Bundle bundle = new Bundle();
        Message msg = handler.obtainMessage();
        msg.what= 108;
        bundle.putInt("camera_id", currentCameraId);
        bundle.putInt("camera_type", currentCameraType);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    @Override
    public void onSurfaceCreated(int cameraId, SurfaceHolder holder) {
        // Same path as onSurfaceDestroyed, but it posts message 107.
        int currentCameraId   = 0;
        int currentCameraType = 0;
        stateLock.lock();
        try {
            currentCameraId = this.cameraId;
            currentCameraType = cameraType;
        } finally { stateLock.unlock(); }
        handlerLock.lock();
        Handler handler = null;
        try { handler = this.handler; }
        finally { handlerLock.unlock(); }
        if (null == handler) {
            notifyError(-4424);
            return;
        }
        Bundle bundle = new Bundle();
        Message msg = handler.obtainMessage();
        msg.what = 107;
        bundle.putInt("camera_id", currentCameraId);
        bundle.putInt("camera_type", currentCameraType);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    private void deliverFrame(byte[] data, int dataLength) {
        int currentCameraId   = 0;
        int currentCameraType = 0;
        int currentFacing     = 0;
        int currentFps        = 0;
        // Id, type, facing and fps are read together under stateLock, while width, height and the
        // first-frame flag are read without it.
        stateLock.lock();
        try {
            currentCameraId = cameraId;
            currentCameraType = cameraType;
            currentFacing = facing;
            currentFps    = fps;
        } finally { stateLock.unlock(); }
        PreviewCallback handler = getSink();
        if (null != handler) {
            int width       = this.width;
            int height      = this.height;
            boolean first   = this.firstFrame;
            boolean dataUsed= this.useCameraDataPool;
            ((CameraManager2.CameraWorker) handler).onPreviewFrame(currentCameraId, currentCameraType, currentFacing, 0, 0, data, null, null, null, dataLength, width, height, currentFps, first, dataUsed);
            // Cleared only when a sink exists, so the flagged frame is the first one a sink
            // actually receives.
            firstFrame = false;
        }
    }

    private void notifyError(int errId) {
        int currentCameraId   = 0;
        int currentCameraType = 0;
        stateLock.lock();
        try {
            currentCameraId = cameraId;
            currentCameraType = cameraType;
        } finally { stateLock.unlock(); }
        PreviewCallback handler = getSink();
        // Errors raised before setPreviewCallback supplies a sink are dropped.
        if (null == handler)
            return;
        ((CameraManager2.CameraWorker) handler).notifyEvent(errId, currentCameraId, currentCameraType);
    }

    @Override
    public int getStatus() {
        stateLock.lock();
        try { return fps; } finally { stateLock.unlock(); }
    }
}
