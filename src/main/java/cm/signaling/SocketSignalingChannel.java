package cm.signaling;

import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import cm.listener.FunCallback;
import cm.listener.SignalingChannelObserver;
import cm.model.RegisterResult;
import cm.model.UlinkError;
import cm.model.UrlWrapper;
import cm.utils.NumberUtil;

import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.JsonRequestCallable;
import com.mideto.base.http.callable.StringRequestCallable;
import com.mideto.base.http.interceptor.GsonResponseInterceptor;
import com.mideto.base.log.LogManager;
import com.mideto.base.util.CryptoUtil;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the signaling channel over Socket.IO after a two-step HTTP login. connect pulls
 * credentials from the URL query, fetches an isp name from the base server, registers the
 * terminal, then opens a Socket.IO connection to the domain that registration returns, passing
 * credentials and token as query parameters. A failure at any step reaches every observer through
 * onError. Socket events go through InternalCallback to the shared observer list, and the connect
 * event starts a keepalive loop on a single-thread executor that emits every 10 seconds while
 * connected. sendMessage only works once the socket reports connected.
 */
public class SocketSignalingChannel implements SignalingChannel {
    private static final String TAG = "SocketSignalingChannel";
    /**
     * Runs the keepalive loop; because it has one thread, queued loops run one after another
     * rather than in parallel.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Wait between Socket.IO reconnection attempts, in milliseconds (5000).
     */
    private static final long RECONNECTION_DELAY = 5 * 1000;
    private static final int MAX_RECONNECT_ATTEMPTS = 0;
    /**
     * Set from the getISP response before registration starts; it stays null until then, and it is
     * what getIsp returns.
     */
    protected String isp;
    /**
     * Shared by every callback in this class and iterated directly while notifying, so observers
     * must not add or remove observers from inside a callback.
     */
    protected List<SignalingChannelObserver> observers = new ArrayList<>();

    /**
     * Created in connectNode; null until registration succeeds, which is why isConnected and
     * disconnect check it.
     */
    private Socket socketClient;

    public SocketSignalingChannel() {
    }

    @Override
    public void connect(String url) {
        Uri uri = Uri.parse(url);

        String userName = uri.getQueryParameter("terminalName");
        String userPwd = uri.getQueryParameter("userPwd");
        String ecmUrl = getBaseUrl(uri);
        String domain = ecmUrl;
        // Name and password are encrypted only when decrypting them gives nothing, so a value that
        // is already encrypted in the URL is not encrypted twice.
        String terminalName = isRSAEncrypt(userName) ? userName : CryptoUtil.encrypt(userName);
        String userId = uri.getQueryParameter("userId");
        userPwd = isRSAEncrypt(userPwd) ? userPwd : CryptoUtil.encrypt(userPwd);
        String versionCode = uri.getQueryParameter("versionCode");
        String type = uri.getQueryParameter("type");
        String location = uri.getQueryParameter("location");

        // userPwd is reassigned above, so it is not effectively final and needs this copy before
        // the anonymous callbacks can capture it.
        final String finalUserName = terminalName;
        final String finalUserPwd = userPwd;
        getISP(ecmUrl, new FunCallback<String>() {
            @Override
            public void onSuccess(final String isp2) {
                // Stored before registration, so getIsp returns it even if a later step fails.
                SocketSignalingChannel.this.isp = isp2;
                preRegister(domain, finalUserName, isp2, type, versionCode, location, userId, finalUserPwd, new FunCallback<RegisterResult>() {
                    @Override
                    public void onSuccess(RegisterResult responseInfo) {
                        String token = responseInfo.getToken();
                        // The socket connects to the domain from the registration response, not to
                        // the base URL, and uses the terminal name from the response in place of
                        // the one that was sent.
                        String domain = responseInfo.getEcm_info().getDomain();
                        String xTerminalName = responseInfo.getTerminalInfo().getTerminalName();
                        // userId becomes the authUser query value and the encrypted password
                        // becomes authPwd.
                        connectNode(domain, xTerminalName, userId, finalUserPwd, isp2, token, new FunCallback<Void>() {
                            // Nothing to do here: connection success reaches observers later
                            // through the Socket.IO connect event.
                            @Override
                            public void onSuccess(Void result) {
                            }

                            @Override
                            public void onFailure(UlinkError error) {
                                // Errors from socket setup, either client or URI creation, are
                                // forwarded to all observers.
                                for (SignalingChannelObserver observer : observers)
                                    observer.onError(error);
                            }
                        });
                    }

                    @Override
                    public void onFailure(UlinkError error) {
                        for (SignalingChannelObserver observer : observers)
                            observer.onError(error);
                    }
                });
            }

            @Override
            public void onFailure(UlinkError error) {
                for (SignalingChannelObserver observer : observers)
                    observer.onError(error);
            }
        });
    }

