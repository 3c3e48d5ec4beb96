/*
 * Decodes H.264 frames with an Android MediaCodec hardware decoder and delivers each output
 * picture, converted to I420, to a FrameReceiver. decode rounds the size in the frame header up to
 * multiples of 16 and builds a new codec when none is started or the size has changed, accepting
 * only vendor codecs on API 18 and above. decodeInput then queues one input buffer and drains
 * every output that is ready, taking output arrays from a pool entry keyed by id. Creation
 * failures return -4234; conversion errors, other exceptions and over 100 consecutive input
 * timeouts release the codec and return -4233.
 */
package com.wh2007.media.stream;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.text.TextUtils;

import com.bumptech.glide.q.g;
import com.wh2007.base.b.DataPool;
import com.wh2007.include.packet.MediaFrame;
import com.wh2007.media.api.FrameReceiver;

import java.nio.ByteBuffer;

public class H264HardDecoder implements VideoDecoder {

    // 静态数据
    private final static String CODEC_MIME = "video/avc";

    static {
        g.b();
    }

    // 成员变量
    private long id;

    /**
     * Padded size the current codec was configured with, compared on each decode.
     */
    private int width = 0;
    private int height = 0;
    /**
     * Each input gets a presentation time of inputCount * 5 microseconds.
     */
    private int inputCount = 0;
    /**
     * Counts consecutive input-buffer timeouts and resets when an input is queued.
     */
    private int failCount = 0;
    private boolean started = false;
    /**
     * When true, or when outputFormat is null, the output format is read again before the next
     * conversion.
     */
    private boolean formatChanged = false;
    /**
     * Starts true and turns false once a decode gets past its input step.
     */
    private boolean ready = true;

    // 成员对象
    private MediaCodec codec;
    private FrameReceiver dataSink = null;
    private MediaCodec.BufferInfo bufferInfo;
    private MediaFormat outputFormat;

    public H264HardDecoder(long id) {
        this.id = id;
    }

