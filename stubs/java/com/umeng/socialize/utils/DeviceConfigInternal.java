// Stand-in for the Umeng share SDK's device settings holder (the share SDK is not served): the
// application context, set when Umeng is set up (UMConfigure.init or UMShareAPI.get).
package com.umeng.socialize.utils;

import android.content.Context;

public final class DeviceConfigInternal {
    public static Context context;

    private DeviceConfigInternal() {
    }
}
