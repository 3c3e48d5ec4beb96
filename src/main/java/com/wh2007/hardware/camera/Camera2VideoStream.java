/*
 * Opens one Camera2 device, runs a preview capture session on it and passes each YUV frame to a
 * PreviewCallback. startPreview clamps the frame rate and asks CameraManager to open the camera.
 * onOpened, which runs on the background handler, reads the sensor orientation and supported YUV
 * sizes, then either starts capture itself or hands the preview view to g.a. startCapture targets
 * an ImageReader, plus the view's surface when it is ready. onImageAvailable throttles frames to
 * the chosen rate, checks the plane layout and forwards the buffers. Shared state is read and
 * written under stateLock, callbacks are invoked under callbackLock, and select and setDisplay
 * need a device that onOpened has already stored.
 */
package com.wh2007.hardware.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import com.bumptech.glide.q.g;
import com.serenegiant.usb.USBMonitor;
import com.wh2007.base.a.CameraReporter;
import com.wh2007.base.widget.SurfaceCallback;
import com.wh2007.base.widget.WHSurfaceView;
import com.wh2007.hardware.camera2.CameraController;
import com.wh2007.hardware.camera2.PreviewCallback;
import com.wh2007.include.size.VideoSize;
import com.wh2007.open.OpenSdk;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * <p>描述：Camera2设备</p>
 */
@TargetApi(21)
public class Camera2VideoStream extends CameraDevice.StateCallback implements CameraController, SurfaceCallback, ImageReader.OnImageAvailableListener {

    private int cameraId = -1;              // 自定义相机id
    private int cameraType = 0;             // 相机类型
    /**
     * A value of -1 tells selectResolution to take the first entry of resolutions, which after
     * sorting is the lowest code.
     */
    private int resolutionIndex = -1;       // 分辨率
    private int previewWidth = 0;           // 宽
    private int previewHeight = 0;          // 高
    private int frameRate = 0;              // 帧率
    private int facing = 0;                 // 摄像头（前后）
    private int sensorOrientation = 0;      // 角度
    /**
     * Set to 1000 / frameRate in whole milliseconds: 15 fps gives 66, 30 fps gives 33.
     */
    private long frameIntervalMs = 0;       // 帧率间隔
    /**
     * Time of the last frame passed to the callback; frames arriving sooner than frameIntervalMs
     * after it are dropped.
     */
    private long lastFrameTime = 0;         // 上一帧时间

    private boolean closed = false;         // 是否已经关闭
    private boolean previewing = false;     // 是否正在预览
    private boolean sessionStarting = false;// 会话正在开始
    /**
     * Lets the next frame bypass the throttle and is passed to the callback as isFirst;
     * onConfigured sets it again for each new session.
     */
    private boolean firstFrame = true;      // 是否是第一帧
    /**
     * Set by setDisplay and cleared in onSurfaceCreated; stopPreview skips its restart only when
     * this and closed are both set.
     */
    private boolean surfaceSwitching = false;    //surface切换

    private CameraDevice cameraDevice = null;   // 相机device
    private CameraManager cameraManager = null; //  相机管理类
    private CameraCaptureSession captureSession = null; // 捕获session
    private CaptureRequest captureRequest = null;       // 捕获请求
    private WHSurfaceView previewView = null;           // 预览视图
    /**
     * Previous view kept by setDisplay until stopPreview unregisters it and the posted runnable
     * clears it.
     */
    private WHSurfaceView oldPreviewView = null;        // 预览切换，保存旧的视图
    /**
     * VideoSize codes matching the camera's YUV output sizes, sorted ascending by
     * updateResolutions; null until the first onOpened.
     */
    private ArrayList<Integer> resolutions = null;      // 分辨率集合
    /**
     * Recreated by every startCapture and closed by stopPreview and close.
     */
    private ImageReader imageReader;
    private PreviewCallback previewCallback = null;     // 相机回调

    private Handler backgroundHandler;      // 后台handler
    /**
     * Guards the camera, session, view and frame-rate fields; it is taken again inside onError and
     * notifyError, which the reentrant lock allows.
     */
    private ReentrantLock stateLock = new ReentrantLock();
    /**
     * Serialises calls into previewCallback; it is taken after stateLock has been released or
     * while it is still held, never the other way round.
     */
    private ReentrantLock callbackLock = new ReentrantLock();

