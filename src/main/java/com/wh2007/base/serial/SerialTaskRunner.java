/*
 * Runs non-null tasks one at a time, in submission order, on one background thread.
 */
package com.wh2007.base.serial;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SerialTaskRunner
{
    private static ExecutorService executor;

    public static synchronized void execute(Runnable task)
    {
        if (task == null)
        {
            return;
        }
        // Created on first use and recreated after a shutdown; synchronized prevents two being
        // made.
        if (executor == null || executor.isShutdown())
        {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.execute(task);
    }
}
