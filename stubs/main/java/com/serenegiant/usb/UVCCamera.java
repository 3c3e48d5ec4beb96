package com.serenegiant.usb;

import android.view.SurfaceHolder;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the UVCCamera library's camera (a USB camera library served by no registry; its
 * native UVC driver is not rebuilt). It takes an opened device, offers VGA and, while previewing,
 * hands black RGB565 frames (width x height x 2 bytes, the format code 2 the app asks for) of the
 * chosen size to the frame callback about 15 times a second.
 */
public class UVCCamera {
    private USBMonitor.UsbControlBlock ctrlBlock;
    private IFrameCallback callback;
    private int width = 640;
    private int height = 480;
    private volatile Thread previewThread;

    public void open(USBMonitor.UsbControlBlock ctrlBlock) {
        if (ctrlBlock == null) {
            throw new IllegalArgumentException("no device");
        }
        this.ctrlBlock = ctrlBlock;
    }

    public List<Size> getSupportedSizeList() {
        List<Size> sizes = new ArrayList<>();
        sizes.add(new Size(640, 480));
        return sizes;
    }

    public void setPreviewSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * This is empty, while the library's camera resets the focus on the device.
     */
    public void resetFocus() {
    }

    public void setAutoFocus(boolean autoFocus) {
    }

    public void resetWhiteBlance() {
    }

    public void setAutoWhiteBlance(boolean autoWhiteBalance) {
    }

    public void updateCameraParams() {
    }

    /**
     * The holder is ignored, so nothing is drawn on the surface, while the library shows the
     * preview on it.
     */
    public void setPreviewDisplay(SurfaceHolder holder) {
    }

    /**
     * The pixel format is ignored, so frames are always black RGB565.
     */
    public void setFrameCallback(IFrameCallback callback, int pixelFormat) {
        this.callback = callback;
    }

    public synchronized void startPreview() {
        if (ctrlBlock == null) {
            throw new IllegalStateException("camera not open");
        }
        if (previewThread != null) {
            return;
        }
        final byte[] frame = new byte[width * height * 2];
        previewThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (previewThread == Thread.currentThread()) {
                    IFrameCallback target = callback;
                    if (target != null) {
                        target.onFrame(ByteBuffer.wrap(frame));
                    }
                    try {
                        Thread.sleep(66);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "UVCCamera-preview");
        previewThread.start();
    }

    public synchronized void stopPreview() {
        Thread thread = previewThread;
        previewThread = null;
        if (thread != null) {
            thread.interrupt();
        }
    }

    public void close() {
        stopPreview();
        if (ctrlBlock != null && ctrlBlock.connection != null) {
            ctrlBlock.connection.close();
        }
        ctrlBlock = null;
    }

    public void destroy() {
        close();
        callback = null;
    }
}
