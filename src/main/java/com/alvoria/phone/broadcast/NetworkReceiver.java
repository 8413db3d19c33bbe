/*
 * Tracks network changes and the carrier (ISP) that the server reports for this device. Each
 * broadcast posts a shared NetworkState to EventBus with the previous and current network state.
 * Unless the new state is -1, it then queues a delayed ISP query on a single-thread executor. If
 * the server reports an ISP that differs from the one stored in preferences, the new value is
 * saved. The same NetworkState is then posted again with old and new ISP, and MeetingService is
 * started again with the stored terminal name and credentials.
 */
package com.alvoria.phone.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.alvoria.phone.model.Config;
import com.alvoria.phone.model.NetworkState;
import com.alvoria.phone.service.MeetingService;
import com.alvoria.phone.utils.LogUtil;
import com.alvoria.phone.utils.NetworkUtil;
import com.alvoria.phone.utils.SpfUtils;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.StringRequestCallable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络接收器
 */

public class NetworkReceiver extends BroadcastReceiver {
    private static final String TAG = "NetworkReceiver";
    /**
     * One instance is reused for every post, so a subscriber that keeps a reference sees later
     * changes to it.
     */
    NetworkState networkState;
    Context context;
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    public NetworkReceiver(Context context) {
        this.context = context;
        // Seeds the old state from the current network and both ISP fields from the stored value,
        // so the first broadcast compares against real values.
        networkState = new NetworkState();
        networkState.setOldNetState(NetworkUtil.getNetWorkState(context));
        networkState.setOldISP(SpfUtils.getString("isp_name", ""));
        networkState.setNewISP(networkState.getOldISP());
        LogUtil.d(TAG, "当前网络状态为：" + networkState.getOldNetState() + ", ISP为：" + networkState.getOldISP());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int state = NetworkUtil.getNetWorkState(context);
        LogUtil.d(TAG, "网络状态改变为：" + state);
        //发送eventbus
        networkState.setNewNetState(state);
        EventBus.getDefault().post(networkState);

        updateISP();
        networkState.setOldNetState(state);
    }

    private void updateISP() {
        if (networkState.getNewNetState() == -1) return;
        executor.execute(() -> {
            LogUtil.d(TAG, "延迟五秒获取ISP");
            // Waits 4000 ms on the worker thread, then cancels any request still tagged getISP, so
            // only the latest query can report back.
            SystemClock.sleep(4000);
            AsyncHttpUtil.cancelTag("getISP");
            AsyncHttpUtil.get()
                    .connectTimeout(60000)
                    .url(Config.getEcmUrl() + "/ecm/isp/getISP")
                    .tag("getISP")
                    .build()
                    .request(new StringRequestCallable() {
                        @Override
                        public void onSuccess(String responseBody) {
                            try {
                                JSONObject jsonObject = new JSONObject(responseBody);
                                // Only code "100" counts as a valid answer. Any other code is
                                // logged and otherwise ignored.
                                if ("100".equals(jsonObject.optString("code"))) {
                                    String newIsp = jsonObject.optString("ispName");
                                    String oldIsp = SpfUtils.getString("isp_name", "");
                                    if (!oldIsp.equals(newIsp)) {
                                        LogUtil.w(TAG, "isp发生改变：old=" + oldIsp + ", new=" + newIsp);
                                        networkState.setOldISP(oldIsp);
                                        networkState.setNewISP(newIsp);
                                        //保存isp信息
                                        SpfUtils.putString("isp_name", newIsp);
                                        EventBus.getDefault().post(networkState);

                                        //isp改变后重新启动会议服务
                                        Intent intent = new Intent(context, MeetingService.class);
                                        intent.putExtra("TerminalName", SpfUtils.getString("sp_ecm_terminal_name", ""));
                                        intent.putExtra("AuthUser", SpfUtils.getString("sp_auth_user", ""));
                                        intent.putExtra("AuthPwd", SpfUtils.getString("sp_auth_pwd", ""));
                                        startServiceSafely(intent);

                                        // Makes old and new ISP equal again after the restart, so
                                        // later network posts of this shared object do not look
                                        // like another ISP change.
                                        networkState.setOldISP(networkState.getNewISP());   //防止再次变更isp
                                    }
                                } else LogUtil.e(TAG, "判断ISP状态失败：" + jsonObject.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailed(int code, String error) {
                            LogUtil.e(TAG, "判断ISP状态失败：" + error);
                        }
                    });
        });
    }

    /**
     * Does nothing without a context. From Android 8.0 (API 26) the service has to be started as a
     * foreground service, so startForegroundService is used there.
     */
    final void startServiceSafely(Intent service) {
        if (context != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(service);
            } else context.startService(service);
        }
    }
}
