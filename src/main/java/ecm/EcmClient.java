package ecm;

import android.text.TextUtils;

import api.callback.EcmSignalingChannelObserver;
import api.callback.SignalingListener;
import api.model.UpdateInfo;

import cm.listener.FunCallback;
import cm.model.RegisterResult;
import cm.model.UlinkError;
import cm.signaling.SocketSignalingChannel;

import com.mideto.base.json.JsonUtils;
import com.mideto.base.log.LogManager;
import com.mideto.base.util.CryptoUtil;

import ecm.model.CallMessage;
import ecm.model.ConfMessage;
import ecm.model.LiveMessage;
import ecm.model.LiveOperator;
import ecm.model.LoginResponse;
import ecm.model.SubscribeMessage;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

import owt.base.ActionCallback;
import owt.base.OwtError;

/**
 * The app's client of the ECM terminal manager, one per process. login registers the terminal over
 * HTTP (getISP, then /ecm/terminal/register) and reports the answer as onLoginResult; the caller then
 * hands over the socket channel (initSocket) and connects it with the register token. Channel events
 * go to every SignalingListener on the channel's own thread. The connection state, the conference
 * subscriptions (sent again after every connect) and the in-meeting flag are kept here.
 */
public class EcmClient implements EcmSignalingChannelObserver {
    private static final String TAG = "EcmClient";
    /** Terminal type of an Android device in the register call (as the ECM lists its terminals). */
    private static final String TERMINAL_TYPE = "20";
    private static final EcmClient INSTANCE = new EcmClient();

    private enum State {DISCONNECTED, CONNECTING, CONNECTED}

    private final List<SignalingListener> listeners = new CopyOnWriteArrayList<>();
    private final Set<String> confSubscribes = new CopyOnWriteArraySet<>();
    private volatile State state = State.DISCONNECTED;
    private volatile EcmSignalingChannel channel;
    private volatile ActionCallback<String> connectCallback;
    private volatile boolean inMeeting;
    private volatile String terminalName = "";
    /** The makecall waiting for its answer, for cancel. */
    private volatile CallMessage pendingCall;
    /** The last login again, for when the channel gives up (onEcmAbort). */
    private volatile Runnable relogin;

    private EcmClient() {
    }

    public static EcmClient instance() {
        return INSTANCE;
    }

