/*
 * All the rotating, mirroring and buffer-copy entry points end in rotatePlane. It walks the output
 * plane and reads each sample from the source through a pixel stride and a row stride. Planar
 * chroma (stride 1, rows of width / 2) and interleaved chroma (stride 2, full-width rows, second
 * channel one byte on) therefore share one loop, and rotateI420 picks those offsets per layout.
 * For 90 degrees, output (0, 0) reads source (0, srcH - 1), the bottom-left sample.
 * RGB565ToI420Rotate expands to RGBA at the unturned size, converts with ABGRToI420, then rotates.
 * ABGRToI420 averages each 2x2 block into one U and one V sample. I420ToARGB takes the chroma for
 * pixel (x, y) from (x / 2, y / 2) and clips each channel to 0..255, so Y 16 with U and V at 128
 * gives black. The output array must hold width * height * 3 / 2 bytes.
 */
package ms2;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

/**
 * Stand-in for the native library ms2 (not available), as a Robolectric shadow of
 * com.wh2007.media.stream.ImageConvert: the picture conversions in plain Java, on the libyuv
 * conventions the callers rely on. In the rotating converters width and height are those of the
 * output (already swapped for 90 and 270) and the angle turns the picture clockwise; I420ToARGB
 * writes R, G, B, A bytes per pixel (what Bitmap.copyPixelsFromBuffer takes for ARGB_8888). Colours
 * use BT.601 limited range.
 */
@Implements(className = "com.wh2007.media.stream.ImageConvert", isInAndroidSdk = false)
public class ShadowImageConvert {
    private static final int I420 = 0, YV12 = 1, NV12 = 2, NV21 = 3;

    @Implementation
    protected static void I420Rotate(byte[] in, byte[] out, int width, int height, int angle) {
        rotateI420(ByteBuffer.wrap(in), 0, I420, out, width, height, angle);
    }

    @Implementation
    protected static void NV21ToI420Rotate(byte[] in, byte[] out, int width, int height, int angle) {
        rotateI420(ByteBuffer.wrap(in), 0, NV21, out, width, height, angle);
    }

    @Implementation
    protected static void YV12ToI420Rotate(byte[] in, byte[] out, int width, int height, int angle) {
        rotateI420(ByteBuffer.wrap(in), 0, YV12, out, width, height, angle);
    }

    @Implementation
    protected static void RGB565ToI420Rotate(byte[] in, int width, int height, byte[] out, int angle) {
        boolean swap = angle == 90 || angle == 270;
        int srcW = swap ? height : width;
        int srcH = swap ? width : height;
        byte[] rgba = new byte[srcW * srcH * 4];
        int[] rgb = new int[3];
        for (int i = 0; i < srcW * srcH; i++) {
            rgb565(in, i, rgb);
            rgba[4 * i] = (byte) rgb[0];
            rgba[4 * i + 1] = (byte) rgb[1];
            rgba[4 * i + 2] = (byte) rgb[2];
        }
        byte[] i420 = new byte[srcW * srcH * 3 / 2];
        ABGRToI420(rgba, srcW, srcH, i420);
        I420Rotate(i420, out, width, height, angle);
    }

    @Implementation
    protected static void I420BufferCopyRotate(ByteBuffer y, ByteBuffer u, ByteBuffer v, int width, int height,
                                               byte[] out, int angle) {
        boolean swap = angle == 90 || angle == 270;
        int srcW = swap ? height : width;
        int srcH = swap ? width : height;
        int ySize = width * height;
        rotatePlane(y, y.position(), 1, srcW, srcW, srcH, out, 0, angle, false);
        rotatePlane(u, u.position(), 1, srcW / 2, srcW / 2, srcH / 2, out, ySize, angle, false);
        rotatePlane(v, v.position(), 1, srcW / 2, srcW / 2, srcH / 2, out, ySize + ySize / 4, angle, false);
    }

    /**
     * The chroma buffer holds V and U interleaved, V first, rows of the picture's width.
     */
    @Implementation
    protected static void NV21BufferToI420Rotate(ByteBuffer y, ByteBuffer vu, byte[] out, int width, int height,
                                                 int angle) {
        boolean swap = angle == 90 || angle == 270;
        int srcW = swap ? height : width;
        int srcH = swap ? width : height;
        int ySize = width * height;
        rotatePlane(y, y.position(), 1, srcW, srcW, srcH, out, 0, angle, false);
        rotatePlane(vu, vu.position() + 1, 2, srcW, srcW / 2, srcH / 2, out, ySize, angle, false);
        rotatePlane(vu, vu.position(), 2, srcW, srcW / 2, srcH / 2, out, ySize + ySize / 4, angle, false);
    }

    @Implementation
    protected static void I420Mirror(byte[] in, byte[] out, int width, int height) {
        ByteBuffer src = ByteBuffer.wrap(in);
        int ySize = width * height;
        rotatePlane(src, 0, 1, width, width, height, out, 0, 0, true);
        rotatePlane(src, ySize, 1, width / 2, width / 2, height / 2, out, ySize, 0, true);
        rotatePlane(src, ySize + ySize / 4, 1, width / 2, width / 2, height / 2, out, ySize + ySize / 4, 0, true);
    }

    /**
     * The MediaCodec output converters, as H264HardDecoder calls them: (buffer, out, offset of the
     * picture in the buffer, width, height).
     */
    @Implementation
    protected static void I420BufferCopy(ByteBuffer buffer, byte[] out, int offset, int width, int height) {
        rotateI420(buffer, offset, I420, out, width, height, 0);
    }

