/*
 * Queues raw frames from producers and encodes them on its own thread with an H264Encoder, handing
 * each non-empty result and a filled FrameHeader to a Renderer. Producers take buffers from
 * getCachedData and pass frames to enqueue, and run polls them one at a time, returning each
 * buffer to this task's DataPool entry. The encoder is reopened when the size changes, when an
 * intra frame arrives, after 12000 ms without key-frame output, or after an empty result. The task
 * ends on stop(), on the idle timeout or on a frame flagged as a key frame, then closes the
 * encoder, pool entry and sink. The lock guards frameQueue and lastActiveTime between producer
 * threads and the loop.
 */
package com.wh2007.media.stream;

import com.bumptech.glide.q.g;
import com.wh2007.base.b.DataPool;
import com.wh2007.include.packet.FrameHeader;
import com.wh2007.media.api.Renderer;
import com.wh2007.media.frame.Frame;

import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * @brief: 编码
 */

public class EncodeTask implements Runnable {

    // 成员变量
    private int queueSize; // 队列大小
    /**
     * Passed to dataSink.release when the loop exits, then set to -1.
     */
    private long sessionId; //数据会话 ID

    private int frameCount = 0;
    /**
     * Running sum of milliseconds between encoded frames, written into header.length.
     */
    private int elapsedMs = 0;
    private int lastWidth = 0;
    private int lastHeight = 0;
    /**
     * Once 12000 ms have passed since this time, the next frame reopens the encoder.
     */
    private long lastKeyFrameTime = 0;
    private long lastFrameTime = 0;
    /**
     * Limits reopening after an empty encode result to once every 5000 ms.
     */
    private long lastProbeTime = 0;
    /**
     * Written into header.codec and wrapped back to 0 after passing 30000.
     */
    private short frameIndex = 0;
    private boolean firstFrame = true;
    /**
     * Output buffer of width times height bytes, reused while the frame size stays the same.
     */
    private byte[] yuvBuffer = null;

    private H264Encoder encoder = null;

    /**
     * Zero or a negative value disables the exit on a quiet queue.
     */
    private volatile long idleTimeoutMs = 5000; //空闲超时时间
    private volatile long lastActiveTime = 0; //上次一活跃时间
    private volatile boolean running = true; //运行状态

    /**
     * Suffix of this task's DataPool entry name, so separate tasks use separate entries.
     */
    private String cacheKey;

    // 成员对象
    private Renderer dataSink; //数据输出端口
    private LinkedList<Frame> frameQueue = new LinkedList<>(); //队列数据
    private ReentrantLock lock = new ReentrantLock(); //线程锁

    /**
     * Rejects a queue size of zero or less and a null sink; both timestamps start now, so idle
     * checks count from construction.
     */
    public EncodeTask(long sessionId, int queueSize, Renderer dataSink) {
        if (queueSize <= 0) {
            throw new IllegalArgumentException("EncodeTask queue size error !");
        }

        if (dataSink == null) {
            throw new NullPointerException("IEncodeDataSink can't be null !");
        }

        lastFrameTime = System.currentTimeMillis();
        lastActiveTime = lastFrameTime;
        this.queueSize = queueSize;
        this.sessionId = sessionId;
        this.dataSink = dataSink;
        cacheKey = this.toString();
    }

    /**
     * True only while running and after more than 2500 ms without a touch, a threshold separate
     * from idleTimeoutMs.
     */
    public boolean isIdle() {
        lock.lock();
        try {
            if (!running) return false;
            if (System.currentTimeMillis() - lastActiveTime > 2500) {
                return true;
            }
        } finally {
            lock.unlock();
        }
        return false;
    }

