/*
 * Declares one callback that hands over a Bitmap along with its width and height.
 */
package com.wh2007.hardware.camera2;

import android.graphics.Bitmap;

public interface BitmapCallback {
    void onBitmap(int width, int height, Bitmap bitmap);
}
