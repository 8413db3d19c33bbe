package com.alvoria.phone.activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import api.model.ParticipantInfo;
import api.model.Result;

import butterknife.BindView;

import com.alvoria.phone.R;
import com.alvoria.phone.fragment.ChatFragment;
import com.alvoria.phone.fragment.ParticipantsFragment;
import com.alvoria.phone.fragment.SettingsFragment;
import com.alvoria.phone.fragment.VideoFragment;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.utils.BindEventBus;
import com.alvoria.phone.utils.LogUtil;
import com.alvoria.phone.utils.ToastUtil;
import com.alvoria.phone.view.BottomDialog;
import com.alvoria.phone.view.LoadingProgressDialog;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.JsonRequestCallable;
import com.mideto.base.http.interceptor.GsonResponseInterceptor;
import com.mideto.base.util.MD5Util;
import ecm.model.ConfInfo;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.OwtScreenCapturerAndroid;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.YuvHandler;

import owt.base.ActionCallback;
import owt.base.AudioCodecParameters;
import owt.base.LocalStream;
import owt.base.MediaCodecs;
import owt.base.MediaConstraints;
import owt.base.OwtError;
import owt.base.VideoCodecParameters;
import owt.conference.ConferenceClient;
import owt.conference.ConferenceInfo;
import owt.conference.Publication;
import owt.conference.RemoteMixedStream;
import owt.conference.RemoteStream;
import owt.conference.SubscribeOptions;
import owt.conference.Subscription;
import owt.conference.SubscriptionCapabilities;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Conference screen. It joins the mixed and screen-sharing streams, follows mute and unmute
 * events, and reacts to meeting status changes.
 */
