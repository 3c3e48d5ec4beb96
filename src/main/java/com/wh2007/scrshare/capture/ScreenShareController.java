/*
 * Ties screen capture, encoding, decoding and frame delivery together for a sharing session, with
 * a separate ReentrantLock guarding each mutable field. Raw frames from the ScreenRecorder arrive
 * in onFrame and, while sharing is enabled and a frame has been requested, go one at a time to an
 * EncodeTask. Encoded frames handed to queueFrame go into a BaseFrameQueue that a DecodeThread
 * drains into a VideoDecoder whose listener is this controller, and frames handed to deliver go
 * into the ScreenFrameQueue that readers pull by key. startSession, stopSession and resetQueue
 * steer the decode thread by posting messages 300, 301 and 302 into that queue. Queued snapshot
 * requests are served by writing the next raw or delivered frame as a PNG.
 */
package com.wh2007.scrshare.capture;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Message;
import android.text.TextUtils;

import shared.text.LogMessageBuilder;
import com.bumptech.glide.q.g;
import com.wh2007.base.a.CameraReporter;
import com.wh2007.base.b.DataPool;
import com.wh2007.base.pool.ThreadPool;
import com.wh2007.include.packet.FrameHeader;
import com.wh2007.include.packet.MediaFrame;
import com.wh2007.media.api.FrameReceiver;
import com.wh2007.media.api.Renderer;
import com.wh2007.media.frame.Frame;
import com.wh2007.media.stream.EncodeTask;
import com.wh2007.media.stream.H264Decoder;
import com.wh2007.media.stream.H264HardDecoder;
import com.wh2007.media.stream.ImageConvert;
import com.wh2007.media.stream.VideoDecoder;
import com.wh2007.scrshare.ScrShareManager;
import com.wh2007.scrshare.mark.CoordinateConverter;
import com.wh2007.scrshare.sink.FrameListener;
import com.wh2007.scrshare.sink.StateListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

public class ScreenShareController implements Renderer, FrameReceiver, FrameListener, StateListener {
    /**
     * Shared by every controller and read by createDecoder each time a decoder is built;
     * setDecoderType keeps it at 0 or 1.
     */
    private static volatile short decoderType = 0;

    /**
     * Starts true so the first enabled frame is encoded; onFrame clears it for each frame it
     * takes, and setKeyFramePending must set it again before the next one is taken.
     */
    private boolean keyFramePending = true;
    private boolean enabled = false;
    private EncodeTask encoder = null;
    private DecodeThread decodeThread = null;
    /**
     * Created only by startSession, and set back to null by the decode thread when a session stops
     * with no new one queued.
     */
    private BaseFrameQueue queue = null;
    private ScreenFrameQueue screenQueue = null;
    private ScreenRecorder screenCapture = null;
    private ScrShareManager sink = null;

    /**
     * Snapshot requests, served first in, first out by whichever of onFrame or deliver next has a
     * frame.
     */
    private LinkedList<PendingFrame> pendingFrames = new LinkedList<>();

    private ReentrantLock sinkLock = new ReentrantLock();
    private ReentrantLock keyFrameLock = new ReentrantLock();
    private ReentrantLock pendingLock = new ReentrantLock();
    private ReentrantLock captureLock = new ReentrantLock();
    private ReentrantLock encoderLock = new ReentrantLock();
    private ReentrantLock decodeLock = new ReentrantLock();
    private ReentrantLock enabledLock = new ReentrantLock();
    private ReentrantLock queueLock = new ReentrantLock();
    private ReentrantLock screenLock = new ReentrantLock();

    private ScrShareManager getSink() {
        this.sinkLock.lock();
        try {
            return this.sink;
        } finally {
            this.sinkLock.unlock();
        }
    }

    private ScreenRecorder getScreenCapture() {
        this.captureLock.lock();
        try {
            return this.screenCapture;
        } finally {
            this.captureLock.unlock();
        }
    }

