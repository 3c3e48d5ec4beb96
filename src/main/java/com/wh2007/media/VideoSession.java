/*
 * Receives video frames for one session, checks their sequence and hands the payloads to the
 * manager's renderer. It also builds requests that carry the last keyframe and frame sequence
 * numbers it has seen. keyFrameSeq, lastFrameSeq and the last keyframe parameters persist between
 * processData calls, so gap detection depends on frames passing through it in arrival order.
 */
package com.wh2007.media;

import com.bumptech.glide.q.g;
import android.util.Log;
import com.wh2007.base.b.DataPool;
import com.wh2007.include.packet.FrameHeader;
import com.wh2007.media.api.Encoder;
import com.wh2007.media.render.VideoPipeline;
import com.wh2007.open.handler.ProtocolBuffer;

public class VideoSession extends MediaSession {
    /**
     * Sequence of the last accepted keyframe and of the last frame passed to the renderer; both
     * start at -1.
     */
    private int keyFrameSeq;
    private int lastFrameSeq;
    /**
     * Two parameter values from the last keyframe, reused for the non-key frames that follow; 0
     * means none seen yet.
     */
    private short lastStreamId;
    private short lastStreamSubId;

    VideoSession(Encoder callback, long sessionId, byte mediaType, byte mediaID, MediaManager manager) {
        super(callback, sessionId, mediaType, mediaID, manager);
        long mserial = System.currentTimeMillis();
        keyFrameSeq = -1;
        lastFrameSeq = -1;
        lastStreamId = 0;
        lastStreamSubId = 0;
    }

    @Override
    public void onStateChanged(boolean ready) {
        if (!ready) {
            long mserial = System.currentTimeMillis();
        }
    }

    @Override
    public int requestData(short pt) {
        // Layout: int size, long key, long timestamp, two bytes derived from pt, then two shorts,
        // which is 26 bytes; only those 26 of the 128 allocated are sent.
        byte[] frame = new byte[128];
        ProtocolBuffer pb = new ProtocolBuffer(frame, frame.length, false);

        pb.writeInt(callback.getSize());
        pb.writeLong(hash);
        long timestamp = callback.getTimestamp();
        pb.writeLong(timestamp);

        byte[] data = g.b(pt);
        pb.writeBytes(data, 2);

        pb.writeShort((short) keyFrameSeq);
        pb.writeShort((short) lastFrameSeq);

        callback.encode('\0', (short) 0x0, (short) 3002, frame, pb.getPosition(), true);
        Log.i("media", "request data of : " + g.c(hash));
        return 0;
    }

    @Override
    public int processData(byte[] frame, int len) {
        VideoPipeline engine = manager.getRenderer();
        if (null == engine) {
            return -5494;
        }

        ProtocolBuffer buffer = new ProtocolBuffer(frame, len, true);
        buffer.readInt();
        buffer.readLong();

        FrameHeader fh = new FrameHeader();
        fh.frameType = buffer.readByte();
        fh.keyFrame = buffer.readBoolean();

        fh.codec = buffer.readShort();
        fh.length = buffer.readInt();

        // The frame sequence number comes from the codec field, masked to 0..65535.
        int sn = (fh.codec & 0xFFFF);

        if (fh.keyFrame) {
            fh.sequence = buffer.readShort();
            fh.flags = buffer.readShort();

            // The decoder is rebuilt only when an earlier keyframe set both values to non-zero and
            // either one differs now.
            if (lastStreamId != 0 && lastStreamSubId != 0
                    && ((lastStreamId != fh.sequence) || (lastStreamSubId != fh.flags))) {
                //关键帧参数与之前不同时重建decoder
                engine.recreateDecoder(hash);
            }

            lastStreamId = fh.sequence;
            lastStreamSubId = fh.flags;
            keyFrameSeq = sn;
        } else {
            /*
             * P帧与关键帧可以共用同一个帧头
             */
            fh.sequence = lastStreamId;
            fh.flags = lastStreamSubId;
        }

        // Example: after frame 41, frame 43 is dropped and lastFrameSeq stays 41, so 44 is dropped
        // too and output resumes only at the next keyframe. The first non-key frame passes only if
        // its number is 0.
        if (fh.keyFrame || (lastFrameSeq + 1) == sn) {
        } else {
            /**
             * 当前帧序号与上一个P帧序号不连续，需丢包处理
             */
            return 0;
        }

        int off = buffer.getPosition();
        lastFrameSeq = sn;
        int len2 = len - off;
        String key = "pool_key_data_h264_" + hash;
        // The pooled buffer is per session key and sized 512 bytes above the payload.
        byte[] data = DataPool.getInstance().acquire(key, len2 + 512);
        System.arraycopy(frame, off, data, 0, len2);
        engine.onH264Data(data, len2, hash, fh);
        return 0;
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void close() {
    }
}
