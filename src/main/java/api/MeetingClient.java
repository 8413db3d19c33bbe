/*
 * Runs one conference session on top of the OWT ConferenceClient: join resolves the room through
 * three chained HTTP calls and then joins with the token they return, after which the client
 * publishes camera and screen streams, subscribes to remote streams and mirrors the participants
 * into participantList. Server events arrive through the ConferenceClientObserver methods and
 * through JSON messages in onMessageReceived. These update ParticipantInfo flags, the views kept
 * by viewOrganizer and the app's MeetingCallback. Muting, renaming, waiting-room moves and
 * participant removal are REST requests to emcuUrl, authorised with the token stored by join. join
 * must succeed before any method that reads internalConfInfo is used, and view work is posted to a
 * Handler on the main looper.
 */
package api;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import api.callback.MeetingCallback;
import api.callback.StreamVideoShotCallback;
import api.model.ErrorMsg;
import api.model.JoinInfo;
import api.model.MediaOptions;
import api.model.ParticipantInfo;
import api.model.PublishSettings;
import api.model.Result;
import api.model.Room;
import api.util.DeviceUtil;
import api.util.StreamUtil;
import api.view.RendererView;

import cm.listener.FunCallback;
import cm.model.UlinkError;

import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.JsonRequestCallable;
import com.mideto.base.http.callable.RequestCallable;
import com.mideto.base.http.callable.StringRequestCallable;

import com.mideto.base.http.interceptor.GsonRequestInterceptor;
import com.mideto.base.http.interceptor.GsonResponseInterceptor;
import com.mideto.base.json.JsonUtils;
import com.mideto.base.log.LogManager;
import com.google.gson.reflect.TypeToken;

import ecm.model.ConfInfo;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglRenderer;
import org.webrtc.OwtScreenCapturerAndroid;
import org.webrtc.PeerConnection;
import org.webrtc.RTCStatsReport;
import org.webrtc.SurfaceViewRenderer;

import owt.base.ActionCallback;
import owt.base.AudioCodecParameters;
import owt.base.LocalStream;
import owt.base.MediaCodecs;
import owt.base.MediaConstraints;
import owt.base.OwtError;
import owt.base.Stream;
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
import owt.utils.OwtVideoCapturer;

/**
 * Plays three roles at once: the public IMeetingClient API, the ConferenceClient observer
 * (registered in initClient) and the camera events handler (passed as this to
 * OwtVideoCapturer.create in publishCamera), so camera failures and server events all land on the
 * same instance and share its fields.
 */
public abstract class MeetingClient implements IMeetingClient, ConferenceClient.ConferenceClientObserver, CameraVideoCapturer.CameraEventsHandler {

    private static final String TAG = "MeetingClient";
    private static final long STATS_COLLECTION_INTERVAL = 2000;
    protected final Context ctx;
    /**
     * Three worker threads, used by changeName so that the blocking HTTP requests in
     * changeNameInternal do not run on the caller's thread.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);

    /**
     * Copy-on-write list, so the loops in observer callbacks can keep iterating while an onLeft
     * callback removes an entry, without a ConcurrentModificationException; entries are matched by
     * participant id.
     */
    protected final List<ParticipantInfo> participantList;
    protected ConferenceClient client;
    /**
     * Set to true when client.join succeeds and back to false in onServerDisconnected; nothing
     * else changes it.
     */
    protected boolean isConnected;
    /**
     * Base address of the conference REST server: token creation, room lookup, stream PATCHes,
     * sipcalls and participant changes all append paths to it.
     */
    protected String emcuUrl;
    /**
     * Base address used only by fetchConfId to turn the room number into a ConfInfo.
     */
    protected String vmsUrl;
    /**
     * Sent as the Authorization header on every emcuUrl request; this is not the conference token,
     * which createToken returns and joinInternal hands to client.join.
     */
    protected String token;
    protected Handler handler;
    /**
     * Null until joinInternal succeeds; publishScreen and the stream-choosing subscribe check for
     * null, while the REST helpers build their URLs from its id() without checking.
     */
    protected ConferenceInfo internalConfInfo;

    /**
     * Created by publishCamera; switchCamera and updateCameraCapturer do nothing while it is still
     * null.
     */
    protected OwtVideoCapturer cameraCaptuerer;
    protected LocalStream mCameraStream;
    /**
     * Replaced on every successful camera publish, including the republish in onServerReconnected;
     * the mute methods and getOutboundStats fail with code 500 while it is null.
     */
    protected Publication cameraPublication;

    private OwtScreenCapturerAndroid screenCapturer;
    protected LocalStream mScreenStream;
    protected Publication screenPublication;

    /**
     * Plain HashMap filled in subscription success callbacks and read by the onUpdated observer
     * and by release; one entry per stream, a second subscribe of the same stream overwrites the
     * earlier Subscription.
     */
    protected Map<Stream, Subscription> subscriptionPairs;

    protected MeetingCallback callback;
    /**
     * Read in many places but not assigned anywhere in this class, so it has to be in place before
     * publishCamera, subscription success or getStreamVideoShot run.
     */
    protected ViewOrganizer viewOrganizer;
    /**
     * Set by hostChangeHandler when a conference-change message names a host; amIHost reads it, so
     * it stays null, and amIHost false, until such a message arrives.
     */
    protected ParticipantInfo hostParticipant;
    /**
     * The entry of participantList whose id matches conferenceInfo.self() at join;
     * onServerReconnected reads its waiting, audio and video flags.
     */
    protected ParticipantInfo self;
    /**
     * First filled from fetchConfId during join, later replaced by UlinkConfInfo_Change messages;
     * the change handlers compare the incoming ConfInfo against this value before it is
     * overwritten.
     */
    protected ConfInfo confInfo;
    /**
     * True from a successful screen publish until that publication ends; onServerReconnected uses
     * it to decide whether to republish the screen.
     */
    private boolean sharing;
    private Timer statsTimer;

    /**
     * Set by the camera error, disconnect and freeze callbacks and cleared by
     * onFirstFrameAvailable.
     */
    protected boolean cameraDead;
    /**
     * Kept so onServerReconnected can republish the screen stream with the same H264 bitrate
     * settings.
     */
    private PublishOptions mScreenOptions;
    /**
     * Kept so onServerReconnected can republish the camera stream with the same encoding
     * parameters.
     */
    private PublishOptions mCameraOptions;
    /**
     * Frame processor handed to the camera LocalStream in publishCamera; leave and release stop
     * it.
     */
    protected final HumanSegVideoProcessor mVideoProcessor;

    /**
     * The Handler is bound to the context's main looper and carries all view work; initClient runs
     * here, so client is non-null from construction on, before join is ever called.
     */
    public MeetingClient(Context ctx, List<PeerConnection.IceServer> iceServers) {
        this.ctx = ctx;
        handler = new Handler(ctx.getMainLooper());
        participantList = new CopyOnWriteArrayList<>();
        subscriptionPairs = new HashMap<>();
        mVideoProcessor = new HumanSegVideoProcessor();
        initClient(iceServers);
    }

    @Override
    public ConferenceClient getRealClient() {
        return client;
    }

