/*
 * Does the native setup for IM notifications: it checks its arguments, creates the IM notification
 * channel when the Android version supports channels, then logs both server addresses. The servers
 * are only checked and logged here.
 */
package com.mideto.push;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.mideto.base.log.LogManager;

/**
 * 融云 IM 消息通知的原生侧初始化：检查私有部署的导航/文件服务器，建立 IM 消息的通知渠道。
 * IM 连接与会话界面在 Flutter 端（RCIMWrapperEngine），服务器地址由 MeetingService 经 imConfig 交给它。
 */
public class RCNotifyUtil {
    private static final String TAG = "RCNotifyUtil";
    private static final String CHANNEL_ID = "rc_notification";

    private RCNotifyUtil() {
    }

    public static void init(Application app, String naviServer, String fileServer) {
        if (app == null) {
            LogManager.e(TAG, "application is NULL");
            return;
        }
        // An empty navi server is only logged; setup still goes on.
        if (TextUtils.isEmpty(naviServer)) {
            LogManager.e(TAG, "navi server is empty");
        }
        // Notification channels exist only from Android 8 (API 26); on older versions no channel
        // is set up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only when absent, so a repeated init leaves an existing
            // channel as it is.
            if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "IM", NotificationManager.IMPORTANCE_HIGH));
            }
        }
        LogManager.d(TAG, "init navi=" + naviServer + ", file=" + fileServer);
    }
}
