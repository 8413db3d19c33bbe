/*
 * Maintains a Socket.IO signaling connection over TLS and turns its named server events into typed
 * model objects for an EcmSignalingChannelObserver. Raw "owt-message" payloads go instead to the
 * list of SignalingChannelObservers. The setters supply the terminal name and credentials that
 * connect() encodes into the handshake query, so they must be called before connecting. Event
 * listeners hand their work to a two-thread executor, and the connect handler starts a keep-alive
 * loop on that executor while the socket stays connected. Messages sent while disconnected are
 * queued in a shared cache, flushed after a reconnect and dropped on disconnect.
 */
package ecm;

import android.net.Uri;
import android.text.TextUtils;

import api.callback.EcmSignalingChannelObserver;
import api.model.UpdateInfo;

import com.mideto.base.json.JsonUtils;
import com.mideto.base.log.LogManager;

import ecm.model.CallMessage;
import ecm.model.ConfInfo;
import ecm.model.ConfMessage;
import ecm.model.LiveInfo;
import ecm.model.LiveMessage;
import ecm.model.LiveMessagePayload;
import ecm.model.LiveOperator;
import ecm.model.LotteryOperator;
import ecm.model.SubscribeAckMessage;
import ecm.model.SubscribeMessage;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.EngineIOException;

import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import owt.base.ActionCallback;
import owt.base.OwtError;

public class EcmSignalingChannel implements SignalingChannelInterface {
    private static final String TAG = "EcmSignalingChannelV2";
    private EcmSignalingChannelObserver observer;
    private String autUser;
    private String authPwd;
    private String ispName;
    private String terminalName;

    /**
     * With the limit at 0, the connect-error check below passes for any attempt count, so every
     * connect error reaches the observer when one is set.
     */
    private final int MAX_RECONNECT_ATTEMPTS = 0;
    /**
     * Reconnect attempt count at which the observer is told via onEcmAbort and the counter starts
     * over.
     */
    private final int RELOGIN_ATTEMPTS = 10;
    /**
     * Written from executor threads by the connect and reconnecting handlers, and reset to 0 on
     * each successful connect.
     */
    private int reconnectAttempts = MAX_RECONNECT_ATTEMPTS;
    /**
     * Has two threads; while connected the keep-alive loop holds one, so event handlers queue on
     * the other and run one after another during that time.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);

    /**
     * Each entry holds the "type", "message" and "ack" keys built in sendMessage; the
     * copy-on-write list lets flushCacheMessage remove entries while it iterates its snapshot.
     */
    private final List<Map<String, Object>> msgCaches = new CopyOnWriteArrayList<>();
    private Socket socketClient;// Socket客户端
    private SSLContext sslContext;// SSL安全套接字协议的上下文环境
    private HostnameVerifier hostnameVerifier;// 主机名验证
    private X509TrustManager trustManager;
    /**
     * Volatile because startKeepAlive sets it and the loop itself clears it on an executor thread.
     */
    private volatile boolean keepAliveThradRunning;


    public EcmSignalingChannel(String socketIOUri) {
        this.socketIOUri = socketIOUri;
        this.signalingChannelObservers = new ArrayList<>();
    }

    @Override
    public void addObserver(final SignalingChannelObserver observer) {
        signalingChannelObservers.add(observer);
    }

    @Override
    public void removeObserver(final SignalingChannelObserver observer) {
        signalingChannelObservers.remove(observer);
    }

    @Override
    public void clearMessageCache() {
        msgCaches.clear();
    }

    public void setObserver(EcmSignalingChannelObserver observer) {
        this.observer = observer;
    }

    public void setTerminalName(String terminalName) {
        this.terminalName = terminalName;
    }

    public void setAutUser(String autUser) {
        this.autUser = autUser;
    }

    public void setAuthPwd(String authPwd) {
        this.authPwd = authPwd;
    }

    public void setIspName(String ispName) {
        this.ispName = ispName;
    }

