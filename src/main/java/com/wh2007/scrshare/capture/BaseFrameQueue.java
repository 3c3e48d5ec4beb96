/*
 * Holds two independent FIFO queues, one of encoded MediaFrames and one of control Messages, each
 * guarded by its own ReentrantLock so producers and a consumer thread can use them at the same
 * time. Messages are taken all at once by drainMessages, while frames are taken one per pollFrame
 * call. Enqueuing a key frame first empties the frame queue, returning each dropped frame's data
 * to the DataPool entry named by the pool id.
 */
package com.wh2007.scrshare.capture;

import android.os.Message;

import com.wh2007.base.b.DataPool;
import com.wh2007.include.packet.MediaFrame;
import com.wh2007.include.settings.ConfigBase;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

class BaseFrameQueue implements ConfigBase {
    ReentrantLock frameLock = new ReentrantLock();
    LinkedList<MediaFrame> frames;
    LinkedList<Message> messages;
    ReentrantLock messageLock = new ReentrantLock();

    BaseFrameQueue() {
        this.messages = new LinkedList<>();
        this.frames = new LinkedList<>();
    }

    void enqueueMessage(Message message) {
        this.messageLock.lock();
        try {
            this.messages.add(message);
        } finally {
            this.messageLock.unlock();
        }
    }

    void clearFrames() {
        this.frameLock.lock();
        try {
            if (this.frames != null) {
                this.frames.clear();
            }
        } finally {
            this.frameLock.unlock();
        }
    }

    /**
     * Moves every queued message into a new list and empties the queue in one locked step, so no
     * message is seen twice; returns null rather than an empty list when nothing is queued, so
     * callers must check for null.
     */
    LinkedList<Message> drainMessages() {
        LinkedList<Message> linkedList;
        this.messageLock.lock();
        try {
            if (this.messages != null) {
                if (!this.messages.isEmpty()) {
                    linkedList = new LinkedList<>();
                    linkedList.addAll(this.messages);
                    this.messages.clear();
                    return linkedList;
                }
            }
            linkedList = null;
            return linkedList;
        } finally {
            this.messageLock.unlock();
        }
    }

    MediaFrame pollFrame() {
        this.frameLock.lock();
        try {
            if (this.frames != null) {
                if (!this.frames.isEmpty()) {
                    return this.frames.remove();
                }
            }
            return null;
        } finally {
            this.frameLock.unlock();
        }
    }

    /**
     * Scans without removing anything, so a message found here is still returned by the next
     * drainMessages call.
     */
    boolean hasMessage(int i) {
        this.messageLock.lock();
        try {
            if (this.messages != null) {
                if (!this.messages.isEmpty()) {
                    Iterator<Message> it = this.messages.iterator();
                    while (it.hasNext()) {
                        if (it.next().what == i) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } finally {
            this.messageLock.unlock();
        }
    }

    /**
     * Non-key frames are appended without any size limit. Example: three queued frames followed by
     * a key frame leaves only the key frame queued, with the three data buffers handed back to the
     * pool.
     */
    void enqueueFrame(long poolId, MediaFrame videoFrame, boolean keyFrame) {
        this.frameLock.lock();
        try {
            // a key frame makes all queued frames obsolete
            if (keyFrame) {
                Iterator<MediaFrame> it = this.frames.iterator();
                while (it.hasNext()) {
                    MediaFrame next = it.next();
                    if (next == null) {
                        it.remove();
                    } else {
                        DataPool.getInstance().release("pool_key_data_h264_" + poolId, next.data);
                        it.remove();
                    }
                }
            }
            this.frames.add(videoFrame);
        } finally {
            this.frameLock.unlock();
        }
    }
}
