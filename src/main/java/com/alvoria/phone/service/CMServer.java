package com.alvoria.phone.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import cm.CMConfig;
import cm.CallManager;
import cm.listener.CallEventObserver;
import cm.listener.FunCallback;
import cm.listener.RegisterServerObserver;
import cm.model.UlinkError;
import cm.model.call.OneCall;
import cm.model.call.RegisterStatus;

import api.model.Result;

import com.alvoria.phone.R;
import com.alvoria.phone.activity.SipCallActivity;
import com.alvoria.phone.activity.SipConferenceActivity;
import com.alvoria.phone.activity.UlinkCallActivity;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.model.Constant;
import com.alvoria.phone.utils.LogUtil;
import com.alvoria.phone.utils.SpfUtils;
import com.alvoria.phone.utils.ToastUtil;
import com.google.gson.reflect.TypeToken;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.JsonRequestCallable;
import com.mideto.base.http.interceptor.GsonResponseInterceptor;

import ecm.model.ConfInfo;
import owt.conference.ConferenceInfo;
import owt.conference.Participant;

/**
 * 融合通信（CM）服务：由 MeetingService 在 connect_cm 为 true 时启动。
 * 用 EMCU 地址初始化 CallManager，以终端号码/名称注册进 CM 会议室，
 * 注册断开或失败后定时重试；来电与外呼确认（calling）时打开对应的通话界面（呼叫会议号码时打开 SIP 会议界面）；
 * 未打开界面的呼叫出错时提示错误。
 */
public class CMServer extends Service implements CallEventObserver, RegisterServerObserver {
    private static final String TAG = "CMServer";
    private static final int NOTIFICATION_ID = 5;
    private static final long RETRY_DELAY_MS = 10 * 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    // 重试时已重新连上（例如旧注册登出引起的断开通知）则不再注册
    private final Runnable retryRegister = () -> {
        if (CallManager.getInstance().getRegisterStatus() != RegisterStatus.CONNECTED) {
            register();
        }
    };

    private String userUri;
    private String userName;
    private String roomName;
    private boolean running;
    /** 最近一次打开了通话界面的呼叫 */
    private volatile String screenCallId;

