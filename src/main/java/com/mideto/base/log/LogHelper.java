package com.mideto.base.log;

import android.content.Context;
import android.os.Environment;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogHelper {
    /**
     * One formatter is shared by every formatLog call.
     */
    static SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    public static String formatLog(int priority, String tag, String message) {
        //格式：时间 级别 pid|tid[文件->方法][tag]消息
        String level = LogConstant.V;
        // Any unlisted priority, VERBOSE included, keeps the default "V".
        switch (priority) {
            case LogConstant.DEBUG:
                level = LogConstant.D;
                break;
            case LogConstant.INFO:
                level = LogConstant.I;
                break;
            case LogConstant.WARN:
                level = LogConstant.W;
                break;
            case LogConstant.ERROR:
                level = LogConstant.E;
                break;
            case LogConstant.ASSERT:
                level = LogConstant.A;
                break;
            default:
                break;
        }
        String time;
        synchronized (sf) {
            time = sf.format(new Date());
        }
        return time + " " + level + " " + Process.myPid() + "|" + Process.myTid() + "[" + getMethodName() + "][" + tag + "]" + message;
    }

    /**
     * 堆栈信息
     *
     * @return
     */
    private static String getMethodName() {
        // Index 0 is getMethodName itself, then formatLog, LogImpl.print, LogManager.printLog and
        // LogManager.v/d/i/w/e; index 5 is the code that logged.
        StackTraceElement[] sts = new Throwable().getStackTrace();
        return sts[5].getFileName() + "->" + sts[5].getMethodName();
    }

    /**
     * Returns a cache directory
     * Uses external storage if available, otherwise internal memory
     *
     * @param context The context to use
     * @param type    a cache subDir name
     * @return The cache directory File
     */
    public static File getCacheDirectory(Context context, String type) {
        // External storage comes first; internal storage is used only when the external lookup
        // returns null.
        File appCacheDir = getExternalCacheDirectory(context, type);
        if (appCacheDir == null) {
            appCacheDir = getInternalCacheDirectory(context, type);
        }

        if (!appCacheDir.exists()) {
            // A failed mkdirs is only logged, so the returned directory may not exist.
            if (!appCacheDir.mkdirs()) {
                Log.e("getCacheDirectory", "getCacheDirectory fail ,the reason is make directory fail !");
            }
        }
        return appCacheDir;
    }

    /**
     * Returns an external directory
     * e.g. the external files dir of the given type, or the external cache dir if type is empty;
     * returns null if the external storage is not mounted
     *
     * @param context The context to use
     * @param type    cache subdir name
     * @return The cache directory File
     */
    public static File getExternalCacheDirectory(Context context, String type) {
        File appCacheDir = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // An empty type selects the external cache dir; otherwise the typed external files
            // dir.
            if (TextUtils.isEmpty(type))
                appCacheDir = context.getExternalCacheDir();
            else
                appCacheDir = context.getExternalFilesDir(type);

            // Manual fallback when the context returns null, e.g. type "log" gives
            // "Android/data/<package>/cache/log" under external storage.
            if (appCacheDir == null) {
                final String cacheDirPath = "Android/data/" + context.getPackageName() + "/cache/" + type;
                appCacheDir = new File(Environment.getExternalStorageDirectory(), cacheDirPath);
            }
            if (!appCacheDir.exists()) {
                if (!appCacheDir.mkdirs()) {
                    Log.e("getExternalDirectory", "getExternalDirectory fail ,the reason is make directory fail !");
                }
            }
        } else {
            // Stays null here so getCacheDirectory falls back to internal storage.
            Log.e("getExternalDirectory", "getExternalDirectory fail ,the reason is sdCard nonexistence or sdCard mount fail !");
        }
        return appCacheDir;
    }

    /**
     * Returns an internal directory.
     * e.g. the internal cache dir if type is empty, otherwise the subdir type of the internal files dir
     *
     * @param context The context to use
     * @param type    cache subDir name
     * @return The cache directory File
     */
    public static File getInternalCacheDirectory(Context context, String type) {
        File appCacheDir = null;
        // An empty type selects the cache dir; otherwise a subdirectory of the files dir.
        if (TextUtils.isEmpty(type))
            appCacheDir = context.getCacheDir();
        else
            appCacheDir = new File(context.getFilesDir(), type);

        if (!appCacheDir.exists()) {
            if (!appCacheDir.mkdirs()) {
                Log.e("getInternalDirectory", "getInternalDirectory fail ,the reason is make directory fail !");
            }
        }
        return appCacheDir;
    }
}
