package com.wh2007.hardware.camera;

import android.hardware.usb.UsbDevice;
import android.view.Surface;

import com.serenegiant.usb.USBMonitor;
import com.wh2007.base.widget.WHSurfaceView;
import com.wh2007.include.size.VideoSize;

import java.util.ArrayList;

/**
 * 摄像头配置信息.
 */
public final class CameraConfig {

    /**
     * 摄像头ID
     *
     * @see #getCameraId()
     */
    int cameraId = -1;

    /**
     * 摄像头类型: 0 本地摄像头, 1 USB摄像头, 2 网络摄像头
     *
     * @see #getCameraType()
     */
    int cameraType = 0;

    /**
     * 摄像头位置: 0 前置, 1 后置, 2 其他, 3 USB.
     */
    int facing = 0;

    /**
     * 预览分辨率索引（8个）
     *
     * @see #getResolution()
     */
    int resolution = -1;

    /**
     * 视频采集帧率
     *
     * @see #getFps()
     * @see Builder#setFps(int)
     */
    int fps = 11;

    /**
     * 数据采集角度
     *
     * @see #getDataAngle()
     */
    int dataAngle = 0;

    /**
     * 预览角度.
     *
     * @see #getPageRotation()
     */
    int pageRotation = 0;

    /**
     * 镜像
     *
     * @see #isMirror()
     */
    boolean mirror = false;

    /**
     * 采集帧数据是否需要激活
     *
     * @see #isActive()
     */
    private boolean active = true;

    /**
     * 摄像头连接失败后，配置信息是否需要保存，以便自动重试
     */
    private boolean autoRetry = true;

    /**
     * 预览surface
     */
    private WHSurfaceView surfaceView = null;

    /**
     * 视频尺寸列表
     */
    private ArrayList<VideoSize> callbacks = null;

    /**
     * Usb 设备
     */
    private UsbDevice usbDevice;

    /**
     * Usb 设备连接控制块
     */
    private USBMonitor.UsbControlBlock usbControlBlock;

    /**
     * Package-private constructor, so instances come only from create, Builder or copyFrom. The
     * defaults are id -1, type 0, fps 11 and resolution -1.
     */
    CameraConfig() {
    }

    /**
     * 获取摄像头方向
     *
     * @return facing
     */
    public int getFacing() {
        return facing;
    }

    /**
     * 获取预览Surface
     *
     * @return WHSurfaceView 预览surface
     */
    public WHSurfaceView getSurfaceView() {
        return surfaceView;
    }

    /**
     * 获取预览角度.
     *
     * @return 预览角度
     */
    public int getPageRotation() {
        return pageRotation;
    }

    /**
     * 获取 Usb 设备
     *
     * @return Usb 设备
     */
    UsbDevice getUsbDevice() {
        return usbDevice;
    }

    /**
     * 查询配置信息是否自动保存
     *
     * @return 配置信息是否自动保存
     */
    boolean isAutoRetry() {
        return autoRetry;
    }

    /**
     * 查询是否镜像
     *
     * @return 是否镜像
     */
    public boolean isMirror() {
        return mirror;
    }

    /**
     * 查询是否激活
     *
     * @return 是否激活
     */
    boolean isActive() {
        return active;
    }

    /**
     * 获取原始图像的角度.
     *
     * @return 原始图像角度
     */
    public int getDataAngle() {
        return dataAngle;
    }

    /**
     * 获取帧率
     *
     * @return 帧率
     */
    public int getFps() {
        return fps;
    }

    /**
     * 获取摄像头编号
     *
     * @return 摄像头编号
     */
    public int getCameraId() {
        return cameraId;
    }

    /**
     * 获取摄像头类型
     *
     * @return 摄像头类型
     */
    public int getCameraType() {
        return cameraType;
    }

    /**
     * 获取分辨率
     *
     * @return 分辨率索引
     */
    public int getResolution() {
        return resolution;
    }

    /**
     * 获取 Usb 设备连接控制块
     *
     * @return Usb 设备连接控制块
     */
    USBMonitor.UsbControlBlock getUsbControlBlock() {
        return usbControlBlock;
    }

    /**
     * 校验CameraConfig是否合法
     * <p/>
     *
     * @param dataAngle to check
     */
    public static void checkDataAngle(final int dataAngle) {
        // Only the four right angles are accepted. For example, 45 or -90 throws.
        if (dataAngle != 0 && dataAngle != 90 && dataAngle != 180 && dataAngle != 270) {
            throw new IllegalArgumentException("Unknown camera data angle: " + dataAngle);
        }
    }

    /**
     * 校验CameraConfig是否合法
     * <p/>
     *
     * @param fps to check
     */
    public static void checkFps(final int fps) {
        // The accepted range is 10 to 60 inclusive, so the default of 11 passes and 9 or 61
        // throws.
        if (10 > fps || fps > 60) {
            throw new IllegalArgumentException("Unknown camera fps: " + fps);
        }
    }

    /**
     * 校验CameraConfig是否合法
     * <p/>
     *
     * @param cameraType to check
     */
    public static void checkCameraType(final int cameraType) {
        // The accepted types are 0 local, 1 USB and 2 network, as the field doc states.
        if (cameraType != 0
                && cameraType != 1
                && cameraType != 2) {
            throw new IllegalArgumentException("Unknown camera type: " + cameraType);
        }
    }