    private PendingFrame pollPendingFrame() {
        this.pendingLock.lock();
        try {
            return (this.pendingFrames == null || this.pendingFrames.isEmpty()) ? null : this.pendingFrames.removeFirst();
        } finally {
            this.pendingLock.unlock();
        }
    }

    private BaseFrameQueue getQueue() {
        this.queueLock.lock();
        try {
            return this.queue;
        } finally {
            this.queueLock.unlock();
        }
    }

    public void setKeyFramePending(boolean pending) {
        this.keyFrameLock.lock();
        try {
            this.keyFramePending = pending;
        } finally {
            this.keyFrameLock.unlock();
        }
    }

    public void onSinkChanged(boolean hasRoom) {
    }

    public float getScale() {
        ScreenRecorder screenCapture = getScreenCapture();
        return screenCapture == null ? 1.0f : screenCapture.getScale();
    }

    /**
     * Without a screen queue a default CoordinateConverter is returned instead of null.
     */
    public CoordinateConverter getMarkParams() {
        ScreenFrameQueue screenFrameQueue = getScreenQueue();
        return screenFrameQueue == null ? new CoordinateConverter() : screenFrameQueue.getMarkCopy();
    }

    @Override
    public void release(long id) {
    }

    public void pauseCapture() {
        ScreenRecorder screenCapture = getScreenCapture();
        if (screenCapture == null) {
            return;
        }
        screenCapture.pause();
    }

    public void resetQueue() {
        // 302 asks the decode thread to rebuild its decoder; frames queued for the old decoder are
        // dropped first.
        Message message = new Message();
        message.what = 302;
        BaseFrameQueue queue = getQueue();
        if (queue != null) {
            queue.clearFrames();
            queue.enqueueMessage(message);
        }
    }

    /**
     * Capture is detached from this controller and stopped before the encoder is stopped, and each
     * field is nulled under its own lock, so the getters see no instance afterwards.
     */
    public void release() {
        this.captureLock.lock();
        try {
            if (this.screenCapture != null) {
                this.screenCapture.clearSink();
                this.screenCapture.stopCaptureLoop();
                this.screenCapture = null;
            }
        } finally {
            this.captureLock.unlock();
        }
        this.encoderLock.lock();
        try {
            EncodeTask encodeTask = this.encoder;
            if (encodeTask != null) {
                encodeTask.stop();
                this.encoder = null;
            }
        } finally {
            this.encoderLock.unlock();
        }
    }

    /**
     * Besides dropping the sink, discards queued snapshot requests and disables encoding, so
     * onFrame stops taking frames.
     */
    public void detachSink() {
        this.sinkLock.lock();
        try {
            this.sink = null;
        } finally {
            this.sinkLock.unlock();
        }
        this.pendingLock.lock();
        try {
            if (this.pendingFrames != null) {
                this.pendingFrames.clear();
            }
        } finally {
            this.pendingLock.unlock();
        }
        setEnabled(false);
    }

    /**
     * Returns 0 whenever the manager is stored; a null manager throws instead.
     */
    public int attachCallback(ScrShareManager scrShareController) {
        if (scrShareController == null) {
            throw new NullPointerException("IScrShareCaptureSink can't be null !");
        }
        this.sinkLock.lock();
        try {
            this.sink = scrShareController;
        } finally {
            this.sinkLock.unlock();
        }
        return 0;
    }

    public void setEnabled(boolean enabled) {
        this.enabledLock.lock();
        try {
            this.enabled = enabled;
        } finally {
            this.enabledLock.unlock();
        }
    }

    /**
     * Any previous recorder is detached and stopped before the new one is created, all while
     * captureLock is held, so two calls here cannot interleave.
     */
    public void startCapture(Activity activity, int width, int height, int density, int videoBitRate, int fps) {
        this.captureLock.lock();
        try {
            if (this.screenCapture != null) {
                this.screenCapture.clearSink();
                this.screenCapture.stopCaptureLoop();
            }
            this.screenCapture = new ScreenRecorder();
            this.screenCapture.setSink(this);
            this.screenCapture.prepareCapture(activity, width, height, density, videoBitRate, fps);
        } finally {
            this.captureLock.unlock();
        }
    }

