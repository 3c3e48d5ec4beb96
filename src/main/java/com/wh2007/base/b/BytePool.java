/*
 * Caches up to maxCount byte arrays of one length, handing them out in obtain and taking them back
 * in recycle; every public method is synchronized on the instance. A request for a different
 * length either switches the pool to that length and drops the cache, or simply allocates,
 * depending on reuse.
 */
package com.wh2007.base.b;

import java.util.LinkedList;
import java.util.List;

/**
 * 线程内存池
 */
public class BytePool implements PoolEntry {

    private boolean reuse;
    private int maxCount;
    private int bufferSize;
    private List<byte[]> buffers = new LinkedList<>();

    public BytePool(int maxCount, int bufferSize, boolean reuse) {
        // Non-positive arguments fall back to 32768-byte buffers and a cap of 10.
        if (bufferSize <= 0) bufferSize = 32 * 1024;
        if (maxCount <= 0) maxCount = 10;
        this.maxCount = maxCount;
        this.bufferSize = bufferSize;
        this.reuse = reuse;
    }

    /**
     * 内存销毁后，注意释放，避免进程时内存泄露
     */
    public synchronized byte[] obtain(int bufferSize) {
        if (this.bufferSize != bufferSize) {
            // With reuse, a 4096 pool asked for 8192 becomes an 8192 pool with an empty cache;
            // without it, the new array can never be recycled because its length differs.
            if (reuse) reconfigure(this.maxCount, bufferSize, true);
            return new byte[bufferSize];
        }
        return buffers.isEmpty() ? new byte[this.bufferSize] : buffers.remove(0);
    }

    public synchronized void recycle(byte[] data) {
        // Arrays beyond the cap or of another length are not kept.
        if (buffers.size() < maxCount
                && data.length == bufferSize) {
            buffers.add(data);
        }
    }

    public synchronized void clear() {
        buffers.clear();
    }

    public synchronized void reconfigure(int maxCount, int bufferSize, boolean reuse) {
        if (bufferSize <= 0) bufferSize = 32 * 1024;
        if (maxCount <= 0) maxCount = 10;
        this.maxCount = maxCount;
        this.bufferSize = bufferSize;
        this.reuse = reuse;
        this.buffers.clear();
    }

}