    /**
     * 校验Resolution是否合法
     * <p/>
     *
     * @param resolution to check
     */
    public static void checkResolution(final int resolution) {
        // -1, the default, passes, as do indexes 0 to 7. A value of 8 or -2 throws.
        if (-1 > resolution || resolution > 7) {
            throw new IllegalArgumentException("Unknown camera resolution: " + resolution);
        }
    }

    /**
     * 创建摄像头配置信息
     * <p/>
     *
     * @param cameraId 上位机摄像头编号
     * @param cameraType 摄像头类型
     * @param facing 摄像头 facing
     * @return 摄像头配置信息
     */
    static CameraConfig create(int cameraId, int cameraType, int facing) {
        // Only id, type and facing are set here, and every other field keeps its default. Because
        // surfaceView stays null, validate would reject the result.
        CameraConfig cameraConfig = new CameraConfig();
        cameraConfig.cameraId = cameraId;
        cameraConfig.cameraType = cameraType;
        cameraConfig.facing = facing;
        return cameraConfig;
    }

    /**
     * 设置 facing
     * <p/>
     *
     * @param facing new facing
     */
    void setFacing(int facing) {
        this.facing = facing;
    }

    /**
     * 设置 Usb 设备
     * <p/>
     *
     * @param usbDevice 要设置的设备
     */
    void setUsbDevice(UsbDevice usbDevice) {
        this.usbDevice = usbDevice;
    }

    /**
     * 设置Usb 设备连接控制块
     * <p/>
     *
     * @param usbControlBlock 设备连接控制块
     */
    void setUsbControlBlock(USBMonitor.UsbControlBlock usbControlBlock) {
        this.usbControlBlock = usbControlBlock;
    }

    /**
     * 从另一个摄像头中拷贝配置信息
     * <p/>
     *
     * @param from 源配置
     * @return 配置信息
     */
    CameraConfig copyFrom(CameraConfig from) {
        // Shallow copy. The surfaceView, the callbacks list, usbDevice and the control block end
        // up shared with the source rather than duplicated.
        this.cameraId = from.cameraId;
        this.cameraType = from.cameraType;
        this.facing = from.facing;
        this.resolution = from.resolution;
        this.fps = from.fps;
        this.dataAngle = from.dataAngle;
        this.pageRotation = from.pageRotation;
        this.mirror = from.mirror;
        this.active = from.active;
        this.autoRetry = from.autoRetry;
        this.surfaceView = from.surfaceView;
        this.callbacks = from.callbacks;
        this.usbDevice = from.usbDevice;
        this.usbControlBlock = from.usbControlBlock;
        return this;
    }

    /**
     * 校验CameraConfig是否合法
     * <p/>
     *  @throws IllegalArgumentException 不合法时抛出
     */
    public void validate() {
        // Checks run in this order, so only the first invalid field's exception surfaces.
        checkCameraType(this.cameraType);
        checkResolution(this.resolution);
        checkFps(this.fps);
        checkDataAngle(this.dataAngle);
        // pageRotation is compared with the Surface.ROTATION_* constants rather than degrees,
        // unlike dataAngle.
        if (pageRotation != 0
                && pageRotation != Surface.ROTATION_90
                && pageRotation != Surface.ROTATION_180
                && pageRotation != Surface.ROTATION_270) {
            throw new IllegalArgumentException("Unknown camera page rotation: " + pageRotation);
        }
        // The return value is not used here.
        CameraHost.isSupported();
        // A surface view is required, so build() throws unless setSurfaceView was called.
        if (null == surfaceView) {
            throw new IllegalArgumentException("The preSurfaceView of camera can't be null!");
        }
    }

    /**
     * 摄像头配置信息工具
     *
     * @see CameraConfig
     * @see CameraConfig#create(int, int, int)
     */
    public static final class Builder {

        /**
         * CameraConfig to Create
         */
        CameraConfig config = new CameraConfig();

        /**
         * 设置摄像头ID
         *
         * @param cameraId 摄像头ID
         * @return builder
         */
        public Builder setCameraId(int cameraId) {
            config.cameraId = cameraId;
            return this;
        }

        /**
         * 设置摄像头类型
         *
         * @param cameraType 摄像头类型
         * @return builder
         */
        public Builder setCameraType(int cameraType) {
            config.cameraType = cameraType;
            return this;
        }

        /**
         * 设置摄像头数据角度，参照{@link CameraConfig#getDataAngle()}
         *
         * @param dataAngle 摄像头数据角度
         * @return builder
         */
        public Builder setRotation(int dataAngle) {
            config.dataAngle = dataAngle;
            return this;
        }

        /**
         * 设置摄像头视频帧率，参照{@link CameraConfig#getFps()}
         *
         * @param fps 摄像头视频帧率
         * @return builder
         */
        public Builder setFps(int fps) {
            config.fps = fps;
            return this;
        }

        /**
         * 设置摄像头分辨率，参照{@link CameraConfig#getResolution()}
         *
         * @param resolution 摄像头分辨率
         * @return builder
         */
        public Builder setSize(int resolution) {
            config.resolution = resolution;
            return this;
        }

        /**
         * 设置摄像头预览surface，参照{@link CameraConfig#getSurfaceView()}
         *
         * @param surfaceView 预览surface
         * @return builder
         */
        public Builder setPreview(WHSurfaceView surfaceView) {
            config.surfaceView = surfaceView;
            return this;
        }

        /**
         * 根据配置信息构建CameraConfig
         *
         * @return CameraConfig
         */
        public CameraConfig build() {
            // build() validates and returns the builder's own instance. Setters called on the
            // builder afterwards still change the returned config.
            config.validate();
            return config;
        }
    }

}
