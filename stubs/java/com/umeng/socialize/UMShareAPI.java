// Stand-in for the Umeng share SDK (not served; it hands sign-in and sharing to the WeChat and WeCom
// apps). A platform counts as installed only when its app is installed. Sign-in is handed to the
// platform's app (ACTION_AUTHORIZE), which answers on the result receiver it is given; a share
// result answers cancelled.
package com.umeng.socialize;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.utils.DeviceConfigInternal;

import java.util.HashMap;
import java.util.Map;

public class UMShareAPI {
    /** Action code passed to the listener for a user-info sign-in. */
    public static final int ACTION_GET_PLATFORM_INFO = 2;
    /**
     * The sign-in request handed to the platform's app, with the app id (EXTRA_APP_ID) and a
     * ResultReceiver (EXTRA_RESULT). The app answers RESULT_OK with the user's one-time "code",
     * RESULT_CANCELED when the user refuses, or another code with an "error" when it fails.
     */
    public static final String ACTION_AUTHORIZE = "com.umeng.socialize.action.AUTHORIZE";
    public static final String EXTRA_APP_ID = "app_id";
    public static final String EXTRA_RESULT = "result";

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
     * Signs in with a platform to read the user's info: the listener hears onStart, the request goes
     * to the platform's app, and its answer comes back as onComplete (the map holds "code"), onCancel
     * or onError.
     */
    public void getPlatformInfo(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        if (listener == null) {
            return;
        }
        final ResultReceiver answer = new ResultReceiver(mainHandler) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle data) {
                if (resultCode == Activity.RESULT_OK && data != null && data.getString("code") != null) {
                    Map<String, String> map = new HashMap<>();
                    for (String key : data.keySet()) {
                        map.put(key, data.getString(key));
                    }
                    listener.onComplete(platform, ACTION_GET_PLATFORM_INFO, map);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    listener.onCancel(platform, ACTION_GET_PLATFORM_INFO);
                } else {
                    listener.onError(platform, ACTION_GET_PLATFORM_INFO, new SecurityException(
                            "not authorized: " + (data == null ? platform : data.getString("error"))));
                }
            }
        };
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStart(platform);
                String appId = PlatformConfig.getAppId(platform);
                if (appId == null) {
                    listener.onError(platform, ACTION_GET_PLATFORM_INFO,
                            new SecurityException("not authorized: " + platform + " app id is not set"));
                    return;
                }
                try {
                    activity.startActivity(new Intent(ACTION_AUTHORIZE).setPackage(platform.getAppPackage())
                            .putExtra(EXTRA_APP_ID, appId).putExtra(EXTRA_RESULT, answer));
                } catch (ActivityNotFoundException e) {
                    listener.onError(platform, ACTION_GET_PLATFORM_INFO, e);
                }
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
