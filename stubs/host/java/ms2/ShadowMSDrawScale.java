package ms2;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library ms2 (not available), as a Robolectric shadow of
 * com.wh2007.media.stream.MSDrawScale: the I420 picture becomes a bitmap, drawn on the surface at
 * (left, top) scaled by scale / 100000. xDraw returns 0 once drawn, -1 when it can't draw.
 */
@Implements(className = "com.wh2007.media.stream.MSDrawScale", isInAndroidSdk = false)
public class ShadowMSDrawScale {
    private int srcWidth;
    private int srcHeight;
    private Bitmap bitmap;

    @Implementation
    protected int xCreate(int srcWidth, int srcHeight, int scaleWidth, int scaleHeight) {
        this.srcWidth = srcWidth;
        this.srcHeight = srcHeight;
        return 1;
    }

    @Implementation
    protected void xConvertData(int handle, byte[] data) {
        bitmap = ShadowGLDraw.toBitmap(data, srcWidth, srcHeight, bitmap);
    }

    @Implementation
    protected int xDraw(int handle, Surface surface, int left, int top, int scale) {
        if (bitmap == null || surface == null || !surface.isValid()) {
            return -1;
        }
        Matrix matrix = new Matrix();
        matrix.setScale(scale / 100000f, scale / 100000f);
        matrix.postTranslate(left, top);
        return ShadowGLDraw.draw(surface, bitmap, matrix);
    }

    @Implementation
    protected void xDestroy(int handle) {
        bitmap = null;
    }
}
