/*
 * Registration runs as a chain of asynchronous steps: register looks up the room id over HTTP,
 * createToken posts for a join token, and join creates a ConferenceClient and joins with it. Each
 * step calls the next from its success callback, and any failure ends in failed, which sets ERROR
 * and reports to the caller's callback. The status, the client and the ConferenceInfo are shared
 * between these callbacks, the conference observer methods and the public getters, so they are
 * volatile, and readers copy the client or the info into a local before the null check. Once the
 * room is joined, incoming texts pass through onMessageReceived, which keeps only those from the
 * server or the CM. It stores call events per call id in pipelines and hands relayed signalling to
 * each registered MessageHandler. logout sets loggedOut before leaving, so an attempt still on its
 * HTTP steps stops at join and the later disconnect is reported as a logout.
 */
package cm.rtc;

import android.text.TextUtils;

import cm.CMConfig;
import cm.CallManager;
import cm.handler.MessageHandler;
import cm.listener.CallEventObserver;
import cm.listener.FunCallback;
import cm.listener.RegisterServerObserver;
import cm.model.UlinkError;
import cm.model.call.CallEvent;
import cm.model.call.OneCall;
import cm.model.call.PeerSdp;
import cm.model.call.RegisterStatus;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.builder.GetBuilder;
import com.mideto.base.http.callable.StringRequestCallable;
import com.mideto.base.log.LogManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

import owt.base.ActionCallback;
import owt.base.OwtError;
import owt.conference.ConferenceClient;
import owt.conference.ConferenceClientConfiguration;
import owt.conference.ConferenceInfo;
import owt.conference.Participant;
import owt.conference.RemoteStream;

/**
 * Registration of this terminal with the call manager (CM): it joins the EMCU room named by the CM
 * server name, where the CM is a participant of role "cm" and the server answers texts sent to
 * "system". Call events ({"event":"call-event","data":OneCall}) go to the call's CallPipeline, p2p
 * signalling relayed in them goes to the message handlers as PeerSdp, and room and connection
 * changes go to the RegisterServerObserver.
 */
public class Register implements ConferenceClient.ConferenceClientObserver {
    private static final String TAG = "CMServer-Register";
    /**
     * Sender name the server uses for its own texts; it and the CM's participant id are the only
     * senders onMessageReceived accepts.
     */
    private static final String SYSTEM = "system";
    /**
     * Role string that marks the CM participant; getCmId returns the first participant with it,
     * and getAllUsers leaves such participants out.
     */
    private static final String CM_ROLE = "cm";

    private final String emcuUrl;
    private final String userName;
    private final String userUri;
    private final String cmServerName;
    private final CallEventObserver callEventObserver;
    private final RegisterServerObserver serverObserver;
    /**
     * One CallPipeline per call id, created by handleCall on the first event of a call; this class
     * only adds entries, so a call's history stays reachable through getCallById.
     */
    private final Map<String, CallPipeline> pipelines = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so deliver can iterate while a handler is being added; addMessageHandler
     * keeps each handler at most once.
     */
    private final List<MessageHandler> messageHandlers = new CopyOnWriteArrayList<>();
    /**
     * The CallEvent deserializer decides what type getData returns, and onMessageReceived branches
     * on that type with instanceof.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(CallEvent.class, new CallEvent.CallEventDeserializer()).create();
    private volatile ConferenceClient client;
    private volatile ConferenceInfo conferenceInfo;
    /**
     * Starts DISCONNECTED. register sets CONNECTING, a joined room or a reconnect sets CONNECTED,
     * failed sets ERROR and a disconnect sets DISCONNECTED. sendMessage and isHasCM act only when
     * it is CONNECTED.
     */
    private volatile RegisterStatus status = RegisterStatus.DISCONNECTED;
    /**
     * Set by logout and cleared by register; join will not start while it is set, and
     * onServerDisconnected uses it to tell a logout (code 0) from a lost connection (code -1).
     */
    private volatile boolean loggedOut;

    public Register(String emcuUrl, String userName, String userUri, String cmServerName,
                    CallEventObserver callEventObserver, RegisterServerObserver serverObserver) {
        this.emcuUrl = emcuUrl;
        this.userName = userName;
        this.userUri = userUri;
        this.cmServerName = cmServerName;
        this.callEventObserver = callEventObserver;
        this.serverObserver = serverObserver;
    }

