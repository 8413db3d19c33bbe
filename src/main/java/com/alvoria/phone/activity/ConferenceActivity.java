package com.alvoria.phone.activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import api.GlobalEgl;
import api.HumanSegVideoProcessor;
import api.IMeetingClient;
import api.MCUClient;
import api.MeetingClientManager;
import api.model.ConferenceRes;
import api.model.MediaOptions;
import api.model.ParticipantInfo;
import api.model.Result;

import bo.uvc.h264.VideoInput;
import bo.uvc.h264.VideoMixer;
import bo.uvc.h264.VideoMixerWatcher;
import bo.uvc.h264.VideoText;

import butterknife.BindView;
import butterknife.OnClick;

import com.alvoria.phone.R;
import com.alvoria.phone.fragment.AudioSwitchFragment;
import com.alvoria.phone.fragment.ChatFragment;
import com.alvoria.phone.fragment.ParticipantsFragment;
import com.alvoria.phone.fragment.SettingsFragment;
import com.alvoria.phone.fragment.StatsFragment;
import com.alvoria.phone.fragment.VideoBackgroundSelectorFragment;
import com.alvoria.phone.fragment.VideoFragment;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.model.Constant;
import com.alvoria.phone.model.EcmConnectionState;
import api.model.ErrorMsg;
import com.alvoria.phone.model.MeetingBackgroundModel;
import com.alvoria.phone.model.NetworkState;
import com.alvoria.phone.model.VideoChatType;
import com.alvoria.phone.service.ScreenSharingOverlayService;
import com.alvoria.phone.utils.BindEventBus;
import api.util.DensityUtil;
import api.util.DeviceUtil;
import com.alvoria.phone.utils.FixSizeLinkedList;
import com.alvoria.phone.utils.ImageUtil;
import com.alvoria.phone.utils.LogUtil;
import com.alvoria.phone.utils.NetworkUtil;
import com.alvoria.phone.utils.NotifyUtil;
import com.alvoria.phone.utils.SoftKeyBoardListener;
import com.alvoria.phone.utils.SpfUtils;
import com.alvoria.phone.utils.ToastUtil;
import com.alvoria.phone.utils.UserUtil;
import com.alvoria.phone.view.BottomDialog;
import com.alvoria.phone.view.LoadingProgressDialog;
import com.alvoria.phone.view.NormalDialog;
import com.alvoria.phone.view.popupmessageview.PopupMessage;
import com.alvoria.phone.view.popupmessageview.PopupMessageType;
import com.alvoria.phone.view.popupmessageview.PopupMessageView;
import com.google.gson.reflect.TypeToken;
import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.JsonRequestCallable;
import com.mideto.base.http.callable.StringRequestCallable;
import com.mideto.base.http.handler.ResponseHandler;
import com.mideto.base.http.interceptor.GsonRequestInterceptor;
import com.mideto.base.http.interceptor.GsonResponseInterceptor;
import com.mideto.base.json.JsonUtils;
import com.mideto.base.util.Base64Util;
import com.mideto.base.util.CryptoUtil;
import com.mideto.base.util.MD5Util;

import ecm.EcmClient;
import ecm.model.CallMessage;
import ecm.model.ConfInfo;
import ecm.model.ConfMessage;
import ecm.model.LiveMessage;
import ecm.model.LiveMessagePayload;
import ecm.model.LiveOperator;
import ecm.model.LocalLiveMessagePayload;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.OwtScreenCapturerAndroid;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.YuvHandler;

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
import owt.conference.ConferenceInfo;
import owt.conference.Participant;
import owt.conference.Publication;
import owt.conference.PublishOptions;
import owt.conference.RemoteMixedStream;
import owt.conference.RemoteStream;
import owt.conference.SubscribeOptions;
import owt.conference.Subscription;
import owt.conference.SubscriptionCapabilities;
import owt.conference.app.model.room;
import owt.utils.OwtVideoCapturer;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 会议界面
 */
