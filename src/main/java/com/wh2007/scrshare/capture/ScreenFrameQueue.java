/*
 * Buffers screen frames for one display and paces their hand-out to match the spacing between
 * enqueued frames' header.length values, so a consumer that polls quickly still gets frames at the
 * producer's rhythm. Producers call enqueueFrame, which trims the backlog to one older frame
 * before appending and reports to the owning ScreenShareController whether there was room.
 * Consumers call fetchFrame with a key, and only the most recently touched key is served. Mark
 * scaling parameters are kept alongside under their own lock.
 */
package com.wh2007.scrshare.capture;

import android.text.TextUtils;

import com.wh2007.base.b.DataPool;
import com.wh2007.include.packet.MediaFrame;
import com.wh2007.scrshare.mark.CoordinateConverter;
import com.wh2007.scrshare.sink.FrameListener;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public final class ScreenFrameQueue extends BaseFrameQueue {
    private ReentrantLock markLock = new ReentrantLock();
    private ReentrantLock sinkLock = new ReentrantLock();
    private ReentrantLock keyLock = new ReentrantLock();
    private long lastDequeueMillis;
    private long lastDequeuePts;
    private long lastEnqueueMillis;
    private long lastEnqueuePts;
    /**
     * hasRoom treats the queue as having room only while it holds fewer than this many frames, so
     * with 1 only an empty queue counts.
     */
    private int maxQueued = 1;

    private long displayId;
    private FrameListener sink;
    /**
     * Stays false until the first enqueueFrame, so dequeueFrame yields nothing before any frame
     * has been timed.
     */
    private boolean ready;

    private CoordinateConverter markParams;

    /**
     * Ordered most recently touched first; index 0 is the only key fetchFrame serves.
     */
    private ArrayList<String> recentKeys;
    /**
     * Difference between the header.length values of the last two enqueued frames, compared with
     * elapsed milliseconds when pacing dequeues.
     */
    private long frameIntervalPts;

    ScreenFrameQueue(long displayId, FrameListener sink) {
        this.displayId = displayId;
        this.sink = sink;
        this.markParams = new CoordinateConverter();
        this.recentKeys = new ArrayList<>();
    }

    private FrameListener getSink() {
        this.sinkLock.lock();
        try {
            return this.sink;
        } finally {
            this.sinkLock.unlock();
        }
    }

    private boolean hasRoom() {
        this.frameLock.lock();
        try {
            return this.frames.size() < this.maxQueued;
        } finally {
            this.frameLock.unlock();
        }
    }

    /**
     * Runs under the frameLock taken by pollFrame. A null head entry is discarded and counts as no
     * frame.
     */
    private MediaFrame dequeueFrame() {
        MediaFrame mediaFrame = null;
        try {
            if (!this.ready) {
                return null;
            }
            int size = this.frames.size();
            if (size <= 0) {
                return null;
            }
            mediaFrame = this.frames.getFirst();
            if (mediaFrame == null) {
                this.frames.removeFirst();
                return null;
            }
            // The very first dequeue passes without pacing and starts the clock.
            if (0 == this.lastDequeuePts && 0 == this.lastDequeueMillis) {
                this.lastDequeuePts = mediaFrame.header.length;
                this.lastDequeueMillis = System.currentTimeMillis();
                this.frames.removeFirst();
                return mediaFrame;
            }
            // the longer the backlog, the faster queued frames are released
            float speed = 1.0f;
            if (size >= 15) {
                speed = 2.0f;
            } else if (size >= 12) {
                speed = 1.75f;
            } else if (size >= 10) {
                speed = 1.5f;
            } else if (size >= 8) {
                speed = 1.35f;
            } else if (size >= 5) {
                speed = 1.2f;
            } else if (size >= 3) {
                speed = 1.15f;
            }
            // Example: with frameIntervalPts 33 and one frame queued (speed 1.0) the frame is held
            // back when 20 ms have passed since the last dequeue and released at 40 ms; with five
            // queued, speed 1.2 turns 28 ms into 33, which is enough to release it.
            if (this.frameIntervalPts > ((int) ((System.currentTimeMillis() - this.lastDequeueMillis) * speed))) {
                return null;
            }
            this.frames.removeFirst();
            this.lastDequeuePts = mediaFrame.header.length & ~0;
            this.lastDequeueMillis = System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mediaFrame;
    }

    public long getDisplayId() {
        return this.displayId;
    }

    /**
     * With no key registered, any non-empty key is served; an empty key always gets null.
     */
    public MediaFrame fetchFrame(String key) {
        String latestKey;
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        this.keyLock.lock();
        try {
            if (this.recentKeys.isEmpty()) {
                latestKey = null;
            } else {
                latestKey = this.recentKeys.get(0);
            }
        } finally {
            this.keyLock.unlock();
        }
        // only the most recently touched key may take frames
        if (!TextUtils.isEmpty(latestKey)) {
            if (!key.equals(latestKey)) {
                return null;
            }
        }
        return pollFrame();
    }

    public void touchKey(String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        this.keyLock.lock();
        try {
            // Removing first keeps each key in the list at most once before it moves to the front.
            this.recentKeys.remove(key);
            this.recentKeys.add(0, key);
        } finally {
            this.keyLock.unlock();
        }
    }

    @Override
    MediaFrame pollFrame() {
        this.frameLock.lock();
        try {
            return dequeueFrame();
        } finally {
            this.frameLock.unlock();
            // The sink is read after frameLock is released, and is told there is room only when
            // the queue is empty again after this poll.
            FrameListener sink = getSink();
            if (hasRoom() && sink != null) {
                ((ScreenShareController) sink).onSinkChanged(true);
            }
        }
    }

    CoordinateConverter getMarkCopy() {
        this.markLock.lock();
        try {
            return this.markParams.getCopy();
        } finally {
            this.markLock.unlock();
        }
    }

    public void removeKey(String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        this.keyLock.lock();
        try {
            // Once the front key is removed, the next most recent key becomes the one fetchFrame
            // serves.
            this.recentKeys.remove(key);
        } finally {
            this.keyLock.unlock();
        }
    }

    @Override
    void enqueueFrame(long poolId, MediaFrame videoFrame, boolean keyFrame) {
        boolean queueWasShort;
        this.frameLock.lock();
        try {
            // Example: four queued frames lose the three oldest, leaving one plus the new frame,
            // so at most two are queued after this call; queueWasShort is true only when zero or
            // one frame was queued.
            if (this.frames.size() > 1) {
                queueWasShort = false;
                // drop all but the last queued frame and hand their buffers back to the pool
                for (int size = this.frames.size() - 1; size > 0; size--) {
                    MediaFrame removeFirst = this.frames.removeFirst();
                    if (removeFirst != null) {
                        DataPool.getInstance().release("pool_key_data_draw_" + poolId, removeFirst.data);
                    }
                }
            } else {
                queueWasShort = true;
            }
            this.frames.add(videoFrame);
        } finally {
            this.frameLock.unlock();
        }
        // Timing fields are updated outside frameLock; the first frame only records its timing and
        // enables dequeuing, while later frames set the pacing interval.
        if (0 == this.lastEnqueueMillis && 0 == this.lastEnqueuePts) {
            this.lastEnqueueMillis = System.currentTimeMillis();
            this.lastEnqueuePts = videoFrame.header.length & ~0;
            this.ready = true;
        } else {
            this.frameIntervalPts = (videoFrame.header.length & ~0) - this.lastEnqueuePts;
            this.lastEnqueueMillis = System.currentTimeMillis();
            this.lastEnqueuePts = videoFrame.header.length & ~0;
        }
        FrameListener sink = getSink();
        if (sink != null) {
            ((ScreenShareController) sink).onSinkChanged(queueWasShort);
        }
    }

    public void setMarkScale(int width, int height, float scaleX, float scaleY) {
        this.markLock.lock();
        try {
            this.markParams.setScaleParam(width, height, scaleX, scaleY);
        } finally {
            this.markLock.unlock();
        }
    }
}
