package com.mideto.base.log;

import android.content.Context;
import android.os.Process;

import java.io.File;
import java.util.List;

/**
 * Writes an uncaught exception to the day's log file, remembers that file as the crash file
 * (LogManager.getCrashFile), then hands the exception to the handler that was there before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final CrashHandler sInstance = new CrashHandler();
    private Thread.UncaughtExceptionHandler mPrevious;
    private boolean mInstalled;

    public static CrashHandler getInstance() {
        return sInstance;
    }

    /**
     * Installs the handler once; the context is not needed beyond ContextManager's.
     */
    public synchronized void init(Context context) {
        if (!mInstalled) {
            mInstalled = true;
            mPrevious = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            LogManager.writeExceptionToFile(ex);
            List<File> files = LogManager.getLogFiles();
            if (!files.isEmpty()) {
                LogManager.cacheCrashFile(files.get(0).getPath());
            }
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