    /**
     * Runs three asynchronous HTTP calls, each started from the success callback of the one
     * before: fetchConfId yields the conference number, fetchRoomId turns it into a room whose _id
     * goes into the token request, and createToken returns the string passed to joinInternal. A
     * failure at any step reports onJoinFailed with that step's code and message and stops the
     * chain. The URLs and token are stored first because the helper methods read them from the
     * fields.
     */
    @Override
    public void join(final JoinInfo joinInfo) {
        emcuUrl = joinInfo.getEmcuUrl();
        vmsUrl = joinInfo.getVmsUrl();
        token = joinInfo.getToken();
        fetchConfId(joinInfo.getRoomNumber(), new JsonRequestCallable<ConfInfo>() {
            @Override
            public void onSuccess(final ConfInfo responseInfo) {
                confInfo = responseInfo;
                fetchRoomId(responseInfo.getConfNum(), new JsonRequestCallable<Room>() {
                    @Override
                    public void onSuccess(Room roomResponseInfo) {
                        LogManager.d(TAG, "获取room信息成功，room：" + JsonUtils.toJson(roomResponseInfo));
                        // Body shape is {role, room, user, preference}; user is put as a JSON
                        // string (user.toString()), while preference stays a nested object.
                        JSONObject createTokenBody = new JSONObject();
                        JSONObject user = new JSONObject();
                        JSONObject preference = new JSONObject();
                        try {
                            createTokenBody.put("role", "presenter");
                            createTokenBody.put("room", roomResponseInfo.get_id());
                            preference.put("region", "shanghai");
                            preference.put("password", joinInfo.getPassword());
                            preference.put("isp", joinInfo.getIsp());
                            user.put("number", joinInfo.getRoomNumber());
                            user.put("name", joinInfo.getUserName());
                            user.put("uuid", joinInfo.getTerminalName());
                            user.put("platform", "ANDROID");
                            user.put("userId", joinInfo.getUserId());
                            user.put("confId", responseInfo.getId());
                            user.put("ip", responseInfo.getRemoteIp());
                            user.put("deviceId", DeviceUtil.generateUniqueDeviceId(ctx));
                            user.put("waiting", joinInfo.isJoinWaitingRoom());
                            // Extra entries are merged into user after the fixed keys, and
                            // JSONObject.put replaces existing keys, so an extra named "name"
                            // overrides getUserName, for example.
                            Map<String, Object> extra = joinInfo.getExtra();
                            if (extra != null) {
                                for (String key : extra.keySet()) {
                                    LogManager.d(TAG, key);
                                    user.put(key, extra.get(key));
                                }
                            } else {
                                LogManager.d(TAG, "extra is NULL");
                            }
                            createTokenBody.put("user", user.toString());
                            createTokenBody.put("preference", preference);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        createToken(createTokenBody, new StringRequestCallable() {
                            @Override
                            public void onSuccess(String responseMessage) {
                                LogManager.d(TAG, "创建token成功");
                                // The raw response body of the token request is itself the
                                // conference token.
                                joinInternal(responseMessage);
                            }

                            @Override
                            public void onFailed(int errorCode, String errorMsg) {
                                LogManager.e(TAG, "创建token失败：" + errorMsg);
                                if (callback != null) callback.onJoinFailed(errorCode, errorMsg);
                            }
                        });
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        LogManager.e(TAG, "获取room信息失败：" + errorMsg);
                        if (callback != null) callback.onJoinFailed(errorCode, errorMsg);
                    }

                });
            }

            @Override
            public void onFailed(int errorCode, String errorMsg) {
                if (callback != null) callback.onJoinFailed(errorCode, errorMsg);
            }
        });
    }

    /**
     * Encodes with H264 capped at settings.getMaxBitrate(), captures at the configured size and
     * frame rate with this instance receiving camera events, and routes frames through
     * mVideoProcessor. After publish succeeds, each enabled track is added to the server's mix
     * with removeMediaFromMix(..., false, null); a disabled track is left out of the mix and
     * reported to the app as muted. The method's callback parameter shadows the field, so the
     * field is reached as MeetingClient.this.callback.
     */
    @Override
    public void publishCamera(final PublishSettings settings, final FunCallback<Void> callback) {
        VideoEncodingParameters encodingParameters = new VideoEncodingParameters(new VideoCodecParameters(MediaCodecs.VideoCodec.H264), settings.getMaxBitrate());
        this.mCameraOptions = PublishOptions.builder().addVideoParameter(encodingParameters).build();
        cameraCaptuerer = OwtVideoCapturer.create(settings.getWidth(), settings.getHeight(), settings.getFps(), false, true, null, this);
        mCameraStream = new LocalStream(cameraCaptuerer, new MediaConstraints.AudioTrackConstraints(), mVideoProcessor);
        client.publish(mCameraStream, this.mCameraOptions, new ActionCallback<Publication>() {
            @Override
            public void onSuccess(final Publication publication) {
                cameraPublication = publication;
                if (settings.isAudio()) {
                    // remove=false sends an "addaudio" operation for the "common" view; the null
                    // callback means the result of that PATCH is ignored.
                    removeMediaFromMix(cameraPublication.id(), MediaConstraints.TrackKind.AUDIO, false, null);
                } else {
                    if (MeetingClient.this.callback != null)
                        MeetingClient.this.callback.onMyMediaMute(MediaConstraints.TrackKind.AUDIO, true);
                }

                if (settings.isVideo()) {
                    removeMediaFromMix(cameraPublication.id(), MediaConstraints.TrackKind.VIDEO, false, null);
                } else {
                    if (MeetingClient.this.callback != null)
                        MeetingClient.this.callback.onMyMediaMute(MediaConstraints.TrackKind.VIDEO, true);
                }

                // This is the method parameter, reporting publish success to the caller; the mix
                // PATCHes above may still be in flight.
                if (callback != null) callback.onSuccess(null);

            }

            @Override
            public void onFailure(OwtError error) {
                if (callback != null)
                    callback.onFailure(new UlinkError(error.errorCode, error.errorMessage));
            }
        });
        // Posted right after publish is requested, not after it succeeds, so the local view
        // appears even if publishing later fails; the mute flags are the inverse of the audio and
        // video settings.
        handler.post(new Runnable() {
            @Override
            public void run() {
                viewOrganizer.addViewPair(mCameraStream, "我", !settings.isAudio(), !settings.isVideo());
            }
        });
    }

    /**
     * Refuses with a failure callback when join has not completed or when any remote stream in the
     * conference is a screen share, so at most one share is started from this client's view of the
     * room. On success it sets sharing, watches the publication's end to clear the flag, and posts
     * the StartBFCP sipcall for the new publication id.
     */
    @Override
    public void publishScreen(Intent data, PublishSettings settings, final FunCallback<Void> callback) {
        if (internalConfInfo == null) {
            LogManager.e(TAG, "会议信息为空，共享失败");
            if (callback != null)
                callback.onFailure(new UlinkError("会议信息为空，共享失败"));
            return;
        }
        // Checks the remote streams recorded in internalConfInfo; a share found there fails with
        // error code 0.
        for (RemoteStream remoteStream : internalConfInfo.getRemoteStreams()) {
            if (StreamUtil.isScreenSharingStream(remoteStream)) {
                LogManager.e(TAG, "其他人正在共享");
                if (callback != null)
                    callback.onFailure(new UlinkError(0, "其他人正在共享"));
                return;
            }
        }

        screenCapturer = new OwtScreenCapturerAndroid(data, settings.getWidth(), settings.getHeight());
        mScreenStream = new LocalStream(screenCapturer);
        this.mScreenOptions = PublishOptions.builder().
                addVideoParameter(new VideoEncodingParameters(new VideoCodecParameters(MediaCodecs.VideoCodec.H264), settings.getMaxBitrate())).
                build();
        client.publish(mScreenStream, this.mScreenOptions, new ActionCallback<Publication>() {
            @Override
            public void onSuccess(Publication publication) {
                sharing = true;
                screenPublication = publication;
                // Clears sharing whenever the publication ends, whether through unpublishScreen,
                // release or the server.
                screenPublication.addObserver(new Publication.PublicationObserver() {
                    @Override
                    public void onEnded() {
                        sharing = false;
                    }

                    @Override
                    public void onMute(MediaConstraints.TrackKind trackKind) {
                    }

                    @Override
                    public void onUnmute(MediaConstraints.TrackKind trackKind) {
                    }
                });

                // Announces the share to the server's sipcall endpoint as a second stream, using
                // the new publication id for both audio and video out.
                updateBfcpDualStream(true, publication.id());

                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onFailure(OwtError error) {
                sharing = false;
                if (callback != null) {
                    callback.onFailure(new UlinkError(error.errorCode, error.errorMessage));
                }
            }
        });

    }

    /**
     * The observer is added before stop() so the end of the publication completes the call:
     * onEnded clears sharing, stops screen capture, removes itself and reports success. Without a
     * screen publication the caller gets code 500 at once.
     */
    @Override
    public void unpublishScreen(final FunCallback<Void> callback) {
        if (screenPublication != null) {
            screenPublication.addObserver(new Publication.PublicationObserver() {
                @Override
                public void onEnded() {
                    sharing = false;
                    screenCapturer.stopCapture();
                    screenPublication.removeObserver(this);
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }

                @Override
                public void onMute(MediaConstraints.TrackKind trackKind) {

                }

                @Override
                public void onUnmute(MediaConstraints.TrackKind trackKind) {

                }
            });
            screenPublication.stop();
        } else {
            if (callback != null) {
                callback.onFailure(new UlinkError(500, "screenPublication is NULL"));
            }
        }

    }

    /**
     * Subscribes with default options and attaches the given renderer directly, bypassing
     * viewOrganizer; the subscription is stored so release can stop it. A null stream is only
     * logged and the callback is not called.
     */
    @Override
    public void subscribe(final RemoteStream remoteStream, final SurfaceViewRenderer renderer, final FunCallback<Void> callback) {
        if (remoteStream == null) {
            LogManager.e(TAG, "subscribe stream can not be NULL");
            return;
        }

        client.subscribe(remoteStream, new ActionCallback<Subscription>() {
            @Override
            public void onSuccess(Subscription subscription) {
                subscriptionPairs.put(remoteStream, subscription);
                remoteStream.attach(renderer);
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onFailure(OwtError error) {
                if (callback != null)
                    callback.onFailure(new UlinkError(error.errorCode, error.errorMessage));
            }
        });
    }


    /**
     * Chooses what to receive per stream: screen shares are taken without audio, and SIP streams
     * are taken without video unless their videoStatus is "active". For example a SIP stream with
     * videoStatus "inactive" gives subAudio=true, subVideo=false. Both early returns (not joined,
     * own stream) leave the callback uncalled.
     */
    @Override
    public void subscribe(final RemoteStream remoteStream, final FunCallback<Void> callback) {
        if (internalConfInfo == null) {
            LogManager.e(TAG, "会议信息为空，订阅失败");
            return;
        }
        // Streams whose origin is this client's own participant id are not subscribed, so the
        // local user does not receive their own media back.
        if (TextUtils.equals(internalConfInfo.self().id, remoteStream.origin())) {
            LogManager.e(TAG, "my stream, skip");
            return;
        }
        boolean subAudio = !StreamUtil.isScreenSharingStream(remoteStream);
        boolean subVideo = !StreamUtil.isSipStream(remoteStream) || "active".equals(remoteStream.videoStatus);
        SubscribeOptions subscribeOptions = getBestOptions(remoteStream, subAudio, subVideo);
        // Registered before subscribing: while the subscription has not yet succeeded the map
        // lookup gives null and updates are ignored; afterwards each update reapplies the stream's
        // current published resolution to the existing subscription.
        remoteStream.addObserver(new owt.base.RemoteStream.StreamObserver() {
            @Override
            public void onEnded() {

            }

            @Override
            public void onUpdated() {
                LogManager.d(TAG, "remoteStream updated");

                Subscription subscription = subscriptionPairs.get(remoteStream);
                if (subscription != null) {
                    Subscription.VideoUpdateOptions applyOptions = getUpdateOptions(remoteStream);
                    LogManager.d(TAG, "remoteStream updated，applyOptions: " + JsonUtils.toJson(applyOptions));
                    subscription.applyOptions(applyOptions, new ActionCallback<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            LogManager.d(TAG, "applyOptions success");
                        }

                        @Override
                        public void onFailure(OwtError error) {
                            LogManager.e(TAG, "applyOptions failed: " + error.errorMessage);
                        }
                    });
                }
            }
        });
        subscribeInternal(remoteStream, subscribeOptions, callback);
    }

    /**
     * On success stores the subscription, posts creation of the view on the main thread, and
     * listens for mute and unmute of the subscribed tracks so ParticipantInfo, the view and the
     * app stay in step.
     */
    private void subscribeInternal(final RemoteStream remoteStream, SubscribeOptions subscribeOptions, final FunCallback<Void> callback) {
        client.subscribe(remoteStream, subscribeOptions, new ActionCallback<Subscription>() {
            @Override
            public void onSuccess(final Subscription subscription) {
                subscriptionPairs.put(remoteStream, subscription);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String userName = null;
                        // The loop does not break, so when several entries share the origin id the
                        // last one's name is used; with no match the view label is null.
                        for (ParticipantInfo item : participantList) {
                            if (TextUtils.equals(remoteStream.origin(), item.getId())) {
                                userName = item.getUserName();
                            }
                        }
                        // A track counts as muted in the view only when its status string is
                        // exactly "inactive".
                        viewOrganizer.addViewPair(remoteStream, userName, "inactive".equals(remoteStream.audioStatus), "inactive".equals(remoteStream.videoStatus));
                    }
                });

                subscription.addObserver(new Subscription.SubscriptionObserver() {
                    @Override
                    public void onEnded() {

                    }

                    // id is a stream id: it is looked up in the conference's remote streams to
                    // find the publishing participant, then the first participant with that id
                    // gets its flags cleared, its view marked muted and onParticipantMute(...,
                    // true) sent. If no stream id matches, targetPtId stays null and nothing
                    // changes, even though targetStream holds the last stream iterated.
                    @Override
                    public void onMute(String id, MediaConstraints.TrackKind trackKind) {
                        RemoteStream targetStream = null;
                        String targetPtId = null;
                        Iterator<RemoteStream> iterator = internalConfInfo.getRemoteStreams().iterator();
                        while (iterator.hasNext()) {
                            targetStream = iterator.next();
                            if (id.equals(targetStream.id())) {
                                targetPtId = targetStream.origin();
                                break;
                            }
                        }

                        if (targetPtId != null) {
                            for (ParticipantInfo participant : participantList) {
                                if (TextUtils.equals(participant.getId(), targetPtId)) {
                                    switch (trackKind) {
                                        case AUDIO:
                                            participant.setAudio(false);
                                            viewOrganizer.setStreamAudioStatus(targetStream, true);
                                            break;
                                        case VIDEO:
                                            participant.setVideo(false);
                                            viewOrganizer.setStreamVideoStatus(targetStream, true);
                                            break;
                                        case AUDIO_AND_VIDEO:
                                            participant.setAudio(false);
                                            participant.setVideo(false);
                                            viewOrganizer.setStreamAudioStatus(targetStream, true);
                                            viewOrganizer.setStreamVideoStatus(targetStream, true);
                                            break;
                                    }
                                    if (MeetingClient.this.callback != null) {
                                        MeetingClient.this.callback.onParticipantMute(participant, trackKind, true);
                                    }
                                    break;
                                }
                            }
                        }

                    }

                    // Mirror of onMute: same stream-to-participant lookup, but flags are set to
                    // true, views marked unmuted, and the app is told muted=false.
                    @Override
                    public void onUnmute(String id, MediaConstraints.TrackKind trackKind) {
                        RemoteStream targetStream = null;
                        String targetPtId = null;
                        Iterator<RemoteStream> iterator = internalConfInfo.getRemoteStreams().iterator();
                        while (iterator.hasNext()) {
                            targetStream = iterator.next();
                            if (id.equals(targetStream.id())) {
                                targetPtId = targetStream.origin();
                                break;
                            }
                        }

                        if (targetPtId != null) {
                            for (ParticipantInfo participant : participantList) {
                                if (TextUtils.equals(participant.getId(), targetPtId)) {
                                    switch (trackKind) {
                                        case AUDIO:
                                            participant.setAudio(true);
                                            viewOrganizer.setStreamAudioStatus(targetStream, false);
                                            break;
                                        case VIDEO:
                                            participant.setVideo(true);
                                            viewOrganizer.setStreamVideoStatus(targetStream, false);
                                            break;
                                        case AUDIO_AND_VIDEO:
                                            participant.setAudio(true);
                                            participant.setVideo(true);
                                            viewOrganizer.setStreamAudioStatus(targetStream, false);
                                            viewOrganizer.setStreamVideoStatus(targetStream, false);
                                            break;
                                    }
                                    if (MeetingClient.this.callback != null) {
                                        MeetingClient.this.callback.onParticipantMute(participant, trackKind, false);
                                    }
                                    break;
                                }
                            }
                        }

                    }
                });

                if (callback != null) {
                    callback.onSuccess(null);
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

    /**
     * Copies only width and height from the stream's current video publication settings; these are
     * the values onUpdated reapplies to a live subscription.
     */
    protected Subscription.VideoUpdateOptions getUpdateOptions(final RemoteStream remoteStream) {
        PublicationSettings.VideoPublicationSettings videoPublicationSettings = remoteStream.publicationSettings.videoPublicationSettings;
        Subscription.VideoUpdateOptions videoCodecParameters = new Subscription.VideoUpdateOptions();
        videoCodecParameters.resolutionWidth = videoPublicationSettings.resolutionWidth;
        videoCodecParameters.resolutionHeight = videoPublicationSettings.resolutionHeight;
        return videoCodecParameters;
    }

    /**
     * Builds options from what the publisher sends: audio and video are requested only when the
     * matching publication settings exist. For a stream with 1280x720 at 30 fps video settings and
     * no audio settings, the result is builder(false, true) with a 1280x720, 30 fps video
     * constraint and a null audio constraint. Codec preference is H264 then VP8 for video, OPUS
     * then PCMU for audio.
     */
    protected SubscribeOptions getBestOptions(final RemoteStream remoteStream) {
        PublicationSettings publicationSettings = remoteStream.publicationSettings;

        boolean hasVideo = (publicationSettings != null && publicationSettings.videoPublicationSettings != null);
        boolean hasAudio = (publicationSettings != null && publicationSettings.audioPublicationSettings != null);

        SubscribeOptions.VideoSubscriptionConstraints videoSubscriptionConstraints = null;
        if (hasVideo) {
            videoSubscriptionConstraints = SubscribeOptions.VideoSubscriptionConstraints.builder()
                    .setResolution(
                            publicationSettings.videoPublicationSettings.resolutionWidth,
                            publicationSettings.videoPublicationSettings.resolutionHeight)
                    .setFrameRate(publicationSettings.videoPublicationSettings.frameRate)
                    .addCodec(new VideoCodecParameters(MediaCodecs.VideoCodec.H264))
                    .addCodec(new VideoCodecParameters(MediaCodecs.VideoCodec.VP8))
                    .build();
        }

        SubscribeOptions.AudioSubscriptionConstraints audioSubscriptionConstraints = null;
        if (hasAudio) {
            audioSubscriptionConstraints = SubscribeOptions.AudioSubscriptionConstraints.builder()
                    .addCodec(new AudioCodecParameters(MediaCodecs.AudioCodec.OPUS))
                    .addCodec(new AudioCodecParameters(MediaCodecs.AudioCodec.PCMU))
                    .build();
        }

        return SubscribeOptions.builder(hasAudio, hasVideo)
                .setAudioOption(audioSubscriptionConstraints)
                .setVideoOption(videoSubscriptionConstraints)
                .build();
    }

    /**
     * Scans the stream's subscription capabilities. Resolutions keep the width and height of the
     * widest entry, with strict > so ties keep the first: [{640,360},{1280,720},{320,180}] gives
     * 1280x720. Frame rates start from 6, so [5,15,24] gives 24 and [5] stays 6. Null bitrate
     * multipliers are skipped; [null,0.5,1.0] gives 1.0 and an empty list gives 0. Width, height
     * and frame rate are written to the log; the video constraint below carries the multiplier and
     * the codec lists.
     */
    protected SubscribeOptions getBestOptions(final RemoteStream remoteStream, boolean subAudio, boolean subVideo) {
        int maxWidth = 0;
        int maxHeight = 0;
        for (HashMap<String, Integer> resolution : remoteStream.subscriptionCapability.videoSubscriptionCapabilities.resolutions) {
            int resolutionWidth = resolution.get("width");
            Integer resolutionHeight = resolution.get("height");

            if (resolutionWidth > maxWidth) {
                maxWidth = resolutionWidth;
                maxHeight = resolutionHeight;
            }
        }

        int maxFps = 6;
        for (int fps : remoteStream.subscriptionCapability.videoSubscriptionCapabilities.frameRates) {
            if (fps > maxFps) {
                maxFps = fps;
            }
        }

        double maxBirateMultiplier = 0;
        for (Double birateMultiplier : remoteStream.subscriptionCapability.videoSubscriptionCapabilities.bitrateMultipliers) {
            if (birateMultiplier != null && birateMultiplier > maxBirateMultiplier) {
                maxBirateMultiplier = birateMultiplier;
            }
        }

        LogManager.e("getBestOptions ", maxWidth + "," + maxHeight + "," + maxFps);

        SubscribeOptions.VideoSubscriptionConstraints videoSubscriptionConstraints = SubscribeOptions.VideoSubscriptionConstraints.builder()
                .setBitrateMultiplier(maxBirateMultiplier)
                .addCodec(new VideoCodecParameters(MediaCodecs.VideoCodec.H264))
                .addCodec(new VideoCodecParameters(MediaCodecs.VideoCodec.VP8))
                .build();

        // Audio constraints are built unconditionally; whether audio and video are requested at
        // all is decided by the subAudio and subVideo flags given to the builder.
        SubscribeOptions.AudioSubscriptionConstraints audioSubscriptionConstraints = SubscribeOptions.AudioSubscriptionConstraints.builder()
                .addCodec(new AudioCodecParameters(MediaCodecs.AudioCodec.OPUS))
                .addCodec(new AudioCodecParameters(MediaCodecs.AudioCodec.PCMU))
                .build();

        return SubscribeOptions.builder(subAudio, subVideo)
                .setAudioOption(audioSubscriptionConstraints)
                .setVideoOption(videoSubscriptionConstraints)
                .build();
    }

    /**
     * Stops the frame processor and leaves the conference; publications, capturers, subscriptions
     * and renderers are stopped by release, which onServerDisconnected calls.
     */
    @Override
    public void leave() {
        mVideoProcessor.stop();
        if (client != null) {
            client.leave();
        }
    }

    /**
     * Muting here changes the server's mix, not the local track: it PATCHes a "removeaudio"
     * operation for the camera publication out of the "common" view and reports the HTTP result to
     * callback.
     */
    @Override
    public void muteAudio(FunCallback<Void> callback) {
        if (cameraPublication == null) {
            if (callback != null) {
                callback.onFailure(new UlinkError(500, "流不存在"));
            }
            return;
        }
        removeMediaFromMix(cameraPublication.id(), MediaConstraints.TrackKind.AUDIO, true, callback);
    }

    /**
     * Sends "addaudio" for the camera publication so its audio rejoins the "common" view.
     */
    @Override
    public void unmuteAudio(FunCallback<Void> callback) {
        if (cameraPublication == null) {
            if (callback != null) callback.onFailure(new UlinkError(500, "流不存在"));
            return;
        }
        removeMediaFromMix(cameraPublication.id(), MediaConstraints.TrackKind.AUDIO, false, callback);
    }

    /**
     * Sends "removevideo" for the camera publication, taking its video out of the "common" view.
     */
    @Override
    public void muteVideo(FunCallback<Void> callback) {
        if (cameraPublication == null) {
            if (callback != null) callback.onFailure(new UlinkError(500, "流不存在"));
            return;
        }
        removeMediaFromMix(cameraPublication.id(), MediaConstraints.TrackKind.VIDEO, true, callback);
    }

    /**
     * Sends "addvideo" for the camera publication, putting its video back into the "common" view.
     */
    @Override
    public void unmuteVideo(FunCallback<Void> callback) {
        if (cameraPublication == null) {
            if (callback != null) callback.onFailure(new UlinkError(500, "流不存在"));
            return;
        }
        removeMediaFromMix(cameraPublication.id(), MediaConstraints.TrackKind.VIDEO, false, callback);
    }

    @Override
    public void switchCamera() {
        if (cameraCaptuerer != null) {
            cameraCaptuerer.switchCamera();
        }
    }

    /**
     * Forwards the conference client's send result to callback after converting OwtError into
     * UlinkError; notifyOtherNameChanged calls this with a null recipient.
     */
    @Override
    public void sendMessage(String to, String msg, final FunCallback<Void> callback) {
        client.send(to, msg, new ActionCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (callback != null) callback.onSuccess(result);
            }

            @Override
            public void onFailure(OwtError error) {
                if (callback != null)
                    callback.onFailure(new UlinkError(error.errorCode, error.errorMessage));
            }
        });
    }

    @Override
    public void setCallback(MeetingCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean amISharing() {
        return sharing;
    }

    /**
     * Returns the live list itself, so the caller sees later joins and leaves.
     */
    @Override
    public List<ParticipantInfo> getParticipants() {
        return participantList;
    }

    @Override
    public ConfInfo getConfInfo() {
        return confInfo;
    }

    @Override
    public ParticipantInfo getMyInfo() {
        return self;
    }

    /**
     * Reads statistics from the camera publication only; callback is used without a null check, so
     * callers must pass one.
     */
    @Override
    public void getOutboundStats(final FunCallback<RTCStatsReport> callback) {
        if (cameraPublication == null) {
            callback.onFailure(new UlinkError(500, "流不存在"));
            return;
        }
        cameraPublication.getStats(new ActionCallback<RTCStatsReport>() {
            @Override
            public void onSuccess(RTCStatsReport rtcStatsReport) {
                callback.onSuccess(rtcStatsReport);
            }

            @Override
            public void onFailure(OwtError owtError) {
                callback.onFailure(new UlinkError(owtError.errorCode, owtError.errorMessage));
            }
        });

    }

    @Override
    public void startStatsCollection() {
    }

    @Override
    public void stopStatsCollection() {
        if (statsTimer != null) {
            statsTimer.cancel();
        }
    }

    /**
     * Does nothing before publishCamera has created the capturer.
     */
    @Override
    public void updateCameraCapturer(int width, int height) {
        if (cameraCaptuerer != null) {
            cameraCaptuerer.changeCaptureFormat(width, height, 0);
        }
    }

    /**
     * Does nothing before publishScreen has created the screen capturer.
     */
    @Override
    public void updateScreenCapturer(int width, int height) {
        if (screenCapturer != null) {
            screenCapturer.changeCaptureFormat(width, height, 0);
        }
    }

    /**
     * Delegates to viewOrganizer's layout, so it needs viewOrganizer to be set.
     */
    @Override
    public boolean isLocalViewShow() {
        return viewOrganizer.getVideoLayout().isLocalViewShow();
    }

    @Override
    public void showLocalView(boolean show) {
        viewOrganizer.getVideoLayout().showLocalView(show);
    }

    /**
     * Finds the renderer whose stream id matches and adds a full-scale (1.0) frame listener to it.
     * The called flag ensures onShot runs once even if more frames arrive before the listener is
     * removed; removal is posted to the main-looper Handler. When no view matches, onError reports
     * ERROR_API_STREAM_NOT_FOUND in the context's language.
     */
    @Override
    public void getStreamVideoShot(String streamId, final StreamVideoShotCallback callback) {
        Map<Stream, RendererView> viewMap = viewOrganizer.getViewPairs();

        for (Map.Entry<Stream, RendererView> item : viewMap.entrySet()) {
            if (TextUtils.equals(item.getKey().id(), streamId)) {
                final SurfaceViewRenderer renderer = item.getValue().getRenderer();
                renderer.addFrameListener(new EglRenderer.FrameListener() {
                    boolean called;

                    @Override
                    public void onFrame(Bitmap bitmap) {
                        EglRenderer.FrameListener frameListener = this;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The runnable runs on the Handler's looper, which the constructor
                                // bound to the main looper, so this check passes there and the
                                // listener is removed on the main thread.
                                if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                                    renderer.removeFrameListener(frameListener);
                                }
                            }
                        });

                        if (!called) {
                            called = true;
                            callback.onShot(bitmap);
                        }
                    }
                }, 1.0f);
                return;
            }
        }
        callback.onError(ErrorMsg.ERROR_API_STREAM_NOT_FOUND.code, ErrorMsg.ERROR_API_STREAM_NOT_FOUND.getCurrentLangMsg(ctx));

    }

    /**
     * Returns a fresh map from stream id to view type, so later changes to the view pairs do not
     * show in it.
     */
    @Override
    public Map<String, RendererView.ViewType> getStreamMap() {
        Map<Stream, RendererView> stream = viewOrganizer.getViewPairs();
        Map<String, RendererView.ViewType> ret = new HashMap<>();
        for (Map.Entry<Stream, RendererView> item : stream.entrySet()) {
            ret.put(item.getKey().id(), item.getValue().getViewType());
        }
        return ret;
    }

    /**
     * Sets the mirror flag on the first LOCAL view found and stops looking.
     */
    @Override
    public void setPreviewMirror(boolean mirror) {
        for (RendererView rendererView : viewOrganizer.getViewPairs().values()) {
            if (rendererView.getViewType() == RendererView.ViewType.LOCAL) {
                rendererView.setMirror(mirror);
                break;
            }
        }
    }

    /**
     * Builds the RTC configuration from the ICE servers and reuses the default hostname verifier
     * and the shared HTTP client's SSLContext, so signalling and the REST calls share one TLS
     * setup. Adding this as observer is what routes stream, participant, message and connection
     * events into this class.
     */
    private void initClient(List<PeerConnection.IceServer> iceServers) {
        PeerConnection.RTCConfiguration rtcConfiguration = new PeerConnection.RTCConfiguration(iceServers);
        ConferenceClientConfiguration configuration = ConferenceClientConfiguration.builder()
                .setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier())
                .setSSLContext(AsyncHttpUtil.getHttpClient().getSSLContext())
                .setRTCConfiguration(rtcConfiguration).build();
        client = new ConferenceClient(configuration);
        client.addObserver(this);
    }

    /**
     * Handles streams published after join; streams already present at join get the same treatment
     * in joinInternal. The app is told first, then the publisher's ParticipantInfo is updated, and
     * an end observer is attached to remove the view and report removal. No subscription is made
     * here.
     */
    @Override
    public void onStreamAdded(final RemoteStream remoteStream) {
        LogManager.d(TAG, "onStreamAdded: " + JsonUtils.toJson(remoteStream));

        if (callback != null) {
            callback.onStreamAdd(remoteStream);
        }

        // A screen share marks its publisher as sharing and leaves that participant's audio and
        // video flags as they were.
        if (StreamUtil.isScreenSharingStream(remoteStream)) {
            for (ParticipantInfo item : participantList) {
                if (TextUtils.equals(item.getId(), remoteStream.origin())) {
                    item.setSharing(true);
                    if (callback != null) {
                        callback.onSharingStart(item);
                    }
                }
            }

        } else {
            // For a camera stream, each participant whose id equals the origin gets audio and
            // video set from whether the status strings are exactly "active".
            for (ParticipantInfo item : participantList) {
                if (TextUtils.equals(item.getId(), remoteStream.origin())) {
                    item.setAudio("active".equals(remoteStream.audioStatus));
                    item.setVideo("active".equals(remoteStream.videoStatus));
                    LogManager.d(TAG, "participant: " + item.getUserName() + ", audio: " + item.getAudio() + ", video: " + item.getVideo());
                }
            }
        }

        // View removal is posted to the main thread, while the app callbacks below run directly on
        // the thread that reports the stream's end.
        remoteStream.addObserver(new owt.base.RemoteStream.StreamObserver() {
            @Override
            public void onEnded() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (viewOrganizer != null) {
                            viewOrganizer.removeViewPair(remoteStream);
                        }
                    }
                });
                if (callback != null) {
                    callback.onStreamRemove(remoteStream);
                }

                if (StreamUtil.isScreenSharingStream(remoteStream)) {

                    for (ParticipantInfo item : participantList) {
                        if (TextUtils.equals(item.getId(), remoteStream.origin())) {
                            item.setSharing(false);
                            if (callback != null) {
                                callback.onSharingStop(item);
                            }
                        }
                    }

                }
            }

            @Override
            public void onUpdated() {
            }
        });
    }

    /**
     * Wraps and appends the newcomer and notifies with false; joinInternal uses true for
     * participants already present at join. The leave observer removes the first entry with this
     * participant's id and reports it.
     */
    @Override
    public void onParticipantJoined(Participant participant) {
        LogManager.d(TAG, "onParticipantJoined: " + JsonUtils.toJson(participant));
        ParticipantInfo participantInfo = ParticipantInfo.wrapParticipant(participant);
        participantList.add(participantInfo);
        if (callback != null) {
            callback.onParticipantJoin(participantInfo, false);
        }
        participant.addObserver(new Participant.ParticipantObserver() {
            @Override
            public void onLeft() {
                // Index loop with break: remove(i) on the copy-on-write list is fine here because
                // the loop stops right after it.
                for (int i = 0; i < participantList.size(); i++) {
                    if (TextUtils.equals(participantList.get(i).getId(), participant.id)) {
                        ParticipantInfo participantInfo = participantList.get(i);
                        participantList.remove(i);
                        if (callback != null) {
                            callback.onParticipantLeave(participantInfo);
                        }
                        break;
                    }
                }
            }
        });
    }

    /**
     * Messages are JSON objects with an "event" name and a "data" payload; unknown events fall
     * through the switch unchanged. A JSONException anywhere, including a malformed user JSON in
     * "update participant", is printed and ends handling of that message.
     */
    @Override
    public void onMessageReceived(String message, String from, String to) {
        LogManager.d(TAG, "onMessageReceived: msg: " + message + ", from: " + from + ", to=" + to);

        try {
            JSONObject messageJson = new JSONObject(message);
            String event = messageJson.optString("event");
            switch (event) {

                // The handlers compare the new ConfInfo against the old one, so confInfo is
                // replaced only after confInfoChangeHandler; assigning first would make every
                // comparison equal and suppress the callbacks.
                case "UlinkConfInfo_Change":
                    ConfInfo newConfInfo = JsonUtils.fromJson(messageJson.optString("data"), ConfInfo.class);
                    if (newConfInfo != null) {
                        confInfoChangeHandler(newConfInfo);
                        confInfo = newConfInfo;
                    }
                    break;

                // Updates the first participant with the given id, its view label and the app.
                // This is the message notifyOtherNameChanged broadcasts after a rename.
                case "changeName":
                    JSONObject dataJson = messageJson.optJSONObject("data");
                    String id = dataJson.optString("id");
                    String name = dataJson.optString("name");
                    for (ParticipantInfo item : participantList) {
                        if (TextUtils.equals(item.getId(), id)) {
                            item.setUserName(name);
                            if (viewOrganizer != null) {
                                viewOrganizer.setParticipantName(item.getId(), name);
                            }
                            if (callback != null) {
                                callback.onParticipantNameChanged(item);
                            }
                            break;
                        }

                    }
                    break;

                // Stores the participant's new user JSON both in the conference's Participant (in
                // the field named userId) and in ParticipantInfo, then compares the "waiting" flag
                // before and after. For example old {"waiting":true} and new {"waiting":false}
                // give onParticipantWaitingChanged(item, false). A missing key reads as false, and
                // the local user's own entry never triggers the callback here.
                case "update participant":
                    JSONObject participantDataJson = messageJson.optJSONObject("data");
                    String ptId = participantDataJson.optString("id");
                    String userJson = participantDataJson.optString("user");
                    for (Participant item : internalConfInfo.getParticipants()) {
                        if (TextUtils.equals(ptId, item.id)) {
                            item.userId = userJson;
                            break;
                        }
                    }
                    for (ParticipantInfo item : participantList) {
                        if (TextUtils.equals(ptId, item.getId())) {
                            String oldUserJson = item.getUserJson();
                            item.setUserJson(userJson);
                            boolean oldWaiting = (new JSONObject(oldUserJson)).optBoolean("waiting");
                            boolean newWaiting = (new JSONObject(userJson)).optBoolean("waiting");
                            item.setWaiting(newWaiting);
                            if (!item.isSelf() && oldWaiting != newWaiting && callback != null) {
                                callback.onParticipantWaitingChanged(item, newWaiting);
                            }
                            break;
                        }
                    }
                    break;

                // Applies to the local user's entry; the callback runs before setWaiting, so a
                // listener reading isWaiting inside it still sees the old value.
                case "changeWaiting":
                    JSONObject waitingDataJson = messageJson.optJSONObject("data");
                    boolean waiting = waitingDataJson.optBoolean("waiting");
                    for (ParticipantInfo item : participantList) {
                        if (item.isSelf()) {
                            if (callback != null) {
                                callback.onParticipantWaitingChanged(item, waiting);
                            }
                            item.setWaiting(waiting);
                            break;
                        }
                    }
                    break;

                // The all-mute and all-camera events are only passed to the app as onMyMediaMute,
                // and only when this client is not the host; no mix PATCH is sent here. Until a
                // conference change names a host, amIHost is false and every client reacts.
                case "allUnMute":
                    if (!amIHost()) {
                        if (callback != null) {
                            callback.onMyMediaMute(MediaConstraints.TrackKind.AUDIO, false);
                        }
                    }
                    break;

                case "allMute":
                    if (!amIHost()) {
                        if (callback != null) {
                            callback.onMyMediaMute(MediaConstraints.TrackKind.AUDIO, true);
                        }
                    }
                    break;

                case "allCameraOn":
                    if (!amIHost()) {
                        if (callback != null) {
                            callback.onMyMediaMute(MediaConstraints.TrackKind.VIDEO, false);
                        }
                    }
                    break;

                case "allCameraOff":
                    if (!amIHost()) {
                        if (callback != null) {
                            callback.onMyMediaMute(MediaConstraints.TrackKind.VIDEO, true);
                        }
                    }
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the session disconnected, releases all media and views, then reports onLeaveRoom with
     * code 0.
     */
    @Override
    public void onServerDisconnected() {
        isConnected = false;
        release();
        if (callback != null) {
            callback.onLeaveRoom(0, "bye");
        }
    }

    /**
     * While the local user is in the waiting room nothing is republished. Otherwise the old camera
     * publication is stopped and the same LocalStream is published again with the saved options;
     * the screen stream is republished the same way when sharing is still set.
     */
    @Override
    public void onServerReconnected() {
        LogManager.d(TAG, "重连SocketIO");
        if (self != null && self.isWaiting()) {
            return;
        }

        if (cameraPublication != null) {
            LogManager.d(TAG, "停止摄像头推流");
            cameraPublication.stop();
        }
        if (mCameraStream != null) {
            LogManager.d(TAG, "重新摄像头推流");
            client.publish(mCameraStream, this.mCameraOptions, new ActionCallback<Publication>() {
                @Override
                public void onSuccess(final Publication publication) {
                    LogManager.d(TAG, "重新摄像头推流成功");
                    cameraPublication = publication;
                    // The PublishSettings from publishCamera are not kept, so the local user's
                    // recorded audio and video flags decide which tracks are added back to the
                    // mix; a disabled track is reported muted instead.
                    if (self != null && self.getAudio()) {
                        removeMediaFromMix(cameraPublication.id(), MediaConstraints.TrackKind.AUDIO, false, null);
                    } else if (callback != null) {
                        callback.onMyMediaMute(MediaConstraints.TrackKind.AUDIO, true);
                    }

                    if (self != null && self.getVideo()) {
                        removeMediaFromMix(cameraPublication.id(), MediaConstraints.TrackKind.VIDEO, false, null);
                    } else if (callback != null) {
                        callback.onMyMediaMute(MediaConstraints.TrackKind.VIDEO, true);
                    }
                }

                @Override
                public void onFailure(OwtError error) {
                    LogManager.d(TAG,"重新摄像头推流失败："+error.errorMessage);
                }
            });
        }

        if (screenPublication != null) {
            LogManager.d(TAG, "停止桌面推流");
            screenPublication.stop();
        }
        if (sharing && mScreenStream != null) {
            LogManager.d(TAG, "重新桌面推流");
            client.publish(mScreenStream, this.mScreenOptions, new ActionCallback<Publication>() {
                @Override
                public void onSuccess(Publication publication) {
                    LogManager.d(TAG, "重新桌面推流成功");
                    sharing = true;
                    screenPublication = publication;
                    screenPublication.addObserver(new Publication.PublicationObserver() {
                        @Override
                        public void onEnded() {
                            sharing = false;
                        }

                        @Override
                        public void onMute(MediaConstraints.TrackKind trackKind) {
                        }

                        @Override
                        public void onUnmute(MediaConstraints.TrackKind trackKind) {
                        }
                    });

                    // The new screen publication has a new id, so the StartBFCP sipcall is sent
                    // again for it.
                    updateBfcpDualStream(true, publication.id());
                }

                @Override
                public void onFailure(OwtError error) {
                    LogManager.d(TAG,"重新桌面推流失败："+error.errorMessage);
                    sharing = false;
                }
            });
        }
    }



    /**
     * Stops in a fixed order: frame processor, camera and screen publications, both capturers,
     * every stored subscription, and finally, on the main thread, the renderer of every view.
     * Fields and maps are left as they are, so the objects stay referenced after release.
     */
    public void release() {
        mVideoProcessor.stop();
        if (cameraPublication != null) {
            cameraPublication.stop();
        }
        if (screenPublication != null) {
            screenPublication.stop();
        }

        if (cameraCaptuerer != null) {
            cameraCaptuerer.stopCapture();
        }

        if (screenCapturer != null) {
            screenCapturer.stopCapture();
        }
        for (Stream key : subscriptionPairs.keySet()) {
            Subscription subscription = subscriptionPairs.get(key);
            if (subscription != null) {
                subscription.stop();
            }
        }

        if (viewOrganizer != null) {
            // The view map is read now and its renderers released later on the main thread, since
            // renderer release is view work.
            final Map<Stream, RendererView> viewRendererMap = viewOrganizer.getViewPairs();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (Stream item : viewRendererMap.keySet()) {
                        RendererView rendererView = viewRendererMap.get(item);
                        if (rendererView != null) {
                            rendererView.getRenderer().release();
                        }
                    }
                }
            });
        }
    }

    /**
     * Runs the five change detectors in order against the still-unchanged confInfo;
     * onMessageReceived replaces confInfo right after.
     */
    private void confInfoChangeHandler(ConfInfo newConfInfo) {
        hostChangeHandler(newConfInfo);
        speakerChangeHandler(newConfInfo);
        confTalkEnableHandler(newConfInfo);
        confRecordEnableHandler(newConfInfo);
        screenSharingStatusHandler(newConfInfo);
    }

    /**
     * The host is matched by the conference's host mail against each participant's terminal name.
     * onHostChanged fires only for a participant who was not host before, and every other entry is
     * cleared. For example if B becomes host while A was host, A is set false and onHostChanged(B)
     * fires once.
     */
    private void hostChangeHandler(ConfInfo newConfInfo) {
        for (ParticipantInfo item : participantList) {
            if (TextUtils.equals(newConfInfo.getHostMail(), item.getTerminalName())) {
                hostParticipant = item;

                if (item.getHost() == false && callback != null) {
                    callback.onHostChanged(item);
                }

                item.setHost(true);
            } else {
                item.setHost(false);
            }
        }
    }

    /**
     * Same pattern as hostChangeHandler, but the speaker is matched by participant id and the app
     * hears onSpeakerChanged only when a participant newly becomes speaker.
     */
    private void speakerChangeHandler(ConfInfo newConfInfo) {
        for (ParticipantInfo item : participantList) {
            if (TextUtils.equals(newConfInfo.getSpeaker(), item.getId())) {
                if (item.getSpeaker() == false && callback != null) {
                    callback.onSpeakerChanged(item);
                }

                item.setSpeaker(true);
            } else {
                item.setSpeaker(false);
            }
        }
    }

    /**
     * With no earlier ConfInfo there is nothing to compare, so no callback; otherwise only a
     * change of the talk-enable flag is reported.
     */
    private void confTalkEnableHandler(ConfInfo newConfInfo) {
        if (confInfo == null) {
            return;
        }
        if (newConfInfo.isConfTalkEnable() != confInfo.isConfTalkEnable() &&
                callback != null) {
            callback.onConfTalkEnable(newConfInfo.isConfTalkEnable());
        }
    }

    /**
     * Reports onRecordEnable only when the recording flag differs from the previous ConfInfo.
     */
    private void confRecordEnableHandler(ConfInfo newConfInfo) {
        if (confInfo == null) {
            return;
        }
        if (newConfInfo.isRecording() != confInfo.isRecording() &&
                callback != null) {
            callback.onRecordEnable(newConfInfo.isRecording());
        }
    }

    /**
     * Reports when the shared stream id changes, including a change to or from null, together with
     * the new share message.
     */
    private void screenSharingStatusHandler(ConfInfo newConfInfo) {
        if (confInfo == null) {
            return;
        }
        if (!TextUtils.equals(newConfInfo.getShareStream(), confInfo.getShareStream()) &&
                callback != null) {
            callback.onScreenSharingStatus(newConfInfo.getShareStream(), newConfInfo.getShareStreamMsg());
        }
    }

    /**
     * GETs vmsUrl/admin/api/v2/conference/{confNum} and unwraps the Result envelope: a null body
     * fails with 9001, a non-zero code fails with the server's code and message, and code 0 passes
     * the data on. The TypeToken carries the generic type Result<ConfInfo> so the Gson interceptor
     * can parse it.
     */
    private void fetchConfId(String confNum, final JsonRequestCallable<ConfInfo> callback) {
        Type responseType = new TypeToken<Result<ConfInfo>>() {
        }.getType();

        final String url = this.vmsUrl + "/admin/api/v2/conference/" + confNum;
        AsyncHttpUtil.get()
                .url(url)
                .responseType(responseType)
                .responseInterceptor(new GsonResponseInterceptor<Result<ConfInfo>>())
                .mainThread(true)
                .build()
                .request(new JsonRequestCallable<Result<ConfInfo>>() {
                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        callback.onFailed(errorCode, errorMsg);
                    }

                    @Override
                    public void onSuccess(Result<ConfInfo> responseInfo) {
                        if (responseInfo == null) {
                            callback.onFailed(9001, "网络响应为空");
                            return;
                        }
                        if (responseInfo.getCode() != 0) {
                            callback.onFailed(responseInfo.getCode(), responseInfo.getMessage());
                        } else {
                            callback.onSuccess(responseInfo.getData());
                        }

                    }
                });

    }

    /**
     * GETs the room by name from emcuUrl with the stored token; the body is parsed straight into
     * Room, with no Result envelope.
     */
    private void fetchRoomId(String roomName, JsonRequestCallable<Room> callable) {
        AsyncHttpUtil.get()
                .url(this.emcuUrl + "/rooms/name:" + roomName)
                .addHeaderParam("Authorization", token)
                .mainThread(true)
                .responseClazz(Room.class)
                .responseInterceptor(new GsonResponseInterceptor<>())
                .build()
                .request(callable);
    }

    /**
     * POSTs the token request with 30-second connect, write and read timeouts; the response body
     * is passed to the callable as a string.
     */
    private void createToken(JSONObject requestBody, StringRequestCallable callable) {
        AsyncHttpUtil.postJson()
                .url(this.emcuUrl + "/tokens")
                .mainThread(true)
                .connectTimeout(30 * 1000)
                .writeTimeout(30 * 1000)
                .readTimeout(30 * 1000)
                .addHeaderParam("Authorization", token)
                .reqObj(requestBody)
                .build()
                .request(callable);
    }

    /**
     * On success the session is marked connected and onJoinSuccess fires before participantList is
     * rebuilt, so a listener reading getParticipants inside onJoinSuccess still sees the previous
     * contents. Then the list is rebuilt from the conference info, leave observers are attached,
     * every existing stream is reported through onStreamAdd, and each gets an end observer.
     * Failure reports onJoinFailed with the OWT error.
     */
    private void joinInternal(String token) {
        client.join(token, new ActionCallback<ConferenceInfo>() {
            @Override
            public void onSuccess(final ConferenceInfo conferenceInfo) {
                LogManager.d(TAG, "加入会议成功，confInfo：" + JsonUtils.toJson(conferenceInfo));
                isConnected = true;
                internalConfInfo = conferenceInfo;
                if (callback != null) {
                    callback.onJoinSuccess();
                }

                // generate participant list
                participantList.clear();

                // For each participant every remote stream is checked by origin: a screen share
                // sets sharing, any other stream sets audio and video from its status strings; the
                // own entry becomes self.
                for (Participant participant : conferenceInfo.getParticipants()) {
                    ParticipantInfo tempParticipant = ParticipantInfo.wrapParticipant(participant);
                    boolean isSelf = TextUtils.equals(tempParticipant.getId(), conferenceInfo.self().id);
                    if (isSelf) {
                        self = tempParticipant;
                    }
                    tempParticipant.setSelf(isSelf);
                    for (RemoteStream remoteStream : conferenceInfo.getRemoteStreams()) {
                        if (TextUtils.equals(remoteStream.origin(), tempParticipant.getId())) {
                            if (StreamUtil.isScreenSharingStream(remoteStream)) {
                                tempParticipant.setSharing(true);
                            } else {
                                tempParticipant.setAudio("active".equals(remoteStream.audioStatus));
                                tempParticipant.setVideo("active".equals(remoteStream.videoStatus));
                                LogManager.d(TAG, "participant: " + tempParticipant.getUserName() + ", audio: " + tempParticipant.getAudio() + ", video: " + tempParticipant.getVideo());
                            }
                        }
                    }
                    participantList.add(tempParticipant);
                    if (callback != null) {
                        callback.onParticipantJoin(tempParticipant, true);
                    }
                }

                for (final Participant participant : conferenceInfo.getParticipants()) {
                    participant.addObserver(new Participant.ParticipantObserver() {
                        @Override
                        public void onLeft() {
                            for (int i = 0; i < participantList.size(); i++) {
                                if (TextUtils.equals(participantList.get(i).getId(), participant.id)) {
                                    ParticipantInfo participantInfo = participantList.get(i);
                                    participantList.remove(i);
                                    if (callback != null) {
                                        callback.onParticipantLeave(participantInfo);
                                    }
                                    break;
                                }
                            }
                        }
                    });
                }

                // Streams are reported only after the participant list is complete, so listeners
                // can resolve each stream's origin to a name.
                if (callback != null) {
                    for (RemoteStream remoteStream : conferenceInfo.getRemoteStreams()) {
                        callback.onStreamAdd(remoteStream);
                    }
                }

                for (final RemoteStream remoteStream : conferenceInfo.getRemoteStreams()) {
                    remoteStream.addObserver(new owt.base.RemoteStream.StreamObserver() {
                        @Override
                        public void onEnded() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (viewOrganizer != null) {
                                        viewOrganizer.removeViewPair(remoteStream);
                                    }
                                }
                            });
                            if (callback != null) {
                                callback.onStreamRemove(remoteStream);
                            }

                            if (StreamUtil.isScreenSharingStream(remoteStream)) {

                                for (ParticipantInfo item : participantList) {
                                    if (TextUtils.equals(item.getId(), remoteStream.origin())) {
                                        item.setSharing(false);
                                        if (callback != null) {
                                            callback.onSharingStop(item);
                                        }
                                    }
                                }

                            }
                        }

                        @Override
                        public void onUpdated() {
                        }
                    });
                }
            }

            @Override
            public void onFailure(final OwtError owtError) {
                if (callback != null) {
                    callback.onJoinFailed(owtError.errorCode, owtError.errorMessage);
                }
            }
        }, null);
    }

    /**
     * True only once a conference change has named a host and that host is the local user.
     */
    private boolean amIHost() {
        return hostParticipant != null && hostParticipant.isSelf();
    }

    private void inactiveAndRemoveMediaFromMix(String publicationId, MediaConstraints.TrackKind trackKind, boolean remove) {
        JSONArray jsonArray = new JSONArray();

        JSONObject removeAudioObj = new JSONObject();
        JSONObject inactiveAudioObj = new JSONObject();
        JSONObject removeVideoObj = new JSONObject();
        JSONObject inactiveVideoObj = new JSONObject();

        try {
            removeAudioObj.put("op", remove ? "removeaudio" : "addaudio");
            removeAudioObj.put("path", "/info/inViews");
            removeAudioObj.put("value", "common");

            inactiveAudioObj.put("op", "replace");
            inactiveAudioObj.put("path", "/media/audio/status");
            inactiveAudioObj.put("value", remove ? "inactive" : "active");

            removeVideoObj.put("op", remove ? "removevideo" : "addvideo");
            removeVideoObj.put("path", "/info/inViews");
            removeVideoObj.put("value", "common");

            inactiveVideoObj.put("op", "replace");
            inactiveVideoObj.put("path", "/media/video/status");
            inactiveVideoObj.put("value", remove ? "inactive" : "active");

        } catch (JSONException e) {
            return;
        }

        switch (trackKind.kind) {
            case "audio":
                jsonArray.put(removeAudioObj);
                jsonArray.put(inactiveAudioObj);
                break;
            case "video":
                jsonArray.put(removeVideoObj);
                jsonArray.put(inactiveVideoObj);
                break;
            case "av":
                jsonArray.put(removeAudioObj);
                jsonArray.put(inactiveAudioObj);
                jsonArray.put(removeVideoObj);
                jsonArray.put(inactiveVideoObj);
                break;
        }

        if (jsonArray.length() > 0) {
            AsyncHttpUtil.patchJson()
                    .url(this.emcuUrl + "/rooms/" + internalConfInfo.id() + "/streams/" + publicationId)
                    .addHeaderParam("Authorization", token)
                    .mainThread(true)
                    .reqObj(jsonArray)
                    .build()
                    .request(new StringRequestCallable() {
                        @Override
                        public void onSuccess(String responseBody) {
                        }

                        @Override
                        public void onFailed(int errorCode, String errorMsg) {
                        }
                    });
        }

    }

    /**
     * Builds the PATCH body from the remove flag: true gives "removeaudio" or "removevideo", false
     * gives "addaudio" or "addvideo", each with path /info/inViews and value "common". For AUDIO
     * with remove=true the body is [{"op":"removeaudio","path":"/info/inViews","value":"common"}];
     * a kind of "av" sends both operations. A kind outside the three cases leaves the array empty,
     * so no request is sent and callback is not called. The URL uses internalConfInfo.id(), so
     * join must have completed.
     */
    protected void removeMediaFromMix(String publicationId, MediaConstraints.TrackKind trackKind, boolean remove, final FunCallback<Void> callback) {
        JSONArray jsonArray = new JSONArray();

        JSONObject removeAudioObj = new JSONObject();
        JSONObject removeVideoObj = new JSONObject();

        try {
            removeAudioObj.put("op", remove ? "removeaudio" : "addaudio");
            removeAudioObj.put("path", "/info/inViews");
            removeAudioObj.put("value", "common");

            removeVideoObj.put("op", remove ? "removevideo" : "addvideo");
            removeVideoObj.put("path", "/info/inViews");
            removeVideoObj.put("value", "common");

        } catch (JSONException e) {
            return;
        }

        switch (trackKind.kind) {
            case "audio":
                jsonArray.put(removeAudioObj);
                break;
            case "video":
                jsonArray.put(removeVideoObj);
                break;
            case "av":
                jsonArray.put(removeAudioObj);
                jsonArray.put(removeVideoObj);
                break;
        }

        if (jsonArray.length() > 0) {
            AsyncHttpUtil.patchJson()
                    .url(this.emcuUrl + "/rooms/" + internalConfInfo.id() + "/streams/" + publicationId)
                    .addHeaderParam("Authorization", token)
                    .mainThread(true)
                    .reqObj(jsonArray)
                    .build()
                    .request(new StringRequestCallable() {
                        @Override
                        public void onSuccess(String responseBody) {
                            if (callback != null) {
                                callback.onSuccess(null);
                            }
                        }

                        @Override
                        public void onFailed(int errorCode, String errorMsg) {
                            if (callback != null) {
                                callback.onFailure(new UlinkError(errorCode, errorMsg));
                            }
                        }
                    });
        }

    }

    /**
     * POSTs to the room's sipcalls endpoint with peer URI "event:StartBFCP" (or "event:StopBFCP"
     * when toStart is false), incoming audio and video enabled, and outgoing audio and video both
     * taken from the share stream id. The body is serialized by the Gson request interceptor and
     * the result is only logged.
     */
    private void updateBfcpDualStream(boolean toStart, String shareStreamId) {
        MediaOptions mediaOptions = new MediaOptions();
        mediaOptions.setPeerURI(toStart ? "event:StartBFCP" : "event:StopBFCP");
        mediaOptions.getMediaIn().setAudio(true);
        mediaOptions.getMediaIn().setVideo(true);
        mediaOptions.getMediaOut().setAudio(new MediaOptions.Audio(shareStreamId));
        mediaOptions.getMediaOut().setVideo(new MediaOptions.Video(shareStreamId));
        AsyncHttpUtil.postJson()
                .url(this.emcuUrl + "/rooms/" + internalConfInfo.id() + "/sipcalls")
                .addHeaderParam("Authorization", token)
                .reqObj(mediaOptions)
                .requestInterceptor(new GsonRequestInterceptor())
                .build()
                .request(new StringRequestCallable() {
                    @Override
                    public void onSuccess(String responseBody) {
                        LogManager.d(TAG, "sipcalls BFCP successful");
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        LogManager.e(TAG, "sipcalls BFCP failed: " + errorMsg);
                    }
                });
    }

    /**
     * DELETEs the participant from the room; callback is invoked without a null check, so callers
     * must pass one.
     */
    public void removeParticipant(String pid, final FunCallback<Void> callback) {
        AsyncHttpUtil.delete()
                .url(this.emcuUrl + "/rooms/" + internalConfInfo.id() + "/participants/" + pid)
                .addHeaderParam("Authorization", token)
                .mainThread(true)
                .build()
                .request(new RequestCallable() {
                    @Override
                    public void onSuccess(byte[] buffer) {
                        // The base handler runs first, then success is reported with no payload.
                        super.onSuccess(buffer);
                        callback.onSuccess(null);
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        callback.onFailure(new UlinkError(errorCode, errorMsg));
                    }
                });
    }

    /**
     * changeNameInternal makes synchronous HTTP requests, so it runs on the executor; its callback
     * is therefore invoked from a worker thread or from the later sendMessage result.
     */
    @Override
    public void changeName(final String userId, final String changedName, final FunCallback<Void> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                changeNameInternal(userId, changedName, callback);
            }
        });
    }

    /**
     * Three steps, each run only if the previous one succeeded: replace the participant's user
     * JSON with the new name, relabel the participant's view in the mixed stream, then broadcast a
     * changeName message. An unknown participant id fails at once, and an IOException from either
     * request reports a failure.
     */
    private void changeNameInternal(final String userId, final String changedName, final FunCallback<Void> callback) {
        ParticipantInfo participantInfo = null;
        for (ParticipantInfo item : participantList) {
            if (TextUtils.equals(userId, item.getId())) {
                participantInfo = item;
                break;
            }
        }
        if (participantInfo == null) {
            callback.onFailure(new UlinkError("找不到对应的与会者"));
            return;
        }

        String confId = internalConfInfo.id();
        String commonStreamId = "";
        String viewStreamId = "";
        // A common (mixed) stream is recorded and skipped with continue, so it is never taken as
        // the participant's own stream; screen shares are skipped too, and the last remaining
        // stream from this participant wins.
        for (RemoteStream remoteStream : internalConfInfo.getRemoteStreams()) {
            if (StreamUtil.isCommonStream(remoteStream)) {
                commonStreamId = remoteStream.id();
                continue;
            }
            if (TextUtils.equals(remoteStream.origin(), userId)) {
                if (!StreamUtil.isScreenSharingStream(remoteStream)) {
                    viewStreamId = remoteStream.id();
                }
            }
        }

        try {
            if (changeUserName(emcuUrl, confId, userId, changedName, participantInfo.getUserJson())) {
                if (changeLabel(emcuUrl, confId, commonStreamId, viewStreamId, changedName)) {
                    notifyOtherNameChanged(userId, changedName, callback);

                } else {
                    callback.onFailure(new UlinkError("修改名称失败"));
                }
            } else {
                callback.onFailure(new UlinkError("修改名称失败"));
            }
        } catch (IOException e) {
            e.printStackTrace();
            callback.onFailure(new UlinkError("修改名称失败"));
        }
    }

    /**
     * Sends a single "replace" of /user whose value is the participant's user JSON with "name" set
     * to changedName, serialized to a string. The call succeeds only when the HTTP status is
     * successful and the body parses as JSON; a null body counts as failure.
     */
    private boolean changeUserName(String emcuUrl, String confId, String userId, String changedName, String userJson) throws IOException {
        JSONArray array = new JSONArray();
        try {
            array.put(new JSONObject()
                    .put("op", "replace")
                    .put("path", "/user")
                    .put("value", (new JSONObject(userJson))
                            .put("name", changedName)
                            .toString()));
        } catch (Exception e) {
            e.printStackTrace();
            LogManager.e(TAG, "构造json请求体失败");
        }

        Response response = AsyncHttpUtil.patchJson()
                .url(emcuUrl + "/rooms/" + confId + "/participants/" + userId)
                .tag("changeName")
                .mainThread(true)
                .addHeaderParam("Authorization", token)
                .reqObj(array)
                .build()
                .request();
        if (response.body() == null) {
            return false;
        } else {
            // The response body can be read only once, so it is kept in message for both the log
            // and the JSON check.
            String message = response.body().string();
            LogManager.d(TAG, "message: " + message);
            return response.isSuccessful() && JsonUtils.isJSON(message);
        }
    }

    /**
     * Sends a "setStreamLabel" operation on /info/labels naming the participant's stream and the
     * new label; the PATCH targets the common stream's URL, since the label lives in the mixed
     * stream. Success uses the same rule as changeUserName.
     */
    private boolean changeLabel(String emcuUrl, String confId, String commonStreamId, String viewStreamId, String changedName) throws IOException {
        JSONArray array = new JSONArray();
        try {
            array.put(new JSONObject()
                    .put("op", "setStreamLabel")
                    .put("path", "/info/labels")
                    .put("stream", viewStreamId)
                    .put("value", changedName)
            );
        } catch (Exception e) {
            e.printStackTrace();
            LogManager.e(TAG, "构造json请求体失败");
        }

        Response response = AsyncHttpUtil.patchJson()
                .url(emcuUrl + "/rooms/" + confId + "/streams/" + commonStreamId)
                .tag("changeName")
                .mainThread(true)
                .addHeaderParam("Authorization", token)
                .reqObj(array)
                .build()
                .request();
        if (response.body() == null) {
            return false;
        } else {
            String message = response.body().string();
            LogManager.d(TAG, "message: " + message);
            return response.isSuccessful() && JsonUtils.isJSON(message);
        }
    }

    /**
     * Builds {"event":"changeName","data":{"id":...,"name":...}}, the shape the changeName case in
     * onMessageReceived reads, and sends it with a null recipient; the send result goes to
     * callback.
     */
    private void notifyOtherNameChanged(String userId, String changedName, FunCallback<Void> callback) {
        JSONObject changeNameMessage = new JSONObject();
        try {
            changeNameMessage.put("event", "changeName");
            JSONObject changeNameMessageData = new JSONObject().put("id", userId).put("name", changedName);
            changeNameMessage.put("data", changeNameMessageData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendMessage(null, changeNameMessage.toString(), callback);
    }

    /**
     * Sends a "replace" of /user with the participant's user JSON carrying the new "waiting"
     * value, asynchronously; the room id comes from client.info() rather than internalConfInfo. An
     * unknown participant fails at once. callback is used without null checks, so callers must
     * pass one.
     */
    @Override
    public void changeUserWaiting(final String userId, boolean toWaiting, final FunCallback<Void> callback) {
        String emcuUrl = this.emcuUrl;
        String tokenStr = this.token;

        ParticipantInfo participantInfo = null;
        for (ParticipantInfo item : participantList) {
            if (TextUtils.equals(userId, item.getId())) {
                participantInfo = item;
                break;
            }
        }
        if (participantInfo == null) {
            callback.onFailure(new UlinkError("找不到对应的与会者"));
            return;
        }

        JSONArray array = new JSONArray();
        try {
            array.put(new JSONObject()
                    .put("op", "replace")
                    .put("path", "/user")
                    .put("value", (new JSONObject(participantInfo.getUserJson()))
                            .put("waiting", toWaiting)
                            .toString()));
        } catch (Exception e) {
            e.printStackTrace();
            LogManager.e(TAG, "构造json请求体失败");
        }

        AsyncHttpUtil.patchJson()
                .url(emcuUrl + "/rooms/" + client.info().id() + "/participants/" + userId)
                .tag("changeUserWaiting")
                .mainThread(true)
                .addHeaderParam("Authorization", tokenStr)
                .reqObj(array)
                .build()
                .request(new StringRequestCallable() {
                    @Override
                    public void onSuccess(String responseBody) {
                        callback.onSuccess(null);
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        callback.onFailure(new UlinkError(errorCode, errorMsg));
                    }
                });
    }


    /**
     * A camera error marks the camera dead and reports local video as muted; the camera
     * publication itself is left running.
     */
    @Override
    public void onCameraError(String s) {
        cameraDead = true;
        if (callback != null) {
            callback.onMyMediaMute(MediaConstraints.TrackKind.VIDEO, true);
        }
    }

    /**
     * Handled like a camera error: the camera is marked dead and local video reported muted.
     */
    @Override
    public void onCameraDisconnected() {
        cameraDead = true;
        if (callback != null) {
            callback.onMyMediaMute(MediaConstraints.TrackKind.VIDEO, true);
        }
    }

    /**
     * A frozen camera is handled the same way as an error or a disconnect.
     */
    @Override
    public void onCameraFreezed(String s) {
        cameraDead = true;
        if (callback != null) {
            callback.onMyMediaMute(MediaConstraints.TrackKind.VIDEO, true);
        }
    }

    /**
     * Clears the dead flag when frames start arriving, without telling the app that video is back.
     */
    @Override
    public void onFirstFrameAvailable() {
        cameraDead = false;
    }

    @Override
    public boolean isConnected() {
        return isConnected;
    }

    @Override
    public void onCameraOpening(String s) {
    }

    @Override
    public void onCameraClosed() {
    }
}
