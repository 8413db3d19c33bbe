package com.alvoria.phone.activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import api.HumanSegVideoProcessor;
import api.MCUClient;
import api.MeetingClientManager;
import api.model.Result;
import bo.uvc.h264.VideoMixer;

import butterknife.BindView;

import com.alvoria.phone.R;
import com.alvoria.phone.fragment.AudioSwitchFragment;
import com.alvoria.phone.fragment.ChatFragment;
import com.alvoria.phone.fragment.ParticipantsFragment;
import com.alvoria.phone.fragment.SettingsFragment;
import com.alvoria.phone.fragment.StatsFragment;
import com.alvoria.phone.fragment.VideoFragment;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.utils.BindEventBus;
import com.alvoria.phone.utils.FixSizeLinkedList;
import com.alvoria.phone.utils.LogUtil;
import com.alvoria.phone.utils.NotifyUtil;
import com.alvoria.phone.utils.SoftKeyBoardListener;
import com.alvoria.phone.utils.SpfUtils;
import com.alvoria.phone.utils.ToastUtil;
import com.alvoria.phone.view.BottomDialog;
import com.alvoria.phone.view.LoadingProgressDialog;
import com.alvoria.phone.view.NormalDialog;
import com.alvoria.phone.view.popupmessageview.PopupMessageView;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.JsonRequestCallable;
import com.mideto.base.http.interceptor.GsonResponseInterceptor;
import com.mideto.base.json.JsonUtils;
import com.mideto.base.util.Base64Util;
import com.mideto.base.util.CryptoUtil;
import com.google.gson.reflect.TypeToken;
import com.gyf.immersionbar.ImmersionBar;

import ecm.EcmClient;
import ecm.model.CallMessage;
import ecm.model.ConfInfo;
import ecm.model.LiveMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Response;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.OwtScreenCapturerAndroid;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.YuvHandler;

import owt.base.ActionCallback;
import owt.base.LocalStream;
import owt.base.OwtError;
import owt.conference.ConferenceClient;
import owt.conference.ConferenceInfo;
import owt.conference.Participant;
import owt.conference.Publication;
import owt.conference.RemoteMixedStream;
import owt.conference.RemoteStream;
import owt.conference.Subscription;
import owt.conference.SubscriptionCapabilities;
import owt.utils.OwtVideoCapturer;

import pub.devrel.easypermissions.EasyPermissions;

