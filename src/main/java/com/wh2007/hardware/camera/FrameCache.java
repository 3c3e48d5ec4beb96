/*
 * Buffers the latest preview frames of one camera id and type pair so that one reading adapter can
 * pull them in order. addFrame appends under dataLock, first trimming the queue to its three
 * newest entries and handing the trimmed frames' data back to DataPool; getFrame pops the head.
 * Adapters named through setValue are kept front-first in lockedAdapters, and while that list is
 * non-empty only its head may read; remove drops a name. The first addFrame sets ready, and
 * getFrame returns null until then.
 */
package com.wh2007.hardware.camera;

import android.text.TextUtils;

import com.bumptech.glide.q.g;
import com.wh2007.base.b.DataPool;
import com.wh2007.include.packet.MediaFrame;
import com.wh2007.include.settings.ConfigAccess;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

@SuppressWarnings("all")
public class FrameCache implements ConfigAccess {

    /**
     * Guards frames; in this class it is never taken while adapterLock is held, and the reverse is
     * also true.
     */
    private ReentrantLock dataLock      = new ReentrantLock();                      //帧数据操作锁
    private ReentrantLock adapterLock   = new ReentrantLock();                      //适配器锁定/解锁操作

    /**
     * Packed from cameraId and cameraType by UsbCameraManager.packKey; it also names the pool slot
     * that addFrame releases trimmed frames into.
     */
    private final long         key;                                                 //帧数据缓存key
    private       int          cameraId;                                            //帧数据所属摄像头
    private       int          cameraType;                                          //帧数据摄像头类型
    private       LinkedList<MediaFrame> frames;//帧数据缓冲
    private       boolean      ready;                                               //帧数据是否就绪
    private       long         lastWriteTime;                                       //帧数据最后写入时间
    private       long         lastFrameTime;                                       //帧数据最后帧时间
    /**
     * The most recent locker sits at index 0, and a name appears at most once because setValue
     * removes it before reinserting it.
     */
    private       ArrayList<String> lockedAdapters;                                 //当前帧缓存被绑定的适配器

    FrameCache(int cameraId, int cameraType) {
        this.key        = UsbCameraManager.packKey(cameraId, cameraType);
        this.cameraId   = cameraId;
        this.cameraType = cameraType;
        this.frames     = new LinkedList<>();
        this.lockedAdapters = new ArrayList<>();
    }

    boolean matches(int cameraId, int cameraType) {
        return cameraId == this.cameraId && cameraType == this.cameraType;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean isDirty() {
        return false;
    }

    @Override
    public MediaFrame getFrame(final String adapterName) {
        MediaFrame dataPacket = null;

        // A null or empty name never reads, even when no adapter holds the lock.
        if (TextUtils.isEmpty(adapterName))
            return null;

        //只允许被锁定适配器查询数据
        adapterLock.lock();
        String currentAdapter = null;
        try { currentAdapter = lockedAdapters.isEmpty()?null:lockedAdapters.get(0); }
        finally { adapterLock.unlock(); }
        // With no locked adapter any named caller may read; otherwise only the adapter at index 0
        // can. For example, after setValue("A") and then setValue("B"), only "B" gets frames.
        if (!TextUtils.isEmpty(currentAdapter) && !adapterName.equals(currentAdapter))
            return null;

        dataLock.lock();
        try {
            if (ready && frames.size() > 0) {
                MediaFrame mediaFrame = frames.getFirst();
                // A null entry is still dequeued so that it cannot hold up later frames, and the
                // caller gets null.
                if (mediaFrame == null) {
                    frames.removeFirst();
                    return null;
                }
                frames.removeFirst();
                return mediaFrame;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dataLock.unlock();
        }
        // Reached when the cache is not ready, the queue is empty, or an exception was caught;
        // dataPacket is still null in every such case.
        return dataPacket;
    }

    @Override
    public int getValue(String channelId) {
        return 0;
    }

    @Override
    public void setValue(String adapterName, int frameIndex) {
        if (TextUtils.isEmpty(adapterName))
            return;
        adapterLock.lock();
        try {
            // Removing the name first keeps it unique and moves an adapter that locks again back
            // to the front.
            lockedAdapters.remove(adapterName);
            lockedAdapters.add(0, adapterName);
            g.b("PA", "adapter lock by: " + adapterName);
        }
        finally { adapterLock.unlock(); }
    }

    @Override
    public void remove(String adapterName) {
        if (TextUtils.isEmpty(adapterName))
            return;
        adapterLock.lock();
        try {
            // If the removed name was at index 0, the next most recent locker becomes the reader;
            // if the list empties, any adapter may read.
            lockedAdapters.remove(adapterName);
            g.b("PA", "adapter unlock by: " + adapterName);
        }
        finally { adapterLock.unlock(); }
    }

    @Override
    public long getLastModified() {
        return key;
    }

    void addFrame(MediaFrame frame) {
        dataLock.lock();
        try {
            // Example: with four frames queued, 4 - 3 = 1 oldest frame is released and the new
            // frame brings the count back to four. The queue therefore never holds more than four
            // frames after an add.
            if (frames.size() > 3) {
                int frameSizeToFree = frames.size() - 3;
                if (frameSizeToFree > 0) {
                    for(int i = 0; i < frameSizeToFree; i++){
                        MediaFrame mediaFrame = frames.removeFirst();
                        //TODO 释放操作是否需要等待数据被显示后再释放而不是adapter读取后就释放?
                        if (null != mediaFrame) {
                            // Same key string that UvcVideoStream prepares and releases for its
                            // draw pool when its camera data pool is off.
                            String key = "pool_key_data_draw_" + this.key;
                            DataPool.getInstance().release(key, mediaFrame.data);
                        }
                    }
                }
            }
            frames.add(frame);
        } finally {
            dataLock.unlock();
        }
        long timestamp = frame.header.timestamp & ~0;
        // Both times are zero only before the first frame, so this branch runs once and marks the
        // cache ready for getFrame.
        if (0 == lastWriteTime && 0 == lastFrameTime) {
            lastWriteTime = System.currentTimeMillis();
            lastFrameTime = timestamp;
            ready         = true;
        } else {
            lastWriteTime = System.currentTimeMillis();
            lastFrameTime = timestamp;
        }
    }
}
