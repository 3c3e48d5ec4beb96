/*
 * Decode checks the tag and inflates exactly width * height * 3 / 2 bytes. It then undoes the
 * quantizer shift by shifting back and setting the top dropped bit, so all samples are 128 at
 * shift 8. Only then does it replace the picture that GetYUVData copies out.
 */
package ms2;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Stand-in for the native library ms2 (not available), as a Robolectric shadow of
 * com.wh2007.media.stream.H264Decoder: reads the frames ShadowH264Encoder writes back into an
 * I420 picture. Data in any other form is refused with -1, and the last picture is kept.
 */
@Implements(className = "com.wh2007.media.stream.H264Decoder", isInAndroidSdk = false)
public class ShadowH264Decoder {
    private int width;
    private int height;
    private byte[] picture;

    @Implementation
    protected int Open() {
        return 1;
    }

    @Implementation
    protected int Close(int handle) {
        picture = null;
        width = 0;
        height = 0;
        return 0;
    }

    @Implementation
    protected int Decode(int handle, byte[] data, int length, boolean keyFrame) {
        if (data == null || length <= ShadowH264Encoder.HEADER || length > data.length
                || data[0] != 'M' || data[1] != 'S' || data[2] != '2' || data[3] != 'V') {
            return -1;
        }
        int w = (data[4] & 0xFF) | (data[5] & 0xFF) << 8;
        int h = (data[6] & 0xFF) | (data[7] & 0xFF) << 8;
        int shift = data[9];
        byte[] out = new byte[w * h * 3 / 2];
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(data, ShadowH264Encoder.HEADER, length - ShadowH264Encoder.HEADER);
            if (inflater.inflate(out) != out.length) {
                return -1;
            }
        } catch (DataFormatException e) {
            return -1;
        } finally {
            inflater.end();
        }
        if (shift > 0) {
            int half = 1 << (shift - 1);
            for (int i = 0; i < out.length; i++) {
                out[i] = (byte) (shift >= 8 ? 128 : (out[i] & 0xFF) << shift | half);
            }
        }
        width = w;
        height = h;
        picture = out;
        return 0;
    }

    @Implementation
    protected int GetWidth(int handle) {
        return width;
    }

    @Implementation
    protected int GetHeight(int handle) {
        return height;
    }

    @Implementation
    protected int GetYUVData(int handle, byte[] data) {
        if (picture == null || data == null) {
            return 0;
        }
        int n = Math.min(picture.length, data.length);
        System.arraycopy(picture, 0, data, 0, n);
        return n;
    }
}