    /** Joins the CM room: its id by name, a join token, then the conference login. */
    public void register(final FunCallback<ConferenceInfo> callback) {
        // Cleared first, so that an earlier logout does not make this new attempt stop at join.
        loggedOut = false;
        status = RegisterStatus.CONNECTING;
        serverObserver.onServerConnecting();
        // The room is looked up by name: a server name of cm1 requests emcuUrl + /rooms/name:cm1,
        // and the answer's _id field is the room id.
        GetBuilder get = AsyncHttpUtil.get().url(emcuUrl + "/rooms/name:" + cmServerName);
        String auth = emcuAuth();
        // The header is sent only when the config gives credentials; with no config or empty
        // credentials the request goes out without it.
        if (!TextUtils.isEmpty(auth)) {
            get.addHeaderParam("Authorization", auth);
        }
        get.build().request(new StringRequestCallable() {
                    @Override
                    public void onSuccess(String response) {
                        String roomId = null;
                        try {
                            // optString gives an empty string when _id is absent, and a non-JSON
                            // answer leaves roomId null; both cases end in the 404 failure below.
                            roomId = new JSONObject(response).optString("_id");
                        } catch (JSONException e) {
                            LogManager.e(TAG, "room answer: " + e.getMessage());
                        }
                        if (TextUtils.isEmpty(roomId)) {
                            failed(callback, new UlinkError(404, "CM room not found: " + cmServerName));
                        } else {
                            createToken(roomId, callback);
                        }
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        failed(callback, new UlinkError(errorCode, errorMsg));
                    }
                });
    }

    /**
     * Posts the token request for the room, then passes the whole response text unchanged to join
     * as the token. The user object goes into the body as a JSON string, not as a nested object.
     */
    private void createToken(String roomId, final FunCallback<ConferenceInfo> callback) {
        JSONObject body = new JSONObject();
        try {
            // Both uri and number carry userUri.
            JSONObject user = new JSONObject().put("name", userName).put("uri", userUri).put("number", userUri)
                    .put("platform", "ANDROID");
            body.put("role", "presenter").put("room", roomId).put("user", user.toString())
                    .put("preference", new JSONObject().put("region", "shanghai"));
        } catch (JSONException e) {
            // A JSON error here fails the registration before any token request is sent.
            failed(callback, new UlinkError(e.getMessage()));
            return;
        }
        AsyncHttpUtil.postJson().url(emcuUrl + "/tokens").reqObj(body).build().request(new StringRequestCallable() {
                    @Override
                    public void onSuccess(String token) {
                        join(token, callback);
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        failed(callback, new UlinkError(errorCode, errorMsg));
                    }
                });
    }

