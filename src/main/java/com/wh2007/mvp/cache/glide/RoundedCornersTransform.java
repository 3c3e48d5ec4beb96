/*
 * Glide bitmap transformation that redraws the source bitmap, at its own size, inside a
 * rounded-rectangle path whose rounded corners CornerType picks, leaving the cut-off areas
 * transparent. The radius is given in dp and converted to pixels once in the constructor. The
 * converted radius and the corner type then drive the drawing, the disk-cache key, equals and
 * hashCode, so transforms with equal values share cached results.
 */
package com.wh2007.mvp.cache.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

public class RoundedCornersTransform extends BitmapTransformation {

    /**
     * Each value names the corners that get the radius; transform maps it to an eight-entry radii
     * array, and any corner not named stays square.
     */
    public enum CornerType {
        ALL,
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT,
        TOP,
        BOTTOM,
        LEFT,
        RIGHT,
        TOP_LEFT_BOTTOM_RIGHT,
        TOP_RIGHT_BOTTOM_LEFT,
        TOP_LEFT_TOP_RIGHT_BOTTOM_RIGHT,
        TOP_RIGHT_BOTTOM_RIGHT_BOTTOM_LEFT
    }

    /**
     * This fixed ID feeds the cache key together with radius and cornerType.
     */
    private static final String ID = "GlideRoundTransform_WH2007";
    /**
     * Encoded once so that updateDiskCacheKey does not encode the constant again on every call.
     */
    private static final byte[] ID_BYTES = ID.getBytes(Key.CHARSET);

    /**
     * Holds pixels, not dp: the constructor stores the int-truncated conversion, so this is a
     * whole number held as a float.
     */
    private float radius;

    private CornerType cornerType;

    /**
     *
     * @param radius
     *            --  圆角半径，单位是dp
     * @param cornerType
     *            --  圆角位置
     */
    public RoundedCornersTransform(float radius, CornerType cornerType) {
        // Conversion example: 8 dp at density 2.75 gives 8 × 2.75 + 0.5 = 22.5, which the int cast
        // truncates to 22 px; adding 0.5 first rounds to the nearest pixel. AppGlobals.context
        // must not be null when this runs.
        super();
        // dp转px
        this.radius = (int) (radius * com.wh2007.mvp.app.AppGlobals.context.getResources()
                .getDisplayMetrics().density + .5f);
        this.cornerType = cornerType;
    }


    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        if(toTransform == null) {
            return null;
        }
        // outWidth and outHeight are ignored, so the result keeps the source size. The new
        // ARGB_8888 bitmap starts transparent, so areas outside the path stay clear.
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(toTransform.getWidth(), toTransform.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        BitmapShader shader = new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setAntiAlias(true);
        Path path = new Path();

        switch (cornerType) {
            case ALL: {
                // Android reads radii as four x,y pairs in the order top-left, top-right,
                // bottom-right, bottom-left, and equal x and y give circular corners. So
                // BOTTOM_RIGHT sets indexes 4 and 5, and BOTTOM_LEFT sets 6 and 7.
                float[] radii = { radius, radius, radius, radius, radius,
                        radius, radius, radius };
                drawRoundRect(radii, canvas, paint, path, width, height);
                break;
            }
            case TOP_LEFT: {
                float[] radii = { radius, radius, 0, 0, 0, 0, 0, 0 };
                drawRoundRect(radii, canvas, paint, path, width, height);
                break;
            }
            case TOP_RIGHT: {
                float[] radii = { 0, 0, radius, radius, 0, 0, 0, 0 };
                drawRoundRect(radii, canvas, paint, path, width, height);
                break;
            }
            case BOTTOM_LEFT: {
                float[] radii = { 0, 0, 0, 0, 0, 0, radius, radius };
                drawRoundRect(radii, canvas, paint, path, width, height);
                break;
            }
            case BOTTOM_RIGHT: {
                float[] radii = { 0, 0, 0, 0, radius, radius, 0, 0 };
                drawRoundRect(radii, canvas, paint, path, width, height);
                break;
            }
            case TOP:
                // 上面
            {
                float[] radii = { radius, radius, radius, radius, 0, 0, 0, 0 };
                drawRoundRect(radii, canvas, paint, path, width, height);
                break;
            }
            case BOTTOM:
                // 下面
            {
                float[] radii = { 0, 0, 0, 0, radius, radius, radius, radius };
                drawRoundRect(radii, canvas, paint, path, width, height);
                break;
            }
            case LEFT: {
                float[] radii = { radius, radius, 0, 0, 0, 0, radius, radius };
                drawRoundRect(radii, canvas, paint, path, width, height);
                break;
            }
            case RIGHT: {
                float[] radii = { 0, 0, radius, radius, radius, radius, 0, 0 };
                drawRoundRect(radii, canvas, paint, path, width, height);
                break;
            }
            case TOP_LEFT_BOTTOM_RIGHT: {
                float[] radii = { radius, radius, 0, 0, radius, radius, 0, 0 };
                drawRoundRect(radii, canvas, paint, path, width, height);
                break;
            }
            case TOP_RIGHT_BOTTOM_LEFT:
                // 右上和左下
            {
                float[] radii = { 0, 0, radius, radius, 0, 0, radius, radius };
                drawRoundRect(radii, canvas, paint, path, width, height);
                break;
            }
            case TOP_LEFT_TOP_RIGHT_BOTTOM_RIGHT:
                // 左上、右上和右下
            {
                float[] radii = { radius, radius, radius, radius, radius, radius, 0, 0 };
                drawRoundRect(radii, canvas, paint, path, width, height);
                break;
            }
            case TOP_RIGHT_BOTTOM_RIGHT_BOTTOM_LEFT:
                // 右上、右下和左下
            {
                float[] radii = { 0, 0, radius, radius, radius, radius, radius, radius };
                drawRoundRect(radii, canvas, paint, path, width, height);
                break;
            }
            // Every CornerType has a case, so this is reached only if a constant is added without
            // one; a null cornerType throws NullPointerException at the switch instead.
            default: {
                throw new RuntimeException("RoundedCorners type not belong to CornerType");
            }
        }
        return bitmap;

    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
        // Adds radius and type as text after the fixed ID; for example, 22 px with ALL adds
        // "22.0_ALL", so changing either value gives a separate disk-cache entry.
        messageDigest.update((radius + "_" + cornerType).getBytes(Key.CHARSET));

    }

    @Override
    public boolean equals(Object o) {
        // Two instances compare equal only when radius and corner type match, as in the key.
        return o instanceof RoundedCornersTransform
                && ((RoundedCornersTransform) o).radius == radius
                && ((RoundedCornersTransform) o).cornerType == cornerType;
    }

    @Override
    public int hashCode() {
        // Built from the same text as the cache key, so equal radius and type give equal hashes,
        // in line with equals.
        return (ID + radius + "_" + cornerType).hashCode();
    }

    private void drawRoundRect(float[] radii, Canvas canvas, Paint paint, Path path,
                               int width, int height) {
        RectF r = new RectF(0, 0, width, height);
        // transform creates the path fresh, so it holds just this one shape, which the paint's
        // shader fills with the source pixels.
        path.addRoundRect(r, radii, Path.Direction.CW);
        canvas.drawPath(path, paint);
    }
}
