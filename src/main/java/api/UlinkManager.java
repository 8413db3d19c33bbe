/*
 * Wraps an OWT conference client in one shared manager that joins a room, publishes camera and
 * screen streams, subscribes to remote streams and tracks participants. Callers chain setters,
 * call init() to build the ConferenceClient, then join(). Join either looks up a room id by number
 * or uses the given id, posts to /tokens for a token, and joins the room with it. The result fills
 * conferenceInfo and participantList, which later conference, participant and subscription events
 * keep current. Mix membership and SIP dual-stream changes go out as REST calls to emcuUrl.
 * Listener and caller callbacks are usually posted by method name to the stored Activity's UI
 * thread.
 */
package api;

import android.app.Activity;
import android.content.Context;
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

import com.alvoria.android.sdk.R;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.StringRequestCallable;

import com.mideto.base.http.interceptor.GsonRequestInterceptor;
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
import org.webrtc.EglBase;
import org.webrtc.EmptyVideoCapturer;
import org.webrtc.OwtScreenCapturerAndroid;
import org.webrtc.PeerConnection;
import org.webrtc.RTCStatsReport;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.SoftwareVideoEncoderFactory;
import org.webrtc.SurfaceViewRenderer;

import owt.base.ActionCallback;
import owt.base.AudioCodecParameters;
import owt.base.ContextInitialization;
import owt.base.LocalStream;
import owt.base.MediaCodecs;
import owt.base.MediaConstraints;
import owt.base.OwtError;
import owt.base.Stream;
import owt.base.VideoCapturer;
import owt.base.VideoCodecParameters;
import owt.conference.ConferenceClient;
import owt.conference.ConferenceClientConfiguration;
import owt.conference.ConferenceInfo;
import owt.conference.Participant;
import owt.conference.Publication;
import owt.conference.PublishOptions;
import owt.conference.RemoteMixedStream;
import owt.conference.RemoteStream;
import owt.conference.SubscribeOptions;
import owt.conference.Subscription;
import owt.utils.OwtDesktopCapturer;
import owt.utils.OwtVideoCapturer;

/**
 * Conference and subscription observers both point at this one object: init() registers it on the
 * client and subscribe() registers it on every subscription, so onMute/onUnmute arrive here for
 * any subscribed stream.
 */
public class UlinkManager implements ConferenceClient.ConferenceClientObserver, Subscription.SubscriptionObserver {
    private static final String TAG = "UlinkManager";
    /**
     * Built by init(); join, publish, subscribe and message calls all go through it, so init()
     * must run first.
     */
    private ConferenceClient client;
    /**
     * Base URL for every REST call made here (/rooms/name:, /tokens, /rooms/{id}/sipcalls,
     * /rooms/{id}/streams/{id}), and also the URL passed to client.join.
     */
    private String emcuUrl;
    private String apiUrl;
    /**
     * When non-empty, join() adds "Basic " plus this value as a common Authorization header.
     */
    private String auth;
    /**
     * init() replaces a null list with an empty one before building the RTC configuration.
     */
    private List<PeerConnection.IceServer> iceServers;
    private static final int MAX_THREAD_COUNT = 5;// 并行执行发布时的线程数
    /**
     * Screen capture and publish tasks share this pool. Camera publish and unpublish tasks run in
     * submission order on cameraExecutor.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(MAX_THREAD_COUNT);
    private ExecutorService cameraExecutor = Executors.newSingleThreadExecutor();
    /**
     * Created lazily under the class lock by getInstance().
     */
    private static UlinkManager manager;
    /**
     * Static, so it is shared by every renderer and by context setup; setEgl assigns it,
     * initRenderer creates one only if it is still null, and initContext reads its context for
     * both encoder and decoder acceleration options.
     */
    private static EglBase eglBase;
    /**
     * Keeps initContext's global initialization to one run per process, even if the manager is
     * configured again.
     */
    private static boolean init;
    private VideoCapturer capturer; // 本地视频采集器
    private VideoCapturer screenCapturer; // 本地屏幕分享视频采集器
    /**
     * Holds the camera LocalStream created by publish, but attachVideo also overwrites it with any
     * LocalStream it attaches; release and unpublish dispose it only when it really is a
     * LocalStream.
     */
    private Stream localStream; // 本地发布的媒体流
    private Stream localScreenStream; // 本地发布的屏幕分享流
    /**
     * Set when a camera publish succeeds; the mute methods, getPublishStats and
     * removeMediaFromMix's precondition all read it.
     */
    private Publication publication; // 本地流发布完成后的Publication
    private Publication screenPulication; // 共享流发布完成后的Publication
    /**
     * Set by a successful join; most lookups here return early or count zero while it is null.
     */
    private ConferenceInfo conferenceInfo; // 会议信息，包含本地信息和房间信息
    /**
     * A weak reference, so this manager does not keep the Activity alive; once it is cleared,
     * UI-thread callbacks from handleOnMainThread, unpublish and unpublishScreen are dropped.
     */
    private WeakReference<Activity> activityRef; // 当前Activity
    /**
     * Fallback timer started by leave(); onServerDisconnected cancels it so cleanup and
     * notification are not done twice.
     */
    private Timer delayForceExistTimer;
    private SurfaceViewRenderer localRenderer; // 本地视频发布视图
    private SurfaceViewRenderer remoteRenderer; // 远端视频视图
    private SurfaceViewRenderer localScreenRenderer; // 本地屏幕分享视图
    private ConferenceListener listener;
    /**
     * Stays "0x0" until getBestOptions runs; for offered 640x360 and 1280x720 it becomes
     * "1280x720".
     */
    private String remoteVideoResolution = "0x0";
    /**
     * Set when a mixed or non-screen SIP subscription succeeds; unsubscribeMix and
     * getSubscribeStats use it.
     */
    private Subscription mixSubscription; // 合流的订阅
    /**
     * The non-screen remote stream for remoteRenderer, set by subscribeMixStream,
     * subscribeSipStream and attachVideo; screen-share start and stop move it between renderers.
     */
    private Stream remoteStream;
    private Stream remoteScreenStream;

    /**
     * Finds the muted stream among the room's remote streams, then updates the owning
     * participant's flags and notifies the listener with the origin id and kind. Only the first
     * stream with that id is handled, and nothing happens before join.
     */
    @Override
    public void onMute(String streamId, MediaConstraints.TrackKind kind){
        LogManager.d(TAG, "onMute: id=" + streamId + ", kind=" + kind.kind);
        if (conferenceInfo == null){ return;}
        List<RemoteStream> remoteStreams = conferenceInfo.getRemoteStreams();
        for (RemoteStream remoteStream : remoteStreams){
            if (remoteStream.id().equals(streamId)){
                updateParticipnatMedia(remoteStream.origin(), kind, true);
                handleOnMainThread(listener, "onParticipantMute", remoteStream.origin(), kind);
                break;
            }
        }
    }
    @Override
    public void onUnmute(String streamId, MediaConstraints.TrackKind kind){
        LogManager.d(TAG, "onUnmute: id=" + streamId + ", kind=" + kind.kind);
        if (conferenceInfo == null){ return;}
        List<RemoteStream> remoteStreams = conferenceInfo.getRemoteStreams();
        for (RemoteStream remoteStream : remoteStreams){
            LogManager.d(TAG, "onUnmute: stream id=" + remoteStream.id());
            if (remoteStream.id().equals(streamId)){
                updateParticipnatMedia(remoteStream.origin(), kind, false);
                handleOnMainThread(listener, "onParticipantUnMute", remoteStream.origin(), kind);
                break;
            }
        }
    }

