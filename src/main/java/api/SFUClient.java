/*
 * Toggles the local camera publication's audio and video tracks, rebuilds remote subscriptions
 * after a server reconnect, and builds subscription options from each remote stream's published
 * settings. Each mute or unmute call checks cameraPublication, then asks the publication to change
 * one track. On success it updates the mix, the caller's callback, the local tile's badge through
 * viewOrganizer, and the local entry in participantList, then tells the client-wide listener. It
 * reads state inherited from MeetingClient, and viewOrganizer, set in initViewOrganizer, is
 * dereferenced with no null check.
 */
package api;

import android.content.Context;
import android.text.TextUtils;

import api.model.ParticipantInfo;
import api.view.RendererView;
import api.view.VideoLayout;

import cm.listener.FunCallback;
import cm.model.UlinkError;

import com.mideto.base.json.JsonUtils;
import com.mideto.base.log.LogManager;

import java.util.List;
import java.util.Map;

import org.webrtc.PeerConnection;
import org.webrtc.VideoProcessor;

import owt.base.ActionCallback;
import owt.base.AudioCodecParameters;
import owt.base.LocalStream;
import owt.base.MediaCodecs;
import owt.base.MediaConstraints;
import owt.base.OwtError;
import owt.base.Stream;
import owt.base.VideoCodecParameters;
import owt.conference.PublicationSettings;
import owt.conference.RemoteMixedStream;
import owt.conference.RemoteStream;
import owt.conference.SubscribeOptions;
import owt.conference.Subscription;

public class SFUClient extends MeetingClient {

    private static final String TAG = SFUClient.class.getSimpleName();

    public SFUClient(Context context, List<PeerConnection.IceServer> iceServers) {
        super(context, iceServers);
    }