@BindEventBus
public class ConferenceActivity extends BaseActivity implements ConferenceClient.ConferenceClientObserver, View.OnClickListener,
        VideoFragment.VideoFragmentListener, EasyPermissions.PermissionCallbacks, Subscription.SubscriptionObserver, YuvHandler {

    @BindView(R.id.include_conference_footer)
    LinearLayout llConferenceFooter;
    @BindView(R.id.include_conference_header)
    ConstraintLayout llConferenceHeader;
    @BindView(R.id.ll_onlooker)
    LinearLayout llOnlooker;
    @BindView(R.id.tv_meeting_password)
    TextView tvMeetingPassword;
    @BindView(R.id.tv_recording_tips)
    TextView tvRecordingTips;

    private String confId;
    private ConferenceClient client;
    private LocalStream localStream;
    private ConferenceInfo conferenceInfo;
    private boolean videoMute, noMedia, inputActive;
    private SurfaceViewRenderer remoteRenderer;
    private OwtScreenCapturerAndroid screenCapturer;
    private final ExecutorService executor;
    private VideoFragment videoFragment;
    private ParticipantsFragment participantsFragment;
    private ChatFragment chatFragment;
    /**
     * A non-null screenSubscription means a screen share is currently subscribed.
     */
    private Subscription subscription, screenSubscription;
    private Publication publication;
    /**
     * stream2Sub is the "common" mixed stream. A non-null stream2Screen means a screen share is
     * being shown.
     */
    private RemoteStream stream2Sub, stream2Screen;
    private SettingsFragment settingsFragment;
    private SubscriptionCapabilities.VideoSubscriptionCapabilities mixVideoSubCap, sharingVideoSubCap;
    private RemoteMixedStream screenMixStream;
    private BottomDialog moreDialog;
    private Timer toastTimer;
    private ConfInfo confInfo;
    /**
     * Minute counts before the end at which the countdown toast is shown.
     */
    private final List<Integer> toastIntervals;

    private void enableWaitingRoom(String conferenceId, boolean opened) {

        JSONObject jsonParams = new JSONObject();
        try {
            // Request body is {"joinWaitingRoom": opened}.
            jsonParams.put("joinWaitingRoom", opened);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The loading dialog is tied to this request's lifetime through onStart and onFinish.
        AsyncHttpUtil.postJson().url(Config.getVmsUrl() + "/admin/api/v2/control/setConferenceConfigTemplate/" + conferenceId)
                .addHeaderParam("Authorization", Config.getVmsToken())
                .tag("enableWaitingRoom")
                .mainThread(true)
                .reqObj(jsonParams)
                .responseClazz(Result.class)
                .responseInterceptor(new GsonResponseInterceptor<>())
                .build()
                .request(new JsonRequestCallable<Result<Void>>() {

                    @Override
                    public void onStart() {
                        super.onStart();
                        LoadingProgressDialog.showLoading(ConferenceActivity.this, ConferenceActivity.this.getString(R.string.loading), "enableWaitingRoom");
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        LoadingProgressDialog.stopLoading();
                    }

                    @Override
                    public void onFailed(int errCode, String msg) {
                        ToastUtil.toast(ConferenceActivity.this, msg);
                    }

                    @Override
                    public void onSuccess(Result<Void> info) {
                    }
                });
    }

    /**
     * 设置会议主持人
     */
    private void setHost(String conferenceId, String uuid) {
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("hostUuid", uuid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncHttpUtil.postJson().url(Config.getVmsUrl() + "/admin/api/v2/control/" + conferenceId + "/setHost")
                .addHeaderParam("Authorization", Config.getVmsToken())
                .tag("setHost")
                .mainThread(true)
                .reqObj(jsonParams)
                .responseClazz(Result.class)
                .responseInterceptor(new GsonResponseInterceptor<>())
                .build()
                .request(new JsonRequestCallable<Result>() {

                    @Override
                    public void onStart() {
                        super.onStart();
                        LoadingProgressDialog.showLoading(ConferenceActivity.this, ConferenceActivity.this.getString(R.string.loading), "setHost");
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        LoadingProgressDialog.stopLoading();
                    }

                    @Override
                    public void onFailed(int errCode, String msg) {
                        ToastUtil.toast(ConferenceActivity.this, msg);

                    }

                    @Override
                    public void onSuccess(Result info) {
                        // A reply can arrive with a non-zero code. That case shows the server
                        // message here instead of going through onFailed.
                        if (info.getCode() != 0) {
                            ToastUtil.toast(ConferenceActivity.this, info.getMessage());
                        }
                    }
                });
    }

    private SubscribeOptions getBestOptions(final RemoteStream finalRemoteStream, boolean audio, boolean video) {
        int bestResolutionSize = 0;
        // The frame rate starts at 6, so the result is never below 6, even when every offered rate
        // is lower or the list is empty.
        int width = 0, height = 0, frameRate = 6;
        double bitrateMultiplier = 0;
        // Picks the entry with the largest width only; height just follows that entry. For 640x360
        // and 1280x720 the result is 1280x720. Each map must hold both "width" and "height",
        // because unboxing a missing value throws. An empty list leaves both at 0.
        for (HashMap<String, Integer> resolution : finalRemoteStream.subscriptionCapability.videoSubscriptionCapabilities.resolutions) {
            int tempW = resolution.get("width");
            int tempH = resolution.get("height");
            int resolutionSize = tempW;
            if (resolutionSize > bestResolutionSize) {
                bestResolutionSize = resolutionSize;
                width = tempW;
                height = tempH;
            }
        }
        for (Integer fps : finalRemoteStream.subscriptionCapability.videoSubscriptionCapabilities.frameRates) {
            if (fps > frameRate) {
                frameRate = fps;
            }
        }
        // Null multipliers are skipped. If none are offered, the multiplier stays at 0.
        for (Double multiplier : finalRemoteStream.subscriptionCapability.videoSubscriptionCapabilities.bitrateMultipliers) {
            if (multiplier != null && multiplier > bitrateMultiplier) {
                bitrateMultiplier = multiplier;
            }
        }
        LogUtil.e("getBestOptions ", width + "," + height + "," + frameRate);
        // 视频订阅设置
        SubscribeOptions.VideoSubscriptionConstraints constraints = SubscribeOptions.VideoSubscriptionConstraints.builder()
                .setResolution(width, height)
                .setFrameRate(frameRate)
                .setBitrateMultiplier(bitrateMultiplier)
                .addCodec(new VideoCodecParameters(MediaCodecs.VideoCodec.H264))
                .addCodec(new VideoCodecParameters(MediaCodecs.VideoCodec.VP8))
                .build();

        // 音频订阅设置
        SubscribeOptions.AudioSubscriptionConstraints audioConstraints = SubscribeOptions.AudioSubscriptionConstraints.builder()
                .addCodec(new AudioCodecParameters(MediaCodecs.AudioCodec.OPUS))
                .addCodec(new AudioCodecParameters(MediaCodecs.AudioCodec.PCMU))
                .build();

        return SubscribeOptions.builder(audio, video)
                .setAudioOption(audioConstraints)
                .setVideoOption(constraints)
                .build();
    }

    private void subscribeMixedStream() {
        // All subscribing happens on the executor. Nothing is subscribed once it is null or shut
        // down.
        if (null != executor && !executor.isShutdown()) {
            executor.execute(() -> {
                if (client != null && client.info() != null) {
                    List<RemoteStream> streamList = conferenceInfo.getRemoteStreams();
                    for (RemoteStream rs : streamList) {
                        if (!(rs instanceof RemoteMixedStream)) {
                            // Classifies non-mixed streams: Ulink screen shares subscribe
                            // themselves, SIP screen shares go through the "sipscreen" mix, and
                            // the rest are plain streams.
                            if (isUlinkScreenSharingStream(rs)) {//判断是否为ulink联播辅流
                                LogUtil.d("ConferenceActivity", "订阅Ulink双流");
                                subscribeScreenStream(null, rs);
                            } else if (isSipScreenSharingStream(rs)) {
                                LogUtil.d("ConferenceActivity", "订阅Sip双流");
                                // Order matters here: screenMixStream is only set once a
                                // "sipscreen" mixed stream has been reached in this same list or
                                // an earlier run. Until then it is null, and subscribeScreenStream
                                // falls back to the real stream.
                                subscribeScreenStream(screenMixStream, rs);
                            } else {
                                subscribeNormalStreamInternal(rs);
                            }
                        } else {
                            final RemoteMixedStream mixedStream = (RemoteMixedStream) rs;
                            LogUtil.d("ConferenceActivity", "mixStream view=" + mixedStream.view + ", id=" + mixedStream.id());
                            // "common" is the main mix that gets subscribed. "sipscreen" is only
                            // kept for SIP screen shares. Other views are ignored.
                            if ("common".equals(mixedStream.view)) {
                                stream2Sub = rs;
                                mixVideoSubCap = mixedStream.subscriptionCapability.videoSubscriptionCapabilities;
                                subscribeMixStreamInternal(stream2Sub);
                            } else if ("sipscreen".equals(mixedStream.view)) {
                                screenMixStream = mixedStream;
                            }
                        }
                    }
                }
            });
        }
    }

    private void subscribeMixStreamInternal(RemoteStream remoteStream) {
        client.subscribe(remoteStream, getBestOptions(remoteStream, true, true), new ActionCallback<Subscription>() {
            @Override
            public void onSuccess(Subscription result) {
                subscription = result;
                result.addObserver(ConferenceActivity.this);
                // While a screen share is shown, the mixed stream is not attached here.
                // onScreenSharingStop hands stream2Sub back when the share ends.
                if (stream2Screen == null) {
                    videoFragment.attachVideo(stream2Sub, remoteRenderer);
                }
                startPeerConnectionCheckTimer();
            }

            @Override
            public void onFailure(OwtError error) {
                LogUtil.e("ConferenceActivity", "Failed to subscribe " + error.errorMessage);
            }
        });

        // A new observer is added on every call, so repeated subscriptions to the same stream
        // stack observers.
        remoteStream.addObserver(new RemoteMixedStream.RemoteMixedStreamObserver() {
            @Override
            public void onEnded() {
            }

            @Override
            public void onUpdated() {
                mixVideoSubCap = remoteStream.subscriptionCapability.videoSubscriptionCapabilities;

            }

            @Override
            public void onLayoutChange(List<RemoteMixedStream.Region> regions) {
            }

            @Override
            public void onActiveAudioInputChange(String activeInput) {
                // True only while our own publication is the active audio input. It stays false
                // when nothing is published.
                inputActive = publication != null && publication.id().equals(activeInput);
            }
        });
    }

    private void subscribeScreenStream(RemoteStream subScreenStream, RemoteStream realStream) {
        if (participantsFragment != null) {
            participantsFragment.updateSharing(realStream.origin(), true);
        }
        // Only one screen share is shown at a time. While stream2Screen is set, later shares only
        // update the participant list above.
        if (stream2Screen == null) {
            // When the share is our own, nothing is subscribed. Its end only triggers unpublishing
            // our screen.
            if (conferenceInfo.self().id.equals(realStream.origin())) {
                realStream.addObserver(new owt.base.RemoteStream.StreamObserver() {
                    @Override
                    public void onEnded() {
                        unpublishScreen();
                        if (participantsFragment != null) {
                            participantsFragment.updateSharing(realStream.origin(), false);
                        }
                    }

                    @Override
                    public void onUpdated() {
                    }
                });
            } else {
                // A null subScreenStream means the real stream is subscribed directly. The SIP
                // case passes the "sipscreen" mix here instead. The observer stays on the real
                // stream either way.
                if (subScreenStream == null) {
                    subScreenStream = realStream;
                }
                stream2Screen = subScreenStream;

                sharingVideoSubCap = subScreenStream.subscriptionCapability.videoSubscriptionCapabilities;
                realStream.addObserver(new owt.base.RemoteStream.StreamObserver() {
                    @Override
                    public void onEnded() {
                        // Clear.
                        stream2Screen = null;
                        // stream2Screen is cleared first so a mix subscription finishing later
                        // does not attach over the restored view.
                        stopScreenSubscription();
                        videoFragment.clearStats(false, true);
                        // The camera view is treated as off when video is muted or no media is
                        // sent.
                        videoFragment.onScreenSharingStop(localStream, stream2Sub, videoMute || noMedia);
                        removeScreenSharingPauseMessage();
                        if (participantsFragment != null) {
                            participantsFragment.updateSharing(realStream.origin(), false);
                        }
                    }

                    @Override
                    public void onUpdated() {
                        sharingVideoSubCap = stream2Screen.subscriptionCapability.videoSubscriptionCapabilities;
                    }
                });
                // Video only; audio comes with the mixed stream.
                client.subscribe(stream2Screen, getBestOptions(stream2Screen, false, true), new ActionCallback<Subscription>() {
                    @Override
                    public void onSuccess(Subscription result) {
                        LogUtil.d("ConferenceActivity", "订阅辅流成功");
                        screenSubscription = result;
                        videoFragment.onScreenSharingStart(stream2Sub, stream2Screen);
                    }

                    @Override
                    public void onFailure(OwtError error) {
                        LogUtil.e("ConferenceActivity", "Failed to subscribe " + error.errorMessage);
                        ToastUtil.toast(ConferenceActivity.this, "订阅辅流失败：" + error.errorMessage);
                    }
                });
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        updateVideoLayoutSize();
        if (moreDialog != null) {
            moreDialog.fitWindows();
        }
        // Other orientation values leave the colors unchanged.
        switch (config.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                llConferenceHeader.setBackgroundColor(0xFF141414);
                llConferenceFooter.setBackgroundColor(0xFF141414);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                // 0x80 alpha makes the bars about half transparent in landscape, so the video
                // shows through. Portrait uses the same color fully opaque.
                llConferenceHeader.setBackgroundColor(0x80141414);
                llConferenceFooter.setBackgroundColor(0x80141414);
                break;
        }
    }

    @Override
    public void onMute(String ssrc, MediaConstraints.TrackKind media) {
        if (conferenceInfo == null) {
            return;
        }
        for (RemoteStream rs : conferenceInfo.getRemoteStreams()) {
            if (rs.id().equals(ssrc)) {
                LogUtil.d("ConferenceActivity", rs.origin() + "关闭" + (media == MediaConstraints.TrackKind.AUDIO ? "音频" : "视频"));
                // Own streams also update this activity's media buttons.
                if (rs.origin().equals(conferenceInfo.self().id)) {
                    updateMediaUI(media, true, true, false);
                }

                if (participantsFragment != null) {
                    ParticipantInfo participantInfo = new ParticipantInfo();
                    participantInfo.setId(rs.origin());
                    // Only the fields for the changed kind are set. The other kind is left at its
                    // default in this update object.
                    switch (media) {
                        case AUDIO:
                            participantInfo.setAudio(false);
                            break;
                        case VIDEO:
                            participantInfo.setVideo(false);
                            break;
                        case AUDIO_AND_VIDEO:
                            participantInfo.setVideo(false);
                            participantInfo.setAudio(false);
                            break;
                    }
                    participantsFragment.updateParticipantMediaStatus(participantInfo, media);
                }
                // Stops at the first stream with a matching id.
                break;
            }
        }
    }

    @Override
    public void onUnmute(String ssrc, MediaConstraints.TrackKind media) {
        if (conferenceInfo == null) {
            return;
        }
        for (RemoteStream rs : conferenceInfo.getRemoteStreams()) {
            if (rs.id().equals(ssrc)) {
                LogUtil.e("ConferenceActivity", rs.origin() + "开启" + (media == MediaConstraints.TrackKind.AUDIO ? "音频" : "视频"));
                if (rs.origin().equals(conferenceInfo.self().id)) {
                    updateMediaUI(media, false, true, false);
                    // Unmuting our own media also updates the onlooker control.
                    updateMediaUI(llOnlooker, false, true, false);
                }

                if (participantsFragment != null) {
                    ParticipantInfo participantInfo = new ParticipantInfo();
                    participantInfo.setId(rs.origin());
                    switch (media) {
                        case AUDIO:
                            participantInfo.setAudio(true);
                            break;
                        case VIDEO:
                            participantInfo.setVideo(true);
                            break;
                        case AUDIO_AND_VIDEO:
                            participantInfo.setVideo(true);
                            participantInfo.setAudio(true);
                            break;

                    }
                    participantsFragment.updateParticipantMediaStatus(participantInfo, media);
                }
            }
        }
    }

    private void updateScreenCapture(boolean landscape) {
        if (screenCapturer != null) {
            LogUtil.d("ConferenceActivity", "更新投屏方向，isLand: " + landscape);
            if (landscape) {
                // Width and height swap with orientation: 1280x720 in landscape, 720x1280 in
                // portrait.
                screenCapturer.changeCaptureFormat(1280, 720, 0);
            } else {
                screenCapturer.changeCaptureFormat(720, 1280, 0);
            }
        }
    }

    public void meetingChanged(ConfInfo confInfo) {
        if (confInfo == null) {
            return;
        }
        // A status of 10 is not stored. Only the held confInfo is marked, and it must already be
        // set, or this throws.
        if (confInfo.getStatus() != 10) {
            this.confInfo = confInfo;
            updateHost(confInfo.getHostMail());
            updateSpeaker(confInfo.getSpeaker());
            updateHands(confInfo.getHands());
            updateCallTheRoll(confInfo.getCallTheRolledPid());
            updateScene(confInfo.getScene());
            updatePassword(confInfo.getPin());
            updateConfTalkEnable(confInfo.isConfTalkEnable());
            updateWaitingRoomOpened(confInfo.isJoinWaitingRoom());
            updateScreenSharingStatusDesc(confInfo);

            tvRecordingTips.setVisibility(confInfo.isRecording() ? View.VISIBLE : View.GONE);
        } else {
            this.confInfo.setStatus(10);
            this.confInfo.setLifecycle(10);
        }

        // The switch reads the incoming info's lifecycle, not the held one.
        switch (confInfo.getLifecycle()) {
            case 10:
                // Also finishes this activity, so nothing after this runs against a live
                // conference screen.
                jump2FeedbackActivity(confInfo);
                break;
            case 102:
                startMeetingEndToastTimer();
                break;
            default:
                LogUtil.d("ConferenceActivity", "meetingChanged: lifecycle=" + confInfo.getLifecycle());
                break;
        }
    }

    private void startMeetingEndToastTimer() {
        // At most one timer runs. It fires right away and then every 60 s on the Timer thread, not
        // the UI thread.
        if (toastTimer == null) {
            toastTimer = new Timer();
            toastTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (confInfo == null) {
                        return;
                    }
                    //here's code we will execute in a background thread...
                    int timeLeft = (int) (((confInfo.getEndTime() - System.currentTimeMillis()) / 1000 / 60));
                    // The timer stops itself outside 1..15 minutes. If it starts more than 15
                    // minutes before the end, it stops on its first run and only restarts when
                    // lifecycle 102 arrives again.
                    if (timeLeft <= 0 || timeLeft > 15) {
                        toastTimer.cancel();
                        toastTimer = null;
                        return;
                    }
                    // Toasts appear only at the minute values listed in toastIntervals, so each
                    // one shows at most once per minute.
                    if (toastIntervals.contains(timeLeft)) {
                        ToastUtil.toast(ConferenceActivity.this, getString(R.string.meeting_will) + timeLeft + getString(R.string.end_in), Gravity.CENTER, Toast.LENGTH_LONG);
                    }
                }
            }, 0, 1000 * 60);
        }
    }

    private void jump2FeedbackActivity(ConfInfo confInfo) {
        Intent oldIntent = getIntent();
        Intent newIntent = new Intent(ConferenceActivity.this, FeedbackActivity.class);
        newIntent.putExtra("ID", confId);
        newIntent.putExtra("FeedbackType", 1);

        newIntent.putExtra("sp_audio_default", oldIntent.getBooleanExtra("sp_audio_default", false));
        newIntent.putExtra("sp_video_default", oldIntent.getBooleanExtra("sp_video_default", false));
        // Passes on the plain password saved by updatePassword under the "_unencrypt" key. The
        // misspelled extra names must match exactly on both sides.
        newIntent.putExtra("ulink_meeting_passowrd", oldIntent.getStringExtra("ulink_meeting_passowrd_unencrypt"));

        newIntent.putExtra("ConfInfo", confInfo);

        startActivity(newIntent);
        finish();
    }

    private void updateScreenSharingStatusDesc(ConfInfo confInfo) {
        // Compared ignoring case. Any other value leaves the current message unchanged.
        if ("pause".equalsIgnoreCase(confInfo.getShareStream())) {
            showCustomConferenceMessage(confInfo.getShareStreamMsg(), "middle", -1, "shareStream.pause");
        } else if ("recovery".equalsIgnoreCase(confInfo.getShareStream())) {
            showCustomConferenceMessage(confInfo.getShareStreamMsg(), "middle", 0, "shareStream.recovery");
        }
    }

    private void updateConfTalkEnable(boolean enable) {
        if (chatFragment != null) {
            chatFragment.setConfTalkEnable(enable);
        }
    }

    private void updateWaitingRoomOpened(boolean open) {
        if (participantsFragment != null) {
            participantsFragment.openWaitingRoom(open);
        }
    }

    private void updatePassword(String password) {
        // Both the MD5 and the plain password are kept in this activity's intent, so
        // jump2FeedbackActivity can read them later.
        getIntent().putExtra("ulink_meeting_passowrd", MD5Util.md5(password));
        getIntent().putExtra("ulink_meeting_passowrd_unencrypt", password);

        // This can be called off the UI thread, so the view work is posted.
        runOnUiThread(() -> {
            // A null or empty password shows the "no password" text instead.
            tvMeetingPassword.setText(TextUtils.isEmpty(password) ? getString(R.string.no_password) : password);
            if (settingsFragment != null) {
                settingsFragment.updatePassword(password);
            }
        });
    }

}
