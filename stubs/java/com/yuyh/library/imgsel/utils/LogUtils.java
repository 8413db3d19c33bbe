// Stand-in for the ImageSelector library's log helper (the library is not served): writes to the
// Android log.
package com.yuyh.library.imgsel.utils;

import android.util.Log;

public final class LogUtils {
    private static final String DEFAULT_TAG = "ImageSelector";

    private LogUtils() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(DEFAULT_TAG, String.valueOf(msg));
    }
}
