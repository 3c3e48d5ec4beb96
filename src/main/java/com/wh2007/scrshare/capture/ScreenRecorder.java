package com.wh2007.scrshare.capture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.bumptech.glide.q.g;
import com.wh2007.base.pool.ThreadPool;
import com.wh2007.media.stream.ImageConvert;

import java.nio.ByteBuffer;

/**
 * The sharer's capture source: asks the user for the MediaProjection, mirrors the screen through a
 * virtual display into an ImageReader, and hands the latest picture as I420 to the controller at
 * most frameRate times a second. The screen is halved until its long side fits 1280 pixels; that
 * ratio is the scale of the shared picture. It tells the controller 0 when the capture starts and
 * 1 when the projection is refused or ended by the system.
 */
class ScreenRecorder {
    private static final int MAX_SIDE = 1280;

    private volatile ScreenShareController sink;
    private volatile boolean paused = false;
    private MediaProjectionManager projectionManager;
    private MediaProjection projection;
    private VirtualDisplay virtualDisplay;
    private ImageReader imageReader;
    private CaptureLoop captureLoop;
    private float scale = 1.0f;
    private int width;
    private int height;
    private int density;
    private int quality;
    private int frameRate;

    void setSink(ScreenShareController sink) {
        this.sink = sink;
    }

    void clearSink() {
        this.sink = null;
    }

    private void notifyStatus(int status) {
        ScreenShareController sink = this.sink;
        if (sink != null) {
            sink.notifyStatus((short) status);
        }
    }

    /**
     * Asks for the capture under requestCode; the answer comes back through onProjectionResult.
     * The two picture resources the callers pass last are not used by the capture.
     */
    synchronized void prepareCapture(Activity activity, int requestCode, int quality, int frameRate,
                                     int portImage, int landImage) {
        DisplayMetrics metrics = new DisplayMetrics();
        // Real metrics include the system bars, so the whole screen is mirrored.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        scale = 1.0f;
        // Example: a 2400x1080 screen gives scale 0.5 and 1200x540; a 1280 long side stays at
        // scale 1.
        while (Math.max(metrics.widthPixels, metrics.heightPixels) * scale > MAX_SIDE) {
            scale /= 2;
        }
        // Sizes are made even because I420 halves both sides for its colour planes; 1201 becomes
        // 1200.
        width = (int) (metrics.widthPixels * scale) & ~1;
        height = (int) (metrics.heightPixels * scale) & ~1;
        density = metrics.densityDpi;
        this.quality = quality;
        // At least 1 so 1000 / frameRate never divides by zero; frameRate 15 gives a 66 ms
        // interval.
        this.frameRate = Math.max(1, frameRate);
        projectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        activity.startActivityForResult(projectionManager.createScreenCaptureIntent(), requestCode);
    }

    synchronized void onProjectionResult(int resultCode, Intent data) {
        // Ignores a result that comes before prepareCapture or while a capture is running.
        if (projectionManager == null || projection != null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && data != null) {
            projection = projectionManager.getMediaProjection(resultCode, data);
        }
        // Refused, or no data: the controller hears status 1.
        if (projection == null) {
            notifyStatus(1);
            return;
        }
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                // release returns false when this class stopped the projection itself, so status 1
                // is sent only when the system ended a running capture.
                if (release()) {
                    notifyStatus(1);
                }
            }
        }, new Handler(Looper.getMainLooper()));
        // acquireLatestImage needs at least two images: one is read while the display fills the
        // other.
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        // The display has the reader's size, so each picture maps one to one onto the rgba buffer.
        virtualDisplay = projection.createVirtualDisplay("scrshare", width, height, density,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
        captureLoop = new CaptureLoop(imageReader, width, height, quality, 1000 / frameRate);
        ThreadPool.execute(captureLoop);
        notifyStatus(0);
    }

    void stopCaptureLoop() {
        release();
    }

    /**
     * Returns whether a capture was running.
     */
    private synchronized boolean release() {
        MediaProjection projection = this.projection;
        if (projection == null) {
            return false;
        }
        // Cleared first, so a second release or the onStop it causes finds nothing to do.
        this.projection = null;
        captureLoop.running = false;
        if (virtualDisplay != null) {
            virtualDisplay.release();
        }
        // This fires onStop, which then finds projection null and stays silent.
        projection.stop();
        // Closing the reader makes the loop's next acquire throw; the loop then ends because
        // running is false.
        imageReader.close();
        return true;
    }

    void pause() {
        paused = true;
    }

    void resume() {
        paused = false;
    }

    float getScale() {
        return scale;
    }

    private class CaptureLoop implements Runnable {
        private final ImageReader reader;
        private final int width;
        private final int height;
        private final int quality;
        private final long interval;
        volatile boolean running = true;

        CaptureLoop(ImageReader reader, int width, int height, int quality, long interval) {
            this.reader = reader;
            this.width = width;
            this.height = height;
            this.quality = quality;
            this.interval = interval;
        }

        @Override
        public void run() {
            // One buffer for every picture: 4 bytes per RGBA pixel, rows packed without padding.
            byte[] rgba = new byte[width * height * 4];
            while (running) {
                g.a(interval);
                ScreenShareController sink = ScreenRecorder.this.sink;
                if (paused || sink == null) {
                    continue;
                }
                // The image is closed after each pass, or the reader's two images would fill and
                // no new picture come in.
                try (Image image = reader.acquireLatestImage()) {
                    // A picture that onFrame would drop is neither copied nor converted
                    if (image == null || !sink.wantsFrame()) {
                        continue;
                    }
                    Image.Plane plane = image.getPlanes()[0];
                    ByteBuffer buffer = plane.getBuffer();
                    for (int row = 0; row < height; row++) {
                        // The row stride can exceed width * 4 by padding, so each row is copied
                        // from its own start.
                        buffer.position(row * plane.getRowStride());
                        buffer.get(rgba, row * width * 4, width * 4);
                    }
                } catch (Exception e) {
                    // the reader was closed while stopping
                    continue;
                }
                // Y plus quarter-size U and V: 1200x540 needs 972000 bytes.
                byte[] i420 = sink.getEncoderBuffer(width * height * 3 / 2);
                ImageConvert.ABGRToI420(rgba, width, height, i420);
                sink.onFrame(i420, 0, quality, width, height, false);
            }
        }
    }
}