    /**
     * Clearing started makes the next decode build a new codec; on an exception the references are
     * still dropped.
     */
    private void releaseCodec() {
        started = false;
        formatChanged = false;
        try {
            bufferInfo = null;
            outputFormat = null;
            if (codec != null) {
                codec.flush();
                codec.stop();
                codec.release();
                codec = null;
                if (!g.b()) {
                    System.gc();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            codec = null;
            bufferInfo = null;
        }
    }

    @Override
    public void setListener(FrameReceiver sink) {
        dataSink = sink;
    }

    @Override
    public void useHardDecode() {
        g.b("H264Decoder", "use hard decode");
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void release() {
        releaseCodec();
    }

    @Override
    protected void finalize() {
        try {
            super.finalize();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public boolean isSoftware() {
        return false;
    }

    @Override
    public int decode(MediaFrame frame) {
        if (frame == null) {
            return -1;
        }
        // The header's sequence and flags fields hold the picture width and height.
        int w = frame.header.sequence;
        int h = frame.header.flags;
        int sw = w;
        int sh = h;
        // Sizes round up to multiples of 16: 1080 becomes 1088, while 640 stays 640.
        if (w % 16 != 0 || h % 16 != 0) {
            sw = (((w + 0x0F) >> 4) << 4);
            sh = (((h + 0x0F) >> 4) << 4);
        }

        if (!started || sw != width || sh != height) {
            releaseCodec();
            boolean created = false;
            try {
                codec = MediaCodec.createDecoderByType(CODEC_MIME);

                // getName is read only on API 18 and above; empty names, names starting with
                // OMX.google and names not starting with OMX are dropped, and the call returns
                // -4234.
                if (Build.VERSION.SDK_INT >= 18) {
                    // only vendor hardware decoders are accepted
                    String name = codec.getName();
                    if (TextUtils.isEmpty(name) ||
                            name.startsWith("OMX.google") ||
                            !name.startsWith("OMX")) {
                        codec.release();
                        codec = null;
                    }
                }
                if (codec != null) {
                    bufferInfo = new MediaCodec.BufferInfo();
                    MediaFormat format = MediaFormat.createVideoFormat(CODEC_MIME, sw, sh);
                    // Asks for planar YUV420; the format really used is read from the output
                    // format for each picture.
                    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);

                    codec.configure(format, null, null, 0);
                    codec.start();

                    started = true;
                    created = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                if (codec != null) {
                    codec.release();
                }
                codec = null;
                bufferInfo = null;
            }

            if (!created) {
                g.b("H264Decoder", "error h264 hw create failed !");
                return -4234;
            }
            // Stored only after success, so a failed creation is retried on the next call.
            width = sw;
            height = sh;
        }

        int result = 0;
        try {
            // The count starts at -1 and rises by one per delivered picture, so two pictures give
            // 1.
            result = decodeInput(frame.data, frame.size, frame);
            if (result == -1) {
                // failCount grows only when no input buffer frees up within 1 s.
                if (failCount > 100) {
                    releaseCodec();
                    g.b("H264Decoder", "error h264 hw decode failed case input!");
                    return -4233;
                }
            }
            ready = false;
        } catch (Exception ex) {
            ex.printStackTrace();
            releaseCodec();
            g.b("H264Decoder", "error h264 hw decode failed !");
            return -4233;
        }
        DataPool.getInstance().release("pool_key_data_h264_" + id, frame.data);
        return result;
    }

    private int decodeInput(byte[] data, int size, MediaFrame src) throws Exception {
        int result = -1;
        int ret = -1;
        if (codec == null || bufferInfo == null) {
            return result;
        }
        ByteBuffer[] inputBuffers = codec.getInputBuffers();
        // The timeout is in microseconds, so this waits up to 1 second.
        ret = codec.dequeueInputBuffer(1000 * 1000);
        if (ret >= 0) {
            ByteBuffer inputBuffer = inputBuffers[ret];
            inputBuffer.clear();
            inputBuffer.put(data, 0, size);
            codec.queueInputBuffer(ret, 0, size, inputCount * 5, 0);
            ++inputCount;
            failCount = 0;

            // The first output wait is 50 microseconds and later waits are 0, so the loop takes
            // only outputs that are already ready and stops at any negative index.
            int index = codec.dequeueOutputBuffer(bufferInfo, 50);
            while (index >= 0) {
                ByteBuffer outputBuffer;
                // When the g.b() check holds, the buffer is fetched by index; otherwise it comes
                // from the output buffer array.
                if (g.b()) {
                    outputBuffer = codec.getOutputBuffer(index);
                    if (outputBuffer == null ||
                            bufferInfo.size <= 0 || dataSink == null) {
                        // skip this buffer and move on to the next one
                        codec.releaseOutputBuffer(index, false);
                        index = codec.dequeueOutputBuffer(bufferInfo, 0);
                        continue;
                    }
                } else {
                    ByteBuffer[] outputBuffers = codec.getOutputBuffers();
                    if (outputBuffers.length <= index ||
                            bufferInfo.size <= 0 || dataSink == null) {
                        // skip this buffer and move on to the next one
                        codec.releaseOutputBuffer(index, false);
                        index = codec.dequeueOutputBuffer(bufferInfo, 0);
                        continue;
                    }
                    outputBuffer = outputBuffers[index];
                }

                // Limits the view to the bytes the codec filled.
                outputBuffer.position(bufferInfo.offset);
                outputBuffer.limit(bufferInfo.offset + bufferInfo.size);

                if (formatChanged || outputFormat == null) {
                    outputFormat = codec.getOutputFormat();
                    formatChanged = false;
                }
                // Each supported YUV420 layout is converted to I420 at the size the output format
                // reports.
                int format = outputFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
                int w = outputFormat.getInteger(MediaFormat.KEY_WIDTH);
                int h = outputFormat.getInteger(MediaFormat.KEY_HEIGHT);
                byte[] outData = DataPool.getInstance().acquire("pool_key_data_draw_" + id, bufferInfo.size);
                switch (format) {
                    case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                        ImageConvert.I420BufferCopy(outputBuffer, outData, bufferInfo.offset, w, h);
                        break;
                    case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                        ImageConvert.NV12BufferToI420(outputBuffer, outData, bufferInfo.offset, w, h);
                        break;
                    case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                        ImageConvert.YV12BufferToI420(outputBuffer, outData, bufferInfo.offset, w, h);
                        break;
                    case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
                        ImageConvert.NV21BufferToI420(outputBuffer, outData, bufferInfo.offset, w, h);
                        break;
                    default:
                        // Propagates to decode, which releases the codec and returns -4233.
                        throw new Exception("error source format !");
                }

                MediaFrame dest = new MediaFrame();
                // dest shares the source header object, so writing the size here also changes the
                // source frame's header.
                dest.header = src.header;
                dest.header.sequence = (short) w;
                dest.header.flags = (short) h;
                dest.data = outData;
                dest.size = bufferInfo.size;
                dataSink.deliver(id, dest);
                ++result;
                // Only outputs that were converted and delivered are released with render set to
                // true.
                codec.releaseOutputBuffer(index, true);
                index = codec.dequeueOutputBuffer(bufferInfo, 0);
            }
        } else {
            ++failCount;
        }
        return result;
    }
}
