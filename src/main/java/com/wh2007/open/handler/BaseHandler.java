/*
 * Handler base that holds its owner weakly, lets subclasses handle messages with the owner and
 * data Bundle, and reserves what 0 for shutting down a worker looper. When interception is on,
 * only message codes in the white list reach the subclass. After each handled message the data
 * Bundle is cleared and kept as a single spare that obtainBundle hands out. One ReentrantLock
 * guards the spare Bundle, the intercept flag and the white list.
 */
package com.wh2007.open.handler;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 自动加锁并回收Handler的Message内的Bundle
 *
 * @param <T> Holder
 */
public abstract class BaseHandler<T> extends Handler {
    /**
     * Weak so a pending message does not keep the owner alive; once the owner is collected,
     * messages other than 0 are dropped.
     */
    private WeakReference<T> mHolder;

    /**
     * Message codes let through while mIntercept is true; ignore adds to it, while regard and
     * regardAll remove from it.
     */
    private ArrayList<Integer> mListWhite = new ArrayList<>();
    private boolean mIntercept = false;

    private Bundle mBundle;

    private ReentrantLock mLock = new ReentrantLock();

    public BaseHandler(T holder) {
        mHolder = new WeakReference<T>(holder);
    }

    public BaseHandler(T holder, Looper looper) {
        super(looper);
        mHolder = new WeakReference<T>(holder);
    }

    /**
     * handle message
     */
    protected abstract void handleMessage(T holder, Message msg, Bundle params);

    /**
     * before quit looper
     */
    protected abstract void beforeQuitLooper(T holder);

    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);

        T holder = mHolder != null ? mHolder.get() : null;

        // what 0 is reserved, so a subclass never receives it. On a worker thread it runs
        // beforeQuitLooper, drops the holder and pending messages, then stops the looper; on the
        // main looper it only logs.
        if (msg.what == 0) {
            if (Looper.getMainLooper() == Looper.myLooper()) {
                Log.e("BaseHandler", "you can't quit main looper !!!");
                return;
            }

            beforeQuitLooper(holder);

            if (mHolder != null) {
                mHolder.clear();
                mHolder = null;
            }
            removeCallbacksAndMessages(null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                getLooper().quitSafely();
            } else {
                getLooper().quit();
            }

            return;
        }

        if (holder == null) {
            return;
        }

        if (isIntercept()) {
            if (!isIgnored(msg.what)) {
                return;
            }
        }

        // Message.getData creates an empty Bundle when none was set, so params is not null here.
        Bundle params = msg.getData();

        handleMessage(holder, msg, params);

        if (params != null) {
            mLock.lock();
            try {
                // Only one spare is kept: if one is already cached, this Bundle is left as it is
                // rather than cleared.
                if (mBundle == null) {
                    mBundle = params;
                    mBundle.clear();
                }
            } finally {
                mLock.unlock();
            }
        }
    }

    /**
     * get bundle
     *
     * @return bundle
     */
    public Bundle obtainBundle() {
        // Returns the cleared spare and takes it out of the cache, or else a new Bundle, so each
        // spare is handed out at most once.
        mLock.lock();
        try {
            if (mBundle != null) {
                Bundle temp = mBundle;
                mBundle = null;
                return temp;
            }

            return new Bundle();
        } finally {
            mLock.unlock();
        }
    }

    public final void quit() {
        // The main looper is never quit. On it, quitting means dropping pending messages and the
        // holder, done directly on the main thread or posted there from another thread.
        if (getLooper() == Looper.getMainLooper()) {
            if (Looper.getMainLooper() == Looper.myLooper()) {
                removeCallbacksAndMessages(null);

                if (mHolder != null) {
                    mHolder.clear();
                    mHolder = null;
                }
            } else {
                post(new Runnable() {
                    @Override
                    public void run() {
                        removeCallbacksAndMessages(null);

                        if (mHolder != null) {
                            mHolder.clear();
                            mHolder = null;
                        }
                    }
                });
            }
        } else {
            // Other loopers get message 0, which queues behind earlier messages and ends the
            // looper in handleMessage.
            quitLooper();
        }
    }


    public final void quitLooper() {
        sendEmptyMessage(0);
    }

    public void setIntercept(boolean state) {
        mLock.lock();
        try {
            mIntercept = state;
        } finally {
            mLock.unlock();
        }
    }

    public boolean isIntercept() {
        mLock.lock();
        try {
            return mIntercept;
        } finally {
            mLock.unlock();
        }
    }

    public void ignore(int what) {
        mLock.lock();
        try {
            Iterator<Integer> iterator = mListWhite.iterator();
            while (iterator.hasNext()) {
                Integer value = iterator.next();
                // Null entries and earlier copies of what are removed first, so each code appears
                // only once in the list.
                if (value == null || value == what) {
                    iterator.remove();
                    continue;
                }
            }

            mListWhite.add(what);
        } finally {
            mLock.unlock();
        }
    }

    public void regard(int what) {
        mLock.lock();
        try {
            Iterator<Integer> iterator = mListWhite.iterator();
            while (iterator.hasNext()) {
                Integer value = iterator.next();
                if (value == null || value == what) {
                    iterator.remove();
                    continue;
                }
            }
        } finally {
            mLock.unlock();
        }
    }

    public void regardAll() {
        mLock.lock();
        try {
            mListWhite.clear();
        } finally {
            mLock.unlock();
        }
    }

    public boolean isIgnored(int what) {
        mLock.lock();
        try {
            // Null entries met during the scan are removed as a side effect.
            if (mListWhite.isEmpty()) {
                return false;
            }

            Iterator<Integer> iterator = mListWhite.iterator();
            while (iterator.hasNext()) {
                Integer value = iterator.next();
                if (value == null) {
                    iterator.remove();
                    continue;
                }

                if (value == what) {
                    return true;
                }
            }
        } finally {
            mLock.unlock();
        }

        return false;
    }
}