    @Override
    public void onCreate() {
        super.onCreate();
        startForegroundNotification();
        CallManager.getInstance().addCallEventObserver(this);
        CallManager.getInstance().addRegisterObserver(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || TextUtils.isEmpty(intent.getStringExtra("emcu_url"))) {
            LogUtil.e(TAG, "emcu_url is empty, CM not started");
            stopSelf();
            return START_NOT_STICKY;
        }
        String emcuUrl = intent.getStringExtra("emcu_url");
        userUri = intent.getStringExtra("cm_user_uri");
        userName = intent.getStringExtra("cm_user_name");
        roomName = intent.getStringExtra("cm_room_name");

        CMConfig config = new CMConfig(emcuUrl, SpfUtils.getString("sp_emcu_auth", ""), Config.getIceServers());
        if (!CallManager.getInstance().init(this, config)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        running = true;
        register();
        return START_NOT_STICKY;
    }

    private void register() {
        handler.removeCallbacks(retryRegister);
        if (!running) return;
        LogUtil.d(TAG, "CM注册：" + userName + " / " + userUri + " -> " + roomName);
        CallManager.getInstance().register(userName, userUri, roomName, new FunCallback<ConferenceInfo>() {
            @Override
            public void onSuccess(ConferenceInfo result) {
                LogUtil.d(TAG, "CM注册成功");
                handler.removeCallbacks(retryRegister);
            }

            @Override
            public void onFailure(UlinkError error) {
                LogUtil.e(TAG, "CM注册失败：" + error.errorMessage);
                scheduleRetry();
            }
        });
    }

    private void scheduleRetry() {
        if (running) {
            handler.removeCallbacks(retryRegister);
            handler.postDelayed(retryRegister, RETRY_DELAY_MS);
        }
    }

    /**
     * 打开通话界面：SIP 呼叫用 SipCallActivity，其余（ULink 点对点）用 UlinkCallActivity。
     */
    private void openCallScreen(OneCall call, boolean outgoing) {
        if (call == null) return;
        screenCallId = call.getCallid();
        Intent intent = new Intent(this, call.isSipCall() ? SipCallActivity.class : UlinkCallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Constant.CALL_DIRECTION, outgoing ? Constant.CALL_OUTGOING : Constant.CALL_INCOMMING);
        intent.putExtra(Constant.CALL_CALLED_NAME, call.getCalledName());
        intent.putExtra(Constant.CALL_CALLER_NAME, call.getCallerName());
        intent.putExtra(Constant.CALL_VIDEO_CALL, call.getCall() != null && call.getCall().getMedia() != null
                && Boolean.TRUE.equals(call.getCall().getMedia().isVideo()));
        intent.putExtra(Constant.CALL_ID, call.getCallid());
        startActivity(intent);
    }

    @Override
    public void onIncommingCall(OneCall call) {
        LogUtil.d(TAG, "来电：" + call.getCallerName());
        openCallScreen(call, false);
    }

    /**
     * 打开 SIP 会议界面：被叫为会议（calltype 为 confrence）时，按会议号码查询会议信息后入会。
     */
    private void openConferenceScreen(OneCall call) {
        screenCallId = call.getCallid();
        AsyncHttpUtil.get().url(Config.getVmsUrl() + "/admin/api/v2/conference/" + call.getCalledUri())
                .responseType(new TypeToken<Result<ConfInfo>>() {
                }.getType())
                .responseInterceptor(new GsonResponseInterceptor<Result<ConfInfo>>())
                .mainThread(true)
                .build()
                .request(new JsonRequestCallable<Result<ConfInfo>>() {
                    @Override
                    public void onSuccess(Result<ConfInfo> result) {
                        if (result.getCode() != 0 || result.getData() == null) {
                            ToastUtil.toast(CMServer.this, result.getMessage());
                            return;
                        }
                        Intent intent = new Intent(CMServer.this, SipConferenceActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra(Constant.CALL_DIRECTION, Constant.CALL_OUTGOING);
                        intent.putExtra(Constant.CALL_CALLED_NAME, result.getData().getDescription());
                        intent.putExtra(Constant.CALL_LOCAL_NAME, call.getCallerName());
                        intent.putExtra(Constant.CALL_LOCAL_URI, call.getCallerUri());
                        intent.putExtra(Constant.CALL_REMOTE_URI, call.getCalledUri());
                        intent.putExtra(Constant.CALL_GATEWAY, call.getCalledGateway());
                        intent.putExtra(Constant.CALL_SIP_CONF_INFO, result.getData());
                        intent.putExtra("sp_audio_default", call.getCall().getMedia() != null
                                && Boolean.TRUE.equals(call.getCall().getMedia().isAudio()));
                        intent.putExtra("sp_video_default", call.getCall().getMedia() != null
                                && Boolean.TRUE.equals(call.getCall().getMedia().isVideo()));
                        intent.putExtra(Constant.CALL_ID, call.getCallid());
                        startActivity(intent);
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        ToastUtil.toast(CMServer.this, errorMsg);
                    }
                });
    }

    @Override
    public void onCalling(OneCall call) {
        LogUtil.d(TAG, "呼叫中：" + call.getCalledName());
        if (call.getCall() != null && call.getCall().getCalltype() != null
                && "confrence".equals(call.getCall().getCalltype().getCtype())) {
            openConferenceScreen(call);
        } else {
            openCallScreen(call, true);
        }
    }

    @Override
    public void onRing(OneCall call) {
    }

    @Override
    public void onAnswer(OneCall call) {
    }

    @Override
    public void onReject(OneCall call) {
    }

    @Override
    public void onHangup(OneCall call) {
    }

    @Override
    public void onError(int errCode, String error, OneCall call) {
        LogUtil.e(TAG, "通话错误：" + errCode + " " + error);
        // 已打开的通话界面自己提示错误
        if (call == null || !TextUtils.equals(call.getCallid(), screenCallId)) {
            handler.post(() -> ToastUtil.toast(CMServer.this, error));
        }
    }

    @Override
    public void onServerConnected() {
        LogUtil.d(TAG, "CM已连接");
    }

    @Override
    public void onServerConnecting() {
        LogUtil.d(TAG, "CM连接中");
    }

    @Override
    public void onServerDisconnect(int errCode, String error) {
        LogUtil.e(TAG, "CM断开：" + errCode + " " + error);
        scheduleRetry();
    }

    @Override
    public void onOthersLogin(Participant participant) {
    }

    @Override
    public void onOthersLogout(Participant participant) {
    }

    @Override
    public void onCall(OneCall call) {
    }

    private void startForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(Constant.NOTIFICATION_CHANNEL_ID_FOREGROUND_SERVICE,
                    "ULink Service", NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            Notification notification = new NotificationCompat.Builder(this, Constant.NOTIFICATION_CHANNEL_ID_FOREGROUND_SERVICE)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(R.mipmap.ic_logo)
                    .setContentTitle(getString(R.string.ulink_foreground_service))
                    .build();
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    @Override
    public void onDestroy() {
        running = false;
        handler.removeCallbacksAndMessages(null);
        CallManager.getInstance().removeCallEventObserver(this);
        CallManager.getInstance().removeRegisterObserver(this);
        CallManager.getInstance().logout();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
