/*
 * Wraps an OWT ConferenceClient in a single process-wide instance that joins a conference room
 * through an HTTP management API, publishes camera and screen streams, subscribes to mixed, SIP
 * and screen-sharing streams, and keeps a participant list for the UI. Configuration setters and
 * init() must run before any join. A join resolves a room id and token over REST, then client.join
 * fills conferenceInfo and participantList, and later server callbacks for mutes, joins, leaves
 * and messages keep them current. Results reach the caller's ActionCallback or ConferenceListener
 * through handleOnMainThread, which calls methods by name on the activity's UI thread. The stream
 * and subscription fields are shared by publish, subscribe and the renderer swapping in
 * smallRendererClick.
 */
package cm.rtc;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import api.callback.ConferenceListener;
import api.callback.HttpCallback;
import api.model.JoinModel;
import api.model.MediaOptions;
import api.model.ParticipantInfo;

import cm.CallManager;
import cm.listener.FunCallback;
import cm.model.call.CallEvent;
import cm.model.call.Dtmf;
import cm.utils.StreamUtil;

import com.alvoria.android.sdk.R;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.StringRequestCallable;

import com.mideto.base.http.interceptor.GsonRequestInterceptor;
import com.mideto.base.json.JsonUtils;
import com.mideto.base.log.LogManager;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EmptyVideoCapturer;
import org.webrtc.OwtScreenCapturerAndroid;
import org.webrtc.PeerConnection;
import org.webrtc.SurfaceViewRenderer;

import owt.base.ActionCallback;
import owt.base.AudioCodecParameters;
import owt.base.LocalStream;
import owt.base.MediaCodecs;
import owt.base.MediaConstraints;
import owt.base.OwtError;
import owt.base.Stream;
import owt.base.VideoCapturer;
import owt.base.VideoCodecParameters;
import owt.base.VideoEncodingParameters;
import owt.conference.ConferenceClient;
import owt.conference.ConferenceClientConfiguration;
import owt.conference.ConferenceInfo;
import owt.conference.Participant;
import owt.conference.Publication;
import owt.conference.PublicationSettings;
import owt.conference.PublishOptions;
import owt.conference.RemoteStream;
import owt.conference.SubscribeOptions;
import owt.conference.Subscription;
import owt.utils.OwtDesktopCapturer;
import owt.utils.OwtVideoCapturer;

/**
 * Implements the conference, subscription and camera-event observer interfaces so the OWT library
 * calls back into this one instance: init registers it on the client, subscribe registers it on
 * each Subscription, and the /dev/video0 camera capturer reports camera events to it.
 */
