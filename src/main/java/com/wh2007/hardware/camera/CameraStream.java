/*
 * Drives one legacy android.hardware.Camera device as a CameraController: startPreview opens and
 * configures it for a chosen size, frame rate and rotation, startCapture streams YUV preview
 * frames into a single reusable buffer, and close tears everything down. Each frame is throttled
 * to the requested rate in onPreviewFrame and passed to the registered sink through deliverFrame,
 * which expects that sink to be a CameraManager2.CameraWorker; errors reach the same sink through
 * notifyError. Surface lifecycle events are turned into handler messages 107 and 108 on the
 * background handler given to the constructor. Shared state is guarded by stateLock, while the
 * sink and the handler each have their own lock, so callbacks from camera, surface and caller
 * threads can read them.
 */
package com.wh2007.hardware.camera;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.bumptech.glide.q.g;
import com.serenegiant.usb.USBMonitor;
import com.wh2007.base.a.CameraReporter;
import com.wh2007.base.widget.SurfaceCallback;
import com.wh2007.base.widget.WHSurfaceView;
import com.wh2007.hardware.camera2.CameraController;
import com.wh2007.hardware.camera2.PreviewCallback;
import com.wh2007.include.size.VideoSize;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Calls are expected in the order startPreview, startCapture, then select or setDisplay while
 * open, and stopPreview or close at the end; camera stays null outside an open session.
 */
public class CameraStream implements CameraController, Camera.PreviewCallback, Camera.ErrorCallback, SurfaceCallback {    // 摄像头流类
    private int cameraId = -1;
    private int cameraType = 0;
    private int videoSize = -1;
    private int previewWidth = 0;
    private int previewHeight = 0;
    private int fps = 0;
    private int facing = 0;
    private int rotation = 0;
    private int sensorOrientation = 0;
    /**
     * Minimum gap between delivered frames, 1000 / fps, so 15 fps gives 66 ms.
     */
    private long frameIntervalMillis = 0;
    private long lastFrameTime = 0;
    /**
     * Read without a lock by deliverFrame on the preview callback path, and also picks which frame
     * buffer key close releases.
     */
    private volatile boolean cameraDataMode = true;
    private boolean nv21Format = false;
    private boolean yv12Format = false;
    /**
     * True until openCamera succeeds and set back by close; startCapture and stopPreview return
     * early while it is true.
     */
    private boolean released = true;
    private boolean previewing = false;
    /**
     * Marks the next delivered frame; set on every configure and preview start and cleared once a
     * frame reaches the sink.
     */
    private boolean keyFrame = true;

    private Camera camera = null;
    private ArrayList<Integer> supportedVideoSizes = null;
    private WHSurfaceView surfaceView = null;
    /**
     * Holds the view that setDisplay replaced until stopPreview removes its callback and clears
     * it.
     */
    private WHSurfaceView previousSurfaceView = null;

    private PreviewCallback frameSink = null;

    private Handler handler;
    /**
     * Guards handler because close sets it to null while surface and error callbacks may still
     * read it.
     */
    private ReentrantLock handlerLock = new ReentrantLock();

    private ReentrantLock stateLock = new ReentrantLock();
    private ReentrantLock sinkLock = new ReentrantLock();

    /**
     * Rejects a null handler at once, because every surface callback and onError needs it to post
     * work.
     */
    CameraStream(Handler handler) {
        if (handler == null) {
            throw new NullPointerException("VideoStream Background Thread Handler can't be null !");
        }

        handlerLock.lock();
        try {
            this.handler = handler;
        } finally {
            handlerLock.unlock();
        }
    }

    private Handler getHandler() {
        handlerLock.lock();
        try {
            return handler;
        } finally {
            handlerLock.unlock();
        }
    }

    private PreviewCallback getFrameSink() {
        sinkLock.lock();
        try {
            return frameSink;
        } finally {
            sinkLock.unlock();
        }
    }

    private void setSink(PreviewCallback cb) {
        sinkLock.lock();
        try {
            frameSink = cb;
        } finally {
            sinkLock.unlock();
        }
    }

