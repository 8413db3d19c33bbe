// Stand-in for the Umeng common SDK's setup (the served SDK ships native parts and reports to Umeng's
// servers): keeps the settings it is given and sends nothing anywhere.
package com.umeng.commonsdk;

import android.content.Context;

import com.umeng.socialize.utils.DeviceConfigInternal;

public final class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    private static boolean logEnabled;
    private static String appKey;
    private static String channel;
    private static int deviceType;
    private static boolean initialized;

    private UMConfigure() {
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static boolean isDebugLog() {
        return logEnabled;
    }

    public static synchronized void init(Context context, String key, String channelName, int type, String pushSecret) {
        appKey = key;
        channel = channelName;
        deviceType = type;
        DeviceConfigInternal.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        initialized = true;
    }

    public static synchronized boolean isInit() {
        return initialized;
    }
}
