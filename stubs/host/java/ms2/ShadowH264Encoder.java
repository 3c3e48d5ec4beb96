package ms2;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.zip.Deflater;

/**
 * Stand-in for the native library ms2 (not available), as a Robolectric shadow of
 * com.wh2007.media.stream.H264Encoder. It is no H.264 encoder: each I420 picture becomes one
 * self-contained frame of the format ShadowH264Decoder reads back, a 10-byte header
 * ("MS2V", width and height as little-endian shorts, key flag, quantizer shift) and the deflated
 * planes. When a picture does not fit the caller's output buffer, its samples are quantized more
 * coarsely until it does, so the decoder gives back the same picture or a coarser copy of it. The
 * first frame after Open and any frame asked for with forceKey == 1 are key frames. Encode returns
 * (keyFlag << 24) | length, as EncodeTask expects.
 */
@Implements(className = "com.wh2007.media.stream.H264Encoder", isInAndroidSdk = false)
public class ShadowH264Encoder {
    static final int HEADER = 10;

    private int width;
    private int height;
    private boolean opened;
    private boolean keyDone;

    @Implementation
    protected int Open(int width, int height, int wStride, int hStride, int faceInMode) {
        if (width <= 0 || height <= 0) {
            return 0;
        }
        this.width = width;
        this.height = height;
        opened = true;
        keyDone = false;
        return 1;
    }

    @Implementation
    protected int Encode(int handle, byte[] in, byte[] out, int forceKey) {
        int size = width * height * 3 / 2;
        if (!opened || in == null || in.length < size || out == null || out.length <= HEADER) {
            return 0;
        }
        boolean key = forceKey == 1 || !keyDone;
        byte[] planes = new byte[size];
        Deflater deflater = new Deflater(Deflater.BEST_SPEED);
        try {
            for (int shift = 0; shift <= 8; shift++) {
                for (int i = 0; i < size; i++) {
                    planes[i] = (byte) ((in[i] & 0xFF) >> shift);
                }
                deflater.reset();
                deflater.setInput(planes);
                deflater.finish();
                int length = deflater.deflate(out, HEADER, out.length - HEADER);
                if (deflater.finished()) {
                    out[0] = 'M';
                    out[1] = 'S';
                    out[2] = '2';
                    out[3] = 'V';
                    out[4] = (byte) width;
                    out[5] = (byte) (width >> 8);
                    out[6] = (byte) height;
                    out[7] = (byte) (height >> 8);
                    out[8] = (byte) (key ? 1 : 0);
                    out[9] = (byte) shift;
                    keyDone = true;
                    return (key ? 1 << 24 : 0) | (HEADER + length);
                }
            }
        } finally {
            deflater.end();
        }
        return 0;
    }

    @Implementation
    protected int GetWidth(int handle) {
        return opened ? width : 0;
    }

    @Implementation
    protected int GetHeight(int handle) {
        return opened ? height : 0;
    }

    @Implementation
    protected int Close(int handle) {
        opened = false;
        return 0;
    }
}