    /*****************************************************************************************
     ************************************** CONTROLLER ***************************************
     *****************************************************************************************/

    /**
     * 支持的格式
     */
    @Override
    public ArrayList<Integer> getSupportedFormats() {
        stateLock.lock();
        try {
            // Returns a copy, or an empty list before the first configure or after close, so
            // callers cannot change the internal list.
            return supportedVideoSizes == null ? new ArrayList<Integer>() : new ArrayList<>(supportedVideoSizes);
        }finally {
            stateLock.unlock();
        }
    }

    /**
     * 初始化摄像头
     */

    @Override
    public int startPreview(final int videoSize, final int fps, final int orient, final WHSurfaceView view,
                            final int cameraId, final int cameraType, USBMonitor.UsbControlBlock ctrlBlock, boolean frameDataMode) {

        // Each failure path both reports the code to the sink through notifyError and returns it;
        // the permission check runs before any state is touched.
        if( !UsbCameraManager.hasCameraPermission() ){
            g.b("MSS", "no camera permission");
            notifyError(-4431);
            return -4431;
        }

        if (cameraId < 0 || view == null) {
            g.b("MSS", "camera params illegal");
            notifyError(-4426);
            return -4426;
        }

        stateLock.lock();
        try {
            // Clamps the rate to 10 through 30, so 5 becomes 10 and 60 becomes 30; this also keeps
            // the division below from ever seeing zero.
            if (fps < 10) {
                this.fps = 10;
            } else if (fps > 30) {
                this.fps = 30;
            } else {
                this.fps = fps;
            }
            this.frameIntervalMillis = 1000 / this.fps;

            this.rotation = orient;
            this.videoSize = videoSize;
            // Must be stored before openCamera, which opens this.cameraId rather than its
            // argument.
            this.cameraId = cameraId;
            this.cameraType = cameraType;
            this.cameraDataMode = frameDataMode;

            this.lastFrameTime = System.currentTimeMillis();

            // Runs while holding stateLock, so configureCamera fills supportedVideoSizes and the
            // preview size without another thread seeing a half-set state.
            int ret = openCamera(videoSize, cameraId);
            if (ret != 0) {
                notifyError(ret);
                return ret;
            }

            // Only cleared after a successful open, so startCapture stays a no-op when opening
            // failed.
            released = false;
            this.surfaceView = view;
            surfaceView.addCallback(this);

            // The pool key has to match the one close builds from the same mode, cameraId and
            // cameraType, or the buffer is never released.
            if( frameDataMode ){
                UsbCameraManager.ensureFrameBuffer("pool_key_camera_data_" + UsbCameraManager.keyString(this.cameraId, this.cameraType), this.videoSize);}
            else{
                UsbCameraManager.ensureFrameBuffer("pool_key_data_draw_" + UsbCameraManager.packKey(this.cameraId, this.cameraType), this.videoSize);
            }
        } catch (Exception e) {
            e.printStackTrace();
            notifyError(-4516);
            return -4516;
        } finally {
            stateLock.unlock();
        }

        // hide the previous view and refresh the current one while no preview is running
        g.a(new Runnable() {
            @Override
            public void run() {

                SurfaceView prev;
                final WHSurfaceView cur;
                // The lock is taken only to copy the fields and released before any view call, so
                // UI work never runs under stateLock.
                stateLock.lock();
                try {
                    prev = previousSurfaceView;
                    cur = surfaceView;
                } finally {
                    stateLock.unlock();
                }
                if (prev != null) {
                    prev.setVisibility(SurfaceView.INVISIBLE);
                }
                boolean curPreviewing;
                stateLock.lock();
                try {
                    curPreviewing = previewing;
                } finally {
                    stateLock.unlock();
                }
                if (cur != null && !curPreviewing) {
                    cur.post(new Runnable() {
                        @Override
                        public void run() {
                            cur.setVisibility(SurfaceView.INVISIBLE);
                            cur.setVisibility(SurfaceView.VISIBLE);
                        }
                    });
                }
            }
        });
        // Copied under the lock because the sink call below runs after stateLock was released.
        int camId;
        int camType;
        stateLock.lock();
        try {
            camId = this.cameraId;
            camType = this.cameraType;
        } finally {
            stateLock.unlock();
        }

        // The sink is cast to CameraManager2.CameraWorker, so any other PreviewCallback type
        // registered here throws ClassCastException.
        PreviewCallback cb = getFrameSink();
        if (cb != null) {
            ((CameraManager2.CameraWorker) cb).scheduleReopen(camId, camType);
        }

        return 0;
    }


