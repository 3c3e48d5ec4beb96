package com.wh2007.media.stream;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageConvertTest {

    // a 4x2 I420 picture: Y rows 0 1 2 3 / 4 5 6 7, U 10 11, V 20 21
    private static final byte[] I420 = {0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 20, 21};

    @Test
    public void rotationsTurnThePictureClockwise() {
        // out is reused for every call, and each call writes all 12 bytes, as the expected arrays
        // show.
        byte[] out = new byte[12];
        // width and height are the output's: 2x4 after a quarter turn
        ImageConvert.I420Rotate(I420, out, 2, 4, 90);
        // Quarter turn clockwise: output row 0 is input column 0 read upward (4, 0). The chroma
        // stays 10, 11 / 20, 21 because each plane is a single column of two.
        assertArrayEquals(new byte[]{4, 0, 5, 1, 6, 2, 7, 3, 10, 11, 20, 21}, out);
        ImageConvert.I420Rotate(I420, out, 4, 2, 180);
        // Half turn: every plane is reversed, so Y 0..7 becomes 7..0 and U 10 11 becomes 11 10.
        assertArrayEquals(new byte[]{7, 6, 5, 4, 3, 2, 1, 0, 11, 10, 21, 20}, out);
        ImageConvert.I420Rotate(I420, out, 2, 4, 270);
        assertArrayEquals(new byte[]{3, 7, 2, 6, 1, 5, 0, 4, 11, 10, 21, 20}, out);

        // the camera's NV21 (V and U interleaved) comes out as the same rotated I420
        byte[] nv21 = {0, 1, 2, 3, 4, 5, 6, 7, 20, 10, 21, 11};
        // NV21 stores V before U, so the pairs 20,10 and 21,11 are split into U 10 11 and V 20 21.
        ImageConvert.NV21ToI420Rotate(nv21, out, 2, 4, 90);
        assertArrayEquals(new byte[]{4, 0, 5, 1, 6, 2, 7, 3, 10, 11, 20, 21}, out);

        ImageConvert.I420Mirror(I420, out, 4, 2);
        assertArrayEquals(new byte[]{3, 2, 1, 0, 7, 6, 5, 4, 11, 10, 21, 20}, out);
    }

    @Test
    public void i420ToArgbGivesRgbaBytes() {
        // left 2x2 block grey chroma with black and white luma, right block red
        byte[] i420 = {16, (byte) 235, 81, 81, 16, (byte) 235, 81, 81, (byte) 128, 90, (byte) 128, (byte) 240};
        byte[] argb = new byte[4 * 2 * 4];
        ImageConvert.I420ToARGB(i420, argb, 4, 2);
        byte[] firstRow = new byte[16];
        System.arraycopy(argb, 0, firstRow, 0, 16);
        // Four bytes per pixel in R, G, B, A order, where -1 is 0xFF. Black is 0,0,0,-1, white is
        // -1,-1,-1,-1 and red is -1,0,0,-1.
        assertArrayEquals(new byte[]{0, 0, 0, -1, -1, -1, -1, -1, -1, 0, 0, -1, -1, 0, 0, -1}, firstRow);
    }
}
