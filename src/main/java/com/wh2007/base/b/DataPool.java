/*
 * Process-wide registry that maps string tags to BytePool instances, created lazily as a
 * double-checked singleton. One ReentrantLock guards the map and is held across each BytePool
 * call, so the map lock is always taken before a pool's monitor. Callers reserve a tag and then
 * acquire and release arrays under it; unreserved tags still work, but nothing is pooled for them.
 */
package com.wh2007.base.b;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 全局线程安全的自定义内存池
 */
public class DataPool {

    /**
     * Volatile, so the double-checked getInstance sees a fully constructed object.
     */
    private static volatile DataPool instance;

    /**
     * 高效Map
     */
    private HashMap<String, PoolEntry> entries = new HashMap<>();

    private ReentrantLock lock = new ReentrantLock();

    public static DataPool getInstance() {
        if (instance == null) {
            synchronized (DataPool.class) {
                if (instance == null) {
                    instance = new DataPool();
                }
            }
        }
        return instance;
    }

    private DataPool() {
    }

    public void remove(String tag) {
        lock.lock();
        try {
            PoolEntry entry = entries.remove(tag);
            // An unknown tag is a no-op; otherwise the removed pool's cached arrays are cleared.
            if (null == entry) return;
            ((BytePool) entry).clear();
        } finally {
            lock.unlock();
        }
    }

    public boolean contains(String tag) {
        lock.lock();
        try {
            return entries.containsKey(tag);
        } finally {
            lock.unlock();
        }
    }

    public void reserve(String tag, int maxCount, int bufferSize, boolean reuse) {
        lock.lock();
        try {
            PoolEntry poolEntry = entries.get(tag);
            // Reserving an existing tag reconfigures its pool, which discards the arrays it has
            // cached.
            if (null == poolEntry) {
                BytePool bytePool = new BytePool(maxCount, bufferSize, reuse);
                entries.put(tag, bytePool);
            } else {
                ((BytePool) poolEntry).reconfigure(maxCount, bufferSize, reuse);
            }
        } finally {
            lock.unlock();
        }
    }

    public byte[] acquire(String tag, int size) {
        lock.lock();
        try {
            PoolEntry poolEntry = entries.get(tag);
            // The requested size is always honoured; see BytePool.obtain for how a mismatched size
            // changes the pool.
            if (null == poolEntry) {
                return new byte[size];
            } else {
                return ((BytePool) poolEntry).obtain(size);
            }
        } finally {
            lock.unlock();
        }
    }

    public void release(String tag, byte[] data) {
        lock.lock();
        try {
            PoolEntry poolEntry = entries.get(tag);
            // Arrays released under an unknown tag are simply dropped.
            if (null != poolEntry) {
                ((BytePool) poolEntry).recycle(data);
            }
        } finally {
            lock.unlock();
        }
    }

}
