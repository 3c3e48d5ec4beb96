/*
 * Static shortcut that hands a Runnable to one shared MainThreadExecutor.
 */
package com.wh2007.base.main;

public class MainThreadRunner
{
    private static final MainThreadExecutor executor = new MainThreadExecutor();

    public static synchronized void post(Runnable runnable)
    {
        executor.execute(runnable);
    }
}
