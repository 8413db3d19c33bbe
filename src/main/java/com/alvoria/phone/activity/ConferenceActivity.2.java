package com.alvoria.phone.activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import api.HumanSegVideoProcessor;
import api.MCUClient;
import api.MeetingClientManager;
import api.model.ParticipantInfo;
import api.model.Result;

import butterknife.BindView;

import com.alvoria.phone.R;
import com.alvoria.phone.fragment.ChatFragment;
import com.alvoria.phone.fragment.ParticipantsFragment;
import com.alvoria.phone.fragment.VideoFragment;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.model.ErrorMsg;
import com.alvoria.phone.model.MeetingBackgroundModel;
import com.alvoria.phone.model.VideoChatType;
import com.alvoria.phone.utils.BindEventBus;
import com.alvoria.phone.utils.DeviceUtil;
import com.alvoria.phone.utils.LogUtil;
import com.alvoria.phone.utils.SpfUtils;
import com.alvoria.phone.utils.ToastUtil;
import com.alvoria.phone.utils.UserUtil;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.builder.PostJsonBuilder;
import com.mideto.base.http.callable.JsonRequestCallable;
import com.mideto.base.http.callable.StringRequestCallable;
import com.mideto.base.http.interceptor.GsonResponseInterceptor;
import com.mideto.base.json.JsonUtils;
import com.google.gson.reflect.TypeToken;

import ecm.EcmClient;
import ecm.model.CallMessage;
import ecm.model.ConfInfo;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.OwtScreenCapturerAndroid;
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
import owt.conference.Participant;
import owt.conference.Publication;
import owt.conference.PublishOptions;
import owt.conference.RemoteStream;
import owt.conference.Subscription;
import owt.conference.app.model.room;
import owt.utils.OwtVideoCapturer;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 会议界面
 */
