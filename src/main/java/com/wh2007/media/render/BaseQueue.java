/*
 * Holds two independent FIFO lists, one of Android Messages and one of MediaFrames, each behind
 * its own ReentrantLock. Producers add to the lists and consumers remove from the front or drain
 * them. Messages can be drained in bulk or checked for a given what code. FrameQueue extends this
 * class and overrides the frame push and poll with capacity and pacing rules.
 */
package com.wh2007.media.render;

import android.os.Message;

import com.wh2007.base.b.DataPool;
import com.wh2007.include.packet.MediaFrame;
import com.wh2007.include.settings.ConfigBase;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

class BaseQueue implements ConfigBase {
    // 消息队列
    LinkedList<Message> messages;
    /**
     * Guards only messages, because frames uses frameLock, so message and frame operations never
     * block each other.
     */
    ReentrantLock messageLock = new ReentrantLock();
    // 数据队列
    ReentrantLock frameLock = new ReentrantLock();
    LinkedList<MediaFrame> frames;
    String name;

    BaseQueue(String id) {
        this.name = id;
        messages = new LinkedList<>();
        frames = new LinkedList<>();
    }

    /**
     * 添加数据到消息队列
     *
     * @param msg msg
     */
    void addMessage(Message msg) {
        messageLock.lock();
        try {
            messages.add(msg);
        } finally {
            messageLock.unlock();
        }
    }

    void clearFrames() {
        frameLock.lock();
        try {
            if (null != frames) {
                frames.clear();
            }
        } finally {
            frameLock.unlock();
        }
    }

    // 取消息队列中数据
    LinkedList<Message> drainMessages() {
        // Stays null when the queue is empty, so callers get null rather than an empty list.
        LinkedList<Message> msgs = null;
        messageLock.lock();
        try {
            if (messages == null || messages.isEmpty()) {
                return msgs;
            }
            // Copies and then clears while holding the lock, so the caller can iterate the
            // returned list without holding it, and each message is handed out only once.
            msgs = new LinkedList<>();
            msgs.addAll(messages);
            messages.clear();
        } finally {
            messageLock.unlock();
        }
        return msgs;
    }

    // 有消息类型
    boolean hasMessage(int what) {
        messageLock.lock();
        try {
            if (messages == null || messages.isEmpty()) {
                return false;
            }
            // Linear scan of the pending messages; returns true on the first message whose what
            // matches and leaves the queue unchanged.
            for (Message message : messages) {
                if (message.what == what) {
                    return true;
                }
            }
        } finally {
            messageLock.unlock();
        }
        return false;
    }

    // 添加数据到队列
    void pushFrame(long id, MediaFrame frame, boolean clean, boolean keyFrame) {
        frameLock.lock();
        try {
            // With clean set, every queued frame's data goes back to the pool keyed
            // "pool_key_data_h264_" plus the id, the same key H264Decoder uses to release input
            // data. Null entries are only removed. The new frame is then the only entry.
            if (clean) {
                Iterator<MediaFrame> iterator = frames.iterator();
                while (iterator.hasNext()) {
                    MediaFrame item = iterator.next();
                    if (item == null) {
                        iterator.remove();
                        continue;
                    }
                    DataPool.getInstance().release("pool_key_data_h264_" + id,
                            item.data);
                    iterator.remove();
                }
            }
            frames.add(frame);
        } finally {
            frameLock.unlock();
        }
    }

    // 从队列获取数据
    MediaFrame pollFrame(boolean clean) {
        frameLock.lock();
        try {
            // Removes and returns the head frame, or null when the list is empty.
            if (frames == null || frames.isEmpty()) {
                return null;
            }
            return frames.remove();
        } finally {
            frameLock.unlock();
        }
    }
}
