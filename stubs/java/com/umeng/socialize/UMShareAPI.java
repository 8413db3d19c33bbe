// Stand-in for the Umeng share SDK (not served; it hands sign-in and sharing to the WeChat and WeCom
// apps, which do not exist here). A platform counts as installed only when its app is installed.
// Sign-in answers on the main thread that it was not authorized; a share result answers cancelled.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.utils.DeviceConfigInternal;

public class UMShareAPI {
    /** Action code passed to the listener for a user-info sign-in. */
    public static final int ACTION_GET_PLATFORM_INFO = 2;

    private static UMShareAPI instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private UMShareConfig shareConfig = new UMShareConfig();

    private UMShareAPI() {
    }

    public static synchronized UMShareAPI get(Context context) {
        if (DeviceConfigInternal.context == null) {
            DeviceConfigInternal.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    public void setShareConfig(UMShareConfig config) {
        this.shareConfig = config;
    }

    public UMShareConfig getShareConfig() {
        return shareConfig;
    }

    public boolean isInstall(Activity activity, SHARE_MEDIA platform) {
        try {
            activity.getPackageManager().getPackageInfo(platform.getAppPackage(), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Signs in with a platform to read the user's info. There is no platform SDK to authorize with,
     * so the listener hears onStart and then onError: not authorized.
     */
    public void getPlatformInfo(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        if (listener == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStart(platform);
                String reason = PlatformConfig.getAppId(platform) == null
                        ? platform + " app id is not set" : platform + " has no sign-in service here";
                listener.onError(platform, ACTION_GET_PLATFORM_INFO,
                        new SecurityException("not authorized: " + reason));
            }
        });
    }

    /**
     * Takes the result of a share or sign-in page; none is started here, so there is nothing to do.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void release() {
    }
}
