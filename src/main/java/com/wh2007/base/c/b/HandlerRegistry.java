/*
 * Singleton that keeps a lock-guarded list of looping tasks: submit wraps a Runnable in a
 * DrawTask, passes it to ThreadPool.execute and returns its id, and remove cancels and unlinks the
 * task with that id. Each DrawTask keeps calling its work until cancelled, calling g.a with
 * varying arguments between runs.
 */
package com.wh2007.base.c.b;

import android.text.TextUtils;

import com.bumptech.glide.q.g;
import com.wh2007.base.pool.ThreadPool;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 渲染器
 */

public class HandlerRegistry {

    private static volatile HandlerRegistry instance;

    private LinkedList<DrawTask> tasks = new LinkedList<>();
    private ReentrantLock lock = new ReentrantLock();

    public static HandlerRegistry getInstance() {
        if (instance == null) {
            synchronized (HandlerRegistry.class) {
                if (instance == null) {
                    instance = new HandlerRegistry();
                }
            }
        }
        return instance;
    }

    private HandlerRegistry() {
    }

    /**
     * <h2>提交任务，返回任务ID</h2>
     */
    public String submit(Runnable draw) {
        if (null == draw) {
            throw new NullPointerException("Draw Runnable can't be null !");
        }
        lock.lock();
        try {
            final DrawTask drawTask = new DrawTask();
            drawTask.setWork(draw);
            tasks.add(drawTask);
            ThreadPool.execute(drawTask);
            // The id is Object.toString of the task: the class name plus its identity hash code in
            // hex.
            return drawTask.taskId;
        } finally {
            lock.unlock();
        }
    }

    /**
     * 删除任务
     */
    public void remove(String tid, Runnable who) {
        // A blank id or null who returns at once; otherwise who is only null-checked and never
        // matched.
        if (TextUtils.isEmpty(tid)) return;
        if (null == who) return;
        lock.lock();
        try {
            Iterator<DrawTask> iterator = tasks.iterator();
            while (iterator.hasNext()) {
                DrawTask drawTask = iterator.next();
                // Null entries met during the scan are pruned along the way.
                if (null == drawTask) {
                    iterator.remove();
                } else {
                    if (tid.equals(drawTask.taskId)) {
                        drawTask.cancel();
                        iterator.remove();
                        // The scan stops at the first match, so at most one task is removed per
                        // call.
                        return;
                    }
                }
            }
        } finally {
            lock.unlock();
        }
    }

    class DrawTask implements Runnable {
        private Runnable work;
        /**
         * Volatile, so a cancel from another thread ends the loop at its next check.
         */
        volatile boolean running = true;
        final String taskId = toString();
        private int runCount = 0;
        private ReentrantLock lock = new ReentrantLock();

        /**
         * Because running is cleared before work is nulled, a loop already past the check runs at
         * most the work it has copied, then sees null and exits.
         */
        void cancel() {
            running = false;
            lock.lock();
            try {
                work = null;
            } finally {
                lock.unlock();
            }
        }

        @Override
        public void run() {
            while (running) {
                lock.lock();
                Runnable true_work;
                try {
                    true_work = work;
                } finally {
                    lock.unlock();
                }
                // Null work, either before setWork or after cancel, calls g.a(30L) and rechecks
                // running.
                if (true_work == null) {
                    g.a(30L);
                    continue;
                }
                true_work.run();
                runCount++;
                // After every 20th run the counter resets and g.a(20L) replaces the 10-or-5 call
                // chosen by g.c().
                if (runCount >= 20) {
                    runCount = 0;
                    g.a(20L);
                    continue;
                }
                if (g.c()) {
                    g.a(10L);
                } else {
                    g.a(5L);
                }
            }
        }

        void setWork(Runnable work) {
            lock.lock();
            try {
                this.work = work;
            } finally {
                lock.unlock();
            }
        }
    }

}
