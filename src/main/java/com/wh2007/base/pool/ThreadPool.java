/*
 * Static front to one shared NamedThreadPoolExecutor capped at 127 threads. execute ignores null,
 * increments the shared threadCount that also feeds new thread names, passes a line to g.b, and
 * submits the task. logStatus passes the pool's active, total, waiting, completed and thread
 * counts to g.b.
 */
package com.wh2007.base.pool;

import com.bumptech.glide.q.g;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

public class ThreadPool
{
    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    private static final int maxPoolSize = cpuCount >= 8 ? cpuCount * 3 : cpuCount * 6;

    private static final RejectHandler rejectHandler = new RejectHandler();

    private static final NamedThreadPoolExecutor executor = new NamedThreadPoolExecutor(127, rejectHandler);

    public static void logStatus()
    {
        g.b("WTM", "thread pool usage:\r\n \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t active task count: " + executor.getActiveCount()
                + "\r\n \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t total task count: " + executor.getTaskCount()
                + "\r\n \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t waiting task count: " + executor.getQueue().size()
                + "\r\n \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t completed task count: " + executor.getCompletedTaskCount()
                + "\r\n \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t total thread count: " + executor.getPoolSize());
    }

    /**
     * synchronized keeps the counter increment, remove and submit of one call together against
     * other execute calls.
     */
    public static synchronized void execute(Runnable command)
    {
        if (command == null)
        {
            return;
        }
        g.b("WTM", "queue command: WTM-" + NamedThreadPoolExecutor.threadCount.incrementAndGet() + " for " + command.toString());
        executor.remove(command);
        executor.execute(command);
    }

    /**
     * Reached once all 127 pool threads are busy, since the SynchronousQueue cannot hold a task.
     */
    static class RejectHandler implements RejectedExecutionHandler
    {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor)
        {
            // Rejected work runs on a separate thread outside the full pool.
            new Thread(r).start();
            g.b("WTM", "WTM-" + NamedThreadPoolExecutor.threadCount.get() + " for " + r.toString() + "queue failed, there must be too many tasks to execute!");
        }
    }
}