    public void addSignalingObserver(SignalingListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeObserver(SignalingListener listener) {
        listeners.remove(listener);
    }

    /**
     * Registers the terminal. A register answer, accepted ("100") or refused, reaches the listeners
     * as onLoginResult; an ECM that cannot be reached or gives no usable answer as onConnectFailed.
     */
    public void login(String ecmUrl, String terminalName, String authUser, String authPwd, String location, int versionCode) {
        relogin = () -> login(ecmUrl, terminalName, authUser, authPwd, location, versionCode);
        if (state == State.DISCONNECTED) {
            state = State.CONNECTING;
        }
        LogManager.d(TAG, "login: " + terminalName + " @ " + ecmUrl);
        new Registrar().register(ecmUrl, nn(terminalName), nn(authUser), nn(authPwd), nn(location), String.valueOf(versionCode),
                new FunCallback<RegisterResult>() {
                    @Override
                    public void onSuccess(RegisterResult result) {
                        if (result.getTerminalInfo() != null) {
                            EcmClient.this.terminalName = nn(result.getTerminalInfo().getTerminalName());
                        }
                        for (SignalingListener listener : listeners) {
                            listener.onLoginResult(result);
                        }
                    }

                    @Override
                    public void onFailure(UlinkError error) {
                        LogManager.e(TAG, "login failed: " + error);
                        if (state != State.CONNECTED) {
                            state = State.DISCONNECTED;
                        }
                        // Negative codes are the HTTP base's own (no connection, no parsable answer),
                        // 4xx/5xx are HTTP statuses; the ECM's refusals are its small result codes.
                        if (error.errorCode < 0 || error.errorCode >= 400) {
                            for (SignalingListener listener : listeners) {
                                listener.onConnectFailed(error.errorMessage);
                            }
                        } else {
                            LoginResponse refused = refusal(error);
                            for (SignalingListener listener : listeners) {
                                listener.onLoginResult(refused);
                            }
                        }
                    }
                });
    }

    private static LoginResponse refusal(UlinkError error) {
        JSONObject json = new JSONObject();
        try {
            json.put("result", String.valueOf(error.errorCode)).put("msg", error.errorMessage);
        } catch (JSONException e) {
            LogManager.e(TAG, e.getMessage());
        }
        return JsonUtils.fromJson(json.toString(), LoginResponse.class);
    }

    /**
     * Takes the channel this client works through; an earlier one is stopped and no longer heard.
     */
    public void initSocket(EcmSignalingChannel socket) {
        EcmSignalingChannel old = channel;
        if (old != null && old != socket) {
            old.setObserver(null);
            old.forceStopReconnect();
            old.disconnect();
        }
        channel = socket;
        if (socket != null) {
            socket.setObserver(this);
        }
    }

    /**
     * Connects the channel with the register token; callback (may be null) hears the first
     * connect or connect error.
     */
    public void connect(String token, ActionCallback<String> callback) {
        EcmSignalingChannel socket = channel;
        if (socket == null) {
            if (callback != null) {
                callback.onFailure(new OwtError("No ECM channel: login first"));
            }
            return;
        }
        connectCallback = callback;
        state = State.CONNECTING;
        socket.connect(token, null);
    }

    /**
     * Tells the ECM the terminal leaves and closes the channel. Listeners hear onDisconnected at
     * once when a connection was up or under way.
     */
    public void logout() {
        EcmSignalingChannel socket = channel;
        channel = null;
        boolean wasUp = state != State.DISCONNECTED;
        state = State.DISCONNECTED;
        inMeeting = false;
        pendingCall = null;
        if (socket != null) {
            socket.setObserver(null);
            CallMessage logout = new CallMessage("logout", "");
            logout.setTerminalName(terminalName);
            // Emitted before the close, so it is flushed ahead of the disconnect.
            socket.sendMessage("call-message", logout.toString(), null);
            socket.forceStopReconnect();
            socket.disconnect();
        }
        if (wasUp) {
            for (SignalingListener listener : listeners) {
                listener.onDisconnected();
            }
        }
    }

    public void forceStopReconnect() {
        EcmSignalingChannel socket = channel;
        if (socket != null) {
            socket.forceStopReconnect();
        }
    }

    /** Drops messages queued while offline (e.g. a makecall the user gave up on). */
    public void clearMessageCache() {
        EcmSignalingChannel socket = channel;
        if (socket != null) {
            socket.clearMessageCache();
        }
    }

    public boolean isConnected() {
        return state == State.CONNECTED;
    }

    /** Neither connected nor connecting (a connection that is being retried counts as connecting). */
    public boolean isDisconnected() {
        return state == State.DISCONNECTED;
    }

    public boolean isInMeeting() {
        return inMeeting;
    }

    public void notifyJoinConfSuccess() {
        inMeeting = true;
    }

    public void notifyLeaveConf() {
        inMeeting = false;
    }

    /**
     * Asks for the conference's changes as subscribe-messages; kept and sent again after a reconnect.
     * Sent every time: the ECM answers each with the conference as it is (a join by number waits for it).
     */
    public void addConfSubscribe(String confId) {
        if (!TextUtils.isEmpty(confId)) {
            confSubscribes.add(confId);
            if (isConnected()) {
                sendSubscribe(confId, "subscribe");
            }
        }
    }

    public void removeConfSubscribe(String confId) {
        if (!TextUtils.isEmpty(confId) && confSubscribes.remove(confId) && isConnected()) {
            sendSubscribe(confId, "unsubscribe");
        }
    }

    private void sendSubscribe(String confId, String operator) {
        JSONObject json = new JSONObject();
        try {
            json.put("operator", operator).put("type", "conf").put("confId", confId);
        } catch (JSONException e) {
            return;
        }
        sendMessage("subscribe-message", json.toString(), null);
    }

    /**
     * Asks the ECM to put this terminal into the conference; the answer comes as onCallMessage
     * (operator joinconf, msgCode 200, or an error code). The PIN travels as the call's dtmf.
     */
    public void makecall(String ecmNumber, String name, String confId, String password) {
        CallMessage call = new CallMessage("makecall", terminalName, ecmNumber, name, confId);
        call.setConfId(confId);
        call.setDtmf(nn(password));
        pendingCall = call;
        if (channel == null) {
            CallMessage refused = new CallMessage("makecall", confId);
            refused.setMsgCode("216");
            refused.setMsg("The calling terminal is not registered");
            onCallMessage(refused);
            return;
        }
        sendMessage("call-message", call.toString(), null);
    }

    /** Withdraws the makecall still waiting for its answer. */
    public void cancel() {
        CallMessage call = pendingCall;
        pendingCall = null;
        if (call != null && channel != null) {
            CallMessage cancel = new CallMessage("cancel", call.getConfId());
            cancel.setTerminalName(terminalName);
            cancel.setSeqId(call.getSeqId());
            sendMessage("call-message", cancel.toString(), null);
        }
    }

    public void sendMessage(String type, String message) {
        sendMessage(type, message, null);
    }

    public void sendMessage(String type, String message, ActionCallback<Void> callback) {
        EcmSignalingChannel socket = channel;
        if (socket == null) {
            if (callback != null) {
                callback.onFailure(new OwtError("ECM not connected"));
            }
            return;
        }
        socket.sendMessage(type, message, callback);
    }

    // ---- EcmSignalingChannelObserver: what the channel reports, handed on to the listeners ----

    @Override
    public void onConnecting() {
        if (state != State.CONNECTED) {
            state = State.CONNECTING;
        }
        for (SignalingListener listener : listeners) {
            listener.onConnecting();
        }
    }

    @Override
    public void onConnectFailed(String reason) {
        state = State.DISCONNECTED;
        ActionCallback<String> callback = connectCallback;
        connectCallback = null;
        if (callback != null) {
            callback.onFailure(new OwtError(reason));
        }
        for (SignalingListener listener : listeners) {
            listener.onConnectFailed(reason);
        }
    }

    @Override
    public void onConnectSuccess() {
        if (state == State.CONNECTED) {
            return;
        }
        state = State.CONNECTED;
        ActionCallback<String> callback = connectCallback;
        connectCallback = null;
        if (callback != null) {
            callback.onSuccess(terminalName);
        }
        for (String confId : confSubscribes) {
            sendSubscribe(confId, "subscribe");
        }
        for (SignalingListener listener : listeners) {
            listener.onConnectSuccess();
        }
    }

    @Override
    public void onDisconnected() {
        state = State.DISCONNECTED;
        for (SignalingListener listener : listeners) {
            listener.onDisconnected();
        }
    }

    @Override
    public void onReconnecting() {
        onConnecting();
    }

    @Override
    public void onReconnected() {
        onConnectSuccess();
    }

    /**
     * The channel kept failing to reconnect, e.g. because the ECM forgot the token: register again
     * with the last login, which hands a fresh token to whoever opens the channel.
     */
    @Override
    public void onEcmAbort() {
        LogManager.w(TAG, "ECM reconnect abandoned, logging in again");
        forceStopReconnect();
        state = State.DISCONNECTED;
        Runnable again = relogin;
        if (again != null) {
            again.run();
        }
    }

    @Override
    public void onTerminalReset() {
        for (SignalingListener listener : listeners) {
            listener.onTerminalReset();
        }
    }

    @Override
    public void onUploadLog(int duration) {
        for (SignalingListener listener : listeners) {
            listener.onUploadLog(duration);
        }
    }

    @Override
    public void onVersionMessage(UpdateInfo updateInfo) {
        for (SignalingListener listener : listeners) {
            listener.onVersionMessage(updateInfo);
        }
    }

    @Override
    public void onCallMessage(CallMessage callMessage) {
        CallMessage call = pendingCall;
        if (call != null && TextUtils.equals(call.getConfId(), callMessage.getConfId())) {
            pendingCall = null;
        }
        for (SignalingListener listener : listeners) {
            listener.onCallMessage(callMessage);
        }
    }

    @Override
    public void onConfMessage(ConfMessage confMessage) {
        for (SignalingListener listener : listeners) {
            listener.onConfMessage(confMessage);
        }
    }

    @Override
    public void onLiveMessage(LiveMessage liveMessage) {
        for (SignalingListener listener : listeners) {
            listener.onLiveMessage(liveMessage);
        }
    }

    @Override
    public void onLiveOperator(LiveOperator liveOperator) {
        for (SignalingListener listener : listeners) {
            listener.onLiveOperator(liveOperator);
        }
    }

    @Override
    public void onSubscribeMessage(SubscribeMessage subscribeMessage) {
        for (SignalingListener listener : listeners) {
            listener.onSubscribeMessage(subscribeMessage);
        }
    }

    private static String nn(String value) {
        return value == null ? "" : value;
    }

    /**
     * The register steps of SocketSignalingChannel (getISP, then preRegister, with its rule that a
     * name or password already encrypted is not encrypted again), without its socket.
     */
    private static class Registrar extends SocketSignalingChannel {
        void register(final String ecmUrl, String name, final String user, String pwd, final String location,
                      final String versionCode, final FunCallback<RegisterResult> callback) {
            final String encName = isRSAEncrypt(name) ? name : CryptoUtil.encrypt(name);
            final String encPwd = isRSAEncrypt(pwd) ? pwd : CryptoUtil.encrypt(pwd);
            getISP(ecmUrl, new FunCallback<String>() {
                @Override
                public void onSuccess(String ispName) {
                    preRegister(ecmUrl, encName, ispName, TERMINAL_TYPE, versionCode, location, user, encPwd, callback);
                }

                @Override
                public void onFailure(UlinkError error) {
                    callback.onFailure(error);
                }
            });
        }
    }
}