    public boolean isRunning() {
        return running;
    }

    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        // 注册缓存池
        DataPool.getInstance().reserve("pool_key_data_encode_" + cacheKey, 2, 0, true);
        touch();
        while (running) {
            Frame frame = null;
            try {
                touch();
                frame = pollFrame();
                long nowMs = System.currentTimeMillis();
                int milli = 20;
                // An empty queue sleeps 20 ms; with the default 5000 ms timeout, more than 5 s
                // without a frame closes the encoder and ends the loop.
                if (frame == null) {
                    Thread.sleep(milli);
                    if (idleTimeoutMs > 0) {
                        if (nowMs - lastFrameTime > idleTimeoutMs) {
                            releaseEncoder();
                            running = false;
                        }
                    }
                    continue;
                }
                // A frame flagged as a key frame ends the loop, as it does in enqueue.
                if (frame.isKeyFrame()) {
                    releaseEncoder();
                    running = false;
                    continue;
                }
                // Until the first output is delivered, both timestamps are reset to now, so
                // elapsedMs adds 0 and the 12 s count starts from the first frame.
                if (firstFrame) {
                    lastFrameTime = nowMs;
                    lastKeyFrameTime = nowMs;
                }

                // Frames at 1000 ms and 1040 ms add 40 to elapsedMs.
                elapsedMs += (int) (nowMs - lastFrameTime);
                lastFrameTime = nowMs;
                boolean refillBuffer = false;
                // refillBuffer makes the next encode call receive 1 instead of 0.
                if (nowMs - lastKeyFrameTime >= 12000) {
                    // getOffset and getLength serve as the frame width and height throughout this
                    // loop.
                    int w = frame.getOffset();
                    int h = frame.getLength();
                    initEncoder(w, h, frame.getQuality());
                    lastWidth = frame.getOffset();
                    lastHeight = frame.getLength();
                    refillBuffer = true;
                }
                // A 640 by 480 frame needs 307200 bytes.
                int w = frame.getOffset() * frame.getLength();
                if (yuvBuffer == null || yuvBuffer.length != w) {
                    yuvBuffer = new byte[frame.getOffset() * frame.getLength()];
                }
                // A new size or an intra frame reopens the encoder with the frame's quality.
                if (lastWidth != frame.getOffset() || lastHeight != frame.getLength() || frame.isIntra()) {
                    int wd = frame.getOffset();
                    int hd = frame.getLength();
                    initEncoder(wd, hd, frame.getQuality());
                    lastWidth = frame.getOffset();
                    lastHeight = frame.getLength();
                    refillBuffer = true;
                }
                // Covers the first frame and the frame after an exception has closed the encoder.
                if (encoder == null) {
                    refillBuffer = true;
                    initEncoder(frame.getOffset(), frame.getLength(), frame.getQuality());
                    lastWidth = frame.getOffset();
                    lastHeight = frame.getLength();
                }

                int ret = 0;
                short cx = 0;
                short cy = 0;
                if (encoder != null) {
                    ret = encoder.encode(frame.getData(), yuvBuffer, refillBuffer ? 1 : 0);
                    cx = (short) encoder.getWidth();
                    cy = (short) encoder.getHeight();
                }

                // The top byte of the return flags a key frame and the low 24 bits give the byte
                // count: 0x01000400 means a key frame of 1024 bytes.
                boolean kf = (ret & 0xFF000000) > 0;
                ret &= 0x00FFFFFF; //lenght be limited to 24 bit
                // An empty result reopens the encoder, but not before the first delivery and not
                // within 5000 ms of the last reopen.
                if (nowMs - lastProbeTime > 5000 && ret <= 0 && !firstFrame) {
                    initEncoder(frame.getOffset(), frame.getLength(), frame.getQuality());
                    lastWidth = frame.getOffset();
                    lastHeight = frame.getLength();
                    lastProbeTime = nowMs;
                }
                if (ret > 0) {
                    FrameHeader header = new FrameHeader();
                    header.frameType = 3;
                    header.codec = frameIndex;
                    header.length = elapsedMs;
                    header.keyFrame = kf;
                    header.sequence = (short) cx;
                    header.flags = (short) cy;
                    // The byte count also goes into the header's timestamp field.
                    header.timestamp = ret;

                    if (dataSink != null) {
                        dataSink.render(yuvBuffer, ret, header);
                        // firstFrame clears only on delivery, so the timestamp reset above repeats
                        // until output appears.
                        firstFrame = false;
                    }
                    // The old value is compared, so an index of 30001 is still written before the
                    // counter returns to 0.
                    if (frameIndex++ > 30000) {
                        frameIndex = 0;
                    }
                    if (kf) {
                        lastKeyFrameTime = nowMs;
                    }
                }

                // Every 20th frame makes the call with 20L, the others with 5L.
                ++frameCount;
                if (frameCount >= 20) {
                    frameCount = 0;
                    g.a(20L);
                } else {
                    g.a(5L);
                }
            } catch (Exception ex) {
                // The next frame finds the encoder null and opens a new one, so the loop keeps
                // running.
                releaseEncoder();
                ex.printStackTrace();
            } finally {
                // The frame's buffer returns to the pool whether or not encoding succeeded.
                if (frame != null && frame.getData() != null) {
                    DataPool.getInstance().release("pool_key_data_encode_" + cacheKey, frame.getData());
                }
            }
        }