    /**
     * Fails at once with code 500 when nothing is published. A null callback only skips the
     * caller's notification; the mix, tile and participant updates still run on success.
     */
    @Override
    public void muteAudio(FunCallback<Void> callback) {
        if (cameraPublication == null) {
            if (callback != null) {
                callback.onFailure(new UlinkError(500, "流不存在"));
            }
            return;
        }
        cameraPublication.mute(MediaConstraints.TrackKind.AUDIO, new ActionCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                // The boolean mirrors the new mute state: true in the two mute paths and false in
                // the two unmute paths. The null callback means the result of this mix update is
                // not reported to anyone.
                removeMediaFromMix(cameraPublication.id(), MediaConstraints.TrackKind.AUDIO, true, null);
                if (callback != null) {
                    callback.onSuccess(result);
                }
                // The flag means muted, so true shows the local tile's audio as off; the tile is
                // found by mCameraStream, and nothing changes if that stream has no view.
                viewOrganizer.setStreamAudioStatus(mCameraStream, true);

                // Only the first participant whose id equals the local user's id is updated. If
                // none matches, no participant event fires, although the caller's callback has
                // already succeeded.
                for (ParticipantInfo participant : participantList) {
                    if (TextUtils.equals(participant.getId(), internalConfInfo.self().id)) {
                        participant.setAudio(false);
                        // SFUClient.this.callback is the client-wide listener, not the per-call
                        // callback parameter whose name shadows it inside this anonymous class.
                        SFUClient.this.callback.onParticipantMute(participant, MediaConstraints.TrackKind.AUDIO, true);
                        break;
                    }
                }
            }

            @Override
            public void onFailure(OwtError e) {
                if (callback != null) {
                    callback.onFailure(new UlinkError(e.errorCode, e.errorMessage));
                }
            }
        });
    }

    /**
     * Same flow as muteAudio with every flag inverted: the mix and tile get false, and the
     * participant's audio becomes true.
     */
    @Override
    public void unmuteAudio(FunCallback<Void> callback) {
        if (cameraPublication == null) {
            if (callback != null) {
                callback.onFailure(new UlinkError(500, "流不存在"));
            }
            return;
        }
        cameraPublication.unmute(MediaConstraints.TrackKind.AUDIO, new ActionCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                removeMediaFromMix(cameraPublication.id(), MediaConstraints.TrackKind.AUDIO, false, null);
                if (callback != null) {
                    callback.onSuccess(result);
                }

                viewOrganizer.setStreamAudioStatus(mCameraStream, false);

                for (ParticipantInfo participant : participantList) {
                    if (TextUtils.equals(participant.getId(), internalConfInfo.self().id)) {
                        participant.setAudio(true);
                        SFUClient.this.callback.onParticipantMute(participant, MediaConstraints.TrackKind.AUDIO, false);
                        break;
                    }
                }
            }

            @Override
            public void onFailure(OwtError e) {
                if (callback != null) {
                    callback.onFailure(new UlinkError(e.errorCode, e.errorMessage));
                }
            }
        });
    }


    /**
     * Same flow as muteAudio but for the video track, updating the tile's video badge and the
     * participant's video flag.
     */
    @Override
    public void muteVideo(FunCallback<Void> callback) {
        if (cameraPublication == null) {
            if (callback != null) {
                callback.onFailure(new UlinkError(500, "流不存在"));
            }
            return;
        }
        cameraPublication.mute(MediaConstraints.TrackKind.VIDEO, new ActionCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                removeMediaFromMix(cameraPublication.id(), MediaConstraints.TrackKind.VIDEO, true, null);
                if (callback != null) {
                    callback.onSuccess(result);
                }

                viewOrganizer.setStreamVideoStatus(mCameraStream, true);

                for (ParticipantInfo participant : participantList) {
                    if (TextUtils.equals(participant.getId(), internalConfInfo.self().id)) {
                        participant.setVideo(false);
                        SFUClient.this.callback.onParticipantMute(participant, MediaConstraints.TrackKind.VIDEO, true);
                        break;
                    }
                }
            }

            @Override
            public void onFailure(OwtError e) {
                if (callback != null) {
                    callback.onFailure(new UlinkError(e.errorCode, e.errorMessage));
                }
            }
        });
    }

    @Override
    public void unmuteVideo(FunCallback<Void> callback) {
        if (cameraPublication == null) {
            if (callback != null) {
                callback.onFailure(new UlinkError(500, "流不存在"));
            }
            return;
        }

        // Capture is restarted at 640x360 and 15 frames per second before the unmute request is
        // sent, so the re-enabled track has a running source.
        if (cameraDead) {
            //如何设备已经死亡重新开启摄像头
            cameraCaptuerer.startCapture(640, 360, 15);
        }
        cameraPublication.unmute(MediaConstraints.TrackKind.VIDEO, new ActionCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                removeMediaFromMix(cameraPublication.id(), MediaConstraints.TrackKind.VIDEO, false, null);
                if (callback != null) {
                    callback.onSuccess(result);
                }
                viewOrganizer.setStreamVideoStatus(mCameraStream, false);
                for (ParticipantInfo participant : participantList) {
                    if (TextUtils.equals(participant.getId(), internalConfInfo.self().id)) {
                        participant.setVideo(true);
                        SFUClient.this.callback.onParticipantMute(participant, MediaConstraints.TrackKind.VIDEO, false);

                        break;
                    }
                }
            }

            @Override
            public void onFailure(OwtError e) {
                if (callback != null) {
                    callback.onFailure(new UlinkError(e.errorCode, e.errorMessage));
                }
            }
        });
    }

    @Override
    public void onServerDisconnected() {
        super.onServerDisconnected();
    }

    @Override
    public void onServerReconnected() {
        // While the local participant is in the waiting state, reconnect recovery is skipped
        // entirely, including the superclass handling.
        if (self != null && self.isWaiting()) {
            return;
        }
        super.onServerReconnected();

        // 停止所有现有订阅，释放远端画面后重新订阅
        for (Stream stream : subscriptionPairs.keySet()) {
            // Every existing subscription is stopped. The entries themselves stay in
            // subscriptionPairs at this point.
            Subscription subscription = subscriptionPairs.get(stream);
            if (subscription != null) {
                LogManager.d(TAG, "停止订阅：" + subscription.id);
                subscription.stop();
            }
        }
        // This is the live ConcurrentHashMap held by ViewOrganizer, not a copy. That lets the
        // posted task remove pairs while iterating it, and it sees whatever the map holds when the
        // task runs.
        final Map<Stream, RendererView> viewRendererMap = viewOrganizer.getViewPairs();
        // Renderer release and view removal run later on the handler's thread, so the resubscribe
        // loop below starts before the old views are cleared.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Stream stream : viewRendererMap.keySet()) {
                    RendererView rendererView = viewRendererMap.get(stream);
                    // Local stream feed is not released
                    if (rendererView != null && rendererView.getViewType() != RendererView.ViewType.LOCAL) {
                        // Local views are kept, so the user's own preview keeps rendering across
                        // the reconnect. Each remote renderer is released before its pair is
                        // removed from the layout.
                        LogManager.d(TAG, "释放renderer：" + rendererView.getParticipantName());
                        rendererView.getRenderer().release();
                        viewOrganizer.removeViewPair(stream);
                    }
                }
            }
        });


        for (final RemoteStream remoteStream : internalConfInfo.getRemoteStreams()) {
            if (remoteStream instanceof RemoteMixedStream) {
                // 混流不自动订阅
                continue;
            }
            for (ParticipantInfo participant : participantList) {
                // A stream is resubscribed only if its origin matches a known participant. The
                // break means each stream is subscribed at most once, even if the list holds
                // duplicate ids.
                if (TextUtils.equals(participant.getId(), remoteStream.origin())) {
                    // 自动订阅流

                    subscribe(remoteStream, new FunCallback<Void>() {

                        @Override
                        public void onSuccess(Void unused) {
                            // Both outcomes are only logged; a failed resubscription is not
                            // retried here.
                            LogManager.d(TAG, "订阅成功: " + JsonUtils.toJson(remoteStream));

                        }

                        @Override
                        public void onFailure(UlinkError e) {
                            LogManager.e(TAG, "订阅: " + JsonUtils.toJson(remoteStream) + "失败: " + e.errorMessage);

                        }
                    });

                    break;
                }
            }
        }
    }

    @Override
    protected SubscribeOptions getBestOptions(RemoteStream finalRemoteStream, boolean audio, boolean video) {

        // With no video publication settings, all three stay 0 and are still passed as the
        // requested resolution and frame rate.
        int width = 0, height = 0, fps = 0;
        PublicationSettings.VideoPublicationSettings videoPublicationSettings = finalRemoteStream.publicationSettings.videoPublicationSettings;
        if (videoPublicationSettings != null) {
            width = videoPublicationSettings.resolutionWidth;
            height = videoPublicationSettings.resolutionHeight;
            fps = videoPublicationSettings.frameRate;
        }

        LogManager.e("getBestOptions ", width + "," + height + "," + fps);

        // The request asks for exactly what the publisher advertised. For example, a 1280x720
        // stream at 30 fps yields setResolution(1280, 720) and setFrameRate(30). Codecs are added
        // in order, H264 before VP8.
        SubscribeOptions.VideoSubscriptionConstraints videoOption = SubscribeOptions.VideoSubscriptionConstraints
                .builder()
                .setResolution(width, height)
                .setFrameRate(fps)
                .addCodec(new VideoCodecParameters(MediaCodecs.VideoCodec.H264))
                .addCodec(new VideoCodecParameters(MediaCodecs.VideoCodec.VP8))
                .build();

        // Audio codecs are offered in order, OPUS before PCMU.
        SubscribeOptions.AudioSubscriptionConstraints audioOption = SubscribeOptions.AudioSubscriptionConstraints
                .builder()
                .addCodec(new AudioCodecParameters(MediaCodecs.AudioCodec.OPUS))
                .addCodec(new AudioCodecParameters(MediaCodecs.AudioCodec.PCMU))
                .build();

        // The audio and video flags passed to the builder decide which tracks are requested. Both
        // option objects are attached either way.
        SubscribeOptions.Builder builder = SubscribeOptions.builder(audio, video);

        SubscribeOptions subscribeOptions = builder
                .setAudioOption(audioOption)
                .setVideoOption(videoOption)
                .build();
        return subscribeOptions;
    }

    public LocalStream getCameraStream() {
        return mCameraStream;
    }

    public VideoProcessor getVideoProcessor() {
        return mVideoProcessor;
    }

    // 视频窗口管理
    public void initViewOrganizer(VideoLayout videoLayout) {
        // Views are created with the shared EGL context from GlobalEgl. A second call replaces the
        // organizer and its map without releasing views held by the previous one.
        viewOrganizer = new ViewOrganizer(videoLayout, GlobalEgl.getEglBase());
    }

}