    /**
     * isMute is stored inverted, so a mute of AUDIO_AND_VIDEO sets both flags false. The loop does
     * not stop at a match, so every entry with that id is updated.
     */
    private void updateParticipnatMedia(String id, MediaConstraints.TrackKind kind, boolean isMute){
        for (ParticipantInfo info : participantList){
            if (info.getId().equals(id)){
                switch (kind){
                    case AUDIO:
                        info.setAudio(!isMute);
                        break;
                    case VIDEO:
                        info.setVideo(!isMute);
                        break;
                    case AUDIO_AND_VIDEO:
                        info.setAudio(!isMute);
                        info.setVideo(!isMute);
                        break;
                }
            }
        }
    }

    /**
     * Every call takes the class lock, including calls made after the instance exists.
     */
    public static UlinkManager getInstance() {
        synchronized (UlinkManager.class) {
            if (manager == null) {
                manager = new UlinkManager();
            }
            return manager;
        }
    }

    /**
     * The setters store values and return this so configuration can be chained before init(); none
     * of them rebuild an existing client.
     */
    public UlinkManager setUrl(String url) {
        emcuUrl = url;
        LogManager.d(TAG, "setUrl: " + url);
        return this;
    }

    public UlinkManager setApiUrl(String url) {
        apiUrl = url;
        return this;
    }

    public UlinkManager setAuth(String auth) {
        this.auth = auth;
        return this;
    }

    public UlinkManager setIceServers(List<PeerConnection.IceServer> iceServers) {
        this.iceServers = iceServers;
        return this;
    }

    /**
     * Only a weak reference is kept; the Activity is used solely for runOnUiThread dispatch.
     */
    public UlinkManager setContext(Activity context) {
        this.activityRef = new WeakReference<>(context);
        return this;
    }

    public UlinkManager setEgl(EglBase egl) {
        eglBase = egl;
        return this;
    }

    /**
     * Replaces any earlier listener, so only one is held at a time.
     */
    public UlinkManager addListener(ConferenceListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * TLS uses AsyncHttpUtil's SSLContext and the platform default hostname verifier, and ICE
     * comes from iceServers. Each call creates and registers a new client that replaces the field,
     * so set any ICE servers before calling it.
     */
    public ConferenceClient init() {
        if (iceServers == null){
            iceServers = new ArrayList<>();
        }
        PeerConnection.RTCConfiguration rtcConfiguration = new PeerConnection.RTCConfiguration(iceServers);
        ConferenceClientConfiguration configuration = ConferenceClientConfiguration.builder()
                .setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier())
                .setSSLContext(AsyncHttpUtil.getHttpClient().getSSLContext())
                .setRTCConfiguration(rtcConfiguration)
                .build();
        client = new ConferenceClient(configuration);
        client.addObserver(this);
        return client;
    }

    /**
     * Must run after eglBase is set, since both acceleration contexts are taken from it; the flag
     * makes later calls do nothing.
     */
    private void initContext(Context context) {
        if (!init){
            ContextInitialization contextInitialization = ContextInitialization.create()
                    .setApplicationContext(context)
                    .setCustomizedVideoEncoderFactory(new SoftwareVideoEncoderFactory())
                    .setCustomizedVideoDecoderFactory(new SoftwareVideoDecoderFactory())
                    .setVideoHardwareAccelerationOptions(eglBase.getEglBaseContext(), eglBase.getEglBaseContext());
            // 初始化context
            contextInitialization.initialize();
            init = true;
        }
    }

    /**
     * Creates a shared EglBase only when none was set, then initializes whichever of the local and
     * remote renderers exist.
     */
    private void initRenderer() {
        if (eglBase == null) {
            eglBase = EglBase.create();
        }
        if (localRenderer != null) {
            localRenderer.init(eglBase.getEglBaseContext(), null);
        }
        if (remoteRenderer != null) {
            remoteRenderer.init(eglBase.getEglBaseContext(), null);
        }
    }

    public SurfaceViewRenderer getLocalRenderer() {
        return localRenderer;
    }

    public UlinkManager setLocalRenderer(SurfaceViewRenderer localRenderer) {
        this.localRenderer = localRenderer;
        return this;
    }

    public SurfaceViewRenderer getRemoteRenderer() {
        return remoteRenderer;
    }

    public UlinkManager setRemoteRenderer(SurfaceViewRenderer remoteRenderer) {
        this.remoteRenderer = remoteRenderer;
        return this;
    }

    public SurfaceViewRenderer getLocalScreenRenderer() {
        return localScreenRenderer;
    }

    public UlinkManager setLocalScreenRenderer(SurfaceViewRenderer localScreenRenderer) {
        this.localScreenRenderer = localScreenRenderer;
        return this;
    }

    /**
     * These source names are matched in chooseCapturer to pick the capturer type for camera (main)
     * and screen (second) publishing.
     */
    private String mainSourceName = "/dev/video0";
    private String secondSourceName = "/dev/video1";
    /**
     * Only "640x360", "1280x720" and "1920x1080" are recognized by chooseCapturer; any other
     * string captures at 1280x720.
     */
    private String mainResolution = "1280x720";
    private String secondResolution = "1280x720";
    /**
     * Decides the screen publish path: true adds the screen video to the "common" mixed view,
     * false starts a SIP dual stream through updateBfcpDualStream. Its negation is also passed to
     * chooseCapturer as isVideoCast.
     */
    private boolean screenInMainView = false;
    /**
     * Replaced as a whole on each successful join, then changed in place by join/leave events and
     * the update methods below.
     */
    private List<ParticipantInfo> participantList = new ArrayList<>();

    public UlinkManager setMainSourceName(String sourceName){
        this.mainSourceName = sourceName;
        return this;
    }

    public UlinkManager setSecondSourceName(String secondName){
        this.secondSourceName = secondName;
        return this;
    }

    public UlinkManager setMainResolution(String mainResolution){
        this.mainResolution = mainResolution;
        return this;
    }

    public UlinkManager setSecondResolution(String secondResolution){
        this.secondResolution = secondResolution;
        return this;
    }

