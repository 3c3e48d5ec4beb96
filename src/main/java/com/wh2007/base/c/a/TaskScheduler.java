/*
 * Runs repeating tasks on one lazily created single-thread scheduled executor that both scheduling
 * methods share, so tasks run one at a time and a slow task delays the others. A null runnable or
 * non-positive delay returns null instead of throwing.
 */
package com.wh2007.base.c.a;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 计划任务
 */

public class TaskScheduler {
    private static ScheduledExecutorService mExecutor = null;

    /**
     * 定时任务，立即开始，按固定间隔重复执行
     *
     * @param delay    两次执行之间的延时，单位毫秒
     */
    public synchronized static ScheduledFuture schedule(Runnable runnable, final long delay) {
        if (null == runnable) return null;
        // With delay 100 and a run taking 30 ms, fixed-delay starts fall at 0, 130 and 260 ms,
        // since each gap is measured from the end of the previous run.
        if (0 >= delay) return null;

        if (null == mExecutor || mExecutor.isShutdown()) {
            mExecutor = Executors.newScheduledThreadPool(1);
        }
        return mExecutor.scheduleWithFixedDelay(runnable, 0, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * <h2>延时启动，之后按固定间隔重复执行</h2>
     *
     * @param initDelay 首次执行前的延时，单位毫秒
     * @param delay     两次执行之间的延时，单位毫秒
     */
    public synchronized static ScheduledFuture scheduleWithDelay(Runnable runnable, final long initDelay, final long delay) {
        if (null == runnable) return null;
        if (0 >= delay) return null;

        if (null == mExecutor || mExecutor.isShutdown()) {
            mExecutor = Executors.newScheduledThreadPool(1);
        }
        return mExecutor.scheduleWithFixedDelay(runnable, initDelay, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * 停止
     */
    public synchronized static void shutdown() {
        if (null != mExecutor) {
            if (!mExecutor.isShutdown()) {
                mExecutor.shutdown();
            }
        }
        // Clearing the field makes the next schedule call build a new executor, so scheduling
        // works again after shutdown.
        mExecutor = null;
    }

}
