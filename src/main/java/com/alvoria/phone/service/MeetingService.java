/*
 * Runs as a long-lived Android service that logs the terminal in to the ECM server, keeps its
 * signalling connection up and passes server events on to the rest of the app. onStartCommand
 * takes terminal credentials from the intent and calls login, which waits for a location result
 * before EcmClient logs in. onLoginResult then stores server addresses and credentials in
 * SpfUtils, starts an AMQP consumer, opens the signalling socket and may start CMServer.
 * Signalling callbacks are mostly re-posted as sticky EventBus events, while conference messages,
 * meeting starts and kick-outs become toasts, heads-up notifications and DialogActivity dialogs. A
 * separate chain checks for an app update, then for unaccepted agreements, and network type
 * changes are forwarded to the Flutter side.
 */
package com.alvoria.phone.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import api.callback.SignalingListener;
import api.model.Result;
import api.model.UpdateInfo;

import cm.listener.FunCallback;
import cm.model.UlinkError;

import com.alvoria.phone.R;
import com.alvoria.phone.UlinkApplication;
import com.alvoria.phone.activity.AgreementDetailActivity;
import com.alvoria.phone.activity.ConfInfoActivity;
import com.alvoria.phone.activity.ConferenceActivity;
import com.alvoria.phone.activity.DialogActivity;
import com.alvoria.phone.activity.LoginActivity;
import com.alvoria.phone.activity.SFUMeetingActivity;
import com.alvoria.phone.broadcast.NetworkReceiver;
import com.alvoria.phone.flutter.FlutterEngineUtil;
import com.alvoria.phone.model.Agreement;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.model.Constant;
import com.alvoria.phone.model.CustomEvent;
import com.alvoria.phone.model.EcmConnectionState;
import com.alvoria.phone.model.TerminalStatus;
import com.alvoria.phone.utils.AppDownloadManager;
import api.util.DeviceUtil;
import com.alvoria.phone.utils.FileCompressUtil;
import com.alvoria.phone.utils.LocationUtil;
import com.alvoria.phone.utils.LogUtil;
import com.alvoria.phone.utils.NotifyUtil;
import com.alvoria.phone.utils.NumberUtil;
import com.alvoria.phone.utils.SpfUtils;
import com.alvoria.phone.utils.SystemConfigUtil;
import com.alvoria.phone.utils.TimeUtil;
import com.alvoria.phone.utils.ToastUtil;
import com.alvoria.phone.utils.UpdateUtil;
import com.alvoria.phone.utils.UserUtil;
import com.alvoria.phone.view.LoadingProgressDialog;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.JsonRequestCallable;
import com.mideto.base.http.callable.StringRequestCallable;
import com.mideto.base.http.callable.UploadRequestCallable;
import com.mideto.base.http.interceptor.GsonResponseInterceptor;
import com.mideto.base.json.JsonUtils;
import com.mideto.base.log.LogManager;
import com.mideto.base.util.Base64Util;
import com.mideto.base.util.CryptoUtil;
import com.mideto.base.util.MD5Util;
import com.mideto.push.RCNotifyUtil;
import com.google.gson.reflect.TypeToken;
import com.idlefish.flutterboost.EventListener;
import com.idlefish.flutterboost.FlutterBoost;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import ecm.EcmClient;
import ecm.EcmSignalingChannel;
import ecm.model.CallMessage;
import ecm.model.ConfInfo;
import ecm.model.ConfMessage;
import ecm.model.LiveMessage;
import ecm.model.LiveOperator;
import ecm.model.LoginResponse;
import ecm.model.SubscribeMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HttpsURLConnection;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.NetworkChangeDetector;
import org.webrtc.NetworkMonitor;

/**
 * Registered both as the EcmClient signalling observer and as a WebRTC NetworkMonitor observer in
 * onCreate, so both kinds of callback reach this instance from then on.
 */
public class MeetingService extends Service implements SignalingListener, NetworkMonitor.NetworkObserver {

    private static final String TAG = "MeetingService";
    public static boolean init;
    /**
     * Handler on the main looper; callbacks that may arrive on other threads post toasts, dialog
     * launches and Flutter messages through it.
     */
    private final Handler handlerThread = new Handler(Looper.getMainLooper());

    /**
     * Static, so the set outlives one service instance. It holds the ids of conferences seen with
     * status 0, so that a later status 1 message for the same id raises exactly one start
     * notification.
     */
    private static final Set<String> notifyConfList = new HashSet<>();
    private String joinedConfId;//终端已加入的会议标识
    /**
     * Credentials from the last start intent that carried a TerminalName. onDisconnected reuses
     * them for the relogin, and onLoginResult hands them to the signalling channel.
     */
    private String terminalName;
    private String authUser;
    private String authPwd;
    /**
     * Set when onStartCommand logs out a client that is still connected; onDisconnected consumes
     * it and logs in again once the old connection has gone.
     */
    private boolean reLogin;
    /**
     * True while the fallback login with a device-derived terminal name is in flight, so a failed
     * fallback does not start another fallback.
     */
    private boolean deviceIdLogin;

    /**
     * Kept so onDestroy can unregister the same receiver instance.
     */
    private NetworkReceiver networkReceiver;
    /**
     * AMQP connection opened by connectMQ on a worker thread; replaced on each successful login
     * and aborted in onDestroy.
     */
    private Connection mqConn;

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.d(TAG, "MeetingService启动");
        // Goes first because, on Android O and later, a service started with
        // startForegroundService must call startForeground promptly or the system stops it.
        sendNotification();
        // Needed for handleEvent to receive CustomEvent posts.
        EventBus.getDefault().register(this);
        EcmClient.instance().addSignalingObserver(this);
        registerNetworkReceiver();
        NetworkMonitor.getInstance().addObserver(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.d(TAG, "onStartCommand");
        // The system passes a null intent when it restarts a sticky service. No credentials are
        // available then, so only the superclass result is returned.
        if (intent == null) {
            LogUtil.w(TAG, "intent is NULL");
            return super.onStartCommand(intent, flags, startId);
        }

        // The update check runs regardless of the login below, even when TerminalName is missing.
        if (intent.getBooleanExtra("check_update", false)) {
            checkUpdate();
        }

        // Without a terminal name there is nothing to log in with, so any existing connection is
        // left as it is.
        if (TextUtils.isEmpty(intent.getStringExtra("TerminalName"))) {
            LogUtil.w(TAG, "TerminalName is empty");
            return super.onStartCommand(intent, flags, startId);
        }

        terminalName = intent.getStringExtra("TerminalName");
        authUser = intent.getStringExtra("AuthUser");
        authPwd = intent.getStringExtra("AuthPwd");

        // Three cases. A connected client is logged out, and the login waits for onDisconnected. A
        // client that is neither connected nor disconnected, for example while connecting, is
        // logged out and logged in again at once. A disconnected client takes that same immediate
        // path.
        if (!EcmClient.instance().isDisconnected()) {
            LogUtil.d(TAG, "用户已连接，退出重新登录");
            if (EcmClient.instance().isConnected()) {
                // The login is deferred: onDisconnected sees reLogin and logs in only after this
                // logout has closed the old session, so the new login does not start while the old
                // one is still up.
                reLogin = true;
                EcmClient.instance().logout();
            } else {
                EcmClient.instance().logout();
                queryVmsServer();
                login(terminalName, authUser, authPwd);
            }
        } else {
            LogUtil.d(TAG, String.format("ECM登录，terminalName：%s, authUser：%s", terminalName, authUser));
            EcmClient.instance().logout();
            queryVmsServer();
            login(terminalName, authUser, authPwd);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "服务销毁");
        // Removes the foreground notification. CMServer, which onLoginResult may start, is stopped
        // together with this service.
        stopForeground(true);
        stopService(new Intent(this, CMServer.class));
        EcmClient.instance().removeObserver(this);
        NetworkMonitor.getInstance().removeObserver(this);
        // The connection is copied into a local so the thread aborts this exact connection. abort
        // runs on a throwaway thread because it does socket I/O, which Android does not allow on
        // the main thread where onDestroy runs.
        if (mqConn != null && mqConn.isOpen()) {
            Connection conn = mqConn;
            new Thread(conn::abort).start();
        }
        unregisterNetworkReceiver();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding returns no binder.
        return null;
    }


