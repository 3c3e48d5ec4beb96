/*
 * Draws frames onto a SurfaceView's Surface through a native renderer in the ms2 library.
 * createSurface creates the native handle once; convertFrame passes frame data to the renderer and
 * drawFrame draws it; release destroys the handle. Every call checks the handle and does nothing,
 * or returns -1, when none exists.
 */
package com.wh2007.media.stream;

import android.view.Surface;
import android.view.SurfaceView;

import java.util.concurrent.locks.ReentrantLock;

public class GLDraw {

    static {
        System.loadLibrary("ms2");
    }

    private int handle = 0;
    /**
     * Static, so create and destroy are serialized across all GLDraw instances; convert and draw
     * do not take it.
     */
    private static ReentrantLock surfaceLock = new ReentrantLock();

    public native int xCreate(Surface surface, int width, int height, int stride, int offset, int length);
    public native void xConvertData(int handle, byte[] data);
    public native int xDraw(int handle);
    public native void xDestroy(int handle);

    //建立元件
    public boolean createSurface(SurfaceView surfaceView, int width, int height, int stride, int offset, int length) {
        // Rejects a null view and non-positive width, height, stride or offset before any native
        // call.
        if (null == surfaceView || width <= 0 || height <= 0 || stride <= 0 || offset <= 0) {
            return false;
        }
        // Creates the handle only once; a later call with other sizes keeps the first handle and
        // returns true.
        if (this.handle == 0) {
            surfaceLock.lock();
            try {
                this.handle = xCreate(surfaceView.getHolder().getSurface(), width, height, stride, offset, length);
            } finally {
                surfaceLock.unlock();
            }
        }
        return this.handle != 0;
    }

    //画图
    public int drawFrame() {
        if (0 != this.handle) {
            return xDraw(this.handle);
        }
        return -1;
    }

    //转移图像数据
    public void convertFrame(byte[] data) {
        if (0 != this.handle) {
            xConvertData(this.handle, data);
        }
    }

    // 释放资源
    public void release() {
        if (0 != this.handle) {
            surfaceLock.lock();
            try {
                xDestroy(handle);
            } finally {
                surfaceLock.unlock();
                // The handle is cleared in the finally block, even if xDestroy throws, so it is
                // never destroyed twice.
                this.handle = 0;
            }
        }
    }
}