    @Override
    public void connect(final String token,final ActionCallback<String> callback) {
        // A channel that is already connected returns here without touching the socket or invoking
        // the callback.
        if (isConnected()) {
            LogManager.d(TAG, "重复连接，终止");
            return;
        }
        // Refreshes sslContext, trustManager and hostnameVerifier before they are handed to the
        // OkHttp builder below.
        setupINSECURESSLContext();
        StringBuilder query = new StringBuilder();// 查询条件

        // 查询条件加上终端名称、用户名、密码
        if (!TextUtils.isEmpty(terminalName)) {
            // Each non-empty value is URL-encoded and followed by "&", and token goes last without
            // one; for example terminalName "A b" plus token "t" gives
            // "terminalName=A%20b&token=t", while an empty token leaves a trailing "&".
            query.append("terminalName=").append(Uri.encode(terminalName)).append("&");
        }
        if (!TextUtils.isEmpty(autUser)) {
            query.append("authUser=").append(Uri.encode(autUser)).append("&");
        }
        if (!TextUtils.isEmpty(authPwd)) {
            query.append("authPwd=").append(Uri.encode(authPwd)).append("&");
        }
        if (!TextUtils.isEmpty(ispName)) {
            query.append("ispName=").append(Uri.encode(ispName)).append("&");
        }
        if (!TextUtils.isEmpty(token)) {
            query.append("token=").append(Uri.encode(token));
        }
        LogManager.d(TAG, "connect: " + socketIOUri);

        try {
            IO.Options options = new IO.Options();
            options.query = query.toString();// 查询条件
            options.forceNew = true;// 强制创建新连接
            options.reconnection = true;// 是否自动连接
            options.reconnectionDelay = 5000;// 延迟时间
            options.reconnectionAttempts = 0;// 重试次数
            options.transports = new String[]{"websocket", "xhr-polling", "jsonp-polling"};// WEBSOCKET连接
            options.secure = true;// 是否安全连接

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.hostnameVerifier(hostnameVerifier);
            // If TLS setup threw and either object is still null, no custom socket factory is set
            // and OkHttp uses its own default.
            if (sslContext != null && trustManager != null) {
                builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
            }
            OkHttpClient okHttpClient = builder.build();

            // The same client serves both the HTTP polling transports and the WebSocket transport.
            options.callFactory = okHttpClient;
            options.webSocketFactory = okHttpClient;

            // The old socket's listeners are removed before it is closed, so its late events
            // cannot reach this channel's shared state.
            if (socketClient != null) {
                socketClient.off();
                socketClient.close();
            }
            socketClient = IO.socket(socketIOUri, options);// 创建实例

            /* socket监听 */
            socketClient.on("connect", connectedCallback)// 连接成功
                    .on("connect_error", connectErrorCallback)// 连接错误
                    .on("reconnecting", reconnectingCallback)// 重连
                    .on("disconnect", disconnectCallback)// 断开连接
                    .on("connecting", connectingCallback)// 正在连接
                    .on("reconnect", reconnectedCallback)
                    .on("call-message", callMessageCallback)
                    .on("owt-message", owtMsgCallback)
                    .on("subscribe-message", subscribeMessageCallback)
                    .on("live-operate", liveOperatorCallback)
                    .on("live-message", liveMessageCallback)
                    .on("keepalive-msg", keepAliveCallback)
                    .on("version-message", versionMessageCallback)
                    .on("system-message", systemMessageCallback)
                    .on("conf-message", confMessageCallback);
            // Exceptions from starting the connection are only printed; connection failures arrive
            // later through the connect_error listener.
            try {
                socketClient.connect();// 去连接socket服务器
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (URISyntaxException e) {
            // Only a malformed socketIOUri is reported to the observer from here.
            if (observer != null) {
                observer.onConnectFailed(e.getMessage());
            }
        }
    }

    @Override
    public void disconnect() {
        // socketClient stays non-null afterwards, so later sendMessage calls are queued in the
        // cache rather than dropped.
        if (socketClient != null) {
            socketClient.disconnect();
        }
    }

    /**
     * Turns off automatic reconnection on the underlying manager without closing the current
     * socket.
     */
    public void forceStopReconnect(){
        if (socketClient != null){
            socketClient.io().reconnection(false);
        }
    }

    @Override
    public void sendMessage(final String type,final String message,final ActionCallback<Void> callback) {
        // Without a socket the message is dropped and the callback is never invoked.
        if (socketClient == null) {
            LogManager.e(TAG, "socketClient为NULL，发送消息失败");
            return;
        }

        // While disconnected, the message and its callback are queued for flushCacheMessage; the
        // callback fires only once the resend is acknowledged.
        if (!isConnected()) {
            LogManager.w(TAG, String.format("Socket(%s) 缓存发送消息{ %s: %s }", socketClient.id(), type, message));
            Map<String, Object> msgMap = new HashMap<>();
            msgMap.put("type", type);
            msgMap.put("message", message);
            msgMap.put("ack", callback);
            msgCaches.add(msgMap);
        } else {
            // A null message emits the event name alone, which is how the keep-alive loop sends.
            if (message != null) {
                LogManager.d(TAG, String.format("Socket(%s) 发送消息{ %s: %s }", socketClient.id(), type, message));
                socketClient.emit(type, message, (Ack) ack -> {
                    // The acknowledgement is judged only by whether its argument array is null;
                    // any non-null acknowledgement counts as success.
                    if (ack == null) {
                        LogManager.e(TAG, "sendMsg: Failed to send message.");
                        if (callback != null)
                            callback.onFailure(new OwtError("Failed to send message."));
                    } else {
                        if (callback != null)
                            callback.onSuccess(null);
                    }
                });
            } else {
                socketClient.emit(type, (Ack) ack -> {
                    if (ack == null) {
                        LogManager.e(TAG, "sendMsg: Failed to send message.");
                        if (callback != null)
                            callback.onFailure(new OwtError("Failed to send message."));
                    } else {
                        if (callback != null)
                            callback.onSuccess(null);
                    }
                });
            }
        }
    }

    // 发送缓存的消息
    private void flushCacheMessage() {
        // Each entry is removed before it is resent; if the socket is still down, sendMessage
        // appends it to the cache again, so it moves to the end instead of being lost.
        for (Map<String, Object> msg : msgCaches) {
            LogManager.d(TAG, "flushCacheMessage: " + (String) msg.get("type"));
            msgCaches.remove(msg);
            sendMessage((String) msg.get("type"), (String) msg.get("message"), (ActionCallback<Void>) msg.get("ack"));
        }
    }

    /**
     * Resets the reconnect counter and starts the keep-alive loop; the flag in startKeepAlive
     * keeps repeated connects from starting a second loop.
     */
    private final Emitter.Listener connectedCallback = args -> executor.execute(() -> {
        LogManager.d(TAG, String.format(Locale.ENGLISH, "Socket(%s) connected.", socketClient.id()));

        reconnectAttempts = 0;
        startKeepAlive();

        if (observer != null) {
            observer.onConnectSuccess();
        }
    });

    /**
     * Queued messages are resent before the observer is told, so sends made during the outage go
     * out first.
     */
    private final Emitter.Listener reconnectedCallback = args -> executor.execute(() -> {
        LogManager.d(TAG, String.format(Locale.ENGLISH, "Socket(%s) reconnected.", socketClient.id()));

        // 重连成功把消息缓存发送出去
        flushCacheMessage();

        // 设为常态
        if (observer != null) {
            observer.onReconnected();
        }
    });

    private final Emitter.Listener connectErrorCallback = args -> executor.execute(() -> {
        LogManager.d(TAG, String.format(Locale.ENGLISH, "Socket(%s) connect error.", socketClient.id()));
        // An EngineIOException cause passes its own message to the observer; any other cause is
        // reported with a generic reason.
        if (observer != null && reconnectAttempts >= MAX_RECONNECT_ATTEMPTS) {
            if (args[0] instanceof EngineIOException) {
                EngineIOException engineIOException = (EngineIOException) args[0];
                observer.onConnectFailed(engineIOException.getMessage());
                engineIOException.printStackTrace();
            } else {
                observer.onConnectFailed("未知原因");
            }
        }
    });

    private final Emitter.Listener connectingCallback = args -> executor.execute(() -> {
        LogManager.d(TAG, String.format(Locale.ENGLISH, "Socket(%s) connecting", socketClient.id()));
        if (observer != null) {
            observer.onConnecting();
        }
    });

    private final Emitter.Listener reconnectingCallback = args -> executor.execute(() -> {
        LogManager.d(TAG, String.format(Locale.ENGLISH, "Socket(%s) reconnecting(%d)", socketClient.id(), reconnectAttempts));
        // Example: attempt 1 calls onReconnecting, and attempts 2 to 9 only count; attempt 10
        // resets the counter to 0 and calls onEcmAbort, so the next attempt counts as 1 and calls
        // onReconnecting again. Without an observer the counter is not reset and climbs past 10.
        if (++reconnectAttempts == 1) {
            if (observer != null) {
                observer.onReconnecting();
            }
        }
        if (reconnectAttempts == RELOGIN_ATTEMPTS) {  // 重连10次之后
            if (observer != null) {
                reconnectAttempts = 0;
                observer.onEcmAbort();
            }
        }
    });

    private final Emitter.Listener reconnectFailedCallback = args -> executor.execute(() -> {
        LogManager.d(TAG, String.format(Locale.ENGLISH, "Socket(%s) reconnect failed", socketClient.id()));
        if (observer != null) {
            observer.onEcmAbort();
        }
    });

    private final Emitter.Listener disconnectCallback = args -> executor.execute(() -> {
        LogManager.d(TAG, String.format(Locale.ENGLISH, "Socket(%s) disconnect", socketClient.id()));
        if (observer != null) {
            observer.onDisconnected();
        }
        // Queued messages are dropped on disconnect, so only sends made after this point are
        // flushed on reconnect.
        msgCaches.clear();
    });

    private final Emitter.Listener callMessageCallback = args -> executor.execute(() -> {
        String msg = (String) args[0];
        LogManager.d(TAG, String.format(Locale.ENGLISH, "Socket(%s) 收到call-message: %s", socketClient.id(), msg));

        CallMessage callMessage;
        try {
            // The whole payload is parsed into CallMessage, and then confInfo is parsed
            // separately; optString returns a nested object as its JSON text.
            callMessage = JsonUtils.fromJson(msg, CallMessage.class);
            JSONObject msgObj = new JSONObject(msg);

            // Stays an empty ConfInfo when confInfo is missing, is not of type "conf", or has no
            // info object.
            ConfInfo confInfo = new ConfInfo();
            String jsonString = msgObj.optString("confInfo");
            if (!"".equals(jsonString)) {
                JSONObject confObject = new JSONObject(jsonString);
                String confinfoType = confObject.optString("type");
                if ("conf".equals(confinfoType)) {
                    JSONObject confinfoObject = confObject.optJSONObject("info");
                    if (confinfoObject != null) {
                        LogManager.d(TAG, String.format(Locale.ENGLISH, "call-message > info: %s", confinfoObject.toString()));
                        confInfo = JsonUtils.fromJson(confinfoObject.toString(), ConfInfo.class);
                    } else {
                        LogManager.e(TAG, "call-message > info: empty");
                    }
                } else {
                    LogManager.e(TAG, "call-message > confInfo type is not conf");
                }
            }
            callMessage.setConfInfo(confInfo);
            LogManager.d(TAG, String.format(Locale.ENGLISH, "处理操作：%s", callMessage.getOperator()));
            observer.onCallMessage(callMessage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    });

    private final Emitter.Listener versionMessageCallback = args -> executor.execute(() -> {
        // Only string payloads are turned into UpdateInfo; anything else is ignored.
        if (args != null && args[0] instanceof String) {
            UpdateInfo updateInfo = JsonUtils.fromJson((String) args[0], UpdateInfo.class);
            observer.onVersionMessage(updateInfo);
        }
    });

    private final Emitter.Listener systemMessageCallback = args -> executor.execute(() -> {
        if (args != null && args[0] instanceof String) {
            try {
                JSONObject jsonObject = new JSONObject((String) args[0]);
                String operator = jsonObject.optString("operator");
                // "close" asks for a terminal reset and "uploadLog" asks for a log upload covering
                // logDay days, with a default of 1; other operators are ignored.
                if ("close".equals(operator)) {
                    observer.onTerminalReset();
                } else if ("uploadLog".equals(operator)) {
                    int day = jsonObject.optInt("logDay", 1);
                    observer.onUploadLog(day);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    });

    /**
     * Runs on the socket's event thread, not the executor, and only logs the server's keep-alive
     * message.
     */
    private final Emitter.Listener keepAliveCallback = args -> LogManager.d(TAG, String.format(Locale.ENGLISH, "Socket(%s) keepalive-msg", socketClient.id()));

    private final Emitter.Listener owtMsgCallback = args -> executor.execute(() -> {
        // Unlike the other handlers, this payload arrives as a JSONObject rather than a string.
        JSONObject msgObj = (JSONObject) args[0];
        LogManager.d(TAG, String.format(Locale.ENGLISH, "Socket(%s) 收到owt-message: %s", socketClient.id(), msgObj.toString()));
        try {
            // A missing "from" or "data" throws before the first observer is called, so no
            // observer is notified.
            for (SignalingChannelObserver observer : this.signalingChannelObservers) {
                observer.onMessage(msgObj.getString("from"), msgObj.getString("data"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    });

    private final Emitter.Listener subscribeMessageCallback = args -> executor.execute(() -> {
        if (args != null && args.length > 0) {
            LogManager.d(TAG, String.format(Locale.ENGLISH, "Socket(%s) 收到subscribe-message: %s", socketClient.id(), args[0]));
            SubscribeMessage subscribeMessage = new SubscribeMessage();
            // If parsing fails, the message keeps whatever fields were already set, and the ack
            // below still goes out with that id.
            try {
                JSONObject jsonObject = new JSONObject((String) args[0]);
                subscribeMessage.setId(jsonObject.optString("id"));
                subscribeMessage.setType(jsonObject.optString("type"));
                // The info type follows the message type: "conf" gives ConfInfo, "live" gives
                // LiveInfo, and any other type leaves info unset.
                JSONObject infoObject = jsonObject.optJSONObject("info");
                if (infoObject != null) {
                    if ("conf".equals(subscribeMessage.getType())) {
                        subscribeMessage.setInfo(JsonUtils.fromJson(infoObject.toString(), ConfInfo.class));
                    } else if ("live".equals(subscribeMessage.getType())) {
                        subscribeMessage.setInfo(JsonUtils.fromJson(infoObject.toString(), LiveInfo.class));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The ack goes through sendMessage, so it is queued while the socket is down, and it
            // is sent before the observer is notified.
            SubscribeAckMessage subscribeAckMessage = new SubscribeAckMessage(subscribeMessage.getId(), "ack");
            sendMessage("subscribe-message", subscribeAckMessage.toString(), null);
            observer.onSubscribeMessage(subscribeMessage);
        }
    });

    private final Emitter.Listener liveOperatorCallback = args -> executor.execute(() -> {
        if (args != null && args.length > 0) {
            LiveOperator liveOperator = new LiveOperator();
            try {
                LogManager.d(TAG, String.format(Locale.ENGLISH, "Socket(%s) 收到live-operate: %s", socketClient.id(), args[0]));
                JSONObject jsonObject = new JSONObject((String) args[0]);
                String operate = jsonObject.optString("operate");
                liveOperator.setLive_id(jsonObject.optString("live_id"));

                // optString returns "" when operate is absent, which falls through to the default
                // case.
                switch (operate) {
                    case "live_info":
                        liveOperator.setOperate(LiveOperator.OperatorType.LIVE_INFO);
                        // Cases that read "data" get "" when it is absent; new JSONObject("") then
                        // throws, the catch only prints, and the observer still receives a
                        // LiveOperator with operate set but no data.
                        JSONObject infoObject = new JSONObject(jsonObject.optString("data")).optJSONObject("info");
                        liveOperator.setData(JsonUtils.fromJson(infoObject != null ? infoObject.toString() : "{}", LiveInfo.class));
                        break;
                    case "live_state":
                        liveOperator.setOperate(LiveOperator.OperatorType.LIVE_STATE);
                        break;
                    case "satisfaction_info":
                        liveOperator.setOperate(LiveOperator.OperatorType.SATISFACTION_IFNO);
                        JSONObject dataObject = new JSONObject(jsonObject.optString("data"));
                        liveOperator.setData(dataObject.optString("id"));
                        break;
                    case "confTalkEnable":
                        liveOperator.setOperate(LiveOperator.OperatorType.CONF_TALK_ENABLE);
                        JSONObject dataObject1 = new JSONObject(jsonObject.optString("data"));
                        liveOperator.setData(dataObject1.optBoolean("confTalkEnable"));
                        break;
                    case "cancel_image":
                        liveOperator.setOperate(LiveOperator.OperatorType.CANCEL_IMAGE);
                        JSONObject dataObject2 = new JSONObject(jsonObject.optString("data"));
                        liveOperator.setData(dataObject2.optJSONArray("images"));
                        break;
                    case "lottery_info":
                        liveOperator.setOperate(LiveOperator.OperatorType.LOTTERY_INFO);
                        liveOperator.setData(JsonUtils.fromJson(jsonObject.optString("data"), LotteryOperator.class));
                        break;
                    // Unknown operations return without notifying the observer.
                    default:
                        LogManager.w(TAG, "未处理live-operate格式");
                        return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            observer.onLiveOperator(liveOperator);
        }
    });

    private final Emitter.Listener liveMessageCallback = args -> executor.execute(() -> {
        if (args != null && args.length > 0) {
            LogManager.d(TAG, String.format(Locale.ENGLISH, "Socket(%s) 收到live-message: %s", socketClient.id(), args[0]));
            try {
                JSONObject message = new JSONObject(args[0].toString());
                LiveMessage liveMessage = new LiveMessage();
                liveMessage.setLiveId(message.optString("live_id"));
                liveMessage.setFromId(message.optString("from_id"));
                liveMessage.setFrom(message.optString("from"));
                liveMessage.setTo(message.optString("to"));

                // A string msg becomes a TEXT message, and a JSON object becomes an IMAGE message
                // parsed into LiveMessagePayload; a missing or other-typed msg is logged and not
                // delivered.
                Object msg = message.opt("msg");
                if (msg instanceof String) {
                    liveMessage.setMsg(msg.toString());
                    liveMessage.setMessageType(LiveMessage.MessageType.TEXT);
                    observer.onLiveMessage(liveMessage);
                } else if (msg instanceof JSONObject) {
                    LiveMessagePayload liveMessagePayload = JsonUtils.fromJson(msg.toString(), LiveMessagePayload.class);
                    liveMessage.setMsg(liveMessagePayload);
                    liveMessage.setMessageType(LiveMessage.MessageType.IMAGE);
                    observer.onLiveMessage(liveMessage);
                } else {
                    LogManager.e(TAG, "未知消息类型");
                }
            } catch (JSONException e) {
                LogManager.e(TAG, e.getLocalizedMessage());
            }
        }
    });

    private final Emitter.Listener confMessageCallback = args -> executor.execute(() -> {
        if (args != null && args.length > 0) {
            LogManager.d(TAG, String.format(Locale.ENGLISH, "Socket(%s) 收到conf-message: %s", socketClient.id(), args[0]));
            // The payload is cast to String and parsed directly into ConfMessage.
            ConfMessage confMessage = JsonUtils.fromJson((String) args[0], ConfMessage.class);
            observer.onConfMessage(confMessage);
        }
    });

    protected boolean isConnected() {
        // True only when a socket exists and reports itself connected; the keep-alive loop and
        // sendMessage both branch on this.
        return (socketClient != null && socketClient.connected());
    }

    /**
     * Server address handed to IO.socket in connect.
     */
    private final String socketIOUri;// 服务地址
    /**
     * Receivers of raw owt-message data, changed through addObserver and removeObserver.
     */
    private List<SignalingChannelObserver> signalingChannelObservers;// 观察者集合

    private void setupINSECURESSLContext() {
        // Uses the platform's default hostname verifier and, because the factory is initialised
        // with a null KeyStore, the platform's default trusted certificates.
        hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        // Use the platform's default trust manager to validate certificate chains
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            // The first X509TrustManager is kept because OkHttp needs it together with the socket
            // factory.
            for (TrustManager tm : trustManagers) {
                if (tm instanceof X509TrustManager) {
                    trustManager = (X509TrustManager) tm;
                    break;
                }
            }
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, null);
        } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: a connect at t=0 starts the loop, which emits keepalive-msg at 0, 10 and 20 s; once
     * isConnected turns false it exits within 10 s and clears the flag, so the next connect starts
     * a fresh loop.
     */
    private synchronized void startKeepAlive() {
        // The flag is set before the task is queued, so only one keep-alive loop runs at a time.
        if (!keepAliveThradRunning) {
            keepAliveThradRunning = true;
            LogManager.d(TAG, "startKeepAlive: 启动保活线程");
            executor.execute(() -> {
                keepAliveThradRunning = true;
                while (isConnected()) {
                    sendMessage("keepalive-msg", null, null);
                    try {
                        // An interruption is only printed, and the loop carries on while the
                        // socket stays connected.
                        Thread.sleep(10 * 1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                keepAliveThradRunning = false;
            });
        }
    }
}