    /**
     * 查询有没有未处理的协议与政策
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleEvent(CustomEvent event) {
        // Only the queryUndoAgreement event is handled; other CustomEvent names are ignored. MAIN
        // thread mode lets the query and any dialog it opens start from the main thread.
        switch (event.getEvent()) {
            case "queryUndoAgreement":
                queryUndoAgreement();
                break;
        }
    }

    /**
     * Asks the ECM server for the latest ANDROID version. Each outcome leads on to the agreement
     * check: failures and empty replies call queryUndoAgreement directly, and showUpdateDialog
     * calls it when no update is needed or the user postpones.
     */
    private void checkUpdate() {
        // The {TYPE} placeholder is filled by a plain string replace, giving
        // .../ecm/terminal/version?type=ANDROID.
        AsyncHttpUtil.get().url(Config.getEcmUrl() + "/ecm/terminal/version?type={TYPE}".replace("{TYPE}", "ANDROID")).responseClazz(UpdateInfo.class)
                .responseInterceptor(new GsonResponseInterceptor<>())
                .build()
                .request(new JsonRequestCallable<UpdateInfo>() {

                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        queryUndoAgreement();
                    }

                    @Override
                    public void onSuccess(UpdateInfo responseInfo) {
                        if (responseInfo == null || responseInfo.getData() == null) {
                            LogUtil.e(TAG, "responseInfo为空");
                            queryUndoAgreement();
                            return;
                        }
                        showUpdateDialog(MeetingService.this, responseInfo);
                    }

                });
    }

    private void sendEcmConnectionState(EcmConnectionState state) {
        // Sticky posting keeps the last state in EventBus, so a subscriber that registers later
        // still receives the current connection state at once.
        EventBus.getDefault().postSticky(state);
    }

    @Override
    public void onLoginResult(LoginResponse response) {
        // Only the result string "100" counts as success. Anything else takes the failure branch,
        // with the result parsed as the state code.
        if ("100".equals(response.getResult())) {
            LogUtil.d(TAG, "预注册成功");
            // Reset so that a later failed login may try the device-id fallback again.
            deviceIdLogin = false;
            // Addresses and credentials are saved before anything that reads them; for example,
            // RCNotifyUtil.init below reads the rcx servers that saveIMInfo has just stored.
            saveEcmInfo(response.getEcmInfo());
            saveEmcuInfo(response.getEmcuInfo());
            saveICEServers(response.getIceList());
            if (SystemConfigUtil.isIMEnable()) {
                saveIMInfo(response.getRcxUrl());
                RCNotifyUtil.init(getApplication(), SpfUtils.getString("rcx_navi_server", ""), SpfUtils.getString("rcx_file_server", ""));
                // 添加IM被踢出事件监听
                addIMKickOutListener();
            }

            if (response.getRabbitMq() != null) {
                try {
                    // The domain field holds a JSON string with url and app_port. A missing or
                    // non-numeric port parses to 0, which makes connectMQ return without
                    // connecting.
                    JSONObject object = new JSONObject(response.getRabbitMq().getDomain());
                    String url = object.optString("url");
                    String port = object.optString("app_port");
                    int portnumber = NumberUtil.parseInt(port, 0);
                    connectMQ(response.getTerminalInfo().getTerminalName(), url, portnumber, response.getRabbitMq().getUserId(), response.getRabbitMq().getPassWd());
                } catch (JSONException e) {
                    LogUtil.e(TAG, "解析rabbitmq domain json失败");
                }
            } else {
                LogUtil.e(TAG, "rabbitmq is null");
            }

            // 登录成功后初始化信令连接
            EcmClient.instance().forceStopReconnect();
            // After forceStopReconnect, a new channel is built from the returned ECM domain, the
            // terminal and ISP names, and the credentials kept from onStartCommand. initSocket
            // installs it before connect is called with the fresh token.
            EcmSignalingChannel socket = new EcmSignalingChannel(response.getEcmInfo().getDomain());
            socket.setTerminalName(response.getTerminalInfo().getTerminalName());
            socket.setAutUser(authUser);
            socket.setAuthPwd(authPwd);
            socket.setIspName(response.getTerminalInfo().getIspName());
            EcmClient.instance().initSocket(socket);

            EcmClient.instance().connect(response.getToken(), null);

            // Terminal identity is cached for other screens. The terminal number also becomes the
            // CM user URI passed to startCMServer below.
            SpfUtils.putString("isp_name", response.getTerminalInfo().getIspName());
            SpfUtils.putString("sp_ecm_name", response.getTerminalInfo().getDisplayName());
            SpfUtils.putString("sp_ecm_terminal_name", response.getTerminalInfo().getTerminalName());
            SpfUtils.putString("sp_ecm_number", response.getTerminalInfo().getNumber());
            // If the display name is empty, the terminal number is used as the CM user name too.
            startCMServer(response.getEmcuInfo().getDomain(), response.getTerminalInfo().getNumber(),
                    //将终端名称作为cm的user_name
                    TextUtils.isEmpty(response.getTerminalInfo().getDisplayName()) ? response.getTerminalInfo().getNumber() : response.getTerminalInfo().getDisplayName(),
                    //将cmName作为cm的会议室名称
                    response.getCmName());
        } else {
            // The failure is published as a sticky connection state carrying the server's result
            // code and message.
            sendEcmConnectionState(new EcmConnectionState(NumberUtil.parseInt(response.getResult()), response.getMsg()));
            LogUtil.e(TAG, "登录失败：" + response.getResult());
            // ECM登录失败且未绑定时，使用deviceId预注册ECM
            if (!SpfUtils.getBoolean("ecm_binding", false) && !deviceIdLogin) {
                LogUtil.d(TAG, "使用deviceId预注册");
                deviceIdLogin = true;
                // Fallback login: the terminal name is the device id plus -androidtemp, the user
                // is the stored sp_userid and the password is empty. If this fails too,
                // deviceIdLogin is already true, so the else branch resets it instead of trying
                // again. The trace is: fail, fallback, fail, stop.
                login(DeviceUtil.generateUniqueDeviceId(MeetingService.this) + "-androidtemp", SpfUtils.getString("sp_userid", ""), "");
            } else {
                deviceIdLogin = false;
            }
        }
    }

    /**
     * Starts CMServer only when the VMS dictionary entry EMEETING_CONFIG/connect_cm has the
     * message "true", compared without regard to case. The four arguments travel as intent extras.
     * On O and later CMServer is started as a foreground service, which the platform then expects
     * to call startForeground.
     */
    private void startCMServer(String emcuUrl, String cmUserUri, String cmUserName, String cmRoomName) {
        AsyncHttpUtil.get().
                url(Config.getVmsUrl() + "/admin/dict/getDictName/EMEETING_CONFIG/connect_cm")
                .responseInterceptor(new GsonResponseInterceptor<>())
                .responseType(new TypeToken<Result>() {
                }.getType())
                .build()
                .request(new JsonRequestCallable<Result>() {
                    @Override
                    public void onSuccess(Result responseBody) {
                        if ("true".equalsIgnoreCase(responseBody.getMessage())) {
                            Intent intent = new Intent(MeetingService.this, CMServer.class);
                            intent.putExtra("emcu_url", emcuUrl);
                            intent.putExtra("cm_user_uri", cmUserUri);
                            intent.putExtra("cm_user_name", cmUserName);
                            intent.putExtra("cm_room_name", cmRoomName);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                LogUtil.d(TAG, "startForegroundService CMServer");
                                startForegroundService(intent);
                            } else {
                                startService(intent);
                            }
                        } else {
                            LogUtil.d(TAG, "connect_cm为false，不连接CM");
                        }
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        LogUtil.e(TAG, "connect_cm为false，不连接CM");
                    }
                });
    }

    /**
     * IM被踢出事件监听
     */
    private void addIMKickOutListener() {
        // The Flutter side emits kickedOfflineByOtherClient. The handler hops to the main looper
        // before logging out and showing the relogin dialog.
        FlutterBoost.instance().addEventListener("kickedOfflineByOtherClient", new EventListener() {
            @Override
            public void onEvent(String name, Map<String, Object> map) {
                handlerThread.post(new Runnable() {
                    @Override
                    public void run() {
                        handleUserKickout();
                    }
                });
            }
        });
    }

    @Override
    public void onConnectSuccess() {
        // 200, 400, 401 and 402 are the state codes this service posts for connected, failed,
        // disconnected and connecting. Subscribers tell the states apart by these codes together
        // with the login failure codes.
        sendEcmConnectionState(new EcmConnectionState(200, "连接成功"));
    }

    @Override
    public void onConnectFailed(String msg) {
        sendEcmConnectionState(new EcmConnectionState(400, msg));
        LogUtil.e(TAG, "ECM连接失败：" + msg);
    }

    @Override
    public void onDisconnected() {
        LogUtil.e(TAG, "ECM连接断开");
        sendEcmConnectionState(new EcmConnectionState(401, "断开连接"));
        // Only a logout started by onStartCommand sets reLogin; a disconnect for any other reason
        // is only reported here.
        if (reLogin) {
            reLogin = false;
            // Android APIs that create a Handler on the current thread need a Looper, so one is
            // prepared when the callback thread has none before login runs.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            login(terminalName, authUser, authPwd);
            queryVmsServer();
        }
    }

    /**
     * Besides posting the connecting state, a registered user triggers a blocking POST to the VMS
     * dictionary for CONFCONFIG/passwordLength, authorised with the VMS token. A reply with code
     * 1000 logs the ECM client out. The request runs on whichever thread delivers this callback.
     */
    @Override
    public void onConnecting() {
        sendEcmConnectionState(new EcmConnectionState(402, "连接中"));
        LogUtil.e(TAG, "ECM连接中");

        // Unregistered users skip the request; only the state post happens.
        if (!UserUtil.isRegisterUser()) return;
        java.net.HttpURLConnection httpConn = null;
        try {
            JSONObject json = new JSONObject();
            json.put("type", "CONFCONFIG");
            json.put("dkey", "passwordLength");
            URL url = new URL(Config.getVmsUrl() + "/admin/api/v2/dict/getDictionary");
            httpConn = (java.net.HttpURLConnection) url.openConnection();
            httpConn.setRequestMethod("POST");
            httpConn.setRequestProperty("Authorization", Config.getVmsToken());
            // Only the connect timeout is set, at 5000 ms; no read timeout is set here.
            httpConn.setConnectTimeout(5000);
            httpConn.setDoOutput(true);// 使用 URL 连接进行输出
            httpConn.setDoInput(true);// 使用 URL 连接进行输入
            httpConn.setUseCaches(false);// 忽略缓存
            httpConn.connect();

            try (OutputStream outputStream = httpConn.getOutputStream()) {
                // getBytes without a charset uses the platform default, which is UTF-8 on Android.
                outputStream.write(json.toString().getBytes());
                outputStream.flush();
            }

            int resultCode = httpConn.getResponseCode();

            // Replies other than 200 are ignored; the body is read and parsed only on 200.
            if (200 == resultCode) {
                StringBuilder sb = new StringBuilder();
                try (InputStream inputStream = httpConn.getInputStream()) {
                    sb.append(is2String(inputStream));
                }
                JSONObject jsonObj = new JSONObject(sb.toString());
                if (jsonObj.optInt("code") == 1000) {
                    EcmClient.instance().logout();
                }
            }
        } catch (Exception e) {
            // Any failure, network or JSON, is logged, and the finally block still disconnects.
            e.printStackTrace();
            LogUtil.e(TAG, e.getMessage());
        } finally {
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }
    }

    /**
     * Reads the stream as UTF-8 line by line and joins the lines with no separator, so "a\nb"
     * becomes "ab", then trims the result. The caller's try-with-resources closes the stream.
     */
    public String is2String(InputStream is) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        StringBuilder buffer = new StringBuilder();
        String line = "";
        while ((line = in.readLine()) != null) {
            buffer.append(line);
        }
        return buffer.toString().trim();
    }

    @Override
    public void onTerminalReset() {
        // Handled like an IM kick-out: logout and the relogin dialog, posted to the main thread.
        handlerThread.post(new Runnable() {
            @Override
            public void run() {
                handleUserKickout();
            }
        });
    }

    @Override
    public void onUploadLog(int count) {
        // Zips up to count log files and uploads the zip to the ECM server. The first count
        // entries of LogManager.getLogFiles are taken in list order.
        List<File> sourceLogFiles = LogManager.getLogFiles();
        List<File> logFiles = new ArrayList<>();

        // count is capped at the number of files; count 5 with 3 files uploads 3, and zero or a
        // negative count leaves the list empty.
        count = Math.min(count, sourceLogFiles.size());
        for (int i = 0; i < count; i++) {
            logFiles.add(sourceLogFiles.get(i));
        }
        if (logFiles.isEmpty()) {
            LogUtil.d(TAG, "上传日志文件数量为0，取消上传");
            return;
        }

        // The zip path comes from LogUtil, and onFinish deletes the file once the upload ends.
        String outputZipPath = LogUtil.generateLogOutputZipFilePath();
        File outputZipFile = new File(outputZipPath);

        FileCompressUtil.zipFiles(logFiles, outputZipFile, new FileCompressUtil.FileExpressListener() {
            @Override
            public void onStart() {
                LogUtil.d(TAG, "压缩开始");
            }

            @Override
            public void onFailed(int resCode, String msg) {
                LogUtil.e(TAG, "压缩失败：" + msg);
            }

            @Override
            public void onSucceed() {
                LogUtil.d(TAG, "压缩成功");
                // Each upload uses a fresh random UUID: its MD5 goes in the sign header and its
                // CryptoUtil encryption in the code header.
                String base64 = UUID.randomUUID().toString();
                String sign = MD5Util.md5(base64);
                String code = CryptoUtil.encrypt(base64);
                AsyncHttpUtil.uploadFile()
                        .tag("uploadLog")
                        .mainThread(true)
                        .addHeaderParam("sign", sign)
                        .addHeaderParam("code", code)
                        .addFile("file", outputZipFile)
                        .url(Config.getEcmUrl() + "/ecm/terminalLog/upload")
                        .build()
                        .request(new UploadRequestCallable() {
                            @Override
                            public void onStart() {
                                super.onStart();
                                LogUtil.d(TAG, "上传开始");
                            }

                            @Override
                            public void onSuccess(String response) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    // The HTTP call can complete while the server still rejects
                                    // the file; only result SUCCESS in the JSON body is logged as
                                    // uploaded.
                                    if ("SUCCESS".equals(jsonObject.optString("result"))) {
                                        LogUtil.d(TAG, "上传成功：" + response);
                                    } else {
                                        LogUtil.d(TAG, "上传失败：" + response);
                                    }
                                } catch (JSONException e) {
                                    LogUtil.d(TAG, "上传失败：" + e.getLocalizedMessage());
                                }
                            }

                            @Override
                            public void onFailed(int errorCode, String errorMessage) {
                                LogUtil.e(TAG, "上传失败：" + errorMessage);
                            }

                            @Override
                            public void onFinish() {
                                super.onFinish();
                                LogUtil.d(TAG, "上传完成");
                                if (outputZipFile.exists()) {
                                    boolean delete = outputZipFile.delete();
                                    LogUtil.d(TAG, "上传完成，删除日志压缩文件：" + delete);
                                }
                            }
                        });
            }
        });
    }

    @Override
    public void onCallMessage(CallMessage callMessage) {
        //保存终端已加入的会议标识
        switch (callMessage.getOperator()) {
            // Only joinconf and joinemcu2sip set the joined conference; other operators leave
            // joinedConfId as it is. onConfMessage compares incoming messages against it.
            case "joinconf":
            case "joinemcu2sip":
                joinedConfId = callMessage.getConfId();
                break;
        }
    }

    @Override
    public void onSubscribeMessage(SubscribeMessage message) {
        // Conference subscriptions first update the notify list and may raise a start
        // notification; every message of any type is then posted sticky.
        LogUtil.d(TAG, "分发SubscribeMessage");

        // The add runs before the notify step. A message with status 0 only records the id, and
        // one with status 1 only notifies.
        if ("conf".equals(message.getType())) {
            //添加到通知缓存列表
            add2NotifyList(message);
            //发送通知
            sendMeetingStartNotify(message);
        }

        EventBus.getDefault().postSticky(message);
    }

    @Override
    public void onLiveOperator(LiveOperator liveOperator) {
        // Relayed unchanged as a sticky event, so a screen opened later still gets the last one;
        // onLiveMessage below does the same.
        EventBus.getDefault().postSticky(liveOperator);
    }

    @Override
    public void onLiveMessage(LiveMessage liveMessage) {
        EventBus.getDefault().postSticky(liveMessage);
    }

    private void add2NotifyList(SubscribeMessage message) {
        // A null message or a non-ConfInfo payload is ignored. Only status 0 with a non-empty id
        // is recorded, and the set keeps a single entry for a repeated id.
        if (message != null && message.getInfo() instanceof ConfInfo) {
            ConfInfo confInfo = (ConfInfo) message.getInfo();
            if (confInfo.getStatus() == 0 && !TextUtils.isEmpty(confInfo.getId())) {
                notifyConfList.add(confInfo.getId());
            }
        }
    }

    private boolean containInNotifyList(String confId) {
        // Linear scan with TextUtils.equals. add2NotifyList never stores null or empty ids, so a
        // null confId finds nothing.
        for (String s : notifyConfList) {
            if (TextUtils.equals(s, confId)) return true;
        }
        return false;
    }

    private void removeFromNotifyList(String confId) {
        // Removes every entry equal to confId through the iterator, which avoids
        // ConcurrentModificationException while looping. Stored entries are never null, so calling
        // equals on them cannot throw.
        Iterator<String> iterator = notifyConfList.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().equals(confId)) {
                iterator.remove();
            }
        }
    }

    @Override
    public void onVersionMessage(UpdateInfo versionMessage) {
        // Version messages without data are dropped; the rest are posted sticky.
        if (versionMessage == null || versionMessage.getData() == null) return;
        EventBus.getDefault().postSticky(versionMessage);
    }

    @Override
    public void onConfMessage(ConfMessage message) {
        //聊天、入会、录制错误消息除外
        if ("conf.sendtxt".equalsIgnoreCase(message.getMsgKey())
                || "conf.join".equalsIgnoreCase(message.getMsgKey())
                || "record.error".equalsIgnoreCase(message.getMsgKey())) {
            return;
        }

        //不在会议中
        if (!EcmClient.instance().isInMeeting()) return;

        //不是已加入的会议
        if (!TextUtils.equals(joinedConfId, message.getConfId())) return;

        showMessageToast(message);
    }

    private void login(String terminalName, String authUser, String authPwd) {
        //获取位置后登录
        LocationUtil.startLocation(this, new LocationUtil.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                String address = LocationUtil.getAddress(MeetingService.this, location);
                SpfUtils.putString("user_location", address);
                LogUtil.d(TAG, "位置：" + address);
                LocationUtil.stopLocation();
                EcmClient.instance().login(Config.getEcmUrl(), terminalName, authUser, authPwd, address, UpdateUtil.getAppCode(MeetingService.this));
            }

            @Override
            public void locationPermissionDenied() {
                LogUtil.e(TAG, "位置权限被拒绝");
                LocationUtil.stopLocation();
                EcmClient.instance().login(Config.getEcmUrl(), terminalName, authUser, authPwd, "", UpdateUtil.getAppCode(MeetingService.this));
            }
        });
    }

    /**
     * Fetches the VMS host from the ECM server, caches it as sp_vms_host, then loads the username
     * hint from that host. Failures are ignored, so any host cached earlier stays in place.
     */
    private void queryVmsServer() {
        AsyncHttpUtil.get().url(Config.getEcmUrl() + "/ecm/terminal/vms")
                .build()
                .request(new StringRequestCallable() {

                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject obj = new JSONObject(response);
                            String vmsUrl = obj.optString("domain");
                            SpfUtils.putString("sp_vms_host", vmsUrl);
                            queryUsernameInputHints(vmsUrl);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                    }
                });
    }

    /**
     * Stores the message of the CONFCONFIG/nickname_title dictionary entry as
     * username_input_hints. The host is the one passed in, not Config.getVmsUrl.
     */
    private void queryUsernameInputHints(String vmsUrl) {
        AsyncHttpUtil.get()
                .url(vmsUrl + "/admin/dict/getDictName/CONFCONFIG/nickname_title")
                .responseInterceptor(new GsonResponseInterceptor<>())
                .responseType(new TypeToken<Result>() {
                }.getType())
                .build()
                .request(new JsonRequestCallable<Result>() {

                    @Override
                    public void onSuccess(Result responseBody) {
                        SpfUtils.putString("username_input_hints", responseBody.getMessage());
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        LogUtil.e(TAG, errorMsg);
                    }
                });
    }

    /**
     * Splits the login's ICE list into STUN and TURN entries. An entry lacking a username or a
     * credential becomes {url: stun:domain}; one with both becomes {url: turn:domain, username,
     * password}. Two entries, one with credentials, give one element in each array. A null or
     * empty list writes nothing, so servers stored earlier remain.
     */
    private void saveICEServers(List<LoginResponse.Ice> iceServers) {
        if (iceServers != null && iceServers.size() > 0) {
            JSONArray stunServers = new JSONArray();
            JSONArray turnServers = new JSONArray();
            for (LoginResponse.Ice ice : iceServers) {
                try {
                    if (TextUtils.isEmpty(ice.getUsername()) || TextUtils.isEmpty(ice.getCredential())) {
                        JSONObject obj = new JSONObject();
                        obj.put("url", "stun:" + ice.getDomain());
                        stunServers.put(obj);
                    } else {
                        JSONObject obj = new JSONObject();
                        obj.put("url", "turn:" + ice.getDomain());
                        obj.put("username", ice.getUsername());
                        obj.put("password", ice.getCredential());
                        turnServers.put(obj);
                    }
                } catch (JSONException e) {
                    // An entry that fails to serialise is skipped; the others are still stored.
                    e.printStackTrace();
                }
            }
            SpfUtils.putString("sp_stun_server", stunServers.toString());
            SpfUtils.putString("sp_turn_server", turnServers.toString());
        }
    }

    /**
     * Stores the EMCU domain and an auth value userId:password, with the password first decrypted
     * by CryptoUtil, then Base64-encoded. User u and password p store the Base64 of "u:p". Only
     * the user id is logged.
     */
    private void saveEmcuInfo(LoginResponse.EmcuInfo emcuInfo) {
        if (emcuInfo != null) {
            String auth = emcuInfo.getUserId() + ":" + CryptoUtil.decrypt(emcuInfo.getPassword());
            LogUtil.d(TAG, "emcu user=" + emcuInfo.getUserId());
            SpfUtils.putString("sp_emcu_auth", Base64Util.encode(auth.getBytes()));
            SpfUtils.putString("sp_emcu_url", emcuInfo.getDomain());
        }
    }

    private void saveEcmInfo(LoginResponse.EcmInfo ecmInfo) {
        if (ecmInfo != null) {
            SpfUtils.putString("sp_ecm_node_host", ecmInfo.getDomain());
        }
    }

    /**
     * rcxUrl is a JSON string with navi and file addresses, which are stored before the app key
     * request. When the key arrives, an imConfig message with the tokens, both addresses, the key
     * and the VMS admin address is sent to the Flutter engine. All these values are read back from
     * SpfUtils, so the message carries whatever sp_vms_host holds at that moment.
     */
    private void saveIMInfo(String rcxUrl) {
        try {
            JSONObject json = new JSONObject(rcxUrl);
            String navi = json.optString("navi");
            String file = json.optString("file");
            SpfUtils.putString("rcx_navi_server", navi);
            SpfUtils.putString("rcx_file_server", file);
            getRcxAppKey(new FunCallback<String>() {
                @Override
                public void onSuccess(String appKey) {
                    SpfUtils.putString("rcx_app_key", appKey);
                    JSONObject json = new JSONObject();
                    try {
                        json.put("operation", "imConfig");
                        json.put("data", new JSONObject()
                                .put("imToken", SpfUtils.getString("im_token", ""))
                                .put("vmsToken", SpfUtils.getString("vms_token", ""))
                                .put("naviServer", SpfUtils.getString("rcx_navi_server", ""))
                                .put("fileServer", SpfUtils.getString("rcx_file_server", ""))
                                .put("appKey", SpfUtils.getString("rcx_app_key", ""))
                                .put("vmsAddress", SpfUtils.getString("sp_vms_host", "") + "/admin"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    FlutterEngineUtil.send(json.toString());
                }

                @Override
                public void onFailure(UlinkError error) {
                    LogUtil.e(TAG, "获取IM APP_KEY 失败：" + error.errorMessage);
                }
            });
        } catch (Exception e) {
            // A parse failure skips both the app key request and the Flutter message.
            LogUtil.e(TAG, "解析IM服务器地址失败：" + e.getLocalizedMessage());
        }
    }

    /**
     * Reads EMEETING_CONFIG/im_appKey from the VMS dictionary and hands its message to the
     * callback. Errors become a UlinkError carrying the error code and message.
     */
    private void getRcxAppKey(FunCallback<String> callback) {
        AsyncHttpUtil.get()
                .url(Config.getVmsUrl() + "/admin/dict/getDictName/EMEETING_CONFIG/im_appKey")
                .mainThread(true)
                .responseInterceptor(new GsonResponseInterceptor<>())
                .responseType(new TypeToken<Result>() {
                }.getType())
                .build()
                .request(new JsonRequestCallable<Result>() {

                    @Override
                    public void onSuccess(Result responseBody) {
                        callback.onSuccess(responseBody.getMessage());
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        callback.onFailure(new UlinkError(errorCode, errorMsg));
                    }
                });
    }

    private void connectMQ(String terminalName, String url, int port, String userid, String passWd) {
        if (TextUtils.isEmpty(url) || port <= 0) return;

        ConnectionFactory factory = new ConnectionFactory();
        factory.setAutomaticRecoveryEnabled(true);
        factory.setUsername(userid);
        factory.setPassword(CryptoUtil.decrypt(passWd));
        factory.setVirtualHost("/");
        factory.setHost(url.replace("wss://", ""));
        factory.setPort(port);

        // An open connection from an earlier login is aborted before the new one is made, so a
        // repeated login does not leave two consumers running.
        if (mqConn != null && mqConn.isOpen()) {
            mqConn.abort();
        }

        // Connecting blocks, so it runs on a single-thread executor. Calling shutdown right after
        // execute lets the queued task finish and then ends the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                mqConn = factory.newConnection();
                Channel channel = mqConn.createChannel();
                channel.exchangeDeclare("ecmTopicExchangeJtapi", BuiltinExchangeType.TOPIC, true);
                // The queue name is per terminal. The flags make it durable, exclusive and
                // auto-delete, so it belongs to this connection and is removed when the connection
                // closes.
                AMQP.Queue.DeclareOk declareOk = channel.queueDeclare("ecm.terminalall." + terminalName,
                        true,
                        true,
                        true,
                        null);
                String queue = declareOk.getQueue();
                // In a topic binding, # matches zero or more words, so every routing key starting
                // with ecm.terminalall. is delivered, not only this terminal's.
                channel.queueBind(queue, "ecmTopicExchangeJtapi", "ecm.terminalall.#");
                // With autoAck true, messages count as handled on receipt. Each body is decoded as
                // UTF-8 JSON into TerminalStatus and posted as a plain, non-sticky event from the
                // consumer thread; bodies that do not parse are only logged.
                channel.basicConsume(queue, true, new DefaultConsumer(channel) {
                    @Override
                    public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
                        String message = new String(body, "UTF-8");
                        LogUtil.d(TAG, "Accept:" + envelope.getRoutingKey() + ":" + message);
                        TerminalStatus terminalStatus = JsonUtils.fromJson(message, TerminalStatus.class);
                        if (terminalStatus != null) {
                            EventBus.getDefault().post(terminalStatus);
                        }
                    }
                });
            } catch (IOException | TimeoutException e) {
                e.printStackTrace();
            }
        });
        executor.shutdown();
    }

    /**
     * Listens for the CONNECTIVITY_CHANGE broadcast through a NetworkReceiver built with this
     * service; onDestroy unregisters it.
     */
    private void registerNetworkReceiver() {
        networkReceiver = new NetworkReceiver(this);
        IntentFilter networkFilter = new IntentFilter();
        networkFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(networkReceiver, networkFilter);
    }

    private void unregisterNetworkReceiver() {
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
        }
    }

    /**
     * Asks the ECM server for agreements this device has not accepted, identified by the custom
     * device id. The dialog opens only when at least one returned agreement is active. The ids of
     * all returned agreements, active or not, are stored in agreement_ids first.
     */
    private void queryUndoAgreement() {
        //请求ECM对应账号/设备有没有未处理的协议与政策
        JSONObject params = new JSONObject();
        try {
            params.put("deviceString", DeviceUtil.generateUniqueDeviceIdCustom(this));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncHttpUtil.postJson()
                .url(Config.getEcmUrl() + "/ecm/agreement/getUnDoAgreement")
                .reqObj(params.toString())
                .mainThread(true)
                .responseInterceptor(new GsonResponseInterceptor<>())
                .responseType(new TypeToken<Result<List<Agreement>>>() {
                }.getType())
                .build()
                .request(new JsonRequestCallable<Result<List<Agreement>>>() {
                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        LogUtil.e(TAG, "获取协议与政策失败：" + errorMsg);
                    }

                    @Override
                    public void onSuccess(Result<List<Agreement>> responseInfo) {
                        // Null, missing or empty data means there is nothing to accept.
                        if (responseInfo == null || responseInfo.getData() == null || responseInfo.getData().size() <= 0)
                            return;
                        if (hasActiveAgreement(responseInfo.getData())) {
                            saveAgreementIds(responseInfo.getData());
                            showAgreementDialog(responseInfo.getData());
                        }
                    }
                });
    }

    /**
     * True when at least one agreement has isActive equal to 1; a null or empty list gives false.
     */
    private boolean hasActiveAgreement(List<Agreement> agreements) {
        if (agreements == null) return false;
        for (Agreement agreement : agreements) {
            if (agreement.getIsActive() == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Merges the returned ids, as strings, into the stored agreement_ids. The stored set is copied
     * into a new one rather than changed in place, and duplicates collapse.
     */
    private void saveAgreementIds(List<Agreement> agreements) {
        Set<String> agreementKeys = SpfUtils.getStringSet("agreement_ids");
        Set<String> newSet = new HashSet<>(agreementKeys);
        for (Agreement agreement : agreements) {
            if (!agreementKeys.contains(String.valueOf(agreement.getId()))) {
                newSet.add(String.valueOf(agreement.getId()));
            }
        }
        SpfUtils.putStringSet("agreement_ids", newSet);
    }

    /**
     * Shows the update dialog only when UpdateUtil.needUpdate says the server version code calls
     * for it; otherwise, or when there is no data, it moves on to the agreement check. The dialog
     * is a DialogActivity started with a layout and an event key. The listener added here under
     * the same key holds the dialog's lifecycle and button handling.
     */
    public void showUpdateDialog(Context context, UpdateInfo updateInfo) {
        if (updateInfo == null || updateInfo.getData() == null) {
            queryUndoAgreement();
            return;
        }
        Long versionCode = updateInfo.getData().getCode();
        LogUtil.d(TAG, "检测升级：当前版本=" + UpdateUtil.getAppCode(context) + ", 服务器版本=" + versionCode);
        if (!UpdateUtil.needUpdate(context, versionCode)) {
            queryUndoAgreement();
            return;
        }
        // The key matches the dialog_event_key extra set on the intent below.
        DialogActivity.addListener("UpdateDialog", new DialogActivity.DialogListenerImpl() {
            AppDownloadManager mDownloadManager;
            LinearLayout llDownload;
            ProgressBar pbDownload;
            TextView tvUpdateVersion;
            WebView wvChangeLog;

            @Override
            public void onDialogCreate(DialogActivity acitivity) {
                super.onDialogCreate(acitivity);
                // The view fields are filled here and used later by onYesClick; the download
                // manager is built with this dialog activity.
                mDownloadManager = new AppDownloadManager(acitivity);
                tvUpdateVersion = acitivity.getContentView().findViewById(R.id.tv_update_version);
                wvChangeLog = acitivity.getContentView().findViewById(R.id.tv_changelog);
                llDownload = acitivity.getContentView().findViewById(R.id.ll_download);
                pbDownload = acitivity.getContentView().findViewById(R.id.pb_download);
                String updateVersion = acitivity.getString(R.string.version) + updateInfo.getData().getVersion() + "\n" + acitivity.getString(R.string.update_log) + "\n";
                tvUpdateVersion.setText(updateVersion);
                List<String> changeLog = updateInfo.getData().getString();
                // Change-log lines are joined as HTML, with <br> after every line when there is
                // more than one: [a, b] gives a<br>b<br>, while a single line is shown as is.
                // JavaScript and zoom are turned off for this WebView.
                if (changeLog != null && changeLog.size() > 0) {
                    WebSettings webSettings = wvChangeLog.getSettings();
                    webSettings.setJavaScriptEnabled(false);
                    webSettings.setSupportZoom(false);
                    webSettings.setBuiltInZoomControls(false);
                    webSettings.setDisplayZoomControls(false);
                    StringBuilder builder = new StringBuilder();
                    for (String s : changeLog) {
                        builder.append(s);
                        if (changeLog.size() > 1) {
                            builder.append("<br>");
                        }
                    }
                    wvChangeLog.loadDataWithBaseURL(null, builder.toString(), "text/html", "utf-8", null);
                }
            }

            @Override
            public void onYesClick(View view, DialogActivity acitivity) {
                super.onYesClick(view, acitivity);
                // The buttons and texts give way to the progress area before the download starts.
                acitivity.hideBottomButton();
                wvChangeLog.setVisibility(View.GONE);
                tvUpdateVersion.setVisibility(View.GONE);
                llDownload.setVisibility(View.VISIBLE);
                mDownloadManager.setUpdateListener((downloadedSize, totalSize) -> {
                    // A zero total is ignored. Otherwise the percent is downloaded over total
                    // times 100, truncated: 512 of 2048 gives 25. When downloaded equals total,
                    // the dialog closes instead. The bar is updated through post, so this works
                    // even when the listener runs off the main thread.
                    if (totalSize == 0) return;
                    if (downloadedSize != totalSize) {
                        String current = "" + downloadedSize;
                        String total = "" + totalSize;
                        double currentNum = Double.parseDouble(current);
                        double totalNum = Double.parseDouble(total);
                        int percent = (int) ((currentNum / totalNum) * 100);
                        pbDownload.post(() -> pbDownload.setProgress(percent));
                    } else {
                        acitivity.finish();
                    }
                });
                // With no download URL the user gets a toast, and the dialog stays in its progress
                // state.
                if (TextUtils.isEmpty(updateInfo.getData().getDownload())) {
                    ToastUtil.toast(acitivity, "下载地址错误");
                    return;
                }
                UpdateUtil.downloadApk(updateInfo.getData().getDownload(), pbDownload, acitivity, mDownloadManager);
            }

            @Override
            public void onNoClick(View view, DialogActivity acitivity) {
                // Postponing closes the dialog and goes on to the agreement check, the same path
                // as when no update is needed.
                super.onNoClick(view, acitivity);
                acitivity.finish();
                queryUndoAgreement();
            }

            @Override
            public void onDialogResume(DialogActivity acitivity) {
                super.onDialogResume(acitivity);
                // The download manager is null until onDialogCreate has run, hence the checks here
                // and in onDialogPause.
                if (mDownloadManager != null) {
                    mDownloadManager.onResume();
                }
            }

            @Override
            public void onDialogPause(DialogActivity acitivit) {
                super.onDialogPause(acitivit);
                if (mDownloadManager != null) {
                    mDownloadManager.onPause();
                }
            }
        });
        // NEW_TASK is required because a service, not an activity, starts this activity.
        Intent intent = new Intent(context, DialogActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("dialog_title", context.getString(R.string.title_app_update));
        intent.putExtra("dialog_yes", context.getString(R.string.update_confirm));
        intent.putExtra("dialog_no", context.getString(R.string.update_remind_me));
        intent.putExtra("dialog_content", R.layout.dialog_app_update);
        // isupdate equal to 1 hides the postpone button, so the user can only choose to update.
        intent.putExtra("dialog_hide_no_button", updateInfo.getData().getIsupdate() == 1);
        intent.putExtra("dialog_event_key", "UpdateDialog");
        context.startActivity(intent);
    }

    /**
     * Builds a text that lists each active agreement as 《type》, separated by |, and puts it into
     * the agreementTemplate string. Each title becomes a coloured link that opens
     * AgreementDetailActivity with that agreement.
     */
    private void showAgreementDialog(List<Agreement> agreements) {
        LogUtil.d(TAG, "showAgreementDialog");
        DialogActivity.addListener("AgreementDialog", new DialogActivity.DialogListenerImpl() {
            @Override
            public void onDialogCreate(DialogActivity acitivity) {
                super.onDialogCreate(acitivity);
                View view = acitivity.getContentView();
                String template = getString(R.string.agreementTemplate);
                TextView tvContent = view.findViewById(R.id.tv_content);
                StringBuilder content = new StringBuilder();
                for (Agreement agreement : agreements) {
                    // Inactive agreements are skipped here and in the span loop below, so both
                    // loops cover the same titles in the same order.
                    if (agreement.getIsActive() == 0) continue;
                    if (content.length() > 0) content.append("|");
                    content.append("《");
                    content.append(agreement.getAgreementType());
                    content.append("》");
                }
                String contentStr = String.format(template, content.toString());
                SpannableStringBuilder builder = new SpannableStringBuilder(contentStr);
                // Span positions are counted by hand from just after the template's first space,
                // so the placeholder must follow that space and nothing before it may change
                // length when formatted. Each title spans its type length plus 2 for the brackets,
                // and the next starts 1 later to skip the |. Types of length 4 and 2 from start 5
                // give spans 5–11 and 12–16.
                int startIndex = template.indexOf(" ") + 1;
                for (Agreement agreement : agreements) {
                    if (agreement.getIsActive() == 0) continue;
                    ClickableSpan clickableSpan = new ClickableSpan() {

                        @Override
                        public void onClick(View widget) {
                            Intent intent = new Intent(acitivity, AgreementDetailActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("AGREEMENT", agreement);
                            startActivity(intent);
                        }
                    };
                    int endIndex = startIndex + 2 + agreement.getAgreementType().length();
                    builder.setSpan(clickableSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.setSpan(new ForegroundColorSpan(Color.parseColor("#3E90F1")), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    startIndex = endIndex + 1;
                }
                if (tvContent != null) {
                    //使协议链接可点击
                    tvContent.setMovementMethod(LinkMovementMethod.getInstance());
                    tvContent.setText(builder);
                }
            }

            @Override
            public void onYesClick(View view, DialogActivity acitivity) {
                super.onYesClick(view, acitivity);
                // Accepting posts the active ids; the dialog closes only when the server confirms.
                promiseAgreement(agreements, acitivity);
            }

            @Override
            public void onNoClick(View view, DialogActivity acitivity) {
                super.onNoClick(view, acitivity);
                // Refusing shows a toast and records do_device_agreement as false.
                ToastUtil.toast(acitivity, "需要获得您的同意才能继续使用", Gravity.CENTER, Toast.LENGTH_LONG);
                SpfUtils.putBoolean("do_device_agreement", false);
            }
        });

        Intent intent = new Intent(MeetingService.this, DialogActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("dialog_title", "协议与政策");
        intent.putExtra("dialog_yes", "同意");
        intent.putExtra("dialog_no", "拒绝");
        intent.putExtra("dialog_content", R.layout.layout_agreement_content);
        intent.putExtra("dialog_event_key", "AgreementDialog");
        startActivity(intent);
    }

    /**
     * Sends the ids of active agreements together with the operating system and the device id. On
     * start, a loading dialog is shown under the promiseAgreement tag. Success stores
     * do_device_agreement as true and closes the dialog; failure shows the server message and
     * leaves the dialog open.
     */
    private void promiseAgreement(List<Agreement> agreements, DialogActivity acitivity) {
        JSONArray promiseIds = new JSONArray();
        for (Agreement agreement : agreements) {
            if (agreement.getIsActive() == 1) promiseIds.put(agreement.getId());
        }
        //提交已同意的协议与政策
        JSONObject params = new JSONObject();
        try {
            params.put("promiseIds", promiseIds);
            params.put("operateSystem", "ANDROID");
            params.put("deviceString", DeviceUtil.generateUniqueDeviceIdCustom(this));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncHttpUtil.postJson()
                .url(Config.getEcmUrl() + "/ecm/agreement/promiseAgreement")
                .tag("promiseAgreement")
                .reqObj(params.toString())
                .mainThread(true)
                .responseInterceptor(new GsonResponseInterceptor<>())
                .responseClazz(Result.class)
                .build()
                .request(new JsonRequestCallable<Result>() {

                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        LoadingProgressDialog.stopLoading();
                        ToastUtil.toast(acitivity, errorMsg);
                    }

                    @Override
                    public void onSuccess(Result responseInfo) {
                        SpfUtils.putBoolean("do_device_agreement", true);
                        LoadingProgressDialog.stopLoading();
                        acitivity.close();
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        LoadingProgressDialog.showLoading(acitivity, "提交中", "promiseAgreement");
                    }
                });
    }

    /**
     * Single-button dialog with the cancel button hidden. Confirming starts LoginActivity with
     * NEW_TASK and CLEAR_TASK, so the existing back stack is discarded.
     */
    private void showReLoginDialog() {
        DialogActivity.addListener("ReloginDialog", new DialogActivity.DialogListenerImpl() {
            @Override
            public void onDialogCreate(DialogActivity acitivity) {
                super.onDialogCreate(acitivity);
            }

            @Override
            public void onYesClick(View view, DialogActivity acitivity) {
                super.onYesClick(view, acitivity);
                Intent intent = new Intent(acitivity, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                acitivity.close();
            }
        });

        Intent intent = new Intent(MeetingService.this, DialogActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("dialog_title", getString(R.string.prompt));
        intent.putExtra("dialog_yes", getString(R.string.dialog_confirm));
        intent.putExtra("dialog_no", getString(R.string.dialog_cancel));
        intent.putExtra("dialog_content", getString(R.string.login_invalid));
        intent.putExtra("dialog_hide_no_button", true);
        intent.putExtra("dialog_event_key", "ReloginDialog");
        startActivity(intent);
    }

    /**
     * Notifies only for status 1 when the id was seen earlier with status 0. The id is removed
     * first, so one conference yields at most one notification until it is recorded again. Start
     * and end times are formatted as HH:mm through TimeUtil.
     */
    private void sendMeetingStartNotify(SubscribeMessage message) {
        if (message != null && message.getInfo() instanceof ConfInfo) {
            ConfInfo confInfo = (ConfInfo) message.getInfo();
            if (confInfo.getStatus() == 1 && containInNotifyList(confInfo.getId())) {
                removeFromNotifyList(confInfo.getId());
                String content = "预约人：" + confInfo.getBookingUserName();
                content += "\n时间：" + TimeUtil.unixTimestamp2BeijingTime(confInfo.getStartTime(), "HH:mm") + " - "
                        + TimeUtil.unixTimestamp2BeijingTime(confInfo.getEndTime(), "HH:mm");
                // The conference number doubles as the PendingIntent request code; a number that
                // does not parse gives 0.
                sendHeadUpNotify(NumberUtil.parseInt(confInfo.getConfNum(), 0), confInfo.getDescription(), content, confInfo);
            }
        }
    }

    /**
     * Distinct request codes keep one PendingIntent per conference; with FLAG_UPDATE_CURRENT, an
     * equal code reuses the PendingIntent and overwrites its extras. The intent gives
     * ConfInfoActivity the ConfInfo plus its number, id and pin.
     */
    private void sendHeadUpNotify(int requestCode, String title, String content, ConfInfo confInfo) {
        String channelId = getString(R.string.new_notification);
        Intent intent = new Intent(this, ConfInfoActivity.class);
        intent.putExtra("ConfInfo", confInfo);
        intent.putExtra("ulink_meeting_number", confInfo.getConfNum());
        intent.putExtra("ulink_confid", confInfo.getId());
        intent.putExtra("ulink_meeting_passowrd", confInfo.getPin());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotifyUtil notifyUtil = new NotifyUtil(this, Constant.NOTIFICATION_ID_CONFERENCE_STARTED);
        notifyUtil.notifyNormalMultiline(pendingIntent, R.mipmap.ic_logo, channelId, title, content, true, true, false);
    }

    /**
     * On O and later, creates a low-importance channel and promotes the service to the foreground
     * with it; creating a channel that already exists does not change it. Below O the service runs
     * without a foreground notification.
     */
    private void sendNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel(Constant.NOTIFICATION_CHANNEL_ID_FOREGROUND_SERVICE,
                            "ULink Service", NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            Notification notification = new NotificationCompat.Builder(this, Constant.NOTIFICATION_CHANNEL_ID_FOREGROUND_SERVICE)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(R.mipmap.ic_logo)
                    .setContentTitle(getString(R.string.ulink_foreground_service))
                    .build();
            startForeground(Constant.NOTIFICATION_ID_SERVICE, notification);
        }
    }

    private void showMessageToast(ConfMessage confMessage) {
        handlerThread.post(() -> {
            // Four seconds or more gives LENGTH_LONG, anything less LENGTH_SHORT.
            int duration = confMessage.getDurationInSeconds() >= 4 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
            // Position top or bottom sets the gravity; middle, any other value and null all center
            // the toast.
            if (confMessage.getPosition() == null) {
                ToastUtil.toast(getApplicationContext(), confMessage.getMessage(), Gravity.CENTER, duration);
            } else {
                switch (confMessage.getPosition()) {
                    case "top":
                        ToastUtil.toast(getApplicationContext(), confMessage.getMessage(), Gravity.TOP, duration);
                        break;
                    case "middle":
                        ToastUtil.toast(getApplicationContext(), confMessage.getMessage(), Gravity.CENTER, duration);
                        break;
                    case "bottom":
                        ToastUtil.toast(getApplicationContext(), confMessage.getMessage(), Gravity.BOTTOM, duration);
                        break;
                    default:
                        ToastUtil.toast(getApplicationContext(), confMessage.getMessage(), Gravity.CENTER, duration);
                        break;
                }
            }
        });
    }

    private void handleUserKickout() {
        // The relogin dialog is shown whether UserUtil.logout succeeds or fails.
        UserUtil.logout(new FunCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                showReLoginDialog();
            }

            @Override
            public void onFailure(UlinkError error) {
                showReLoginDialog();
            }
        });
    }

    @Override
    public void onConnectionTypeChanged(NetworkChangeDetector.ConnectionType connectionType) {
        // Maps the connection type to a status number sent to Flutter as httpStatusChange: 2 for
        // any listed cellular generation, 1 for none, 3 for Wi-Fi and 0 for any other type.
        int status;
        switch (connectionType) {
            case CONNECTION_2G:
            case CONNECTION_3G:
            case CONNECTION_4G:
            case CONNECTION_5G:
                status = 2;
                break;
            case CONNECTION_NONE:
                status = 1;
                // The no-network toast is suppressed while a conference screen is resumed, judged
                // by comparing that activity's simple name.
                if (!ConferenceActivity.class.getSimpleName().equals(UlinkApplication.resumedActivityName) &&
                        !SFUMeetingActivity.class.getSimpleName().equals(UlinkApplication.resumedActivityName)) {
                    ToastUtil.toast(this, "当前网络不可用，请检查你的网络设置", Gravity.CENTER, Toast.LENGTH_LONG);
                }
                break;
            case CONNECTION_WIFI:
                status = 3;
                break;
            default:
                status = 0;
                break;
        }
        // status is assigned once on every branch, so the posted Runnable can capture it; the send
        // itself runs on the main thread.
        handlerThread.post(new Runnable() {
            @Override
            public void run() {
                try {
                    FlutterEngineUtil.send(new JSONObject()
                            .put("operation", "httpStatusChange")
                            .put("data", new JSONObject().put("status", status)).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