    /**
     * Builds a new ConferenceClient for each attempt, registers this object as its observer and
     * publishes it in client before joining, so a logout during the join finds it.
     */
    private void join(String token, final FunCallback<ConferenceInfo> callback) {
        // A logout during the HTTP steps ends the attempt here with a failure instead of a join.
        if (loggedOut) {
            failed(callback, new UlinkError("logged out"));
            return;
        }
        CMConfig config = CallManager.getConfig();
        // With no config or no ICE server list, the client gets an empty list.
        List<PeerConnection.IceServer> iceServers = config != null && config.getIceServers() != null
                ? config.getIceServers() : new ArrayList<PeerConnection.IceServer>();
        ConferenceClient conferenceClient = new ConferenceClient(ConferenceClientConfiguration.builder()
                .setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier())
                .setSSLContext(AsyncHttpUtil.getHttpClient().getSSLContext())
                .setRTCConfiguration(new PeerConnection.RTCConfiguration(iceServers)).build());
        conferenceClient.addObserver(this);
        client = conferenceClient;
        conferenceClient.join(token, new ActionCallback<ConferenceInfo>() {
            @Override
            public void onSuccess(ConferenceInfo info) {
                conferenceInfo = info;
                // Participants already in the room are watched for leaving here; later arrivals
                // are watched in onParticipantJoined.
                for (Participant participant : info.getParticipants()) {
                    watchLeave(participant);
                }
                // conferenceInfo and status are set before the observers are told, so getUserId,
                // getCmId and isHasCM already answer from the joined room.
                status = RegisterStatus.CONNECTED;
                LogManager.d(TAG, "registered in " + cmServerName + " as " + getUserId() + ", CM " + getCmId());
                serverObserver.onServerConnected();
                callback.onSuccess(info);
            }

            @Override
            public void onFailure(OwtError error) {
                // Dropping the failed client makes sendMessage refuse and makes logout skip leave.
                client = null;
                failed(callback, new UlinkError(error.errorCode, error.errorMessage));
            }
        }, null);
    }

    /**
     * Common end of every failing step. It logs, sets ERROR and passes the error to the caller's
     * callback; serverObserver is not told.
     */
    private void failed(FunCallback<ConferenceInfo> callback, UlinkError error) {
        LogManager.e(TAG, "register failed: " + error);
        status = RegisterStatus.ERROR;
        callback.onFailure(error);
    }

    /** The EMCU credentials as SipP2PConnection sends them (base64 of user:password), or null. */
    private String emcuAuth() {
        CMConfig config = CallManager.getConfig();
        return config != null ? config.getEmcuAuth() : null;
    }

    /** Leaves the CM room; the observer hears onServerDisconnect once the room is left. */
    public void logout() {
        // loggedOut is set before leave, so the disconnect that follows is reported as a logout
        // with code 0.
        loggedOut = true;
        ConferenceClient conferenceClient = client;
        if (conferenceClient != null) {
            conferenceClient.leave();
        }
        // Only the pipelines' timeout timers are stopped; the pipelines stay in the map.
        for (CallPipeline pipeline : pipelines.values()) {
            pipeline.stopTimeoutTimer();
        }
    }

    public RegisterStatus getStatus() {
        return status;
    }

    public String getEmcuUrl() {
        return emcuUrl;
    }

    /** This terminal's participant id in the CM room, or null before registering. */
    public String getUserId() {
        ConferenceInfo info = conferenceInfo;
        Participant self = info != null ? info.self() : null;
        return self != null ? self.id : null;
    }

    /** The participant id of the CM in the room, or null when no CM is there. */
    public String getCmId() {
        ConferenceInfo info = conferenceInfo;
        if (info != null) {
            // If more than one participant has the cm role, the first in the room's list is
            // returned.
            for (Participant participant : info.getParticipants()) {
                if (CM_ROLE.equals(participant.role)) {
                    return participant.id;
                }
            }
        }
        return null;
    }

    public boolean isHasCM() {
        // True only while connected and while the room list holds a CM; a participant list left
        // over after a disconnect does not count, because status is checked first.
        return status == RegisterStatus.CONNECTED && getCmId() != null;
    }

    /** The other users registered in the room (neither this terminal nor the CM). */
    public List<Participant> getAllUsers() {
        List<Participant> users = new ArrayList<>();
        ConferenceInfo info = conferenceInfo;
        if (info != null) {
            String self = getUserId();
            for (Participant participant : info.getParticipants()) {
                // Excludes this terminal by id and the CM by role; for example, a room of self,
                // the CM and two phones returns the two phones.
                if (!participant.id.equals(self) && !CM_ROLE.equals(participant.role)) {
                    users.add(participant);
                }
            }
        }
        return users;
    }

    /** Sends text to a participant of the CM room ("system" for the CM server). */
    public void sendMessage(String message, String to, final FunCallback<Void> callback) {
        ConferenceClient conferenceClient = client;
        // Refused unless a client exists and the status is CONNECTED. The callback is optional, so
        // each use of it is null-checked.
        if (conferenceClient == null || status != RegisterStatus.CONNECTED) {
            if (callback != null) {
                callback.onFailure(new UlinkError("CM未连接"));
            }
            return;
        }
        conferenceClient.send(to, message, new ActionCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFailure(OwtError error) {
                if (callback != null) {
                    callback.onFailure(new UlinkError(error.errorCode, error.errorMessage));
                }
            }
        });
    }

    public void addMessageHandler(MessageHandler handler) {
        // contains uses equals, so a handler equal to one already added is skipped.
        if (handler != null && !messageHandlers.contains(handler)) {
            messageHandlers.add(handler);
        }
    }

    /** The pipeline of a call, or null when no event of that call has arrived. */
    public CallPipeline getCallPipeline(String callId) {
        return callId == null ? null : pipelines.get(callId);
    }

    /** The latest event of a call, or null for an unknown call. */
    public OneCall getCallById(String callId) {
        CallPipeline pipeline = getCallPipeline(callId);
        // An existing pipeline with an empty call queue also counts as unknown.
        if (pipeline == null || pipeline.getCallQueue().isEmpty()) {
            return null;
        }
        List<OneCall> queue = pipeline.getCallQueue();
        return queue.get(queue.size() - 1);
    }

    /**
     * Attaches a leave observer that reports the participant to serverObserver.onOthersLogout; it
     * is attached once, when the room is joined or when that participant joins.
     */
    private void watchLeave(final Participant participant) {
        participant.addObserver(new Participant.ParticipantObserver() {
            @Override
            public void onLeft() {
                serverObserver.onOthersLogout(participant);
            }
        });
    }

    // ---- ConferenceClientObserver ----

    @Override
    public void onStreamAdded(RemoteStream remoteStream) {
    }

    @Override
    public void onParticipantJoined(Participant participant) {
        watchLeave(participant);
        serverObserver.onOthersLogin(participant);
    }

    @Override
    public void onMessageReceived(String message, String from, String to) {
        // Texts from any other sender, other users included, are logged and dropped without
        // parsing.
        if (!SYSTEM.equals(from) && !TextUtils.equals(from, getCmId())) {
            LogManager.w(TAG, "ignored message from " + from);
            return;
        }
        try {
            JsonObject root = JsonParser.parseString(message).getAsJsonObject();
            Object data = gson.fromJson(root, CallEvent.class).getData();
            // A OneCall whose action is message carries relayed signalling in its own data object,
            // which goes to the handlers as PeerSdp. Any other OneCall needs both an action and a
            // call id to reach its pipeline; one missing either is dropped.
            if (data instanceof OneCall) {
                OneCall call = (OneCall) data;
                JsonElement inner = root.getAsJsonObject("data").get("data");
                if ("message".equals(call.getAction()) && inner != null && inner.isJsonObject()) {
                    deliver(gson.fromJson(inner, PeerSdp.class));
                } else if (call.getAction() != null && call.getCallid() != null) {
                    handleCall(call);
                }
            } else if (data instanceof JsonObject) {
                deliver(gson.fromJson((JsonObject) data, PeerSdp.class));
            }
        } catch (RuntimeException e) {
            LogManager.e(TAG, "bad CM message " + message + ": " + e);
        }
    }

    private void deliver(PeerSdp peerSdp) {
        // Each handler gets the same PeerSdp instance, in the order the handlers were added.
        for (MessageHandler handler : messageHandlers) {
            handler.onOwtMessage(peerSdp);
        }
    }

    private void handleCall(OneCall call) {
        // The first event for a call id creates its pipeline, stamped with the call id and its
        // creation time; later events reuse it.
        CallPipeline pipeline = pipelines.get(call.getCallid());
        if (pipeline == null) {
            pipeline = new CallPipeline(callEventObserver);
            pipeline.setCallId(call.getCallid());
            pipeline.setCreateTime(new Date());
            pipelines.put(call.getCallid(), pipeline);
        }
        // serverObserver hears each call event before the pipeline handles it.
        serverObserver.onCall(call);
        pipeline.handleCall(call);
    }

    @Override
    public void onServerDisconnected() {
        // With the client cleared, sendMessage refuses until a later register joins again.
        client = null;
        status = RegisterStatus.DISCONNECTED;
        // After logout the observer gets code 0 with "logout"; an unexpected loss gives -1 with a
        // disconnect text.
        serverObserver.onServerDisconnect(loggedOut ? 0 : -1, loggedOut ? "logout" : "CM连接断开");
    }

    @Override
    public void onServerReconnected() {
        // Tells serverObserver onServerConnected again, as after the first join.
        status = RegisterStatus.CONNECTED;
        serverObserver.onServerConnected();
    }
}
