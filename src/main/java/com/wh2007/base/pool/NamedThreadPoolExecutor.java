/*
 * Thread pool with no core threads and a SynchronousQueue, so nothing waits in a queue: each task
 * goes to an idle thread or a new one up to maxPoolSize, and past that to the rejection handler.
 * Idle threads are kept 30 seconds, or 0 when OpenSdk.isDebugMode() is true. Each thread is named
 * WTM- plus threadCount as read when the thread is made.
 */
package com.wh2007.base.pool;

import com.wh2007.open.OpenSdk;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadPoolExecutor extends ThreadPoolExecutor
{
    public static class NamedThreadFactory implements ThreadFactory
    {
        @Override
        public Thread newThread(Runnable r)
        {
            return new Thread(r, "WTM-" + NamedThreadPoolExecutor.threadCount.get()) {
                @Override
                public void run()
                {
                    super.run();
                }
            };
        }
    }

    NamedThreadPoolExecutor(int maxPoolSize, RejectedExecutionHandler rejectHandler)
    {
        super(0, maxPoolSize, OpenSdk.isDebugMode() ? 0L : 30L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
                new NamedThreadFactory(), rejectHandler);
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t)
    {
        super.afterExecute(r, t);
    }

    public static AtomicInteger threadCount = new AtomicInteger();
}
