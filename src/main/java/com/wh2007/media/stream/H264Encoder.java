/*
 * Wraps a native encoder handle behind one per-instance lock. open creates the handle and first
 * closes any existing one. encode and the size getters use the handle, and close frees it. A
 * handle of 0 means not open: the getters and encode then return 0 without a native call.
 */
package com.wh2007.media.stream;

import java.util.concurrent.locks.ReentrantLock;

public class H264Encoder {
    static {
        System.loadLibrary("ms2");
    }

    private ReentrantLock lock;
    private int handle;

    public native int Open(int width, int height, int wStride, int hStride, int faceInMode);
    public native int Encode(int handle, byte[] in, byte[] out, int ct);
    public native int GetWidth(int handle);
    public native int GetHeight(int handle);
    public native int Close(int handle);

    public H264Encoder() {
        lock = new ReentrantLock();
        handle = 0;
    }

    // 初始化
    public int open(int width, int height, int wStride, int hStride, int faceInMode) {
        // The lock is reentrant, so the nested close call can take it again.
        lock.lock();
        try {
            if (0 != handle) {
                close();
            }
            // The native result is stored as is; if it is 0, later calls treat the encoder as
            // closed.
            handle = Open(width, height, wStride, hStride, faceInMode);
            return handle;
        } finally {
            lock.unlock();
        }
    }

    public int getHeight() {
        lock.lock();
        try {
            return 0 == handle ? 0 : GetHeight(handle);
        } finally {
            lock.unlock();
        }
    }

    public int getWidth() {
        lock.lock();
        try {
            return 0 == handle ? 0 : GetWidth(handle);
        } finally {
            lock.unlock();
        }
    }

    // 释放资源
    public void close() {
        lock.lock();
        try {
            if (0 == handle) {
                return;
            }
            Close(handle);
            // Reset so a second close, or a close from open, skips the native call.
            handle = 0;
        } finally {
            lock.unlock();
        }
    }

    // 编码
    public int encode(byte[] imin, byte[] imOut, int ct) {
        lock.lock();
        try {
            // A 0 here may mean either not open or a native result of 0.
            return 0 == handle ? 0 : Encode(handle, imin, imOut, ct);
        } finally {
            lock.unlock();
        }
    }
}