    public UlinkManager setScreenInMainView(Boolean screenInMainView){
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
     * The Authorization header is added to AsyncHttpUtil's common headers before any request, so
     * the room lookup and token request carry it, and it stays on later requests too.
     */
    public void join(final JoinModel model, final ActionCallback<ConferenceInfo> callback){
        if (needAuth()){
            // 这里注意，设置的http的公共头部，以后的所有请求都会带这个header
            AsyncHttpUtil.addCommandHeader("Authorization", "Basic " + auth);
        }
        joinInternal(model, callback);
    }

    private boolean needAuth(){
        return !TextUtils.isEmpty(auth);
    }

    public List<ParticipantInfo> getParticipantList() {
        return participantList;
    }

    /**
     * Matches on terminal name, not participant id; when nothing matches it returns a fresh empty
     * ParticipantInfo instead of null.
     */
    public ParticipantInfo getParticipantByUUID(String uuid) {
        for (ParticipantInfo p : participantList) {
            if (p.getTerminalName().equals(uuid)) {
                return p;
            }
        }
        return new ParticipantInfo();
    }

    /**
     * 更新与会者当前正在讲话的人
     * @param speakerUUIDs 正在讲话的人的UUID
     */
    public void updateSpeaker(String speakerUUIDs) {
        for (ParticipantInfo p : participantList) {
            if (p.getTerminalName().equals(speakerUUIDs)) {
                p.setSpeaker(true);
            } else {
                p.setSpeaker(false);
            }
        }
    }

    /**
     * 更新与会者手的状态
     * @param handUUIDs 举手
     */
    public void updateHands(ArrayList<String> handUUIDs) {
        for (ParticipantInfo p : participantList) {
            p.setHands(false);
        }
        for (ParticipantInfo p : participantList) {
            for (String uuid : handUUIDs) {
                if (uuid.equals(p.getTerminalName())) {
                    p.setHands(true);
                }
            }
        }
    }

    /**
     * 更新哪个是主持人
     * @param uuid uuid
     */
    public void updateHost(String uuid) {
        for (ParticipantInfo p : participantList) {
            if (p.getTerminalName().equals(uuid)) {
                p.setHost(true);
            } else {
                p.setHost(false);
            }
        }
    }

    /**
     * A non-empty room id wins over a number, and empty strings count as absent. With neither, the
     * listener gets onRoomDisconnected and the callback is never invoked.
     */
    private void joinInternal(final JoinModel model, final ActionCallback<ConferenceInfo> callback){
        if (model == null) {
           throw new IllegalArgumentException();
        } else if (model.getRoom() != null && !"".equals(model.getRoom())){
            LogManager.d(TAG, "joinWithId = " + model.getRoom());
            joinWithId(model, callback);
        } else if (model.getNumber() != null && !"".equals(model.getNumber())){
            LogManager.d(TAG, "joinwithNumber = " + model.getNumber());
            joinWithNumber(model.getNumber(), model, callback);
        } else {
            handleOnMainThread(listener, "onRoomDisconnected");
        }
    }

    /**
     * Looks up the room by name, copies the "_id" field into the model and continues with
     * joinWithId. optString yields "" when the field is absent, and the join then proceeds with
     * that empty room. Failures go straight to callback.onFailure rather than through
     * handleOnMainThread.
     */
    private void joinWithNumber(String number, JoinModel model, final ActionCallback<ConferenceInfo> callback){
        AsyncHttpUtil.get()
                .url(emcuUrl + "/rooms/name:" +  number)
                .mainThread(true)
                .build()
                .request(new StringRequestCallable() {
                    @Override
                    public void onSuccess(String s) {
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            model.setRoom(jsonObject.optString("_id"));
                            joinWithId(model, callback);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onFailure(new OwtError(e.getMessage()));
                        }
                    }
                    @Override
                    public void onFailed(int i, String s) {
                        callback.onFailure(new OwtError(s));
                    }
                });
    }

    /**
     * The model is serialized by the Gson interceptor and posted to /tokens. The response body is
     * passed unchanged to client.join as the token, and the join outcome is posted to the UI
     * thread.
     */
    private void joinWithId(JoinModel model, final ActionCallback<ConferenceInfo> callback) {
        AsyncHttpUtil
                .postJson()
                .url(emcuUrl + "/tokens")
                .mainThread(true)
                .reqObj(model)
                .requestInterceptor(new GsonRequestInterceptor())
                .build()
                .request(new StringRequestCallable() {
                    @Override
                    public void onSuccess(String s) {
                        client.join(s, new ActionCallback<ConferenceInfo>() {
                            @Override
                            public void onSuccess(ConferenceInfo result) {
                                // conferenceInfo and participantList are assigned before the
                                // caller's onSuccess is posted, so the callback sees the new room
                                // state; screen-share checks and leave observers are set up after
                                // that.
                                conferenceInfo = result;
                                List<ParticipantInfo> list = ParticipantInfo.wrapParticipantList(result.getParticipants());
                                syncParticipantStatus(result.getRemoteStreams(), list);
                                participantList = list;
                                handleOnMainThread(callback, "onSuccess", result);
                                checkScreenSharing(result.getRemoteStreams());
                                // This local list holds OWT Participant objects and shadows the
                                // participantList field; leave observers are attached to these
                                // objects, not to the wrapped ParticipantInfo entries.
                                List<Participant> participantList = result.getParticipants();
                                for (Participant p : participantList) {
                                    addParticipantObserver(p);
                                }
                            }

                            @Override
                            public void onFailure(OwtError error) {
                                handleOnMainThread(callback, "onFailure", error);
                            }
                        }, emcuUrl);
                    }

                    @Override
                    public void onFailed(int i, String s) {
                        LogManager.e(TAG, "joinWithNumber onFailed:" + "code=" + i + ", msg=" + s);
                        callback.onFailure(new OwtError(s));
                    }
                });
    }

    /**
     * Returns false before join, because conferenceInfo is null.
     */
    public boolean equalsMyId(String id) {
        LogManager.d(TAG, "equalsMyId: " + (conferenceInfo != null ? conferenceInfo.self().id : null));
        return conferenceInfo != null && conferenceInfo.self().id.equals(id);
    }

    /**
     * Only the first screen-sharing stream found gets an end observer and an onScreenSharing(true)
     * notification.
     */
    private void checkScreenSharing(List<RemoteStream> remoteStreams) {
        for (RemoteStream remoteStream : remoteStreams){
            if (isScreenSharingStream(remoteStream)){
                addScreenStreamObserver(remoteStream);
                break;
            }
        }
    }

    /**
     * Decides whether publishScreen refuses to start because some remote screen share is already
     * present.
     */
    private boolean hasScreenSharing(List<RemoteStream> remoteStreams) {
        for (RemoteStream remoteStream : remoteStreams) {
            if (isScreenSharingStream(remoteStream)){
                return true;
            }
        }
        return false;
    }

    /**
     * Notifies onScreenSharing(true) straight away. When the stream ends, the local camera stream
     * and the saved remote stream are reattached to their own renderers, then
     * onScreenSharing(false) is sent.
     */
    private void addScreenStreamObserver(RemoteStream remoteStream) {
        remoteStream.addObserver(new owt.base.RemoteStream.StreamObserver() {
            @Override
            public void onEnded() {
                onScreenSharingStop(localStream, UlinkManager.this.remoteStream);
                handleOnMainThread(listener, "onScreenSharing", remoteStream.origin(), false);
            }

            @Override
            public void onUpdated() {

            }
        });
        handleOnMainThread(listener, "onScreenSharing", remoteStream.origin(), true);
    }

