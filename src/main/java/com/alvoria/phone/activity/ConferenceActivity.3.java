package com.alvoria.phone.activity;
import android.content.Context;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import api.GlobalEgl;
import api.HumanSegVideoProcessor;

import bo.uvc.h264.VideoInput;
import bo.uvc.h264.VideoMixer;
import bo.uvc.h264.VideoMixerWatcher;
import bo.uvc.h264.VideoText;

import butterknife.BindView;

import com.alvoria.phone.R;
import com.alvoria.phone.fragment.VideoFragment;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.model.MeetingBackgroundModel;
import com.alvoria.phone.model.VideoChatType;
import com.alvoria.phone.utils.BindEventBus;
import com.alvoria.phone.utils.ImageUtil;
import com.alvoria.phone.utils.LogUtil;
import com.alvoria.phone.utils.NetworkUtil;
import com.alvoria.phone.utils.SpfUtils;
import com.alvoria.phone.utils.ToastUtil;
import com.alvoria.phone.utils.UserUtil;
import com.alvoria.phone.view.LoadingProgressDialog;
import com.alvoria.phone.view.NormalDialog;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.StringRequestCallable;
import com.mideto.base.json.JsonUtils;

import ecm.EcmClient;
import ecm.model.CallMessage;
import ecm.model.ConfInfo;
import ecm.model.ConfMessage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.YuvHandler;

import owt.base.ActionCallback;
import owt.base.LocalStream;
import owt.base.MediaCodecs;
import owt.base.MediaConstraints;
import owt.base.OwtError;
import owt.base.VideoCodecParameters;
import owt.base.VideoEncodingParameters;
import owt.conference.ConferenceClient;
import owt.conference.ConferenceInfo;
import owt.conference.Publication;
import owt.conference.PublishOptions;
import owt.conference.RemoteMixedStream;
import owt.conference.RemoteStream;
import owt.conference.Subscription;
import owt.utils.OwtVideoCapturer;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Conference screen that publishes the local camera stream, subscribes to remote and
 * screen-sharing streams, and rejoins when a "joinconf" call message arrives.
 */
@BindEventBus
public class ConferenceActivity extends BaseActivity implements ConferenceClient.ConferenceClientObserver, View.OnClickListener, VideoFragment.VideoFragmentListener, EasyPermissions.PermissionCallbacks, Subscription.SubscriptionObserver, YuvHandler {
    @BindView(R.id.include_conference_header)
    ConstraintLayout llConferenceHeader;
    @BindView(R.id.ll_cam_switch)
    LinearLayout llCamSwitch;
    @BindView(R.id.ll_mic_switch)
    LinearLayout llMicSwitch;
    @BindView(R.id.ll_onlooker)
    LinearLayout llOnlooker;
    Chronometer chroTime;
    private VideoFragment videoFragment;
    private CallMessage callMessage;
    private ConferenceClient client;
    private LocalStream localStream;
    private boolean audioMute;
    private boolean videoMute;
    private boolean connected;
    private boolean noMedia;
    private RemoteStream stream2Screen;
    private RemoteStream stream2Sub;
    private boolean inPreachMode;
    private Publication publication;
    Publication screenPublication;
    private boolean imHost;
    private boolean inputActive;
    private VideoMixer videoMixer;
    private OwtVideoCapturer capturer;
    private SurfaceViewRenderer localRenderer;
    private SurfaceViewRenderer remoteRenderer;
    private boolean needVideoWatermark;
    String myDisplayName;
    private boolean enableUsernameWatermark;
    private final ExecutorService executor;
    private HumanSegVideoProcessor mVideoProcessor;
    private NormalDialog nameInputDialog;
    private boolean reconnecting;
    private boolean terminalReset;
    private String emcuUrl;
    private ConferenceInfo conferenceInfo;
    private ConfInfo confInfo;
    private RemoteMixedStream screenMixStream;

    boolean isActivityForeground;
    private String confId;

