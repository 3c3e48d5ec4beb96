/*
 * Buffers decoded frames for one stream and paces their release by timestamp. pushFrame trims the
 * oldest frames to a capacity set by the lock mode (5, 10 or 20, or 3 when a key frame is forced)
 * and records the timestamp gap between the two newest frames. getFrame serves only the front
 * owner in lockOwners, or any caller when that list is empty, and hands out the head once enough
 * wall time has passed. After each push and poll the source, cast to VideoPipeline, is told
 * through setWaitKeyFrame whether there is room. A capped list of what codes, filled by queueWhat,
 * is drained by getValue under the same owner rule.
 */
package com.wh2007.media.render;

import android.text.TextUtils;

import com.bumptech.glide.q.g;
import com.wh2007.base.b.DataPool;
import com.wh2007.include.packet.MediaFrame;
import com.wh2007.include.settings.ConfigAccess;
import com.wh2007.media.api.FrameTag;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

public final class FrameQueue extends BaseQueue implements ConfigAccess {
    /**
     * Returned by getLastModified and passed to setWaitKeyFrame to identify this stream.
     */
    private final long streamId;
    /**
     * Must be a VideoPipeline or null, since pushFrame and pollFrame cast it to VideoPipeline.
     */
    private FrameTag source;

    /**
     * Set by the first pushFrame; popFrame returns nothing until it is true.
     */
    private boolean started;
    private long lastTime;
    private long lastTs;
    /**
     * Timestamp gap between the two most recently pushed frames; popFrame waits at least this
     * long, scaled by backlog, between frames.
     */
    private long delay;
    /**
     * Last forceKeyFrame value passed to pushFrame; getFrame passes it on, so while it is set
     * frames are popped without pacing.
     */
    private boolean flush;
    private boolean paused;
    private long startTime;
    private long baseTs;

    /**
     * 1 gives capacity 5, 2 gives 20, and any other value gives 10; setValue sets it and remove
     * resets it to 0.
     */
    private volatile int lockMode = 0;
    private boolean ready = false;

    private ReentrantLock stateLock = new ReentrantLock();
    private ReentrantLock flagLock = new ReentrantLock();
    private ReentrantLock messageLock2 = new ReentrantLock();
    private ReentrantLock sourceLock = new ReentrantLock();
    private ReentrantLock ownerLock = new ReentrantLock();

    /**
     * Index 0 is the current owner; setValue and addOwner move an id to the front, so the most
     * recent caller owns the queue.
     */
    private ArrayList<String> lockOwners;
    /**
     * Capped at 21 entries by queueWhat.
     */
    private LinkedList<Integer> pendingWhats = new LinkedList<>();

    FrameQueue(long id, FrameTag attr) {
        super("");
        this.source = attr;
        this.streamId = id;
        lockOwners = new ArrayList<>();
    }

    // 取 source
    private FrameTag getSource() {
        FrameTag ref = null;
        sourceLock.lock();
        try {
            ref = source;
        } finally {
            sourceLock.unlock();
        }
        return ref;
    }

    // 取当前锁拥有者
    private String getOwner() {
        String key = null;
        ownerLock.lock();
        try {
            key = lockOwners.isEmpty() ? null : lockOwners.get(0);
        } finally {
            ownerLock.unlock();
        }
        return key;
    }

    // 按锁模式返回队列容量
    private int getCapacity() {
        // Example: lockMode 2 gives 20; 0, 3 or any unlisted value gives 10.
        int result = 0;
        stateLock.lock();
        try {
            switch (lockMode) {
                case 1:
                    result = 5;
                    break;
                case 2:
                    result = 20;
                    break;
                default:
                    result = 10;
                    break;
            }
        } finally {
            stateLock.unlock();
        }
        return result;
    }

    /**
     * 队列是否未满
     *
     * @return bool
     */
    private boolean hasSpace() {
        boolean hasSpace = false;
        frameLock.lock();
        try {
            // Takes stateLock inside frameLock through getCapacity; pollFrame calls this after
            // releasing frameLock.
            hasSpace = frames.size() < getCapacity();
        } finally {
            frameLock.unlock();
        }
        return hasSpace;
    }

