/*
 * Wraps a native decoder for one stream id. useHardDecode opens the native handle and release
 * closes it. decode feeds one MediaFrame to the decoder, copies the picture into a
 * width*height*3/2 byte buffer from the draw pool, and hands it to the FrameReceiver. Input data
 * always returns to the h264 pool, and output buffers go to the receiver or back to the draw pool.
 */
package com.wh2007.media.stream;

import com.bumptech.glide.q.g;
import com.wh2007.base.b.DataPool;
import com.wh2007.include.packet.MediaFrame;
import com.wh2007.media.api.FrameReceiver;

import java.util.concurrent.locks.ReentrantLock;

public class H264Decoder implements VideoDecoder {
    static {
        System.loadLibrary("ms2");
    }

    /**
     * Static, so open and close are serialized across all instances; decode does not take it.
     */
    private static ReentrantLock decoderLock;
    private long streamId;
    private int handle = 0;
    /**
     * True until the first Decode call, whatever its result; isReady reports it.
     */
    private boolean firstFrame = true;
    private FrameReceiver listener;

    public native int Open();
    public native int Close(int handle);
    public native int Decode(int handle, byte[] data, int length, boolean keyFrame);

    public native int GetWidth(int handle);
    public native int GetHeight(int handle);
    public native int GetYUVData(int handle, byte[] data);

    static {
        decoderLock = new ReentrantLock();
    }

    public H264Decoder(long streamId) {
        this.streamId = streamId;
    }

    @Override
    public long getId() {
        return streamId;
    }

    @Override
    public boolean isSoftware() {
        return true;
    }

    /**
     * open the software decoder
     */
    @Override
    public void useHardDecode() {
        g.b("H264Decoder", "use soft decode");
        decoderLock.lock();
        try {
            if (0 == handle) {
                // Opens only when no handle exists, so repeated calls keep the current decoder.
                handle = Open();
            }
        } finally {
            decoderLock.unlock();
        }
    }

    /**
     * if ready
     *
     * @return r
     */
    @Override
    public boolean isReady() {
        return firstFrame;
    }

    /**
     * release resource
     */
    @Override
    public void release() {
        decoderLock.lock();
        try {
            if (0 == handle) {
                return;
            }
            Close(handle);
        } finally {
            // Cleared in the finally block, so the handle and listener are reset even if Close
            // throws.
            handle = 0;
            decoderLock.unlock();
            listener = null;
        }
    }

    /**
     * set listener
     *
     * @param listener listener
     */
    @Override
    public void setListener(FrameReceiver listener) {
        this.listener = listener;
    }

    /**
     * decode
     *
     * @param frame frame
     * @return result
     */
    @Override
    public int decode(MediaFrame frame) {

        // Snapshot of the handle for Decode. Later steps re-check the field because release may
        // zero it meanwhile.
        int current = handle;
        if (null == frame || 0 == current) {
            return -1;
        }

        byte[] yuv = null;
        int width = 0;
        int height = 0;
        int result = 0;
        try {
            result = Decode(current, frame.data, frame.size, frame.header.keyFrame);
            firstFrame = false;
            if (result < 0) {
                return -1;
            }
            width = 0 == handle ? 0 : GetWidth(handle);
            height = 0 == handle ? 0 : GetHeight(handle);
            int max = width * height;
            if (0 != max) {
                // Example: 640x480 gives 307200, and times 3 shifted right by 1 gives a
                // 460800-byte buffer.
                yuv = DataPool.getInstance().acquire("pool_key_data_draw_" + streamId, max * 3 >> 1);
                if (0 != handle) {
                    GetYUVData(handle, yuv);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including a negative decode result, so frame.data belongs to the
            // pool afterward and the caller must not reuse it.
            DataPool.getInstance().release("pool_key_data_h264_" + streamId, frame.data);
        }

        if (null != listener && yuv != null && 0 != width && 0 != height) {
            MediaFrame mediaFrame = new MediaFrame();
            // Reuses the input frame's header object, so that header is changed too: sequence now
            // holds the width and flags the height.
            mediaFrame.header = frame.header;
            mediaFrame.header.sequence = (short) width;
            mediaFrame.header.flags = (short) height;
            mediaFrame.data = yuv;
            mediaFrame.size = width * height * 3 >> 1;
            listener.deliver(streamId, mediaFrame);
        } else {
            // Without a listener or a picture size, the output buffer goes straight back to the
            // draw pool.
            if (yuv != null) {
                DataPool.getInstance().release("pool_key_data_draw_" + streamId, yuv);
            }
        }
        // Returns the native result on success; returns -1 for a null frame, no handle or a
        // negative result.
        return result;
    }
}
