/*
 * Static native pixel conversions from the ms2 library. Most turn NV12, NV21, YV12, RGB565 or ABGR
 * input into I420, some with clipping or rotation. Others mirror or rotate I420 data, or turn I420
 * into ARGB. All of them write their result into a caller-supplied out array.
 */
package com.wh2007.media.stream;

import java.nio.ByteBuffer;

public class ImageConvert {
    static {
        System.loadLibrary("ms2");
    }

    /**
     * Methods with ByteBuffer parameters read the source from buffers; the rest read from byte
     * arrays. Java arrays cannot grow, so out must already be large enough.
     */
    public native static void ABGRBufferToI420Clip(ByteBuffer buffer, int step, int left, int top, int right, byte[] out);

    public native static void I420BufferCopy(ByteBuffer buffer, byte[] out, int width, int height, int mode);

    public native static void I420BufferCopyRotate(ByteBuffer buffer, ByteBuffer byteBuffer,
                                                    ByteBuffer byteBuffer1, int width, int height, byte[] out, int mode);

    public native static void NV12BufferToI420(ByteBuffer buffer, byte[] out, int width, int height, int mode);

    public native static void NV21BufferToI420(ByteBuffer buffer, byte[] out, int width, int height, int mode);

    public native static void YV12BufferToI420(ByteBuffer buffer, byte[] out, int width, int height, int mode);

    /**
     * These work on data already in I420 and write a transformed copy into out.
     */
    public native static void I420Mirror(byte[] in, byte[] out, int width, int height);

    public native static void I420Rotate(byte[] in, byte[] out, int width, int height, int right);

    public native static void NV21ToI420Rotate(byte[] in, byte[] out, int width, int height, int right);

    public native static void NV21BufferToI420Rotate(ByteBuffer buffer,
                                                     ByteBuffer buffer1,
                                                     byte[] out,
                                                     int step, int left, int top);

    public native static void RGB565ToI420Rotate(byte[] in, int width, int height, byte[] out, int right);

    public native static void YV12ToI420Rotate(byte[] in, byte[] out, int width, int height, int right);

    public native static void ABGRToI420(byte[] in, int width, int height, byte[] out);

    /**
     * The only conversion out of I420 to another format.
     */
    public native static void I420ToARGB(byte[] in, byte[] out, int width, int height);
}
