/*
 * On a token-expired broadcast, logs the user out and opens LoginActivity with a reason extra.
 */
package com.alvoria.phone.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cm.listener.FunCallback;
import cm.model.UlinkError;

import com.alvoria.phone.activity.LoginActivity;
import com.alvoria.phone.utils.LogUtil;
import com.alvoria.phone.utils.UserUtil;

/**
 * Token过期广播接收器
 */

public class TokenExpireReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.d("TokenExpireReceiver", "收到Token过期广播");

        //退出登录操作
        UserUtil.logout(new FunCallback<Void>() {
            @Override
            public void onFailure(UlinkError ulinkError) {

            }

            @Override
            public void onSuccess(Void aVoid) {

            }
        });

        //跳转登录界面
        Intent activityIntent = new Intent(context, LoginActivity.class);
        // Clearing the task removes every screen behind the login screen, so back cannot return to
        // logged-in pages.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activityIntent.putExtra("Reason", "登录过期");
        context.startActivity(activityIntent);
    }
}