    /**
     * 设置锁拥有者及锁模式
     *
     * @param id   id
     * @param lock lock
     */
    @Override
    public void setValue(String id, int lock) {
        // An empty id changes neither the owners nor the lock mode.
        if (TextUtils.isEmpty(id)) {
            return;
        }

        ownerLock.lock();
        try {
            // Removing first keeps each id in the list at most once.
            lockOwners.remove(id);
            lockOwners.add(0, id);
            g.b("RA", "adapter lock by: " + id);
        } finally {
            ownerLock.unlock();
        }

        stateLock.lock();
        try {
            lockMode = lock;
        } finally {
            stateLock.unlock();
        }

    }

    /**
     * 排队
     *
     * @param what what
     */
    void queueWhat(int what) {
        messageLock2.lock();
        try {
            // Once more than 20 codes are waiting, all of them are dropped. Example: with 21
            // pending, the next call clears the list and leaves only the new code.
            if (pendingWhats.size() > 20) {
                pendingWhats.clear();
            }
            pendingWhats.add(what);
        } finally {
            messageLock2.unlock();
        }
    }

    /**
     * get frame
     *
     * @param id owner
     * @return frame
     */
    @Override
    public MediaFrame getFrame(String id) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        String owner = getOwner();
        // Any caller passes when no owner is set; otherwise only the front owner gets frames, and
        // others get null.
        if (TextUtils.isEmpty(owner) || id.equals(owner)) {
            // 继续
        } else {
            return null;
        }