        // 结束编码器
        releaseEncoder();
        //移除缓存池
        DataPool.getInstance().remove("pool_key_data_encode_" + cacheKey);
        if (dataSink != null) {
            dataSink.release(sessionId);
        }
        sessionId = -1;
        dataSink = null;
        yuvBuffer = null;

        lock.lock();
        try {
            frameQueue.clear();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Zero or a negative timeout keeps the task running on an empty queue.
     */
    public void setIdleTimeout(long timeout) {
        idleTimeoutMs = timeout;
    }

    /**
     * Ignores null input and input after stop; a frame flagged as a key frame stops the task. An
     * intra frame clears the queue first. Other frames drop the oldest entries until there is
     * room, but a dropped intra frame clears the queue and is queued in place of the new frame.
     */
    public void enqueue(Frame frame) {
        if (frame == null) return;
        if (!running) return;
        if (frame.isKeyFrame()) {
            running = false;
            return;
        }
        boolean intraFrame = frame.isIntra();
        lock.lock();
        try {
            if (!intraFrame) {
                // Keeps at most queueSize - 1 entries before the add: with queueSize 3 and three
                // queued, one is dropped.
                while (frameQueue.size() > queueSize - 1) {
                    Frame old = frameQueue.removeFirst();
                    if (old.isIntra()) {
                        //need clear
                        frameQueue.clear();
                        frame = old; //update
                        break;
                    } else {
                        DataPool.getInstance().release("pool_key_data_encode_" + cacheKey, old.getData());
                    }
                }
            } else {
                //need clear
                frameQueue.clear();
            }

            frameQueue.add(frame);
        } finally {
            lock.unlock();
        }
    }

    // 获取缓存池
    public byte[] getCachedData(int size) {

        // Buffers handed out here come from the entry the loop releases into after encoding.
        byte[] data = DataPool.getInstance().acquire("pool_key_data_encode_" + cacheKey, size);

        return data;
    }
    // private function
    private void touch() {
        lock.lock();
        try {
            lastActiveTime = System.currentTimeMillis();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns null when the queue is empty.
     */
    private Frame pollFrame() {
        Frame frame = null;
        lock.lock();
        try {
            if (frameQueue != null) {
                if (!frameQueue.isEmpty()) {
                    frame = frameQueue.removeFirst();
                }
            }
        } finally {
            lock.unlock();
        }
        return frame;
    }

    /**
     * The encoder is always closed first, so a new one always opens with the given size and
     * quality.
     */
    private void initEncoder(int w, int h, int quality) {
        releaseEncoder();
        if (encoder == null) {
            encoder = new H264Encoder();
            encoder.open(w, h, 150, 30, quality);
        }
    }

    /**
     * Safe to repeat, because the field is nulled after close.
     */
    private void releaseEncoder() {
        if (encoder != null) {
            encoder.close();
            encoder = null;
        }
    }
}