    private int openCamera(int videoSize, int cameraId) {
        try {
            // A second open without close is refused with -4429 so the existing device handle is
            // not lost.
            if (this.camera != null) {
                return -4429;
            }

            int cameraFacing = CameraInfo.CAMERA_FACING_FRONT;
            // An id outside 0 to getNumberOfCameras minus one maps to -1 and the method returns
            // -4433 before Camera.open is tried.
            int number_cameras = Camera.getNumberOfCameras();
            if (cameraId >= 0 && cameraId < number_cameras) {
                CameraInfo info = new CameraInfo();
                Camera.getCameraInfo(cameraId, info);
                if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
                    cameraFacing = 0;
                } else if (info.facing == CameraInfo.CAMERA_FACING_BACK) {
                    cameraFacing = 1;
                } else {
                    // TODO 如何处理？
                    cameraFacing = 2;
                }
            } else {
                cameraFacing = -1;
            }

            if (cameraFacing == -1) {
                return -4433;
            }

            this.facing = cameraFacing;
            // The error callback is set right after opening so device errors reach onError from
            // then on.
            camera = Camera.open(this.cameraId);
            camera.setErrorCallback(this);

            // Uses the stored rotation, so startPreview must set this.rotation before calling
            // openCamera.
            int ret = configureCamera(videoSize, rotation);

            if (ret != 0) {
                return ret;
            }

            g.b("MSS", (facing == 1 ? "Front" : "Back") + " Camera:" + this.cameraId + " Open OK!!");
            return 0;
        } catch (Exception e) {
            // Released and cleared so later calls see the camera as not open after a failed open
            // or configure.
            if (camera != null) {
                // Release failures are swallowed so the original exception is still logged and
                // reported.
                try {
                    camera.release();
                } catch (Exception ignored) {
                }
            }
            camera = null;
            e.printStackTrace();
            g.b("MSS", "Camera:" + this.cameraId + " Open error!! reason: " + e.toString());
            CameraReporter.reportInternal(4, 103,"camera", "camera open error!!");
            return -4516;
        }
    }

    /**
     * Requires an open camera; it sets display orientation, rebuilds supportedVideoSizes, picks
     * the preview size, focus mode and preview format, and returns 0 or -4423 when no usable size
     * was found.
     */
    private int configureCamera(int videoSize, int rotation) {
        if (camera == null) {
            return -4425;
        }

        // Any value other than the four Surface rotations leaves degrees at 0.
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
            default: break;
        }

        CameraInfo info = new CameraInfo();
        Camera.getCameraInfo(this.cameraId, info);
        g.b("MSS", "camera orientation is :" + info.orientation);

        int result = 0;
        this.sensorOrientation = info.orientation;
        // Front cameras are mirrored, so the sum is inverted: sensor 270 and ROTATION_90 give (270
        // + 90) % 360 = 0, then (360 - 0) % 360 = 0; a back camera with sensor 90 and ROTATION_0
        // gives (90 - 0 + 360) % 360 = 90.
        if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
            result = (this.sensorOrientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {  // back-facing
            result = (this.sensorOrientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);

        Camera.Parameters params = camera.getParameters();
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();

        // The list is reused and emptied on every configure so sizes from an earlier call never
        // linger.
        if (this.supportedVideoSizes == null) {
            this.supportedVideoSizes = new ArrayList<>();
        } else {
            this.supportedVideoSizes.clear();
        }

        VideoSize nativeSize;
        // Keeps only camera preview sizes that equal one of the VideoSize entries 0 through 7,
        // storing their size codes; a size listed twice by the camera is added twice.
        for (Camera.Size size : sizes) {
            for (int i = 7; i > -1; i--) {
                nativeSize = VideoSize.getWHVideoSize(i);
                if (nativeSize.width == size.width && nativeSize.height == size.height) {
                    this.supportedVideoSizes.add(nativeSize.size);
                }
            }
        }

        // Bubble sort into ascending size code order, so index 0 becomes the lowest code used by
        // both fallbacks below.
        for (int i = this.supportedVideoSizes.size() - 1; i > 0; i--) {
            for (int j = 0; j < i; j++) {
                if (this.supportedVideoSizes.get(j + 1) < this.supportedVideoSizes.get(j)) {
                    Integer ws = this.supportedVideoSizes.get(j);
                    this.supportedVideoSizes.set(j, this.supportedVideoSizes.get(j + 1));
                    this.supportedVideoSizes.set(j + 1, ws);
                }
            }
        }

        // Starts at -1 so that this.videoSize stays -1 unless a size is matched or a fallback is
        // found, which the check before setPreviewSize relies on.
        int ret = -1;
        VideoSize trySize = VideoSize.getWHVideoSize(videoSize);
        if (videoSize != -1) {
            int expectWidth = trySize.width;
            int expectHeight = trySize.height;

            this.videoSize = ret;
            boolean matched = false;
            // Requested size 640x480 and a camera list containing 640x480 sets the preview to it;
            // otherwise the fallback below takes supportedVideoSizes entry 0.
            for (Camera.Size size : sizes) {
                if (size.width == expectWidth && size.height == expectHeight) {
                    this.previewWidth = size.width;
                    this.previewHeight = size.height;
                    this.videoSize = videoSize;
                    matched = true;
                    break;
                }
            }
            // fall back to the smallest supported size when the requested one is unavailable
            if (!matched) {
                if (this.supportedVideoSizes != null && this.supportedVideoSizes.size() != 0) {
                    nativeSize = VideoSize.getWHVideoSize(this.supportedVideoSizes.get(0));
                    this.previewWidth = nativeSize.width;
                    this.previewHeight = nativeSize.height;
                    this.videoSize = VideoSize.getVideoSize(previewWidth, previewHeight);
                } else {
                    g.b("MSS", "resolutions got failed !!");
                }
            }
        } else {
            // A requested size of -1 means no preference and goes straight to the lowest supported
            // code.
            if (this.supportedVideoSizes != null && this.supportedVideoSizes.size() != 0) {
                nativeSize = VideoSize.getWHVideoSize(this.supportedVideoSizes.get(0));
                this.previewWidth = nativeSize.width;
                this.previewHeight = nativeSize.height;
                this.videoSize = VideoSize.getVideoSize(previewWidth, previewHeight);
            } else {
                g.b("MSS", "resolutions got failed !!");
            }
        }

        // Width and height keep the values from any earlier configure, so the videoSize check is
        // what rejects a call that matched nothing.
        if (previewWidth != 0 && previewHeight != 0 && this.videoSize != -1) {
            g.b("MSS", "width: " + previewWidth + " height: " + previewHeight);

            params.setPreviewSize(previewWidth, previewHeight);

            // Prefers continuous video focus and otherwise takes the first mode the camera
            // reports.
            List<String> modes = params.getSupportedFocusModes();
            if (modes.size() > 0) {
                if (modes.contains("continuous-video")) {
                    params.setFocusMode("continuous-video");
                } else {
                    params.setFocusMode(modes.get(0));
                }
            }

            // set the supported preview format, currently support YV12 and NV21
            List<Integer> previewFormats = params.getSupportedPreviewFormats();
            // NV21 wins over YV12 when both exist; if neither is listed the camera keeps its own
            // default format.
            if (previewFormats.contains(ImageFormat.NV21)) {
                params.setPreviewFormat(ImageFormat.NV21);
            } else if (previewFormats.contains(ImageFormat.YV12)) {
                params.setPreviewFormat(ImageFormat.YV12);
            }

            camera.setParameters(params);
            // Forces the first frame after a reconfigure to be flagged as key.
            keyFrame = true;
            return 0;
        }

        return -4423;
    }

    @Override
    public boolean isSupported(int cameraId, int cameraType) {
        // True only for the exact id and type currently held by this stream.
        stateLock.lock();
        try {
            if (this.cameraId == cameraId && this.cameraType == cameraType) {
                return true;
            }
            return false;
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * 开始预览摄像头
     */
    @Override
    public void startCapture() {

        // The flag is set under the lock before any camera call, so a second caller returns at
        // once instead of starting preview twice.
        stateLock.lock();
        try {
            if (previewing) {
                return;
            }
            previewing = true;
        } finally {
            stateLock.unlock();
        }

        if (released) {
            return;
        }

        if (this.camera == null) {
            notifyError(-4425);
            return;
        }

        // Error code -4422 when no view was attached, -4425 when no camera is open.
        if (this.surfaceView == null) {
            notifyError(-4422);
            return;
        }

        try {
            g.b("MSS", "startPreview");
            // The holder must belong to the current surfaceView, so setDisplay has to run before a
            // restart to switch targets.
            this.camera.setPreviewDisplay(surfaceView.getHolder());
            this.camera.setPreviewCallbackWithBuffer(this);
            // NV21 and YV12 use 12 bits per pixel, so 640x480 needs 640 * 480 * 3 / 2 = 460800
            // bytes.
            byte[] buffer = new byte[previewWidth * previewHeight * 3 / 2];
            // Only one buffer is queued, so the camera has nowhere to write the next frame until
            // this array is handed back through addCallbackBuffer, as recycleBuffer does.
            this.camera.addCallbackBuffer(buffer);
            this.camera.startPreview();
            keyFrame = true;

            // only YV12 and NV21 preview frames are delivered, other formats leave both flags untouched
            Camera.Parameters parameters = this.camera.getParameters();
            // The format is read back from the camera rather than assumed, because configureCamera
            // sets it only when NV21 or YV12 is supported.
            int format = parameters.getPreviewFormat();
            if (format == ImageFormat.YV12) {
                yv12Format = true;
                g.b("MSS", "Preview Format is YV12");
            } else if (format == ImageFormat.NV21) {
                nv21Format = true;
                g.b("MSS", "Preview Format is NV21");
            } else {
                g.b("MSS", "Preview Format is " + format);
            }

        } catch (Exception e) {
            e.printStackTrace();

            // Resetting the flag lets a later startCapture try again after a failure.
            stateLock.lock();
            try {
                previewing = false;
            } finally {
                stateLock.unlock();
            }

            notifyError(-4516);
            g.b("MSS", "start camera preview failed!");
            CameraReporter.report("camera", "start camera preview failed!");
        }
    }

    /**
     * 停止预览
     */
    @Override
    public void stopPreview() {

        // Clearing previewing first makes recycleBuffer stop returning buffers to the camera while
        // it is being stopped.
        stateLock.lock();
        try {
            if (!previewing) {
                return;
            }
            previewing = false;
        } finally {
            stateLock.unlock();
        }

        // A repeated call returns at the flag check, so close can call this even after the caller
        // already stopped preview.
        if (camera == null) {
            return;
        }

        if (released) {
            return;
        }

        try {
            g.b("MSS", "stopPreview");
            this.camera.stopPreview();
            this.camera.setPreviewDisplay(null);
        } catch (Exception e) {
            e.printStackTrace();
            notifyError(-4516);
            g.b("MSS", "stop camera preview failed!");
            CameraReporter.report("camera", "stop camera preview failed!");
        } finally {
            // Runs even when stopping throws, so no frame callback keeps arriving for a stopped
            // preview.
            this.camera.setPreviewCallbackWithBuffer(null);
        }

        stateLock.lock();
        try {
            // Only the replaced view loses this callback; the current surfaceView keeps it until
            // close.
            if (previousSurfaceView != null) {
                previousSurfaceView.removeCallback(this);
            }
        } finally {
            stateLock.unlock();
        }

        g.a(new Runnable() {
            @Override
            public void run() {
                SurfaceView view;
                stateLock.lock();
                try {
                    // The previous view is read and cleared together under the lock so it is made
                    // visible again only once.
                    view = previousSurfaceView;
                    previousSurfaceView = null;
                } finally {
                    stateLock.unlock();
                }

                if (view != null) {
                    view.setVisibility(SurfaceView.VISIBLE);
                }
            }
        });
    }

    /**
     * 关闭摄像头，停止预览，去除surface
     */
    @Override
    public void close() {

        // State is cleared under stateLock first; the camera itself is stopped and released
        // afterwards, outside that lock.
        stateLock.lock();
        try {
            if (supportedVideoSizes != null) {
                this.supportedVideoSizes.clear();
                this.supportedVideoSizes = null;
            }

            if (this.surfaceView != null) {
                this.surfaceView.removeCallback(this);
            }
            this.surfaceView = null;

            // Builds the same mode-dependent key startPreview used to create the buffer.
            if (this.cameraDataMode) {
                UsbCameraManager.releaseFrameBuffer("pool_key_camera_data_" + UsbCameraManager.keyString(this.cameraId, this.cameraType));
            }
            else {
                UsbCameraManager.releaseFrameBuffer("pool_key_data_draw_" + UsbCameraManager.packKey(this.cameraId, this.cameraType));
            }
        } finally {
            stateLock.unlock();
        }

        try {
            if (camera != null) {
                // Preview is stopped before release, and released is set only when a camera
                // existed and release returned normally.
                this.stopPreview();
                this.camera.release();
                this.camera = null;
                released = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            g.b("MSS", "close camera failed:" + e.toString());
        }
        // Dropping the handler last makes later surface callbacks and onError report -4424 instead
        // of posting messages.
        handlerLock.lock();
        try {
            this.handler = null;
        } finally {
            handlerLock.unlock();
        }
    }

    /****************************************************************************************
     ************************************* CALL BACKS ****************************************
     *****************************************************************************************/

    @Override
    public int setDisplay(WHSurfaceView view) {
        // Needs an open camera and a non-null view, since addCallback is called on the new view
        // directly.
        if (this.camera == null) {
            return -4425;
        }

        stateLock.lock();
        try {
            // The old view is kept in previousSurfaceView so stopPreview can detach it and make it
            // visible later.
            previousSurfaceView = this.surfaceView;
            this.surfaceView = view;
            surfaceView.addCallback(this);
        } finally {
            stateLock.unlock();
        }

        // Same hide and refresh as in startPreview: the replaced view is hidden, and the new one
        // is toggled to recreate its surface only while no preview runs.
        g.a(new Runnable() {
            @Override
            public void run() {

                SurfaceView prev;
                final WHSurfaceView cur;
                stateLock.lock();;
                try {
                    prev = previousSurfaceView;
                    cur = surfaceView;
                } finally {
                    stateLock.unlock();
                }
                if (prev != null) {
                    prev.setVisibility(SurfaceView.INVISIBLE);
                }
                boolean curPreviewing;
                stateLock.lock();
                try {
                    curPreviewing = previewing;
                } finally {
                    stateLock.unlock();
                }
                if (cur != null && !curPreviewing) {
                    cur.post(new Runnable() {
                        @Override
                        public void run() {
                            cur.setVisibility(SurfaceView.INVISIBLE);
                            cur.setVisibility(SurfaceView.VISIBLE);
                        }
                    });
                }
            }
        });
        return 0;
    }

    @Override
    public void onSurfaceCreated(int index, SurfaceHolder holder) {
        // Camera id and type are copied under the lock so the message carries one consistent pair.
        int camId;
        int camType;
        stateLock.lock();
        try {
            camId = this.cameraId;
            camType = this.cameraType;
        } finally {
            stateLock.unlock();
        }

        Handler handler = getHandler();

        if (handler == null) {
            notifyError(-4424);
            return;
        }

        Bundle data = new Bundle();
        Message message = handler.obtainMessage();
        // Message 107 with keys camera_id and camera_type tells the background thread that this
        // camera's surface now exists.
        message.what = 107;
        data.putInt("camera_id", camId);
        data.putInt("camera_type", camType);
        message.setData(data);
        handler.sendMessage(message);
    }

    @Override
    public void onSurfaceChanged(int index, SurfaceHolder holder, int format, int width, int height) { }

    @Override
    public void onSurfaceDestroyed(int index, SurfaceHolder holder) {
        int camId;
        int camType;
        stateLock.lock();
        try {
            camId = this.cameraId;
            camType = this.cameraType;
        } finally {
            stateLock.unlock();
        }

        Handler handler = getHandler();

        if (handler == null) {
            notifyError(-4424);
            return;
        }

        Bundle data = new Bundle();
        Message message = handler.obtainMessage();
        // Message 108 mirrors 107 for a destroyed surface, with the same bundle keys.
        message.what = 108;
        data.putInt("camera_id", camId);
        data.putInt("camera_type", camType);
        message.setData(data);
        handler.sendMessage(message);
    }

    /**
     * 数据回调
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        try {
            long now = System.currentTimeMillis();
            // Throttles to the requested rate: at a 30 fps camera and a 15 fps request, the gap is
            // 66 ms, so frames 33 ms apart are alternately delivered and recycled.
            if (now - lastFrameTime >= frameIntervalMillis) {  // skip frames for realising setted frame rate
                if (yv12Format) {
                    deliverFrame(data, data.length, 2);
                } else if (nv21Format) {
                    deliverFrame(data, data.length, 1);
                } else {
                    // just drop NO-YV12-format and NO-NV21-format frame
                    recycleBuffer(data);
                }
                // The timestamp moves only for frames that passed the gap check, so dropped frames
                // never push the next delivery back.
                lastFrameTime = now;  // reset timestamp
            } else {
                recycleBuffer(data);
            }
        } catch (Exception e) {
            // Any exception still returns the buffer, otherwise the single queued buffer would be
            // lost and frames would stop.
            recycleBuffer(data);
            e.printStackTrace();
        }
    }

    @Override
    public void onError(int i, Camera camera) {
        // With the handler gone after close the camera error becomes -4424 at once; otherwise
        // -5536 is posted to run on the handler thread.
        if (getHandler() == null) {
            notifyError(-4424);
            return;
        }

        Handler handler = getHandler();
        Runnable task = new Runnable() {
            @Override
            public void run() {
                notifyError(-5536);
            }
        };
        if (handler == null) {
            Log.e("ThreadUtil", "runInHandlerThread failed, cause handler is null !");
        } else if (handler.getLooper() == null) {
            Log.e("ThreadUtil", "runInHandlerThread failed, cause looper is null !");
        } else {
            handler.post(task);
        }

        g.b("MSS", "Camera:" + cameraId + " Open error!! reason: " + i);
        CameraReporter.reportInternal(4, 103,"camera", "camera open error with errCode: " + i);
    }

    @Override
    public void setPreviewCallback(PreviewCallback cb) {
        setSink(cb);
    }

    @Override
    public int getStatus() {
        stateLock.lock();
        try {
            return fps;
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public int getHeight() {
        stateLock.lock();
        try {
            return videoSize;
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public int getWidth() {
        stateLock.lock();
        try {
            return facing;
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public int getPixelFormat() {
        stateLock.lock();
        try {
            return rotation;
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public int getFps() {
        stateLock.lock();
        try {
            return cameraId;
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public int getCameraId() {
        stateLock.lock();
        try {
            return cameraType;
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public int select(int size, int fps, int rotation) {
        // Each of size, fps and rotation accepts -1 to keep the current value; nothing is done
        // when all three end up unchanged.
        if (this.camera == null) {
            return -4425;
        }

        stateLock.lock();
        try {
            if (fps == -1) {
                fps = this.fps;
            }
            if (size == -1) {
                size = this.videoSize;
            }
            if (rotation == -1) {
                rotation = this.rotation;
            }
            if (this.videoSize == size && this.fps == fps && this.rotation == rotation) {
                return 0;
            }

            g.b("MSS", "videoSize: " + size + " fps: " + fps);
            if (this.fps != fps) {
                // Only a lower bound of 10 applies here, so a request of 60 gives an interval of
                // 1000 / 60 = 16 ms.
                if (fps < 10) {
                    this.fps = 10;
                } else {
                    this.fps = fps;
                }
                this.frameIntervalMillis = 1000 / this.fps;
            }

            // An unknown rotation is replaced with ROTATION_0 before comparing against the current
            // one.
            if (rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_90 &&
                    rotation != Surface.ROTATION_180 && rotation != Surface.ROTATION_270) {
                rotation = Surface.ROTATION_0;
            }

            // A change of rate alone needs no restart, since onPreviewFrame reads the new
            // interval; size or rotation changes stop, reconfigure and restart preview.
            if (this.videoSize != size || this.rotation != rotation) {
                // stateLock is a ReentrantLock, so stopPreview, configureCamera and startCapture
                // can lock it again while select still holds it.
                this.stopPreview();
                this.rotation = rotation;
                int ret = configureCamera(size, rotation);
                if (ret == 0) {
                    this.startCapture();
                } else {
                    return ret;
                }
            }
        } finally {
            stateLock.unlock();
        }

        return 0;
    }

    private void deliverFrame(byte[] data, int length, int format) {
        int camId;
        int camType;
        int camFace;
        int camFps;
        int sensorOrientation;

        // Identity, facing and rate are copied under the lock, while the preview size, sensor
        // orientation and key flag are read after it is released.
        stateLock.lock();
        try {
            camId = this.cameraId;
            camType = this.cameraType;
            camFace = this.facing;
            camFps = this.fps;
        } finally {
            stateLock.unlock();
        }

        // Without a sink the frame is not delivered and the buffer goes straight back to the
        // camera.
        PreviewCallback cb = getFrameSink();
        if (cb != null) {
            sensorOrientation = this.sensorOrientation;
            int width = this.previewWidth;  // actual width of preview
            int height = this.previewHeight;  // actual height of preview
            // The format argument is 2 for YV12 and 1 for NV21, as chosen in onPreviewFrame.
            boolean key = keyFrame;
            boolean cameraDataMode = this.cameraDataMode;

            // transfer preview stream to the listener
            ((CameraManager2.CameraWorker) cb).onPreviewFrame(camId, camType, camFace, sensorOrientation, format, data, null, null,
                    null, length, width, height, camFps, key, cameraDataMode);

            // Only the first frame after a start or reconfigure carries the key flag.
            keyFrame = false;  // turn off key frame flag after sent
        } else {
            recycleBuffer(data);
        }
    }

    /**
     * Returns a frame array to the camera only while previewing and only when its length equals
     * the current width * height * 3 / 2, so arrays sized for an earlier resolution are dropped.
     */
    void recycleBuffer(byte[] data) {
        if (camera == null) {
            return;
        }

        if (data == null) {
            return;
        }

        boolean isPreviewing;
        stateLock.lock();
        try {
            isPreviewing = previewing;
        } finally {
            stateLock.unlock();
        }

        if (isPreviewing) {
            if (data.length == previewWidth * previewHeight * 3 / 2) {
                this.camera.addCallbackBuffer(data);
            }
        }
    }

    /**
     * Errors are forwarded to the sink with the current camera id and type; with no sink
     * registered they are silently dropped.
     */
    private void notifyError(int resultCode) {
        int camId;
        int camType;

        stateLock.lock();
        try {
            camId = this.cameraId;
            camType = cameraType;
        } finally {
            stateLock.unlock();
        }

        PreviewCallback cb = getFrameSink();
        if (cb == null) {
            return;
        }

        ((CameraManager2.CameraWorker) cb).notifyEvent(resultCode, camId, camType);
    }
}