    /**
     * Republishes the camera as H264 with a maximum bitrate of 512. The capturer and stream are
     * built on the executor, and this activity is the YUV handler only when the username watermark
     * is enabled.
     */
    private void rePublish() {
        LogUtil.d("ConferenceActivity", "rePublish");
        VideoEncodingParameters videoEncodingParameters1 = new VideoEncodingParameters(
                new VideoCodecParameters(MediaCodecs.VideoCodec.H264), 512);
        PublishOptions publishOptions = PublishOptions.builder().addVideoParameter(videoEncodingParameters1).build();

        ActionCallback<Publication> ac = new ActionCallback<Publication>() {
            @Override
            public void onSuccess(final Publication publication) {
                // Each track's mute flag carries over to the new publication: a muted track is
                // muted again, and its mix state follows the flag.
                ConferenceActivity.this.publication = publication;
                hideLocalRenderer(videoMute || inPreachMode);
                if (!videoMute) {
                    removeMediaFromMix(MediaConstraints.TrackKind.VIDEO, false);
                } else {
                    publication.mute(MediaConstraints.TrackKind.VIDEO, null);
                    removeMediaFromMix(MediaConstraints.TrackKind.VIDEO, true);
                }
                if (!audioMute) {
                    removeMediaFromMix(MediaConstraints.TrackKind.AUDIO, false);
                } else {
                    publication.mute(MediaConstraints.TrackKind.AUDIO, null);
                    removeMediaFromMix(MediaConstraints.TrackKind.AUDIO, true);
                }
                updateMediaUI(llOnlooker, noMedia, true, true);
                updateMediaUI(llCamSwitch, noMedia || videoMute, true, true);
                updateMediaUI(llMicSwitch, noMedia || audioMute, true, true);
            }

            @Override
            public void onFailure(final OwtError error) {
                LogUtil.e("ConferenceActivity", error.errorMessage);
                updateMediaUI(llOnlooker, !noMedia, true, true);
                updateMediaUI(llCamSwitch, !noMedia, true, true);
                updateMediaUI(llMicSwitch, !noMedia, true, true);
            }
        };
        executor.execute(() -> {
            capturer = OwtVideoCapturer.create(360, 640, 15, false, true,
                    enableUsernameWatermark ? this : null);
            localStream = new LocalStream(capturer,
                    new MediaConstraints.AudioTrackConstraints(), mVideoProcessor);
            // While a screen-sharing stream holds the view, the new local stream is only stored
            // and is not attached to a renderer.
            if (stream2Screen == null) {
                videoFragment.attachVideo(localStream, localRenderer, videoMute);
            } else {
                videoFragment.setLocalStream(localStream);
            }
            client.publish(localStream, publishOptions, ac);
        });
    }

    private void unpublish() {
        // If the small and full windows were swapped and no screen stream is shown, swap them back
        // before the local renderer is hidden.
        if (videoFragment != null && videoFragment.isSwitchSmallAndFull() && stream2Screen == null) {
            videoFragment.smallRendererClick();
        }
        hideLocalRenderer(true);
        stopPublication();
        releaseCamera(true);

        updateMediaUI(llOnlooker, true, true, true);
        updateMediaUI(llCamSwitch, true, true, true);
        updateMediaUI(llMicSwitch, true, true, true);

    }

    public void sendMessage(String toParticipantId, String message, ActionCallback<Void> callback) {
        if (client != null) {
            client.send(toParticipantId, message, callback);
        } else if (callback != null) {
            callback.onFailure(new OwtError(500, "内部错误"));
        }
    }