    /**
     * Treats the value as already encrypted when CryptoUtil.decrypt gives a non-empty result; an
     * empty result marks it as plain text, which the caller then encrypts.
     */
    protected boolean isRSAEncrypt(String userName) {
        String content = CryptoUtil.decrypt(userName);
        return !TextUtils.isEmpty(content);
    }

    @Override
    public void disconnect() {
        // Does nothing before connectNode has created a socket.
        if (socketClient != null)
            socketClient.disconnect();
    }

    @Override
    public void sendMessage(String type, String msg, final FunCallback<String> callback) {
        // Fails at once with code -1 when there is no socket or it is not connected yet, so
        // messages sent during the login chain are not queued.
        if (!isConnected()) {
            if (null != callback) {
                callback.onFailure(new UlinkError(-1, "SocketIO未连接"));
            }
            return;
        }

        // The ack passes back the first reply argument if it is a String and an empty string
        // otherwise, so a JSON object reply is reported as empty. With a null callback the reply
        // is dropped.
        socketClient.emit(type, msg, new Ack() {
            @Override
            public void call(Object... args) {
                if (null == callback) return;

                if ((args.length > 0) && (args[0] instanceof String))
                    callback.onSuccess((String) args[0]);
                else
                    callback.onSuccess("");
            }
        });
    }

    @Override
    public void addObserver(SignalingChannelObserver observer) {
        LogManager.d(TAG, "addObserver: " + this);
        LogManager.d(TAG, "addObserver: " + observers.size());
        // Removing first keeps the list free of duplicates, compared by equals, and moves a
        // re-added observer to the end of the notification order.
        observers.remove(observer);
        observers.add(observer);
        LogManager.d(TAG, "addObserver: " + observers.size());
    }

    @Override
    public void removeObserver(SignalingChannelObserver observer) {
        observers.remove(observer);
        LogManager.d(TAG, "removeObserver: " + observers.size());
    }

    @Override
    public String getIsp() {
        return isp;
    }

    protected String getBaseUrl(Uri uri) {
        StringBuilder url = new StringBuilder();
        url.append(uri.getScheme());
        url.append("://");
        url.append(uri.getHost());
        if (uri.getPort() > 0) {
            url.append(":");
            url.append(uri.getPort());
        }
        return url.append(uri.getPath()).toString();
    }

