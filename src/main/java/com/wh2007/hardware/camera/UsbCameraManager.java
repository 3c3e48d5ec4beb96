/*
 * Keeps the list of available cameras and drives USB connections for a listener that, because of
 * the casts, must be a CameraHost. open() stores the listener, registers a USBMonitor limited by
 * the first filter in assets/device_filter.xml, and adds local cameras through the legacy Camera
 * API or camera2. Attach and detach events add or remove type 1 entries and report them as opened
 * or closed. connectCamera stores one pending request and asks for USB permission, and onConnect
 * completes it by passing the device and control block to onConnected. cameraLock guards the list
 * and listenerLock guards the listener.
 */
package com.wh2007.hardware.camera;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.usb.UsbDevice;
import android.os.Build;

import com.serenegiant.usb.DeviceFilter;
import com.serenegiant.usb.USBMonitor;
import com.wh2007.base.a.CameraReporter;
import com.wh2007.base.b.DataPool;
import com.wh2007.hardware.camera2.ErrorListener;
import com.wh2007.include.size.VideoSize;
import com.wh2007.open.OpenSdk;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class UsbCameraManager implements USBMonitor.OnDeviceConnectListener {

    /**
     * Usb 是否开启状态
     */
    private boolean usbEnabled = true;

    /**
     * Usb监视
     */
    private USBMonitor usbMonitor = null;

    /**
     * DeviceFilter
     */
    private DeviceFilter deviceFilter = null;

    /**
     * 所有的摄像头参数信息
     * <p/>
     * {@link CameraConfig}
     */
    private ArrayList<CameraConfig> cameras = new ArrayList<>();

    /**
     * 将要连接的摄像头.
     */
    private CameraConfig pendingConnect = null;

    /**
     * ErrorListener.
     */
    private ErrorListener listener = null;

    /**
     * 监听器锁.
     */
    private ReentrantLock listenerLock = new ReentrantLock();

    /**
     * 摄像头锁.
     */
    private ReentrantLock cameraLock = new ReentrantLock();

    /**
     * 查找摄像头在列表中的位置
     *
     * @param OtherCameraConfig other Camera Config
     * @return CameraConfig index
     */
    private int indexOf(CameraConfig OtherCameraConfig) {
        // A match needs both id and type, so a USB device with id 1002 (type 1) never matches a
        // local camera with id 1002 (type 0). Returns the first match or -1. Every caller holds
        // cameraLock.
        int temp = -1;
        int id = OtherCameraConfig.getCameraId();
        int type = OtherCameraConfig.getCameraType();
        for (int i = 0; i < cameras.size(); i++) {
            if (cameras.get(i).getCameraId() == id && cameras.get(i).getCameraType() == type) {
                temp = i;
                break;
            }
        }
        return temp;
    }

    /**
     * 加载系统中的摄像头（用于Android 5.0 以上的API）
     *
     * @param context Android context
     * @return int 加载状态, 0 成功, 负数 失败
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private int loadCamera2Cameras(Context context) {
        // A missing CameraManager service gives -4435 without touching the list.
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (manager != null) {
            // open() already holds cameraLock when it calls this. ReentrantLock allows the nested
            // acquire, and the finally block releases only this hold.
            cameraLock.lock();
            try {
                int cameraId;
                // Every camera found here is recorded as a local camera (type 0).
                int cameraType = 0;

                // The ids are strings and are parsed to ints. A non-numeric id gives -4516, and
                // cameras added before it stay in the list.
                String[] cameraAry = manager.getCameraIdList();

                CameraCharacteristics characteristics;
                for (String cameraIdStr : cameraAry) {
                    characteristics = manager.getCameraCharacteristics(cameraIdStr);
                    final Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);

                    // Cameras that report no lens facing are skipped. Otherwise front maps to 0,
                    // back to 1, and anything else, such as external, to 2.
                    if (lensFacing != null) {
                        //create camera config
                        CameraConfig config = new CameraConfig();
                        cameraId = Integer.parseInt(cameraIdStr);
                        config.cameraId = cameraId;
                        config.cameraType = cameraType;
                        if (lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
                            config.setFacing(0);
                        } else if (lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
                            config.setFacing(1);
                        } else {
                            config.setFacing(2);
                        }
                        cameras.add(config);
                    }
                }
            } catch (CameraAccessException e) {
                e.printStackTrace();
                return -4516;
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return -4516;
            } finally {
                cameraLock.unlock();
            }
        } else {
            return -4435;
        }
        return 0;
    }

    /**
     * 检查摄像头权限.
     *
     * @return true 已授权，false 未授权
     */
    static boolean hasCameraPermission() {
        // Only when g.c() returns true is the CAMERA permission checked, through g.a with the SDK
        // context. Otherwise the method returns true.
        if (com.bumptech.glide.q.g.c()) {
            //检查摄像头权限
            return com.bumptech.glide.q.g.a(
                    OpenSdk.getContext(),
                    Manifest.permission.CAMERA);
        }

        return true;
    }

    /**
     * 释放.
     */
    void release() {
        // The monitor is unregistered only if registered, then destroyed. This is skipped if
        // open() never created it.
        if (usbEnabled && usbMonitor != null) {
            if (usbMonitor.isRegistered()) {
                usbMonitor.unregister();
            }
            usbMonitor.destroy();
        }

        listenerLock.lock();
        try {
            // With the listener cleared, onCancel, onConnect and connectCamera return early.
            // onAttach and onDetach still update the list but send nothing.
            listener = null;
        } finally {
            listenerLock.unlock();
        }

        cameraLock.lock();
        try {
            cameras.clear();
        } finally {
            cameraLock.unlock();
        }
    }

    @Override
    public void onAttach(UsbDevice device) {
        // Only devices matching the loaded filter, and only if it is not an exclude filter, are
        // handled. If no filter was loaded, every attach is ignored.
        if (deviceFilter != null && deviceFilter.matches(device) && !deviceFilter.isExclude) {
            int id = device.getDeviceId();
            // The USB device id becomes the camera id, with type 1 (USB) and facing 3 (USB).
            CameraConfig cameraConfig = CameraConfig.create(
                    id,
                    1,
                    3
            );
            cameraConfig.setUsbDevice(device);
            cameraLock.lock();
            try {
                // A repeated attach does not add a duplicate, but the opened event is still sent.
                if (-1 == indexOf(cameraConfig)) {
                    cameras.add(cameraConfig);
                }
            } finally {
                cameraLock.unlock();
            }
            // The listener is read after cameraLock is released, so the callback runs without the
            // list lock. The config sent is a fresh copy without the UsbDevice.
            ErrorListener listener = getListener();
            if (null != listener) {
                // callback user call back
                CameraConfig send = CameraConfig.create(
                        cameraConfig.getCameraId(),
                        cameraConfig.getCameraType(),
                        cameraConfig.getFacing());
                ((CameraHost) listener).onOpened((short) 0, send);
            }
        }
    }

    @Override
    public void onCancel(UsbDevice device) {
        // A cancelled permission request is reported as -4432 for that device id.
        ErrorListener listener = getListener();
        if (null == listener) {
            return;
        }

        int id = device.getDeviceId();
        CameraConfig cameraConfig = CameraConfig.create(
                id,
                1,
                3
        );
        ((CameraHost) listener).onError((short) -4432, cameraConfig);
    }

    @Override
    public void onConnect(UsbDevice device, USBMonitor.UsbControlBlock usbControlBlock, boolean createNew) {
        ErrorListener listener = getListener();
        if (null == listener) {
            return;
        }

        // A connect with no pending request from connectCamera is reported as error -4432 and
        // ignored.
        if (null == pendingConnect) {
            int id = device.getDeviceId();
            CameraConfig cameraConfig = CameraConfig.create(
                    id,
                    1,
                    3
            );
            ((CameraHost) listener).onError((short) -4432, cameraConfig);
            return;
        }

        // set UsbControlBlock
        pendingConnect.setUsbDevice(device);
        // The control block from USBMonitor is attached to the pending copy for the session to use
        // when it opens the camera.
        pendingConnect.setUsbControlBlock(usbControlBlock);

        // connected
        ((CameraHost) listener).onConnected((short) 0, pendingConnect);
        // Cleared after the callback, so each permission request completes at most one connection.
        pendingConnect = null;
    }

    /**
     * Nothing happens here; list removal and the closed event happen in onDetach.
     */
    @Override
    public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock usbControlBlock) {

    }

    @Override
    public void onDetach(UsbDevice device) {
        // The same filter rule as onAttach applies. The closed event is sent even when the device
        // was not in the list.
        if (deviceFilter != null && deviceFilter.matches(device) && !deviceFilter.isExclude) {
            int id = device.getDeviceId();
            CameraConfig cameraConfig = CameraConfig.create(
                    id,
                    1,
                    3
            );

            // remove
            cameraLock.lock();
            try {
                int index = indexOf(cameraConfig);
                if (-1 != index) {
                    cameras.remove(index);
                }
            } finally {
                cameraLock.unlock();
            }

            ErrorListener listener = getListener();
            if (null != listener) {
                // callback user call back
                CameraConfig send = CameraConfig.create(
                        cameraConfig.getCameraId(),
                        cameraConfig.getCameraType(),
                        cameraConfig.getFacing());
                ((CameraHost) listener).onClosed((short) 0, send);
            }
        }
    }

    /**
     * 构建摄像头的KEY值.
     *
     * @param id 上位机摄像头编号
     * @param type 摄像头类型: 0 CPU自带摄像头, 1 USB摄像头, 2 网络摄像头
     * @return KEY值
     */
    static long packKey(int id, int type) {
        // Combines id and type as id*10+type before passing it on. For example, id 3 type 1 gives
        // 31 and id 31 type 0 gives 310, which stay distinct while type is 0–9.
        return com.bumptech.glide.q.g.a(id * 10 + type, (byte) 1, (byte) 0);
    }

    /**
     * 获取监听器.
     *
     * @return 监听器，未设置时返回null
     */
    public ErrorListener getListener() {
        listenerLock.lock();
        try {
            return listener;
        } finally {
            listenerLock.unlock();
        }
    }

    /**
     * 快照摄像头列表.
     *
     * @return 摄像头列表
     */
    ArrayList<CameraConfig> snapshotCameras() {
        // Each entry is copied with only id, type and facing, so changes to the snapshot never
        // reach the list. USB device and control block are left out. Null entries are skipped.
        ArrayList<CameraConfig> snapshot = new ArrayList<>();

        cameraLock.lock();
        try {
            for (int i = 0; i < cameras.size(); i++) {
                CameraConfig source = cameras.get(i);
                if (null != source) {
                    snapshot.add(
                            CameraConfig.create(
                                    source.getCameraId(),
                                    source.getCameraType(),
                                    source.getFacing()
                            )
                    );
                }
            }
        } finally {
            cameraLock.unlock();
        }

        return snapshot;
    }

    /**
     * 打开指定摄像头.
     *
     * @param cameraConfig 摄像头参数
     * @return 错误码
     */
    int connectCamera(CameraConfig cameraConfig) {
        UsbDevice usbDevice;
        ErrorListener listener = getListener();
        if (null == listener) {
            // Without a listener nothing can be reported, so only -5536 is returned.
            return -5536;
        }

        cameraLock.lock();
        try {
            // cameraLock stays held through every onError call below. Those calls reach
            // CameraHost.sendDeviceStatus, which takes transportLock, so the lock order on this
            // path is cameraLock then transportLock.
            int serId = indexOf(cameraConfig);
            // check camera Id
            if (-1 == serId) {
                ((CameraHost) listener).onError(
                        (short) -4433,
                        cameraConfig);
                // An unknown camera is reported as -4433 but returns -5536.
                return -5536;
            }

            switch (cameraConfig.getCameraType()) {
                // CameraHost sends type 0 to the session, so a local camera that reaches this
                // method is an error.
                case 0:
                    CameraReporter.report("cameraUtil", "can not connect to a local camera !!!");
                    ((CameraHost) listener).onError(
                            (short) -4434,
                            cameraConfig);
                    return -4434;
                case 1: // camera usb
                    // The device comes from the stored entry set in onAttach, not from the
                    // caller's config, which may carry no UsbDevice.
                    usbDevice = cameras.get(serId).getUsbDevice();
                    if (null != usbMonitor) {
                        // 获取摄像头权限
                        pendingConnect = new CameraConfig();
                        pendingConnect.copyFrom(cameraConfig);
                        // The result arrives asynchronously through onConnect or onCancel, and 0
                        // is returned at once.
                        usbMonitor.requestPermission(usbDevice);
                        return 0;
                    } else {
                        CameraReporter.report("cameraUtil", "USBMonitor not init !!!");
                        ((CameraHost) listener).onError(
                                (short) -5536,
                                cameraConfig);
                        // usbMonitor is null until open() runs.
                        return -5536;
                    }
                case 2: // camera net
                    CameraReporter.report("cameraUtil", "can not connect to a net camera !!!");
                    ((CameraHost) listener).onError(
                            (short) -4434,
                            cameraConfig);
                    return -4434;
                // camera type invalid
                default:
                    ((CameraHost) listener).onError(
                            (short) -4434,
                            cameraConfig);
                    return -4434;
            }

        } finally {
            cameraLock.unlock();
        }
    }

    /**
     * 将ID和type转换为字符串（用作文件名）
     * <p/>
     *
     * @param cameraId 摄像头编号
     * @param type 摄像头类型：0 CPU自带摄像头, 1 USB摄像头, 2 网络摄像头
     * @return 字符串
     */
    static String keyString(int cameraId, int type) {
        // Plain concatenation: id 1 and type 0 give "10", and id 12 and type 1 give "121".
        return cameraId + "" + type;
    }

    /**
     * 确认摄像头数据的共享缓存已经存在.
     *
     * @param cameraId 摄像头数据缓存键
     * @param size 摄像头帧分辨率索引
     */
    static void ensureFrameBuffer(String cameraId, int size) {
        DataPool dp = DataPool.getInstance();
        // Once a key exists, later calls do nothing, even with a different resolution index.
        if (dp.contains(cameraId)) {
            return;
        }

        // The size comes from the resolution index. A 640x480 size, for example, reserves
        // 640*480*3/2 = 460800 bytes.
        VideoSize s = new VideoSize(size);
        //the data buffer is YUV format，and the bits per pixel is 12
        dp.reserve(cameraId, 2,
                (s.width * s.height * 3 / 2), true);
    }

    /**
     * 释放摄像头数据的共享缓存
     * <p/>
     *
     * @param cameraId 摄像头数据缓存键
     */
    static void releaseFrameBuffer(String cameraId) {
        DataPool.getInstance().remove(cameraId);
    }

    /**
     * 打开摄像头设备
     * <p/>
     *
     * @param listener 连接事件监听器
     * @param camera2Enabled is camera 2 enabled
     * @return 操作结果: 0 成功, 负数 错误码
     */
    int open(final ErrorListener listener, boolean camera2Enabled) {
        // init error listener
        if (null == listener) {
            // A null listener returns -5536 before any monitor is created.
            return -5536;
        }

        listenerLock.lock();
        try {
            // The listener is set before the monitor is registered, so USB callbacks that arrive
            // afterwards can reach it.
            this.listener = listener;
        } finally {
            listenerLock.unlock();
        }

        // init Usb Monitor
        OpenSdk.isDisabled();
        // usbEnabled is forced to true, so the USB setup below always runs.
        this.usbEnabled = true;
        Context context = OpenSdk.getContext();
        if (usbEnabled) {
            // init device filter
            List<DeviceFilter> deviceFilters =
                    DeviceFilter.getDeviceFilters(context, "assets/device_filter.xml");
            // Only the first filter is kept. An empty file leaves deviceFilter null, and all
            // attach and detach events are then ignored.
            if (deviceFilters.size() > 0) {
                this.deviceFilter = deviceFilters.get(0);
            }
            this.usbMonitor = new USBMonitor(context, this);
            this.usbMonitor.register();
        }

        // init camera config
        int ret = 0;
        // cameraLock is held while the cameras are listed, so no snapshot or USB event sees a
        // partly filled list.
        cameraLock.lock();
        try {
            if (camera2Enabled) {
                ret = loadCamera2Cameras(context);
            } else {
                Camera.CameraInfo info = new Camera.CameraInfo();
                int num = Camera.getNumberOfCameras();
                for (int camId = 0; camId < num; camId++) {
                    Camera.getCameraInfo(camId, info);
                    CameraConfig cameraConfig;
                    // This follows Camera.CameraInfo, where 1 is front and 0 is back. A device
                    // with back camera 0 and front camera 1 gives entries (0, type 0, facing 1)
                    // and (1, type 0, facing 0).
                    if (info.facing == 1) {
                        cameraConfig = CameraConfig.create(
                                camId,
                                0,
                                0);
                    } else if (info.facing == 0) {
                        cameraConfig = CameraConfig.create(
                                camId,
                                0,
                                1);
                    } else {
                        cameraConfig = CameraConfig.create(
                                camId,
                                0,
                                2);
                    }
                    cameras.add(cameraConfig);
                }
            }
        } finally {
            cameraLock.unlock();
        }
        // The legacy path always returns 0. Only the camera2 path can return -4435 or -4516.
        return ret;
    }

}