@BindEventBus
public class ConferenceActivity extends BaseActivity implements ConferenceClient.ConferenceClientObserver, View.OnClickListener,
        VideoFragment.VideoFragmentListener, EasyPermissions.PermissionCallbacks, Subscription.SubscriptionObserver, YuvHandler {

    public class ScreenOffReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "onReceive: " + intent.getAction());
            // Only screen-off triggers the lock notification. Other actions are logged and
            // ignored.
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                sendScreenLockNotification();
            }
        }
    }

    /**
     * Request codes for permission and activity results. They must stay distinct from each other.
     */
    private static final int RC_CAMERA_AND_AUDIO = 0x00;
    private static final int SCREEN_RECORD = 0x01;
    private static final int SCREEN_SHARING_REQ_CODE = 0x02;
    public static final long STATS_INTERVAL_MS = 5000L;


    @BindView(R.id.layout_conference_reconnect)
    ConstraintLayout conferenceReconnectLayout;
    @BindView(R.id.fl_fragment_container)
    ViewGroup fragmentContainer;
    @BindView(R.id.include_conference_header)
    ConstraintLayout llConferenceHeader;
    @BindView(R.id.include_conference_footer)
    LinearLayout llConferenceFooter;
    @BindView(R.id.ll_cam_switch)
    LinearLayout llCamSwitch;
    @BindView(R.id.ll_mic_switch)
    LinearLayout llMicSwitch;
    @BindView(R.id.ll_more)
    LinearLayout llMore;
    @BindView(R.id.ll_onlooker)
    LinearLayout llOnlooker;
    @BindView(R.id.ll_participants)
    LinearLayout llParticipants;
    @BindView(R.id.tv_meeting_id)
    TextView tvMeetingId;
    @BindView(R.id.tv_meeting_password)
    TextView tvMeetingPassword;
    @BindView(R.id.tv_recording_tips)
    TextView tvRecordingTips;


    private final String TAG = "ConferenceActivity";
    private VideoFragment videoFragment;

    private SettingsFragment settingsFragment;
    private ParticipantsFragment participantsFragment;
    private StatsFragment statsFragment;
    private AudioSwitchFragment audioSwitchFragment;
    private ChatFragment chatFragment;
    private SurfaceViewRenderer remoteRenderer;
    private SurfaceViewRenderer localRenderer;

    private ConferenceClient client;
    private ConferenceInfo conferenceInfo;
    private LocalStream localStream;
    private Publication publication;
    private OwtVideoCapturer capturer;

    private LocalStream localScreenStream;

    Publication screenPublication;
    /**
     * One pool of six threads is shared by all background work in this activity, including
     * renames.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(6);
    private OwtScreenCapturerAndroid screenCapturer;
    private Subscription subscription;
    private Subscription screenSubscription;
    private SubscriptionCapabilities.VideoSubscriptionCapabilities mixVideoSubCap;
    private SubscriptionCapabilities.VideoSubscriptionCapabilities sharingVideoSubCap;


    private boolean audioMute = false;
    private boolean videoMute = false;

    private boolean connected = false;
    private boolean noMedia = false;
    private boolean isHeaderFooterShow = true;
    private CallMessage callMessage;


    private boolean hidePreview = false;

    Chronometer chroTime;

    private boolean handsUp = false;
    private boolean inPreachMode = false;
    private boolean imHost = false;


    private String myUUID;
    String myDisplayName;
    private String confId;
    private String deviceIP;
    private PopupMessageView popupMessageView;
    private TextView tvMessage;

    private ScreenOffReceiver screenOffReceiver;

    private ConfControllReceiver confControllReceiver;


    private boolean enableUsernameWatermark;
    private boolean needVideoWatermark;
    private boolean inputActive = false;
    private boolean networkChanged = false;
    private boolean hasStartCountDownLeave = false;
    private String emcuUrl;
    private ConfInfo confInfo = new ConfInfo();
    private final List<String> disconnectedParticipants = new ArrayList<>();
    private NotifyUtil notifyUtil;
    private FixSizeLinkedList<LiveMessage> messageList;

    private RemoteStream stream2Sub;
    private RemoteStream stream2Screen;
    private RemoteMixedStream screenMixStream;
    private VideoMixer videoMixer;
    private BottomDialog moreDialog;
    private boolean terminalReset;
    private boolean reconnecting;
    private boolean waiting;
    boolean isActivityForeground;
    long lastFramesDecoded;

    private NormalDialog reJoinDialog;
    private NormalDialog leaveDialog;
    private NormalDialog nameInputDialog;
    private NormalDialog renameDialog;
    private HumanSegVideoProcessor mVideoProcessor;

    private Timer statsTimer;
    private Timer statsAnalysisTimer;
    private Timer peerconnectionErrorCheckTimer;
    private Timer toastTimer;

    private final String[] perms = {"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};
    private final List<Integer> toastIntervals = new ArrayList<Integer>() {
        {
            add(15);
            add(10);
            add(5);
            add(4);
            add(3);
            add(2);
            add(1);
        }
    };
    private final Handler messageHandler = new Handler();


    @Override
    public void initView() {
        // The screen stays on for the whole conference.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        updateVideoLayoutSize();
        SoftKeyBoardListener.setListener(this,
                new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
                    @Override
                    public void keyBoardShow(int height) {
                        // When the soft keyboard appears, the header and footer are hidden to make
                        // room.
                        hideHeadFooter(true);
                    }

                    @Override
                    public void keyBoardHide() {
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This flag is set true each time the activity returns to the foreground.
        isActivityForeground = true;
        ImmersionBar.with(this)
                .statusBarDarkFont(false)
                .titleBar(llConferenceHeader)
                .keyboardEnable(true)
                .init();
    }

    @Override
    public void initData() {


        mVideoProcessor = new HumanSegVideoProcessor();
        chroTime = new Chronometer(this);

        if (getIntent().getParcelableExtra("message") != null) {
            callMessage = getIntent().getParcelableExtra("message");
            confInfo = callMessage.getConfInfo();
            if (callMessage.getEmcu() != null) {
                emcuUrl = callMessage.getEmcu().getDomain();
                updateEmcuAuth(callMessage.getEmcu().getUserId(), callMessage.getEmcu().getPassword());
            }

        }
        // Without an EMCU domain, initialization stops here. The message list is never created and
        // permissions are never requested.
        if (TextUtils.isEmpty(emcuUrl)) {
            ToastUtil.toast(this, "获取到服务器地址为空");
            return;
        }


        // The message list is created with a size argument of 200.
        messageList = new FixSizeLinkedList<>(200);

        myUUID = SpfUtils.getString("sp_ecm_terminal_name", "");
        myDisplayName = getIntent().getStringExtra("ulink_name");
        confId = getIntent().getStringExtra("ulink_confid");


        enableUsernameWatermark = SpfUtils.getBoolean("sp_enable_username_watermark", false);
        // The extras say whether audio or video starts on, so a missing extra (false) means
        // starting muted.
        audioMute = !getIntent().getBooleanExtra("sp_audio_default", false);
        videoMute = !getIntent().getBooleanExtra("sp_video_default", false);

        if (confInfo != null) {
            // A server-forced receive mute overrides the user's default. It can only make
            // audioMute true, never false.
            audioMute = confInfo.isVmsForceRxAudioMute() || audioMute;
            // Preach mode is on only when the scene is exactly "preach".
            inPreachMode = "preach".equals(confInfo.getScene());
            //如果被强制禁言 给以提示
            if (confInfo.isVmsForceRxAudioMute()) {
                ToastUtil.toast(ConferenceActivity.this, confInfo.getVmsForceRxAudioMuteMsg());
            }
        }
        setConferenceInfo();

        // A display name is required before joining. When the intent has none, the permission
        // request waits until the server accepts a nickname.
        if (TextUtils.isEmpty(getIntent().getStringExtra("ulink_name"))) {
            showUserNameDialog();
        } else {
            //申请音视频权限
            requestVideoAndAudioPermission();
        }

    }


    /**
     * The stored hint, if present, doubles as the dialog title. An empty hint falls back to the
     * generic prompt.
     */
    private void showUserNameDialog() {
        String hint = SpfUtils.getString("username_input_hints", "");
        View nameInputDialogLayout = LayoutInflater.from(this).inflate(R.layout.dialog_displayname, null);
        EditText etModify = nameInputDialogLayout.findViewById(R.id.et_displayname);
        etModify.setHint(hint);
        nameInputDialog = new NormalDialog(this)
                .setTitle(hint.isEmpty() ? getString(R.string.prompt) : hint).setContent(nameInputDialogLayout)
                .setDialogCancelable(false).setYesOnclickListener(getString(R.string.dialog_confirm), (view, dlg) -> {
                    String inputName = etModify.getText().toString();
                    checkUserNameValid(inputName, new ActionCallback<Result<String>>() {
                        @Override
                        public void onSuccess(Result<String> result) {
                            // A result code of 0 means the nickname was accepted. Any other code
                            // shows the server's message and leaves the dialog open, because it
                            // cannot be cancelled by touch or back.
                            if (result.getCode() == 0) {
                                dlg.dismiss();
                                myDisplayName = inputName;
                                requestVideoAndAudioPermission();
                            } else {
                                ToastUtil.toast(ConferenceActivity.this, result.getMessage());
                            }
                        }

                        @Override
                        public void onFailure(OwtError error) {
                            ToastUtil.toast(ConferenceActivity.this, error.errorMessage);

                        }
                    });
                }).setNoOnclickListener(getString(R.string.dialog_cancel), (view, dlg) -> {//如果取消输入直接finish当前页
                    dlg.dismiss();
                    finish();
                });
        nameInputDialog.show();
    }

    /**
     * Nicknames are checked by the server, not locally. The loading dialog covers the request from
     * onStart until onFinish.
     */
    private void checkUserNameValid(String input, ActionCallback<Result<String>> callback) {
        JSONObject para = new JSONObject();
        try {
            para.put("nickName", input);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncHttpUtil.postJson().url(Config.getVmsUrl() + "/admin/noauth/checkNickName").tag("checkNickName")
                .reqObj(para).mainThread(true).responseInterceptor(new GsonResponseInterceptor<>())
                .responseType(new TypeToken<Result<String>>() {
                }.getType())
                .build().request(new JsonRequestCallable<Result<String>>() {
                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        callback.onFailure(new OwtError(errorCode, errorMsg));
                    }

                    @Override
                    public void onSuccess(Result<String> responseInfo) {
                        callback.onSuccess(responseInfo);
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        LoadingProgressDialog.showLoading(ConferenceActivity.this, getString(R.string.loading), "checkNickName");
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        LoadingProgressDialog.stopLoading();
                    }
                });
    }

    private void showRenameDialog() {
        View dialogLayout = LayoutInflater.from(this).inflate(R.layout.layout_rename, null);
        EditText etNameModify = dialogLayout.findViewById(R.id.et_name);
        etNameModify.setText(myDisplayName);
        if (renameDialog == null) {
            renameDialog = new NormalDialog(this)
                    .setTitle(getString(R.string.rename_participant)).setContent(dialogLayout)
                    .setYesOnclickListener(getString(R.string.dialog_finish), (view, dlg) -> {
                        EditText etInput = view.findViewById(R.id.et_name);
                        String input = etInput.getText().toString();
                        checkUserNameValid(input, new ActionCallback<Result<String>>() {
                            @Override
                            public void onSuccess(Result<String> result) {
                                if (result.getCode() == 0) {
                                    dlg.dismiss();
                                    // Only your own participant id is renamed from this dialog.
                                    changeName(conferenceInfo.self().id, etInput.getText().toString());
                                } else {
                                    ToastUtil.toast(ConferenceActivity.this, result.getMessage());
                                }
                            }

                            @Override
                            public void onFailure(OwtError error) {
                                ToastUtil.toast(ConferenceActivity.this, error.errorMessage);

                            }
                        });
                    })
                    .setNoOnclickListener(getString(R.string.dialog_cancel), (view, dlg) -> dlg.dismiss())
                    .setOnDialogDismissListener((dlg) -> {
                        hideInputMethod();
                    });
        }
        renameDialog.show();
    }

    /**
     * @param participantId 参会人ID
     * @param displayName   修改后的显示名称
     */
    public void changeName(String participantId, String displayName) {
        LoadingProgressDialog.showLoading(this, getString(R.string.loading), "changeName");
        // Both PATCH calls block on the network, so they run on the executor. The loading dialog
        // is stopped on the UI thread on every exit path: the early return below and the finally
        // block.
        executor.execute(() -> {
            String userId = null;
            // Renaming another participant takes that participant's userId from the participant
            // list. Renaming yourself takes it from self(). An unknown id or an empty userId ends
            // the task without a message.
            if (!TextUtils.equals(participantId, conferenceInfo.self().id)) {
                for (Participant participant : conferenceInfo.getParticipants()) {
                    if (TextUtils.equals(participantId, participant.id)) {
                        userId = participant.userId;
                        break;
                    }
                }
            } else {
                userId = conferenceInfo.self().userId;
            }
            if (TextUtils.isEmpty(userId)) {
                runOnUiThread(LoadingProgressDialog::stopLoading);
                return;
            }
            String roomId = conferenceInfo.id();
            String commonStreamId = "";
            String displayStreamId = "";

            for (RemoteStream remoteStream : conferenceInfo.getRemoteStreams()) {
                // The mixed stream whose view is "common" is the one whose labels are patched. The
                // participant's own stream that is not screen sharing is the one being labelled.
                // If several match, the last one in the list wins.
                if (remoteStream instanceof RemoteMixedStream && "common".equals(((RemoteMixedStream) remoteStream).view)) {
                    commonStreamId = remoteStream.id();
                    continue;
                }

                if (TextUtils.equals(remoteStream.origin(), participantId) && !isScreenSharingStream(remoteStream)) {
                    displayStreamId = remoteStream.id();
                }
            }
            try {
                // The stored userId must parse as a JSON object; its "name" field is set or
                // replaced. A userId that is not JSON throws here and is reported as a failed
                // rename in the catch below.
                boolean userChangeSuccess = changeUserId(roomId, participantId, new JSONObject(userId).put("name", displayName).toString());
                if (!userChangeSuccess) {
                    ToastUtil.toast(ConferenceActivity.this, "修改名称失败");
                    return;
                }
                // The user record is changed before the stream label. If the label change fails,
                // the user record keeps the new name. Other participants are notified only after
                // both calls succeed.
                boolean labelChangeSuccess = changeLabel(roomId, commonStreamId, displayStreamId, displayName);

                if (!labelChangeSuccess) {
                    ToastUtil.toast(ConferenceActivity.this, "修改名牌失败");
                    return;
                }
                notifyOtherNameChanged(participantId, displayName);
            } catch (Exception e) {
                ToastUtil.toast(ConferenceActivity.this, "修改名称失败");
                e.printStackTrace();
            } finally {
                runOnUiThread(LoadingProgressDialog::stopLoading);
            }
        });
    }

    /**
     * This sends one replace operation on "/user" for the participant. It returns false for a null
     * body, a non-2xx status or a body that is not JSON. An IOException from the request goes up
     * to the caller.
     */
    private boolean changeUserId(String roomId, String participantId, String user) throws IOException {
        JSONArray data = new JSONArray();
        try {
            data.put(new JSONObject().put("op", "replace").put("path", "/user").put("value", user));
        } catch (JSONException e) {
            return false;
        }
        Response response = AsyncHttpUtil.patchJson().url(emcuUrl + "/rooms/" + roomId + "/participants/" + participantId).tag("changeName")
                .mainThread(true).addHeaderParam("Authorization", Config.EMCU_TOKEN).reqObj(data).build().request();
        if (response.body() == null) {
            return false;
        }
        String message = response.body().string();
        LogUtil.d(TAG, "message: " + message);
        if (!response.isSuccessful() || !JsonUtils.isJSON(message)) {
            ToastUtil.toast(this, "修改失败：" + message);
            return false;
        }
        return true;
    }

    /**
     * The label operation is sent to the common mixed stream's URL and names the participant's
     * stream in its "stream" field. Its failure rules are the same as changeUserId.
     */
    private boolean changeLabel(String roomId, String commonStreamId, String displayStreamId, String displayName) throws IOException {
        JSONArray data = new JSONArray();
        try {
            data.put(new JSONObject().put("op", "setStreamLabel").put("path", "/info/labels").put("stream", displayStreamId).put("value", displayName));
        } catch (JSONException e) {
            return false;
        }
        Response response = AsyncHttpUtil.patchJson().url(emcuUrl + "/rooms/" + roomId + "/streams/" + commonStreamId).tag("changeName")
                .mainThread(true).addHeaderParam("Authorization", Config.EMCU_TOKEN).reqObj(data).build().request();
        if (response.body() == null) {
            return false;
        }
        String message = response.body().string();
        LogUtil.d(TAG, "message: " + message);
        if (!response.isSuccessful() || !JsonUtils.isJSON(message)) {
            ToastUtil.toast(this, "修改失败：" + message);
            return false;
        }
        return true;
    }


    /**
     * The payload is {"event":"changeName","data":{"id":…,"name":…}}. The success toast is shown
     * only once this message is sent, not when the server-side rename finishes.
     */
    private void notifyOtherNameChanged(String participantId, String displayName) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("event", "changeName");
                jsonObject.put("data", new JSONObject().put("id", participantId).put("name", displayName));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendMessage(null, jsonObject.toString(), new ActionCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    ToastUtil.toast(ConferenceActivity.this, "修改成功");
                }

                @Override
                public void onFailure(OwtError error) {
                    ToastUtil.toast(ConferenceActivity.this, error.errorMessage);
                }
            });
    }
    private void cancelConfSubscribe(String confId) {
        EcmClient.instance().removeConfSubscribe(confId);
    }

    private void updateEmcuAuth(String name, String password) {
        LogUtil.d(TAG, "name=" + name);
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(password)) {
            // This is HTTP Basic credentials: "Basic " + Base64("name:decryptedPassword"). For
            // example, name "u" and decrypted password "p" give "Basic dTpw". The token is static
            // and is sent in the Authorization header of the PATCH calls. If either input is
            // empty, the earlier token is kept.
            Config.EMCU_TOKEN = "Basic " + Base64Util.encode((name + ":" + CryptoUtil.decrypt(password)).getBytes());
        }
    }

    private void setConferenceInfo() {
        String meetingNumber = getIntent().getStringExtra("ulink_meeting_number");
        // The extra keys must match exactly what the launching side puts in the intent.
        String meetingPwd = getIntent().getStringExtra("ulink_meeting_passowrd");
        tvMeetingId.setText(meetingNumber);
        updatePassword(meetingPwd);
    }

    private Intent projectionIntent;


    private void initClient() {
        // The previous client stops reconnecting and is detached before it is replaced. This keeps
        // its callbacks from reaching this activity.
        if (client != null) {
            client.forceStopReconnect();
            client.removeObserver(this);
        }
        MCUClient mcuClient = (MCUClient) MeetingClientManager.createClient(this, false, Config.getIceServers());
        mcuClient.setVmsUrl(Config.getVmsUrl());
        mcuClient.setEmcuUrl(emcuUrl);
        mcuClient.setToken(Config.getVmsToken());
        client = mcuClient.getRealClient();
        client.addObserver(this);
    }


    private void registerLeaveConfReceiver() {
        // The null checks make repeated calls register each receiver only once.
        if (confControllReceiver == null) {
            confControllReceiver = new ConfControllReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("LeaveConf");
            intentFilter.addAction("StopScreenSharing");
            intentFilter.addAction("AudioMute");
            intentFilter.addAction("onConfigurationChanged");

            // These action strings are app-internal. RECEIVER_NOT_EXPORTED limits delivery to
            // broadcasts from within the app.
            ContextCompat.registerReceiver(this, confControllReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        if (screenOffReceiver == null) {
            screenOffReceiver = new ScreenOffReceiver();
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            // Screen-off is a system broadcast, so it is registered separately from the
            // app-internal actions.
            registerReceiver(screenOffReceiver, intentFilter);
        }
    }

    private void unregisterLeaveConfReceiver() {
        if (confControllReceiver != null) {
            unregisterReceiver(confControllReceiver);
        }
        if (screenOffReceiver != null) {
            unregisterReceiver(screenOffReceiver);
        }
    }

}