    /**
     * Sends {"event":"allMute"|"allUnMute","data":""}. A null participant id is passed through
     * unchanged; muteParticipant uses null to mean everyone.
     */
    public void sendMuteMessage(boolean mute, String participantId) {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("event", mute ? "allMute" : "allUnMute");
            jsonObject.put("data", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendMessage(participantId, jsonObject.toString(), null);
    }


    public void muteParticipant(boolean mute, String participantId, boolean isSip) throws Exception {


        // For everyone: a message to all, plus a server-side mute for each stream whose origin
        // starts with "Sip". A Sip participant is muted only through its stream. If no stream
        // matches, nothing is sent.
        if (participantId == null) {// 静音全体
            sendMuteMessage(mute, null);
            muteSipParticipants(mute);
        } else {
            if (isSip) {
                List<RemoteStream> streams = client.info().getRemoteStreams();
                for (RemoteStream stream : streams) {
                    if (TextUtils.equals(participantId, stream.origin())) {  // 找到了对应的流
                        String streamId = stream.id();
                        muteParticipantInternal(mute, streamId);
                        // Only the first stream whose origin equals the participant id is patched.
                        break;
                    }
                }
            } else {
                sendMuteMessage(mute, participantId);
            }

        }
    }

    private void muteSipParticipants(boolean mute) throws Exception {


        List<RemoteStream> streams = client.info().getRemoteStreams();
        for (RemoteStream stream : streams) {
            // The prefix match is case-sensitive.
            if (stream.origin().startsWith("Sip")) {
                String streamId = stream.id();
                muteParticipantInternal(mute, streamId);
            }
        }
    }


    /**
     * Builds this patch body for mute=true:
     * [{"op":"replace","path":"/media/audio/status","value":"inactive"},{"op":"removeaudio","path":"/info/inViews","value":"common"}].
     * Unmute uses "active" and "addaudio". put returns the same object, so value is jsonObject.
     */
    private void muteParticipantInternal(boolean mute, String streamId) throws Exception {

        JSONArray array = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("op", "replace");
        JSONObject value = jsonObject.put("path", "/media/audio/status").put("value", mute ? "inactive" : "active");
        array.put(value);
        JSONObject jsonObject2 = new JSONObject();
        jsonObject2.put("op", mute ? "removeaudio" : "addaudio");
        JSONObject value3 = jsonObject2.put("path", "/info/inViews").put("value", "common");
        array.put(value3);

        // Callbacks run on the main thread, so the dialog and toast can be touched there. The
        // loading dialog opens on start and closes in onFinish, whatever the result. The success
        // body is ignored.
        AsyncHttpUtil.patchJson()
                .url(emcuUrl + "/rooms/" + conferenceInfo.id() + "/streams/" + streamId)
                .addHeaderParam("Authorization", Config.EMCU_TOKEN)
                .tag("muteParticipant")
                .mainThread(true)
                .reqObj(array)
                .build()
                .request(new StringRequestCallable() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        LoadingProgressDialog.showLoading(ConferenceActivity.this, getString(R.string.loading), "muteParticipant");
                    }

                    @Override
                    public void onSuccess(String json) {
                    }

                    @Override
                    public void onFailed(int code, String message) {
                        ToastUtil.toast(ConferenceActivity.this, message);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        LoadingProgressDialog.stopLoading();
                    }
                });
    }

    public void removeParticipantInRoom(String participantId, String terminalName) {
        // Does nothing until conference info is known.
        if (conferenceInfo != null) {
            removeParticipant(conferenceInfo.id(), participantId, this.confId, terminalName);
        }

    }

    public void removeParticipant(String roomId, String participantId, String conferenceId, String terminalName) {
        AsyncHttpUtil.delete()
                .url(emcuUrl + "/rooms/" + roomId + "/participants/" + participantId)
                .addHeaderParam("Authorization", Config.EMCU_TOKEN)
                .mainThread(true)
                .build()
                .request(new StringRequestCallable() {
                    @Override
                    public void onSuccess(String json) {
                        // The ECM "pt.del" notice goes out only after the server removal succeeds,
                        // and only when both the conference id and the terminal name are
                        // non-empty.
                        if (!TextUtils.isEmpty(conferenceId) && !TextUtils.isEmpty(terminalName)) {
                            List<String> list = new ArrayList<>();
                            list.add(terminalName);
                            sendTermianlDelMessage(conferenceId, list);
                        }
                    }

                    @Override
                    public void onFailed(int code, String message) {
                        ToastUtil.toast(ConferenceActivity.this, message);
                    }
                });
    }

    // 发送移除终端的ecm消息
    private void sendTermianlDelMessage(String confId, List<String> termianlList) {
        ConfMessage confMessage = new ConfMessage(confId, termianlList, "pt.del", "您已被主持人移出会议");
        EcmClient.instance().sendMessage("conf-message", JsonUtils.toJson(confMessage));
    }


    private void onConnected() {
        connected = true;
        // The fragment is created once. Its watermark arguments are read only here. The slide
        // watermark defaults to on when confInfo is null.
        if (videoFragment == null) {
            LogUtil.d("ConferenceActivity", "onConnected: 初始化videoFragment");
            videoFragment = new VideoFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("need_slide_watermark", confInfo == null || confInfo.isNeedWaterMark());
            bundle.putBoolean("need_main_watermark", needVideoWatermark);
            videoFragment.setArguments(bundle);
        }
        // Uses the header's current height, so the header must already be laid out.
        videoFragment.setBannerHeight(llConferenceHeader.getHeight());
        videoFragment.init(GlobalEgl.getEglBase());
        videoFragment.setListener(this);
        switchFragment(videoFragment, R.id.fl_fragment_container);
    }


    @Override
    public void initHandler(VideoMixerWatcher videoMixerWatcher, int cameraWidth, int cameraHeght) {
        // No mixer is built unless the username watermark is enabled.
        if (!enableUsernameWatermark) {
            return;
        }
        // Stops any earlier mixer so only one runs at a time.
        if (videoMixer != null) {
            videoMixer.stop();
        }

        videoMixer = new VideoMixer(cameraWidth, cameraHeght, 30, videoMixerWatcher);
        videoMixer.loadFont(getAssets(), "FangZhengHeiTiJianTi-1.ttf");
        VideoText videoText = new VideoText("mainText", 25, 20, 40, 255, 255, 255, myDisplayName);// 主会场文本水印 为当前的username
        videoMixer.addText(videoText);
        // Shows the mic-off icon when the mic switch's first child is selected.
        videoMixer.updateLayer(llMicSwitch.getChildAt(0).isSelected() ? ImageUtil.getBitmap(this, R.drawable.ic_audio_off_small) : null, true);

        // 主窗口
        VideoInput videoInput = new VideoInput("main", 1);// 会议音视频图层
        videoInput.setPos(0, 0, 10000, 10000);// 完全铺满
        videoInput.setLayer(1); // 视频的层级
        videoMixer.addInput(videoInput);
        videoMixer.start();// 需要开启
    }

    /**
     * Example: a back camera with orientation 90 on a display at 90 gives rotation 360-90=270, and
     * (90+270)%360=0. The modulo also folds 360 back to 0 for a back camera at rotation 0.
     */
    private int getFrameOrientation(int front, int orientation) {
        int rotation = getDeviceOrientation(this);
        if (front == Camera.CameraInfo.CAMERA_FACING_BACK) {
            rotation = 360 - rotation;
        }
        return (orientation + rotation) % 360;
    }

    private int getDeviceOrientation(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int orientation = 0;

        // Any rotation value not listed maps to 0 degrees.
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                orientation = 90;
                break;
            case Surface.ROTATION_180:
                orientation = 180;
                break;
            case Surface.ROTATION_270:
                orientation = 270;
                break;
            default:
                orientation = 0;
                break;
        }
        return orientation;
    }


    @Override
    public byte[] yuvDataHandler(Camera.CameraInfo cameraInfo, int width, int height, byte[] paramArrayOfByte) {
        VideoInput videoInput = videoMixer.getInput("main");
        // Frames are dropped while the mixer is stopped or has no "main" input.
        if (videoMixer.isRuning() && videoInput != null) {
            videoInput.setRotation(getFrameOrientation(cameraInfo.facing, cameraInfo.orientation));
            // 按16:9裁剪采集的画面
            int cropWidth;
            int cropHeight;
            // Keeps the long side and derives the other for 16:9, with integer division. Example:
            // 360x640 gives 360x640, and 1280x720 gives 1280x720.
            if (width > height) {
                cropHeight = width * 9 / 16;
                cropWidth = width;
            } else {
                cropWidth = height * 9 / 16;
                cropHeight = height;
            }
            videoMixer.updateSize(cropWidth, cropHeight);
            // A YUV 4:2:0 frame uses 1.5 bytes per pixel: 360*640*3/2 = 345600.
            byte[] outPutByte = new byte[cropWidth * cropHeight * 3 / 2];
            videoMixer.crop(paramArrayOfByte, width, height, outPutByte, cropWidth, cropHeight, 0, 0);
            videoInput.setData(cropWidth, cropHeight, outPutByte);
            videoInput.setDrawRect(inputActive);
        }

        // Always returns an empty array; the cropped frame goes only to the mixer input.
        return new byte[0];
    }

    @Override
    public void releaseHandler() {
        LogUtil.d("ConferenceActivity", "释放yuvHandler");
        // Stops the mixer but keeps the reference. initHandler stops it again before replacing it.
        if (videoMixer != null) {
            videoMixer.stop();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        isActivityForeground = false;
        // Remote video is turned off while the activity is in the background, and its renderers
        // are detached. onRestart undoes both in the same order.
        if (stream2Sub != null) {
            stream2Sub.disableVideo();
        }

        if (stream2Screen != null) {
            stream2Screen.disableVideo();
        }

        if (videoFragment != null) {
            videoFragment.detachCurrentStream(localRenderer);
            videoFragment.detachCurrentStream(remoteRenderer);
        }
        LogUtil.d("ConferenceActivity", "onStop");
        changeMeetingBackgroundStatus();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        isActivityForeground = true;
        if (stream2Sub != null) {
            stream2Sub.enableVideo();
        }

        if (stream2Screen != null) {
            stream2Screen.enableVideo();
        }
        LogUtil.d("ConferenceActivity", "restart find reconnecting: " + reconnecting);
        if (videoFragment != null) {
            videoFragment.attachBeforeStream(localRenderer);
            videoFragment.attachBeforeStream(remoteRenderer);
        }


        LogUtil.d("ConferenceActivity", "onRestart");
        changeMeetingBackgroundStatus();
        // A rejoin that was flagged while in the background runs now by replaying the saved call
        // message as "joinconf". callMessage must be non-null here.
        if (reconnecting) {
            callMessage.setOperator("joinconf");
            onCallMessage(callMessage);
        }
    }

    @Override
    public void onConnectSuccess() {
        super.onConnectSuccess();

        LogUtil.d("ConferenceActivity", "ECM重连成功，重新makecall，获取当前isp对应的emcu信息");
        //调用一下checkVmsAvailable（测试网络是否可访问），并重新下发makecall
        checkVmsAvailable(new ActionCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                LogUtil.d("ConferenceActivity", "会议中重新连接ECM成功，此时IP：" + NetworkUtil.getIpAddress(ConferenceActivity.this));
                String ecmNumber = SpfUtils.getString("sp_ecm_number", "");
                String nickName = SpfUtils.getString("sp_ecm_name", "");
                EcmClient.instance().makecall(ecmNumber, nickName, confId, "");
            }

            @Override
            public void onFailure(OwtError error) {
                LogUtil.e("ConferenceActivity", "checkVmsAvailable: " + error.errorMessage);
            }
        });

    }

    @Override
    public void onCallMessage(CallMessage callMessage) {
        super.onCallMessage(callMessage);
        LogUtil.d("ConferenceActivity", "onCallMessage: " + JsonUtils.toJson(callMessage));
        if ("joinconf".equals(callMessage.getOperator())) {
            LogUtil.d("ConferenceActivity", "onCallMessage: isp发生改变，重新入会");
            // The EMCU domain and auth are updated before any rejoin, so the new client uses them.
            if (callMessage.getEmcu() != null) {
                emcuUrl = callMessage.getEmcu().getDomain();
                updateEmcuAuth(callMessage.getEmcu().getUserId(), callMessage.getEmcu().getPassword());
            }

            // While the name dialog is open, the rejoin is not run; the reconnect prompt is shown
            // instead.
            if (nameInputDialog != null && nameInputDialog.isShowing()) {
                showConferenceReconnect(false);
            } else {
                // Order: reset the participant list, build a new client, release the old media,
                // then query and join.
                resetParticipantFragment();
                initClient();
                release();
                queryIpAndJoin(true);
            }
        }
    }

    @Override
    public void onConfMessage(ConfMessage confMessage) {
        super.onConfMessage(confMessage);
        if ("record.error".equalsIgnoreCase(confMessage.getMsgKey()) && (UserUtil.isMyBookingMeeting(confInfo) || imHost)) {
            // A duration of zero or less shows the message for 3000 ms. Otherwise seconds are
            // converted to milliseconds as a long.
            showCustomConferenceMessage(confMessage.getMessage(), "", confMessage.getDurationInSeconds() <= 0 ? 3000L : (confMessage.getDurationInSeconds() * 1000L), confMessage.getMsgKey());
        }
    }

    @Override
    public void onTerminalReset() {
        super.onTerminalReset();
        terminalReset = true;
        leaveRoom();
    }

    /**
     * callback must be non-null. Any response that reaches onSuccess counts as reachable, and its
     * body is ignored.
     */
    private void checkVmsAvailable(ActionCallback<Void> callback) {
        AsyncHttpUtil.get()
                .url(Config.getVmsUrl() + "/admin/api/v2/auth/getSysTime")
                .build()
                .request(new StringRequestCallable() {
                    @Override
                    public void onSuccess(String json) {
                        callback.onSuccess(null);
                    }

                    @Override
                    public void onFailed(int code, String message) {
                        callback.onFailure(new OwtError(code, message));
                    }
                });
    }

    private void changeMeetingBackgroundStatus() {
        // Posted sticky so later subscribers still get the latest state. Overlay permission is
        // requested only when not sharing the screen.
        if (screenPublication == null) {
            requestOverlayPermission();
            EventBus.getDefault().postSticky(new MeetingBackgroundModel("会议中", chroTime.getBase(), !isActivityForeground, false, VideoChatType.ULINK_MCU_CONF));
        } else {
            EventBus.getDefault().postSticky(new MeetingBackgroundModel("共享中", chroTime.getBase(), !isActivityForeground, true, VideoChatType.ULINK_MCU_CONF));
        }
    }

    /**
     * Order: camera, camera publication, screen publication, both subscriptions, then the stream
     * references are cleared.
     */
    private void release() {
        releaseCamera(true);
        stopPublication();
        unpublishScreen();
        stopSubscription();
        stopScreenSubscription();
        stream2Sub = null;
        stream2Screen = null;
    }

    @Override
    public void onStreamAdded(RemoteStream remoteStream) {
        LogUtil.d("ConferenceActivity", "onStreamAdded: " + JsonUtils.toJson(remoteStream));
        // Streams that arrive before the local participant is known are ignored.
        if (conferenceInfo != null && conferenceInfo.self() != null) {
            if (isUlinkScreenSharingStream(remoteStream)) { // uLink的屏幕共享流
                subscribeScreenStream(null, remoteStream);
            } else if (isSipScreenSharingStream(remoteStream)) {// Sip的屏幕共享流， 需要关联混流
                // Sip screen sharing is subscribed together with the screen mix stream. Other
                // screen sharing is subscribed on its own.
                subscribeScreenStream(screenMixStream, remoteStream);
            } else {// 普通的流
                subscribeNormalStreamInternal(remoteStream);
            }
        }
    }
}
