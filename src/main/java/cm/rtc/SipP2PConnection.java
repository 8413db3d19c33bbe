/*
 * Runs the media side of a SIP call through an OWT conference room. It finds or receives a room
 * id, posts a token request, joins the room, publishes the local camera and microphone stream, and
 * subscribes to the remote SIP participant's streams. The constructor builds the ConferenceClient;
 * init must succeed before join, because joinInternal publishes the localStream that init creates.
 * A system "relatedCall" message sets relatedCallId, which decides which remote streams get
 * subscribed. mRoomId and mPublication are shared with the REST calls that report video status and
 * start or stop BFCP dual streams. Screen sharing uses its own capturer, publication and
 * subscription.
 */
package cm.rtc;

import android.Manifest;
import android.content.Intent;
import android.text.TextUtils;

import api.model.MediaOptions;

import cm.CallManager;
import cm.listener.ConnectionCallback;
import cm.listener.FunCallback;
import cm.model.UlinkError;
import cm.model.call.CallEvent;
import cm.model.call.Dtmf;
import cm.utils.StreamUtil;

import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.StringRequestCallable;

import com.mideto.base.http.interceptor.GsonRequestInterceptor;
import com.mideto.base.json.JsonUtils;
import com.mideto.base.log.LogManager;

import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.OwtScreenCapturerAndroid;
import org.webrtc.PeerConnection;

import owt.base.ActionCallback;
import owt.base.AudioCodecParameters;
import owt.base.LocalStream;
import owt.base.MediaCodecs;
import owt.base.MediaConstraints;
import owt.base.OwtError;
import owt.base.VideoCodecParameters;
import owt.conference.ConferenceClient;
import owt.conference.ConferenceClientConfiguration;
import owt.conference.ConferenceInfo;
import owt.conference.Participant;
import owt.conference.Publication;
import owt.conference.RemoteStream;
import owt.conference.SubscribeOptions;
import owt.conference.Subscription;
import owt.conference.SubscriptionCapabilities;
import owt.utils.OwtVideoCapturer;

/**
 * 主要用于处理SIP主话路的推流
 */
public class SipP2PConnection implements ConferenceClient.ConferenceClientObserver,IP2PConnection, CameraVideoCapturer.CameraEventsHandler {
    private static final String TAG = "CMServer-SipP2PConnection";
    /**
     * Both permissions are requested together in init, and both must be granted or init reports
     * failure.
     */
    private final String[] perms = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    private ConferenceClient client;    // owt SDK
    private OwtVideoCapturer cameraCapturer;
    private OwtScreenCapturerAndroid screenCapturer;
    /**
     * Read once when the object is built. It is sent as the Authorization header on the room
     * lookup, the video-status PATCH and the BFCP POST.
     */
    private String emcuAuth = CallManager.getConfig().getEmcuAuth();

    private LocalStream localStream; // 音视频轨道
    private Publication mPublication; // 主流推流对象
    private Publication mScreenPublication;
    private Subscription mSubscription; // 主流拉流对象
    private Subscription mScreenSubscription;

    private Register mRegister;
    private ConnectionCallback mConnectionCallback; // 用于CallManager与ui交互，传递数据回调

    /**
     * Set by init. muteMedia updates it when the audio track is muted or unmuted.
     */
    private boolean audio;
    /**
     * Set by init, then overwritten only when activeVideo's PATCH succeeds, so it follows what the
     * server last accepted.
     */
    private boolean video;
    /**
     * Origin id of the linked SIP participant. Only remote streams whose origin equals it are
     * subscribed. It stays null until a relatedCall system message names it, and it is cleared on
     * disconnect.
     */
    private String relatedCallId;

    private String mLocalUri;
    private String mLocalName;
    private String mGateway;
    private String mCallId;
    private String mCM;
    private String mCMuid;
    private String mPeerUri;

    /**
     * Chooses between a room lookup and using the gateway as the room id, and whether createToken
     * adds the "sipcall:" prefix to the peer URI.
     */
    private boolean mIsOutgoingCall;
    /**
     * Either the "_id" returned by the room lookup or the gateway string of an incoming call. It
     * forms the URL path in activeVideo and updateBfcpDualStream.
     */
    private String mRoomId;

