/*
 * Runs draw callbacks again and again on pool threads until they are stopped. addTask wraps each
 * Runnable in its own DrawTask, submits it to ThreadPool and records it in tasks. Each DrawTask
 * loop re-runs whatever sits in its pendingTasks on every pass, because that list is copied, not
 * drained. removeTask and clearTasks stop loops by clearing the volatile running flag and dropping
 * them from tasks. Two locks are used: lock guards tasks, and each DrawTask's batchLock guards its
 * pendingTasks.
 */
package com.wh2007.base.draw;

import android.os.Process;
import android.text.TextUtils;

import com.bumptech.glide.q.g;
import com.wh2007.base.pool.ThreadPool;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 绘制队列
 */
public class DrawQueue
{
    /**
     * Every DrawTask started by addTask and not yet removed or cleared; read and changed only
     * while holding lock.
     */
    private LinkedList<DrawTask> tasks = new LinkedList<>();

    private ReentrantLock lock = new ReentrantLock();

    /**
     * 添加绘制任务
     *
     * @param task 绘制任务
     * @param priority 优先级
     */
    public String addTask(Runnable task, String priority)
    {
        if (task == null)
        {
            throw new NullPointerException("Draw Runnable can't be null !");
        }
        // A fresh DrawTask for each call, so each Runnable gets its own loop, pool thread and tag.
        DrawTask drawTask = new DrawTask(priority);
        drawTask.batchLock.lock();
        try
        {
            drawTask.pendingTasks.add(task);
        }
        finally
        {
            drawTask.batchLock.unlock();
        }
        // Submitted before it is listed in tasks; the loop starts with the runnable already
        // pending.
        ThreadPool.execute(drawTask);
        lock.lock();
        try
        {
            tasks.add(drawTask);
        }
        finally
        {
            lock.unlock();
        }
        // The tag is the handle a caller passes back to removeTask to stop this loop.
        return drawTask.tag;
    }

    /**
     * 删除绘制任务
     *
     * @param tag 任务标签
     * @param task 任务
     */
    public void removeTask(String tag, Runnable task)
    {
        if (TextUtils.isEmpty(tag))
        {
            return;
        }
        if (task == null)
        {
            return;
        }
        lock.lock();
        try
        {
            // Acts on the first DrawTask whose tag matches; a tag with no match leaves everything
            // unchanged.
            for (Iterator<DrawTask> iterator = tasks.iterator(); iterator.hasNext();)
            {
                DrawTask next = iterator.next();
                if (next == null)
                {
                    iterator.remove();
                    continue;
                }
                if (!tag.equals(next.tag))
                {
                    continue;
                }
                next.batchLock.lock();
                try
                {
                    next.pendingTasks.remove(task);
                }
                finally
                {
                    next.batchLock.unlock();
                }
                // The loop reads running only at the top of each pass, so a batch already copied
                // still finishes before run() returns.
                next.running = false;
                iterator.remove();
                return;
            }
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * 清空绘制任务
     */
    public void clearTasks()
    {
        lock.lock();
        try
        {
            for (Iterator<DrawTask> iterator = tasks.iterator(); iterator.hasNext();)
            {
                DrawTask next = iterator.next();
                if (next == null)
                {
                    iterator.remove();
                    continue;
                }
                // Stops every loop; each pool thread leaves run() after its current pass.
                next.running = false;
                iterator.remove();
            }
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * One repeating draw loop per added Runnable; its fields are shared between the pool thread in
     * run() and callers of DrawQueue.
     */
    class DrawTask implements Runnable
    {
        //优先级
        volatile String priority;
        /**
         * Runnables executed since the last reset; touched only by the loop thread.
         */
        private int runCount = 0;
        volatile boolean running = true;
        final String tag;

        /**
         * Runnables to run on every pass; changed by DrawQueue under batchLock and never emptied
         * by the loop.
         */
        LinkedList<Runnable> pendingTasks = new LinkedList<>();
        /**
         * Per-pass copy of pendingTasks, so the runnables execute without holding batchLock.
         */
        LinkedList<Runnable> batch = new LinkedList<>();

        ReentrantLock batchLock = new ReentrantLock();

        DrawTask(String priority)
        {
            this.priority = priority;
            // The tag is the priority followed by Object.toString() of this task (class name, '@',
            // hex hash code); a null priority gives a tag starting with "null".
            tag = new StringBuilder().append(priority).append(toString()).toString();
        }

        @Override
        public void run()
        {
            //根据任务优先级进行处理
            switch (priority)
            {
                case "PRI_SINGLE_":
                case "PRI_DOUBLE_":
                    // Both listed priorities raise the current pool thread to
                    // THREAD_PRIORITY_URGENT_AUDIO; any other value keeps the thread's priority.
                    Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                    break;
            }

            while (running)
            {
                batchLock.lock();
                try
                {
                    // Copies rather than moves, so the same runnables run again next pass until
                    // removed.
                    batch.addAll(pendingTasks);
                }
                finally
                {
                    batchLock.unlock();
                }
                // An empty pass takes this branch with g.a(20L) and skips the counter logic below.
                if (batch.isEmpty())
                {
                    g.a(20L);
                    continue;
                }
                for (Runnable task : batch)
                {
                    runCount += 1;
                    task.run();
                }
                batch.clear();

                // With one pending runnable, passes 1 to 19 leave runCount below 20 and take the
                // priority branch; pass 20 brings it to 20, resets it to 0 and calls g.a(3L).
                if (runCount < 20)
                {
                    switch (priority)
                    {
                        case "PRI_SINGLE_":
                        case "PRI_DOUBLE_":
                            g.a(1L);
                            break;
                        default:
                            g.a(2L);
                            break;
                    }
                }
                else
                {
                    runCount = 0;
                    g.a(3L);
                }
            }
        }
    }
}
