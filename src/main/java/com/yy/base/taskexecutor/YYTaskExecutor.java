/*
 * Runs delayed tasks, in the order of their due times, on a single HandlerThread that starts when
 * the class loads. removeTask drops every pending post of that same Runnable instance. It does not
 * stop a task that is already running.
 */
package com.yy.base.taskexecutor;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Runs tasks after a delay on one background thread.
 */
public class YYTaskExecutor {
    private static final Handler sHandler;

    static {
        HandlerThread thread = new HandlerThread("YYTaskExecutor");
        thread.start();
        sHandler = new Handler(thread.getLooper());
    }

    public static void execute(Runnable task, long delayMillis) {
        sHandler.postDelayed(task, delayMillis);
    }

    public static void removeTask(Runnable task) {
        sHandler.removeCallbacks(task);
    }
}