@BindEventBus
public class ConferenceActivity extends BaseActivity implements ConferenceClient.ConferenceClientObserver, View.OnClickListener,
        VideoFragment.VideoFragmentListener, EasyPermissions.PermissionCallbacks, Subscription.SubscriptionObserver, YuvHandler {

    /**
     * Registered in registerLeaveConfReceiver for Intent.ACTION_SCREEN_OFF and unregistered in
     * onDestroy. It lets a locked device show a notification whose mic button sends an "AudioMute"
     * broadcast, which ConfControllReceiver turns into a click on the footer mic button.
     */
    public class ScreenOffReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "onReceive: " + intent.getAction());
            // Only screen-off triggers the lock notification. Other actions are logged and
            // ignored.
            // Each screen-off posts the lock-screen notification again, refreshing the mute icon.
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                sendScreenLockNotification();
            }
        }
    }

    /**
     * Request code given to EasyPermissions for the camera and audio request; onPermissionsGranted
     * and onPermissionsDenied ignore results that carry any other code.
     */
    private static final int RC_CAMERA_AND_AUDIO = 0x00;
    /**
     * Request code for the system screen-capture consent activity started in publishScreen;
     * onActivityResult keeps the returned intent only when this code comes back with RESULT_OK.
     */
    private static final int SCREEN_RECORD = 0x01;
    /**
     * Request code for the overlay-permission settings screen; when it returns, onActivityResult
     * checks Settings.canDrawOverlays again before starting to share.
     */
    private static final int SCREEN_SHARING_REQ_CODE = 0x02;
    /**
     * Five seconds, the same period that switchStatisticsPanel passes to its statistics timer.
     */
    public static final long STATS_INTERVAL_MS = 5000L;


    /**
     * Overlay shown by showConferenceReconnect(true) after a network change makes the ECM
     * connection fail, and hidden again once a join succeeds.
     */
    @BindView(R.id.layout_conference_reconnect)
    ConstraintLayout conferenceReconnectLayout;
    /**
     * Video area. updateVideoLayoutSize casts its layout params to LinearLayout.LayoutParams, so
     * it must stay a direct child of a LinearLayout.
     */
    @BindView(R.id.fl_fragment_container)
    ViewGroup fragmentContainer;
    /**
     * Header bar. Besides being shown or hidden with the footer, it serves as ImmersionBar's title
     * bar, and its height is the banner height that VideoFragment uses to offset the local
     * preview.
     */
    @BindView(R.id.include_conference_header)
    ConstraintLayout llConferenceHeader;
    /**
     * Footer with the media buttons; its visibility always follows the header through
     * switchHeadFooter and hideHeadFooter.
     */
    @BindView(R.id.include_conference_footer)
    LinearLayout llConferenceFooter;
    // 摄像头开关布局
    @BindView(R.id.ll_cam_switch)
    LinearLayout llCamSwitch;
    // 麦克风开关布局
    @BindView(R.id.ll_mic_switch)
    LinearLayout llMicSwitch;
    /**
     * Footer "more" button; onClick opens showMoreDialog only after conferenceInfo is set, that is
     * after a join.
     */
    @BindView(R.id.ll_more)
    LinearLayout llMore;
    // 观会人员布局
    @BindView(R.id.ll_onlooker)
    LinearLayout llOnlooker;
    /**
     * Footer button that toggles the participants panel through switchParticipantsPanel.
     */
    @BindView(R.id.ll_participants)
    LinearLayout llParticipants;
    /**
     * Shows the meeting number from the "ulink_meeting_number" extra, set once in
     * setConferenceInfo.
     */
    @BindView(R.id.tv_meeting_id)
    TextView tvMeetingId;
    /**
     * Shows the plain meeting password, or a "no password" string when it is empty; updatePassword
     * refreshes it whenever the conference info changes.
     */
    @BindView(R.id.tv_meeting_password)
    TextView tvMeetingPassword;
    /**
     * Recording hint whose visibility meetingChanged sets from confInfo.isRecording().
     */
    @BindView(R.id.tv_recording_tips)
    TextView tvRecordingTips;


    /**
     * Log tag field; most log calls in this class repeat the same literal instead of reading it.
     */
    private final String TAG = "ConferenceActivity";
    /**
     * Created on the first onConnected and reused after rejoins; many paths null-check it because
     * server callbacks can arrive before the first join completes.
     */
    private VideoFragment videoFragment;

    /**
     * Built lazily by switchSettingsPanel; meetingChanged pushes host and password changes into it
     * while it exists.
     */
    private SettingsFragment settingsFragment;
    // 参会人员fragment
    private ParticipantsFragment participantsFragment;
    private StatsFragment statsFragment;
    /**
     * Added once to its own container in initial; the null check keeps a second permission grant
     * from adding it twice.
     */
    private AudioSwitchFragment audioSwitchFragment;
    // 会议聊天fragment
    private ChatFragment chatFragment;
    /**
     * Remote (large by default) renderer handed over by VideoFragment through onRenderer and
     * released in onDestroy.
     */
    private SurfaceViewRenderer remoteRenderer;
    /**
     * Local preview renderer from onRenderer. hideLocalRenderer and the chat panel's blank-area
     * hit test read its visibility, position and size.
     */
    private SurfaceViewRenderer localRenderer;

    /**
     * owt ConferenceClient for this call, with this activity registered as its observer.
     * initClient swaps it for a new one on rejoin, and onDestroy removes the observer.
     */
    private ConferenceClient client;
    /**
     * Room snapshot from the last join or from the adopted client. The REST helpers read its id()
     * for room URLs, so they assume a join has completed.
     */
    private ConferenceInfo conferenceInfo;
    /**
     * Camera and microphone stream rebuilt on every publish or rePublish; stopPublication disposes
     * it when the publication ends.
     */
    private LocalStream localStream;
    /**
     * Current camera publication. Its id is the stream id that removeMediaFromMix patches, and the
     * mute paths act only when it is non-null.
     */
    private Publication publication;
    /**
     * Camera capturer created at 360x640, 15 fps on each publish; releaseCamera stops and restarts
     * it when video is muted or unmuted.
     */
    private OwtVideoCapturer capturer;

    /**
     * Stream that wraps the screen capturer for the screen-share publication.
     */
    private LocalStream localScreenStream;

    /**
     * Non-null while this device shares its screen; the more menu label,
     * changeMeetingBackgroundStatus and unpublishScreen read it to tell whether a share is
     * running.
     */
    Publication screenPublication;
    /**
     * Background pool for capturer creation, publishing, subscribing, blocking rename requests and
     * the leave countdown. onDestroy calls shutdownNow, and subscribeMixedStream checks isShutdown
     * before it submits work.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(6);
    /**
     * Non-null while screen capture runs. publishScreen returns early in that case, and a failed
     * publish or unpublishScreen clears it.
     */
    private OwtScreenCapturerAndroid screenCapturer;
    /**
     * Subscription to the "common" mixed stream; statistics, the decode watchdog and
     * onRendererExchange all act on it.
     */
    private Subscription subscription;
    /**
     * Subscription to another participant's screen-share stream, stopped when that stream ends or
     * on release.
     */
    private Subscription screenSubscription;
    /**
     * Subscription capabilities of the mixed stream, refreshed by its onUpdated callback and used
     * by onRendererExchange to pick options for a small or large view.
     */
    private SubscriptionCapabilities.VideoSubscriptionCapabilities mixVideoSubCap;
    /**
     * Same as mixVideoSubCap but for the subscribed screen-share stream.
     */
    private SubscriptionCapabilities.VideoSubscriptionCapabilities sharingVideoSubCap;


    // 麦克风静音状态
    private boolean audioMute = false;
    // 摄像头关闭状态
    private boolean videoMute = false;

    /**
     * Set true once onConnected runs. The media commands in onMessageReceived and the footer
     * buttons do nothing until it is set.
     */
    private boolean connected = false;
    // 有没有媒体
    private boolean noMedia = false;
    /**
     * Whether header and footer are visible; switchHeadFooter inverts it and hideHeadFooter sets
     * it directly.
     */
    private boolean isHeaderFooterShow = true;
    // 入会相关数据
    private CallMessage callMessage;


    /**
     * Set from the more menu. While true, hideLocalRenderer keeps the local preview detached
     * whatever hide value it receives.
     */
    private boolean hidePreview = false;

    // 会议时长计时
    Chronometer chroTime;

    /**
     * True when this user's UUID is in the conference hand list; updateHands recomputes it from
     * each conference info change.
     */
    private boolean handsUp = false;
    // 全员静音状态
    private boolean inPreachMode = false;
    /**
     * True when the conference host UUID equals myUUID, as computed in updateHost. It changes
     * which menu items show, disables preach mode for this user and makes allowChangeMedia ignore
     * non-system commands.
     */
    private boolean imHost = false;


    /**
     * Terminal name read from preferences; it is compared with the host and hand lists and sent as
     * "uuid" in the join user info.
     */
    private String myUUID;
    /**
     * Name sent in the join body and drawn as the watermark text. A successful rename or a
     * "changeName" message for self replaces it.
     */
    String myDisplayName;
    // 会议号
    private String confId;
    // 设备IP
    private String deviceIP;
    /**
     * Popup of join notices, created the first time a participant joins while this user is the
     * host.
     */
    private PopupMessageView popupMessageView;
    /**
     * Banner currently shown by showConferenceMessage; removeConferenceMessage and
     * removeScreenSharingPauseMessage remove this view.
     */
    private TextView tvMessage;

    /**
     * Created and registered once in registerLeaveConfReceiver; the null check avoids registering
     * twice.
     */
    private ScreenOffReceiver screenOffReceiver;

    /**
     * Receives the internal "LeaveConf", "StopScreenSharing", "AudioMute" and
     * "onConfigurationChanged" broadcasts.
     */
    private ConfControllReceiver confControllReceiver;


    // 是否开启用户名水印
    private boolean enableUsernameWatermark;
    // 获取服务器配置水印信息
    private boolean needVideoWatermark;
    /**
     * True while the mixed stream reports this device's publication as the active audio input.
     * yuvDataHandler passes it to setDrawRect on each watermark frame.
     */
    private boolean inputActive = false;
    // 网络是否改变
    private boolean networkChanged = false;
    /**
     * Set inside the countdown task so that a later countDownLeave call does not schedule another
     * delayed finish.
     */
    private boolean hasStartCountDownLeave = false;
    /**
     * Base URL of the EMCU REST API, taken from the call message. It can change when a "joinconf"
     * call message arrives with new server details.
     */
    private String emcuUrl;
    // 会议相关信息
    private ConfInfo confInfo = new ConfInfo();
    /**
     * Ids of participants reported offline at the last join. The list is rebuilt on each join.
     */
    //断开真实终端链路的Id集合
    private final List<String> disconnectedParticipants = new ArrayList<>();
    /**
     * Notification helper created on the first lock-screen notification; onDestroy clears
     * notification 2 through it.
     */
    private NotifyUtil notifyUtil;
    /**
     * Buffer of live chat messages kept until the chat panel exists; switchMessagePanel hands it
     * to ChatFragment as the initial history.
     */
    private FixSizeLinkedList<LiveMessage> messageList;

    /**
     * The mixed stream whose view is "common"; it is subscribed, its video is turned off in onStop
     * and back on in onRestart, and release clears it.
     */
    private RemoteStream stream2Sub;
    /**
     * Another participant's screen-share stream that is being shown. While it is non-null the big
     * view belongs to the share, so the local preview paths only hand the stream to VideoFragment
     * instead of attaching it.
     */
    private RemoteStream stream2Screen;
    /**
     * Mixed stream with view "sipscreen". SIP slide streams are subscribed through it, and when it
     * is still null subscribeScreenStream falls back to the slide stream itself.
     */
    private RemoteMixedStream screenMixStream;
    /**
     * Watermark mixer built by initHandler when the username watermark is on; it draws the name
     * text and a mic-off icon layer over camera frames.
     */
    private VideoMixer videoMixer;
    /**
     * The "more" menu, built once and refreshed on each showMoreDialog.
     */
    private BottomDialog moreDialog;
    /**
     * Set by onTerminalReset. onServerDisconnected then finishes instead of querying status, and
     * onEcmConnectionState stops showing the reconnect overlay.
     */
    private boolean terminalReset;
    // 断网重连
    private boolean reconnecting;
    /**
     * Set when the server moves this user to the waiting room. onDestroy then keeps the shared
     * meeting client and ECM subscription alive for the next screen.
     */
    private boolean waiting;
    // 界面是否在前台
    boolean isActivityForeground;
    /**
     * framesDecoded value from the previous watchdog sample; handleDecodeFramesZero compares each
     * new sample against it.
     */
    long lastFramesDecoded;

    /**
     * Rejoin prompt built once by showReJoinDialog; it cannot be cancelled, so the user must
     * rejoin or leave.
     */
    private NormalDialog reJoinDialog;
    /**
     * Leave confirmation; showLeaveDialog toggles it and onDestroy dismisses it.
     */
    private NormalDialog leaveDialog;
    /**
     * Name prompt from showUserNameDialog. onCallMessage checks whether it is showing to know that
     * no join has happened yet.
     */
    private NormalDialog nameInputDialog;
    /**
     * Rename dialog built once and reused by showRenameDialog.
     */
    private NormalDialog renameDialog;
    /**
     * Input view of the first rename dialog layout; it is kept so that later shows can prefill the
     * current name.
     */
    private EditText renameNameInput;
    // Virtual background.
    private HumanSegVideoProcessor mVideoProcessor;

    /**
     * Statistics timer, non-null while the statistics overlay is open.
     */
    private Timer statsTimer;
    private Timer statsAnalysisTimer;
    /**
     * Watchdog that resubscribes the mixed stream when decoding stalls, started after each
     * mixed-stream subscription.
     */
    private Timer peerconnectionErrorCheckTimer;
    /**
     * Timer for the end-of-meeting warnings; it cancels itself outside the 1 to 15 minute window.
     */
    private Timer toastTimer;

    /**
     * Both permissions must be granted before initial() runs.
     */
    private final String[] perms = {"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};
    /**
     * Minutes left at which startMeetingEndToastTimer shows the "meeting will end" toast.
     */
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
    /**
     * Handler created during field initialisation, so it is bound to the main looper; it schedules
     * the automatic removal of banners, and showCustomConferenceMessage clears it.
     */
    private final Handler messageHandler = new Handler();


    /**
     * Keeps the screen on for the whole call, sizes the video area to the full screen, and hides
     * header and footer when the soft keyboard opens so the input area stays visible.
     */
    @Override
    public void initView() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        updateVideoLayoutSize();
        SoftKeyBoardListener.setListener(this,
                new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
                    @Override
                    public void keyBoardShow(int height) {
                        hideHeadFooter(true);
                    }

                    @Override
                    public void keyBoardHide() {
                    }
                });
    }

    /**
     * Marks the screen as foreground, which muteMedia reads to decide whether to refresh the lock
     * notification, and reapplies the immersive bar with the header as title bar.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isActivityForeground = true;
        ImmersionBar.with(this)
                .statusBarDarkFont(false)
                .titleBar(llConferenceHeader)
                .keyboardEnable(true)
                .init();
    }

    /**
     * Reads the call message, server address and credentials and the initial media state from the
     * intent, then asks for a display name or goes straight to the permission check. The join
     * itself starts only after permissions are granted, through initial().
     */
    @Override
    public void initData() {


        // The segmentation processor is passed to each LocalStream for virtual backgrounds and
        // stopped in onDestroy.
        mVideoProcessor = new HumanSegVideoProcessor();
        // Chronometer that is never added to a layout; only its base time is read, for the
        // background status model and the floating window.
        chroTime = new Chronometer(this);

        // confInfo keeps its empty default when no call message is present, so later reads of
        // confInfo stay non-null.
        if (getIntent().getParcelableExtra("message") != null) {
            callMessage = getIntent().getParcelableExtra("message");
            confInfo = callMessage.getConfInfo();
            if (callMessage.getEmcu() != null) {
                emcuUrl = callMessage.getEmcu().getDomain();
                // Builds the Basic auth header used by every EMCU REST call before any of them
                // runs.
                updateEmcuAuth(callMessage.getEmcu().getUserId(), callMessage.getEmcu().getPassword());
            }

        }
        // Without an EMCU address no room lookup or token request can be made, so returning here
        // skips name entry, permissions and joining.
        if (TextUtils.isEmpty(emcuUrl)) {
            ToastUtil.toast(this, "获取到服务器地址为空");
            return;
        }


        // Holds up to 200 chat messages received before the chat panel is opened.
        messageList = new FixSizeLinkedList<>(200);

        myUUID = SpfUtils.getString("sp_ecm_terminal_name", "");
        myDisplayName = getIntent().getStringExtra("ulink_name");
        confId = getIntent().getStringExtra("ulink_confid");


        enableUsernameWatermark = SpfUtils.getBoolean("sp_enable_username_watermark", false);
        // The intent extras mean "on by default", so the mute flags are their inverse; for example
        // sp_audio_default=false gives audioMute=true and the mic starts muted.
        audioMute = !getIntent().getBooleanExtra("sp_audio_default", false);
        videoMute = !getIntent().getBooleanExtra("sp_video_default", false);

        if (confInfo != null) {
            // A forced receive-side mute from the server keeps the mic muted even when the user
            // asked for audio on.
            audioMute = confInfo.isVmsForceRxAudioMute() || audioMute;
            // In the "preach" scene the publish callbacks mute both tracks and the footer blocks
            // media toggles for non-hosts.
            inPreachMode = "preach".equals(confInfo.getScene());
            //如果被强制禁言 给以提示
            if (confInfo.isVmsForceRxAudioMute()) {
                ToastUtil.toast(ConferenceActivity.this, confInfo.getVmsForceRxAudioMuteMsg());
            }
        }
        // Fills the meeting number and password views and stores both the hashed and the plain
        // password back into the intent.
        setConferenceInfo();

        // An empty name extra means the user still has to type a name; the permission check then
        // runs from the dialog's confirm handler.
        if (TextUtils.isEmpty(getIntent().getStringExtra("ulink_name"))) {
            showUserNameDialog();
        } else {
            //申请音视频权限
            requestVideoAndAudioPermission();
        }

    }


    /**
     * Shows a non-cancellable name prompt whose hint, read from preferences, also serves as its
     * title when non-empty. Confirm validates the name on the server and then continues to the
     * permission check; cancel closes the whole screen.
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
                    // The server decides validity: only result code 0 accepts the name, any other
                    // code shows the server's message and keeps the dialog open.
                    checkUserNameValid(inputName, new ActionCallback<Result<String>>() {
                        @Override
                        public void onSuccess(Result<String> result) {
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
     * Posts the nickname to the VMS check endpoint and forwards the parsed Result to the caller. A
     * transport failure becomes an OwtError with the same code and message, and a loading dialog
     * tagged "checkNickName" covers the request.
     */
    private void checkUserNameValid(String input, ActionCallback<Result<String>> callback) {
        JSONObject para = new JSONObject();
        try {
            // JSONObject.put only throws for invalid values such as NaN, so the body here always
            // gets the name.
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

    /**
     * Inflates a fresh layout on every call, but the dialog is created only the first time, so
     * renameNameInput and the dialog content come from the first inflation. Confirm validates the
     * name, then changeName applies it for this participant.
     */
    private void showRenameDialog() {
        View dialogLayout = LayoutInflater.from(this).inflate(R.layout.layout_rename, null);
        if (renameNameInput == null) {
            renameNameInput = dialogLayout.findViewById(R.id.et_name);
        }
        // Prefills the current name each time the dialog opens.
        renameNameInput.setText(myDisplayName);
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
                                    // Renames this participant, using the id from the latest
                                    // conference snapshot.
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
        // Work moves to the executor because changeUserId and changeLabel make blocking requests;
        // the loading dialog is stopped from the UI thread on every exit path.
        executor.execute(() -> {
            String userId = null;
            // For another participant the user JSON comes from the conference participant list;
            // for self it comes from conferenceInfo.self().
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
            // Without a user JSON there is nothing to patch, so the request ends quietly.
            if (TextUtils.isEmpty(userId)) {
                runOnUiThread(LoadingProgressDialog::stopLoading);
                return;
            }
            String roomId = conferenceInfo.id();
            String commonStreamId = "";
            String displayStreamId = "";

            // Finds two ids: the "common" mixed stream, whose labels hold the name plates, and
            // this participant's own non-screen stream, which is the label key. If several streams
            // match, the last one visited wins.
            for (RemoteStream remoteStream : conferenceInfo.getRemoteStreams()) {
                if (remoteStream instanceof RemoteMixedStream && "common".equals(((RemoteMixedStream) remoteStream).view)) {
                    commonStreamId = remoteStream.id();
                    continue;
                }

                if (TextUtils.equals(remoteStream.origin(), participantId) && !isScreenSharingStream(remoteStream)) {
                    displayStreamId = remoteStream.id();
                }
            }
            try {
                // The stored user value is a JSON string, so the name is replaced inside it; for
                // example {"name":"A","uuid":"x"} becomes {"name":"B","uuid":"x"} and is sent back
                // whole.
                boolean userChangeSuccess = changeUserId(roomId, participantId, new JSONObject(userId).put("name", displayName).toString());
                if (!userChangeSuccess) {
                    ToastUtil.toast(ConferenceActivity.this, "修改名称失败");
                    return;
                }
                // Runs only after the user record changed, so a failed label update leaves the new
                // name stored with the old name plate.
                boolean labelChangeSuccess = changeLabel(roomId, commonStreamId, displayStreamId, displayName);

                if (!labelChangeSuccess) {
                    ToastUtil.toast(ConferenceActivity.this, "修改名牌失败");
                    return;
                }
                // Other clients update their lists from the "changeName" message that
                // onMessageReceived handles.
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
     * Sends a JSON Patch "replace" on /user for one participant of the room. It returns true only
     * for a 2xx reply whose body is JSON; a missing body or a JSON build error returns false.
     */
    private boolean changeUserId(String roomId, String participantId, String user) throws IOException {
        JSONArray data = new JSONArray();
        try {
            data.put(new JSONObject().put("op", "replace").put("path", "/user").put("value", user));
        } catch (JSONException e) {
            return false;
        }
        // request() with no callback blocks and returns the OkHttp Response, which is why callers
        // run this on the executor.
        Response response = AsyncHttpUtil.patchJson().url(emcuUrl + "/rooms/" + roomId + "/participants/" + participantId).tag("changeName")
                .mainThread(true).addHeaderParam("Authorization", Config.EMCU_TOKEN).reqObj(data).build().request();
        if (response.body() == null) {
            return false;
        }
        String message = response.body().string();
        LogUtil.d(TAG, "message: " + message);
        // A 2xx reply that is not JSON, such as plain text, is also treated as a failure.
        if (!response.isSuccessful() || !JsonUtils.isJSON(message)) {
            ToastUtil.toast(this, "修改失败：" + message);
            return false;
        }
        return true;
    }

    /**
     * Patches the "common" mixed stream with a setStreamLabel operation that keys the label by the
     * participant's stream id. The success rules are the same as in changeUserId.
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
     * Sends a "changeName" event carrying the id and the new name with no specific recipient, and
     * shows a toast for the outcome of the send.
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
    /**
     * Stops ECM conference events for this meeting; onDestroy calls it when the meeting is not the
     * user's own bound meeting.
     */
    private void cancelConfSubscribe(String confId) {
        EcmClient.instance().removeConfSubscribe(confId);
    }

    /**
     * Replaces the global EMCU token only when both parts are present; otherwise the previous
     * token stays. For example user "u" with a decrypted password "p" gives "Basic " plus the
     * Base64 of "u:p".
     */
    private void updateEmcuAuth(String name, String password) {
        LogUtil.d(TAG, "name=" + name);
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(password)) {
            Config.EMCU_TOKEN = "Basic " + Base64Util.encode((name + ":" + CryptoUtil.decrypt(password)).getBytes());
        }
    }

    /**
     * The password extra holds the plain value here; updatePassword then overwrites the same extra
     * with its MD5 and keeps the plain text under the "_unencrypt" key.
     */
    private void setConferenceInfo() {
        String meetingNumber = getIntent().getStringExtra("ulink_meeting_number");
        String meetingPwd = getIntent().getStringExtra("ulink_meeting_passowrd");
        tvMeetingId.setText(meetingNumber);
        updatePassword(meetingPwd);
    }

    /**
     * Consent intent from the screen-capture request; startScreenSharingOverlayServiceAndPublish
     * nulls it after use, so the next share asks for consent again.
     */
    private Intent projectionIntent;


    /**
     * Builds a fresh MCU client with the current VMS and EMCU settings and makes its owt client
     * the observed one. An earlier client first stops reconnecting and drops this observer, so its
     * callbacks no longer reach this screen.
     */
    private void initClient() {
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


    /**
     * Registers both receivers at most once. The control receiver is not exported, and its
     * onReceive also checks the "packageName" extra.
     */
    private void registerLeaveConfReceiver() {
        if (confControllReceiver == null) {
            confControllReceiver = new ConfControllReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("LeaveConf");
            intentFilter.addAction("StopScreenSharing");
            intentFilter.addAction("AudioMute");
            intentFilter.addAction("onConfigurationChanged");

            registerReceiver(confControllReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        if (screenOffReceiver == null) {
            screenOffReceiver = new ScreenOffReceiver();
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            // Registered without an export flag because ACTION_SCREEN_OFF is a system broadcast.
            registerReceiver(screenOffReceiver, intentFilter);
        }
    }

    /**
     * Called once from onDestroy; the fields are not cleared afterwards.
     */
    private void unregisterLeaveConfReceiver() {
        if (confControllReceiver != null) {
            unregisterReceiver(confControllReceiver);
        }
        if (screenOffReceiver != null) {
            unregisterReceiver(screenOffReceiver);
        }
    }

    /**
     * Looks up the conference on the VMS server to learn the device IP and the watermark setting,
     * then joins whatever the outcome. A lookup failure still joins, with deviceIP unchanged.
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
                joinConference(reConnect);
            }

            @Override
            public void onSuccess(Result<ConfInfo> responseInfo)
            {

                // Only a zero code with data present updates deviceIP and the watermark flag; any
                // other reply still joins. They are set before joining because the join body reads
                // deviceIP.
                if (responseInfo.getCode() == 0 && responseInfo.getData() != null)
                {
                    deviceIP = responseInfo.getData().getRemoteIp();
                    String parametersConfig = responseInfo.getData().getParametersConfig();
                    try
                    {
                        // Missing or unparsable parametersConfig leaves needVideoWatermark at its
                        // previous value; optBoolean gives false when the key is absent.
                        JSONObject object = new JSONObject(parametersConfig);
                        needVideoWatermark = object.optBoolean("videoWatermark");
                    }
                    catch (JSONException e)
                    {
                        // 配置解析失败时忽略水印配置
                    }
                    joinConference(reConnect);
                }
                else
                {
                    joinConference(reConnect);
                }
            }
        });
    }

    /**
     * Resolves the room id from the meeting number on the EMCU server, builds the join body and
     * asks for a token. Both the number and the MD5 password come from intent extras.
     */
    private void joinConference(boolean reConnect)
    {
        // 获取会议房间号码
        String joinRoomNumber = getIntent().getStringExtra("ulink_meeting_number");
        // 获取会议密码
        String password = getIntent().getStringExtra("ulink_meeting_passowrd");
        // The room is looked up by name, with the meeting number used as the name.
        AsyncHttpUtil.get().url(emcuUrl + "/rooms/name:" + joinRoomNumber).addHeaderParam("Authorization", Config.EMCU_TOKEN).mainThread(true).responseClazz(room.class).responseInterceptor(new GsonResponseInterceptor<>()).build().request(new JsonRequestCallable<room>()
        {
            @Override
            public void onFailed(int errorCode, String errorMsg)
            {
                ToastUtil.toast(ConferenceActivity.this, errorMsg);
                // A network error offers a rejoin dialog. Any other error closes the screen.
                if (errorCode == ResponseHandler.ERROR_NETWORK)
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

                // An empty cloud room id is sent when the call message or its conference info is
                // missing.
                String cloudRoomId = callMessage != null && callMessage.getConfInfo() != null ? callMessage.getConfInfo().getCloudRoomId() : "";

                try
                {
                    joinBody.put("role", "presenter");//join meeting with presenter role
                    joinBody.put("room", responseInfo.get_id());//meeting id
                    preference.put("isp", SpfUtils.getString("isp_name", ""));
                    // Region is a fixed value, while the ISP name comes from preferences.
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
                    // "user" is a JSON string nested inside the body; changeName and the "update
                    // participant" handler later parse it back as JSON.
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
     * Removes earlier sessions of this same device that the server still lists, such as those left
     * by a crash. A participant whose raw user JSON contains this device id and is not self is
     * removed from the room, with no ECM message.
     */
    private void cleanUpDead(ConferenceInfo conferenceInfo, String deviceID)
    {
        final List<Participant> participants = conferenceInfo.getParticipants();
        final Participant self = conferenceInfo.self();
        for (Participant participant : participants)
        {
            // A plain substring test on the user JSON string, which carries "deviceId" from
            // joinConference.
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
     * Posts the join body to the EMCU token endpoint with 30-second timeouts and passes the raw
     * response text to joinInternal as the token. A failure shows the error and closes the screen.
     */
    private void createToken(JSONObject createTokenBody, boolean reConnect)
    {
        AsyncHttpUtil.postJson().url(emcuUrl + "/tokens")
                .connectTimeout(30000).writeTimeout(30000).readTimeout(30000)
                .addHeaderParam("Authorization", Config.EMCU_TOKEN)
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
     * Joins with the token, records self and every participant in the shared MCU client, removes
     * stale sessions of this device, then hands over to onConnected on a first join or to publish
     * and subscribe on a rejoin. Any join failure ends the screen, with a toast only on a first
     * join.
     */
    private void joinInternal(String token, boolean reConnect)
    {

        client.join(token, new ActionCallback<ConferenceInfo>()
        {
            @Override
            public void onSuccess(final ConferenceInfo result)
            {
                LogUtil.d("ConferenceActivity", "join meeting successs!");
                MCUClient mCUClient = (MCUClient) MeetingClientManager.getClient();
                // The shared client is updated before the isDestroyed check, so its state is
                // current even if this screen is gone.
                mCUClient.setConnected(true);

                mCUClient.setInternalConferenceInfo(result);

                ParticipantInfo myInfo = ParticipantInfo.wrapParticipant(result.self());
                myInfo.setSelf(true);

                mCUClient.setMyInfo(myInfo);//wrap my info
                mCUClient.addParticipant(myInfo);
                for (Participant participant : result.getParticipants())
                {
                    ParticipantInfo info = ParticipantInfo.wrapParticipant(participant);
                    // The host is found by comparing the conference's host mail with each
                    // participant's terminal name.
                    if (TextUtils.equals(confInfo.getHostMail(), info.getTerminalName()))
                    {
                        info.setHost(true);
                    }
                    mCUClient.addParticipant(info);
                }

                // 清除异常参与者
                cleanUpDead(result, DeviceUtil.generateUniqueDeviceId(ConferenceActivity.this));

                // Reconnect flags are cleared only here, after a successful join.
                conferenceInfo = result;
                reconnecting = false;
                networkChanged = false;
                // The screen can be destroyed while the join is pending; touching views or
                // fragments then would fail.
                if (isDestroyed())
                {
                    return;
                }

                hideReJoinDialog();
                showConferenceReconnect(false);
                joinConfSuccess();
                // Subscribes to ECM conference events unless the meeting is the user's own bound
                // meeting, the same condition onDestroy uses to unsubscribe.
                if (!UserUtil.isMyBindingMeeting(confInfo))
                {
                    EcmClient.instance().addConfSubscribe(confId);
                }

                // 重连时重新推流并订阅混合流，首次入会时开始计时
                runOnUiThread(() ->
                {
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
                for (Participant participant : conferenceInfo.getParticipants())
                {
                    LogUtil.d("ConferenceActivity", "onConnected->participant: " + participant.userId);
                    // Seeds the offline list that getParticipants uses to flag participants as
                    // offline; "participant-online" messages keep it current afterwards.
                    if (!participant.online)
                    {
                        disconnectedParticipants.add(participant.id);
                    }
                    // Observers are attached to the new participant objects of this join; removing
                    // a leaver from the panels depends on them.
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
                    if (!reConnect)
                    {
                        // Known errors are matched by their English text and shown in the current
                        // language; anything else is shown raw after a generic prefix.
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
        // Lets EcmClient know the conference join has completed.
        EcmClient.instance().notifyJoinConfSuccess();
    }

    private void leaveConf()
    {
        // Lets EcmClient know this screen left the conference; onDestroy calls it unless the user
        // moved to the waiting room.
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
            // Allows one share at a time: a stream from either share kind, from any participant
            // including this one, blocks a new share.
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

        // The first share needs system consent; when a consent intent is already stored, it goes
        // straight to the overlay permission step.
        if (projectionIntent == null)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                if (projectionManager != null)
                {
                    Intent screenCaptureIntent = projectionManager.createScreenCaptureIntent();
                    PackageManager packageManager = getPackageManager();
                    // With no activity able to handle the consent request, sharing cannot start,
                    // so the denied message is shown.
                    ResolveInfo info = packageManager.resolveActivity(screenCaptureIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    if (info == null)
                    {
                        ToastUtil.toast(this, getString(R.string.sharing_permission_denied));
                    }
                    else
                    {
                        // 请求码1：投屏采集授权
                        startActivityForResult(screenCaptureIntent, SCREEN_RECORD);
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
        // Posted non-sticky so a foreground floating window switches back to the meeting state;
        // changeMeetingBackgroundStatus posts the sticky copy.
        EventBus.getDefault().post(new MeetingBackgroundModel("会议中", chroTime.getBase(), !isActivityForeground, false, VideoChatType.ULINK_MCU_CONF));
        if (screenPublication != null)
        {
            // Sent while the publication id is still known, since the next block clears
            // screenPublication.
            updateBfcpDualStream(false, screenPublication.id());
        }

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
            screenCapturer = null;
        }
    }

    /*publish local stream 发布本地视频流*/
    private void publish()
    {
        // Creates a new camera capturer and local stream on the executor and publishes them as
        // H264 with a bitrate cap of 512. On success the current mute, onlooker and preach flags
        // decide which tracks are muted and which join the mixed view.
        LogUtil.d("ConferenceActivity", "publish");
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

                // Each track is handled separately; for example with audio on and video off, video
                // is muted and removed from the mix while audio is added.
                if (videoMute || noMedia || inPreachMode)
                {
                    publication.mute(MediaConstraints.TrackKind.VIDEO, null);
                    removeMediaFromMix(MediaConstraints.TrackKind.VIDEO, true);
                }
                else
                {
                    removeMediaFromMix(MediaConstraints.TrackKind.VIDEO, false);
                }
                if (audioMute || noMedia || inPreachMode)
                {
                    publication.mute(MediaConstraints.TrackKind.AUDIO, null);
                    removeMediaFromMix(MediaConstraints.TrackKind.AUDIO, true);
                }
                else
                {
                    removeMediaFromMix(MediaConstraints.TrackKind.AUDIO, false);
                }
                // isTemp is true, so the camera and mic flags stay as they are; the onlooker call
                // still sets noMedia to inPreachMode || noMedia.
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
                // Resets the buttons after a failed publish. With noMedia false, enable is true:
                // the buttons show the off state and the onlooker call sets noMedia to true.
                updateMediaUI(llOnlooker, !noMedia, true, true);
                updateMediaUI(llCamSwitch, !noMedia, true, true);
                updateMediaUI(llMicSwitch, !noMedia, true, true);
            }
        };
        // Capturer creation and publishing run off the main thread; the callbacks above then use
        // updateMediaUI, which hops back to the UI.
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

    /**
     * Same flow as publish, but the mute decisions read only videoMute and audioMute, not noMedia
     * or inPreachMode. onMessageReceived uses it when a host or system unmute arrives before
     * anything is published.
     */
    private void rePublish() {
        LogUtil.d("ConferenceActivity", "rePublish");
        VideoEncodingParameters videoEncodingParameters1 = new VideoEncodingParameters(
                new VideoCodecParameters(MediaCodecs.VideoCodec.H264), 512);
        PublishOptions publishOptions = PublishOptions.builder().addVideoParameter(videoEncodingParameters1).build();

        ActionCallback<Publication> ac = new ActionCallback<Publication>() {
            @Override
            public void onSuccess(final Publication publication) {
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
            if (stream2Screen == null) {
                videoFragment.attachVideo(localStream, localRenderer, videoMute);
            } else {
                videoFragment.setLocalStream(localStream);
            }
            client.publish(localStream, publishOptions, ac);
        });
    }

    /**
     * Turns the user into an onlooker: swaps back from a local big view, hides the preview, stops
     * the publication and the camera, and shows every media button as off. isTemp keeps the camera
     * and mic flags, while noMedia becomes true.
     */
    private void unpublish() {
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

    /**
     * Relays a room message through the owt client; a null recipient addresses no single
     * participant. Without a client the callback, if any, fails with code 500.
     */
    public void sendMessage(String toParticipantId, String message, ActionCallback<Void> callback) {
        if (client != null) {
            client.send(toParticipantId, message, callback);
        } else if (callback != null) {
            callback.onFailure(new OwtError(500, "内部错误"));
        }
    }

    /**
     * Sends "allMute" or "allUnMute" with empty data; receivers apply it through onMessageReceived
     * and allowChangeMedia. No delivery callback is passed.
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


    /**
     * A null id mutes or unmutes everybody: app clients get a message and SIP streams are patched
     * over REST. For one participant, a SIP endpoint is patched on its stream and any other client
     * gets a message.
     */
    public void muteParticipant(boolean mute, String participantId, boolean isSip) throws Exception {


        if (participantId == null) {// 静音全体
            sendMuteMessage(mute, null);
            muteSipParticipants(mute);
        } else {
            if (isSip) {
                // Uses the first stream whose origin is this participant, which can also be a
                // screen-share stream.
                List<RemoteStream> streams = client.info().getRemoteStreams();
                for (RemoteStream stream : streams) {
                    if (TextUtils.equals(participantId, stream.origin())) {  // 找到了对应的流
                        String streamId = stream.id();
                        muteParticipantInternal(mute, streamId);
                        break;
                    }
                }
            } else {
                sendMuteMessage(mute, participantId);
            }

        }
    }

    /**
     * Picks SIP endpoints by a stream origin that starts with "Sip" and patches each one, so a
     * room with three SIP endpoints makes three REST calls.
     */
    private void muteSipParticipants(boolean mute) throws Exception {


        List<RemoteStream> streams = client.info().getRemoteStreams();
        for (RemoteStream stream : streams) {
            if (stream.origin().startsWith("Sip")) {
                String streamId = stream.id();
                muteParticipantInternal(mute, streamId);
            }
        }
    }


    /**
     * Builds two patch operations for one stream: set the audio status, and add or remove its
     * audio in the "common" view. Muting gives
     * [{"op":"replace","path":"/media/audio/status","value":"inactive"},{"op":"removeaudio","path":"/info/inViews","value":"common"}].
     */
    private void muteParticipantInternal(boolean mute, String streamId) throws Exception {

        JSONArray array = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("op", "replace");
        // JSONObject.put returns the same object, so value is jsonObject itself and holds op, path
        // and value.
        JSONObject value = jsonObject.put("path", "/media/audio/status").put("value", mute ? "inactive" : "active");
        array.put(value);
        JSONObject jsonObject2 = new JSONObject();
        jsonObject2.put("op", mute ? "removeaudio" : "addaudio");
        JSONObject value3 = jsonObject2.put("path", "/info/inViews").put("value", "common");
        array.put(value3);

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

    /**
     * Removes a participant from the current room and, because both ids are passed, also sends the
     * ECM removal message.
     */
    public void removeParticipantInRoom(String participantId, String terminalName) {
        if (conferenceInfo != null) {
            removeParticipant(conferenceInfo.id(), participantId, this.confId, terminalName);
        }

    }

    /**
     * Deletes the participant over REST. The ECM message follows only when both the conference id
     * and terminal name are non-empty, so cleanUpDead, which passes null, removes without sending
     * it.
     */
    public void removeParticipant(String roomId, String participantId, String conferenceId, String terminalName) {
        AsyncHttpUtil.delete()
                .url(emcuUrl + "/rooms/" + roomId + "/participants/" + participantId)
                .addHeaderParam("Authorization", Config.EMCU_TOKEN)
                .mainThread(true)
                .build()
                .request(new StringRequestCallable() {
                    @Override
                    public void onSuccess(String json) {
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
        // "pt.del" is the key for a removal message carrying the removed terminal names; the text
        // is shown to the removed user.
        ConfMessage confMessage = new ConfMessage(confId, termianlList, "pt.del", "您已被主持人移出会议");
        EcmClient.instance().sendMessage("conf-message", JsonUtils.toJson(confMessage));
    }


    /**
     * Marks the call as connected and shows VideoFragment. Publishing and subscribing start only
     * after the fragment reports its renderers through onRenderer.
     */
    private void onConnected() {
        connected = true;
        if (videoFragment == null) {
            LogUtil.d("ConferenceActivity", "onConnected: 初始化videoFragment");
            videoFragment = new VideoFragment();
            Bundle bundle = new Bundle();
            // The slide watermark defaults to on when there is no conference info, while the main
            // watermark follows the server's videoWatermark flag.
            bundle.putBoolean("need_slide_watermark", confInfo == null || confInfo.isNeedWaterMark());
            bundle.putBoolean("need_main_watermark", needVideoWatermark);
            videoFragment.setArguments(bundle);
        }
        videoFragment.setBannerHeight(llConferenceHeader.getHeight());
        videoFragment.init(GlobalEgl.getEglBase());
        videoFragment.setListener(this);
        switchFragment(videoFragment, R.id.fl_fragment_container);
    }


    /**
     * YuvHandler callback from the capturer with the camera size. It builds the watermark mixer
     * only when the username watermark is enabled, stopping any previous mixer first.
     */
    @Override
    public void initHandler(VideoMixerWatcher videoMixerWatcher, int cameraWidth, int cameraHeght) {
        if (!enableUsernameWatermark) {
            return;
        }
        if (videoMixer != null) {
            videoMixer.stop();
        }

        // The mixer runs at 30 fps regardless of the 15 fps capture setting.
        videoMixer = new VideoMixer(cameraWidth, cameraHeght, 30, videoMixerWatcher);
        videoMixer.loadFont(getAssets(), "FangZhengHeiTiJianTi-1.ttf");
        VideoText videoText = new VideoText("mainText", 25, 20, 40, 255, 255, 255, myDisplayName);// 主会场文本水印 为当前的username
        videoMixer.addText(videoText);
        // Reads the mic button's selected state, which means muted, so the mute icon matches the
        // footer when the mixer starts.
        videoMixer.updateLayer(llMicSwitch.getChildAt(0).isSelected() ? ImageUtil.getBitmap(this, R.drawable.ic_audio_off_small) : null, true);

        // 主窗口
        VideoInput videoInput = new VideoInput("main", 1);// 会议音视频图层
        videoInput.setPos(0, 0, 10000, 10000);// 完全铺满
        videoInput.setLayer(1); // 视频的层级
        videoMixer.addInput(videoInput);
        videoMixer.start();// 需要开启
    }

    /**
     * Combines the camera's mount orientation with the display rotation, mirrored for the back
     * camera. A back camera with orientation 90 and a display at 90 gives (90 + 270) % 360 = 0; a
     * front camera with 270 and a display at 0 gives 270.
     */
    private int getFrameOrientation(int front, int orientation) {
        int rotation = getDeviceOrientation(this);
        if (front == Camera.CameraInfo.CAMERA_FACING_BACK) {
            rotation = 360 - rotation;
        }
        return (orientation + rotation) % 360;
    }

    /**
     * Maps Surface rotation constants to degrees; any value not listed counts as 0.
     */
    private int getDeviceOrientation(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int orientation = 0;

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


    /**
     * Called with each camera frame. While the mixer runs, the frame is rotated, cropped to 16:9
     * or 9:16 from the top-left corner and handed to the mixer's "main" input. The returned array
     * is empty in both cases.
     */
    @Override
    public byte[] yuvDataHandler(Camera.CameraInfo cameraInfo, int width, int height, byte[] paramArrayOfByte) {
        // Dereferences videoMixer without a check, so initHandler must have built it before frames
        // arrive.
        VideoInput videoInput = videoMixer.getInput("main");
        if (videoMixer.isRuning() && videoInput != null) {
            videoInput.setRotation(getFrameOrientation(cameraInfo.facing, cameraInfo.orientation));
            // 按16:9裁剪采集的画面
            int cropWidth;
            int cropHeight;
            // The long side is kept and the short side becomes 9/16 of it; a 640x480 frame becomes
            // 640x360, and a 480x640 frame becomes 360x640.
            if (width > height) {
                cropHeight = width * 9 / 16;
                cropWidth = width;
            } else {
                cropWidth = height * 9 / 16;
                cropHeight = height;
            }
            videoMixer.updateSize(cropWidth, cropHeight);
            // A 4:2:0 YUV frame takes width*height*3/2 bytes; 360x640 needs 345600.
            byte[] outPutByte = new byte[cropWidth * cropHeight * 3 / 2];
            videoMixer.crop(paramArrayOfByte, width, height, outPutByte, cropWidth, cropHeight, 0, 0);
            videoInput.setData(cropWidth, cropHeight, outPutByte);
            videoInput.setDrawRect(inputActive);
        }

        return new byte[0];
    }

    /**
     * The capturer calls this to release the frame handler; it stops the mixer but keeps the
     * reference for a later initHandler.
     */
    @Override
    public void releaseHandler() {
        LogUtil.d("ConferenceActivity", "释放yuvHandler");
        if (videoMixer != null) {
            videoMixer.stop();
        }

    }

    /**
     * In the background, remote video is disabled and the renderers detached to save decoding and
     * drawing, and the background status is posted for the floating window.
     */
    @Override
    protected void onStop() {
        super.onStop();
        isActivityForeground = false;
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

    /**
     * Reverses onStop. If a reconnect was in progress, it replays the stored call message as
     * "joinconf" to rejoin; that assumes callMessage was set by initData.
     */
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
        if (reconnecting) {
            callMessage.setOperator("joinconf");
            onCallMessage(callMessage);
        }
    }

    /**
     * When the ECM link comes back during the call, it checks that the VMS server answers and then
     * places a new makecall, so the server can send a fresh "joinconf" call message with the
     * server details for the current network.
     */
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

    /**
     * A "joinconf" operator means the client must rejoin, possibly on another EMCU server. Other
     * operators are only logged.
     */
    @Override
    public void onCallMessage(CallMessage callMessage) {
        super.onCallMessage(callMessage);
        LogUtil.d("ConferenceActivity", "onCallMessage: " + JsonUtils.toJson(callMessage));
        if ("joinconf".equals(callMessage.getOperator())) {
            LogUtil.d("ConferenceActivity", "onCallMessage: isp发生改变，重新入会");
            if (callMessage.getEmcu() != null) {
                emcuUrl = callMessage.getEmcu().getDomain();
                updateEmcuAuth(callMessage.getEmcu().getUserId(), callMessage.getEmcu().getPassword());
            }

            // While the name prompt is still up no join has happened, so only the overlay is
            // hidden and the normal join path continues after the name is confirmed.
            if (nameInputDialog != null && nameInputDialog.isShowing()) {
                showConferenceReconnect(false);
            } else {
                // Order matters: the old panel goes first, initClient detaches the old client,
                // release stops the old media, and queryIpAndJoin(true) rejoins so joinInternal
                // publishes and subscribes again.
                resetParticipantFragment();
                initClient();
                release();
                queryIpAndJoin(true);
            }
        }
    }

    /**
     * Recording errors are shown only to the booking user or the host; a duration of zero or less
     * becomes 3 seconds, so 5 becomes 5000 ms.
     */
    @Override
    public void onConfMessage(ConfMessage confMessage) {
        super.onConfMessage(confMessage);
        if ("record.error".equalsIgnoreCase(confMessage.getMsgKey()) && (UserUtil.isMyBookingMeeting(confInfo) || imHost)) {
            showCustomConferenceMessage(confMessage.getMessage(), "", confMessage.getDurationInSeconds() <= 0 ? 3000L : (confMessage.getDurationInSeconds() * 1000L), confMessage.getMsgKey());
        }
    }

    /**
     * The terminal was reset elsewhere; leaving with terminalReset set makes the later server
     * disconnect finish the screen directly.
     */
    @Override
    public void onTerminalReset() {
        super.onTerminalReset();
        terminalReset = true;
        leaveRoom();
    }

    /**
     * Checks reachability with the VMS system-time endpoint; the response body is ignored.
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

    /**
     * Posts a sticky status so the floating window, even if it subscribes later, shows "in
     * meeting" or "sharing". The overlay service is started only when not sharing and overlays are
     * allowed.
     */
    private void changeMeetingBackgroundStatus() {
        if (screenPublication == null) {
            requestOverlayPermission();
            EventBus.getDefault().postSticky(new MeetingBackgroundModel("会议中", chroTime.getBase(), !isActivityForeground, false, VideoChatType.ULINK_MCU_CONF));
        } else {
            EventBus.getDefault().postSticky(new MeetingBackgroundModel("共享中", chroTime.getBase(), !isActivityForeground, true, VideoChatType.ULINK_MCU_CONF));
        }
    }

    /**
     * Stops camera, publication, screen share and both subscriptions, and forgets the remote
     * streams. The publication and localStream fields are not cleared here.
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

    /**
     * Routes a new stream: one from this app's own screen sharing is subscribed directly, a SIP
     * slide stream is subscribed through the "sipscreen" mix, and any other stream is only
     * observed. Nothing is done before a join.
     */
    @Override
    public void onStreamAdded(RemoteStream remoteStream) {
        LogUtil.d("ConferenceActivity", "onStreamAdded: " + JsonUtils.toJson(remoteStream));
        if (conferenceInfo != null && conferenceInfo.self() != null) {
            if (isUlinkScreenSharingStream(remoteStream)) { // uLink的屏幕共享流
                subscribeScreenStream(null, remoteStream);
            } else if (isSipScreenSharingStream(remoteStream)) {// Sip的屏幕共享流， 需要关联混流
                subscribeScreenStream(screenMixStream, remoteStream);
            } else {// 普通的流
                subscribeNormalStreamInternal(remoteStream);
            }
        }
    }

    /**
     * Does not subscribe media; it only forwards the stream's end and status changes to the
     * participants panel as audio and video flags.
     */
    private void subscribeNormalStreamInternal(RemoteStream remoteStream) {
        remoteStream.addObserver(new owt.base.RemoteStream.StreamObserver() {
            @Override
            public void onEnded() {
                LogUtil.d("streamobserver", remoteStream.id() + " onEnded");
                if (participantsFragment != null) {
                    ParticipantInfo p = new ParticipantInfo();
                    p.setId(remoteStream.origin());
                    p.setVideo(false);
                    p.setAudio(false);
                    participantsFragment.updateParticipantMediaStatus(p, MediaConstraints.TrackKind.AUDIO_AND_VIDEO);
                }
            }

            @Override
            public void onUpdated() {
                LogUtil.d("streamobserver", remoteStream.id() + " updated");
                if (participantsFragment != null) {
                    ParticipantInfo p = new ParticipantInfo();
                    p.setId(remoteStream.origin());
                    // Status strings other than "active" count as off.
                    p.setVideo("active".equals(remoteStream.videoStatus));
                    p.setAudio("active".equals(remoteStream.audioStatus));
                    participantsFragment.updateParticipantMediaStatus(p, MediaConstraints.TrackKind.AUDIO_AND_VIDEO);
                }
            }
        });
    }

    /**
     * True for both share kinds, so either one blocks a new local share and marks the sharer in
     * the participant list.
     */
    private boolean isScreenSharingStream(RemoteStream remoteStream) {
        return isUlinkScreenSharingStream(remoteStream) || isSipScreenSharingStream(remoteStream);
    }

    /**
     * A stream counts as a screen share when its video source is SCREEN_CAST or its attributes
     * carry type "screen-cast". A null stream gives false; a non-null stream must have source
     * info.
     */
    private boolean isUlinkScreenSharingStream(RemoteStream remoteStream) {
        if (remoteStream != null) {
            Stream.StreamSourceInfo streamSourceInfo = remoteStream.getStreamSourceInfo();
            if (streamSourceInfo.videoSourceInfo == Stream.StreamSourceInfo.VideoSourceInfo.SCREEN_CAST) {
                return true;
            }
            if (remoteStream.getAttributes() != null && "screen-cast".equals(remoteStream.getAttributes().get("type"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * SIP slides are recognised only by "slide" in the stream id.
     */
    private boolean isSipScreenSharingStream(RemoteStream remoteStream) {
        return remoteStream != null && remoteStream.id().contains("slide");
    }

    private void addMediaStreamObserver(RemoteStream remoteStream) {
        if (conferenceInfo.self() == null) {
            return;
        }
        if (!remoteStream.origin().equals(conferenceInfo.self().id)) {
            return;
        }
        remoteStream.addObserver(new owt.base.RemoteStream.StreamObserver() {
            @Override
            public void onEnded() {
                // Only republish when local video was supposed to be live
                if (videoMute || noMedia) {
                    return;
                }
                ToastUtil.toast(ConferenceActivity.this, "\u5a92\u4f53\u6d41\u79fb\u9664");
                runOnUiThread(() -> {
                    unpublish();
                    publish();
                });
            }

            @Override
            public void onUpdated() {}
        });
    }

    /**
     * Ignores "monitor" participants, adds others to the panels with all media flags off, and
     * keeps "sip" participants out of the chat list. Only the host gets a popup notice.
     */
    @Override
    public void onParticipantJoined(Participant participant) {
        if ("monitor".equals(participant.role)) {
            return;
        }
        participant.addObserver(new Participant.ParticipantObserver() {
            @Override
            public void onLeft() {
                ParticipantInfo info = ParticipantInfo.wrapParticipant(participant);
                if (participantsFragment != null) {
                    participantsFragment.removeParticipant(info.getId());
                }
                if (chatFragment != null) {
                    chatFragment.removeParticipantFromList(info.getId());
                }
            }
        });
        ParticipantInfo pInfo = ParticipantInfo.wrapParticipant(participant);
        pInfo.setVideo(false);
        pInfo.setAudio(false);
        pInfo.setSharing(false);
        if (participantsFragment != null) {
            participantsFragment.addParticipant(pInfo);
        }
        if ("sip".equals(participant.role)) {
            return;
        }
        if (chatFragment != null) {
            chatFragment.addParticipantToList(pInfo);
        }
        // Only the host is notified about joining participants
        if (TextUtils.equals(confInfo.getHostMail(), myUUID)) {
            if (popupMessageView == null) {
                // The popup sits below the header, with its height limited to 70% of the screen.
                popupMessageView = new PopupMessageView(ConferenceActivity.this).setLocation(llConferenceHeader, 50, 50, ViewGroup.LayoutParams.WRAP_CONTENT, (int) (DensityUtil.getScreenHeightPixels(ConferenceActivity.this) * 0.7));
            }
            PopupMessageType messageType;
            String messageData;
            // Waiting participants and joined participants get different popup types and texts.
            if (pInfo.isWaiting()) {
                messageType = PopupMessageType.WAITING_ROOM;
                messageData = String.format("%s\u8fdb\u5165\u4f1a\u8bae\u7b49\u5019\u5ba4", pInfo.getUserName());
            } else {
                messageType = PopupMessageType.JOINED_ROOM;
                messageData = String.format("%s\u52a0\u5165\u4e86\u4f1a\u8bae", pInfo.getUserName());
            }
            popupMessageView.popupMessage(new PopupMessage(messageType, messageData));
        }

    }

    /**
     * Messages are JSON objects with an "event" key; text that is not JSON is logged and dropped,
     * and an unknown event does nothing.
     */
    @Override
    public void onMessageReceived(String message, String from, String to) {
        LogUtil.d("ConferenceActivity", "onMessageReceived: msg: " + message + ", from: " + from + ", to=" + to);
        JSONObject jsonObject;
        String event;
        try {
            jsonObject = new JSONObject(message);
            event = jsonObject.optString("event");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        switch (event) {
            case "allMute":
                // Acts only when allowed and already publishing and connected; clickable false
                // locks the mic button in the muted state.
                if (allowChangeMedia(from) && localStream != null && publication != null && connected) {
                    updateMediaUI(llMicSwitch, true, false, false);
                    publication.mute(MediaConstraints.TrackKind.AUDIO, null);
                    removeMediaFromMix(MediaConstraints.TrackKind.AUDIO, true);
                    toastMediaControlOperate("\u60a8\u5df2\u88ab%s\u7981\u9ea6", from);
                }
                break;
            // The first branch unmutes an existing publication; the second, with nothing
            // published, republishes audio only.
            case "allUnMute":
                if (allowChangeMedia(from) && localStream != null && publication != null && connected) {
                    updateMediaUI(llMicSwitch, false, true, false);
                    updateMediaUI(llOnlooker, false, true, false);
                    publication.unmute(MediaConstraints.TrackKind.AUDIO, null);
                    removeMediaFromMix(MediaConstraints.TrackKind.AUDIO, false);
                    toastMediaControlOperate("\u60a8\u5df2\u88ab%s\u5f00\u9ea6", from);
                } else if (allowChangeMedia(from)) {
                    // Not publishing yet: republish with audio only
                    audioMute = false;
                    videoMute = true;
                    noMedia = false;
                    rePublish();
                    toastMediaControlOperate("\u60a8\u5df2\u88ab%s\u5f00\u9ea6", from);
                }
                break;
            case "allCameraOff":
                // Turning the camera off also stops capture and hides the preview, beyond muting
                // the published track.
                if (allowChangeMedia(from) && localStream != null && publication != null && connected) {
                    updateMediaUI(llCamSwitch, true, false, false);
                    publication.mute(MediaConstraints.TrackKind.VIDEO, null);
                    removeMediaFromMix(MediaConstraints.TrackKind.VIDEO, true);
                    releaseCamera(true);
                    hideLocalRenderer(true);
                    toastMediaControlOperate("\u60a8\u5df2\u88ab%s\u5173\u95ed\u6444\u50cf\u5934", from);
                }
                break;
            case "allCameraOn":
                if (allowChangeMedia(from) && localStream != null && publication != null && connected) {
                    updateMediaUI(llCamSwitch, false, true, false);
                    updateMediaUI(llOnlooker, false, true, false);
                    publication.unmute(MediaConstraints.TrackKind.VIDEO, null);
                    removeMediaFromMix(MediaConstraints.TrackKind.VIDEO, false);
                    // Restarts capture at 360x640 and 15 fps before the preview is shown again.
                    releaseCamera(false);
                    hideLocalRenderer(false);
                    toastMediaControlOperate("\u60a8\u5df2\u88ab%s\u6253\u5f00\u6444\u50cf\u5934", from);
                } else if (allowChangeMedia(from)) {
                    // Not publishing yet: republish with video only
                    videoMute = false;
                    audioMute = true;
                    noMedia = false;
                    rePublish();
                    toastMediaControlOperate("\u60a8\u5df2\u88ab%s\u6253\u5f00\u6444\u50cf\u5934", from);
                }
                break;
            // Forces onlooker mode with every button locked; unpublish runs on the UI thread
            // because it touches fragments and views.
            case "pubOff":
                if (publication != null && connected) {
                    updateMediaUI(llOnlooker, true, false, true);
                    updateMediaUI(llCamSwitch, true, false, true);
                    updateMediaUI(llMicSwitch, true, false, true);
                    runOnUiThread(this::unpublish);
                }
                break;
            case "pubOn":
                // Leaves onlooker mode only when currently an onlooker; the buttons keep the
                // current camera and mic flags.
                if (noMedia && publication != null && connected) {
                    updateMediaUI(llOnlooker, false, false, true);
                    updateMediaUI(llCamSwitch, videoMute, false, true);
                    updateMediaUI(llMicSwitch, audioMute, false, true);
                    publish();
                }
                break;
            case "handsDown":
                hands(false);
                break;
            // Updates the name wherever it appears; for this user that includes the watermark
            // text, replaced by removing and re-adding the "mainText" layer.
            case "changeName":
                JSONObject data = jsonObject.optJSONObject("data");
                // Assumes a "data" object; optJSONObject gives null when it is missing.
                String participantID = data.optString("id");
                String newName = data.optString("name");

                if (participantID.equals(client.info().self().id)) {
                    myDisplayName = newName;
                    if (enableUsernameWatermark) {
                        videoMixer.removeText("mainText");
                        videoMixer.addText(new VideoText("mainText", 25, 20, 40, 255, 255, 255, newName));
                    }
                    if (videoFragment != null) {
                        videoFragment.updateWaterMarkContent(myDisplayName);
                    }
                    if (chatFragment != null) {
                        chatFragment.setMyName(myDisplayName);
                    }
                }
                if (participantsFragment != null) {
                    participantsFragment.updateParticipantName(participantID, newName);
                }
                if (chatFragment != null) {
                    chatFragment.updateParticipantNameInList(participantID, newName);
                }
                break;
            // Moving to the waiting room reuses this intent with the new target and finishes here;
            // waiting=true makes onDestroy keep the meeting client.
            case "changeWaiting":
                jsonObject = jsonObject.optJSONObject("data");
                boolean waiting = jsonObject.optBoolean("waiting");
                if (waiting) {
                    this.waiting = true;
                    Intent intent = getIntent();
                    intent.setClass(this, WaitingRoomActivity.class);
                    callMessage.setConfInfo(confInfo);
                    intent.putExtra("message", callMessage);
                    intent.putExtra("come_from_room", true);
                    startActivity(intent);
                    finish();
                }
                break;
            // Handles the access node exiting: publications, subscriptions and the camera are torn
            // down, then publish and subscribeMixedStream rebuild them.
            case "sessionAborted":
                // {"event":"sessionAborted","direction":"out","data":"Access node exited unexpectedly"}
                String direction = jsonObject.optString("direction");
                String dataText = jsonObject.optString("data");
                if ("out".equals(direction) && "Access node exited unexpectedly".equals(dataText)) {
                    if (publication != null) {
                        publication.stop();
                        publication = null;
                    }
                    if (screenPublication != null) {
                        screenPublication.stop();
                        screenPublication = null;
                        publishScreen();
                    }
                    stopSubscription();
                    stopScreenSubscription();
                    releaseCamera(true);
                    if (capturer != null) {
                        capturer.dispose();
                    }
                    publish();
                    subscribeMixedStream();
                }
                break;
            // The server sends the updated user JSON string; it replaces the participant's userId,
            // and its "waiting" flag updates both panels.
            case "update participant":
                JSONObject participantData = jsonObject.optJSONObject("data");
                String participantIdVal = participantData.optString("id");
                for (Participant participant : client.info().getParticipants()) {
                    if (TextUtils.equals(participantIdVal, participant.id)) {
                        String userId = participantData.optString("user");
                        participant.userId = userId;
                        try {
                            JSONObject userJson = new JSONObject(userId);
                            boolean wait = userJson.optBoolean("waiting");
                            if (participantsFragment != null) {
                                participantsFragment.updateParticipantWaiting(participantIdVal, wait);
                            }
                            if (chatFragment != null) {
                                chatFragment.updateParticipantWaiting(ParticipantInfo.wrapParticipant(participant), wait);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
                break;
            // online defaults to true when missing; removeAll with a singleton removes every copy
            // of the id, since add can store duplicates.
            case "participant-online":
                JSONObject onlineData = jsonObject.optJSONObject("data");
                String id = onlineData.optString("id");
                boolean online = onlineData.optBoolean("online", true);
                if (participantsFragment != null) {
                    participantsFragment.updateParticipantConnectionState(id, online);
                }
                if (online) {
                    disconnectedParticipants.removeAll(Collections.singleton(id));
                } else {
                    disconnectedParticipants.add(id);
                }
                break;
            // Parsed on the calling thread; the view updates in meetingChanged run on the UI
            // thread.
            case "UlinkConfInfo_Change":
                dataText = jsonObject.optString("data");
                ConfInfo meeting = JsonUtils.fromJson(dataText, ConfInfo.class);
                runOnUiThread(() -> meetingChanged(meeting));
                break;
            default:
                break;
        }
    }

    // Commands from the meeting control system always apply; the host ignores host commands
    private boolean allowChangeMedia(String participantId) {
        // Example: the host gets "allMute" from another participant, so the sender is not "system"
        // and imHost is true, which gives false and the command is ignored.
        return "system".equals(participantId) || !imHost;
    }

    /**
     * A reset terminal finishes at once. After a network change with the reconnect overlay up, the
     * rejoin prompt is shown; every other case checks the conference status and moves to the
     * feedback screen.
     */
    @Override
    public void onServerDisconnected() {
        LogUtil.d("ConferenceActivity", "onServerDisconnected");
        if (terminalReset) {
            LogUtil.d("ConferenceActivity", "\u88ab\u6324\u4e0b\u7ebf\u76f4\u63a5\u7ed3\u675f\u5f53\u524d\u9875\u9762");
            finish();
        } else if (networkChanged) {
            if (reconnecting) {
                showReJoinDialog();
            } else {
                queryMeetingStatus(confId);
            }
        } else {
            queryMeetingStatus(confId);
        }
        // The network-change flag is consumed by this disconnect.
        networkChanged = false;
    }

    /**
     * Fills the %s in the format with one of two fixed labels, depending on whether the sender is
     * "system". The 17 and 1 arguments equal Gravity.CENTER and Toast.LENGTH_LONG.
     */
    private void toastMediaControlOperate(String format, String participantId) {
        runOnUiThread(() -> {
            if ("system".equals(participantId)) {
                ToastUtil.toast(ConferenceActivity.this, String.format(format, "\u4f1a\u63a7\u4eba\u5458"),
                        17, 1);
            } else {
                ToastUtil.toast(ConferenceActivity.this, String.format(format, "\u4e3b\u6301\u4eba"),
                        17, 1);
            }
        });
    }

    /**
     * Asks the VMS server for this conference (page 1, one row) so the feedback screen gets the
     * latest info, falling back to the local confInfo. Every path, including a missing token,
     * finishes this screen.
     */
    private void queryMeetingStatus(String id) {
        // Without a VMS token the conference state can't be queried
        if (TextUtils.isEmpty(Config.getVmsToken())) {
            jump2FeedbackActivity(confInfo);
            finish();
            return;
        }
        JSONObject object = new JSONObject();
        try {
            object.put("page", 1);
            object.put("rows", 1);
            object.put("id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncHttpUtil.postJson()
                .url(Config.getVmsUrl() + "/admin/api/v2/conference/getConferenceInfo")
                .addHeaderParam("Authorization", Config.getVmsToken())
                .reqObj(object)
                .responseType(new TypeToken<Result<ConferenceRes>>() {
                }.getType())
                .responseInterceptor(new GsonResponseInterceptor<>())
                .mainThread(true)
                .build()
                .request(new JsonRequestCallable<Result<ConferenceRes>>() {
                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        LogUtil.e("ConferenceActivity", errorMsg);
                        jump2FeedbackActivity(confInfo);
                        finish();
                    }

                    @Override
                    public void onSuccess(Result<ConferenceRes> responseInfo) {
                        if (responseInfo.getCode() == 0 && responseInfo.getData() != null && responseInfo.getData().getConferences() != null && responseInfo.getData().getConferences().size() > 0) {
                            jump2FeedbackActivity(responseInfo.getData().getConferences().get(0));
                        } else {
                            jump2FeedbackActivity(confInfo);
                        }
                        finish();
                    }
                });

    }

    /**
     * Teardown order: stop background processing, clear notifications, release or keep the shared
     * client, stop the executor and media, release renderers, post an empty sticky status,
     * unregister receivers and close dialogs and timers.
     */
    @Override
    protected void onDestroy() {
        if (mVideoProcessor != null) {
            mVideoProcessor.stop();
        }

        if (null != notifyUtil) {
            notifyUtil.clear(2);
        }

        // When moving to the waiting room, the shared client, the ECM conference state and the
        // subscription stay alive for the next screen.
        if (!waiting) {
            MeetingClientManager.releaseClient();
            if (client != null) {
                client.forceStopReconnect();
            }
            leaveConf();
            if (!UserUtil.isMyBindingMeeting(confInfo)) {
                cancelConfSubscribe(confId);
            }
        }

        if (client != null) {
            client.removeObserver(this);
        }
        // shutdownNow interrupts running tasks and returns the queued ones, which are only logged.
        List<Runnable> runnables = executor.shutdownNow();
        LogUtil.d("ConferenceActivity", "\u672a\u6267\u884c\u7684\u7ebf\u7a0b\uff1a" + runnables);
        release();
        if (localRenderer != null) {
            LogUtil.d("ConferenceActivity", "\u91ca\u653elocalRenderer");
            localRenderer.release();
        }
        if (remoteRenderer != null) {
            LogUtil.d("ConferenceActivity", "\u91ca\u653eremoteRenderer");
            remoteRenderer.release();
        }
        // An empty sticky status tells the floating window that the meeting is over.
        EventBus.getDefault().postSticky(new MeetingBackgroundModel("", chroTime.getBase(), false, false, VideoChatType.ULINK_MCU_CONF));
        unregisterLeaveConfReceiver();
        if (moreDialog != null) {
            moreDialog.dismiss();
        }
        if (leaveDialog != null) {
            leaveDialog.dismiss();
        }
        if (reJoinDialog != null) {
            reJoinDialog.dismiss();
        }
        if (renameDialog != null) {
            renameDialog.dismiss();
        }
        if (toastTimer != null) {
            toastTimer.cancel();
        }
        if (statsTimer != null) {
            statsTimer.cancel();
        }
        if (peerconnectionErrorCheckTimer != null) {
            peerconnectionErrorCheckTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Footer leave button; opens or closes the leave confirmation.
     */
    @OnClick(R.id.ll_leave)
    public void onLeaveClick() {
        showLeaveDialog();
    }

    /**
     * A tap on the central area closes the keyboard, toggles the bars and lets the chat panel
     * close its emoji keyboard.
     */
    @OnClick(R.id.fl_center)
    public void onCenterClick() {
        hideInputMethod();
        switchHeadFooter();
        if (chatFragment != null) {
            chatFragment.interceptBackPress();
        }
    }

    /**
     * Hides the soft keyboard only when a focused view has a window token.
     */
    private void hideInputMethod() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Raises or lowers this user's hand on the VMS server; the result comes back through a later
     * conference info change and updateHands.
     */
    private void hands(boolean isRaise) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("handerUuid", myUUID);
            obj.put("active", isRaise);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AsyncHttpUtil.postJson()
                .url(Config.getVmsUrl() + "/admin/api/v2/control/" + confId + "/setHander")
                .addHeaderParam("Authorization", Config.getVmsToken())
                .mainThread(true)
                .reqObj(obj.toString())
                .build()
                .request(new StringRequestCallable() {
                    @Override
                    public void onSuccess(String response) {

                    }

                    @Override
                    public void onFailed(int code, String msg) {
                        ToastUtil.toast(ConferenceActivity.this, msg);
                    }
                });
    }

    /**
     * Handles the footer and camera-switch clicks bound here. Clicks are refused with a toast
     * while the reconnect overlay is up.
     */
    @OnClick({2131296729, 2131296893, 2131296864, 2131296897, 2131296894, 2131296896})
    @Override
    public void onClick(View v) {
        if (reconnecting) {
            ToastUtil.toast(this, "网络异常，请检查网络设置");
            return;
        }
        switch (v.getId()) {
            case R.id.ll_cam_switch:
                // In preach mode the camera, mic and onlooker buttons only explain why they are
                // disabled.
                if (inPreachMode) {
                    ToastUtil.toast(this, getString(R.string.preach_mode));
                    break;
                }
                if (localStream == null || publication == null || !connected) {
                    return;
                }
                // 切换摄像头
                updateMediaUI(llCamSwitch, !videoMute, false, false);
                muteMedia(MediaConstraints.TrackKind.VIDEO, videoMute);
                removeMediaFromMix(MediaConstraints.TrackKind.VIDEO, videoMute);
                break;
            case R.id.ll_mic_switch:
                if (inPreachMode) {
                    ToastUtil.toast(this, getString(R.string.preach_mode));
                    break;
                }
                if (localStream == null || publication == null || !connected) {
                    return;
                }
                updateMediaUI(llMicSwitch, !audioMute, false, false);
                muteMedia(MediaConstraints.TrackKind.AUDIO, audioMute);
                removeMediaFromMix(MediaConstraints.TrackKind.AUDIO, audioMute);
                break;
            case R.id.ll_onlooker:
                if (inPreachMode) {
                    ToastUtil.toast(this, getString(R.string.preach_mode));
                    break;
                }
                if (publication == null || !connected) {
                    return;
                }
                // Toggles onlooker mode: entering it stops publishing, and leaving it publishes
                // again with the current camera and mic flags.
                boolean enableNoMedia = !noMedia;
                updateMediaUI(llOnlooker, enableNoMedia, false, true);
                updateMediaUI(llCamSwitch, enableNoMedia || videoMute, false, true);
                updateMediaUI(llMicSwitch, enableNoMedia || audioMute, false, true);
                if (enableNoMedia) {
                    unpublish();
                } else {
                    publish();
                }
                break;
            case R.id.ll_participants:
                switchParticipantsPanel();
                break;
            case R.id.ll_more:
                if (conferenceInfo != null) {
                    showMoreDialog();
                }
                break;
            // The watermark mixer is stopped and its inputs cleared before switching, so no frame
            // from the old camera is drawn with the new one's size or rotation.
            case R.id.iv_cam_direction_switch:
                if (videoMixer != null) {
                    videoMixer.stop();
                }
                if (videoMixer != null) {
                    videoMixer.resetInput();
                }
                if (capturer != null) {
                    capturer.switchCamera();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Toggles header and footer, tells the fragment the new banner height and, in portrait, moves
     * the local preview below the header unless the user has already moved it.
     */
    public void switchHeadFooter() {
        // 反转隐藏显示头尾View
        isHeaderFooterShow = !isHeaderFooterShow;
        if (videoFragment != null) {
            videoFragment.setBannerHeight(isHeaderFooterShow ? llConferenceHeader.getHeight() : 0);
        }
        llConferenceFooter.setVisibility(isHeaderFooterShow ? View.VISIBLE : View.GONE);
        llConferenceHeader.setVisibility(isHeaderFooterShow ? View.VISIBLE : View.GONE);
        // From Android 11 the bars are only reinitialised; older versions also hide or show the
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ImmersionBar.with(this).titleBar(llConferenceHeader).keyboardEnable(true).init();
        } else {
            ImmersionBar.with(this)
                    .hideBar(isHeaderFooterShow ? BarHide.FLAG_SHOW_BAR : BarHide.FLAG_HIDE_STATUS_BAR)
                    .titleBar(llConferenceHeader)
                    .keyboardEnable(true)
                    .init();
        }
        if (getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT && videoFragment != null && !videoFragment.isLocalViewMoved()) {
            // For example, with a 56 px header shown the preview goes 16 dp plus 56 px from the
            // top; with the bars hidden, 16 dp.
            int margin = DensityUtil.dp2px(this, 16);
            margin += isHeaderFooterShow ? llConferenceHeader.getHeight() : 0;
            videoFragment.moveLocalView(margin);
        }
    }

    /**
     * Same as switchHeadFooter but with an explicit state; the keyboard listener and the
     * statistics overlay use it.
     */
    public void hideHeadFooter(boolean hide) {
        isHeaderFooterShow = !hide;
        llConferenceFooter.setVisibility(isHeaderFooterShow ? View.VISIBLE : View.GONE);
        llConferenceHeader.setVisibility(isHeaderFooterShow ? View.VISIBLE : View.GONE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ImmersionBar.with(this).titleBar(llConferenceHeader).keyboardEnable(true).init();
        } else {
            ImmersionBar.with(this)
                    .hideBar(isHeaderFooterShow ? BarHide.FLAG_SHOW_BAR : BarHide.FLAG_HIDE_STATUS_BAR)
                    .titleBar(llConferenceHeader)
                    .keyboardEnable(true)
                    .init();
        }

        int ori = getResources().getConfiguration().orientation;
        // The bars are updated even before VideoFragment exists; only the banner and preview steps
        // need it.
        if (videoFragment == null) return;
        videoFragment.setBannerHeight(isHeaderFooterShow ? llConferenceHeader.getHeight() : 0);
        if (ori == Configuration.ORIENTATION_PORTRAIT && !videoFragment.isLocalViewMoved()) {
            int margin = DensityUtil.dp2px(this, 16);
            margin += isHeaderFooterShow ? llConferenceHeader.getHeight() : 0;
            videoFragment.moveLocalView(margin);
        }
    }

    /**
     * Maps a track kind to its footer button or buttons; the arguments mean the same as in the
     * LinearLayout version.
     */
    private void updateMediaUI(MediaConstraints.TrackKind kind, boolean enable, boolean clickable, boolean isTemp) {
        switch (kind) {
            case AUDIO:
                updateMediaUI(llMicSwitch, enable, clickable, isTemp);
                break;
            case VIDEO:
                updateMediaUI(llCamSwitch, enable, clickable, isTemp);
                break;
            case AUDIO_AND_VIDEO:
                updateMediaUI(llMicSwitch, enable, clickable, isTemp);
                updateMediaUI(llCamSwitch, enable, clickable, isTemp);
                break;
            default:
                break;
        }
    }

    /**
     * Sets a footer button on the UI thread. enable true means the off or onlooker state
     * (selected). With isTemp true the camera and mic flags are left unchanged, while the onlooker
     * button always writes noMedia.
     */
    private void updateMediaUI(LinearLayout llMediaBtn, boolean enable, boolean clickable, boolean isTemp) {
        runOnUiThread(() -> {
            int id = llMediaBtn != null ? llMediaBtn.getId() : 0;
            switch (id) {
                case R.id.ll_cam_switch:
                    videoMute = isTemp ? videoMute : enable;
                    LogUtil.d("ConferenceActivity", "updateMediaUI: 设置摄像头按钮：" + enable);
                    llMediaBtn.setClickable(clickable);
                    llMediaBtn.getChildAt(0).setSelected(enable);
                    break;
                case R.id.ll_mic_switch:
                    audioMute = isTemp ? audioMute : enable;
                    LogUtil.d("ConferenceActivity", "updateMediaUI: 设置麦克风按钮：" + enable);
                    llMediaBtn.setClickable(clickable);
                    llMediaBtn.getChildAt(0).setSelected(enable);
                    // The watermark's mic-off icon follows the mic button.
                    if (videoMixer != null && enableUsernameWatermark) {
                        videoMixer.updateLayer(enable ? ImageUtil.getBitmap(this,
                                R.drawable.ic_audio_off_small) : null
                                , true);
                    }
                    break;
                case R.id.ll_onlooker:
                    noMedia = enable;
                    LogUtil.d("ConferenceActivity", "updateMediaUI: 设置旁观者按钮：" + enable);
                    llMediaBtn.setClickable(clickable);
                    llMediaBtn.getChildAt(0).setSelected(noMedia);
                    ((TextView) llMediaBtn.getChildAt(1)).setText(noMedia ?
                            R.string.footer_exit_onlooker : R.string.footer_onlooker_mode);
                    break;
                default:
                    LogUtil.d("ConferenceActivity", "非法控件ID：" + id);
                    break;
            }
        });

    }

    /**
     * Adds a published track to, or removes it from, the "common" mixed view by patching this
     * device's publication. Kind "av" sends both operations; with isRemove true and AUDIO the body
     * is [{"op":"removeaudio","path":"/info/inViews","value":"common"}].
     */
    private void removeMediaFromMix(MediaConstraints.TrackKind kind, boolean isRemove) {
        JSONArray array = new JSONArray();
        JSONObject opAudio = new JSONObject();
        JSONObject opVideo = new JSONObject();
        try {
            opAudio.put("op", isRemove ? "removeaudio" : "addaudio");
            opAudio.put("path", "/info/inViews");
            opAudio.put("value", "common");
            opVideo.put("op", isRemove ? "removevideo" : "addvideo");
            opVideo.put("path", "/info/inViews");
            opVideo.put("value", "common");
        } catch (JSONException e) {
            return;
        }

        switch (kind.kind) {
            case "audio":
                array.put(opAudio);
                break;
            case "video":
                array.put(opVideo);
                break;
            case "av":
                array.put(opAudio);
                array.put(opVideo);
                break;
            default:
                break;
        }
        // An unknown kind leaves the array empty and nothing is sent.
        if (array.length() > 0) {
            // Reads conferenceInfo and publication ids, so callers must hold a live publication.
            AsyncHttpUtil.patchJson()
                    .url(emcuUrl + "/rooms/" + conferenceInfo.id() + "/streams/" + publication.id())
                    .addHeaderParam("Authorization", Config.EMCU_TOKEN)
                    .mainThread(true)
                    .reqObj(array)
                    .build()
                    .request(new StringRequestCallable() {
                        @Override
                        public void onSuccess(String response) {

                        }

                        @Override
                        public void onFailed(int code, String msg) {
                            ToastUtil.toast(ConferenceActivity.this, msg);
                        }
                    });
        }
    }

    /**
     * Mutes or unmutes one track of the publication. Success reapplies the current flags to the
     * button (and, for video, the camera and preview); failure flips the button back. Nothing
     * happens without a publication.
     */
    private void muteMedia(MediaConstraints.TrackKind kind, boolean isMute) {
        if (publication != null) {
            ActionCallback callback = new ActionCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    LogUtil.d("ConferenceActivity", "muteMedia onSuccess");
                    switch (kind) {
                        case AUDIO:
                            // In the background, the lock notification is refreshed so its mic
                            // icon matches.
                            if (!isActivityForeground) {
                                sendScreenLockNotification();
                            }
                            updateMediaUI(llMicSwitch, inPreachMode || audioMute, true, false);
                            break;
                        case VIDEO:
                            // Before the camera goes off, the views are swapped back if the local
                            // stream is in the big view and no share is showing.
                            if (videoFragment != null && videoFragment.isSwitchSmallAndFull()
                                    && stream2Screen == null) {
                                videoFragment.smallRendererClick();
                            }
                            releaseCamera(isMute);
                            hideLocalRenderer(isMute);
                            updateMediaUI(llCamSwitch, inPreachMode || videoMute, true, false);
                            break;
                        case AUDIO_AND_VIDEO:
                            updateMediaUI(llOnlooker, true, true, false);
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onFailure(OwtError error) {
                    switch (kind) {
                        case AUDIO:
                            // Example: the tap just set audioMute true, so failure calls
                            // updateMediaUI with false and isTemp false, which restores audioMute
                            // false and unselects the button.
                            updateMediaUI(llMicSwitch, !audioMute, true, false);
                            break;
                        case VIDEO:
                            updateMediaUI(llCamSwitch, !videoMute, true, false);
                            break;
                        case AUDIO_AND_VIDEO:
                            updateMediaUI(llOnlooker, false, true, false);
                            break;
                        default:
                            break;
                    }
                    LogUtil.e("ConferenceActivity", "muteMedia onFailure: " + error.errorMessage);
                }
            };
            if (isMute) {
                publication.mute(kind, callback);
            } else {
                publication.unmute(kind, callback);
            }
        }
    }

    /**
     * Stops the camera publication and disposes the local stream once the owt library reports it
     * ended. The publication field keeps the stopped object.
     */
    private void stopPublication() {
        if (publication != null) {
            publication.addObserver(new Publication.PublicationObserver() {
                @Override
                public void onEnded() {
                    if (localStream != null && !localStream.isRealStreamNull()) {
                        localStream.dispose();
                        localStream = null;
                    }
                }

                @Override
                public void onMute(MediaConstraints.TrackKind trackKind) {

                }


                @Override
                public void onUnmute(MediaConstraints.TrackKind trackKind) {

                }
            });
            LogUtil.d("ConferenceActivity", "stop publish");
            publication.stop();
        }
    }

    /**
     * Stops the mixed-stream subscription and clears the field so statistics and the watchdog skip
     * it.
     */
    private void stopSubscription() {
        if (subscription != null) {
            subscription.stop();
            subscription = null;
        }
    }

    private void stopScreenSubscription() {
        if (screenSubscription != null) {
            screenSubscription.stop();
            screenSubscription = null;
        }
    }

    /**
     * true stops capture, with exceptions only logged; false restarts it at 360x640 and 15 fps.
     * Nothing happens without a capturer.
     */
    private void releaseCamera(boolean isMute) {
        if (capturer != null) {
            if (isMute) {
                try {
                    capturer.stopCapture();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                capturer.startCapture(360, 640, 15);
            }
        }
    }

    /**
     * Shows or hides the local preview, but only while no remote share holds the big view.
     * hidePreview, videoMute and noMedia each keep it hidden whatever the argument.
     */
    private void hideLocalRenderer(boolean hide) {
        if (videoFragment == null) return;
        boolean setVisible = stream2Screen == null;
        if (setVisible) {
            runOnUiThread(() -> {
                if (hidePreview || videoMute || noMedia) {
                    videoFragment.detachCurrentStream(localRenderer);
                    localRenderer.setVisibility(View.GONE);
                } else {
                    if (hide) {
                        videoFragment.detachCurrentStream(localRenderer);
                        localRenderer.setVisibility(View.GONE);
                    } else {
                        videoFragment.attachBeforeStream(localRenderer);
                        localRenderer.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * VideoFragment calls this once its renderers exist, which is what starts publishing and the
     * mixed-stream subscription after a first join. In landscape the bars turn semi-transparent
     * over the video.
     */
    @Override
    public void onRenderer(SurfaceViewRenderer local, SurfaceViewRenderer remote) {
        this.localRenderer = local;
        this.remoteRenderer = remote;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            llConferenceHeader.setBackgroundColor(0x80141414);
            llConferenceFooter.setBackgroundColor(0x80141414);
        }
        // 推送本地音视频流
        publish();
        // 拉取混合流
        subscribeMixedStream();
    }

    @Override
    public void onFragmentClick() {
        hideInputMethod();
        // 切换显示隐藏头尾
        switchHeadFooter();
        if (chatFragment != null) chatFragment.interceptBackPress();
    }

    /**
     * After the views swap, the stream now in the small view gets the minimal options and the one
     * in the big view the maximal options.
     */
    @Override
    public void onRendererExchange(boolean mixViewSmall, boolean screenViewSmall) {
        LogUtil.d("ConferenceActivity", "mixViewSmall = " + mixViewSmall + ", screenViewSmall = " + screenViewSmall);
        if (subscription != null) {
            subscription.applyOptions(getMaxOrMinOption(mixVideoSubCap, mixViewSmall), null);
        }
        if (screenSubscription != null) {
            screenSubscription.applyOptions(getMaxOrMinOption(sharingVideoSubCap, screenViewSmall), null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Chooses the smallest or the largest 16:9 or 9:16 resolution and the matching extreme bitrate
     * multiplier. Resolutions 1280x720, 640x360 and 800x600 give 640x360 for minimal and 1280x720
     * otherwise. With no matching resolution the size stays 0x0.
     */
    private Subscription.VideoUpdateOptions getMaxOrMinOption(
            SubscriptionCapabilities.VideoSubscriptionCapabilities videoSubCap, boolean minimal) {
        // The first frame rate and multiplier seed the search, so both lists must be non-empty.
        int chosenWidth = 0, chosenHeight = 0, chosenFrame = videoSubCap.frameRates.get(0);
        double chosenBitrate = videoSubCap.bitrateMultipliers.get(0);
        if (minimal) {
            // 只考虑16:9或9:16的分辨率
            for (HashMap<String, Integer> resolution : videoSubCap.resolutions) {
                Integer width = resolution.get("width");
                Integer height = resolution.get("height");
                // The ratio is checked by cross-multiplying: 1280*9 = 11520 = 720*16, so 1280x720
                // passes, while 800x600 gives 7200 against 9600 and is skipped.
                if ((width * 9 == height * 16) || (width * 16 == height * 9)) {
                    if (chosenWidth == 0) {
                        chosenWidth = width;
                        chosenHeight = height;
                    } else if (width < chosenWidth) {
                        chosenWidth = width;
                        chosenHeight = height;
                    }
                }
            }
            for (Integer frame : videoSubCap.frameRates) {
                if (frame < chosenFrame) chosenFrame = frame;
            }
            for (Double multiplier : videoSubCap.bitrateMultipliers) {
                if (multiplier < chosenBitrate) chosenBitrate = multiplier;
            }
        } else {
            for (HashMap<String, Integer> resolution : videoSubCap.resolutions) {
                Integer width = resolution.get("width");
                Integer height = resolution.get("height");
                if ((width * 9 == height * 16) || (width * 16 == height * 9)) {
                    if (width > chosenWidth) {
                        chosenWidth = width;
                        chosenHeight = height;
                    }
                }
            }
            for (Integer frame : videoSubCap.frameRates) {
                if (frame > chosenFrame) chosenFrame = frame;
            }
            for (Double multiplier : videoSubCap.bitrateMultipliers) {
                if (multiplier > chosenBitrate) chosenBitrate = multiplier;
            }
        }

        LogUtil.d("ConferenceActivity", "getMaxOrMinOption: " + chosenWidth + "x" + chosenHeight + "@" + chosenFrame + "@" + chosenBitrate);
        Subscription.VideoUpdateOptions options = new Subscription.VideoUpdateOptions();
        options.resolutionWidth = chosenWidth;
        options.resolutionHeight = chosenHeight;
        options.bitrateMultiplier = chosenBitrate;

        return options;
    }

    /**
     * Runs once permissions are granted. If the shared client is already an MCU client, this
     * screen adopts its connection and room state and starts at once; otherwise it creates a
     * client and joins.
     */
    private void initial() {
        registerLeaveConfReceiver();
        if (audioSwitchFragment == null) {
            switchFragment(audioSwitchFragment = new AudioSwitchFragment(), R.id.fl_audio_switch_container);
        }

        IMeetingClient client = MeetingClientManager.getClient();
        if (client instanceof MCUClient) {
            this.client = client.getRealClient();
            this.client.addObserver(this);
            // Removes stale sessions of this device from the adopted room, as joinInternal does
            // after a fresh join.
            cleanUpDead(this.client.info(), DeviceUtil.generateUniqueDeviceId(this));
            conferenceInfo = this.client.info();
            reconnecting = false;
            networkChanged = false;
            chroTime.start(); // 开始计时

            onConnected();
            // 查看参会人员在线状态
            disconnectedParticipants.clear();
            for (Participant participant : conferenceInfo.getParticipants()) {
                LogUtil.d("ConferenceActivity", "onConnected->participant: " + participant.userId);
                if (!participant.online) {
                    // 离线用户
                    disconnectedParticipants.add(participant.id);
                }
                // 订阅参会者状态
                participant.addObserver(new Participant.ParticipantObserver() {
                    @Override
                    public void onLeft() {
                        if (participantsFragment != null) {
                            participantsFragment.removeParticipant(participant.id);
                        }
                        if (chatFragment != null) {
                            chatFragment.removeParticipantFromList(participant.id);
                        }
                    }
                });

            }
        } else {
            initClient();
            queryIpAndJoin(false);
        }
    }

    /**
     * Goes straight to initial() when both permissions are already granted; otherwise the
     * EasyPermissions callbacks continue the flow.
     */
    final void requestVideoAndAudioPermission() {
        if (EasyPermissions.hasPermissions(this, perms)) {
            LogUtil.d("ConferenceActivity", "requestVideoAndAudioPermission: 有权限");
            initial();
        } else {
            LogUtil.d("ConferenceActivity", "requestVideoAndAudioPermission: 没有权限，申请权限");
            EasyPermissions.requestPermissions(this, getString(R.string.camera_and_audio_rationale), RC_CAMERA_AND_AUDIO, perms);
        }
    }

    // Some permissions have been granted
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Proceeds only when both permissions are in the granted list; a partial grant waits for
        // the denial callback.
        if (requestCode == RC_CAMERA_AND_AUDIO && perms.containsAll(Arrays.asList(this.perms))) {
            LogUtil.d("ConferenceActivity", "requestVideoAndAudioPermission: 权限请求被允许: " + perms);
            initial();
        }
    }

    // Some permissions have been denied
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Denying either permission closes the screen, since the call cannot publish.
        if (requestCode == RC_CAMERA_AND_AUDIO) {
            LogUtil.e("ConferenceActivity", "requestVideoAndAudioPermission: 权限请求被拒绝: " + perms);
            finish();
        }
    }

    /**
     * Back closes the first open panel in the order participants, settings, chat (emoji keyboard
     * first); with none open it toggles the leave dialog. Other keys return false and are not
     * passed to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (participantsFragment != null && !participantsFragment.isHidden()) {
                switchParticipantsPanel(); // need off
                handled = true;
            } else if (settingsFragment != null && !settingsFragment.isHidden()) {
                switchSettingsPanel(); // need off
                handled = true;
            } else if (chatFragment != null && !chatFragment.isHidden()) {
                if (chatFragment.isEmotionKeyboardShown()) {
                    chatFragment.interceptBackPress();
                } else {
                    switchMessagePanel(); // need off
                }
                handled = true;
            } else {
                showLeaveDialog();
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Builds the dialog on first use; later calls toggle it. Confirm leaves the room.
     */
    private void showLeaveDialog() {
        if (leaveDialog == null) {
            // 初始化离开会议窗口
            leaveDialog = new NormalDialog(this)
                    .setTitle(getString(R.string.prompt))
                    .setContent(getString(R.string.prompt_leave_room))
                    .setYesOnclickListener(getString(R.string.dialog_confirm), (v, dialog) -> leaveRoom())
                    .setNoOnclickListener(getString(R.string.dialog_cancel), (v, dialog) -> dialog.cancel());
            leaveDialog.show();
        } else {
            if (leaveDialog.isShowing()) {
                leaveDialog.cancel();
            } else {
                leaveDialog.show();
            }
        }
    }

    /**
     * Gives client.leave two seconds before finishing, so the screen closes even when the leave
     * produces no callback.
     */
    private void countDownLeave() {
        if (!hasStartCountDownLeave) {
            executor.execute(() -> {
                hasStartCountDownLeave = true;
                SystemClock.sleep(2000);
                runOnUiThread(this::finish);
            });
        }
    }

    /**
     * Builds the participant list for the panel from the room snapshot, hiding monitors and
     * marking host, speaker, roll call, media state, offline state and sharing. It returns an
     * empty list before a join.
     */
    private ArrayList<ParticipantInfo> getParticipants() {
        if (conferenceInfo == null) {
            return new ArrayList<>();
        }
        List<RemoteStream> remoteStreams = conferenceInfo.getRemoteStreams();
        List<String> screenStreams = new ArrayList<>();
        for (RemoteStream remoteStream : remoteStreams) {
            if (isScreenSharingStream(remoteStream)) {
                screenStreams.add(remoteStream.origin());
            }
        }
        ArrayList<ParticipantInfo> participantInfos = new ArrayList<>();
        for (Participant participant : conferenceInfo.getParticipants()) {
            if ("monitor".equals(participant.role)) { // 监控者不予显示
                continue;
            }
            ParticipantInfo participantInfo = ParticipantInfo.wrapParticipant(participant);
            participantInfo.setSharing(false); // 默认不共享
            // The host is matched by terminal name, the speaker and roll-call target by
            // participant id.
            if (TextUtils.equals(confInfo.getHostMail(), participantInfo.getTerminalName())) {
                // 主持人
                participantInfo.setHost(true);
            }
            if (TextUtils.equals(confInfo.getSpeaker(), participantInfo.getId())) {
                // 主讲人
                participantInfo.setSpeaker(true);
            }
            if (TextUtils.equals(confInfo.getCallTheRolledPid(), participantInfo.getId())) {
                // 点名
                participantInfo.setCallTheRoll(true);
            }
            // Media flags come from the participant's first stream; with no stream both stay
            // unset.
            for (RemoteStream remoteStream : conferenceInfo.getRemoteStreams()) {
                if (TextUtils.equals(remoteStream.origin(), participantInfo.getId())) {
                    // 打开音频
                    participantInfo.setAudio("active".equals(remoteStream.audioStatus));
                    // 打开视频
                    participantInfo.setVideo("active".equals(remoteStream.videoStatus));
                    // 找到remoteStream则跳出循环
                    break;
                }
            }
            for (String disconnectedParticipant : disconnectedParticipants) {
                // 与会人员在线状态
                if (TextUtils.equals(disconnectedParticipant, participantInfo.getId())) {
                    participantInfo.setOnline(false);
                    break;
                }
            }
            for (String screenStream : screenStreams) {
                // 匹配到共享终端
                if (TextUtils.equals(screenStream, participant.id)) {
                    participantInfo.setSharing(true);
                    break;
                }
            }
            participantInfos.add(participantInfo);
        }
        return participantInfos;
    }

    /**
     * Refreshes the settings arguments on every open, including the plain password, then toggles
     * the panel.
     */
    public boolean switchSettingsPanel() {
        if (settingsFragment == null) {
            settingsFragment = new SettingsFragment();
        }
        Bundle bundle = new Bundle();
        bundle.putString("uuid", myUUID);
        bundle.putString("host", confInfo.getHostMail());
        bundle.putParcelable("confInfo", confInfo);
        bundle.putString("ulink_meeting_passowrd", getIntent().getStringExtra("ulink_meeting_passowrd_unencrypt"));
        settingsFragment.setArguments(bundle);
        return switchFragment(settingsFragment, R.id.fl_fragment_container2);
    }

    /**
     * Toggles the statistics overlay: opening it starts polling at once and every 5 seconds, hides
     * the bars and the chat panel; closing it stops polling and shows the bars.
     */
    public void switchStatisticsPanel() {
        if (videoFragment == null) {
            return;
        }
        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
            hideHeadFooter(false);
            videoFragment.showStats(false);
        } else {
            statsTimer = new Timer();
            statsTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    getStats();
                }
            }, 0L, 5000L);
            hideHeadFooter(true);

            if (chatFragment != null && !chatFragment.isHidden()) {
                getSupportFragmentManager().beginTransaction().hide(chatFragment).commit();
            }
            videoFragment.showStats(true);
        }
    }

    /**
     * After 10 seconds, and then every 5 seconds, samples the mixed subscription's statistics to
     * catch video that stopped decoding. Any earlier watchdog is cancelled first.
     */
    private void startPeerConnectionCheckTimer() {
        stopPeerConnectionCheckTimer();
        peerconnectionErrorCheckTimer = new Timer();
        peerconnectionErrorCheckTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (subscription != null) {
                    subscription.getStats(new ActionCallback<RTCStatsReport>() {
                        @Override
                        public void onSuccess(RTCStatsReport result) {
                            handleDecodeFramesZero(result);
                        }

                        @Override
                        public void onFailure(OwtError error) {

                        }
                    });
                }
            }
        }, 1000L * 10, 1000L * 5);

    }


    private void stopPeerConnectionCheckTimer() {
        if (peerconnectionErrorCheckTimer != null) {
            peerconnectionErrorCheckTimer.cancel();
        }
    }


    /**
     * Polls the three connections and sends each report to the fragment, flagged as publication,
     * mixed or screen. The callbacks run on library threads.
     */
    private void getStats() {
        if (publication != null) {
            publication.getStats(new ActionCallback<RTCStatsReport>() {
                @Override
                public void onSuccess(RTCStatsReport rtcStatsReport) {
                    videoFragment.updateStats(rtcStatsReport, true, false);
                }

                @Override
                public void onFailure(OwtError owtError) {

                }
            });
        }
        if (subscription != null) {
            subscription.getStats(new ActionCallback<RTCStatsReport>() {
                @Override
                public void onSuccess(RTCStatsReport rtcStatsReport) {
                    videoFragment.updateStats(rtcStatsReport, false, false);
                }

                @Override
                public void onFailure(OwtError owtError) {

                }
            });
        }
        if (screenSubscription != null) {
            screenSubscription.getStats(new ActionCallback<RTCStatsReport>() {
                @Override
                public void onSuccess(RTCStatsReport rtcStatsReport) {
                    videoFragment.updateStats(rtcStatsReport, false, true);
                }

                @Override
                public void onFailure(OwtError owtError) {

                }
            });
        }

    }

    /**
     * Resubscribes the mixed stream when framesDecoded of the video track has not grown since the
     * last sample. For example 1500 then 1500 resubscribes, while 1500 then 1650 stores 1650. The
     * watchdog is stopped first, and the new subscription starts a new one.
     */
    private void handleDecodeFramesZero(RTCStatsReport report) {
        for (RTCStats value : report.getStatsMap().values()) {
            if (!"track".equals(value.getType())) {
                continue;
            }
            Map<String, Object> members = value.getMembers();
            if ("video".equals(members.get("kind"))) {
                if (members.get("framesDecoded") != null){
                    // The owt statistics map is assumed to box this counter as a Long, which the
                    // cast requires.
                    long framesDecoded = (long) members.get("framesDecoded");
                    if (framesDecoded - lastFramesDecoded == 0 && subscription != null) {
                        LogUtil.d("ConferenceActivity", "framesDecoded======>重新订阅");
                        stopPeerConnectionCheckTimer();
                        stopSubscription();
                        subscribeMixedStream();
                        break;
                    } else {
                        lastFramesDecoded = framesDecoded;
                    }
                }
            }
        }
    }

    /**
     * Creates the panel with a snapshot of the room the first time; after that meetingChanged and
     * the observers keep it current, and resetParticipantFragment forces a new snapshot on rejoin.
     */
    public void switchParticipantsPanel() {
        if (participantsFragment == null) {
            participantsFragment = new ParticipantsFragment();
            Bundle bundle = new Bundle();
            bundle.putString("uuid", myUUID);
            bundle.putString("confId", confId);
            bundle.putString("host", confInfo.getHostMail());
            bundle.putString("speaker", confInfo.getSpeaker());
            bundle.putBoolean("waitingRoomOpened", confInfo.isJoinWaitingRoom());
            bundle.putBoolean("designatedParticipants", confInfo.isDesignatedParticipants());
            bundle.putParcelable("confInfo", confInfo);
            bundle.putParcelableArrayList("participants", getParticipants());
            bundle.putBoolean("isMCU", true);
            participantsFragment.setArguments(bundle);
        }
        switchFragment(participantsFragment, R.id.fl_fragment_container2);
    }

    /**
     * The first open hands over the buffered messages and the chat members, excluding self,
     * monitors and SIP endpoints. Every open refreshes name, ids and chat settings before toggling
     * the panel.
     */
    public void switchMessagePanel() {
        Bundle bundle = new Bundle();
        if (chatFragment == null) {
            chatFragment = new ChatFragment();
            chatFragment.setBlankClickListener(new ChatFragment.OnChatFragmentBlankClickListener() {
                @Override
                public void onChatFragmentBlankClick(View v, MotionEvent event) {
                    // A tap inside the local preview's window area swaps the views; a tap
                    // elsewhere toggles the bars.
                    int[] location = new int[2];
                    localRenderer.getLocationInWindow(location);
                    if (event.getRawX() > location[0] && event.getRawX() < location[0] + localRenderer.getWidth() &&
                            event.getRawY() > location[1] && event.getRawY() < location[1] + localRenderer.getHeight()) {
                        videoFragment.smallRendererClick();
                    } else {
                        switchHeadFooter();
                    }
                }
            });
            bundle.putParcelable("conference_messages", messageList);
            ArrayList<ParticipantInfo> participants = new ArrayList<>();
            for (Participant participant : conferenceInfo.getParticipants()) {
                // 不含自己、监控终端和sip终端
                if (participant.id.equals(conferenceInfo.self().id)
                        || participant.role.equals("monitor")
                        || participant.role.equals("sip")) {
                    continue;
                }
                participants.add(ParticipantInfo.wrapParticipant(participant));
            }
            bundle.putParcelableArrayList("conference_participants", participants);
        }
        bundle.putString("ulink_confid", confId);
        bundle.putString("ulink_name", myDisplayName);
        bundle.putString("participant_id", getMyParticipantId());
        bundle.putBoolean("conference_talk_enable", confInfo.isConfTalkEnable());
        bundle.putInt("conference_talk_length", confInfo.getConfTalkLength());
        bundle.putBoolean("is_host", TextUtils.equals(myUUID, confInfo.getHostMail()));
        chatFragment.setArguments(bundle);
        switchFragment(chatFragment, R.id.fl_chat_container);
    }

    /**
     * Builds the menu and its click handling once; each call refreshes item texts and visibility
     * from the current host, hand, share and chat state.
     */
    private void showMoreDialog() {
        if (moreDialog == null) {
            moreDialog = new BottomDialog(this, R.layout.dialog_more);
            moreDialog.setOnItemClickListener((v, tag) -> {
                moreDialog.dismiss();
                switch (v.getId()) {
                    case R.id.tv_open_chat:
                        // Chat needs the conference chat feature. When the host has disabled chat,
                        // only closing an already open panel is allowed.
                        if (confInfo.isConfTalk()) {
                            if ((chatFragment != null && !chatFragment.isHidden()) || confInfo.isConfTalkEnable()) {
                                switchMessagePanel();
                            } else {
                                ToastUtil.toast(this, "主持人已禁用聊天功能");
                            }
                        } else {
                            ToastUtil.toast(this, getString(R.string.prompt_chat_disable), Gravity.CENTER, Toast.LENGTH_LONG);
                        }
                        break;
                    case R.id.tv_disable_chat:
                        // 聊天室禁用/启用
                        enableConfTalk(confId, !confInfo.isConfTalkEnable());
                        break;
                    case R.id.tv_open_meeting_settings:
                        // 打开会议设置面板
                        switchSettingsPanel();
                        break;
                    case R.id.tv_open_statistics:
                        // 打开统计面板
                        switchStatisticsPanel();
                        break;
                    case R.id.tv_takeback_host:
                        // 收回主持权限
                        setHost(confId, myUUID);
                        break;
                    case R.id.tv_change_resolution:
                        break;
                    case R.id.tv_rename_participant:
                        // 更改名称
                        showRenameDialog();
                        break;
                    case R.id.tv_open_waiting_room:
                        // 等候室
                        boolean open = !confInfo.isJoinWaitingRoom();
                        if (!open) {
                            // 关闭等候室时，要求等候室成员为空
                            List<ParticipantInfo> participants = getParticipants();
                            for (ParticipantInfo p : participants) {
                                if (p.isWaiting()) {
                                    ToastUtil.toast(this, "请先移除等候室中参会人");
                                    return;
                                }
                            }
                        }
                        enableWaitingRoom(confId, open);
                        break;
                    case R.id.tv_hands:
                        // 举手
                        hands(!handsUp);
                        break;
                    case R.id.tv_preview:
                        // 显示/隐藏本地视频预览框
                        if (localRenderer != null) {
                            // A visible preview gets hidden and a hidden one shown; hidePreview
                            // keeps the choice for later hideLocalRenderer calls.
                            hidePreview = localRenderer.getVisibility() == View.VISIBLE;
                            hideLocalRenderer(hidePreview);
                        }
                        break;
                    case R.id.tv_virtual_background:
                        // The mirror setting goes to whichever renderer currently shows the local
                        // stream, found through the render_stream tag.
                        VideoBackgroundSelectorFragment fragment = new VideoBackgroundSelectorFragment(localStream, mVideoProcessor, openMirror -> {
                            if (localRenderer.getTag(R.id.render_stream) instanceof LocalStream) {
                                localRenderer.setMirror(openMirror);
                            } else if (remoteRenderer.getTag(R.id.render_stream) instanceof LocalStream) {
                                remoteRenderer.setMirror(openMirror);
                            }
                        });
                        fragment.show(getSupportFragmentManager(), "VideoBackgroundSelectorFragment");
                        break;

                    case R.id.tv_screen_sharing:
                        // 屏幕共享
                        if (screenPublication == null) {
                            publishScreen();
                        } else {
                            unpublishScreen();
                        }
                        break;
                }
            });
        }

        // A missing or gone preview offers "display", otherwise "hide".
        boolean preview = localRenderer == null || localRenderer.getVisibility() == View.GONE;
        moreDialog.changeItemText(R.id.tv_preview, preview ? R.string.preview_display : R.string.preview_hide);
        moreDialog.changeItemText(R.id.tv_hands, handsUp ? R.string.hands_down : R.string.hands_up);
        moreDialog.changeItemText(R.id.tv_disable_chat, confInfo.isConfTalkEnable() ? R.string.more_disable_chat : R.string.more_enable_chat);
        moreDialog.changeItemText(R.id.tv_open_waiting_room, confInfo.isJoinWaitingRoom() ? R.string.more_disable_waiting_room : R.string.more_enable_waiting_room);
        moreDialog.showItem(R.id.tv_hands, !imHost);
        moreDialog.showItem(R.id.tv_disable_chat, imHost);
        moreDialog.changeItemText(R.id.tv_screen_sharing, getString(screenPublication == null ? R.string.screen_sharing : R.string.stop_screen_sharing));
        moreDialog.showItem(R.id.tv_takeback_host, !imHost && UserUtil.isMyBookingMeeting(confInfo));// 非主持人且为当前登录用户预约的会议才可以收回主持
        moreDialog.showItem(R.id.tv_change_resolution, false); // 暂不支持
        moreDialog.showItem(R.id.tv_open_waiting_room, imHost);
        moreDialog.show();
    }

    /**
     * Enables or disables conference chat on the VMS server; the new state comes back through a
     * conference info change.
     */
    private void enableConfTalk(String confId, boolean enable) {
        JSONObject param = new JSONObject();
        try {
            param.put("confTalkEnable", enable);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncHttpUtil.postJson()
                .url(Config.getVmsUrl() + "/admin/api/v2/control/setConferenceConfigTemplate/" + confId)
                .addHeaderParam("Authorization", Config.getVmsToken())
                .tag("enableConfTalk")
                .mainThread(true)
                .reqObj(param)
                .responseClazz(Result.class)
                .responseInterceptor(new GsonResponseInterceptor<>())
                .build().request(new JsonRequestCallable<Result<Void>>() {
            @Override
            public void onSuccess(Result<Void> responseInfo) {
            }

            @Override
            public void onFailed(int errorCode, String errorMsg) {
                ToastUtil.toast(ConferenceActivity.this, errorMsg);
            }

            @Override
            public void onStart() {
                super.onStart();
                LoadingProgressDialog.showLoading(ConferenceActivity.this, getString(R.string.loading), "enableConfTalk");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                LoadingProgressDialog.stopLoading();
            }
        });
    }

    /**
     * Opens or closes the waiting room through the same VMS template endpoint as chat.
     */
    private void enableWaitingRoom(String conferenceId, boolean opened) {

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("joinWaitingRoom", opened);
        } catch (JSONException e) {
            e.printStackTrace();
        }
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
                        // The transport can succeed while the server refuses the change; a
                        // non-zero code shows the server's message.
                        if (info.getCode() != 0) {
                            ToastUtil.toast(ConferenceActivity.this, info.getMessage());
                        }
                    }
                });
    }

    /**
     * Builds subscribe options that ask for the largest advertised width, the highest frame rate
     * (at least 6) and the highest bitrate multiplier. Widths 1920, 1280 and 640 with frame rates
     * 15 and 30 give 1920 wide at 30 fps. H264 is listed before VP8, and Opus before PCMU.
     */
    private SubscribeOptions getBestOptions(final RemoteStream finalRemoteStream, boolean audio, boolean video) {
        int bestResolutionSize = 0;
        int width = 0, height = 0, frameRate = 6;
        double bitrateMultiplier = 0;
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

    /**
     * Runs on the executor. The "common" mixed stream is subscribed and shown, "sipscreen" is
     * remembered, screen streams are subscribed and other streams are only observed.
     */
    private void subscribeMixedStream() {
        if (null != executor && !executor.isShutdown()) {
            executor.execute(() -> {
                if (client != null && client.info() != null) {
                    // A SIP slide stream visited before the "sipscreen" mix is subscribed with a
                    // null mix, so subscribeScreenStream uses the slide stream itself.
                    List<RemoteStream> streamList = conferenceInfo.getRemoteStreams();
                    for (RemoteStream rs : streamList) {
                        if (!(rs instanceof RemoteMixedStream)) {
                            if (isUlinkScreenSharingStream(rs)) {//判断是否为ulink联播辅流
                                LogUtil.d("ConferenceActivity", "订阅Ulink双流");
                                subscribeScreenStream(null, rs);
                            } else if (isSipScreenSharingStream(rs)) {
                                LogUtil.d("ConferenceActivity", "订阅Sip双流");
                                subscribeScreenStream(screenMixStream, rs);
                            } else {
                                subscribeNormalStreamInternal(rs);
                            }
                        } else {
                            final RemoteMixedStream mixedStream = (RemoteMixedStream) rs;
                            LogUtil.d("ConferenceActivity", "mixStream view=" + mixedStream.view + ", id=" + mixedStream.id());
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

    /**
     * Subscribes to the mixed stream with audio and video. On success it shows the stream unless a
     * share holds the big view, and starts the decode watchdog.
     */
    private void subscribeMixStreamInternal(RemoteStream remoteStream) {
        client.subscribe(remoteStream, getBestOptions(remoteStream, true, true), new ActionCallback<Subscription>() {
            @Override
            public void onSuccess(Subscription result) {
                subscription = result;
                result.addObserver(ConferenceActivity.this);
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

        // Keeps the mixed stream's capabilities current for onRendererExchange and tracks whether
        // this device is the active speaker for the watermark highlight.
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
                inputActive = publication != null && publication.id().equals(activeInput);
            }
        });
    }

    /**
     * Marks the sharer in the panel. This device's own share is only watched for its end; another
     * participant's share is subscribed as video only and shown. While a share is shown, further
     * shares are ignored.
     */
    private void subscribeScreenStream(RemoteStream subScreenStream, RemoteStream realStream) {
        if (participantsFragment != null) {
            participantsFragment.updateSharing(realStream.origin(), true);
        }
        if (stream2Screen == null) {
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
                if (subScreenStream == null) {
                    // With no mixed stream given, the share stream itself is subscribed.
                    subScreenStream = realStream;
                }
                stream2Screen = subScreenStream;

                sharingVideoSubCap = subScreenStream.subscriptionCapability.videoSubscriptionCapabilities;
                realStream.addObserver(new owt.base.RemoteStream.StreamObserver() {
                    @Override
                    public void onEnded() {
                        // Clear.
                        stream2Screen = null;
                        stopScreenSubscription();
                        videoFragment.clearStats(false, true);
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

    /**
     * Resizes the video area and menu and sets the bars to solid in portrait and semi-transparent
     * in landscape.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        updateVideoLayoutSize();
        if (moreDialog != null) {
            moreDialog.fitWindows();
        }
        switch (config.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                llConferenceHeader.setBackgroundColor(0xFF141414);
                llConferenceFooter.setBackgroundColor(0xFF141414);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                llConferenceHeader.setBackgroundColor(0x80141414);
                llConferenceFooter.setBackgroundColor(0x80141414);
                break;
        }
    }

    /**
     * Matches the muted stream by id among the room streams. If it is this device's stream, the
     * footer takes the muted state with isTemp false; the participants panel is updated either
     * way.
     */
    @Override
    public void onMute(String ssrc, MediaConstraints.TrackKind media) {
        if (conferenceInfo == null) {
            return;
        }
        for (RemoteStream rs : conferenceInfo.getRemoteStreams()) {
            if (rs.id().equals(ssrc)) {
                LogUtil.d("ConferenceActivity", rs.origin() + "关闭" + (media == MediaConstraints.TrackKind.AUDIO ? "音频" : "视频"));
                if (rs.origin().equals(conferenceInfo.self().id)) {
                    updateMediaUI(media, true, true, false);
                }

                if (participantsFragment != null) {
                    ParticipantInfo participantInfo = new ParticipantInfo();
                    participantInfo.setId(rs.origin());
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
                break;
            }
        }
    }

    /**
     * Like onMute in reverse; unmuting this device's stream also leaves onlooker mode on the
     * footer.
     */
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

    /**
     * Switches an active screen capture to 1280x720 or 720x1280 when the floating service reports
     * a new orientation.
     */
    private void updateScreenCapture(boolean landscape) {
        if (screenCapturer != null) {
            LogUtil.d("ConferenceActivity", "更新投屏方向，isLand: " + landscape);
            if (landscape) {
                screenCapturer.changeCaptureFormat(1280, 720, 0);
            } else {
                screenCapturer.changeCaptureFormat(720, 1280, 0);
            }
        }
    }

    /**
     * Applies a conference info change. Status 10 keeps the old info but sets its status and
     * lifecycle to 10; any other status replaces the info and refreshes host, speaker, hands, roll
     * call, scene, password, chat, waiting room, share banner and recording hint. Lifecycle 10
     * then opens the feedback screen, and 102 starts the end warnings.
     */
    public void meetingChanged(ConfInfo confInfo) {
        if (confInfo == null) {
            return;
        }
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

        switch (confInfo.getLifecycle()) {
            case 10:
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

    /**
     * Once a minute, starting at once, computes the whole minutes left. Outside 1 to 15 it cancels
     * itself; on a listed value it shows the warning. Ending in 7.5 minutes gives 450000/1000/60 =
     * 7, which is not listed, so no toast.
     */
    private void startMeetingEndToastTimer() {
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
                    if (timeLeft <= 0 || timeLeft > 15) {
                        toastTimer.cancel();
                        toastTimer = null;
                        return;
                    }
                    if (toastIntervals.contains(timeLeft)) {
                        ToastUtil.toast(ConferenceActivity.this, getString(R.string.meeting_will) + timeLeft + getString(R.string.end_in), Gravity.CENTER, Toast.LENGTH_LONG);
                    }
                }
            }, 0, 1000 * 60);
        }
    }

    /**
     * Opens the feedback screen with the conference id, the media defaults and the plain password,
     * then finishes this one.
     */
    private void jump2FeedbackActivity(ConfInfo confInfo) {
        Intent oldIntent = getIntent();
        Intent newIntent = new Intent(ConferenceActivity.this, FeedbackActivity.class);
        newIntent.putExtra("ID", confId);
        newIntent.putExtra("FeedbackType", 1);

        newIntent.putExtra("sp_audio_default", oldIntent.getBooleanExtra("sp_audio_default", false));
        newIntent.putExtra("sp_video_default", oldIntent.getBooleanExtra("sp_video_default", false));
        newIntent.putExtra("ulink_meeting_passowrd", oldIntent.getStringExtra("ulink_meeting_passowrd_unencrypt"));

        newIntent.putExtra("ConfInfo", confInfo);

        startActivity(newIntent);
        finish();
    }

    /**
     * "pause" shows a centred banner that stays (interval -1). "recovery" uses interval 0, which
     * removes the current banner and shows nothing new.
     */
    private void updateScreenSharingStatusDesc(ConfInfo confInfo) {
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

    /**
     * The join uses the MD5 of the password while the views and settings show the plain text, so
     * both are stored back into the intent.
     */
    private void updatePassword(String password) {
        getIntent().putExtra("ulink_meeting_passowrd", MD5Util.md5(password));
        getIntent().putExtra("ulink_meeting_passowrd_unencrypt", password);

        runOnUiThread(() -> {
            tvMeetingPassword.setText(TextUtils.isEmpty(password) ? getString(R.string.no_password) : password);
            if (settingsFragment != null) {
                settingsFragment.updatePassword(password);
            }
        });
    }

    /**
     * An empty host value is ignored. Becoming host lowers this user's raised hand and tells every
     * open panel.
     */
    private void updateHost(String newHost) {
        if (TextUtils.isEmpty(newHost)) {
            return;
        }
        imHost = newHost.equals(myUUID);
        if (imHost && handsUp) {
            hands(false);
        }
        if (null != participantsFragment) {
            participantsFragment.hostChanged(newHost);
        }
        if (null != settingsFragment) {
            settingsFragment.hostChanged(imHost);
        }
        if (null != chatFragment) {
            chatFragment.hostChanged(imHost);
        }
    }

    /**
     * A null list leaves the hand state unchanged; otherwise the menu label and the panel follow
     * it.
     */
    private void updateHands(ArrayList<String> participants) {
        if (null == participants) {
            return;
        }
        handsUp = participants.contains(myUUID);
        if (null != moreDialog) {
            moreDialog.changeItemText(R.id.tv_hands, handsUp ? R.string.hands_down : R.string.hands_up);
        }

        if (null != participantsFragment) {
            participantsFragment.updateHands(participants);
        }
    }

    private void updateCallTheRoll(String participantId) {
        if (null != participantsFragment) {
            participantsFragment.updateCallTheRoll(participantId);
        }
    }

    private void updateSpeaker(String speaker) {
        if (null != participantsFragment) {
            participantsFragment.updateSpeaker(speaker);
        }
    }

    /**
     * Preach mode applies only to non-hosts. Entering it stops publishing; leaving it only clears
     * the flag, so media stays off until the user turns it back on.
     */
    private void updateScene(String scene) {
        LogUtil.d("ConferenceActivity", "updateScene: " + scene);
        if (!imHost) {
            if ("preach".equals(scene) != inPreachMode) {
                inPreachMode = "preach".equals(scene);
                if (inPreachMode) {
                    runOnUiThread(this::unpublish);
                }
            }
        } else {
            inPreachMode = false;
        }
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_conference;
    }

    @Override
    public boolean enableFastClickIntercept() {
        return false;
    }

    /**
     * A new state of -1 shows the disconnect toast; any other change of state shows the
     * network-changed toast. Both stop the decode watchdog and arm networkChanged for the next
     * disconnect.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void networkChanged(NetworkState netState) {
        if (netState.getNewNetState() == -1) {
            networkChanged = true;
            stopPeerConnectionCheckTimer();
            ToastUtil.toast(ConferenceActivity.this, getString(R.string.network_disconnect));
        } else if (netState.getNewNetState() != netState.getOldNetState()) {
            networkChanged = true;
            stopPeerConnectionCheckTimer();
            ToastUtil.toast(ConferenceActivity.this, getString(R.string.network_changed));
        }
    }

    /**
     * A failed ECM connection shows the reconnect overlay only after a network change and when the
     * terminal was not reset.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEcmConnectionState(EcmConnectionState connState) {
        LogUtil.d("ConferenceActivity", JsonUtils.toJson(connState));
        if (connState.getCode() != 200 && !terminalReset) {
            if (networkChanged) {
                showConferenceReconnect(true);
            }
        }
    }

    @Override
    public void onEnded() {
    }

    @Override
    public void onServerReconnected() {

    }

    /**
     * Cancels any pending automatic removal and removes the current banner before showing the new
     * one, so only one banner is visible.
     */
    private void showCustomConferenceMessage(String message, String position, long interval, String tag) {
        messageHandler.removeCallbacksAndMessages(null);

        removeConferenceMessage();
        showConferenceMessage(message, position, interval, tag);
    }

    /**
     * Adds a banner at the "top", at the "bottom" or in the centre. A positive interval removes it
     * after that many milliseconds, a negative one keeps it, and an empty message or a zero
     * interval shows nothing.
     */
    private void showConferenceMessage(String message, String position, long interval, String tag) {
        if (TextUtils.isEmpty(message) || 0 == interval) {
            return;
        }

        final ViewGroup rootLayout = findViewById(R.id.layout_meeting);

        tvMessage = new TextView(ConferenceActivity.this);
        tvMessage.setTag(tag);
        tvMessage.setText(message);
        tvMessage.setTextColor(Color.WHITE);
        tvMessage.setBackgroundResource(R.drawable.shape_toast);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        switch (position) {
            case "top":
                lp.topMargin = DensityUtil.dp2px(this, 60) + ImmersionBar.getStatusBarHeight(this);
                lp.leftMargin = DensityUtil.dp2px(this, 10);
                lp.rightMargin = DensityUtil.dp2px(this, 10);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                lp.addRule(RelativeLayout.ALIGN_TOP, R.id.video_layout);
                break;
            case "bottom":
                lp.bottomMargin = DensityUtil.dp2px(this, 60);
                lp.leftMargin = DensityUtil.dp2px(this, 10);
                lp.rightMargin = DensityUtil.dp2px(this, 10);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.video_layout);
                break;
            default:
                lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                lp.leftMargin = DensityUtil.dp2px(this, 10);
                lp.rightMargin = DensityUtil.dp2px(this, 10);
        }

        final TextView messageView = tvMessage;
        rootLayout.post(() -> {
            LogUtil.d("ConferenceActivity", "addView: " + tag);
            // Inserted at child index 1 of the meeting layout so it is drawn above the first
            // child.
            rootLayout.addView(messageView, 1, lp);

        });

        if (interval > 0) {
            messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    removeConferenceMessage();
                }
            }, interval);
        }
    }

    /**
     * Removes the banner from the layout on a later UI pass.
     */
    private void removeConferenceMessage() {
        if (null != tvMessage) {
            final ViewGroup rootLayout = findViewById(R.id.layout_meeting);
            // capture the current view so a message shown right after is not the one removed
            final TextView currentMessage = tvMessage;
            rootLayout.post(() -> {
                rootLayout.removeView(currentMessage);
            });
        }
    }

    /**
     * Removes the banner only when it is the "share paused" one, which happens when the shared
     * stream ends.
     */
    private void removeScreenSharingPauseMessage() {
        if (null != tvMessage) {
            if ("shareStream.pause".equals(tvMessage.getTag())) {
                final ViewGroup rootLayout = findViewById(R.id.layout_meeting);
                runOnUiThread(() -> {
                    rootLayout.removeView(tvMessage);
                });
            }
        }
    }

    /**
     * Keeps only messages for this conference; before the chat panel exists they go to the buffer
     * handed over on its first open.
     */
    @Override
    public void onLiveMessage(LiveMessage message) {
        super.onLiveMessage(message);
        if (TextUtils.equals(confId, message.getLiveId())) {
            if (null != chatFragment) {
                chatFragment.addMessage(message);
            } else {
                messageList.add(message);
            }
        }
    }

    /**
     * For CANCEL_IMAGE, the listed URIs are recalled. The open chat panel handles them itself;
     * otherwise the first buffered image whose URI or thumbnail matches is replaced by the cancel
     * placeholder.
     */
    @Override
    public void onLiveOperator(LiveOperator operator) {
        super.onLiveOperator(operator);
        switch (operator.getOperate()) {
            case CANCEL_IMAGE:
                List<String> uriList = new ArrayList<>();
                if (operator.getData() instanceof JSONArray) {
                    JSONArray jsonArray = (JSONArray) operator.getData();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        uriList.add(jsonArray.opt(i).toString());
                    }
                }
                if (null != chatFragment) {
                    chatFragment.cancelImage(uriList);
                } else {
                    for (LiveMessage message : messageList) {
                        if (message.getMessageType() == LiveMessage.MessageType.IMAGE) {
                            LiveMessagePayload payload = (LiveMessagePayload) message.getMsg();
                            if (uriList.contains(payload.getUri()) || uriList.contains(payload.getThumbnail())) {
                                String uri = ImageUtil.imageTranslateUri(R.drawable.cancel_image);
                                if (message.isSend()) {
                                    ((LocalLiveMessagePayload) payload).setLocalUri(uri);
                                }
                                payload.setThumbnail(uri);
                                payload.setUri(uri);
                                break;
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns null before a join.
     */
    private String getMyParticipantId() {
        if (null != conferenceInfo) {
            return conferenceInfo.self().id;
        }
        return null;
    }

    /**
     * Removes the participants panel at once, even after state is saved, so the rejoin builds it
     * again from a fresh snapshot.
     */
    private void resetParticipantFragment() {
        if (null != participantsFragment && participantsFragment.isAdded()) {
            getSupportFragmentManager().beginTransaction()
                    .remove(participantsFragment)
                    .commitNowAllowingStateLoss();
            participantsFragment = null;
        }
    }

    /**
     * Starts the leave fallback before leaving; if leave throws, the screen closes at once, and
     * without a client it simply finishes.
     */
    private void leaveRoom() {
        networkChanged = false;
        if (null != client) {
            try {
                countDownLeave();
                client.leave();
            } catch (Exception e) {
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1: screen capture permission, 2: overlay permission settings
        if (requestCode == SCREEN_RECORD) {
            if (resultCode == RESULT_OK) {
                // Keeps the consent result, then the overlay permission decides whether sharing
                // starts.
                projectionIntent = data;
                requestOverlayPermissionAndScreenSharing();
            } else {
                ToastUtil.toast(ConferenceActivity.this, getString(R.string.sharing_permission_denied));
            }
        } else if (requestCode == SCREEN_SHARING_REQ_CODE) {
            // Below Android 6 this code is never requested, because overlays need no runtime
            // permission there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    ToastUtil.toast(ConferenceActivity.this, getString(R.string.floating_permission_denied));
                } else {
                    startScreenSharingOverlayServiceAndPublish();
                }
            }
        }
    }

    /**
     * Starts the floating-window service when overlays are allowed, or unconditionally below
     * Android 6.
     */
    private void requestOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(this)) {
                startService(new Intent(this, ScreenSharingOverlayService.class));
            }
        } else {
            startService(new Intent(this, ScreenSharingOverlayService.class));
        }
    }

    /**
     * Sends the user to the overlay settings when needed; onActivityResult then checks again. With
     * permission already granted, sharing starts at once.
     */
    private void requestOverlayPermissionAndScreenSharing() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                try {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, SCREEN_SHARING_REQ_CODE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                startScreenSharingOverlayServiceAndPublish();
            }
        } else {
            startScreenSharingOverlayServiceAndPublish();
        }
    }

    /**
     * Starts the floating service, then builds the screen capturer on the executor in the current
     * orientation and publishes it as H264 with a cap of 1500. Success starts the BFCP dual stream
     * for SIP peers; failure stops the capturer.
     */
    private void startScreenSharingOverlayServiceAndPublish() {
        startService(new Intent(this, ScreenSharingOverlayService.class));

        executor.execute(() -> {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                screenCapturer = new OwtScreenCapturerAndroid(projectionIntent, 1280, 720);
            } else {
                screenCapturer = new OwtScreenCapturerAndroid(projectionIntent, 720, 1280);
            }
            // The consent intent is single-use, so the next share asks the user again.
            projectionIntent = null;

            localScreenStream = new LocalStream(screenCapturer);

            VideoEncodingParameters encParams = new VideoEncodingParameters(
                    new VideoCodecParameters(MediaCodecs.VideoCodec.H264), 1500);
            PublishOptions options = PublishOptions.builder()
                    .addVideoParameter(encParams)
                    .build();
            client.publish(localScreenStream, options, new ActionCallback<Publication>() {
                @Override
                public void onSuccess(Publication publication) {
                    LogUtil.d("ConferenceActivity", "publish screen success");
                    screenPublication = publication;
                    updateBfcpDualStream(true, publication.id());
                }

                @Override
                public void onFailure(OwtError error) {
                    LogUtil.e("ConferenceActivity", "publish screen failed: " + error.errorMessage);
                    if (screenCapturer != null) {
                        screenCapturer.stopCapture();
                        screenCapturer = null;
                    }
                }
            });
        });
    }

    /**
     * Posts a SIP call request to the room with peer URI "event:StartBFCP" or "event:StopBFCP" and
     * audio and video out bound to the given id; the callers pass the screen publication id.
     */
    final void updateBfcpDualStream(boolean start, String userId) {
        MediaOptions options = new MediaOptions();
        options.setPeerURI(start ? "event:StartBFCP" : "event:StopBFCP");
        options.getMediaIn().setAudio(true);
        options.getMediaIn().setVideo(true);
        options.getMediaOut().setAudio(new MediaOptions.Audio(userId));
        options.getMediaOut().setVideo(new MediaOptions.Video(userId));

        AsyncHttpUtil.postJson()
                .url(emcuUrl + "/rooms/" + conferenceInfo.id() + "/sipcalls")

                .addHeaderParam("Authorization", Config.EMCU_TOKEN)
                .reqObj(options)
                .requestInterceptor(new GsonRequestInterceptor())
                .build()
                .request(new StringRequestCallable() {
                    @Override
                    public void onSuccess(String response) {

                    }

                    @Override
                    public void onFailed(int code, String msg) {
                        LogUtil.e("ConferenceActivity", "sipcalls BFCP failed: " + msg);
                    }
                });
    }

    /**
     * Posts a notification with the meeting title, number and a mic button whose icon follows
     * audioMute. The button broadcasts "AudioMute" with this package name, which
     * ConfControllReceiver requires, and tapping the body reopens this activity.
     */
    private void sendScreenLockNotification() {

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 999, new Intent(this, ConferenceActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.layout_meeting_screen_off);

        Intent muteIntent = new Intent("AudioMute");
        muteIntent.putExtra("packageName", getPackageName());
        PendingIntent muteBtn = PendingIntent.getBroadcast(this, 1, muteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.iv_mic_switch, muteBtn);
        remoteViews.setTextViewText(R.id.tv_meeting_title, confInfo.getDescription());
        remoteViews.setTextViewText(R.id.tv_meeting_time, confInfo.getConfNum());
        remoteViews.setImageViewResource(R.id.iv_mic_switch, audioMute ? R.drawable.ic_audio_off : R.drawable.ic_audio_on);
        if (null == notifyUtil) {
            notifyUtil = new NotifyUtil(this, Constant.NOTIFICATION_ID_CONFERENCE, Constant.NOTIFICATION_CHANNEL_ID_MEDIA_CONTROL);
        }
        notifyUtil.notifyCustomView(remoteViews, pendingIntent, R.mipmap.ic_logo, "会议锁屏通知", false, false, false);
    }


    /**
     * Handles the app's own control broadcasts; anything without this package name or without an
     * action is ignored.
     */
    public class ConfControllReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (null == intent) {
                return;
            }
            if (!getPackageName().equals(intent.getStringExtra("packageName"))) {
                return;
            }
            if (null == intent.getAction()) {
                return;
            }
            switch (intent.getAction()) {
                case "AudioMute":
                    LogUtil.d("ConferenceActivity", "AudioMute performClick");
                    if (null != llMicSwitch) {
                        llMicSwitch.performClick();
                    }
                    break;
                case "StopScreenSharing":
                    unpublishScreen();
                    break;
                case "onConfigurationChanged":
                    updateScreenCapture(intent.getBooleanExtra("land", false));
                    break;
                case "LeaveConf":
                    // Leaves without the countdown fallback and closes the screen immediately.
                    client.leave();
                    finish();
                    break;
            }
        }
    }

    /**
     * reconnecting blocks footer clicks and the rejoin button, and onRestart uses it to replay a
     * join.
     */
    private void showConferenceReconnect(boolean show) {
        reconnecting = show;
        runOnUiThread(() -> {
            conferenceReconnectLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        });
    }

    /**
     * Built once and not cancellable. "Rejoin" runs a first-join flow only while no reconnect is
     * in progress; "Leave" leaves the room.
     */
    private void showReJoinDialog() {
        LogUtil.d("ConferenceActivity", "showReJoinDialog");
        runOnUiThread(() -> {
            if (reJoinDialog == null) {
                reJoinDialog = new NormalDialog(this).setTitle(getString(R.string.prompt))
                        .setContent("网络异常，请检查网络设置，或尝试重新入会")
                        .setDialogCancelable(false)
                        .setYesOnclickListener("重新入会", (data, dialog) -> {
                            dialog.dismiss();
                            if (!reconnecting) {
                                queryIpAndJoin(false);
                            }
                        })
                        .setNoOnclickListener("离开会议", (data, dialog) -> {
                            leaveRoom();
                        });
            }
            reJoinDialog.show();
        });

    }

    /**
     * Dismisses on the UI thread because joinInternal calls it from the join callback.
     */
    private void hideReJoinDialog() {
        LogUtil.d("ConferenceActivity", "hideReJoinDialog");
        if (reJoinDialog != null) {
            LogUtil.d("ConferenceActivity", "hideReJoinDialog reJoinDialog != null");
            runOnUiThread(() -> {
                reJoinDialog.dismiss();
            });
        }
    }

    /**
     * Sizes the video container to the full screen pixel size; initView and onConfigurationChanged
     * call it so rotation swaps width and height.
     */
    private void updateVideoLayoutSize() {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) fragmentContainer.getLayoutParams();
        lp.height = DensityUtil.getScreenHeightPixels(this);
        lp.width = DensityUtil.getScreenWidthPixels(this);
        fragmentContainer.setLayoutParams(lp);
    }
}