public class SipConferenceConnection
        implements ConferenceClient.ConferenceClientObserver, Subscription.SubscriptionObserver,
        CameraVideoCapturer.CameraEventsHandler {
    /**
     * Created lazily by getInstance under the class lock and never reassigned afterwards, so
     * fields left over from an earlier call stay until they are overwritten.
     */
    private static SipConferenceConnection manager;
    /**
     * A single thread keeps screen publish and unpublish tasks in the order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Created by init(). Every join, publish and subscribe path dereferences it without a check,
     * so init must run first; only sendMsg and leave test it for null.
     */
    private ConferenceClient client;
    /**
     * Holds one listener; addListener replaces any earlier one. Events reach it by method name, so
     * a listener without a method of that name simply never hears that event.
     */
    private ConferenceListener listener;

    /**
     * call control
     */
    private String mCM;
    /**
     * mCallId through mPassword are copied in by the SIP join overload; join uses the gateway and
     * outgoing flag to pick the lookup, and createToken reads the rest when it builds the token
     * body.
     */
    private String mCallId;
    private String mCMuid;
    private String mPeerUri;
    private String mLocalName;
    private String mLocalUri;
    private boolean mIsOutgoingCall;
    private String mGateway;
    private String mPassword;


    /**
     * Held weakly so this long-lived instance does not keep the activity alive. Once the activity
     * is gone, handleOnMainThread and the unpublish callbacks drop their work without any
     * callback.
     */
    private WeakReference<Activity> activityRef;

    private static final String TAG = "SipConferenceConnection";
    private static final int MAX_THREAD_COUNT = 5;
    /**
     * Base URL of the management REST API: tokens, room lookups by name, stream patches and
     * sipcalls requests are all built from it, and it is also handed to client.join.
     */
    private String emcuUrl;
    private String apiUrl;
    /**
     * Basic-auth value. createToken always sends it as an Authorization header; join(JoinModel)
     * registers it only when it is non-empty.
     */
    private String auth;
    private List<PeerConnection.IceServer> iceServers;
    private SurfaceViewRenderer localRenderer;
    private LocalStream localStream;
    private VideoCapturer capturer;
    private Publication publication;
    private SurfaceViewRenderer remoteRenderer;
    private RemoteStream remoteStream;
    private RemoteStream remoteScreenStream;
    private Subscription mixSubscription;
    private Subscription screenSubscription;
    /**
     * Set by getBestOptions to the size chosen for the last mix or SIP subscription, for example
     * 1920x1080; it reads 0x0 until such a subscription has been set up.
     */
    private String remoteVideoResolution = "0x0";
    private ConferenceInfo conferenceInfo;
    /**
     * Source names select the capturer kind in chooseCapturer, and resolution strings are matched
     * exactly there; any string other than 640x360, 1280x720 or 1920x1080 falls back to 1280x720.
     */
    private String mainSourceName = "/dev/video0";
    private String secondSourceName = "/dev/video1";
    private String mainResolution = "1280x720";
    private String secondResolution = "1280x720";
    private VideoCapturer screenCapturer;
    private LocalStream localScreenStream;
    private Publication screenPulication;
    private SurfaceViewRenderer localScreenRenderer;
    /**
     * Armed by leave so the listener gets onRoomDisconnected after 3 seconds; onServerDisconnected
     * cancels it because the server has then reported the disconnect itself.
     */
    private Timer delayForceExistTimer;
    /**
     * Stored by publishScreen for chooseCapturer, which reads it only for the Android-Projection
     * source name.
     */
    private Intent projectionIntent;
    /**
     * When true, a successful screen publication is added to the common mix view with a stream
     * patch; when false it is announced as a BFCP dual stream through the sipcalls endpoint, and
     * its capturer is built with the dual-stream flag set.
     */
    private boolean screenInMainView = false;
    /**
     * Starts empty and is replaced as a whole on each successful join; after that, participant
     * joins, leaves, mutes and the speaker, hands and host updates change it in place.
     */
    private List<ParticipantInfo> participantList = new ArrayList<>();
    /**
     * Participant id taken from the 'to' field of a relatedCall message sent from this client;
     * onStreamAdded forwards to the listener only streams whose origin equals it.
     */
    private String relatedCallId;
    /**
     * True while smallRendererClick has swapped the two renderers. Screen-sharing start and stop
     * reset it to false because they reattach the default layout.
     */
    private boolean switchSmallAndFull;

    public static SipConferenceConnection getInstance() {
        synchronized (SipConferenceConnection.class) {
            if (manager == null) {
                manager = new SipConferenceConnection();
            }
            return manager;
        }
    }


    public SipConferenceConnection setUrl(String emcuUrl) {
        this.emcuUrl = emcuUrl;
        LogManager.d(TAG, "setUrl: " + emcuUrl);
        return this;
    }

    public SipConferenceConnection setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
        return this;
    }

    public SipConferenceConnection setAuth(String auth) {
        this.auth = auth;
        return this;
    }

    public SipConferenceConnection setIceServers(List<PeerConnection.IceServer> list) {
        this.iceServers = list;
        return this;
    }

    public SipConferenceConnection setContext(Activity context) {
        this.activityRef = new WeakReference<>(context);
        return this;
    }

    public SipConferenceConnection addListener(ConferenceListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Builds the client with the configured ICE servers, or an empty list when none were set, the
     * platform's default hostname verifier and the HTTP helper's SSL context, so the REST calls
     * and the conference signalling use the same TLS setup. Each call creates a new client and
     * registers this instance as its observer.
     */
    public ConferenceClient init() {
        if (iceServers == null) {
            iceServers = new ArrayList<>();
        }
        PeerConnection.RTCConfiguration rtcConfiguration = new PeerConnection.RTCConfiguration(iceServers);
        ConferenceClientConfiguration mConfig =
                ConferenceClientConfiguration.builder()
                        .setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier())
                        .setSSLContext(AsyncHttpUtil.getHttpClient().getSSLContext())
                        .setRTCConfiguration(rtcConfiguration)
                        .build();
        client = new ConferenceClient(mConfig);
        client.addObserver(this);
        return client;
    }

    public SurfaceViewRenderer getLocalRenderer() {
        return localRenderer;
    }

    public SipConferenceConnection setLocalRenderer(SurfaceViewRenderer localRenderer) {
        this.localRenderer = localRenderer;
        return this;
    }

    public SurfaceViewRenderer getRemoteRenderer() {
        return remoteRenderer;
    }

    public SipConferenceConnection setRemoteRenderer(SurfaceViewRenderer remoteRenderer) {
        this.remoteRenderer = remoteRenderer;
        return this;
    }

    public SurfaceViewRenderer getLocalScreenRenderer() {
        return localScreenRenderer;
    }

    public SipConferenceConnection setLocalScreenRenderer(SurfaceViewRenderer localScreenRenderer) {
        this.localScreenRenderer = localScreenRenderer;
        return this;
    }

    public SipConferenceConnection setMainSourceName(String mainSourceName) {
        this.mainSourceName = mainSourceName;
        return this;
    }

    public SipConferenceConnection setSecondSourceName(String secondSourceName) {
        this.secondSourceName = secondSourceName;
        return this;
    }

    public SipConferenceConnection setMainResolution(String mainResolution) {
        this.mainResolution = mainResolution;
        return this;
    }

    public SipConferenceConnection setSecondResolution(String secondResolution) {
        this.secondResolution = secondResolution;
        return this;
    }

    public SipConferenceConnection setScreenInMainView(Boolean screenInMainView) {
        this.screenInMainView = screenInMainView;
        return this;
    }

    public Stream getRemoteScreenStream() {
        return remoteScreenStream;
    }

    public Stream getRemoteStream() {
        return remoteStream;
    }

    /**
     * 以 SIP 呼叫方式入会
     *
     * @param gateway
     * @param callback
     */
    public void join(String localName, String localUri, String peerUri, String gateway,
                     String password, String callId, String cm1, String cmuid, boolean isOutgoingCall,
                     ActionCallback<ConferenceInfo> callback) {
        // Every parameter is stored in a field first because createToken reads them after the
        // asynchronous room lookup. Outgoing calls resolve a room id by name, using the gateway or
        // the local URI when the gateway is empty; incoming calls pass the gateway value straight
        // through as the room.
        this.mLocalName = localName;
        this.mLocalUri = localUri;
        this.mPeerUri = peerUri;
        this.mGateway = gateway;
        this.mPassword = password;
        this.mCallId = callId;
        this.mCM = cm1;
        this.mCMuid = cmuid;
        this.mIsOutgoingCall = isOutgoingCall;
        if (isOutgoingCall) {
            getServer(TextUtils.isEmpty(gateway) ? mLocalUri : mGateway, callback);
        } else {
            createToken(gateway, callback);
        }
    }

    /**
     * Builds the token request: role presenter, the target room, and a user object carrying the
     * sipcall description plus the call ids. For incoming calls the peer URI gets a sipcall:
     * prefix, so peer 1001 becomes sipcall:1001; outgoing calls send it unchanged. A JSONException
     * is only printed, and the request still goes out with whatever fields were set before it.
     */
    private void createToken(String room, ActionCallback<ConferenceInfo> callback) {
        JSONObject body = new JSONObject();
        JSONObject user = new JSONObject();
        JSONObject sipcall = new JSONObject();
        try {
            sipcall.put("peerURI", mIsOutgoingCall ? mPeerUri : ("sipcall:" + mPeerUri));
            JSONObject info = new JSONObject()
                    .put("localname", mLocalName + ";ulinkType=ANDROID")
                    .put("localuri", mLocalUri)
                    .put("remotename", "remoteSIP")
                    .put("dtmf", TextUtils.isEmpty(mPassword) ? null : mPassword + "#")
                    .put("audiocodec", 0);
            sipcall.put("info", info);
            user.put("sipcall", sipcall)
                    .put("callid", mCallId)
                    .put("cm", mCM)
                    .put("cmuid", mCMuid);
            body.put("role", "presenter");
            body.put("room", room);
            // The user object is put in as a JSON string rather than a nested object.
            body.put("user", user.toString());
            JSONObject preference = new JSONObject()
                    .put("isp", "isp_out")
                    .put("region", "shanghai");
            body.put("preference", preference);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogManager.d(TAG, "createToken: " + body);
        // The response body is the token and is passed unchanged to client.join.
        AsyncHttpUtil.postJson()
                .url(emcuUrl + "/tokens")
                .addHeaderParam("Authorization", "Basic " + auth)
                .mainThread(true)
                .reqObj(body)
                .build()
                .request(new StringRequestCallable() {
                    /**
                     * 创建token成功后入会
                     * @param response
                     */
                    @Override
                    public void onSuccess(String response) {
                        LogManager.d(TAG, "createToken: " + response);
                        // On success the participant list is rebuilt from the returned info, the
                        // audio and video flags are filled in from the remote streams, and only
                        // then is the finished list assigned to the field.
                        client.join(response, new ActionCallback<ConferenceInfo>() {
                            @Override
                            public void onSuccess(final ConferenceInfo result) {
                                conferenceInfo = result;
                                List<ParticipantInfo> list = ParticipantInfo.wrapParticipantList(result.getParticipants());
                                syncParticipantStatus(result.getRemoteStreams(), list);
                                participantList = list;
                                handleOnMainThread(callback, "onSuccess", result);
                                // Only the first screen-sharing stream found gets an observer, and
                                // that observer reports onScreenSharing true to the listener
                                // straight away.
                                checkScreenSharing(result.getRemoteStreams());
                                // Each participant in the initial info gets a leave observer, so
                                // its entry can later be dropped from participantList by id.
                                for (Participant participant : result.getParticipants()) {
                                    addParticipantObserver(participant);
                                }
                            }

                            @Override
                            public void onFailure(final OwtError err) {
                                handleOnMainThread(callback, "onFailure", err);
                            }
                        }, emcuUrl);
                    }

                    @Override
                    public void onFailed(int errCode, String errOri) {
                        // HTTP failures are turned into an OwtError carrying both the HTTP code
                        // and its message.
                        handleOnMainThread(callback, "onFailure", new OwtError(errCode, errOri));
                    }
                });
    }

    /**
     * 通过Uri 找到对应的RoomID
     *
     * @param uri
     * @param callback
     */
    private void getServer(String uri, ActionCallback<ConferenceInfo> callback) {
        // Looks the room up by name; the response's _id becomes the room for createToken. A
        // response without _id gives an empty room string rather than a failure, because optString
        // returns an empty string for a missing key.
        AsyncHttpUtil.get()
                .url(emcuUrl + "/rooms/name:" + uri)
                .mainThread(true)
                .build()
                .request(new StringRequestCallable() {

                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject room = new JSONObject(response);
                            createToken(room.optString("_id"), callback);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            handleOnMainThread(callback, "onFailure", new OwtError(e.getMessage()));
                        }
                    }

                    @Override
                    public void onFailed(int errCode, String errOri) {
                        handleOnMainThread(callback, "onFailure", new OwtError(errCode, errOri));
                    }
                });
    }

    /**
     * The Authorization header is registered through addCommandHeader instead of being set on this
     * one request, and it is skipped entirely when auth is empty.
     */
    public void join(JoinModel join, ActionCallback<ConferenceInfo> callback) {
        if (needAuth()) {
            AsyncHttpUtil.addCommandHeader("Authorization", "Basic " + auth);
        }
        joinInternal(join, callback);
    }

    private boolean needAuth() {
        return !TextUtils.isEmpty(this.auth);
    }

    public List<ParticipantInfo> getParticipantList() {
        return participantList;
    }

    /**
     * Matches on terminal name, not on participant id. When nothing matches it returns a new empty
     * ParticipantInfo instead of null, so callers cannot detect a miss by a null check.
     */
    public ParticipantInfo getParticipantByUUID(String uuid) {
        ParticipantInfo participant = null;
        for (ParticipantInfo info : participantList) {
            if (info.getTerminalName().equals(uuid)) {
                participant = info;
                break;
            }
        }
        if (participant == null) {
            participant = new ParticipantInfo();
        }
        return participant;
    }

    /**
     * Sets the speaker flag on each entry whose terminal name equals uuid and clears it on all
     * others, so an unknown uuid leaves nobody marked as speaker.
     */
    public void updateSpeaker(String uuid) {
        for (ParticipantInfo info : participantList) {
            if (info.getTerminalName().equals(uuid)) {
                info.setSpeaker(true);
            } else {
                info.setSpeaker(false);
            }
        }
    }

    /**
     * Clears every hand flag first, then raises it for each entry whose terminal name appears in
     * uuids; an empty list lowers all hands, and names not present in the list are ignored.
     */
    public void updateHands(ArrayList<String> uuids) {
        for (ParticipantInfo info : participantList) {
            info.setHands(false);
        }
        for (ParticipantInfo info : participantList) {
            for (String s : uuids) {
                if (s.equals(info.getTerminalName())) {
                    info.setHands(true);
                }
            }
        }
    }

    /**
     * Same pattern as updateSpeaker: each entry whose terminal name matches gets the host flag and
     * every other entry loses it.
     */
    public void updateHost(String serialNumber) {
        for (ParticipantInfo info : participantList) {
            if (info.getTerminalName().equals(serialNumber)) {
                info.setHost(true);
            } else {
                info.setHost(false);
            }
        }
    }

    /**
     * A room id takes precedence over a number: room abc with number 123 joins abc directly
     * without a name lookup. With neither set, no request is made and the listener gets
     * onRoomDisconnected while the callback is never called.
     */
    private void joinInternal(JoinModel join, ActionCallback<ConferenceInfo> callback) {
        if (join == null) {
            throw new IllegalArgumentException();
        }
        if (join.getRoom() != null && !"".equals(join.getRoom())) {
            LogManager.d(TAG, "joinWithId = " + join.getRoom());
            joinWithId(join, callback);
        } else if (join.getNumber() != null && !"".equals(join.getNumber())) {
            LogManager.d(TAG, "joinwithNumber = " + join.getNumber());
            joinWithNumber(join.getNumber(), join, callback);
        } else {
            handleOnMainThread(listener, "onRoomDisconnected");
        }
    }

    /**
     * Resolves the number as a room name, writes the returned _id into the JoinModel and continues
     * with joinWithId. A response that is not JSON is only printed, and the callback then never
     * hears a result.
     */
    private void joinWithNumber(String number, final JoinModel join,
                                final ActionCallback<ConferenceInfo> callback) {
        AsyncHttpUtil.get()
                .url(emcuUrl + "/rooms/name:" + number)
                .mainThread(true)
                .build()
                .request(new StringRequestCallable() {
                    @Override
                    public void onFailed(int errCode, String errOri) {
                        handleOnMainThread(callback, "onFailure", new OwtError(errCode, errOri));
                    }

                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject room = new JSONObject(response);
                            join.setRoom(room.optString("_id"));
                            joinWithId(join, callback);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Posts the JoinModel through the Gson interceptor to obtain a token, then joins with it; the
     * success path rebuilds participant state exactly as the SIP path in createToken does.
     */
    private void joinWithId(final JoinModel join, final ActionCallback<ConferenceInfo> callback) {
        AsyncHttpUtil.postJson()
                .url(emcuUrl + "/tokens")
                .mainThread(true)
                .reqObj(join)
                .requestInterceptor(new GsonRequestInterceptor())
                .build()
                .request(new StringRequestCallable() {

                    /**
                     * 创建token成功后入会
                     * @param response
                     */
                    @Override
                    public void onSuccess(String response) {
                        client.join(response, new ActionCallback<ConferenceInfo>() {
                            @Override
                            public void onSuccess(final ConferenceInfo result) {
                                conferenceInfo = result;
                                List<ParticipantInfo> list = ParticipantInfo.wrapParticipantList(result.getParticipants());
                                syncParticipantStatus(result.getRemoteStreams(), list);
                                participantList = list;
                                handleOnMainThread(callback, "onSuccess", result);
                                checkScreenSharing(result.getRemoteStreams());
                                for (Participant participant : result.getParticipants()) {
                                    addParticipantObserver(participant);
                                }
                            }

                            @Override
                            public void onFailure(final OwtError err) {
                                handleOnMainThread(callback, "onFailure", err);
                            }
                        }, emcuUrl);
                    }

                    @Override
                    public void onFailed(int errCode, String errOri) {
                        LogManager.e(TAG, "joinWithNumber onFailed:code=" + errCode + ", msg=" + errOri);
                        // This failure is passed to the callback directly on the HTTP callback's
                        // thread and carries only the message, without the HTTP code.
                        callback.onFailure(new OwtError(errOri));
                    }
                });
    }

    /**
     * False before a successful join, since conferenceInfo is still null then.
     */
    public boolean equalsMyId(String particioantId) {
        LogManager.d(TAG, "equalsMyId: " + (conferenceInfo != null ? conferenceInfo.self().id : null));
        return conferenceInfo != null && conferenceInfo.self().id.equals(particioantId);
    }

    /**
     * Returns an empty string before join, otherwise the participant id the server assigned to
     * this client.
     */
    public String getMyUUID() {
        return conferenceInfo != null ? conferenceInfo.self().id : "";
    }

    /**
     * Stops after the first screen-sharing stream, so at most one screen observer is added per
     * call.
     */
    private void checkScreenSharing(List<RemoteStream> list) {
        for (RemoteStream remoteStream : list) {
            if (StreamUtil.isScreenSharingStream(remoteStream)) {
                addScreenStreamObserver(remoteStream);
                break;
            }
        }
    }

    private boolean hasScreenSharing(List<RemoteStream> list) {
        for (RemoteStream remoteStream : list) {
            if (StreamUtil.isScreenSharingStream(remoteStream)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reports sharing to the listener at once. When the stream ends, screenSubscription is
     * cleared, the local and main remote streams are put back on their renderers, and the stop is
     * reported with the same origin id.
     */
    private void addScreenStreamObserver(final RemoteStream remoteStream) {
        remoteStream.addObserver(new owt.base.RemoteStream.StreamObserver() {
            @Override
            public void onEnded() {
                screenSubscription = null;
                onScreenSharingStop(localStream, SipConferenceConnection.this.remoteStream);
                handleOnMainThread(listener, "onScreenSharing", remoteStream.origin(), false);
            }

            @Override
            public void onUpdated() {
            }
        });
        handleOnMainThread(listener, "onScreenSharing", remoteStream.origin(), true);
    }

    /**
     * Relies on a completed join because it reads conferenceInfo. Only streams that originate from
     * this client are reported, as onMyStreamAdded and then onMyStreamStatus with ended or
     * updated; other streams get no observer here.
     */
    private void addMediaStreamObserver(RemoteStream remoteStream) {
        if (conferenceInfo.self() != null && remoteStream.origin().equals(conferenceInfo.self().id)) {
            handleOnMainThread(listener, "onMyStreamAdded", remoteStream);
            remoteStream.addObserver(new owt.base.RemoteStream.StreamObserver() {
                @Override
                public void onEnded() {
                    handleOnMainThread(listener, "onMyStreamStatus", "ended");
                }

                @Override
                public void onUpdated() {
                    handleOnMainThread(listener, "onMyStreamStatus", "updated");
                }
            });
        }
    }

    /**
     * For each stream, the first participant whose id equals the stream's origin gets audio and
     * video set to whether the status is active. A participant with several streams keeps the
     * flags of the last matching stream in the list; participants without streams keep their
     * wrapped defaults.
     */
    private void syncParticipantStatus(List<RemoteStream> remoteStreams, List<ParticipantInfo> participantList) {
        for (int i = 0; i < remoteStreams.size(); i++) {
            RemoteStream stream = remoteStreams.get(i);
            for (int j = 0; j < participantList.size(); j++) {
                ParticipantInfo info = participantList.get(j);
                if (stream.origin().equals(info.getId())) {
                    info.setAudio("active".equals(stream.audioStatus));
                    info.setVideo("active".equals(stream.videoStatus));
                    break;
                }
            }
        }
    }

    /**
     * Calls a method by name through reflection on the UI thread: among the public methods of
     * obj's class, inherited ones included, the first with a matching name that invokes without an
     * access or target exception is called with args, and the loop stops there. It works on any
     * object, which is how muteVideo changes renderer visibility. Nothing happens when obj is null
     * or the activity is gone.
     */
    private void handleOnMainThread(final Object obj, final String methodName, final Object... args) {
        if (obj == null) {
            return;
        }
        if (activityRef != null && activityRef.get() != null) {
            activityRef.get().runOnUiThread(() -> {
                Method[] methods = obj.getClass().getMethods();
                for (Method method : methods) {
                    if (method.getName().equals(methodName)) {
                        try {
                            // The callbacks are anonymous classes: a JVM checks the class's access too
                            method.setAccessible(true);
                            method.invoke(obj, args);
                            break;
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onMute(String streamId, MediaConstraints.TrackKind trackKind) {
        LogManager.d(TAG, "onMute: id=" + streamId + ", kind=" + trackKind.kind);
        if (conferenceInfo == null) {
            return;
        }
        for (RemoteStream stream : conferenceInfo.getRemoteStreams()) {
            if (stream.id().equals(streamId)) {
                updateParticipnatMedia(stream.origin(), trackKind, true);
                handleOnMainThread(listener, "onParticipantMute", stream.origin(), trackKind);
                break;
            }
        }
    }

    @Override
    public void onUnmute(String streamId, MediaConstraints.TrackKind trackKind) {
        LogManager.d(TAG, "onUnmute: id=" + streamId + ", kind=" + trackKind.kind);
        if (conferenceInfo == null) {
            return;
        }
        for (RemoteStream stream : conferenceInfo.getRemoteStreams()) {
            LogManager.d(TAG, "onUnmute: stream id=" + stream.id());
            if (stream.id().equals(streamId)) {
                updateParticipnatMedia(stream.origin(), trackKind, false);
                handleOnMainThread(listener, "onParticipantUnMute", stream.origin(), trackKind);
                break;
            }
        }
    }

    /**
     * Applies to every entry with that id. mute true clears the matching flags and false sets
     * them, so AUDIO_AND_VIDEO with mute false turns both audio and video on.
     */
    private void updateParticipnatMedia(String sourceId, MediaConstraints.TrackKind trackKind, boolean mute) {
        for (ParticipantInfo info : participantList) {
            if (info.getId().equals(sourceId)) {
                switch (trackKind) {
                    case AUDIO:
                        info.setAudio(!mute);
                        break;
                    case VIDEO:
                        info.setVideo(!mute);
                        break;
                    case AUDIO_AND_VIDEO:
                        info.setAudio(!mute);
                        info.setVideo(!mute);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onStreamAdded(RemoteStream remoteStream) {
        if (remoteStream.origin().equals(relatedCallId)) {
            handleOnMainThread(listener, "onStreamAdded", remoteStream);
        }
        if (StreamUtil.isScreenSharingStream(remoteStream)) {
            addScreenStreamObserver(remoteStream);
        } else {
            addMediaStreamObserver(remoteStream);
        }
    }

    @Override
    public void onParticipantJoined(Participant participant) {
        LogManager.d(TAG, "onParticipantJoined: " + participant.id);
        ParticipantInfo info = ParticipantInfo.wrapParticipant(participant);
        if (!("monitor".equals(participant.role))) {
            addParticipantObserver(participant);
            participantList.add(info);
            handleOnMainThread(listener, "onParticipantJoined", info);
        }
    }

    /**
     * The observer removes itself on leave, drops the first entry with the same id and announces
     * onParticipantLeaved with a freshly wrapped ParticipantInfo rather than the listed entry.
     */
    private void addParticipantObserver(final Participant participant) {
        if (participant == null) return;
        participant.addObserver(new Participant.ParticipantObserver() {
            @Override
            public void onLeft() {
                participant.removeObserver(this);
                ParticipantInfo info = ParticipantInfo.wrapParticipant(participant);
                removeParticipantFromList(info);
                handleOnMainThread(listener, "onParticipantLeaved", info);
            }
        });
    }

    /**
     * Removes only the first entry with a matching id and stops there, so the index shift caused
     * by remove does not matter.
     */
    private void removeParticipantFromList(ParticipantInfo info) {
        for (int i = 0; i < participantList.size(); i++) {
            ParticipantInfo participantInfo = participantList.get(i);
            if (participantInfo.getId().equals(info.getId())) {
                participantList.remove(i);
                break;
            }
        }
    }

    @Override
    public void onMessageReceived(String s, String from, String to) {
        handleOnMainThread(listener, "onMessageReceived", s, from, to);
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(s);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        String event = jsonObject.optString("event");
        switch (event) {
            case "relatedCall":
                JSONObject data = jsonObject.optJSONObject("info");
                handleRelateCall(data);
                break;
            default:
                break;
        }
    }

    @Override
    public void onServerDisconnected() {
        LogManager.e(TAG, "onServerDisconnected");
        if (delayForceExistTimer != null) {
            delayForceExistTimer.cancel();
        }
        handleOnMainThread(listener, "onRoomDisconnected");
    }

    @Override
    public void onServerReconnected() {
        LogManager.d(TAG, "onServerReconnected");
        handleOnMainThread(listener, "onRoomReconnected");
    }

    /**
     * Acts only when the message's from equals this client's id. The to id becomes relatedCallId,
     * and streams from it that already exist are sent to the listener as onStreamAdded, covering
     * streams that arrived before the message did.
     */
    private void handleRelateCall(JSONObject data) {
        if (data != null) {
            ConferenceInfo conferenceInfo = client.info();
            if (TextUtils.equals(data.optString("from"),
                    conferenceInfo.self().id)) {
                relatedCallId = data.optString("to");
                LogManager.d(TAG, "handleRelateCall, sipCallId=" + relatedCallId);
                for (RemoteStream stream : conferenceInfo.getRemoteStreams()) {
                    if (stream.origin().equals(relatedCallId)) {
                        handleOnMainThread(listener, "onStreamAdded", stream);
                    }
                }
            }
        }
    }

    /**
     * Stops capture, the current publications and the subscriptions, but leaves all fields set and
     * does not leave the conference. The camera capturer is disposed, while the screen capturer is
     * only stopped.
     */
    public void release() {
        if (capturer != null) {
            LogManager.d(TAG, "释放capturer");
            capturer.dispose();
        }
        if (screenCapturer != null) {
            LogManager.d(TAG, "释放screenCapturer");
            try {
                screenCapturer.stopCapture();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (publication != null) {
            LogManager.d(TAG, "释放publication");
            publication.stop();
        }
        if (screenPulication != null) {
            LogManager.d(TAG, "释放screenPulication");
            screenPulication.stop();
        }
        if (mixSubscription != null) {
            LogManager.d(TAG, "释放mixSubscription");
            mixSubscription.stop();
        }
        if (screenSubscription != null) {
            LogManager.d(TAG, "释放screenSubscription");
            screenSubscription.stop();
        }
    }

    /**
     * Needs a joined conference because it reads conferenceInfo. A null intent fails at once, and
     * publishing is refused while any remote screen-sharing stream exists. The capturer is created
     * and published on the single executor, keeping it ordered with unpublishScreen; a failed
     * publish runs unpublishScreen to tear down what was set up.
     */
    public void publishScreen(Intent mediaData, ActionCallback<Publication> callback) {
        if (mediaData == null) {
            handleOnMainThread(callback, "onFailure", new OwtError("Intent is NULL"));
            return;
        }
        this.projectionIntent = mediaData;
        if (hasScreenSharing(conferenceInfo.getRemoteStreams())) {
            handleOnMainThread(callback, "onFailure", new OwtError("其他用户正在共享"));
            return;
        }
        // Requests H.264 with a maximum bitrate of 1500, against 512 for the camera publication.
        VideoEncodingParameters videoEncodingParameters = new VideoEncodingParameters(new VideoCodecParameters(MediaCodecs.VideoCodec.H264), 1500);
        PublishOptions options = PublishOptions.builder()
                .addVideoParameter(videoEncodingParameters)
                .build();
        ActionCallback<Publication> actionCallback = new ActionCallback<Publication>() {
            @Override
            public void onSuccess(final Publication result) {
                screenPulication = result;
                if (screenInMainView) {
                    // With isRemove false this sends an addvideo patch that puts the screen video
                    // into the common view; removeMediaFromMix skips the request if no camera
                    // publication exists yet.
                    removeMediaFromMix(MediaConstraints.TrackKind.VIDEO, false, result.id(), null);
                } else {
                    updateBfcpDualStream(true, result.id());
                }
                handleOnMainThread(callback, "onSuccess", result);
            }

            @Override
            public void onFailure(final OwtError err) {
                unpublishScreen(null);
                handleOnMainThread(callback, "onFailure", err);
            }
        };

        executor.execute(() -> {
            // The third argument is true when the screen goes out as a dual stream; only the
            // EmptyVideoCapturer branch of chooseCapturer uses it.
            VideoCapturer capturer = chooseCapturer(secondSourceName, secondResolution, !screenInMainView);
            screenCapturer = capturer;
            localScreenStream = new LocalStream(capturer);
            client.publish(localScreenStream, options, actionCallback);
        });
    }

    /**
     * Creates the camera capturer and local stream, shows them on the local renderer and
     * publishes. Tracks the caller did not ask for are muted right after a successful publish
     * instead of being left out, so they can be unmuted later on the same publication.
     */
    public void publish(boolean hasAudio, boolean hasVideo, ActionCallback<Publication> callback) {
        if (localRenderer != null && hasVideo) {
            localRenderer.setVisibility(View.VISIBLE);
        }
        VideoEncodingParameters videoEncodingParameters = new VideoEncodingParameters(new VideoCodecParameters(MediaCodecs.VideoCodec.H264), 512);
        PublishOptions options = PublishOptions.builder()
                .addVideoParameter(videoEncodingParameters)
                .build();
        ActionCallback<Publication> actionCallback = new ActionCallback<Publication>() {
            @Override
            public void onSuccess(final Publication result) {
                publication = result;
                if (!hasAudio) {
                    result.mute(MediaConstraints.TrackKind.AUDIO, null);
                }
                if (!hasVideo) {
                    result.mute(MediaConstraints.TrackKind.VIDEO, null);
                }
                handleOnMainThread(callback, "onSuccess", result);
            }

            @Override
            public void onFailure(final OwtError err) {
                LogManager.d(TAG, "publish error: " + err.errorMessage);
                handleOnMainThread(callback, "onFailure", err);
            }
        };
        // Earlier capturer and localStream values are replaced here without being stopped;
        // unpublish is what stops and disposes them.
        capturer = chooseCapturer(mainSourceName, mainResolution, false);
        localStream = new LocalStream(capturer, new MediaConstraints.AudioTrackConstraints());
        attachVideo(localStream, localRenderer);
        client.publish(localStream, options, actionCallback);
    }


    /**
     * Strings outside the three known resolutions, such as 800x600, fall back to 1280x720. The
     * source name selects the capturer: /dev/video0 a camera capturer that reports camera events
     * to this instance; /dev/video1 and /dev/video2 a desktop capturer on one device model and an
     * empty capturer elsewhere; Android-Projection a screen capturer over the stored projection
     * intent; any other name a camera capturer without the events handler.
     */
    private VideoCapturer chooseCapturer(String id, String resolution, boolean isScreenCast) {
        int width;
        int height;
        switch (resolution) {
            case "640x360":
                width = 640;
                height = 360;
                break;
            case "1280x720":
                width = 1280;
                height = 720;
                break;
            case "1920x1080":
                width = 1920;
                height = 1080;
                break;
            default:
                width = 1280;
                height = 720;
                break;
        }
        VideoCapturer capture = null;
        switch (id) {
            case "/dev/video0":
                capture = OwtVideoCapturer.create(width, height, 15, false, true, null,
                        this);
                break;
            case "/dev/video1":
            case "/dev/video2":
                if ("HD Z3".equals(Build.MODEL)) {
                    capture = OwtDesktopCapturer.create(width, height, 5, true, false, null);
                } else {
                    capture = new EmptyVideoCapturer(isScreenCast, 10);
                }
                break;
            case "Android-Projection":
                capture = new OwtScreenCapturerAndroid(projectionIntent, width, height);
                break;
            default:
                capture = OwtVideoCapturer.create(width, height, 15, true, true, null);
                break;
        }
        return capture;
    }

    /**
     * Tears down in order: hide the renderer, stop the publication, detach and dispose the stream,
     * then stop and dispose the capturer. The publication is stopped but not cleared, so
     * getPublication still returns it. The callback runs on the UI thread only while the activity
     * is available.
     */
    public void unpublish(ActionCallback<Void> callback) {
        if (localRenderer != null) {
            localRenderer.setVisibility(View.GONE);
        }
        if (publication != null) {
            publication.stop();
        }
        if (localStream != null) {
            dettachCurrentStream(localRenderer);
            localStream.dispose();
            localStream = null;
        }
        if (capturer != null) {
            try {
                capturer.stopCapture();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            capturer.dispose();
            capturer = null;
        }

        if (callback != null && activityRef != null && activityRef.get() != null) {
            activityRef.get().runOnUiThread(() -> callback.onSuccess(null));
        }
    }

    /**
     * Runs on the executor behind any pending screen publish, so a teardown issued right after
     * publishScreen still sees the new publication. The BFCP stop is signalled before the
     * publication stops, and screenCapturer is cleared only when stopCapture returns normally.
     */
    public void unpublishScreen(ActionCallback<Void> callback) {
        executor.execute(() -> {
            if (screenPulication != null) {
                updateBfcpDualStream(false, screenPulication.id());
                screenPulication.stop();
                screenPulication = null;
            }
            if (localScreenStream != null) {
                localScreenStream.dispose();
                localScreenStream = null;
            }
            if (screenCapturer != null) {
                try {
                    screenCapturer.stopCapture();
                    screenCapturer = null;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (callback != null && activityRef != null && activityRef.get() != null) {
                activityRef.get().runOnUiThread(() -> callback.onSuccess(null));
            }
        });
    }

    /**
     * Posts a sipcalls request whose peer URI is the StartBFCP or StopBFCP event, with incoming
     * audio and video enabled and outgoing audio and video both naming the given publication. The
     * response is ignored and failures are only logged.
     */
    private void updateBfcpDualStream(boolean start, String localStreamId) {
        final MediaOptions options = new MediaOptions();
        options.setPeerURI(start ? "event:StartBFCP" : "event:StopBFCP");
        options.getMediaIn().setAudio(true);
        options.getMediaIn().setVideo(true);
        options.getMediaOut().setAudio(new MediaOptions.Audio(localStreamId));
        options.getMediaOut().setVideo(new MediaOptions.Video(localStreamId));
        AsyncHttpUtil.postJson()
                .url(emcuUrl + "/rooms/" + conferenceInfo.id() + "/sipcalls")
                .requestInterceptor(new GsonRequestInterceptor())
                .reqObj(options)
                .build()
                .request(new StringRequestCallable() {
                    @Override
                    public void onSuccess(String response) {

                    }

                    @Override
                    public void onFailed(int errCode, String errOri) {
                        LogManager.e(TAG, "updateBfcpDualStream failed: " + errOri);
                    }
                });
    }

    /**
     * Picks the first common stream, records it as remoteStream and subscribes at its best offered
     * quality. Without a joined conference or a remote renderer it does nothing, and the callback
     * never fires.
     */
    public void subscribeMixStream(ActionCallback<Subscription> callback) {
        if (conferenceInfo != null && remoteRenderer != null) {
            for (RemoteStream stream : conferenceInfo.getRemoteStreams()) {
                if (StreamUtil.isCommonStream(stream)) {
                    remoteStream = stream;
                    SubscribeOptions options = getBestOptions(stream);
                    subscribe(stream, remoteRenderer, options, callback);
                    break;
                }
            }
        }
    }

    /**
     * Same as subscribeMixStream, but selects the first SIP stream instead of a common one.
     */
    public void subscribeSipStream(ActionCallback<Subscription> callback) {
        if (conferenceInfo != null && remoteRenderer != null) {
            for (RemoteStream stream : conferenceInfo.getRemoteStreams()) {
                if (StreamUtil.isSipStream(stream)) {
                    remoteStream = stream;
                    SubscribeOptions options = getBestOptions(stream);
                    subscribe(stream, remoteRenderer, options, callback);
                    break;
                }
            }
        }
    }

    /**
     * Unlike the other two subscribe helpers it does not require a remote renderer, and it asks
     * for video only through the screen options.
     */
    public void subscribeScreenStream(ActionCallback<Subscription> callback) {
        if (conferenceInfo == null) {
            return;
        }
        for (RemoteStream stream : conferenceInfo.getRemoteStreams()) {
            if (StreamUtil.isSipScreenSharingStream(stream)) {
                remoteScreenStream = stream;
                SubscribeOptions options = getScreenSubscriveOptions(stream);
                subscribe(stream, remoteRenderer, options, callback);
                break;
            }
        }
    }

    /**
     * On success the subscription is filed by stream kind: common streams and non-screen SIP
     * streams become the mix subscription, are drawn on the given renderer and resubscribe when
     * they end; screen-sharing streams become screenSubscription and move the screen onto the main
     * renderer. Either way this instance observes the subscription and the callback hears success.
     * A null stream makes no request and no callback.
     */
    public void subscribe(final RemoteStream stream, SurfaceViewRenderer remoteRenderer, SubscribeOptions options, final ActionCallback<Subscription> callback) {
        if (stream != null) {
            client.subscribe(stream, options, new ActionCallback<Subscription>() {
                @Override
                public void onSuccess(final Subscription result) {
                    // && binds tighter than ||, so a common stream always takes this branch, and a
                    // SIP stream takes it only when it is not screen sharing.
                    if (StreamUtil.isCommonStream(stream) || StreamUtil.isSipStream(stream) && !StreamUtil.isScreenSharingStream(stream)) {
                        mixSubscription = result;
                        attachVideo(stream, remoteRenderer);
                        stream.addObserver(new owt.base.RemoteStream.StreamObserver() {
                            @Override
                            public void onEnded() {
                                Log.d(TAG, "onEnded: RemoteMixStream ended");
                                // The resubscribe reuses the same callback, so the caller's
                                // onSuccess can fire again for each replacement subscription.
                                unsubscribeMix();
                                subscribeMixStream(callback);
                            }

                            @Override
                            public void onUpdated() {

                            }
                        });
                    } else if (StreamUtil.isScreenSharingStream(stream)) {
                        screenSubscription = result;
                        onScreenSharingStart(SipConferenceConnection.this.remoteStream, remoteScreenStream);
                    }
                    result.addObserver(SipConferenceConnection.this);
                    handleOnMainThread(callback, "onSuccess", result);
                }

                @Override
                public void onFailure(final OwtError err) {
                    handleOnMainThread(callback, "onFailure", err);
                }
            });
        }
    }

    /**
     * Copies only the publisher's resolution width and height into the update options; nothing
     * else is set on them.
     */
    public Subscription.VideoUpdateOptions getUpdateOptions(final RemoteStream remoteStream) {
        final PublicationSettings.VideoPublicationSettings videoPublicationSettings = remoteStream.publicationSettings.videoPublicationSettings;
        Subscription.VideoUpdateOptions videoUpdateOptions = new Subscription.VideoUpdateOptions();
        videoUpdateOptions.resolutionWidth = videoPublicationSettings.resolutionWidth;
        videoUpdateOptions.resolutionHeight = videoPublicationSettings.resolutionHeight;
        return videoUpdateOptions;
    }

    /**
     * Stops the subscription but keeps the reference, so getMixSubscription still returns it
     * afterwards.
     */
    public void unsubscribeMix() {
        if (mixSubscription != null) {
            mixSubscription.stop();
        }
    }

    /**
     * Muting and the mix patch are independent: removeFromMix true sends removeaudio for this
     * publication and false sends addaudio, whatever mute is. Nothing happens before a publication
     * exists, and the callback is then never called.
     */
    public void muteAudio(boolean mute, boolean removeFromMix, ActionCallback<Void> callback) {
        if (publication != null) {
            if (mute) {
                publication.mute(MediaConstraints.TrackKind.AUDIO, callback);
            } else {
                publication.unmute(MediaConstraints.TrackKind.AUDIO, callback);
            }

            removeMediaFromMix(MediaConstraints.TrackKind.AUDIO, removeFromMix, publication.id(), null);
        }
    }

    /**
     * removeFromMix is not used here, unlike in muteAudio. The camera is stopped or restarted
     * right after the request is sent, before its result arrives, while renderer visibility
     * changes only once the mute or unmute succeeds.
     */
    public void muteVideo(boolean muted, boolean removeFromMix, ActionCallback<Void> callback) {
        ActionCallback<Void> actionCallback = new ActionCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                // Reflection dispatch moves the visibility change onto the UI thread; a null
                // renderer is skipped by the null check in handleOnMainThread.
                handleOnMainThread(localRenderer, "setVisibility", muted ? View.GONE : View.VISIBLE);
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFailure(OwtError error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        };
        if (publication != null) {
            if (muted) {
                publication.mute(MediaConstraints.TrackKind.VIDEO, actionCallback);
            } else {
                publication.unmute(MediaConstraints.TrackKind.VIDEO, actionCallback);
            }
            releaseCamera(muted);
        }
    }

    private void releaseCamera(boolean muted) {
        if (capturer != null) {
            if (muted) {
                try {
                    capturer.stopCapture();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Restarts at a fixed 640x360 and 30 fps rather than at the resolution chosen at
                // publish time.
                capturer.startCapture(640, 360, 30);
            }
        }
    }

    /**
     * Only camera capturers switch; desktop, empty and projection capturers are left unchanged.
     */
    public void switchCamera() {
        if (capturer instanceof OwtVideoCapturer) {
            OwtVideoCapturer ownCapture = (OwtVideoCapturer) capturer;
            ownCapture.switchCamera();
        }
    }

    /**
     * id is the target passed to client.send. Without a client the failure is reported to the
     * callback and no request is made.
     */
    public void sendMsg(String id, String msg, ActionCallback<Void> callback) {
        if (client != null) {
            client.send(id, msg, new ActionCallback<Void>() {
                @Override
                public void onSuccess(final Void result) {
                    handleOnMainThread(callback, "onSuccess", result);
                }

                @Override
                public void onFailure(final OwtError err) {
                    handleOnMainThread(callback, "onFailure", err);
                }
            });
        } else {
            handleOnMainThread(callback, "onFailure", new OwtError("client is null"));
        }
    }

    /**
     * Sends an array of op/path/value objects to the stream resource: for kind av both an audio
     * and a video op, for audio or video just one, each targeting /info/inViews with value common.
     * For example VIDEO with isRemove false yields one addvideo op. httpCallback hears only the
     * missing conferenceInfo or publication case; the HTTP result itself is ignored.
     */
    public void removeMediaFromMix(MediaConstraints.TrackKind trackKind, boolean isRemove, String publicationId, HttpCallback httpCallback) {
        final JSONArray array = new JSONArray();
        JSONObject objAudio = new JSONObject();
        JSONObject objVideo = new JSONObject();
        try {
            objAudio.put("op", isRemove ? "removeaudio" : "addaudio");
            objAudio.put("path", "/info/inViews");
            objAudio.put("value", "common");

            objVideo.put("op", isRemove ? "removevideo" : "addvideo");
            objVideo.put("path", "/info/inViews");
            objVideo.put("value", "common");
        } catch (JSONException e) {
            return;
        }
        switch (trackKind.kind) {
            case "av":
                array.put(objAudio);
                array.put(objVideo);
                break;
            case "audio":
                array.put(objAudio);
                break;
            case "video":
                array.put(objVideo);
                break;
        }

        // Checks the camera publication even when publicationId names the screen publication.
        if (conferenceInfo == null || publication == null) {
            if (httpCallback != null) {
                httpCallback.onFailed(-1, "conferenceInfo or publication is null.");
            }
            return;
        }

        AsyncHttpUtil.patchJson()
                .url(emcuUrl + "/rooms/" + conferenceInfo.id() + "/streams/" + publicationId)
                .mainThread(true)
                .reqObj(array)
                .build()
                .request(new StringRequestCallable() {
                    @Override
                    public void onSuccess(String response) {

                    }

                    @Override
                    public void onFailed(int errCode, String errOri) {
                    }
                });
    }


    /**
     * Asks the client to leave, then arms a 3-second fallback so the listener hears
     * onRoomDisconnected even if no server disconnect arrives.
     */
    public void leave() {
        if (client != null) {
            client.leave();
        }
        countDownLeave();
    }

    /**
     * Cancels any earlier timer, so repeated leave calls leave one pending fallback. If
     * onServerDisconnected arrives first it cancels this timer; if it arrives after the 3 seconds,
     * the listener hears onRoomDisconnected twice.
     */
    private void countDownLeave() {
        if (delayForceExistTimer != null) {
            delayForceExistTimer.cancel();
        }
        delayForceExistTimer = new Timer();
        delayForceExistTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handleOnMainThread(listener, "onRoomDisconnected");
                delayForceExistTimer.cancel();
                delayForceExistTimer = null;
            }
        }, 3000);
    }

    /**
     * Picks the widest offered resolution together with its own height, so offers of 640x360,
     * 1920x1080 and 1280x720 give 1920x1080; equal widths keep the first. The frame rate is the
     * highest offered above a floor of 5, so 15 and 30 give 30 and an empty list leaves 5. H.264
     * and VP8 video and OPUS and PCMU audio are all offered.
     */
    private SubscribeOptions getBestOptions(final RemoteStream stream) {
        List<HashMap<String, Integer>> resolutions = stream.subscriptionCapability.videoSubscriptionCapabilities.resolutions;
        int maxWidth = 0, maxHeight = 0;
        for (HashMap<String, Integer> hashMap : resolutions) {
            Integer width = hashMap.get("width");
            Integer height = hashMap.get("height");
            if (width > maxWidth) {
                maxWidth = width;
                maxHeight = height;
            }
        }

        List<Integer> frameRates = stream.subscriptionCapability.videoSubscriptionCapabilities.frameRates;
        int maxFrameRate = 5;
        for (Integer frameRate : frameRates) {
            if (frameRate > maxFrameRate) {
                maxFrameRate = frameRate;
            }
        }

        // Stored for getMixedVideoResolution, so that getter reports the size requested by the
        // latest mix or SIP subscription.
        remoteVideoResolution = maxWidth + "x" + maxHeight;

        SubscribeOptions.VideoSubscriptionConstraints videoOpt = SubscribeOptions.VideoSubscriptionConstraints.builder()
                .setResolution(maxWidth, maxHeight)
                .setFrameRate(maxFrameRate)
                .addCodec(new VideoCodecParameters(MediaCodecs.VideoCodec.H264))
                .addCodec(new VideoCodecParameters(MediaCodecs.VideoCodec.VP8))
                .build();
        SubscribeOptions.AudioSubscriptionConstraints audioOpt = SubscribeOptions.AudioSubscriptionConstraints.builder()
                .addCodec(new AudioCodecParameters(MediaCodecs.AudioCodec.OPUS))
                .addCodec(new AudioCodecParameters(MediaCodecs.AudioCodec.PCMU))
                .build();
        SubscribeOptions options = SubscribeOptions.builder(true, true)
                .setAudioOption(audioOpt)
                .setVideoOption(videoOpt)
                .build();
        return options;
    }

    /**
     * Counts from conferenceInfo's own participant list, not from participantList, and skips
     * monitors; before join it returns 0.
     */
    public int getParticipantCount() {
        if (conferenceInfo == null) {
            return 0;
        }
        int participantCount = 0;
        for (Participant participant : conferenceInfo.getParticipants()) {
            if ("monitor".equals(participant.role)) {
                continue;
            } else {
                participantCount++;
            }
        }
        return participantCount;
    }

    /**
     * Counts active video among streams not sourced from the mix, so one mixed stream plus two
     * active cameras gives 2.
     */
    public int getVideoCount() {
        int videoCount = 0;
        if (conferenceInfo == null) {
            return videoCount;
        }
        for (RemoteStream stream : conferenceInfo.getRemoteStreams()) {
            Log.d(TAG, "getVideoCount: streamType: " + stream.getStreamSourceInfo().videoSourceInfo + ", status: " + stream.videoStatus);
            if (!(stream.getStreamSourceInfo().videoSourceInfo == Stream.StreamSourceInfo.VideoSourceInfo.MIXED) && "active".equals(stream.videoStatus)) {
                videoCount++;
            }
        }
        return videoCount;
    }


    public String getMixedVideoResolution() {
        return remoteVideoResolution;
    }

    /**
     * Subscribes to video only, with audio set to false. The video constraints carry the same
     * highest-rate-above-5 frame rate and the H.264 and VP8 codecs but set no resolution.
     */
    private SubscribeOptions getScreenSubscriveOptions(final RemoteStream stream) {
        List<HashMap<String, Integer>> resolutions = stream.subscriptionCapability.videoSubscriptionCapabilities.resolutions;
        int maxWidth = 0, maxHeight = 0;
        for (HashMap<String, Integer> hashMap : resolutions) {
            Integer width = hashMap.get("width");
            Integer height = hashMap.get("height");
            if (width > maxWidth) {
                maxWidth = width;
                maxHeight = height;
            }
        }
        List<Integer> frameRates = stream.subscriptionCapability.videoSubscriptionCapabilities.frameRates;
        int maxFrameRate = 5;
        for (Integer frameRate : frameRates) {
            if (frameRate > maxFrameRate) {
                maxFrameRate = frameRate;
            }
        }
        SubscribeOptions.VideoSubscriptionConstraints videoOpt = SubscribeOptions.VideoSubscriptionConstraints.builder()
                .setFrameRate(maxFrameRate)
                .addCodec(new VideoCodecParameters(MediaCodecs.VideoCodec.H264))
                .addCodec(new VideoCodecParameters(MediaCodecs.VideoCodec.VP8))
                .build();
        SubscribeOptions options = SubscribeOptions.builder(false, true)
                .setVideoOption(videoOpt)
                .build();
        return options;
    }

    public Subscription getMixSubscription() {
        return mixSubscription;
    }

    public Subscription getScreenSubscription() {
        return screenSubscription;
    }

    public Publication getPublication() {
        return publication;
    }

    public Publication getScreenPulication() {
        return screenPulication;
    }

    /**
     * Detaches whatever the renderer currently shows, records the stream in the field matching its
     * kind, then attaches it. A null renderer leaves fields and views untouched; a null stream
     * still clears the renderer but attaches nothing.
     */
    public void attachVideo(Stream stream, SurfaceViewRenderer renderer) {
        if (renderer != null) {
            dettachCurrentStream(renderer);
            if (stream instanceof LocalStream) {
                localStream = (LocalStream) stream;
            } else if (stream instanceof RemoteStream) {
                if (StreamUtil.isScreenSharingStream(stream)) {
                    remoteScreenStream = (RemoteStream) stream;
                } else {
                    Log.d(TAG, "attachVideo: remoteStream");
                    remoteStream = (RemoteStream) stream;
                }
            }
            attachVideoInternal(stream, renderer);
        }
    }

    /**
     * The stream is stored as the renderer's tag so dettachCurrentStream and attachBeforeStream
     * can find it later; streams without video are neither tagged nor attached.
     */
    public void attachVideoInternal(Stream stream, SurfaceViewRenderer renderer) {
        if (stream != null && stream.hasVideo() && renderer != null) {
            renderer.setTag(R.id.render_stream, stream);
            stream.attach(renderer);
        }
    }

    public void dettachVideoInternal(Stream stream, SurfaceViewRenderer renderer) {
        if (stream != null && stream.hasVideo() && renderer != null) {
            stream.detach(renderer);
        }
    }

    /**
     * Leaves the tag in place after detaching, which is what lets attachBeforeStream restore the
     * same stream afterwards.
     */
    public void dettachCurrentStream(SurfaceViewRenderer renderer) {
        if (renderer != null && renderer.getTag(R.id.render_stream) != null &&
                renderer.getTag(R.id.render_stream) instanceof Stream) {
            Stream stream = (Stream) renderer.getTag(R.id.render_stream);
            if (stream.hasVideo()) {
                stream.detach(renderer);
            }
        }
    }

    public void attachBeforeStream(SurfaceViewRenderer renderer) {
        if (renderer != null && renderer.getTag(R.id.render_stream) != null &&
                renderer.getTag(R.id.render_stream) instanceof Stream) {
            Stream stream = (Stream) renderer.getTag(R.id.render_stream);
            if (stream.hasVideo()) {
                stream.attach(renderer);
            }
        }
    }

    /**
     * Puts the local stream on the small renderer and the remote screen on the main one, clearing
     * any earlier swap.
     */
    public void onScreenSharingStart(Stream localStream, Stream remoteScreenStream) {
        Log.d(TAG, "onScreenSharingStart: ");
        switchSmallAndFull = false;
        attachVideo(localStream, localRenderer);
        attachVideo(remoteScreenStream, remoteRenderer);
    }

    public void onScreenSharingStop(Stream localStream, Stream remoteStream) {
        Log.d(TAG, "onScreenSharingStop: ");
        switchSmallAndFull = false;
        attachVideo(localStream, localRenderer);
        attachVideo(remoteStream, remoteRenderer);
    }

    /**
     * Swaps what the two renderers show. Without screen sharing it toggles the local and remote
     * streams; with sharing it toggles the remote and remote screen streams, so the local stream
     * appears in neither view while sharing. Null streams are only logged, and attaching one
     * clears that renderer.
     */
    public void smallRendererClick() {
        boolean screenSharing = screenSubscription != null;
        LogManager.d(TAG, "screenSharing:" + screenSharing + ", switchSmallAndFull=" + switchSmallAndFull);
        if (localStream == null) {
            LogManager.e(TAG, "localStream is null");
        }
        if (remoteStream == null) {
            LogManager.e(TAG, "remoteStream is null");
        }
        if (remoteScreenStream == null) {
            LogManager.e(TAG, "remoteScreenStream is null");
        }
        if (switchSmallAndFull) {
            attachVideo(screenSharing ? remoteStream : localStream, localRenderer);
            attachVideo(screenSharing ? remoteScreenStream : remoteStream, remoteRenderer);
        } else {
            attachVideo(screenSharing ? remoteScreenStream : remoteStream, localRenderer);
            attachVideo(screenSharing ? remoteStream : localStream, remoteRenderer);
        }
        switchSmallAndFull = !switchSmallAndFull;
    }

    @Override
    public void onEnded() {

    }

    @Override
    public void onFirstFrameAvailable() {

    }

    @Override
    public void onCameraError(String s) {
        LogManager.e(TAG, "onCameraError: " + s);
        handleOnMainThread(listener, "onCameraDead");
    }

    @Override
    public void onCameraDisconnected() {
        LogManager.e(TAG, "onCameraDisconnected");
        handleOnMainThread(listener, "onCameraDead");
    }

    @Override
    public void onCameraFreezed(String s) {
        LogManager.e(TAG, "onCameraFreezed: " + s);
        handleOnMainThread(listener, "onCameraDead");
    }

    @Override
    public void onCameraOpening(String s) {

    }

    @Override
    public void onCameraClosed() {
        LogManager.e(TAG, "onCameraClosed");
    }

    /**
     * 发送DTMF
     *
     * @param number:
     * @param callback
     */
    public void sendDtmf(String number, String mCallId,FunCallback<Void> callback) {
        // DTMF goes out as a call-event message to system over the call manager's register
        // connection, not through the conference client. The mCallId parameter shadows the field
        // of the same name, so the caller's value is used.
        CallEvent event = new CallEvent<>();
        event.setEvent("call-event");
        event.setData(new Dtmf(mCallId, number));
        CallManager.getInstance().getRegister().sendMessage(JsonUtils.toJson(event),
               "system",callback);
    }

}
