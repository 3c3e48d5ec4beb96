/*
 * xCreate stores the surface and sizes, returning 0 when there is no surface. xConvertData keeps
 * the latest picture as a bitmap, and xDraw maps it with a matrix and paints it through draw,
 * which fills black first. For draw type 0, a 640x480 frame in a 320x320 view gets scale 2/3 and
 * is shifted about 53 pixels left.
 */
package ms2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

/**
 * Stand-in for the native library ms2 (not available), as a Robolectric shadow of
 * com.wh2007.media.stream.GLDraw: no OpenGL, the I420 picture is turned into a bitmap and drawn on
 * the surface's canvas, by draw type as WHMediaPlusLayout draws: 0 covers the view (cropping),
 * 1 stretches, 2 fits it centred. xDraw returns 0 once drawn, -1 when the surface can't be drawn
 * on.
 */
@Implements(className = "com.wh2007.media.stream.GLDraw", isInAndroidSdk = false)
public class ShadowGLDraw {
    private Surface surface;
    private int frameWidth;
    private int frameHeight;
    private int viewWidth;
    private int viewHeight;
    private int drawType;
    private Bitmap bitmap;

    @Implementation
    protected int xCreate(Surface surface, int frameWidth, int frameHeight, int viewWidth, int viewHeight,
                          int drawType) {
        if (surface == null) {
            return 0;
        }
        this.surface = surface;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.drawType = drawType;
        return 1;
    }

    @Implementation
    protected void xConvertData(int handle, byte[] data) {
        bitmap = toBitmap(data, frameWidth, frameHeight, bitmap);
    }

    @Implementation
    protected int xDraw(int handle) {
        if (bitmap == null || surface == null || !surface.isValid()) {
            return -1;
        }
        RectF src = new RectF(0, 0, frameWidth, frameHeight);
        RectF dst = new RectF(0, 0, viewWidth, viewHeight);
        Matrix matrix = new Matrix();
        if (drawType == 1) {
            matrix.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
        } else if (drawType == 2) {
            matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        } else {
            float scale = Math.max(viewWidth / (float) frameWidth, viewHeight / (float) frameHeight);
            matrix.setScale(scale, scale);
            matrix.postTranslate((viewWidth - scale * frameWidth) / 2, (viewHeight - scale * frameHeight) / 2);
        }
        return draw(surface, bitmap, matrix);
    }

    @Implementation
    protected void xDestroy(int handle) {
        surface = null;
        bitmap = null;
    }

    /**
     * The I420 picture as an ARGB bitmap, reusing the given one when its size fits.
     */
    static Bitmap toBitmap(byte[] i420, int width, int height, Bitmap reuse) {
        if (i420 == null || width <= 0 || height <= 0 || i420.length < width * height * 3 / 2) {
            return reuse;
        }
        Bitmap bitmap = reuse != null && reuse.getWidth() == width && reuse.getHeight() == height
                ? reuse : Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        byte[] argb = new byte[width * height * 4];
        ShadowImageConvert.I420ToARGB(i420, argb, width, height);
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(argb));
        return bitmap;
    }

    static int draw(Surface surface, Bitmap bitmap, Matrix matrix) {
        try {
            Canvas canvas = surface.lockCanvas(null);
            if (canvas == null) {
                return -1;
            }
            try {
                canvas.drawColor(Color.BLACK);
                canvas.drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
            } finally {
                surface.unlockCanvasAndPost(canvas);
            }
            return 0;
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