    @Implementation
    protected static void NV12BufferToI420(ByteBuffer buffer, byte[] out, int offset, int width, int height) {
        rotateI420(buffer, offset, NV12, out, width, height, 0);
    }

    @Implementation
    protected static void YV12BufferToI420(ByteBuffer buffer, byte[] out, int offset, int width, int height) {
        rotateI420(buffer, offset, YV12, out, width, height, 0);
    }

    @Implementation
    protected static void NV21BufferToI420(ByteBuffer buffer, byte[] out, int offset, int width, int height) {
        rotateI420(buffer, offset, NV21, out, width, height, 0);
    }

    /**
     * The screen capture's converter: R, G, B, A bytes per pixel (libyuv's ABGR) to I420.
     */
    @Implementation
    protected static void ABGRToI420(byte[] in, int width, int height, byte[] out) {
        int ySize = width * height;
        int cw = width / 2;
        for (int i = 0; i < ySize; i++) {
            out[i] = (byte) lumaOf(in[4 * i] & 0xFF, in[4 * i + 1] & 0xFF, in[4 * i + 2] & 0xFF);
        }
        for (int y = 0; y < height / 2; y++) {
            for (int x = 0; x < cw; x++) {
                int r = 0, g = 0, b = 0;
                for (int i = 0; i < 4; i++) {
                    int o = 4 * ((2 * y + i / 2) * width + 2 * x + i % 2);
                    r += in[o] & 0xFF;
                    g += in[o + 1] & 0xFF;
                    b += in[o + 2] & 0xFF;
                }
                r /= 4;
                g /= 4;
                b /= 4;
                out[ySize + y * cw + x] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                out[ySize + ySize / 4 + y * cw + x] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
            }
        }
    }

    @Implementation
    protected static void I420ToARGB(byte[] in, byte[] out, int width, int height) {
        int ySize = width * height;
        int cw = width / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = ((in[y * width + x] & 0xFF) - 16) * 298;
                int d = (in[ySize + (y / 2) * cw + x / 2] & 0xFF) - 128;
                int e = (in[ySize + ySize / 4 + (y / 2) * cw + x / 2] & 0xFF) - 128;
                int o = (y * width + x) * 4;
                out[o] = clip((c + 409 * e + 128) >> 8);
                out[o + 1] = clip((c - 100 * d - 208 * e + 128) >> 8);
                out[o + 2] = clip((c + 516 * d + 128) >> 8);
                out[o + 3] = (byte) 0xFF;
            }
        }
    }

    private static byte clip(int v) {
        return (byte) (v < 0 ? 0 : Math.min(v, 255));
    }

    private static int lumaOf(int r, int g, int b) {
        return ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
    }

    private static void rgb565(byte[] in, int pixel, int[] rgb) {
        int v = (in[2 * pixel] & 0xFF) | (in[2 * pixel + 1] & 0xFF) << 8;
        rgb[0] = (v >> 11 & 0x1F) * 255 / 31;
        rgb[1] = (v >> 5 & 0x3F) * 255 / 63;
        rgb[2] = (v & 0x1F) * 255 / 31;
    }

    /**
     * Rotates a 4:2:0 picture stored from base in one of the layouts I420, YV12 (Y, V, U planes),
     * NV12 (Y, then U and V interleaved) or NV21 (Y, then V and U interleaved).
     */
    private static void rotateI420(ByteBuffer src, int base, int layout, byte[] out, int width, int height, int angle) {
        boolean swap = angle == 90 || angle == 270;
        int srcW = swap ? height : width;
        int srcH = swap ? width : height;
        int ySize = srcW * srcH;
        boolean planar = layout == I420 || layout == YV12;
        int pixelStride = planar ? 1 : 2;
        int rowStride = planar ? srcW / 2 : srcW;
        int uOff = layout == I420 ? ySize : layout == YV12 ? ySize + ySize / 4 : layout == NV12 ? ySize : ySize + 1;
        int vOff = layout == I420 ? ySize + ySize / 4 : layout == YV12 ? ySize : layout == NV12 ? ySize + 1 : ySize;
        rotatePlane(src, base, 1, srcW, srcW, srcH, out, 0, angle, false);
        rotatePlane(src, base + uOff, pixelStride, rowStride, srcW / 2, srcH / 2, out, ySize, angle, false);
        rotatePlane(src, base + vOff, pixelStride, rowStride, srcW / 2, srcH / 2, out, ySize + ySize / 4, angle, false);
    }

    /**
     * Copies one plane of srcW x srcH samples, turned clockwise by angle or mirrored left to right,
     * into dst at dstOff.
     */
    private static void rotatePlane(ByteBuffer src, int off, int pixelStride, int rowStride, int srcW, int srcH,
                                    byte[] dst, int dstOff, int angle, boolean mirror) {
        boolean swap = angle == 90 || angle == 270;
        int dstW = swap ? srcH : srcW;
        int dstH = swap ? srcW : srcH;
        for (int y = 0; y < dstH; y++) {
            for (int x = 0; x < dstW; x++) {
                int sx, sy;
                switch (angle) {
                    case 90:
                        sx = y;
                        sy = srcH - 1 - x;
                        break;
                    case 180:
                        sx = srcW - 1 - x;
                        sy = srcH - 1 - y;
                        break;
                    case 270:
                        sx = srcW - 1 - y;
                        sy = x;
                        break;
                    default:
                        sx = mirror ? srcW - 1 - x : x;
                        sy = y;
                        break;
                }
                dst[dstOff + y * dstW + x] = src.get(off + sy * rowStride + sx * pixelStride);
            }
        }
    }
}