    /**
     * Acts only on streams whose origin is this client's own id, so a stream published here is
     * reported back as onMyStreamAdded with status updates; others are ignored. It reads
     * conferenceInfo, so it relies on join having completed.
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
     * A participant's audio or video flag is true only if the stream status is exactly "active".
     * Each stream updates the first participant with its origin id; if one participant owns
     * several streams, the last stream in the list decides the flags.
     */
    private void syncParticipantStatus(List<RemoteStream> remoteStreams, List<ParticipantInfo> participantList) {
        for(int i = 0; i < remoteStreams.size(); i ++) {
            RemoteStream st = remoteStreams.get(i);
            for(int j = 0; j < participantList.size(); j ++) {
                ParticipantInfo pi = participantList.get(j);
                if(st.origin().equals(pi.getId())) {
                    pi.setAudio("active".equals(st.audioStatus));
                    pi.setVideo("active".equals(st.videoStatus));
                    break;
                }
            }
        }
    }

    /**
     * Finds the first public method on caller with the given name and invokes it with args on the
     * UI thread, so callers need not know the callback's type. Overloads are not told apart; if an
     * invocation throws, the loop moves on to the next method with that name. Nothing happens when
     * caller is null or the Activity is gone. Boxed arguments such as View.GONE are unboxed by
     * Method.invoke.
     */
    private void handleOnMainThread(final Object caller, final String callbackName, final Object... args){
        if (caller != null && activityRef != null && activityRef.get() != null){
            activityRef.get().runOnUiThread(() -> {
                Method[] methods = caller.getClass().getMethods();
                for (Method method : methods) {
                    if (method.getName().equals(callbackName)){
                        try {
                            method.invoke(caller, args);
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

    /**
     * The listener is told about every added stream first; then screen streams get screen-share
     * tracking and others get the own-stream check.
     */
    @Override
    public void onStreamAdded(RemoteStream remoteStream) {
        handleOnMainThread(listener, "onStreamAdded", remoteStream);
        // 判断是否为共享流
        if (isScreenSharingStream(remoteStream)){
            addScreenStreamObserver(remoteStream);
        } else {
            addMediaStreamObserver(remoteStream);
        }
    }

    /**
     * True for either kind of share: a screen-cast stream from a client, or a SIP slide stream.
     */
    public boolean isScreenSharingStream(RemoteStream remoteStream) {
        return isUlinkScreenSharingStream(remoteStream) || isSipScreenSharingStream(remoteStream);
    }

    /**
     * A stream counts as a screen cast if its video source is SCREEN_CAST or its "type" attribute
     * is "screen-cast".
     */
    private boolean isUlinkScreenSharingStream(RemoteStream remoteStream){
        if (remoteStream != null) {
            if(remoteStream.getStreamSourceInfo().videoSourceInfo == Stream.StreamSourceInfo.VideoSourceInfo.SCREEN_CAST) {
                return true;
            } else if (remoteStream.getAttributes() != null && "screen-cast".equals(remoteStream.getAttributes().get("type"))){
                return true;
            }
        }
        return false;
    }

    /**
     * SIP slide streams are recognized only by "slide" appearing in the stream id.
     */
    private boolean isSipScreenSharingStream(RemoteStream remoteStream) {
        return remoteStream != null && remoteStream.id().contains("slide");
    }

    /**
     * SIP streams are recognized by an origin id starting with "SipOut".
     */
    private boolean isSipStream(RemoteStream remoteStream){
        return  remoteStream != null && remoteStream.origin().startsWith("SipOut");
    }

    /**
     * Participants with role "monitor" are kept out of participantList, get no leave observer and
     * are not announced to the listener.
     */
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
     * On leave the observer removes itself first, then rewraps the participant to get its id,
     * drops it from the list and notifies onParticipantLeaved.
     */
    private void addParticipantObserver(final Participant participant){
        if (participant != null){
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
    }

    /**
     * Scans the whole list and keeps the last index whose id matches, then removes by that index.
     */
    private void removeParticipantFromList(ParticipantInfo info) {
        int position = -1;
        for (int i = 0; i < participantList.size(); i ++) {
            ParticipantInfo pInfo = participantList.get(i);
            if (pInfo.getId().equals(info.getId())) {
                position = i;
            }
        }

        participantList.remove(position);
    }

    @Override
    public void onMessageReceived(String message, String senderId, String receiverId) {
        handleOnMainThread(listener, "onMessageReceived", message, senderId, receiverId);
    }

    /**
     * Cancelling the leave timer first keeps its delayed release and onRoomDisconnected from
     * repeating the work done here.
     */
    @Override
    public void onServerDisconnected() {
        if (delayForceExistTimer != null){
            delayForceExistTimer.cancel();
        }
        release();
        handleOnMainThread(listener, "onRoomDisconnected");
    }

    /**
     * Stops and disposes both capturers, disposes the local streams and releases the local and
     * remote renderers. The renderer fields are set to null here, so they must be set again before
     * the next session. Publications, subscriptions and the client itself are not touched.
     */
    private void release(){
        if (capturer != null){
            try {
                capturer.stopCapture();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            capturer.dispose();
            capturer = null;
        }
        if (null != screenCapturer) {
            try {
                screenCapturer.stopCapture();
                screenCapturer.dispose();
                screenCapturer = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (localStream instanceof LocalStream){
            try {
                ((LocalStream)localStream).dispose();
            } catch (Exception e){
                e.printStackTrace();
            }
            localStream = null;
        }
        if (localScreenStream instanceof LocalStream){
            try {
                ((LocalStream)localScreenStream).dispose();
            } catch (Exception e) {
                e.printStackTrace();
            }
            localScreenStream = null;
        }
        if (localRenderer != null){
            localRenderer.release();
            localRenderer = null;
        }

        if (remoteRenderer != null){
            remoteRenderer.release();
            remoteRenderer = null;
        }
    }

    // ------------------------------------------------------------------------publish screen-----------------------------------------------------------------------

    private Intent projectionIntent;

    /**
     * Needs a joined room, since conferenceInfo is read without a null check. The intent is stored
     * for chooseCapturer's "Android-Projection" source. An existing remote screen share makes the
     * call fail with a message. Video is H264 at 1500 Kbps.
     */
    public void publishScreen(Intent projectionIntent, final ActionCallback<Publication> callback){
        if (projectionIntent == null){
            handleOnMainThread(callback, "onFailure", new OwtError("Intent is NULL"));
            return;
        }
        this.projectionIntent = projectionIntent;
        if (hasScreenSharing(conferenceInfo.getRemoteStreams())){
            handleOnMainThread(callback, "onFailure", new OwtError("其他用户正在共享"));
            return;
        }
        // 设置发布的视频编码参数，设置码率为 1500 Kbps
        owt.base.VideoEncodingParameters ep = new owt.base.VideoEncodingParameters(new owt.base.VideoCodecParameters(MediaCodecs.VideoCodec.H264), 1500);
        // PublishOptions是用来规定发布时的音视频编码参数的配置项
        PublishOptions options = PublishOptions.builder()
                .addVideoParameter(ep)
                .build();
        // 设置发布回调
        final ActionCallback<owt.conference.Publication> publishCallback = new ActionCallback<owt.conference.Publication>() {
            @Override
            public void onSuccess(final owt.conference.Publication publication) {
                UlinkManager.this.screenPulication = publication;
                // A successful screen publish either adds its video to the "common" mixed view
                // (addvideo, since isMute is false) or starts a SIP dual stream with StartBFCP; a
                // failure cleans up through unpublishScreen(null).
                if (screenInMainView) {
                    removeMediaFromMix(MediaConstraints.TrackKind.VIDEO, false, publication.id(), null);
                } else {
                    updateBfcpDualStream(true, publication.id());
                }
                handleOnMainThread(callback, "onSuccess", publication);
            }
            @Override
            public void onFailure(final OwtError owtError) {
                unpublishScreen(null);
                handleOnMainThread(callback, "onFailure", owtError);
            }
        };
        // Capturer creation and publishing run on the pool, off the calling thread. The source is
        // secondSourceName, so screen projection is used only when that name is
        // "Android-Projection".
        executor.execute(() -> {
            screenCapturer = chooseCapturer(secondSourceName, secondResolution, !screenInMainView);
            localScreenStream = new LocalStream(screenCapturer);
            client.publish((LocalStream) localScreenStream, options, publishCallback);
        });
    }

    /**
     * The renderer is shown at once only when video is requested. Audio and video are both
     * captured and published, and tracks the caller did not ask for are muted on the publication
     * after it succeeds. Video is H264 at 512 Kbps.
     */
    public void publish(boolean audio, boolean video, final ActionCallback<Publication> callback) {
        if (localRenderer != null && video) {
            localRenderer.setVisibility(View.VISIBLE);
        }
        // 设置发布的视频编码参数，设置码率为 512 Kbps
        owt.base.VideoEncodingParameters ep = new owt.base.VideoEncodingParameters(new owt.base.VideoCodecParameters(MediaCodecs.VideoCodec.H264), 512);
        // PublishOptions是用来规定发布时的音视频编码参数的配置项
        PublishOptions options = PublishOptions.builder()
                .addVideoParameter(ep)
                .build();
        // 设置发布回调
        final ActionCallback<owt.conference.Publication> publishCallback = new ActionCallback<owt.conference.Publication>() {
            @Override
            public void onSuccess(final owt.conference.Publication publication) {
                UlinkManager.this.publication = publication;
                if (!audio){
                    publication.mute(MediaConstraints.TrackKind.AUDIO, null);
                }
                if (!video){
                    publication.mute(MediaConstraints.TrackKind.VIDEO, null);
                }
                handleOnMainThread(callback, "onSuccess", publication);
            }
            @Override
            public void onFailure(final OwtError owtError) {
                LogManager.d(TAG, "publish error: " + owtError.errorMessage);
                handleOnMainThread(callback, "onFailure", owtError);
            }
        };
        // Runs on the single camera thread, after any unpublish queued earlier, so a quick
        // publish, unpublish, publish sequence keeps its order.
        cameraExecutor.execute(() -> {
            capturer = chooseCapturer(mainSourceName, mainResolution, false);
            localStream = new LocalStream(capturer, new owt.base.MediaConstraints.AudioTrackConstraints());
            attachVideo(localStream, localRenderer);
            client.publish((LocalStream) localStream, options, publishCallback);
        });

    }

    /**
     * Resolution strings map to fixed sizes, falling back to 1280x720; e.g. "/dev/video0" with
     * "1920x1080" gives an OwtVideoCapturer at 1920x1080 and 15 fps. "/dev/video1" and
     * "/dev/video2" give a desktop capturer at 5 fps only on the device model named here, and an
     * EmptyVideoCapturer at 10 otherwise. Unknown source names fall through to the last
     * OwtVideoCapturer setup.
     */
    private VideoCapturer chooseCapturer(String sourceName, String resolution, boolean isVideoCast){
        int width = 1280;
        int height = 720;
        switch (resolution){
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
        }

        switch (sourceName){
            case "Android-Projection": // 屏幕分享
                return new OwtScreenCapturerAndroid(projectionIntent, width, height);
            case "/dev/video0":
                return OwtVideoCapturer.create(width, height, 15, false, true, null);
            case "/dev/video1":
            case "/dev/video2":
                if ("HD Z3".equals(Build.MODEL)){
                    return OwtDesktopCapturer.create(width, height, 5, true, false, null);
                }else {
                    return new EmptyVideoCapturer(isVideoCast, 10);
                }
            default:
                return OwtVideoCapturer.create(width, height, 15, true, true, null);
        }
    }

    /**
     * The renderer is hidden at once on the calling thread. Stopping the publication, detaching,
     * disposing the stream and stopping the capturer happen in order on the camera thread, and
     * then onSuccess(null) is posted to the UI thread if the Activity is still alive.
     */
    public void unpublish(final ActionCallback<Void> callback) {
        if (null != localRenderer) {
            localRenderer.setVisibility(View.GONE);
        }
        cameraExecutor.execute(() -> {
            if (null != publication) {
                publication.stop();
            }
            if (localStream instanceof LocalStream){
                dettachCurrentStream(localRenderer);
                ((LocalStream)localStream).dispose();
                localStream = null;
            }
            if (null != capturer) {
                try {
                    capturer.stopCapture();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                capturer.dispose();
                capturer = null;
            }
            if (callback != null && activityRef != null && activityRef.get() != null){
                activityRef.get().runOnUiThread(() -> callback.onSuccess(null));
            }
        });
    }

    /**
     * Whenever a screen publication exists, a StopBFCP request goes out before it is stopped,
     * whichever path publishScreen took. The stream is then disposed and the capturer stopped on
     * the pool thread.
     */
    public void unpublishScreen(final ActionCallback<Void> callback){
        executor.execute(() -> {
            if (null != screenPulication) {
                updateBfcpDualStream(false, screenPulication.id());
                screenPulication.stop();
                screenPulication = null;
            }
            if (localScreenStream instanceof LocalStream){
                ((LocalStream)localScreenStream).dispose();
                localScreenStream = null;
            }
            if (null != screenCapturer) {
                try {
                    screenCapturer.stopCapture();
                    screenCapturer.dispose();
                    screenCapturer = null;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (callback != null && activityRef != null && activityRef.get() != null){
                activityRef.get().runOnUiThread(() -> callback.onSuccess(null));
            }
        });
    }

    /**
     * action true sends "event:StartBFCP" and false sends "event:StopBFCP". Incoming audio and
     * video are enabled and outgoing audio and video both come from mediaId. The POST result is
     * ignored apart from a log on failure. It reads conferenceInfo, so a joined room is required.
     */
    private void updateBfcpDualStream(boolean action, String mediaId){
        MediaOptions options = new MediaOptions();
        options.setPeerURI(action ? "event:StartBFCP" : "event:StopBFCP");
        options.getMediaIn().setAudio(true);
        options.getMediaIn().setVideo(true);
        MediaOptions.Audio audio = new MediaOptions.Audio(mediaId);
        MediaOptions.Video video = new MediaOptions.Video(mediaId);
        options.getMediaOut().setAudio(audio);
        options.getMediaOut().setVideo(video);
        AsyncHttpUtil
                .postJson()
                .url(emcuUrl + "/rooms/" + conferenceInfo.id() + "/sipcalls")
                .reqObj(options)
                .requestInterceptor(new GsonRequestInterceptor())
                .build()
                .request(new StringRequestCallable() {
                    @Override
                    public void onSuccess(String s) {

                    }

                    @Override
                    public void onFailed(int i, String s) {
                        LogManager.e(TAG, "updateBfcpDualStream failed: " + s);
                    }
                });
    }

    // ------------------------------------------------------------------------subscribe-----------------------------------------------------------------------

    public void subscribeMixStream(final ActionCallback<Subscription> callback){
        // Uses the first remote stream that is the "common" mixed view. Nothing happens, and the
        // callback is not called, before join, when remoteRenderer is unset or when no such stream
        // exists. The chosen stream is stored in remoteStream before subscribing.
        if (conferenceInfo != null && remoteRenderer != null){
            RemoteStream chooseStream = null;
            for(RemoteStream remoteStream : conferenceInfo.getRemoteStreams()) {
                if (isRemoteMixStream(remoteStream)){
                    chooseStream = remoteStream;
                    break;
                }
            }
            if (chooseStream != null) {
                remoteStream = chooseStream;
                SubscribeOptions options = getBestOptions(chooseStream);
                subscribe(chooseStream, remoteRenderer, options, callback);
            }
        }
    }

    /**
     * Same flow as subscribeMixStream but takes the first stream whose origin starts with
     * "SipOut"; if that stream is a slide stream, subscribe() treats it as a screen share.
     */
    public void subscribeSipStream(final ActionCallback<Subscription> callback){
        if (conferenceInfo != null && remoteRenderer != null){
            RemoteStream chooseStream = null;
            for(RemoteStream remoteStream : conferenceInfo.getRemoteStreams()) {
                if (isSipStream(remoteStream)){
                    chooseStream = remoteStream;
                    break;
                }
            }
            if (chooseStream != null) {
                remoteStream = chooseStream;
                SubscribeOptions options = getBestOptions(chooseStream);
                subscribe(chooseStream, remoteRenderer, options, callback);
            }
        }
    }

    /**
     * Only SIP slide streams are looked for here, not client screen casts, and the request asks
     * for video only. After success, subscribe() moves the streams between renderers through
     * onScreenSharingStart.
     */
    public void subscribeScreenStream(final ActionCallback<Subscription> callback) {
        if (conferenceInfo != null){
            RemoteStream chooseStream = null;
            for(RemoteStream remoteStream : conferenceInfo.getRemoteStreams()) {
                if (isSipScreenSharingStream(remoteStream)){
                    chooseStream = remoteStream;
                    break;
                }
            }
            if (chooseStream != null) {
                remoteScreenStream = chooseStream;
                SubscribeOptions options = getScreenSubscriveOptions(chooseStream);
                subscribe(chooseStream, remoteRenderer, options, callback);
            }
        }
    }

    /**
     * Mixed streams and non-screen SIP streams become mixSubscription, are drawn on the given
     * renderer and resubscribe when they end. Screen streams instead move streams between
     * renderers. Every subscription is observed here for mute events, and a null stream does
     * nothing without calling back.
     */
    public void subscribe(final RemoteStream remoteStream, final SurfaceViewRenderer renderer, SubscribeOptions options, final ActionCallback<Subscription> callback){
        if (remoteStream != null){
            client.subscribe(remoteStream, options, new ActionCallback<Subscription>() {
                @Override
                public void onSuccess(Subscription subscription) {
                    if (isRemoteMixStream(remoteStream) || (isSipStream(remoteStream) && !isScreenSharingStream(remoteStream))){ // 混流订阅
                        mixSubscription = subscription;
                        attachVideo(remoteStream, renderer);
                        remoteStream.addObserver(new owt.base.RemoteStream.StreamObserver() {
                            @Override
                            public void onEnded() {
                                // 合流结束后重新订阅
                                Log.d(TAG, "onEnded: RemoteMixStream ended");
                                // Stops the old subscription and searches again for a "common"
                                // mixed stream, even when the stream that ended was a SIP stream.
                                unsubscribeMix();
                                subscribeMixStream(callback);
                            }

                            @Override
                            public void onUpdated() {

                            }
                        });
                    } else if (isScreenSharingStream(remoteStream)){ // 共享流订阅
                        // Puts the saved remote stream on localRenderer and the screen stream on
                        // remoteRenderer, since onScreenSharingStart takes them as (local,
                        // remote).
                        onScreenSharingStart(UlinkManager.this.remoteStream, UlinkManager.this.remoteScreenStream);
                    }
                    subscription.addObserver(UlinkManager.this);
                    handleOnMainThread(callback, "onSuccess", subscription);
                }

                @Override
                public void onFailure(OwtError owtError) {
                    handleOnMainThread(callback, "onFailure", owtError);
                }
            });
        }
    }

    /**
     * All three must hold: MIXED source, a RemoteMixedStream instance and the "common" view.
     */
    private boolean isRemoteMixStream(RemoteStream remoteStream){
        return (remoteStream.getStreamSourceInfo().videoSourceInfo == Stream.StreamSourceInfo.VideoSourceInfo.MIXED && remoteStream instanceof RemoteMixedStream && ((RemoteMixedStream) remoteStream).view.equals("common"));
    }

    /**
     * Stops the subscription but keeps the reference, so getSubscribeStats still reaches it.
     */
    public void unsubscribeMix(){
        if (mixSubscription != null){
            mixSubscription.stop();
        }
    }

    // ------------------------------------------------------------------------mute/unmute-----------------------------------------------------------------------

    public void muteAudio(boolean mute, boolean removeFromMix, final ActionCallback<Void> callback){
        // Does nothing until a camera publication exists. Track mute and mix membership are
        // separate requests: removeFromMix true removes this audio from the "common" view and
        // false adds it back, whatever mute is.
        if (publication != null){
            if (mute) {
                publication.mute(MediaConstraints.TrackKind.AUDIO, callback);
            } else {
                publication.unmute(MediaConstraints.TrackKind.AUDIO, callback);
            }
            removeMediaFromMix(MediaConstraints.TrackKind.AUDIO, removeFromMix, publication.id(), null);
        }
    }

    /**
     * The local renderer's visibility changes only after the server confirms, through a reflective
     * setVisibility call on the UI thread. The caller's callback runs on whichever thread the mute
     * result arrives on.
     */
    public void muteVideo(final boolean mute, boolean removeFromMix, final ActionCallback<Void> callback){
        // 视频mute成功回调后再更新Renderer的可见性
        ActionCallback<Void> muteVideoActionCallback = new ActionCallback<Void>(){
            @Override
            public void onSuccess(Void aVoid) {
                handleOnMainThread(localRenderer, "setVisibility", mute ? View.GONE : View.VISIBLE);
                if (callback != null){
                    callback.onSuccess(aVoid);
                }
            }
            @Override
            public void onFailure(OwtError owtError) {
                if (callback != null){
                    callback.onFailure(owtError);
                }
            }
        };
        if (publication != null) {
            if (mute) {
                publication.mute(MediaConstraints.TrackKind.VIDEO, muteVideoActionCallback);
            } else {
                publication.unmute(MediaConstraints.TrackKind.VIDEO, muteVideoActionCallback);
            }
            // Mix membership and the camera change are not held back for the mute result; they run
            // right after the request is sent.
            removeMediaFromMix(MediaConstraints.TrackKind.VIDEO, removeFromMix, publication.id(), null);
            releaseCamera(mute);
        }
    }

    /**
     * Unmuting restarts capture at a fixed 640x360 and 30 fps, so e.g. a camera published at
     * "1920x1080" comes back at 640x360.
     */
    private void releaseCamera(boolean mute){
        if (capturer != null){
            if (mute) {
                try {
                    capturer.stopCapture();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                capturer.startCapture(640, 360, 30);
            }
        }
    }

    // ------------------------------------------------------------------------Camera-----------------------------------------------------------------------

    public void switchCamera(){
        // Only OwtVideoCapturer can switch; desktop and empty capturers are left alone.
        if (capturer instanceof OwtVideoCapturer) {
            OwtVideoCapturer videoCapturer = (OwtVideoCapturer) capturer;
            videoCapturer.switchCamera();
        }
    }

    // ------------------------------------------------------------------------Message-----------------------------------------------------------------------

    public void sendMsg(String receiverId, String message, final ActionCallback<Void> callback){
        // Both outcomes are posted to the UI thread; with no client the failure "client is null"
        // is reported the same way.
        if (client != null) {
            client.send(receiverId, message, new ActionCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    handleOnMainThread(callback, "onSuccess", aVoid);
                }

                @Override
                public void onFailure(OwtError owtError) {
                    handleOnMainThread(callback, "onFailure", owtError);
                }
            });
        } else {
            handleOnMainThread(callback, "onFailure", new OwtError("client is null"));
        }
    }

    /**
     * Builds a patch array on the inViews path with value "common"; e.g. kind VIDEO with isMute
     * true sends [{"op":"removevideo","path":"/info/inViews","value":"common"}] to the stream with
     * this id. A camera publication and a joined room are required even when id belongs to another
     * publication. The callback is used only for the failure with code -1; the server reply is not
     * passed on.
     */
    public void removeMediaFromMix(final MediaConstraints.TrackKind kind, final boolean isMute, final String id, final HttpCallback callback){
        JSONArray jsonArray = new JSONArray();
        JSONObject audio = new JSONObject();
        JSONObject video = new JSONObject();
        try {
            audio.put("op", isMute ? "removeaudio" : "addaudio");
            audio.put("path", "/info/inViews");
            audio.put("value", "common");
            video.put("op", isMute ? "removevideo" : "addvideo");
            video.put("path", "/info/inViews");
            video.put("value", "common");
        } catch (JSONException e) {
            return;
        }
        // The switch uses the kind's string form ("audio", "video", "av"); "av" adds both
        // operations, audio first.
        switch (kind.kind){
            case "audio":
                jsonArray.put(audio);
                break;
            case "video":
                jsonArray.put(video);
                break;
            case "av":
                jsonArray.put(audio);
                jsonArray.put(video);
                break;
        }
        if (conferenceInfo == null || publication == null){
            if (callback != null) {
                callback.onFailed(-1, "conferenceInfo or publication is null.");
            }
            return;
        }
        AsyncHttpUtil
                .patchJson()
                .url(emcuUrl + "/rooms/" + conferenceInfo.id() + "/streams/" + id)
                .mainThread(true)
                .reqObj(jsonArray)
                .build()
                .request(new StringRequestCallable() {
                    @Override
                    public void onSuccess(String string) {
                    }

                    @Override
                    public void onFailed(int code, String msg) {
                    }
                });
    }

    // ------------------------------------------------------------------------Leave-----------------------------------------------------------------------

    public void leave(){
        // Leaving only asks the server; local cleanup waits for onServerDisconnected or the
        // fallback timer.
        if (client != null){
            client.leave();
        }
        countDownLeave();
    }

    /**
     * Replaces any pending timer. After 3000 ms it releases local resources and notifies
     * onRoomDisconnected unless onServerDisconnected cancels it first. It runs on the Timer
     * thread, and handleOnMainThread moves the notification to the UI thread.
     */
    private void countDownLeave(){
        if (delayForceExistTimer != null){
            delayForceExistTimer.cancel();
        }
        delayForceExistTimer = new Timer();
        delayForceExistTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                release();
                handleOnMainThread(listener, "onRoomDisconnected");
                delayForceExistTimer.cancel();
                delayForceExistTimer = null;
            }
        }, 3000);
    }

    /**
     * Takes the entry with the largest width and that entry's height; a tie in width keeps the
     * earlier entry, so 1280x720 then 1280x960 yields 1280x720. The frame rate is the largest
     * offered, but at least 5: [6, 12, 24] gives 24 and an empty list gives 5. Codec order is H264
     * then VP8 for video, OPUS then PCMU for audio.
     */
    private SubscribeOptions getBestOptions(RemoteStream stream){
        int maxWidth = 0;
        int maxHeight = 0;
        for(HashMap<String, Integer> res : stream.subscriptionCapability.videoSubscriptionCapabilities.resolutions) {
            Integer w = res.get("width");
            Integer h = res.get("height");
            if(w > maxWidth) {
                maxWidth = w;
                maxHeight = h;
            }
        }

        int maxFramerate = 5;
        for(Integer fps : stream.subscriptionCapability.videoSubscriptionCapabilities.frameRates) {
            if(fps > maxFramerate) {
                maxFramerate = fps;
            }
        }
        // Saved for getMixedVideoResolution; SIP subscriptions set it as well, since they also use
        // these options.
        remoteVideoResolution = maxWidth + "x" + maxHeight;
        SubscribeOptions.VideoSubscriptionConstraints videoOption = SubscribeOptions.VideoSubscriptionConstraints.builder()
                .setResolution(maxWidth, maxHeight)
                .setFrameRate(maxFramerate)
                .addCodec(new VideoCodecParameters(MediaCodecs.VideoCodec.H264))
                .addCodec(new VideoCodecParameters(MediaCodecs.VideoCodec.VP8))
                .build();
        SubscribeOptions.AudioSubscriptionConstraints audioOption = SubscribeOptions.AudioSubscriptionConstraints.builder()
                .addCodec(new AudioCodecParameters(MediaCodecs.AudioCodec.OPUS))
                .addCodec(new AudioCodecParameters(MediaCodecs.AudioCodec.PCMU))
                .build();
        return SubscribeOptions.builder(true, true)
                .setAudioOption(audioOption)
                .setVideoOption(videoOption)
                .build();
    }

    /**
     * Counts non-monitor participants from conferenceInfo's own list rather than participantList,
     * so the two may differ.
     */
    public int getParticipantCount(){
        int count = 0;
        if (conferenceInfo != null) {
            List<Participant> participants = conferenceInfo.getParticipants();
            for (Participant participant : participants){
                if (!("monitor".equals(participant.role))) {
                    count ++;
                }
            }
        }
        return count;
    }

    /**
     * Counts streams with active video that are not MIXED, screen shares included.
     */
    public int getVideoCount(){
        int count = 0;
        if (conferenceInfo == null){
            return count;
        }
        List<RemoteStream> remoteStreams = conferenceInfo.getRemoteStreams();
        for (RemoteStream remoteStream : remoteStreams){
            Log.d(TAG, "getVideoCount: streamType: " + remoteStream.getStreamSourceInfo().videoSourceInfo + ", status: " + remoteStream.videoStatus);
            if (remoteStream.getStreamSourceInfo().videoSourceInfo != Stream.StreamSourceInfo.VideoSourceInfo.MIXED && ("active".equals(remoteStream.videoStatus))){
                count ++;
            }
        }
        return count;
    }

    public String getMixedVideoResolution() {
        return remoteVideoResolution;
    }

    /**
     * Same resolution and frame-rate choice as getBestOptions, but it leaves remoteVideoResolution
     * alone and passes false as the audio flag with no audio option, so only video is requested.
     */
    private SubscribeOptions getScreenSubscriveOptions(final RemoteStream stream){
        int maxWidth = 0;
        int maxHeight = 0;
        for (HashMap<String, Integer> res : stream.subscriptionCapability.videoSubscriptionCapabilities.resolutions) {
            Integer w = res.get("width");
            Integer h = res.get("height");
            if(w > maxWidth) {
                maxWidth = w;
                maxHeight = h;
            }
        }

        int maxFramerate = 5;
        for(Integer fps : stream.subscriptionCapability.videoSubscriptionCapabilities.frameRates) {
            if(fps > maxFramerate) {
                maxFramerate = fps;
            }
        }

        SubscribeOptions.VideoSubscriptionConstraints videoOption = SubscribeOptions.VideoSubscriptionConstraints.builder()
                .setResolution(maxWidth, maxHeight)
                .setFrameRate(maxFramerate)
                .addCodec(new VideoCodecParameters(MediaCodecs.VideoCodec.H264))
                .addCodec(new VideoCodecParameters(MediaCodecs.VideoCodec.VP8))
                .build();
        return SubscribeOptions.builder(false, true)
                .setVideoOption(videoOption)
                .build();
    }

    /**
     * The callback is never invoked when no mixed or SIP subscription exists.
     */
    public void getSubscribeStats(final ActionCallback<RTCStatsReport> callback) {
        if (mixSubscription != null) {
            mixSubscription.getStats(callback);
        }
    }

    /**
     * The callback is never invoked before a camera publish succeeds.
     */
    public void getPublishStats(final ActionCallback<RTCStatsReport> callback) {
        if (publication != null) {
            publication.getStats(callback);
        }
    }

    /**
     * Detaches whatever stream the renderer's tag records, saves the new stream in the field
     * matching its type (local, remote screen or remote), then attaches it. A null renderer leaves
     * both renderer and fields unchanged.
     */
    public void attachVideo(Stream stream, SurfaceViewRenderer renderer) {
        if (renderer != null) {
            dettachCurrentStream(renderer);
            if (stream instanceof LocalStream) {
                localStream = stream;
            } else if (stream instanceof RemoteStream) {
                if (isScreenSharingStream((RemoteStream)stream)) {
                    remoteScreenStream = stream;
                } else {
                    Log.d(TAG, "attachVideo: remoteStream");
                    remoteStream = stream;
                }
            }
            attachVideoInternal(stream, renderer);
        }
    }

    /**
     * The tag records which stream is drawn, so dettachCurrentStream and attachBeforeStream can
     * find it later; streams without video are neither tagged nor attached.
     */
    public void attachVideoInternal(Stream stream, SurfaceViewRenderer renderer) {
        if (stream != null && stream.hasVideo() && renderer != null) {
            renderer.setTag(R.id.render_stream, stream);
            stream.attach(renderer);
        }
    }

    /**
     * The renderer tag is left as it was.
     */
    public void dettachVideoInternal(Stream stream, SurfaceViewRenderer renderer) {
        if (stream != null && stream.hasVideo() && renderer != null) {
            stream.detach(renderer);
        }
    }

    /**
     * Detaches the tagged stream but keeps the tag, so attachBeforeStream can attach the same
     * stream again.
     */
    public void dettachCurrentStream(SurfaceViewRenderer renderer) {
        if (renderer != null) {
            if (renderer.getTag(R.id.render_stream) instanceof Stream) {
                Stream str = (Stream) renderer.getTag(R.id.render_stream);
                if (str.hasVideo()) {
                    str.detach(renderer);
                }
            }
        }
    }

    /**
     * Reattaches the stream last tagged on this renderer, if it has video.
     */
    public void attachBeforeStream(SurfaceViewRenderer renderer) {
        if (renderer != null) {
            if (renderer.getTag(R.id.render_stream) instanceof Stream) {
                Stream str = (Stream) renderer.getTag(R.id.render_stream);
                if (str.hasVideo()) {
                    str.attach(renderer);
                }
            }
        }
    }

    /**
     * The parameters are roles, not the fields with the same names: the stream passed first goes
     * to localRenderer and the second to remoteRenderer.
     */
    public void onScreenSharingStart(Stream localStream, Stream remoteStream) {
        Log.d(TAG, "onScreenSharingStart: ");
        attachVideo(localStream, localRenderer);
        attachVideo(remoteStream, remoteRenderer);
    }

    /**
     * Called when a screen stream ends, with the camera stream and the saved remote stream so each
     * returns to its own renderer.
     */
    public void onScreenSharingStop(Stream localStream, Stream remoteStream) {
        Log.d(TAG, "onScreenSharingStop: ");
        attachVideo(localStream, localRenderer);
        attachVideo(remoteStream, remoteRenderer);
    }

    /**
     * Reconnection leaves all state as it was; no streams or participants are refreshed.
     */
    @Override
    public void onServerReconnected() {
    }

    /**
     * Called for subscriptions observed here; an ended subscription changes nothing in this class.
     */
    @Override
    public void onEnded() {
    }

}
