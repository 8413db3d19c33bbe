// Stand-in for Tencent Bugly crash reporting (the served SDK has a native part and reports to Bugly's
// servers): keeps the settings it is given and uploads nothing.
package com.tencent.bugly.crashreport;

import android.content.Context;

public final class CrashReport {
    private static String appId;
    private static boolean debug;

    private CrashReport() {
    }

    public static synchronized void initCrashReport(Context context, String id, boolean isDebug) {
        appId = id;
        debug = isDebug;
    }

    public static synchronized String getAppID() {
        return appId;
    }
}