@BindEventBus
public class ConferenceActivity extends BaseActivity
        implements ConferenceClient.ConferenceClientObserver, View.OnClickListener, VideoFragment.VideoFragmentListener,
        EasyPermissions.PermissionCallbacks, Subscription.SubscriptionObserver, YuvHandler
{
    private ConferenceClient client;
    private LocalStream localStream;
    private OwtScreenCapturerAndroid screenCapturer;
    private Intent projectionIntent;
    Publication screenPublication;
    private OwtVideoCapturer capturer;
    private Publication publication;
    private HumanSegVideoProcessor mVideoProcessor;
    private ConferenceInfo conferenceInfo;
    private RemoteStream stream2Screen;
    /**
     * Ids of participants reported offline at the last join. The list is rebuilt on each join.
     */
    private final List<String> disconnectedParticipants; //断开真实终端链路的Id集合

    private final ExecutorService executor;
    private boolean audioMute; // 麦克风静音状态
    private boolean videoMute; // 摄像头关闭状态
    private boolean noMedia; // 有没有媒体

    private boolean inPreachMode; // 全员静音状态

    private VideoFragment videoFragment;
    @BindView(R.id.ll_onlooker)
    LinearLayout llOnlooker; // 观会人员布局
    @BindView(R.id.ll_cam_switch)
    LinearLayout llCamSwitch; // 摄像头开关布局
    @BindView(R.id.ll_mic_switch)
    LinearLayout llMicSwitch; // 麦克风开关布局

    private SurfaceViewRenderer localRenderer;

    Chronometer chroTime; // 会议时长计时

    boolean isActivityForeground; // 界面是否在前台

    private ChatFragment chatFragment; // 会议聊天fragment
    private ParticipantsFragment participantsFragment; // 参会人员fragment

    private CallMessage callMessage; // 入会相关数据
    private boolean reconnecting; // 断网重连
    private String confId; // 会议号
    private String deviceIP; // 设备IP

    /**
     * Fetches the conference record for the device IP and the watermark setting, then joins.
     * reConnect is passed through unchanged.
     */
    private void queryIpAndJoin(boolean reConnect)
    {
        AsyncHttpUtil.get().url(Config.getVmsUrl() + "/admin/api/v2/conference/" + confId)
                .responseType(new TypeToken<Result<ConfInfo>>()
                {
                }.getType())
                .responseInterceptor(new GsonResponseInterceptor<Result<ConfInfo>>())
                .mainThread(true).build().request(new JsonRequestCallable<Result<ConfInfo>>()
        {
            @Override
            public void onFailed(int errorCode, String errorMsg)
            {
                // If the lookup fails, the join still goes ahead, with deviceIP left as it was.
                joinConference(reConnect);
            }

            @Override
            public void onSuccess(Result<ConfInfo> responseInfo)
            {

                // Only a zero code with data present goes on to join. deviceIP and the watermark
                // flag are set before joining because the join body reads deviceIP.
                if (responseInfo.getCode() == 0 && responseInfo.getData() != null)
                {
                    deviceIP = responseInfo.getData().getRemoteIp();
                    String parametersConfig = responseInfo.getData().getParametersConfig();
                    try
                    {
                        // If parsing fails, needVideoWatermark keeps its earlier value. If the key
                        // is absent, optBoolean gives false.
                        JSONObject object = new JSONObject(parametersConfig);
                        needVideoWatermark = object.optBoolean("videoWatermark");
                    }
                    catch (JSONException e)
                    {
                        // 配置解析失败时忽略水印配置
                    }
                    joinConference(reConnect);
                }
            }
        });
    }

    String myDisplayName;
    private String myUUID;
    private String emcuUrl;
    private boolean networkChanged; // 网络是否改变
    private ConfInfo confInfo; // 会议相关信息
    private boolean needVideoWatermark; // 获取服务器配置水印信息
    private boolean enableUsernameWatermark; // 是否开启用户名水印

    /**
     * Looks up the room by its number, builds the join body, then requests a token.
     */
    private void joinConference(boolean reConnect)
    {
        // 获取会议房间号码
        String joinRoomNumber = getIntent().getStringExtra("ulink_meeting_number");
        // 获取会议密码
        String password = getIntent().getStringExtra("ulink_meeting_passowrd");
        AsyncHttpUtil.get().url(emcuUrl + "/rooms/name:" + joinRoomNumber).addHeaderParam("Authorization", Config.EMCU_TOKEN).mainThread(true).responseClazz(room.class).responseInterceptor(new GsonResponseInterceptor<>()).build().request(new JsonRequestCallable<room>()
        {
            @Override
            public void onFailed(int errorCode, String errorMsg)
            {
                ToastUtil.toast(ConferenceActivity.this, errorMsg);
                // Error -10006 offers a rejoin dialog. Any other error closes the screen.
                if (errorCode == -10006)
                {
                    showReJoinDialog();
                }
                else
                {
                    finish();
                }
            }

            @Override
            public void onSuccess(room responseInfo)
            {
                JSONObject joinBody = new JSONObject();

                JSONObject userInfo = new JSONObject();

                JSONObject preference = new JSONObject();

                // Without call data the room id is sent as an empty string.
                String cloudRoomId = callMessage != null && callMessage.getConfInfo() != null ? callMessage.getConfInfo().getCloudRoomId() : "";

                try
                {
                    joinBody.put("role", "presenter");//join meeting with presenter role
                    joinBody.put("room", responseInfo.get_id());//meeting id
                    preference.put("isp", SpfUtils.getString("isp_name", ""));
                    preference.put("region", "shanghai");
                    preference.put("password", password);

                    userInfo.put("confId", confId);
                    userInfo.put("number", joinRoomNumber);
                    userInfo.put("roomId", cloudRoomId);
                    userInfo.put("name", myDisplayName);//participant name
                    userInfo.put("uuid", myUUID);
                    userInfo.put("platform", "ANDROID");
                    userInfo.put("waiting", false);
                    userInfo.put("userId", SpfUtils.getString("sp_userid", ""));
                    userInfo.put("ip", deviceIP);
                    userInfo.put("deviceId", DeviceUtil.generateUniqueDeviceId(ConferenceActivity.this));
                    // The user object is sent as a serialized string, while preference is sent as
                    // a nested object.
                    joinBody.put("user", userInfo.toString());
                    joinBody.put("preference", preference);

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                LogUtil.d("ConferenceActivity", "joinBody: " + joinBody.toString());
                createToken(joinBody, reConnect);
            }
        });
    }

    /**
     * Removes every other link whose userId contains this device's id, so a link left from an
     * earlier session on the same device is dropped. The link whose id matches self is always
     * kept. Each participant's userId must be non-null.
     */
    private void cleanUpDead(ConferenceInfo conferenceInfo, String deviceID)
    {
        final List<Participant> participants = conferenceInfo.getParticipants();
        final Participant self = conferenceInfo.self();
        for (Participant participant : participants)
        {
            if (participant.userId.contains(deviceID))
            {

                if (!TextUtils.equals(participant.id, self.id))
                {
                    LogUtil.d("ConferenceActivity", "移除死掉的链路：" + JsonUtils.toJson(participant));
                    removeParticipant(conferenceInfo.id(), participant.id, null, null);
                }
            }
        }
    }

    /**
     * Posts the join body with 30-second connect, write and read timeouts. The response body is
     * used as is as the join token. If the request fails, the screen closes.
     */
    private void createToken(JSONObject createTokenBody, boolean reConnect)
    {
        ((PostJsonBuilder) AsyncHttpUtil.postJson().url(emcuUrl + "/tokens")
                .connectTimeout(30000).writeTimeout(30000).readTimeout(30000)
                .addHeaderParam("Authorization", Config.EMCU_TOKEN))
                .reqObj(createTokenBody)
                .build().request(new StringRequestCallable()
        {
            @Override
            public void onSuccess(String responseBody)
            {
                joinInternal(responseBody, reConnect);
            }

            @Override
            public void onFailed(int errorCode, String errorMsg)
            {

                ToastUtil.toast(ConferenceActivity.this, getString(R.string.token_error) + errorMsg);
                finish();
            }


        });
    }

    /**
     * reConnect decides whether a failure shows a toast and whether media is published again.
     */
    private void joinInternal(String token, boolean reConnect)
    {

        client.join(token, new ActionCallback<ConferenceInfo>()
        {
            @Override
            public void onSuccess(final ConferenceInfo result)
            {
                LogUtil.d("ConferenceActivity", "join meeting successs!");
                // The shared client is marked connected and given the new info before participants
                // are added. The self entry is added first and flagged as self.
                MCUClient mCUClient = (MCUClient) MeetingClientManager.getClient();
                mCUClient.setConnected(true);

                mCUClient.setInternalConferenceInfo(result);

                ParticipantInfo myInfo = ParticipantInfo.wrapParticipant(result.self());
                myInfo.setSelf(true);

                mCUClient.setMyInfo(myInfo);//wrap my info
                mCUClient.addParticipant(myInfo);
                for (Participant participant : result.getParticipants())
                {
                    ParticipantInfo info = ParticipantInfo.wrapParticipant(participant);
                    // A participant is marked as host when its terminal name equals the host mail.
                    // confInfo must be set before the join.
                    if (TextUtils.equals(confInfo.getHostMail(), info.getTerminalName()))
                    {
                        info.setHost(true);
                    }
                    mCUClient.addParticipant(info);
                }

                // 清除异常参与者
                cleanUpDead(result, DeviceUtil.generateUniqueDeviceId(ConferenceActivity.this));

                conferenceInfo = result;
                reconnecting = false;
                networkChanged = false;
                // The shared state is updated before this check, so a join that finishes after the
                // screen is destroyed still clears the reconnecting and network flags. Only the
                // dialog, UI and publish steps are skipped.
                if (isDestroyed())
                {
                    return;
                }

                hideReJoinDialog();
                showConferenceReconnect(false);
                joinConfSuccess();
                // Meetings bound to the current user are not added as subscriptions.
                if (!UserUtil.isMyBindingMeeting(confInfo))
                {
                    EcmClient.instance().addConfSubscribe(confId);
                }

                // 重连时重新推流并订阅混合流，首次入会时开始计时
                runOnUiThread(() ->
                {
                    // A reconnect publishes the local stream again and subscribes to the mixed
                    // stream again. Only the first join starts the duration timer and calls
                    // onConnected.
                    if (reConnect)
                    {
                        publish();
                        subscribeMixedStream();
                    }
                    else
                    {
                        chroTime.start();
                        onConnected();
                    }

                });

                // 重连后需重新添加观察者实现移除与会人员功能
                disconnectedParticipants.clear();
                // The observers attach to the Participant objects from this join's result, so they
                // are added again on every reconnect. The offline id list is rebuilt from scratch
                // each time.
                for (Participant participant : conferenceInfo.getParticipants())
                {
                    LogUtil.d("ConferenceActivity", "onConnected->participant: " + participant.userId);
                    if (!participant.online)
                    {
                        disconnectedParticipants.add(participant.id);
                    }
                    participant.addObserver(new Participant.ParticipantObserver()
                    {
                        @Override
                        public void onLeft()
                        {
                            ParticipantInfo participantInfo = ParticipantInfo.wrapParticipant(participant);

                            // 与会人员列表移除退出会议的人员
                            if (participantsFragment != null)
                            {
                                participantsFragment.removeParticipant(participantInfo.getId());
                            }

                            // 聊天成员列表移除退出会议的人员
                            if (chatFragment != null)
                            {
                                chatFragment.removeParticipantFromList(participantInfo.getId());
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailure(final OwtError error)
            {
                runOnUiThread(() ->
                {
                    // A failed reconnect ends the screen without a toast. A failed first join
                    // shows the matching message. In both cases the screen closes.
                    if (!reConnect)
                    {
                        // Known errors are matched against the English message text, ignoring
                        // case.
                        if (ErrorMsg.ERROR_ROOM_FULL.enMsg.equalsIgnoreCase(error.errorMessage))
                        {
                            ToastUtil.toast(ConferenceActivity.this, ErrorMsg.ERROR_ROOM_FULL.getCurrentLangMsg(ConferenceActivity.this));

                        }
                        else if (ErrorMsg.ERROR_ROOM_LOCKED.enMsg.equalsIgnoreCase(error.errorMessage))
                        {
                            ToastUtil.toast(ConferenceActivity.this, ErrorMsg.ERROR_ROOM_LOCKED.getCurrentLangMsg(ConferenceActivity.this));
                        }
                        else if (ErrorMsg.ERROR_EMCU_FULL_LOAD.enMsg.equalsIgnoreCase(error.errorMessage))
                        {
                            ToastUtil.toast(ConferenceActivity.this, ErrorMsg.ERROR_EMCU_FULL_LOAD.getCurrentLangMsg(ConferenceActivity.this));
                        }
                        else if (ErrorMsg.ERROR_EMCU_PREF_DISMATCH.enMsg.equalsIgnoreCase(error.errorMessage))
                        {
                            ToastUtil.toast(ConferenceActivity.this, ErrorMsg.ERROR_EMCU_PREF_DISMATCH.getCurrentLangMsg(ConferenceActivity.this));
                        }
                        else
                        {
                            ToastUtil.toast(ConferenceActivity.this, getString(R.string.join_failed_reason) + error.errorMessage);
                        }
                    }

                    finish();
                });
            }
        }, null);
    }

    /**
     * 入会成功后通知EcmClient
     */
    private void joinConfSuccess()
    {
        EcmClient.instance().notifyJoinConfSuccess();
    }

    private void leaveConf()
    {
        EcmClient.instance().notifyLeaveConf();
    }

    /**
     * 开启投屏推流
     */
    private void publishScreen()
    {
        // 已在投屏采集则直接返回
        if (screenCapturer != null)
        {
            return;
        }

        // 检查是否有其他参会人在投屏，若有则不允许投屏
        if (conferenceInfo != null)
        {
            // Any remote screen-sharing stream blocks a second share.
            List<RemoteStream> remoteStreamList = conferenceInfo.getRemoteStreams();
            for (RemoteStream remoteStream : remoteStreamList)
            {
                if (isScreenSharingStream(remoteStream))
                {
                    ToastUtil.toast(this, "其他人正在共享");
                    return;
                }
            }
        }

        // Without a stored projection intent, permission is requested first. With one, sharing
        // goes through the overlay permission path.
        if (projectionIntent == null)
        {
            // Screen capture needs API 21. On older devices nothing happens.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                if (projectionManager != null)
                {
                    Intent screenCaptureIntent = projectionManager.createScreenCaptureIntent();
                    PackageManager packageManager = getPackageManager();
                    ResolveInfo info = packageManager.resolveActivity(screenCaptureIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    // If no activity can handle the capture intent, the user sees the
                    // permission-denied message.
                    if (info == null)
                    {
                        ToastUtil.toast(this, getString(R.string.sharing_permission_denied));
                    }
                    else
                    {
                        // 请求码1：投屏采集授权
                        startActivityForResult(screenCaptureIntent, 1);
                    }
                }
            }
        }
        else
        {
            requestOverlayPermissionAndScreenSharing();
        }
    }

    /**
     * 关闭投屏推流
     */
    private void unpublishScreen()
    {
        // The background state is posted with sharing turned off and with whether the screen is in
        // the background.
        EventBus.getDefault().post(new MeetingBackgroundModel("会议中", chroTime.getBase(), !isActivityForeground, false, VideoChatType.ULINK_MCU_CONF));
        if (screenPublication != null)
        {
            updateBfcpDualStream(false, screenPublication.id());
        }

        // This stays a separate check after the dual-stream update because that update needs
        // screenPublication.id(). Stopping and clearing the publication first would lose the id.
        if (screenPublication != null)
        {
            LogUtil.d("ConferenceActivity", "停止投屏推流");
            screenPublication.stop();
            screenPublication = null;
        }
        if (screenCapturer != null)
        {
            LogUtil.d("ConferenceActivity", "停止投屏采集");
            screenCapturer.stopCapture();
            // Clearing the capturer lets publishScreen start a new share. publishScreen returns at
            // once while this field is set.
            screenCapturer = null;
        }
    }

    /*publish local stream 发布本地视频流*/
    private void publish()
    {
        LogUtil.d("ConferenceActivity", "publish");
        // H264 is used, with 512 as the maximum bitrate.
        VideoEncodingParameters encodingParameters = new VideoEncodingParameters(
                new VideoCodecParameters(MediaCodecs.VideoCodec.H264), 512);
        PublishOptions publishOptions = PublishOptions.builder()
                .addVideoParameter(encodingParameters).build();
        ActionCallback<Publication> publishCallback = new ActionCallback<Publication>()
        {
            @Override
            public void onSuccess(final Publication result)
            {
                publication = result;
                hideLocalRenderer(videoMute || inPreachMode);

                // Republishing after a reconnect creates a new publication, so the stored mute
                // flags are applied again here. Video is muted when the camera is off, when there
                // is no media, or in preach mode.
                if (videoMute || noMedia || inPreachMode)
                {
                    publication.mute(MediaConstraints.TrackKind.VIDEO, null);
                    // Each branch updates the mix, true or false, so the mix always follows the
                    // current mute state.
                    removeMediaFromMix(MediaConstraints.TrackKind.VIDEO, true);
                }
                else
                {
                    removeMediaFromMix(MediaConstraints.TrackKind.VIDEO, false);
                }
                // Audio uses the same rule as video, with audioMute in place of videoMute.
                if (audioMute || noMedia || inPreachMode)
                {
                    publication.mute(MediaConstraints.TrackKind.AUDIO, null);
                    removeMediaFromMix(MediaConstraints.TrackKind.AUDIO, true);
                }
                else
                {
                    removeMediaFromMix(MediaConstraints.TrackKind.AUDIO, false);
                }
                updateMediaUI(llOnlooker, inPreachMode || noMedia, true, true);
                updateMediaUI(llCamSwitch, inPreachMode || noMedia || videoMute, true, true);
                updateMediaUI(llMicSwitch, inPreachMode || noMedia || audioMute, true, true);

            }

            @Override
            public void onFailure(final OwtError error)
            {
                LogUtil.e("ConferenceActivity", "推流失败" + error.errorMessage);
                if (!TextUtils.isEmpty(error.errorMessage))
                {
                    ToastUtil.toast(ConferenceActivity.this, "推流失败" + error.errorMessage);
                }
                // On failure the three controls are updated from noMedia alone, ignoring the mute
                // flags.
                updateMediaUI(llOnlooker, !noMedia, true, true);
                updateMediaUI(llCamSwitch, !noMedia, true, true);
                updateMediaUI(llMicSwitch, !noMedia, true, true);
            }
        };
        // Capture setup and publishing run on the executor, not the UI thread.
        executor.execute(() ->
        {
            // 本地图像采集，开启用户名水印时以本界面处理画面数据
            capturer = OwtVideoCapturer.create(360, 640, 15, false, true, enableUsernameWatermark ? this : null);
            // 创建本地流
            localStream = new LocalStream(capturer, new MediaConstraints.AudioTrackConstraints(), mVideoProcessor);
            // 本地视频渲染
            if (stream2Screen == null)
            {
                videoFragment.attachVideo(localStream, localRenderer, videoMute);
            }
            else
            {
                videoFragment.setLocalStream(localStream);
            }
            client.publish(localStream, publishOptions, publishCallback);

        });
    }

}
