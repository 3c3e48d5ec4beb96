/*
 * Executor that posts each non-null Runnable to the main Looper's Handler, where it runs later in
 * message order; null commands are dropped.
 */
package com.wh2007.base.main;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class MainThreadExecutor implements Executor
{
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void execute(Runnable command)
    {
        if (command == null)
        {
            return;
        }
        handler.post(command);
    }
}
