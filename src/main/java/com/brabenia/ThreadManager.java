/*
 * Creates one background HandlerThread at audio priority on the first init call and keeps a
 * Handler on its Looper. getWorkerHandler returns null until init has run.
 */
package com.brabenia;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

public class ThreadManager {
    private static Handler workerHandler = null;
    public static boolean init() {
        if (workerHandler == null) {
            HandlerThread handlerThread = new HandlerThread("workerThread1", Process.THREAD_PRIORITY_AUDIO) {{start(); }};
            Looper looper = handlerThread.getLooper();
            workerHandler = new Handler(looper);
        }
        return true;
    }

    public static Handler getWorkerHandler() {
        return workerHandler;
    }
}
