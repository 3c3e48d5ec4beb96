/*
 * Shadows MediaProjectionManager, MediaProjection and ImageReader so that a granted projection
 * repaints the app's windows into the virtual display's surface every 100 ms, and the reader hands
 * out the last repaint as a single RGBA_8888 plane.
 */
package projection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's screen capture (MediaProjection), which Robolectric doesn't have:
 * shadows of MediaProjectionManager, MediaProjection and ImageReader. A projection granted with
 * RESULT_OK mirrors "the screen", the windows the app has added to the window manager, drawn on
 * the main looper every 100 ms and scaled to the virtual display's size, into the display's
 * surface; an ImageReader hands out the last picture drawn into its surface as one RGBA_8888
 * plane. Tests that capture list these shadows in their @Config.
 */
public final class ScreenProjection {
    private ScreenProjection() {
    }

    @Implements(MediaProjectionManager.class)
    public static class ShadowMediaProjectionManager {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent data) {
            // The intent is ignored here, whereas the platform also gives null when the result
            // data is null.
            return resultCode == Activity.RESULT_OK ? Shadow.newInstanceOf(MediaProjection.class) : null;
        }
    }

    @Implements(MediaProjection.class)
    public static class ShadowMediaProjection {
        private final List<MediaProjection.Callback> callbacks = new ArrayList<>();
        private final Handler main = new Handler(Looper.getMainLooper());
        private Runnable mirror;

        @Implementation
        protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
            // The handler is ignored: stop() calls onStop directly on the calling thread instead
            // of posting it to the given handler.
            callbacks.add(callback);
        }

        @Implementation
        protected void unregisterCallback(MediaProjection.Callback callback) {
            callbacks.remove(callback);
        }

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, final int width, final int height, int dpi,
                                                      int flags, final Surface surface,
                                                      VirtualDisplay.Callback callback, Handler handler) {
            mirror = new Runnable() {
                @Override
                public void run() {
                    drawScreen(surface, width, height);
                    main.postDelayed(this, 100);
                }
            };
            main.post(mirror);
            Context context = RuntimeEnvironment.getApplication();
            // The platform hands the given surface, flags and callback to the display; this stub
            // creates the display with a null surface and flags 0 and ignores the callback and
            // handler, and frames reach the surface only through the mirror runnable.
            return context.getSystemService(DisplayManager.class).createVirtualDisplay(name, width, height, dpi, null, 0);
        }

        @Implementation
        protected void stop() {
            main.removeCallbacks(mirror);
            for (MediaProjection.Callback callback : new ArrayList<>(callbacks)) {
                callback.onStop();
            }
        }

        private static void drawScreen(Surface surface, int width, int height) {
            Context context = RuntimeEnvironment.getApplication();
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            ShadowWindowManagerImpl windows = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
            Canvas canvas = surface.lockCanvas(null);
            canvas.drawColor(Color.BLACK);
            canvas.scale((float) width / metrics.widthPixels, (float) height / metrics.heightPixels);
            int[] location = new int[2];
            for (View view : windows.getViews()) {
                view.getLocationOnScreen(location);
                canvas.save();
                canvas.translate(location[0], location[1]);
                view.draw(canvas);
                canvas.restore();
            }
            surface.unlockCanvasAndPost(canvas);
        }
    }

    @Implements(ImageReader.class)
    public static class ShadowScreenImageReader {
        private int width;
        private int height;
        private PictureSurface surface;

        /**
         * The format and maxImages are ignored: images are always RGBA_8888, and only the latest
         * picture is kept.
         */
        @Implementation
        protected static ImageReader newInstance(int width, int height, int format, int maxImages) {
            ImageReader reader = Shadow.newInstanceOf(ImageReader.class);
            ShadowScreenImageReader shadow = Shadow.extract(reader);
            shadow.width = width;
            shadow.height = height;
            shadow.surface = new PictureSurface(width, height);
            return reader;
        }

        @Implementation
        protected Surface getSurface() {
            return surface;
        }

        @Implementation
        protected int getWidth() {
            return width;
        }

        @Implementation
        protected int getHeight() {
            return height;
        }

        @Implementation
        protected Image acquireLatestImage() {
            byte[] rgba = surface.takePicture();
            return rgba == null ? null : new PictureImage(width, height, rgba);
        }

        /**
         * Empty here, unlike the platform, which releases the reader's surface and images.
         */
        @Implementation
        protected void close() {
        }
    }

    /**
     * A surface whose canvas draws into a bitmap; each post keeps the picture for the reader.
     */
    static class PictureSurface extends Surface {
        private final Bitmap bitmap;
        private byte[] picture;

        PictureSurface(int width, int height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        @Override
        public Canvas lockCanvas(Rect inOutDirty) {
            return new Canvas(bitmap);
        }

        /**
         * Keeps the picture as R, G, B, A bytes, the layout of an RGBA_8888 image.
         */
        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            int[] colors = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(colors, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            byte[] rgba = new byte[colors.length * 4];
            for (int i = 0; i < colors.length; i++) {
                rgba[4 * i] = (byte) Color.red(colors[i]);
                rgba[4 * i + 1] = (byte) Color.green(colors[i]);
                rgba[4 * i + 2] = (byte) Color.blue(colors[i]);
                rgba[4 * i + 3] = (byte) Color.alpha(colors[i]);
            }
            synchronized (this) {
                picture = rgba;
            }
        }

        synchronized byte[] takePicture() {
            byte[] taken = picture;
            picture = null;
            return taken;
        }
    }

    static class PictureImage extends Image {
        private final int width;
        private final int height;
        private final Plane[] planes;

        PictureImage(int width, int height, final byte[] rgba) {
            this.width = width;
            this.height = height;
            this.planes = new Plane[]{new Plane() {
                @Override
                public int getRowStride() {
                    return PictureImage.this.width * 4;
                }

                @Override
                public int getPixelStride() {
                    return 4;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return ByteBuffer.wrap(rgba);
                }
            }};
        }

        @Override
        public int getFormat() {
            return android.graphics.PixelFormat.RGBA_8888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        /**
         * A fixed 0, where the platform gives the frame's capture time.
         */
        @Override
        public long getTimestamp() {
            return 0;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        @Override
        public void close() {
        }
    }
}