    /**
     * All camera device, session and image callbacks are delivered on this handler, so a null
     * handler is rejected at construction.
     */
    Camera2VideoStream(Handler handler) {
        if (handler == null) {
            throw new NullPointerException("VideoStream2 Background Thread Handler can't be null !");
        }
        backgroundHandler = handler;
    }

    /**
     * Builds a YUV_420_888 reader at the current preview size holding at most two images, so
     * onImageAvailable must close the images it acquires. Returns null on failure, which
     * startCapture reports as -4419.
     */
    private Surface createSurface() {
        try {
            imageReader = ImageReader.newInstance(previewWidth, previewHeight, ImageFormat.YUV_420_888, 2);
            imageReader.setOnImageAvailableListener(this, backgroundHandler);
            return imageReader.getSurface();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Copies id and type under stateLock first, so the callback runs without holding stateLock.
     */
    private void notifyPreviewSize() {
        stateLock.lock();
        int id;
        int type;
        try {
            id = cameraId;
            type = cameraType;
        } finally {
            stateLock.unlock();
        }
        callbackLock.lock();
        try {
            if (previewCallback != null) {
                previewCallback.onPreviewSizeChange(id, type);
            }
        } finally {
            callbackLock.unlock();
        }
    }

    /**
     * Releases the camera: closing the device also closes its capture session, and the reader is
     * closed with it.
     */
    @Override
    public void close() {
        // Set before taking the lock so that an onDisconnected arriving during shutdown already
        // sees it and reports no -4418.
        closed = true;
        stateLock.lock();
        try {
            previewing = false;
            captureSession = null;
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
            }
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * Needs the device from onOpened; with no device it reports -4425. Returns as soon as the
     * session request is issued, and onConfigured later sets previewing and starts the repeating
     * request.
     */
    @Override
    public void startCapture() {
        // Guards against a second session while one is running or still being configured.
        // sessionStarting stays set until onConfigured or onConfigureFailed.
        if (previewing || sessionStarting) return;

        if (cameraDevice == null) {
            notifyError(-4425);
            return;
        }
        g.b("MSVideoStream2", "startPreview");
        stateLock.lock();
        try {
            // 选择一个 视频size
            selectResolution(resolutionIndex);

            List<Surface> surfaces = new ArrayList<>();
            // The reader takes previewWidth and previewHeight, so the resolution must be chosen
            // first.
            Surface imageSurface = createSurface();
            if (imageSurface == null) {
                notifyError(-4419);
                return;
            }
            surfaces.add(imageSurface);
            Surface surface = null;

            // The view's surface joins the session only when it already exists; otherwise frames
            // go only to the reader.
            if (previewView != null && previewView.isSurfaceReady()) {
                SurfaceHolder holder = previewView.getHolder();
                if (holder != null) {
                    surface = holder.getSurface();
                    surfaces.add(surface);
                }
            }

            CaptureRequest.Builder requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

            requestBuilder.addTarget(imageSurface);
            if (surface != null) {
                requestBuilder.addTarget(surface);
            }

            // Fixed auto-focus mode; no other controls are set, so the device defaults for
            // TEMPLATE_PREVIEW apply.
            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);

            captureRequest = requestBuilder.build();
            // Both callbacks run on backgroundHandler and take stateLock, so neither can clear
            // sessionStarting before this method sets it and releases the lock.
            cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    stateLock.lock();
                    try {
                        captureSession = session;
                        // Resetting firstFrame lets the first frame of each new session through
                        // the throttle.
                        firstFrame = true;
                        previewing = true;
                        sessionStarting = false;
                        // No capture callback is given; frames are observed only through the
                        // reader listener.
                        session.setRepeatingRequest(captureRequest, null, backgroundHandler);
                    } catch (CameraAccessException ex) {
                        ex.printStackTrace();
                        onError(cameraDevice, -4431);
                    } catch (IllegalStateException e) {
                        // Only logged, with no error event, so previewing stays true even though
                        // no repeating request is running.
                        g.b("MSVideoStream2", "setRepeatingRequest with result IllegalStateException");
                    } finally {
                        stateLock.unlock();
                    }
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    stateLock.lock();
                    try {
                        // Clearing sessionStarting lets a later startCapture try again after the
                        // -4417 error.
                        captureSession = null;
                        sessionStarting = false;
                        g.b("MSVideoStream2", "onConfigureFailed");
                        CameraReporter.report("camera", "onConfigureFailed");
                        onError(cameraDevice, -4417);
                    } finally {
                        stateLock.unlock();
                    }
                }

            }, backgroundHandler);
            // Set after createCaptureSession returns, while stateLock is still held.
            sessionStarting = true;
            g.b("MSVideoStream2", (facing == 0 ? "Front" : "Back") + " Camera:" + cameraId + " Open OK!!");
        } catch (CameraAccessException ex) {
            ex.printStackTrace();
            onError(cameraDevice, -4431);
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * Returns cameraType, not cameraId, read under stateLock.
     */
    @Override
    public int getCameraId() {
        stateLock.lock();
        try {
            return cameraType;
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * A disconnect after close() is expected and is not reported.
     */
    @Override
    public void onDisconnected(@NonNull CameraDevice camera) {
        if (!closed) {
            onError(camera, -4418);
        }
    }

    /**
     * Also used internally with custom negative codes; every error becomes a notifyEvent on the
     * callback.
     */
    @Override
    public void onError(@NonNull CameraDevice camera, int error) {
        notifyError(error);
    }

    /**
     * Runs on the background handler. State is read under stateLock; the callback is then called
     * under callbackLock only, so the two locks are never held together here. The image is closed
     * only after the callback has read its plane buffers.
     */
    @Override
    public void onImageAvailable(ImageReader reader) {
        stateLock.lock();
        int yuvLayout = -1;
        ByteBuffer bufferY = null;
        ByteBuffer bufferU = null;
        ByteBuffer bufferV = null;
        int uvSize;
        boolean isFirst;
        Image image;
        try {
            // Frames that arrive after stopPreview cleared previewing are ignored here without
            // being acquired.
            if (!previewing) return;

            // acquireLatestImage closes any older pending image, so only the newest frame is
            // considered.
            image = reader.acquireLatestImage();
            if (image == null) return;

            // Example at 15 fps, where the interval is 66 ms: a frame 40 ms after the last
            // delivered one is closed and dropped, and one 70 ms after it is delivered.
            if ((System.currentTimeMillis() - lastFrameTime < frameIntervalMs) && !firstFrame) {
                image.close();
                return;
            }
            lastFrameTime = System.currentTimeMillis();

            // Returns -1 when the format, plane count, crop size or strides don't match, and the
            // default branch below drops that frame.
            yuvLayout = detectYuvLayout(image);
            if (yuvLayout != -1) {
                bufferY = image.getPlanes()[0].getBuffer();
                bufferU = image.getPlanes()[1].getBuffer();
                bufferV = image.getPlanes()[2].getBuffer();
            }

            switch (yuvLayout) {
                case 4: {
                    // For planar layout 4 the size passed is the sum of all three planes'
                    // remaining bytes.
                    uvSize = bufferY.remaining() + bufferU.remaining() + bufferV.remaining();
                    break;
                }
                case 5: {
                    // For interleaved layout 5 only the Y and V buffers are summed, because the V
                    // buffer already spans the interleaved chroma data.
                    uvSize = bufferY.remaining() + bufferV.remaining();
                    break;
                }
                default: {
                    image.close();
                    return;
                }
            }

            // Copied under the lock so the callback gets the value that was current for this
            // frame.
            isFirst = firstFrame;
            if (firstFrame) firstFrame = false;
        } finally {
            stateLock.unlock();
        }

        // The buffers stay valid only while the image is open, which is why image.close() sits in
        // this finally block after the callback.
        callbackLock.lock();
        try {
            if (previewCallback != null) {
                previewCallback.onPreviewFrame(cameraId, cameraType, facing, sensorOrientation, yuvLayout, null, bufferY, bufferU, bufferV, uvSize, previewWidth, previewHeight, frameRate, isFirst, true);
            }
        } finally {
            callbackLock.unlock();
            image.close();
        }
    }

    /**
     * Called on backgroundHandler after openCamera. Each missing characteristic produces its own
     * error code and returns before notifyPreviewSize.
     */
    @Override
    public void onOpened(@NonNull CameraDevice camera) {
        stateLock.lock();
        try {
            cameraDevice = camera;
            // cameraManager was stored by openCamera before the open request, so it is set by the
            // time this runs.
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(camera.getId());

            Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            if (orientation == null) {
                onError(camera, -4421);
                return;
            }
            sensorOrientation = orientation;
            g.b("MSVideoStream2", "camera orientation is :" + sensorOrientation);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) {
                onError(camera, -4420);
                return;
            }
            // Only YUV_420_888 sizes are considered, matching the reader format used in
            // createSurface.
            Size[] sizes = map.getOutputSizes(ImageFormat.YUV_420_888);
            if (sizes != null) {
                updateResolutions(sizes);
            } else {
                onError(camera, -4423);
                return;
            }

            // With a ready view, capture is not started here; the visibility runnable goes to g.a
            // instead.
            if (previewView != null && previewView.isSurfaceReady()) {
                // 有预览View，在UI线程刷新其可见性
                g.b("MSVideoStream2", "startPreview with preView");
                g.a(new Runnable() {
                    @Override
                    public void run() {
                        stateLock.lock();
                        try {
                            if (oldPreviewView != null) {
                                oldPreviewView.setVisibility(View.INVISIBLE);
                            }
                            if (previewView != null) {
                                previewView.setVisibility(View.INVISIBLE);
                                previewView.setVisibility(View.VISIBLE);
                            }
                        } finally {
                            stateLock.unlock();
                        }
                    }
                });
            } else {
                // 直接开始预览
                g.b("MSVideoStream2", "startPreview directly");
                // Without a view, capture starts at once so frames reach the callback through the
                // reader alone.
                startCapture();
            }
            // Runs on both branches after a successful read of the characteristics, even before
            // the session is configured.
            notifyPreviewSize();
        } catch (CameraAccessException ex) {
            ex.printStackTrace();
            onError(camera, -4431);
            g.b("MSVideoStream2", "Camera:" + cameraId + " Open error!! reason: " + ex.toString());
            CameraReporter.report("camera", "camera open error!!");
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * Assigned without callbackLock; later notifications read whatever reference is current.
     */
    @Override
    public void setPreviewCallback(PreviewCallback callback) {
        previewCallback = callback;
    }

    /**
     * Returns resolutionIndex under stateLock.
     */
    @Override
    public int getHeight() {
        stateLock.lock();
        try {
            return resolutionIndex;
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * Returns cameraId under stateLock.
     */
    @Override
    public int getFps() {
        stateLock.lock();
        try {
            return cameraId;
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * Returns a copy so callers can't change the internal list; empty before the first onOpened.
     */
    @Override
    public ArrayList<Integer> getSupportedFormats() {
        stateLock.lock();
        try {
            return resolutions == null ? new ArrayList<Integer>() : new ArrayList<>(resolutions);
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * Returns 0 once the open request is issued; the device arrives later in onOpened. Codes:
     * -4429 if already open, -4433 if facing can't be read, -4435 with no CameraManager, -4516 on
     * any exception.
     */
    private int openCamera(int id) {
        try {
            if (cameraDevice != null) {
                return -4429;
            }
            String cameraId = String.valueOf(id);
            // Stays -1 when the manager or characteristics are unavailable, which becomes error
            // -4433.
            int facingTmp = -1;     // 前 0， 后 1

            CameraManager cameraMan = (CameraManager) OpenSdk.getContext().getSystemService(Context.CAMERA_SERVICE);
            if (cameraMan != null) {
                String cameraIdTmp = String.valueOf(id);
                try {
                    CameraCharacteristics characteristics = cameraMan.getCameraCharacteristics(cameraIdTmp);
                    // Front maps to 0 and back to 1; any other lens facing maps to 2.
                    Integer facingIdTmp = characteristics.get(CameraCharacteristics.LENS_FACING);

                    if (facingIdTmp != null) {
                        if (facingIdTmp == CameraCharacteristics.LENS_FACING_FRONT) {
                            facingTmp = 0;
                        } else if (facingIdTmp == CameraCharacteristics.LENS_FACING_BACK) {
                            facingTmp = 1;
                        } else {
                            facingTmp = 2;      // 外接摄像头
                        }
                    }
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            }

            if (facingTmp == -1) {
                return -4433;
            }

            facing = facingTmp;
            // Stored for onOpened, which reads the characteristics again through it.
            cameraManager = (CameraManager) OpenSdk.getContext().getSystemService(Context.CAMERA_SERVICE);
            if (cameraManager == null) {
                return -4435;
            }

            // Passes this object as the device StateCallback, so onOpened, onDisconnected and
            // onError arrive on backgroundHandler.
            cameraManager.openCamera(cameraId, this, backgroundHandler);
            return 0;
        } catch (Exception ex) {
            cameraDevice = null;
            ex.printStackTrace();
            g.b("MSVideoStream2", "Camera:" + this.cameraId + " Open error!! reason: " + ex.toString());
            CameraReporter.reportInternal(4, 103, "camera", "camera open error!!");
        }
        return -4516;
    }

    /**
     * Sets previewWidth, previewHeight and resolutionIndex from a VideoSize code; an unknown or -1
     * code falls back to resolutions.get(0), the lowest code after sorting.
     */
    private void selectResolution(int size) {
        // When resolutions is empty or null, the preview size keeps its earlier values and only a
        // log line records it.
        if (size == -1 || resolutions == null) {
            if (resolutions == null || resolutions.size() == 0) {
                g.b("MSVideoStream2", "resolutions set failed !!");
                return;
            }

            VideoSize videoSize = VideoSize.getWHVideoSize(resolutions.get(0));
            previewWidth = videoSize.width;
            previewHeight = videoSize.height;
            resolutionIndex = VideoSize.getVideoSize(previewWidth, previewHeight);
            return;
        }

        // Cleared first so that a code not present in the list can't stay selected.
        resolutionIndex = -1;
        for (Integer videoSize : resolutions) {
            // The Integer is unboxed, so this compares values, not references.
            if (videoSize == size) {
                VideoSize videoSize1 = VideoSize.getWHVideoSize(size);
                previewWidth = videoSize1.width;
                previewHeight = videoSize1.height;
                resolutionIndex = size;
                return;
            }
        }
        // Example: resolutions [2, 5] with a request for 4 finds no match, so the size of code 2
        // is used and resolutionIndex is recomputed from its width and height.
        if (resolutions.size() == 0) {
            g.b("MSVideoStream2", "resolutions set failed !!");
            return;
        }

        VideoSize videoSize = VideoSize.getWHVideoSize(resolutions.get(0));
        previewWidth = videoSize.width;
        previewHeight = videoSize.height;
        resolutionIndex = VideoSize.getVideoSize(previewWidth, previewHeight);
    }

    /**
     * True only when cameraId equals size and cameraType equals fps.
     */
    @Override
    public boolean isSupported(int size, int fps) {
        stateLock.lock();
        try {
            return cameraId == size && cameraType == fps;
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public int getPixelFormat() {
        return 0;
    }

    /**
     * Returns facing: 0 front, 1 back, 2 other.
     */
    @Override
    public int getWidth() {
        stateLock.lock();
        try {
            return facing;
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * Rebuilds the list in place, keeping the same ArrayList when one already exists.
     */
    private void updateResolutions(Size[] sizes) {
        if (resolutions == null) {
            resolutions = new ArrayList<Integer>();
        } else {
            resolutions.clear();
        }

        VideoSize videoSize;
        for (Size size : sizes) {
            // Each output size is checked against codes 7 down to 0, and every code whose width
            // and height match adds its size value.
            for (int t = 7; t > -1; --t) {
                videoSize = VideoSize.getWHVideoSize(t);
                if (videoSize.width == size.getWidth() && videoSize.height == size.getHeight()) {
                    resolutions.add(videoSize.size);
                }
            }
        }

        // 冒泡 升序排序
        for (int i = resolutions.size() - 1; i > 0; --i) {
            // Bubble sort, ascending. Example: [5, 2, 7] becomes [2, 5, 7], so index 0 holds the
            // lowest code.
            for (int j = 0; j < i; ++j) {
                if (resolutions.get(j + 1) < resolutions.get(j)) {
                    int temp = resolutions.get(j);
                    resolutions.set(j, resolutions.get(j + 1));
                    resolutions.set(j + 1, temp);
                }
            }
        }
    }

    /**
     * An argument of -1 keeps the current value. Returns -4425 before onOpened and 0 otherwise;
     * format is not used.
     */
    @Override
    public int select(int size, int fps, int format) {
        if (cameraDevice == null) {
            return -4425;
        }
        stateLock.lock();
        try {
            if (fps == -1) {
                fps = frameRate;
            }
            if (size == -1) {
                size = resolutionIndex;
            }

            if (resolutionIndex != size || frameRate != fps) {
                g.b("MSVideoStream2", "videoSize: " + size + " fps: " + fps);

                if (frameRate != fps) {
                    // Only a lower bound of 10 is applied here; values above 30 are kept, unlike
                    // in startPreview.
                    if (fps < 10) {
                        frameRate = 10;
                    } else {
                        frameRate = fps;
                    }
                    // A frame-rate change alone only changes the throttle in onImageAvailable; the
                    // session is not rebuilt.
                    frameIntervalMs = 1000 / frameRate;
                }

                // A new resolution needs a new reader, so the session is torn down and capture is
                // started again.
                if (resolutionIndex != size) {
                    resolutionIndex = size;
                    stopPreview();
                    startCapture();
                }
            }
        } finally {
            stateLock.unlock();
        }
        return 0;
    }

    /**
     * Returns frameRate under stateLock.
     */
    @Override
    public int getStatus() {
        stateLock.lock();
        try {
            return frameRate;
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * Returns 0 once the open request is issued; preview actually begins in onOpened on
     * backgroundHandler. The format, usbCtrlBlock and real arguments are not used.
     */
    @Override
    public int startPreview(int resolution, int fps, int format, WHSurfaceView view, int id, int type, USBMonitor.UsbControlBlock usbCtrlBlock, boolean real) {
        // Fails with -4431, also sent as an event, when UsbCameraManager.hasCameraPermission() is
        // false.
        if (!UsbCameraManager.hasCameraPermission()) {
            g.b("MSVideoStream2", "no camera permission");
            notifyError(-4431);
            return -4431;
        }

        if (id < 0) {
            g.b("MSVideoStream2", "camera params illegal");
            notifyError(-4426);
            return -4426;
        }

        stateLock.lock();
        try {
            // Clamped to 10..30: 5 becomes 10, giving a 100 ms interval, and 60 becomes 30, giving
            // 33 ms.
            if (fps < 10) {
                frameRate = 10;
            } else if (fps > 30) {
                frameRate = 30;
            } else {
                frameRate = fps;
            }
            frameIntervalMs = 1000 / frameRate;
            resolutionIndex = resolution;
            cameraId = id;
            cameraType = type;
            // Starting from now means the first frame still needs the firstFrame bypass to skip
            // the throttle.
            lastFrameTime = System.currentTimeMillis();

            // cameraId is set above before this call because the error paths log and report it.
            int ret = openCamera(id);
            if (ret != 0) {
                notifyError(ret);
                return ret;
            }

            // 视频预览
            if (view != null) {
                // Registered only after a successful open request, so a failed open leaves the
                // earlier view in place.
                previewView = view;
                previewView.addCallback(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
            notifyError(-4516);
            return -4516;
        } finally {
            stateLock.unlock();
        }
        return 0;
    }

    /**
     * Tears down the session and reader only while previewing; in every case it then tries
     * startCapture again.
     */
    @Override
    public void stopPreview() {
        if (previewing) {
            // Cleared before the lock is taken so onImageAvailable stops handling frames straight
            // away.
            previewing = false;
            g.b("MSVideoStream2", "stopPreview");

            stateLock.lock();
            try {
                if (captureSession != null) {
                    g.b("MSVideoStream2", "stopRepeating");
                    // Repeating capture is stopped and in-flight captures are aborted before the
                    // session is closed.
                    captureSession.stopRepeating();
                    captureSession.abortCaptures();
                    captureSession.close();
                    captureSession = null;
                }

                try {
                    // The reader is closed here because startCapture always creates a new one.
                    if (imageReader != null) {
                        imageReader.close();
                        imageReader = null;
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }

            } catch (CameraAccessException e) {
                e.printStackTrace();
                notifyError(-4516);
                g.b("MSVideoStream2", "stop camera preview failed!");
                CameraReporter.report("camera", "stop camera preview failed!");
            } finally {
                stateLock.unlock();
            }

            stateLock.lock();
            try {
                // The old view stops reporting surface events to this object; its visibility is
                // reset in the runnable below.
                if (oldPreviewView != null) {
                    oldPreviewView.removeCallback(this);
                }
            } finally {
                stateLock.unlock();
            }

            g.a(new Runnable() {
                @Override
                public void run() {
                    stateLock.lock();
                    try {
                        if (oldPreviewView != null) {
                            oldPreviewView.setVisibility(View.VISIBLE);
                        }
                        oldPreviewView = null;
                    } finally {
                        stateLock.unlock();
                    }
                }
            });
        }

        // 重新启动预览
        if (!closed || !surfaceSwitching) {
            // Skipped only when both closed and surfaceSwitching are set; startCapture's own
            // guards then decide whether a session is created.
            startCapture();
        }
    }

    /**
     * Clears surfaceSwitching, then sends the same message 108 that onSurfaceDestroyed sends.
     */
    @Override
    public void onSurfaceCreated(int id, SurfaceHolder holder) {
        g.b("MSVideoStream2", "surfaceCreated");
        stateLock.lock();
        try {
            surfaceSwitching = false;
        } finally {
            stateLock.unlock();
        }

        onSurfaceDestroyed(id, holder);
    }

    /**
     * Size changes are ignored; the session keeps the surface it was built with.
     */
    @Override
    public void onSurfaceChanged(int id, SurfaceHolder holder, int pixelFormat, int width, int height) {

    }

    @Override
    public void onSurfaceDestroyed(int id, SurfaceHolder holder) {
        g.b("MSVideoStream2", "surfaceDestroyed");
        stateLock.lock();
        int oldId, oldType;
        try {
            oldId = cameraId;
            oldType = cameraType;
        } finally {
            stateLock.unlock();
        }

        // Without a handler the event can't be posted and -4424 is reported instead.
        if (backgroundHandler == null) {
            notifyError(-4424);
            return;
        }
        Bundle bundle = new Bundle();
        Message msg = backgroundHandler.obtainMessage();
        // Handled by whoever owns backgroundHandler; the bundle carries the camera id and type
        // read above.
        msg.what = 108;
        bundle.putInt("camera_id", oldId);
        bundle.putInt("camera_type", oldType);
        msg.setData(bundle);
        backgroundHandler.sendMessage(msg);
    }

    /**
     * view must not be null, because addCallback is called on it. Returns -4425 before onOpened
     * and 0 otherwise; it does not rebuild the session itself.
     */
    @Override
    public int setDisplay(WHSurfaceView view) {
        if (cameraDevice == null) {
            return -4425;
        }
        stateLock.lock();
        try {
            // Cleared again in onSurfaceCreated once a surface event arrives.
            surfaceSwitching = true;

            // The old view is kept so stopPreview can unregister this object from it later.
            oldPreviewView = previewView;
            previewView = view;
            previewView.addCallback(this);
        } finally {
            stateLock.unlock();
        }

        // The runnable takes stateLock, so it sees the swapped views only after this method has
        // released the lock.
        g.a(new Runnable() {
            @Override
            public void run() {
                stateLock.lock();
                try {
                    if (oldPreviewView != null) {
                        oldPreviewView.setVisibility(View.INVISIBLE);
                    }
                    if (previewView != null) {
                        previewView.setVisibility(View.INVISIBLE);
                        previewView.setVisibility(View.VISIBLE);
                    }
                } finally {
                    stateLock.unlock();
                }
            }
        });
        return 0;
    }

    /**
     * Copies id and type under stateLock, then calls notifyEvent under callbackLock; with no
     * callback set the error is dropped.
     */
    private void notifyError(int error) {
        stateLock.lock();
        int id, type;
        try {
            id = cameraId;
            type = cameraType;
        } finally {
            stateLock.unlock();
        }
        callbackLock.lock();
        try {
            if (previewCallback != null) {
                previewCallback.notifyEvent(error, id, type);
            }
        } finally {
            callbackLock.unlock();
        }
    }

    /**
     * Returns 5 or 4 only for a three-plane YUV_420_888 image whose crop matches the preview size;
     * anything else gives -1.
     */
    private int detectYuvLayout(Image image) {
        if (image.getFormat() != ImageFormat.YUV_420_888) {
            return -1;
        }

        Image.Plane[] planes = image.getPlanes();
        if (planes == null || planes.length < 3) {
            return -1;
        }

        // A crop that differs from the preview size, for example a frame left over from before a
        // resolution change, is rejected.
        Rect crop = image.getCropRect();
        int cropWidth = crop.width();
        int cropHeight = crop.height();

        if (cropWidth != previewWidth || cropHeight != previewHeight) {
            return -1;
        }

        // Example at 640x480: Y row stride 640 with U row stride 640 and pixel stride 2 gives 5; Y
        // 640 with U 320 and pixel stride 1 gives 4.
        int yRowStride = planes[0].getRowStride();
        int uRowStride = planes[1].getRowStride();
        int uPixelStride = planes[1].getPixelStride();

        // 5: 半平面(UV交错)，4: 平面
        if (yRowStride == uRowStride && uPixelStride == 2) {
            return 5;
        } else if (yRowStride == uRowStride * 2 && uPixelStride == 1) {
            return 4;
        }
        return -1;
    }
}