    /**
     * Creates the conference client at once. No media or network work happens until init and join
     * are called.
     */
    public SipP2PConnection(Register register, ConnectionCallback callback) {
        this.mRegister = register;
        this.mConnectionCallback = callback;
        initClient();
    }

    /**
     * Media objects are created only in the permission callback, so localStream stays null until
     * the user grants both permissions. On grant, the caller's callback is completed first, then
     * the UI is told. On denial, both callbacks get code 0 and stop() leaves the conference.
     */
    public void init(final boolean audio, final boolean video, FastPermissions fastPermissions, final FunCallback<Void> callback) {
        LogManager.d(TAG, "init");
        fastPermissions.need(perms).subscribe(new FastPermissions.Subscribe() {
            @Override
            public void onResult(int requestCode, boolean result, String[] permissions) {
                if (result) {
                    LogManager.d(TAG, "权限允许");
                    SipP2PConnection.this.audio = audio;
                    SipP2PConnection.this.video = video;

                    // Captures at 1280x720 and 15 fps. This object is passed as the camera events
                    // handler, so the onCamera* methods below receive the camera's errors.
                    cameraCapturer = OwtVideoCapturer.create(1280, 720, 15, false, true, null, SipP2PConnection.this);
                    localStream = new LocalStream(cameraCapturer, new MediaConstraints.AudioTrackConstraints());
                    // The tracks are disabled rather than left out. A later unmute in muteMedia
                    // can therefore enable them again on the same stream.
                    if (!audio) {
                        localStream.disableAudio();
                    }
                    if (!video) {
                        localStream.disableVideo();
                    }
                    callback.onSuccess(null);
                    mConnectionCallback.onPermissionGrant();
                } else {
                    LogManager.e(TAG, "权限被拒绝");
                    mConnectionCallback.onError(0, "权限被拒绝，无法使用该功能");
                    callback.onFailure(new UlinkError(0, "权限被拒绝，无法使用该功能"));
                    stop();
                }
            }
        }).request(0);
    }

    public void join(String name, String localUri, String remoteSip, String gateway, String callId, String cm, String cmuid, boolean isOutgoingCall) {
        mLocalName = name;
        mLocalUri = localUri;
        mPeerUri = remoteSip;
        mGateway = gateway;
        mCallId = callId;
        mCM = cm;
        mCMuid = cmuid;

        mIsOutgoingCall = isOutgoingCall;

        // 获取房间id后创建token
        if (isOutgoingCall) {
            // For an outgoing call with an empty gateway, the room is looked up by the local URI
            // instead. Example: gateway "" looks up "name:" plus mLocalUri.
            getServer(TextUtils.isEmpty(gateway) ? mLocalUri : mGateway);
        } else {
            // For an incoming call the gateway value is already the room id, so the lookup is
            // skipped.
            mRoomId = gateway;
            createToken(gateway);
        }
    }