    public ScreenFrameQueue getScreenQueue() {
        this.screenLock.lock();
        try {
            return this.screenQueue;
        } finally {
            this.screenLock.unlock();
        }
    }

    @Override
    public void deliver(long displayId, MediaFrame videoFrame) {
        ScreenFrameQueue screenQueue = getScreenQueue();
        if (screenQueue != null) {
            screenQueue.enqueueFrame(displayId, videoFrame, false);
        }
        PendingFrame pendingFrame = pollPendingFrame();
        if (pendingFrame == null) {
            return;
        }
        saveFrameAsPng(videoFrame.data, videoFrame.header.sequence, videoFrame.header.flags, pendingFrame.dirPath, pendingFrame.fileName);
    }

    /**
     * Drops the screen queue and its draw pool, then posts 301 so the decode thread releases its
     * decoder and, unless a 300 is already queued behind it, shuts itself and the frame queue
     * down.
     */
    public void stopSession(long sessionId) {
        this.screenLock.lock();
        try {
            this.screenQueue = null;
        } finally {
            this.screenLock.unlock();
        }
        DataPool.getInstance().remove("pool_key_data_draw_" + sessionId);
        Message message = new Message();
        message.what = 301;
        BaseFrameQueue queue = getQueue();
        if (queue != null) {
            queue.clearFrames();
            queue.enqueueMessage(message);
        }
    }

    /**
     * Reuses an existing screen queue but always resets its draw pool, removing the old entry and
     * reserving 3 entries under the session key.
     */
    public void startSession(long sessionId) {
        this.screenLock.lock();
        try {
            if (this.screenQueue == null) {
                this.screenQueue = new ScreenFrameQueue(sessionId, this);
            }
        } finally {
            this.screenLock.unlock();
        }
        DataPool.getInstance().remove("pool_key_data_draw_" + sessionId);
        DataPool.getInstance().reserve(LogMessageBuilder.buildKey("pool_key_data_draw_", sessionId), 3, 0, true);
        Message message = new Message();
        message.what = 300;
        boolean created = false;
        BaseFrameQueue baseFrameQueue;
        this.queueLock.lock();
        try {
            if (this.queue == null) {
                baseFrameQueue = new BaseFrameQueue();
                this.queue = baseFrameQueue;
                created = true;
            } else {
                baseFrameQueue = this.queue;
            }
        } finally {
            this.queueLock.unlock();
        }
        // a new queue needs its own decode thread
        if (created) {
            this.decodeLock.lock();
            try {
                // An older thread is told to stop before it is replaced; it exits after finishing
                // its current pass.
                if (this.decodeThread != null) {
                    this.decodeThread.stop();
                    this.decodeThread = null;
                }
                this.decodeThread = new DecodeThread(sessionId);
                ThreadPool.execute(this.decodeThread);
            } finally {
                this.decodeLock.unlock();
            }
        }
        // Frames from before this session are discarded, and 300 makes the decode thread build a
        // fresh decoder.
        baseFrameQueue.clearFrames();
        baseFrameQueue.enqueueMessage(message);
    }

    public void onActivityResult(int resultCode, Intent data) {
        ScreenRecorder screenCapture = getScreenCapture();
        if (screenCapture == null) {
            return;
        }
        screenCapture.onProjectionResult(resultCode, data);
    }

    public void stopCapture() {
        ScreenRecorder screenCapture = getScreenCapture();
        if (screenCapture == null) {
            return;
        }
        screenCapture.resume();
    }

