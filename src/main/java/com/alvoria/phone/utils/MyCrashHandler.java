package com.alvoria.phone.utils;

import android.os.Process;

/**
 * The app's last word on an uncaught exception: a line through LogUtil (the crash reporter's log
 * and LogManager), then the handler that was installed before (the base library's CrashHandler
 * writes the full trace to the log file).
 */
public class MyCrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "MyCrashHandler";
    private static final MyCrashHandler sInstance = new MyCrashHandler();
    private Thread.UncaughtExceptionHandler mPrevious;
    private boolean mInstalled;

    public static MyCrashHandler getInstance() {
        return sInstance;
    }

    public synchronized void init() {
        if (!mInstalled) {
            mInstalled = true;
            mPrevious = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            LogUtil.e(TAG, "uncaught exception in thread " + thread.getName() + ": " + ex);
        } catch (Throwable ignored) {
            // Never let the report hide the crash itself.
        }
        if (mPrevious != null) {
            mPrevious.uncaughtException(thread, ex);
        } else {
            Process.killProcess(Process.myPid());
            System.exit(10);
        }
    }
}