    // 初始化ConferenceClient对象
    private void initClient() {
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(CallManager.getConfig().getIceServers());
        ConferenceClientConfiguration config = ConferenceClientConfiguration.builder()
                .setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier())
                .setSSLContext(AsyncHttpUtil.getHttpClient().getSSLContext())
                .setRTCConfiguration(rtcConfig).build();
        client = new ConferenceClient(config);
        client.addObserver(this);
    }

    // 获取房间id
    private void getServer(String roomId) {
        // The room is found by name. The "_id" field of the reply becomes mRoomId. optString
        // yields an empty string if the field is missing, and the token is still requested with
        // that value. A reply that is not JSON is reported as error 500.
        String url = mRegister.getEmcuUrl() + "/rooms/name:" + roomId;
        AsyncHttpUtil.get().url(url)
                .addHeaderParam("Authorization", emcuAuth)
                .mainThread(true)
                .build().request(new StringRequestCallable() {
            @Override
            public void onSuccess(String responseBody) {
                try {
                    JSONObject jo = new JSONObject(responseBody);
                    mRoomId = jo.optString("_id");
                    createToken(mRoomId);
                } catch (JSONException e) {
                    e.printStackTrace();
                    mConnectionCallback.onError(500, "内部错误");
                }

            }

            @Override
            public void onFailed(int errorCode, String errorMessage) {
                mConnectionCallback.onError(errorCode, errorMessage);
            }
        });
    }

    /**
     * Builds the token request and posts it. JSON errors while building are only printed, and the
     * request is still sent with whatever fields were set. The whole response body is handed on as
     * the join token.
     */
    private void createToken(String roomId) {
        JSONObject body = new JSONObject();
        JSONObject user = new JSONObject();
        JSONObject sipPhone = new JSONObject();
        try {
            // Only incoming calls get the prefix. Example: mPeerUri "x" becomes "sipcall:x" when
            // incoming and stays "x" when outgoing.
            sipPhone.put("peerURI", mIsOutgoingCall ? mPeerUri : "sipcall:".concat(mPeerUri));
            sipPhone.put("info", new JSONObject().put("localname", mLocalName)
                    .put("localuri", mLocalUri).put("remotename", "remoteSIP").put("dtmf", "").put("audiocodec", 0));
            user.put("sipcall", sipPhone);
            user.put("cm", mCM);
            user.put("cmuid", mCMuid);
            user.put("callid", mCallId);
            body.put("role", "presenter");
            body.put("room", roomId);
            // The user object is embedded as a JSON string, not as a nested object.
            body.put("user", user.toString());
            body.put("preference", new JSONObject().put("isp", "isp_out").put("region", "shanghai"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LogManager.d(TAG, "createToken: " + body);
        AsyncHttpUtil.postJson().url(mRegister.getEmcuUrl() + "/tokens")
                .mainThread(true)
                .reqObj(body)
                .build().request(new StringRequestCallable() {
            @Override
            public void onSuccess(String responseBody) {
                LogManager.d(TAG, "createToken: token received");
                // The response body is used as the token without any parsing.
                joinInternal(responseBody);
            }

            @Override
            public void onFailed(int errorCode, String errorMessage) {
                mConnectionCallback.onError(errorCode, errorMessage);
            }
        });
    }

    // 加入会议
    private void joinInternal(String token) {
        client.join(token, new ActionCallback<ConferenceInfo>() {
            @Override
            public void onSuccess(ConferenceInfo result) {
                LogManager.d(TAG, "login: " + JsonUtils.toJson(result));
                publishCamera(null);
            }

            @Override
            public void onFailure(OwtError error) {
                mConnectionCallback.onError(error.errorCode, error.errorMessage);
            }
        }, null);
    }

    // 远端发布了新流
    @Override
    public void onStreamAdded(final RemoteStream stream) {
        LogManager.d(TAG, "onStreamAdded: " + JsonUtils.toJson(stream));
        // A stream that arrives before the relatedCall message does not match here, because
        // relatedCallId is still null. handleRelateCall picks such streams up later by scanning
        // the room's existing streams.
        if (stream.origin().equals(relatedCallId)) {
            subscribe(stream);
        }
    }

    @Override
    public void onParticipantJoined(Participant participant) {
    }

    @Override
    public void onMessageReceived(String message, String from, String to) {
        LogManager.d(TAG, "onMessageReceived: from: " + from + ", to: " + to + ", message: " + message);
        // Only messages from "system" that parse as JSON are handled. Everything else is dropped
        // without notice.
        if (!"system".equals(from)) {
            return;
        }
        JSONObject jo;
        try {
            jo = new JSONObject(message);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        String action = jo.optString("event");
        // A message with no "event" field gives an empty string, which matches no case.
        switch (action) {
            case "relatedCall":
                handleRelateCall(jo.optJSONObject("info"));
                break;
        }
    }

    @Override
    public void onServerDisconnected() {
        LogManager.d(TAG, "onServerDisconnected");
        relatedCallId = null;
        release();
        if (mConnectionCallback != null) {
            mConnectionCallback.onDisconnect();
        }
    }

    @Override
    public void onServerReconnected() {
    }

    /**
     * This only leaves the room. Capturers, streams and publications are released by release(),
     * which onServerDisconnected calls.
     */
    public void stop() {
        client.leave();
    }

    @Override
    public void release() {
        if (cameraCapturer != null) {
            LogManager.d(TAG, "释放cameraCapturer");
            cameraCapturer.dispose();
        }
        if (mPublication != null) {
            LogManager.d(TAG, "释放mPublication");
            mPublication.stop();
        }
        if (localStream != null) {
            LogManager.d(TAG, "释放localStream");
            localStream.dispose();
            localStream = null;
        }
        if (mSubscription != null) {
            LogManager.d(TAG, "释放mSubscription");
            mSubscription.stop();
        }

        if (screenCapturer != null) {
            LogManager.d(TAG, "释放screenCapturer");
            // Here the screen capturer is only stopped. unpublishScreen both stops and disposes
            // it.
            screenCapturer.stopCapture();
        }
        if (mScreenPublication != null) {
            LogManager.d(TAG, "释放mScreenPublication");
            mScreenPublication.stop();
        }
        if (mScreenSubscription != null) {
            LogManager.d(TAG, "释放mScreenSubscription");
            mScreenSubscription.stop();
        }
    }

    @Override
    public LocalStream getLocalStream() {
        return localStream;
    }

    @Override
    public void restartCamera() {
        if (cameraCapturer != null) {
            cameraCapturer.stopCapture();
            cameraCapturer.startCapture(1280, 720, 15);
        }
    }

    // 话机拨号
    @Override
    public void sendDTMF(String dtmf, String number, FunCallback<Void> callback) {
        CallEvent<Dtmf> callEvent = new CallEvent<>();
        callEvent.setEvent("call-event");
        callEvent.setData(new Dtmf(number, dtmf));
        mRegister.sendMessage(JsonUtils.toJson(callEvent), "system", callback);
    }

    @Override
    public boolean isAudio() {
        return audio;
    }

    @Override
    public boolean isVideo() {
        return video;
    }

    /**
     * Acts only when the event's "from" equals this client's own participant id. Its "to" then
     * becomes relatedCallId, and streams already in the room from that participant are subscribed.
     * Streams added later go through onStreamAdded.
     */
    private void handleRelateCall(JSONObject jo) {
        if (jo == null) {
            return;
        }
        ConferenceInfo info = client.info();
        if (TextUtils.equals(jo.optString("from"), info.self().id)) {
            relatedCallId = jo.optString("to");
            LogManager.d(TAG, "handleRelateCall, sipCallId=" + relatedCallId);
            for (RemoteStream stream : info.getRemoteStreams()) {
                if (stream.origin().equals(relatedCallId)) {
                    subscribe(stream);
                }
            }
        }
    }

    // 推流
    @Override
    public void publishCamera(final FunCallback<Void> callback) {
        client.publish(localStream, new ActionCallback<Publication>() {
            @Override
            public void onSuccess(Publication result) {
                LogManager.d(TAG, "推流成功");
                mPublication = result;
                activeVideo(video, callback);
            }

            @Override
            public void onFailure(OwtError error) {
                LogManager.e(TAG, "推流失败：" + error.errorMessage);
                if (callback != null) {
                    callback.onFailure(new UlinkError(error.errorCode, error.errorMessage));
                } else {
                    mConnectionCallback.onError(error.errorCode, error.errorMessage);
                }
            }
        });
    }

    /**
     * Blocks a second share while one is starting or running. It is set before publishing, and
     * reset when publishing fails or when the publication's onEnded fires.
     */
    private boolean isScreenSharing;

    @Override
    public void publishScreen(Intent mediaProjectionPermissionResultData, final FunCallback<Void> callback) {
        if (isScreenSharing) {
            LogManager.e(TAG, "重复共享");
            return;
        }
        isScreenSharing = true;
        screenCapturer = new OwtScreenCapturerAndroid(mediaProjectionPermissionResultData, 720, 1280);
        final LocalStream localScreenStream = new LocalStream(screenCapturer);

        // The screen stream is published as a separate publication next to the camera publication.
        // Its stream id is what the BFCP request announces.
        client.publish(localScreenStream, new ActionCallback<Publication>() {
            @Override
            public void onSuccess(Publication result) {
                isScreenSharing = true;
                mScreenPublication = result;
                // When the screen publication ends, the flag is cleared, the UI is told sharing
                // stopped, and the server is asked to stop the BFCP dual stream for this stream
                // id.
                mScreenPublication.addObserver(new Publication.PublicationObserver() {
                    @Override
                    public void onEnded() {
                        isScreenSharing = false;
                        mConnectionCallback.onScreenSharing(false, true);
                        updateBfcpDualStream(false, localScreenStream.id());
                    }

                    @Override
                    public void onMute(MediaConstraints.TrackKind trackKind) {

                    }

                    @Override
                    public void onUnmute(MediaConstraints.TrackKind trackKind) {

                    }
                });

                // The caller is told of success first, then the UI. The server is then asked to
                // start BFCP with the screen stream as both audio and video output.
                callback.onSuccess(null);
                mConnectionCallback.onScreenSharing(true, true);
                updateBfcpDualStream(true, localScreenStream.id());
            }

            @Override
            public void onFailure(OwtError error) {
                LogManager.e(TAG, "publish screen失败：" + error.errorMessage);
                isScreenSharing = false;
                // On failure the capturer is disposed but the field keeps its reference.
                if (screenCapturer != null) {
                    screenCapturer.dispose();
                }
                callback.onFailure(new UlinkError(error.errorCode, error.errorMessage));
            }
        });
    }

    @Override
    public void unpublishScreen() {
        if (screenCapturer != null) {
            screenCapturer.stopCapture();
            screenCapturer.dispose();
            screenCapturer = null;
        }
        if (mScreenPublication != null) {
            mScreenPublication.stop();
        }
    }

    @Override
    public void switchCamera() {
        if (cameraCapturer != null) {
            cameraCapturer.switchCamera();
        }
    }

    // 静音
    @Override
    public void muteMedia(final MediaConstraints.TrackKind trackKind, boolean isMute, final FunCallback<Void> callback) {
        if (isMute) {
            mPublication.mute(trackKind, new ActionCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    if (trackKind == MediaConstraints.TrackKind.AUDIO) {
                        audio = false;
                        localStream.disableAudio();
                        callback.onSuccess(null);
                    } else if (trackKind == MediaConstraints.TrackKind.VIDEO) {
                        localStream.disableVideo();
                        //活动视频通知服务器
                        activeVideo(false, callback);
                    }
                }

                @Override
                public void onFailure(OwtError error) {
                    callback.onFailure(new UlinkError(error.errorCode, error.errorMessage));
                }
            });
        } else {
            mPublication.unmute(trackKind, new ActionCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    if (trackKind == MediaConstraints.TrackKind.AUDIO) {
                        audio = true;
                        localStream.enableAudio();
                        callback.onSuccess(null);
                    } else if (trackKind == MediaConstraints.TrackKind.VIDEO) {
                        localStream.enableVideo();
                        //活动视频通知服务器
                        activeVideo(true, callback);
                    }
                }

                @Override
                public void onFailure(OwtError error) {
                    callback.onFailure(new UlinkError(error.errorCode, error.errorMessage));
                }
            });
        }
    }

    // 通知服务器视频流的激活状态
    private void activeVideo(final boolean active, final FunCallback<Void> callback) {
        JSONArray op = new JSONArray();
        try {
            JSONObject videoOp = new JSONObject().put("op", "replace").put("path", "/media/video/status").put("value", active ? "active" : "inactive");
            op.put(videoOp);
        } catch (JSONException e) {
            if (callback != null) {
                callback.onFailure(new UlinkError(500, "内部错误"));
            }
        }
        // mPublication.id() and mRoomId must both be set, meaning the room has been joined and the
        // camera published.
        AsyncHttpUtil.patchJson().url(mRegister.getEmcuUrl() + "/rooms/" + mRoomId + "/streams/" + mPublication.id())
                .addHeaderParam("Authorization", emcuAuth)
                .tag("activeVideo")
                .mainThread(true)
                .reqObj(op)
                .build().request(new StringRequestCallable() {
            @Override
            public void onSuccess(String responseBody) {
                video = active;
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onFailed(int errorCode, String errorMessage) {
                if (callback != null) {
                    callback.onFailure(new UlinkError(errorCode, errorMessage));
                }
            }
        });
    }

    // 拉流
    private void subscribe(final RemoteStream stream) {
        stream.addObserver(new owt.base.RemoteStream.StreamObserver() {
            // Fixed when the observer is created, so onEnded and onUpdated use the classification
            // from subscribe time.
            final boolean isScreenStream;

            {
                isScreenStream = StreamUtil.isSipScreenSharingStream(stream);
            }

            @Override
            public void onEnded() {
                LogManager.d(TAG, "stream ended, isScreenStream: " + isScreenStream);
                if (isScreenStream && mConnectionCallback != null) {
                    mConnectionCallback.onScreenSharing(false, false);
                }
            }

            @Override
            public void onUpdated() {
                // 订阅成功后才会赋值，因此在更新时再取
                Subscription applySubscription = isScreenStream ? mScreenSubscription : mSubscription;
                // On each update, the resolution and frame rate are recomputed from the stream's
                // current capabilities and applied. Results are only logged.
                if (applySubscription != null) {
                    applySubscription.applyOptions(getBestUpdateOptions(stream), new ActionCallback<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            LogManager.d(TAG, "applyOptions成功");

                        }

                        @Override
                        public void onFailure(OwtError error) {
                            LogManager.e(TAG, "applyOptions失败: " + error.errorMessage);
                        }
                    });
                }
            }
        });
        SubscribeOptions options;
        if (StreamUtil.isSipScreenSharingStream(stream)) {
            options = getBestOptions(stream, false, true);
        } else {
            options = getBestOptions(stream, stream.publicationSettings.audioPublicationSettings != null, stream.publicationSettings.videoPublicationSettings != null);
        }
        LogManager.d(TAG, "subscribe: " + JsonUtils.toJson(options));
        client.subscribe(stream, options, new ActionCallback<Subscription>() {
            @Override
            public void onSuccess(Subscription result) {
                if (StreamUtil.isSipScreenSharingStream(stream)) {
                    mScreenSubscription = result;
                    LogManager.d(TAG, "订阅辅流成功");
                } else {
                    mSubscription = result;
                    LogManager.d(TAG, "订阅主流成功");
                }
                mConnectionCallback.onRemoteStreamAdd(stream);
            }

            @Override
            public void onFailure(OwtError error) {
                if (StreamUtil.isSipScreenSharingStream(stream)) {
                    LogManager.e(TAG, "订阅辅流失败：" + error.errorMessage);
                } else {
                    LogManager.e(TAG, "订阅主流失败：" + error.errorMessage);
                }
            }
        });
    }

    // 根据远端流的分辨率、编码状况等查找选择一个最适合的参数组合。
    private SubscribeOptions getBestOptions(RemoteStream stream, boolean audio, boolean video) {
        SubscriptionCapabilities.VideoSubscriptionCapabilities capabilities = stream.subscriptionCapability.videoSubscriptionCapabilities;

        int maxRes = 0;
        int width = 0;
        int height = 0;
        int fps = 0;
        if (capabilities != null) {
            for (HashMap<String, Integer> res : capabilities.resolutions) {
                Integer tempWidth = res.get("width");
                Integer tempHeight = res.get("height");
                // The comparison is strict, so when two entries share the widest width, the first
                // one listed wins.
                if (tempWidth > maxRes) {
                    width = tempWidth;
                    height = tempHeight;
                    maxRes = width;
                }
            }
            // The cap checks only width and always forces 1280x720. Example: resolutions 1920x1080
            // and 640x360 give maxRes 1920, which becomes 1280x720; a 1920x1200 entry would also
            // become 1280x720.
            if (maxRes > 1280) {
                width = 1280;
                height = 720;
            }
            for (Integer item : capabilities.frameRates) {
                if (item > fps) {
                    fps = item;
                }
            }
        }

        SubscribeOptions.VideoSubscriptionConstraints videoOption = SubscribeOptions.VideoSubscriptionConstraints.builder()
                .setResolution(width, height)
                .setFrameRate(fps)
                .addCodec(new VideoCodecParameters(MediaCodecs.VideoCodec.H264))
                .addCodec(new VideoCodecParameters(MediaCodecs.VideoCodec.VP8)).build();
        SubscribeOptions.AudioSubscriptionConstraints audioOption = SubscribeOptions.AudioSubscriptionConstraints.builder()
                .addCodec(new AudioCodecParameters(MediaCodecs.AudioCodec.OPUS))
                .addCodec(new AudioCodecParameters(MediaCodecs.AudioCodec.PCMU)).build();
        // The two flags decide which kinds are subscribed. Constraints are attached only for the
        // kinds that are enabled.
        SubscribeOptions.Builder builer = SubscribeOptions.builder(audio, video);
        if (audio) {
            builer.setAudioOption(audioOption);
        }
        if (video) {
            builer.setVideoOption(videoOption);
        }
        return builer.build();
    }

    /**
     * Uses the same widest-entry and highest-fps selection as getBestOptions but without the
     * 1280x720 cap. Example: a 1920x1080 entry is requested as 1920x1080 here.
     */
    private Subscription.VideoUpdateOptions getBestUpdateOptions(RemoteStream stream) {
        SubscriptionCapabilities.VideoSubscriptionCapabilities capabilities = stream.subscriptionCapability.videoSubscriptionCapabilities;
        int width = 0;
        int height = 0;
        int fps = 0;
        if (capabilities != null) {
            int maxRes = 0;
            for (HashMap<String, Integer> res : capabilities.resolutions) {
                Integer tempWidth = res.get("width");
                Integer tempHeight = res.get("height");
                if (tempWidth > maxRes) {
                    width = tempWidth;
                    height = tempHeight;
                    maxRes = width;
                }
            }
            for (Integer item : capabilities.frameRates) {
                if (item > fps) {
                    fps = item;
                }
            }
        }

        Subscription.VideoUpdateOptions options = new Subscription.VideoUpdateOptions();
        options.resolutionWidth = width;
        options.resolutionHeight = height;
        options.fps = fps;
        LogManager.d(TAG, "getBestUpdateOptions:" + width + "x" + height);
        return options;
    }

    /**
     * Camera errors, disconnects and freezes are all reported to the UI with code 501. Opening and
     * closing of the camera and the first frame are only logged or ignored.
     */
    @Override
    public void onCameraError(String s) {
        LogManager.e(TAG, "onCameraError: " + s);
        mConnectionCallback.onError(501, "摄像头发生错误");
    }

    @Override
    public void onCameraDisconnected() {
        LogManager.e(TAG, "onCameraDisconnected");
        mConnectionCallback.onError(501, "摄像头断开");
    }

    @Override
    public void onCameraFreezed(String s) {
        LogManager.e(TAG, "onCameraFreezed: " + s);
        mConnectionCallback.onError(501, "摄像头被冻结");
    }

    @Override
    public void onCameraOpening(String s) {
    }

    @Override
    public void onFirstFrameAvailable() {
    }

    @Override
    public void onCameraClosed() {
        LogManager.e(TAG, "onCameraClosed");
    }

    // 通知服务器开启或关闭BFCP双流
    private void updateBfcpDualStream(boolean enableDual, String localStreamId) {
        MediaOptions mediaOptions = new MediaOptions();
        mediaOptions.setPeerURI(enableDual ? "event:StartBFCP" : "event:StopBFCP");
        mediaOptions.getMediaIn().setAudio(true);
        mediaOptions.getMediaIn().setVideo(true);
        mediaOptions.getMediaOut().setAudio(new MediaOptions.Audio(localStreamId));
        mediaOptions.getMediaOut().setVideo(new MediaOptions.Video(localStreamId));
        AsyncHttpUtil.postJson().url(mRegister.getEmcuUrl() + "/rooms/" + mRoomId + "/sipcalls")
                .addHeaderParam("Authorization", emcuAuth)
                .reqObj(mediaOptions)
                .requestInterceptor(new GsonRequestInterceptor())
                .build().request(new StringRequestCallable() {
            @Override
            public void onSuccess(String responseBody) {
                LogManager.d(TAG, "sipcalls BFCP successful");
            }

            @Override
            public void onFailed(int errorCode, String errorMessage) {
                LogManager.e(TAG, "sipcalls BFCP failed: " + errorMessage);
            }
        });
    }
}