    public void enqueuePending(String dirPath, String fileName) {
        // With neither a recorder nor a decode thread, no frame could serve the request, so the
        // sink is answered at once with the failure code -5536 and an empty path.
        if (this.screenCapture == null) {
            if (this.decodeThread == null) {
                ScrShareManager sink = getSink();
                if (sink == null) {
                    return;
                }
                sink.sendCommand(-5536, "");
                return;
            }
        }
        PendingFrame pendingFrame = new PendingFrame(dirPath, fileName);
        this.pendingLock.lock();
        try {
            if (this.pendingFrames != null) {
                this.pendingFrames.add(pendingFrame);
            }
        } finally {
            this.pendingLock.unlock();
        }
    }

    @Override
    public void render(byte[] frame, int frameSize, FrameHeader frameHeader) {
        ScrShareManager sink = getSink();
        if (sink == null) {
            return;
        }
        sink.sendFrame(frame, (byte) 1, null, 0, frameHeader);
    }

    /**
     * Exceptions are printed and swallowed rather than thrown to the caller.
     */
    public void onFrame(byte[] srcData, int startIndex, int srcSize, int width, int height, boolean keyFrame) {
        try {
            boolean isEnabled;
            this.enabledLock.lock();
            try {
                isEnabled = this.enabled;
            } finally {
                this.enabledLock.unlock();
            }
            if (isEnabled) {
                // only one frame is encoded per request
                this.keyFrameLock.lock();
                try {
                    if (!this.keyFramePending) {
                        return;
                    }
                    this.keyFramePending = false;
                } finally {
                    this.keyFrameLock.unlock();
                }
                EncodeTask encodeTask;
                this.encoderLock.lock();
                try {
                    // A missing or stopped encoder is replaced with one started on the thread
                    // pool, and the frame given to it is forced to be a key frame.
                    if (this.encoder == null || !this.encoder.isRunning()) {
                        this.encoder = new EncodeTask(0L, 2, this);
                        this.encoder.setIdleTimeout(0L);
                        ThreadPool.execute(this.encoder);
                        keyFrame = true;
                    }
                    encodeTask = this.encoder;
                } finally {
                    this.encoderLock.unlock();
                }
                if (encodeTask == null) {
                    return;
                }
                encodeTask.enqueue(new Frame(srcData, startIndex, srcSize, width, height, keyFrame, false));
                // A pending snapshot is saved from the raw frame only after that frame has been
                // queued for encoding.
                PendingFrame pendingFrame = pollPendingFrame();
                if (pendingFrame == null) {
                    return;
                }
                saveFrameAsPng(srcData, width, height, pendingFrame.dirPath, pendingFrame.fileName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void notifyStatus(short status) {
        ScrShareManager sink = getSink();
        if (sink == null) {
            return;
        }
        sink.sendControl(status);
    }

    /**
     * Whether onFrame would take a frame now: sharing is enabled and a frame is requested.
     */
    boolean wantsFrame() {
        this.enabledLock.lock();
        try {
            if (!this.enabled) {
                return false;
            }
        } finally {
            this.enabledLock.unlock();
        }
        this.keyFrameLock.lock();
        try {
            return this.keyFramePending;
        } finally {
            this.keyFrameLock.unlock();
        }
    }

    /**
     * Falls back to a fresh array of the requested length when no encoder is running.
     */
    public byte[] getEncoderBuffer(int requiredLen) {
        this.encoderLock.lock();
        try {
            if (this.encoder != null && this.encoder.isRunning()) {
                return this.encoder.getCachedData(requiredLen);
            }
            return new byte[requiredLen];
        } finally {
            this.encoderLock.unlock();
        }
    }

    /**
     * Wraps the caller's array without copying and queues it under the given sequence, which
     * BaseFrameQueue uses as the pool id when a key frame evicts older frames.
     */
    public void queueFrame(byte[] frame, int frameSize, long sequence, FrameHeader frameHeader) {
        MediaFrame frameObj = new MediaFrame();
        frameObj.header = frameHeader;
        frameObj.data = frame;
        frameObj.size = frameSize;
        BaseFrameQueue queue = getQueue();
        if (queue != null) {
            queue.enqueueFrame(sequence, frameObj, frameHeader.keyFrame);
        }
    }

    /**
     * Converts I420 data to ARGB in a buffer of width*height*4 bytes (1280x720 needs 3,686,400),
     * copies it into a bitmap and writes it as a PNG at quality 100.
     */
    private void saveFrameAsPng(byte[] rawBuffer, int width, int height, String dirPath, String fileName) {
        byte[] dstBufferTemp = new byte[width * height << 2];
        ImageConvert.I420ToARGB(rawBuffer, dstBufferTemp, width, height);
        Bitmap mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(dstBufferTemp));
        String savedPath = "";
        String targetPath = "";
        FileOutputStream fileOutputStream = null;
        boolean saved = false;
        try {
            // the directory has to exist or be created first
            if (g.c(dirPath) || g.b(dirPath)) {
                // dirPath is joined directly to the file name, so it must end with a path
                // separator.
                targetPath = dirPath + fileName + ".png";
                File targetFile = new File(targetPath);
                // An existing file is deleted first; if deletion or creation fails, nothing is
                // written and saved stays false.
                if (!targetFile.exists() || targetFile.delete()) {
                    if (!targetFile.exists() && targetFile.createNewFile()) {
                        fileOutputStream = new FileOutputStream(targetFile);
                        mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                        mBitmap.recycle();
                        saved = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            saved = false;
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (saved) {
            savedPath = targetPath;
        }
        ScrShareManager sink = getSink();
        if (sink == null) {
            return;
        }
        // The sink gets 0 with the saved path on success, and -5536 with an empty path on any
        // failure.
        sink.sendCommand(TextUtils.isEmpty(savedPath) ? -5536 : 0, savedPath);
    }

    /**
     * Example: 1 stays 1, while 0, 2 or -1 all become 0.
     */
    public static void setDecoderType(short type) {
        if (type != 0) {
            if (type != 1) {
                type = 0;
            }
            decoderType = type;
            return;
        }
        decoderType = (short) 0;
    }

    private static class PendingFrame {
        String dirPath;
        String fileName;

        PendingFrame(String dirPath, String fileName) {
            this.dirPath = dirPath;
            this.fileName = fileName;
        }
    }

    /**
     * Runs on the thread pool until stop clears running, and owns the decoder and its h264 pool
     * entry; it reads the controller's queue again on every pass, so it follows queue replacement.
     */
    class DecodeThread implements Runnable {
        private VideoDecoder decoder;
        private volatile boolean running = true;
        private int idleCount = 0;
        private long streamId;

        DecodeThread(long streamId) {
            this.streamId = streamId;
        }

        /**
         * Removes the h264 pool entry only when a decoder existed, so calling this twice does
         * nothing the second time.
         */
        private void releaseDecoder() {
            VideoDecoder videoDecoder = this.decoder;
            if (videoDecoder != null) {
                videoDecoder.release();
                this.decoder = null;
                DataPool.getInstance().remove(LogMessageBuilder.newKeyBuilder("pool_key_data_h264_").append(this.streamId).toString());
            }
        }

        void stop() {
            this.running = false;
        }

        @Override
        public void run() {
            // Lower values mean higher priority on Android, so -8 raises this thread above the
            // default.
            android.os.Process.setThreadPriority(-8);
            while (this.running) {
                try {
                    // Sleeps 30 ms and checks again while no frame queue exists.
                    BaseFrameQueue queue = ScreenShareController.this.getQueue();
                    if (queue == null) {
                        Thread.sleep(30L);
                        continue;
                    }
                    // Messages are drained and one frame is polled before either is acted on, so
                    // this pass's frame is decoded after any decoder change those messages cause.
                    LinkedList<Message> messages = queue.drainMessages();
                    MediaFrame mediaFrame = queue.pollFrame();
                    boolean released = false;
                    for (int index = 0; messages != null && index < messages.size(); index++) {
                        Message message = messages.get(index);
                        if (message != null) {
                            // Only the last 300, 301 or 302 in the batch decides whether the
                            // decoder ends up released.
                            switch (message.what) {
                                case 300:
                                case 302:
                                    createDecoder(false);
                                    released = false;
                                    break;
                                case 301:
                                    releaseDecoder();
                                    released = true;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // the session was stopped and no new one is waiting: shut this thread and the queue down
                    if (released && !queue.hasMessage(300)) {
                        queue.clearFrames();
                        ScreenShareController.this.decodeLock.lock();
                        try {
                            DecodeThread current = ScreenShareController.this.decodeThread;
                            if (current != null) {
                                current.stop();
                                ScreenShareController.this.decodeThread = null;
                            }
                        } finally {
                            ScreenShareController.this.decodeLock.unlock();
                        }
                        ScreenShareController.this.queueLock.lock();
                        try {
                            ScreenShareController.this.queue = null;
                        } finally {
                            ScreenShareController.this.queueLock.unlock();
                        }
                    }
                    boolean decoded = false;
                    MediaFrame retryFrame;
                    for (; mediaFrame != null; mediaFrame = retryFrame) {
                        VideoDecoder videoDecoder = this.decoder;
                        retryFrame = null;
                        if (videoDecoder != null) {
                            // A negative result other than the two hardware codes drops the frame
                            // without a retry.
                            int decode = videoDecoder.decode(mediaFrame);
                            if (decode >= 0) {
                                decoded = true;
                            } else if (!videoDecoder.isSoftware() && (decode == -4234 || decode == -4233)) {
                                // hardware decoding failed: switch to the software decoder and retry this frame
                                createDecoder(true);
                                g.b("VC-D", "hw decode failed, cause: " + decode + ", retry soft decoder");
                                CameraReporter.report("media", "hw decode failed, cause: " + decode + ", retry soft decoder");
                                // The same frame is fed to the new decoder on the next pass of
                                // this loop.
                                retryFrame = mediaFrame;
                            }
                        } else {
                            // Without a decoder, the frame's data goes straight back to the h264
                            // pool.
                            DataPool.getInstance().release("pool_key_data_h264_" + this.streamId, mediaFrame.data);
                        }
                    }
                    // After decoding, sleeps 1 ms per pass and 3 ms on every twelfth consecutive
                    // decoding pass (the counter resets once it has passed 10); a pass with
                    // nothing decoded sleeps 10 ms and resets the count.
                    if (decoded) {
                        if (this.idleCount++ > 10) {
                            this.idleCount = 0;
                            Thread.sleep(3L);
                        } else {
                            Thread.sleep(1L);
                        }
                    } else {
                        this.idleCount = 0;
                        Thread.sleep(10L);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Runs after the loop ends, so stopping the thread always frees its decoder and pool
            // entry.
            releaseDecoder();
        }

        /**
         * Always releases the current decoder first; forceSoftware overrides decoderType, which
         * picks H264HardDecoder only when it is 1.
         */
        private void createDecoder(boolean forceSoftware) {
            releaseDecoder();
            if (forceSoftware) {
                this.decoder = new H264Decoder(this.streamId);
            } else if (ScreenShareController.decoderType == 1) {
                this.decoder = new H264HardDecoder(this.streamId);
            } else {
                this.decoder = new H264Decoder(this.streamId);
            }
            this.decoder.setListener(ScreenShareController.this);
            this.decoder.useHardDecode();
            // The h264 pool is reserved with 3 entries each time a decoder is built, matching the
            // removal in releaseDecoder.
            DataPool.getInstance().reserve(LogMessageBuilder.newKeyBuilder("pool_key_data_h264_").append(this.streamId).toString(), 3, 0, true);
        }
    }
}