    /**
     * Sends a GET to <baseUrl>/ecm/isp/getISP and succeeds only when the JSON code field is the
     * string "100", passing ispName on, or an empty string if that field is absent. Any other code
     * is turned into an int for the error, and a body that is not JSON fails with code -1.
     */
    public void getISP(String baseUrl, final FunCallback<String> callback) {
        AsyncHttpUtil.get()
                .url(UrlWrapper.assembly("%s/ecm/isp/getISP", baseUrl))
                .build()
                .request(new StringRequestCallable() {

                    @Override
                    public void onSuccess(String responseBody) {
                        try {
                            JSONObject jsonObject = new JSONObject(responseBody);

                            String code = jsonObject.optString("code");
                            String ispName = jsonObject.optString("ispName");
                            if ("100".equals(code))
                                callback.onSuccess(ispName);
                            else
                                callback.onFailure(new UlinkError(NumberUtil.parseInt(code), "获取ISP失败"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onFailure(new UlinkError(-1, e.getMessage()));
                        }
                    }

                    @Override
                    public void onFailed(int code, String message) {
                        callback.onFailure(new UlinkError(code, message));
                    }
                });
    }

    /**
     * Sends a login registration as a POST with every value in the query string and parses the
     * reply into RegisterResult. Only a result of "100" counts as success; otherwise the result is
     * parsed to an int code and the server's msg is passed on.
     */
    protected void preRegister(String url, String terminalName, String ispname, String type, String versionCode, String location, String userId, String userPwd, final FunCallback<RegisterResult> callback) {
        String url2 = UrlWrapper.assembly("%s/ecm/terminal/register?terminalName=%s&location=%s&operate=login&isp=%s&userId=%s&userPwd=%s&type=%s&versionCode=%s",
                url, terminalName, location, ispname, userId, userPwd, type, versionCode);

        AsyncHttpUtil.post()
                .url(url2)
                .responseClazz(RegisterResult.class)
                .responseInterceptor(new GsonResponseInterceptor<RegisterResult>())
                .build()
                .request(new JsonRequestCallable<RegisterResult>() {
                    @Override
                    public void onFailed(int code, String message) {
                        callback.onFailure(new UlinkError(code, message));
                    }

                    @Override
                    public void onSuccess(RegisterResult responseInfo) {
                        if ("100".equals(responseInfo.getResult()))
                            callback.onSuccess(responseInfo);
                        else
                            callback.onFailure(new UlinkError(NumberUtil.parseInt(responseInfo.getResult()), responseInfo.getMsg()));
                    }
                });
    }

    /**
     * Builds the Socket.IO options and client, registers the listeners, starts connecting, and
     * reports success as soon as connect has been called. The real connection outcome reaches
     * observers later through InternalCallback.
     */
    protected void connectNode(String ecmNodeUrl, String terminalName, String userName, String userPwd, String isp, String token, FunCallback<Void> callback) {
        IO.Options options = new IO.Options();

        // Each non-empty value adds name=value&, and the token comes last with no separator after
        // it. Only the password and token are URI-encoded. Example: terminalName t and isp x, with
        // no user, password or token, gives terminalName=t&ispName=x&.
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(terminalName)) {
            builder.append("terminalName=");
            builder.append(terminalName);
            builder.append("&");
        }

        if (!TextUtils.isEmpty(userName)) {
            builder.append("authUser=");
            builder.append(userName);
            builder.append("&");
        }

        if (!TextUtils.isEmpty(userPwd)) {
            builder.append("authPwd=");
            builder.append(Uri.encode(userPwd));
            builder.append("&");
        }

        if (!TextUtils.isEmpty(isp)) {
            builder.append("ispName=");
            builder.append(isp);
            builder.append("&");
        }

        if (!TextUtils.isEmpty(token)) {
            builder.append("token=");
            builder.append(Uri.encode(token));
        }

        options.query = builder.toString();
        options.forceNew = false;
        // Automatic reconnection stays on, waiting RECONNECTION_DELAY between tries; WebSocket is
        // tried before HTTP long polling.
        options.reconnection = true;
        options.reconnectionDelay = RECONNECTION_DELAY;
        options.reconnectionAttempts = MAX_RECONNECT_ATTEMPTS;
        options.transports = new String[]{"websocket", "polling"};
        options.secure = true;

        // Neither catch below returns: after reporting to callback.onFailure the method goes on,
        // and it connects only if socketClient is non-null.
        OkHttpClient client = null;
        try {
            client = createAllTrustHttpClient();
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            e.printStackTrace();
            callback.onFailure(new UlinkError(-1, e.getMessage()));
        }
        // The same OkHttpClient serves both the HTTP polling and the WebSocket transports.
        options.callFactory = client;
        options.webSocketFactory = client;

        try {
            socketClient = IO.socket(ecmNodeUrl, options);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            callback.onFailure(new UlinkError(-1, e.getMessage()));
        }

        // Lifecycle events and the server's named message events all go to InternalCallback, which
        // dispatches on the name given here. EVENT_RECONNECT, EVENT_CONNECT_TIMEOUT and the second
        // EVENT_RECONNECTING listener are built with EVENT_RECONNECT_ATTEMPT, so they trigger
        // onReconnect, and one EVENT_RECONNECTING triggers both onConnecting and onReconnect.
        if (socketClient != null) {
            socketClient.on(Socket.EVENT_CONNECT, new InternalCallback(Socket.EVENT_CONNECT))
                    .on(Socket.EVENT_CONNECT_ERROR, new InternalCallback(Socket.EVENT_CONNECT_ERROR))
                    .on(Socket.EVENT_RECONNECTING, new InternalCallback(Socket.EVENT_RECONNECTING))
                    .on(Socket.EVENT_DISCONNECT, new InternalCallback(Socket.EVENT_DISCONNECT))
                    .on(Socket.EVENT_CONNECTING, new InternalCallback(Socket.EVENT_CONNECTING))
                    .on(Socket.EVENT_RECONNECT, new InternalCallback(Socket.EVENT_RECONNECT_ATTEMPT))
                    .on(Socket.EVENT_RECONNECTING, new InternalCallback(Socket.EVENT_RECONNECT_ATTEMPT))
                    .on(Socket.EVENT_CONNECT_TIMEOUT, new InternalCallback(Socket.EVENT_RECONNECT_ATTEMPT))
                    .on(Socket.EVENT_RECONNECT_ATTEMPT, new InternalCallback(Socket.EVENT_RECONNECT_ATTEMPT))
                    .on("call-message", new InternalCallback("call-message"))
                    .on("owt-message", new InternalCallback("owt-message"))
                    .on("subscribe-message", new InternalCallback("subscribe-message"))
                    .on("live-operate", new InternalCallback("live-operate"))
                    .on("live-message", new InternalCallback("live-message"))
                    .on("keepalive-msg", new InternalCallback("keepalive-msg"))
                    .on("version-message", new InternalCallback("version-message"))//版本信息
                    .on("system-message", new InternalCallback("system-message"));//系统消息


            socketClient.connect();
            // Called right after the connection is requested, not when the socket reports that it
            // is connected.
            callback.onSuccess(null);
        }
    }

    /**
     * Socket.IO listener bound to one event name; call turns the arguments into a string and
     * notifies observers according to that name.
     */
    class InternalCallback implements Emitter.Listener {
        private String event;

        InternalCallback(String event) {
            this.event = event;
        }

        @Override
        public void call(Object... args) {
            LogManager.d(TAG, String.format(Locale.CHINESE, "收到消息(%s, %s)", this.event, findMessage(args)));

            switch (event) {
                case Socket.EVENT_CONNECT:
                    // The keepalive loop is started before observers hear onConnected.
                    startKeepAlive();
                    fireConnectCallbacks();
                    break;
                case "system-message":
                case "live-message":
                case "live-operate":
                case "owt-message":
                case "keepalive-msg":
                case "call-message":
                case "version-message":
                    // These server messages go to every observer's onMessage, with the event name
                    // as the type.
                    fireMessageCallbacks(event, findMessage(args));
                    break;
                case Socket.EVENT_DISCONNECT:
                    fireDisConnectCallbacks();
                    break;
                case Socket.EVENT_CONNECT_ERROR:
                case Socket.EVENT_RECONNECT_ERROR:
                    // Connection errors reach observers with code 0 and the error text from
                    // findMessage.
                    fireConnectErrorCallbacks(0, findMessage(args));
                    break;
                case Socket.EVENT_CONNECTING:
                case Socket.EVENT_RECONNECTING:
                    fireConnectingCallbacks();
                    break;
                case Socket.EVENT_RECONNECT_ATTEMPT:
                    fireReconnectCallbacks();
                    break;
                case "subscribe-message":
                    // Subscribe messages are acknowledged to the server first and then forwarded
                    // to observers like the other messages.
                    subscribeAck(findMessage(args));
                    fireMessageCallbacks(event, findMessage(args));
                    break;
            }
        }

        /**
         * Converts only the first argument: a JSONObject becomes its JSON text, a String is
         * returned as is, and an Exception gives its message, which may be null. Other types are
         * logged and, like null or empty arguments, give an empty string.
         */
        private String findMessage(Object[] args) {
            if ((args != null) && (args.length > 0)) {
                if (args[0] instanceof JSONObject)
                    return ((JSONObject) args[0]).toString();
                else if (args[0] instanceof String)
                    return (String) args[0];
                else if (args[0] instanceof Exception)
                    return ((Exception) args[0]).getMessage();
                else
                    LogManager.d(TAG, "未知数据格式：" + args[0].getClass().getName());
            }

            return "";
        }

        /**
         * Replies with {"id": <incoming id or empty>, "type": "ack"} on the same event and with no
         * callback. If the socket is not connected the reply is dropped; a message that is not
         * JSON is only printed.
         */
        private void subscribeAck(String message) {
            try {
                JSONObject jsonObject = new JSONObject(message);
                JSONObject pong = new JSONObject();
                pong.put("id", jsonObject.optString("id"));
                pong.put("type", "ack");
                sendMessage("subscribe-message", pong.toString(), null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Each fire method walks the shared observer list in insertion order, on the thread that
         * invoked this listener.
         */
        private void fireConnectCallbacks() {
            LogManager.d(TAG, "fireConnectCallbacks: " + observers.size());
            for (SignalingChannelObserver observer : observers) {
                observer.onConnected();
            }
        }

        private void fireDisConnectCallbacks() {
            for (SignalingChannelObserver observer : observers)
                observer.onDisconnected();
        }

        /**
         * Wraps the code and message in one UlinkError, and every observer receives that same
         * object.
         */
        private void fireConnectErrorCallbacks(int code, String message) {
            UlinkError error = new UlinkError(code, message);
            for (SignalingChannelObserver observer : observers)
                observer.onError(error);
        }

        private void fireConnectingCallbacks() {
            for (SignalingChannelObserver observer : observers) {
                observer.onConnecting();
            }
        }

        private void fireMessageCallbacks(String type, String message) {
            for (SignalingChannelObserver observer : observers)
                observer.onMessage(type, message);
        }

        private void fireReconnectCallbacks() {
            for (SignalingChannelObserver observer : observers) {
                observer.onReconnect();
            }
        }
    }

    /**
     * Returns an OkHttpClient with the builder's default settings; nothing else is configured
     * here.
     */
    private OkHttpClient createAllTrustHttpClient() throws NoSuchAlgorithmException, KeyManagementException {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        return builder.build();
    }

    /**
     * True only when a socket exists and the Socket.IO client reports it connected.
     */
    private boolean isConnected() {
        return (socketClient != null) && socketClient.connected();
    }

    /**
     * Set by the keepalive task itself while its loop runs, so startKeepAlive does not start
     * another loop on a later connect event while the first one is still running.
     */
    private boolean keepAliveThradRunning;

    /**
     * Sends a keepalive-msg event every 10 seconds, with no payload and no callback, until
     * isConnected turns false. After a disconnect the flag is cleared, so the next connect event
     * starts a new loop.
     */
    private void startKeepAlive() {
        if (!keepAliveThradRunning) {
            LogManager.d(TAG, "startKeepAlive: 启动保活线程");
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    keepAliveThradRunning = true;
                    while (isConnected()) {
                        sendMessage("keepalive-msg", null, null);
                        SystemClock.sleep(10 * 1000);
                    }
                    keepAliveThradRunning = false;
                }
            });
        }
    }

    /**
     * Returns true for every URL, so it rejects nothing.
     */
    private boolean checkUrl(String url) {
        // TODO: 检查连接地址合法性
        return true;
    }
}
