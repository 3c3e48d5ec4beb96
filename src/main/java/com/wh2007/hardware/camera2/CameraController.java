/*
 * Declares the operations of a camera driver. It covers querying id, size, fps, status and
 * supported formats, checking whether a size is supported, selecting options, binding a
 * WHSurfaceView and a PreviewCallback, and starting or stopping preview and capture. startPreview
 * takes three size values, a surface, a USB control block and a mirror flag.
 */
package com.wh2007.hardware.camera2;

import com.serenegiant.usb.USBMonitor;
import com.wh2007.base.widget.WHSurfaceView;

import java.util.ArrayList;

public interface CameraController {
    void close();

    int getCameraId();

    int getFps();

    int getHeight();

    int getPixelFormat();

    ArrayList<Integer> getSupportedFormats();

    int getWidth();

    boolean isSupported(int width, int height);

    int select(int option1, int option2, int option3);

    int setDisplay(WHSurfaceView surfaceView);

    void setPreviewCallback(PreviewCallback callback);

    void startCapture();

    int startPreview(int width1, int height1, int width2, WHSurfaceView surfaceView, int width3, int height3, USBMonitor.UsbControlBlock usbControlBlock, boolean mirror);

    int getStatus();

    void stopPreview();
}