        return pollFrame(flush);
    }

    /**
     * 添加owner
     *
     * @param id id
     */
    public void addOwner(String id) {
        if (TextUtils.isEmpty(id)) {
            return;
        }

        ownerLock.lock();
        try {
            lockOwners.remove(id);
            lockOwners.add(0, id);
            g.b("RA", "adapter lock by: " + id);
        } finally {
            ownerLock.unlock();
        }
    }

    @Override
    public boolean isDirty() {
        boolean state = false;
        flagLock.lock();
        try {
            // Reports paused, which setPaused sets.
            state = paused;
        } finally {
            flagLock.unlock();
        }
        return state;
    }

    /**
     * 从pendingWhats获取what
     *
     * @param id id
     * @return what
     */
    @Override
    public int getValue(String id) {
        if (TextUtils.isEmpty(id)) {
            return 0;
        }
        String owner = getOwner();
        // Same owner rule as getFrame; a non-owner gets 0, which cannot be told apart from a
        // queued what of 0.
        if (TextUtils.isEmpty(owner) || id.equals(owner)) {
            // 继续
        } else {
            return 0;
        }

        messageLock2.lock();
        try {
            if (pendingWhats == null || pendingWhats.isEmpty()) {
                return 0;
            }
            // FIFO: returns the oldest queued code and removes it.
            return pendingWhats.remove();
        } finally {
            messageLock2.unlock();
        }
    }

    /**
     * 按帧间隔取出队首帧，积压越多取得越快
     *
     * @param flag flag
     * @return frame
     */
    private MediaFrame popFrame(boolean flag) {
        // Runs only under frameLock, taken by pollFrame.
        MediaFrame frame = null;
        try {
            if (!started) {
                return null;
            }

            int size = frames.size();
            if (size <= 0) {
                return null;
            }
            frame = frames.getFirst();
            // A null head is discarded, and this call returns null; the next call looks at the
            // following frame.
            if (frame == null) {
                frames.removeFirst();
                return null;
            }
            // flag set skips pacing and returns the head at once.
            if (flag) {
                frames.removeFirst();
                return frame;
            }

            // First paced pop: takes the head immediately and starts the clock. startTime is
            // non-zero afterward, so this branch runs only once.
            if (0 == baseTs && 0 == startTime) {
                baseTs = frame.header.length;
                startTime = System.currentTimeMillis();
                frames.removeFirst();
                return frame;
            }

            // A larger backlog makes elapsed time count faster, so frames leave sooner. Example: 6
            // queued gives 1.2; with delay 40 ms, 34 ms elapsed becomes 40, which is not below 40,
            // so the head is popped. With 2 queued the full 40 ms is needed.
            float offset = 1.0f;
            if (size >= 15) {
                offset = 2.0f;
            } else if (size >= 12) {
                offset = 1.75f;
            } else if (size >= 10) {
                offset = 1.5f;
            } else if (size >= 8) {
                offset = 1.35f;
            } else if (size >= 5) {
                offset = 1.2f;
            } else if (size >= 3) {
                offset = 1.15f;
            }

            int ct = (int) ((System.currentTimeMillis() - startTime) * offset);
            // Too early: the head stays queued and null is returned.
            if (delay > ct) {
                return null;
            }
            frames.removeFirst();
            baseTs = frame.header.length & (~0);
            // Restarts the clock at each pop, so each wait is measured from the previous pop.
            startTime = System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return frame;
    }

    /**
     * 设置 ready
     *
     * @param flag flag
     */
    void setReady(boolean flag) {
        flagLock.lock();
        try {
            ready = flag;
        } finally {
            flagLock.unlock();
        }
    }

    /**
     * 移除
     *
     * @param id id
     */
    @Override
    public void remove(String id) {
        // Removes the id wherever it is in the list, and the next id becomes owner. The lock mode
        // returns to 0 (capacity 10) even if the id was not the owner.
        if (TextUtils.isEmpty(id)) {
            return;
        }

        ownerLock.lock();
        try {
            lockOwners.remove(id);
            g.b("RA", "adapter unlock by: " + id);
        } finally {
            ownerLock.unlock();
        }

        stateLock.lock();
        try {
            lockMode = 0;
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * 暂停
     *
     * @param what what
     */
    void setPaused(boolean what) {
        flagLock.lock();
        try {
            paused = what;
        } finally {
            flagLock.unlock();
        }
    }

    /**
     * 是否 ready
     *
     * @return r
     */
    @Override
    public boolean isEnabled() {
        boolean state = false;
        flagLock.lock();
        try {
            state = ready;
        } finally {
            flagLock.unlock();
        }
        return state;
    }

    /**
     * 流 id
     *
     * @return r
     */
    @Override
    public long getLastModified() {
        return streamId;
    }

    /**
     * 添加数据到队列
     *
     * @param id            id
     * @param frame         frame
     * @param dropIfNeeded  dropIfNeeded
     * @param forceKeyFrame forceKeyFrame
     */
    @Override
    void pushFrame(long id, MediaFrame frame, boolean dropIfNeeded, boolean forceKeyFrame) {

        // Remembered for getFrame, which then pops without pacing.
        this.flush = forceKeyFrame;
        int maxSize = getCapacity();
        // A forced key frame shrinks the limit to 3, whatever the lock mode.
        if (forceKeyFrame) {
            maxSize = 3;
        }
        boolean inc = false;
        frameLock.lock();
        try {

            int diff;
            // The check counts the queue before the new frame is added, so it may end at maxSize +
            // 1. Example: capacity 10 and 12 queued: 2 oldest are dropped, leaving 10, then the
            // add makes 11.
            if (frames.size() > maxSize) {
                inc = false;
                diff = frames.size() - maxSize;
                while (diff > 0) {
                    diff--;
                    MediaFrame item = frames.removeFirst();
                    if (item != null) {
                        // Dropped data returns to the "pool_key_data_draw_" pool, the one
                        // H264Decoder takes its output buffers from.
                        DataPool.getInstance().release("pool_key_data_draw_" + id, item.data);
                    }
                }
            } else {
                // inc is true only when nothing was dropped.
                inc = true;
            }
            frames.add(frame);
        } finally {
            frameLock.unlock();
        }
        // The first push only records a baseline and enables popping; later pushes set delay to
        // the timestamp gap from the previous frame, read from header.length.
        if (0 == lastTime && 0 == lastTs) {
            lastTime = System.currentTimeMillis();
            lastTs = frame.header.length & (~0);
            started = true;
        } else {
            delay = (frame.header.length & (~0)) - lastTs;
            lastTime = System.currentTimeMillis();
            lastTs = frame.header.length & (~0);
        }

        FrameTag ref = getSource();
        // Tells the pipeline whether this push fit without dropping frames.
        if (null != ref) {
            ((VideoPipeline) ref).setWaitKeyFrame(streamId, inc);
        }
    }

    /**
     * 取队列中一帧
     *
     * @param forceKeyFrame forceKeyFrame
     * @return f
     */
    @Override
    MediaFrame pollFrame(boolean forceKeyFrame) {

        frameLock.lock();
        try {
            // Releasing frameLock first means hasSpace takes it afresh in the finally block, which
            // runs even when no frame is returned.
            return popFrame(forceKeyFrame);
        } finally {
            frameLock.unlock();
            FrameTag ref = getSource();
            if (null != ref) {
                // Reports true only when room remains; nothing is reported when the queue is full.
                if (hasSpace()) {
                    ((VideoPipeline) ref).setWaitKeyFrame(streamId, true);
                }
            }
        }
    }
}
