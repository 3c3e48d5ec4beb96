/*
 * Scales frames from a fixed source size into a box that keeps the source aspect ratio, and draws
 * them on a SurfaceView through the ms2 library. initialize computes the scaled size and creates
 * the handle once. convertFrame passes the frame data, and drawScaled draws at a position and
 * scale factor. destroy frees the handle.
 */
package com.wh2007.media.stream;

import android.view.Surface;
import android.view.SurfaceView;

public class MSDrawScale {
    static {
        System.loadLibrary("ms2");
    }

    private int handle = 0;
    private SurfaceView surfaceView = null;

    public native int xCreate(int srcWidth, int srcHeight, int scaleWidth, int scaleHeight);

    public native void xConvertData(int handle, byte[] data);

    public native int xDraw(int handle, Surface surface, int left, int top, int scale);

    public native void xDestroy(int handle);

    public boolean initialize(SurfaceView surfaceView, int srcWidth, int srcHeight, int scaleWidth, int
            scaleHeight) {
        // Rejects a null view or any non-positive size, which also prevents division by zero
        // below.
        if (null == surfaceView || srcWidth <= 0 || srcHeight <= 0 || scaleWidth <= 0 || scaleHeight <= 0) {
            return false;
        }
        if (this.handle == 0) {
            // Keeps the aspect ratio. Example: source 640x480 into 800x400 compares 125 with 83,
            // so the height limits the size: width 400*640/480 = 533, height 400. Source 640x480
            // into 320x480 compares 50 with 100, so the width limits it: width 320, height 240.
            if (100 * scaleWidth / srcWidth >= 100 * scaleHeight / srcHeight) {
                scaleWidth = scaleHeight * srcWidth / srcHeight;
                scaleHeight = scaleHeight * srcHeight / srcHeight;
            } else {
                scaleWidth = scaleWidth * srcWidth / srcWidth;
                scaleHeight = scaleWidth * srcHeight / srcWidth;
            }
            // 宽高对齐到 4 的倍数
            scaleWidth = ((scaleWidth + 3) >> 2) << 2;
            // Rounds both sizes up to a multiple of 4. Example: 533 becomes 536, and 400 stays
            // 400.
            scaleHeight = ((scaleHeight + 3) >> 2) << 2;
            handle = xCreate(srcWidth, srcHeight, scaleWidth, scaleHeight);
            if (0 == handle) {
                return false;
            }
            // Kept only after xCreate succeeds; drawScaled takes its Surface on every draw.
            this.surfaceView = surfaceView;
        }
        return true;
    }

    public void convertFrame(byte[] data) {
        if (0 != this.handle) {
            xConvertData(handle, data);
        }
    }

    public int drawScaled(int left, int top, float scale) {
        if (0 != this.handle) {
            // The float scale is passed as a fixed-point int, truncated. Example: 1.5 becomes
            // 150000.
            return xDraw(handle, surfaceView.getHolder().getSurface(), left, top, (int) (scale * 100000));
        }
        return -1;
    }

    public void destroy() {
        if (0 != handle) {
            xDestroy(handle);
            // Reset so a second destroy makes no native call.
            handle = 0;
        }
    }
}
