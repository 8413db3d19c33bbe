/*
 * Runs a SIP conference call screen: it reads the call details from the launching intent and makes
 * sure a display name and the camera and microphone permissions exist. It then lets VideoFragment
 * hand back its two renderers, so SipConferenceConnection can be configured and joined. A
 * successful join starts the call timer, unlocks the footer and publishes local media. Remote
 * streams that arrive through the ConferenceListener callbacks are subscribed either as the SIP
 * peer or as a screen share, and VideoFragment switches between audio and video layouts to match.
 * Host commands arrive as JSON messages and drive the same mute and publish paths as the footer
 * buttons, with audioMute, videoMute and noMedia as the shared button state. Screen sharing chains
 * a capture-consent request, an overlay-permission check and a publish, while a broadcast carrying
 * this package's name, the back key or the cancel button can end the call.
 */
package com.alvoria.phone.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import api.GlobalEgl;
import api.callback.ConferenceListener;
import api.model.ParticipantInfo;
import api.model.Result;

import cm.CallManager;
import cm.listener.FunCallback;
import cm.model.UlinkError;
import cm.rtc.SipConferenceConnection;
import cm.utils.StreamUtil;

import com.alvoria.phone.R;
import com.alvoria.phone.fragment.AudioSwitchFragment;
import com.alvoria.phone.fragment.DtmfFragment;
import com.alvoria.phone.fragment.SettingsFragment;
import com.alvoria.phone.fragment.StatsFragment;
import com.alvoria.phone.fragment.VideoFragment;
import com.alvoria.phone.model.Config;
import api.model.ErrorMsg;
import com.alvoria.phone.model.MeetingBackgroundModel;
import com.alvoria.phone.model.VideoChatType;
import com.alvoria.phone.service.ScreenSharingOverlayService;
import com.alvoria.phone.utils.AudioOutputUtil;
import api.util.DensityUtil;
import com.alvoria.phone.utils.LogUtil;
import com.alvoria.phone.utils.NumberUtil;
import com.alvoria.phone.utils.RingtoneUtil;
import com.alvoria.phone.utils.SpfUtils;
import com.alvoria.phone.utils.ToastUtil;
import com.alvoria.phone.utils.UserUtil;
import com.alvoria.phone.view.BottomDialog;
import com.alvoria.phone.view.LoadingProgressDialog;
import com.alvoria.phone.view.NormalDialog;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.JsonRequestCallable;
import com.mideto.base.http.interceptor.GsonResponseInterceptor;
import com.mideto.base.json.JsonUtils;
import com.mideto.base.log.LogManager;
import com.google.gson.reflect.TypeToken;
import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;

import ecm.model.CallMessage;
import ecm.model.ConfInfo;
import ecm.model.SubscribeMessage;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SurfaceViewRenderer;

import owt.base.ActionCallback;
import owt.base.AudioCodecParameters;
import owt.base.MediaCodecs;
import owt.base.MediaConstraints;
import owt.base.OwtError;
import owt.base.RemoteStream;
import owt.base.VideoCodecParameters;
import owt.conference.ConferenceInfo;
import owt.conference.Publication;
import owt.conference.SubscribeOptions;
import owt.conference.Subscription;

/**
 * 呼叫sip参会
 */
public class SipConferenceActivity extends BaseActivity implements View.OnClickListener
        , VideoFragment.VideoFragmentListener, ConferenceListener {
    /**
     * 截屏标志
     */
    private static final int SCREEN_RECORD = 1;
    /**
     * Request code matched in onActivityResult when the user returns from the system
     * overlay-permission page; it must stay different from SCREEN_RECORD, which tags the
     * screen-capture consent result.
     */
    private static final int OVERLAY_PERMISSION_REQ_CODE = 2;
    private static final String TAG = "SipConferenceActivity";
    /**
     * True means muted. Both flags are first set in initData from intent extras, are written
     * afterwards only inside updateMediaUI when keepAVStatus is false, and are read by publish to
     * decide whether audio and video are sent.
     */
    private boolean videoMute;
    private boolean audioMute;
    private LinearLayout llConferenceFooter;
    private ConstraintLayout llConferenceHeader;
    /**
     * Mirrors whether the header and footer are visible; showHeaderFooter keeps it in step, and it
     * feeds the ImmersionBar status-bar choice and the VideoFragment banner height.
     */
    private boolean isHeaderFooterShow = true;
    private TextView tvLeave;
    private TextView tvMeetingId;
    private TextView tvMeetingPassword;
    private LinearLayout llMicSwitch;
    private LinearLayout llCamSwitch;
    private LinearLayout llNumpad;
    private LinearLayout llMore;
    private CallMessage callMessage;
    private VideoFragment videoFragment;
    private SettingsFragment settingsFragment;
    private StatsFragment statsFragment;
    private DtmfFragment dtmfFragment;
    private boolean outgoing;
    private String calledName;
    private String mLocalName;
    private String mLocalUri;
    private String mPeerUri;
    private String mGateway;
    private ConfInfo mSipConfInfo;
    private String mCallId;
    /**
     * Set on the first onMyStreamAdded so the activity's own video is removed from the mix only
     * once, even if the callback repeats.
     */
    private boolean hasSendStreamId;
    private LeaveConfReceiver leaveConfReceiver;
    private Chronometer chroTime;
    private NormalDialog leaveDialog;
    private NormalDialog renameDialog;
    private BottomDialog moreDialog;
    /**
     * Remembers the layout last chosen by switchAudioMode or switchVideoMode, so the same layout
     * can be restored when a screen share ends.
     */
    private boolean inAudioMode;
    private String emcuUrl;
    private ConstraintLayout callingLayout;
    private Group groupCancel;
    private TextView userHeaderCover, userDisplayName;
    private ImageView ivCancel;
    /**
     * Current subscription to the SIP peer's stream; it is stopped before a new subscription is
     * made and when that stream ends.
     */
    private Subscription sipSub;
    /**
     * Read by publish, unpublish and the pubOn message handler; pubOn republishes only while this
     * is true.
     */
    private boolean noMedia;
    /**
     * Last SIP and screen-share streams reported by onStreamAdded, kept so onRoomReconnected can
     * subscribe to them again.
     */
    private RemoteStream remoteSipStream, remoteScreenStream;
    /**
     * Non-null while this device's screen share is published; it picks the more-dialog item text
     * and the status posted in MeetingBackgroundModel.
     */
    private Publication screenPublication;
    private FrameLayout flVideoContainer;
    /**
     * True between onResume or onRestart and onStop; the inverted value is posted as the
     * background flag in MeetingBackgroundModel.
     */
    private boolean isActivityForeground;
    private ImageView ivCameraSwitch;
    /**
     * Screen-capture consent data, held from onActivityResult until it is passed to publishScreen
     * on the connection, and cleared right after that call.
     */
    private Intent projectionIntent;

    @Override
    public void initView() {
        //保持屏幕
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 用于显示会议时长
        chroTime = new Chronometer(this);
        ivCameraSwitch = findViewById(R.id.iv_cam_direction_switch);
        tvLeave = findViewById(R.id.tv_leave);
        tvMeetingId = findViewById(R.id.tv_meeting_id);
        tvMeetingPassword = findViewById(R.id.tv_meeting_password);
        llMicSwitch = findViewById(R.id.ll_mic_switch);
        llCamSwitch = findViewById(R.id.ll_cam_switch);
        llNumpad = findViewById(R.id.ll_numpad);
        llMore = findViewById(R.id.ll_more);
        llConferenceFooter = findViewById(R.id.include_conference_footer);
        llConferenceHeader = findViewById(R.id.include_conference_header);
        flVideoContainer = findViewById(R.id.fl_video_container);
        //正在呼叫
        callingLayout = findViewById(R.id.calling);
        groupCancel = findViewById(R.id.group_audio_cancel);
        userHeaderCover = findViewById(R.id.tv_audio_call_user_head);
        userDisplayName = findViewById(R.id.tv_audio_call_user);
        ivCancel = findViewById(R.id.btn_audio_cancel);
        // All taps are routed to onClick, which dispatches on the view id.
        ivCameraSwitch.setOnClickListener(this);
        tvLeave.setOnClickListener(this);
        llMicSwitch.setOnClickListener(this);
        llCamSwitch.setOnClickListener(this);
        llMore.setOnClickListener(this);
        llNumpad.setOnClickListener(this);
        flVideoContainer.setOnClickListener(this);
        //ulinksip参会隐藏“数字键盘”
        if (isUlinkSip()){
            llNumpad.setVisibility(View.GONE);
        }
        //ipt呼叫
        if (isIPTCall()) {
            // For an IPT call the header and footer start hidden, and the calling layout shows the
            // last two characters of the called name plus the full name until a SIP subscription
            // succeeds and hides it.
            showHeaderFooter(false);

            userHeaderCover.setText(getLastTwoDisplayname(getCalledName()));
            userDisplayName.setText(getCalledName());
            callingLayout.setVisibility(View.VISIBLE);
            groupCancel.setVisibility(View.VISIBLE);
            ivCancel.setOnClickListener(this);
            //ipt呼叫隐藏“数字键盘”
            llNumpad.setVisibility(View.GONE);
        }
        // From API R on, the status bar is left to ImmersionBar's defaults; on older versions it
        // is hidden whenever the header and footer are hidden, which is not the case on first
        // layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ImmersionBar.with(this)
                    .titleBar(llConferenceHeader)
                    .statusBarDarkFont(false)
                    .keyboardEnable(true)
                    .init();
        } else {
            ImmersionBar.with(this)
                    .hideBar(isHeaderFooterShow ? BarHide.FLAG_SHOW_BAR : BarHide.FLAG_HIDE_STATUS_BAR)
                    .titleBar(llConferenceHeader)
                    .statusBarDarkFont(false)
                    .keyboardEnable(true)
                    .init();
        }
        // Reads mSipConfInfo, so initData must have filled it from the intent before this point.
        setConferenceInfo();
        //入会前不可点击
        switchFooterClickable(false);
        // Registered users go straight to the permission check; others must first enter a display
        // name. Both paths end in showVideoFragment, whose renderer callback triggers the join.
        if (UserUtil.isRegisterUser()) {
            requestPermissions();
        } else {
            showUserNameDialog();
        }
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_sip_conference;
    }

    @Override
    public void initData() {
        Intent intent = getIntent();
        callMessage = intent.getParcelableExtra("message");
        // Outgoing only when the extra equals this exact string; a missing or different value
        // means an incoming call.
        outgoing = "call_outgoing".equals(intent.getStringExtra("call_direction"));
        calledName = intent.getStringExtra("called_name");
        mLocalName = intent.getStringExtra("local_name");
        mLocalUri = intent.getStringExtra("local_uri");
        mPeerUri = intent.getStringExtra("remote_uri");
        mGateway = intent.getStringExtra("gateway");
        mSipConfInfo = intent.getParcelableExtra("sip_conf_info");
        // The extras default to true, meaning media on, so a missing extra leaves the call
        // unmuted; the values are inverted because the fields store mute state.
        audioMute = !intent.getBooleanExtra("sp_audio_default", true);
        videoMute = !intent.getBooleanExtra("sp_video_default", true);
        mCallId = intent.getStringExtra("call_id");
        emcuUrl = SpfUtils.getString("sp_emcu_url", "https://192.168.241.176");
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        registerLeaveConfReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only sets the flag; the background status is posted from onRestart and onStop.
        isActivityForeground = true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        isActivityForeground = true;
        // Coming back from the background posts a status whose background flag is false.
        changeMeetingBackgroundStatus();
    }


    @Override
    protected void onStop() {
        super.onStop();
        isActivityForeground = false;
        // Going to the background posts a status whose background flag is true, so other screens
        // can show that a meeting is running.
        changeMeetingBackgroundStatus();
    }

    /**
     * Blocking name prompt for unregistered users, prefilled with the stored name. An empty entry
     * keeps the dialog open with a toast; a valid one becomes mLocalName, the name used by
     * joinMeeting, and continues to permissions. Cancel closes the activity.
     */
    private void showUserNameDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_displayname, null);
        EditText editText = view.findViewById(R.id.et_displayname);
        editText.setText(SpfUtils.getString("ulink_name", ""));
        new NormalDialog(this)
                .setTitle("显示名")
                .setContent(view)
                .setDialogCancelable(false)
                .setYesOnclickListener(getString(R.string.dialog_confirm), (view1, dialog) -> {
                    String name = editText.getText().toString();
                    if (TextUtils.isEmpty(name)) {
                        ToastUtil.toast(this, "用户名不能为空");
                    } else {
                        dialog.dismiss();
                        mLocalName = name;
                        hideInputMethod();
                        requestPermissions();
                    }
                })
                .setNoOnclickListener(getString(R.string.dialog_cancel), (view1, dialog) -> {
                    dialog.dismiss();
                    finish();
                })
                .show();
    }

    /**
     * 返回是否为ipt呼叫
     *
     * @return 返回是否为ipt呼叫
     */
    private boolean isIPTCall() {
        // Read from the intent on each call, with false when the extra is absent.
        return getIntent().getBooleanExtra("ipt_call", false);
    }

    /**
     * 返回是否为ulinksip呼叫
     *
     * @return 返回是否为ulinksip呼叫
     */
    private boolean isUlinkSip() {
        return getIntent().getBooleanExtra("ulink_sip", false);
    }

    /**
     * 返回用户显示名称
     *
     * @return 获取到的用户名
     */
    private String getCallerName() {
        return SpfUtils.getString("ulink_name", "");
    }

    /**
     * 返回被叫用户名
     *
     * @return 被叫用户名
     */
    private String getCalledName() {
        return calledName;
    }

    /**
     * Gives the avatar text from the trimmed name. For example "Alice Wong" gives "ng", " A "
     * trims to "A" and is returned whole, and null or blank input gives an empty string.
     */
    private String getLastTwoDisplayname(String displayName) {
        if (displayName == null) {
            return "";
        }
        displayName = displayName.trim();
        int length = displayName.length();
        if (length <= 0) {
            return "";
        }
        // 不足两个字符时原样返回
        return length >= 2 ? displayName.substring(length - 2) : displayName;
    }

    /**
     * 改变会议状态
     */
    private void changeMeetingBackgroundStatus() {
        // Picks the status from screenPublication: without a share the status is "in meeting" with
        // a sharing flag of false, and the overlay service is also started when overlay drawing is
        // allowed; with a share it is "sharing" with the flag true. The chronometer base and the
        // inverted foreground flag go into both sticky events.
        if (screenPublication == null) {
            onlyRequestOverlayPermission();
            EventBus.getDefault().postSticky(new MeetingBackgroundModel("会议中", chroTime.getBase(), !isActivityForeground, false, VideoChatType.SIP_CONF));
        } else {
            EventBus.getDefault().postSticky(new MeetingBackgroundModel("共享中", chroTime.getBase(), !isActivityForeground, true, VideoChatType.SIP_CONF));
        }
    }

    /**
     * 注册收到离开会议广播时执行相应操作
     */
    private void registerLeaveConfReceiver() {
        // Listens only for the LeaveConf action, and RECEIVER_NOT_EXPORTED keeps other apps from
        // reaching it; LeaveConfReceiver also checks the package name extra.
        leaveConfReceiver = new LeaveConfReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("LeaveConf");
        registerReceiver(leaveConfReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    private void unregisterLeaveConfReceiver() {
        // The null check lets this run even if registration never happened.
        if (leaveConfReceiver != null) {
            unregisterReceiver(leaveConfReceiver);
        }
    }

    @Override
    public void onCallMessage(CallMessage callMessage) {
        // Keeps the latest call message and, when it carries text, shows the localized ErrorMsg
        // text for its numeric code instead of the raw message.
        super.onCallMessage(callMessage);
        this.callMessage = callMessage;
        LogUtil.d(TAG, "onCallMessage：" + JsonUtils.toJson(callMessage));
        if (!TextUtils.isEmpty(callMessage.getMsg())) {
            ToastUtil.toast(this, ErrorMsg.getByCode(NumberUtil.parseInt(callMessage.getMsgCode())).getCurrentLangMsg(this));
        }
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.tv_leave) {
            showLeaveDialog();
        } else if (id == R.id.ll_mic_switch) {
            // The new mute state is applied to the field and the icon at once, with the button
            // disabled; success re-enables it, and failure restores the opposite state so the icon
            // matches what was actually sent.
            boolean mute = !audioMute;
            updateMediaUI(llMicSwitch, mute, false, false);
            SipConferenceConnection.getInstance().muteAudio(mute, mute, new ActionCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    updateMediaUI(llMicSwitch, mute, true, false);
                }

                @Override
                public void onFailure(OwtError error) {
                    ToastUtil.toast(SipConferenceActivity.this, "操作失败：" + error.errorMessage);
                    //恢复按钮
                    updateMediaUI(llMicSwitch, !mute, true, false);
                }
            });
        } else if (id == R.id.ll_cam_switch) {
            // Same optimistic flow as the microphone: the icon and videoMute change first with the
            // button disabled, and a failure rolls both back to !mute.
            boolean mute = !videoMute;
            updateMediaUI(llCamSwitch, mute, false, false);
            SipConferenceConnection.getInstance().muteVideo(mute, true, new ActionCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    updateMediaUI(llCamSwitch, mute, true, false);
                }

                @Override
                public void onFailure(OwtError error) {
                    ToastUtil.toast(SipConferenceActivity.this, "操作失败：" + error.errorMessage);
                    //恢复按钮
                    updateMediaUI(llCamSwitch, !mute, true, false);
                }
            });
        } else if (id == R.id.ll_numpad) {
            // Stays selected while the keypad is open; DtmfFragment's onDismiss callback clears
            // it.
            v.setSelected(true);
            showDtmf();
        } else if (id == R.id.ll_more) {
            showMoreDialog();
        } else if (id == R.id.iv_cam_direction_switch) {
            SipConferenceConnection.getInstance().switchCamera();
        } else if (id == R.id.tv_more_cancel) {
            // Only reachable from inside the more dialog, so moreDialog already exists here.
            moreDialog.dismiss();
        } else if (id == R.id.btn_audio_cancel) {
            leaveRoom();
        }
    }

    /**
     * An empty PIN shows the no-password string rather than a blank field.
     */
    private void setConferenceInfo() {
        tvMeetingId.setText(mSipConfInfo.getConfNum());
        tvMeetingPassword.setText(TextUtils.isEmpty(mSipConfInfo.getPin()) ? getString(R.string.no_password) : mSipConfInfo.getPin());
    }

    /**
     * Each call builds a new fragment and replaces the container's content. The banner height
     * starts at 55dp when the header is visible, and this activity is set as the listener that
     * receives onRenderer and onFragmentClick.
     */
    private void showVideoFragment() {
        videoFragment = new VideoFragment();
        videoFragment.init(GlobalEgl.getEglBase());
        videoFragment.setBannerHeight(isHeaderFooterShow ? DensityUtil.dp2px(this, 55) : 0);
        videoFragment.setListener(this);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fl_video_container, videoFragment)
                .commit();
    }

    private void requestPermissions() {
        if (hasPermissions()) {
            showVideoFragment();
        } else {
            // Request code 0 is the value onRequestPermissionsResult checks.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 0);
        }
    }

    private boolean hasPermissions() {
        // Before API M the permissions are granted at install time, so the check reports true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED) {
                    return false;
                }
            }
        }
        return true;
    }

    private void loadAudioSwitchFragment() {
        // Looked up by tag so a second remote SIP stream, or a reconnect, does not add another
        // copy; commitNowAllowingStateLoss adds it at once and does not throw if state was already
        // saved.
        AudioSwitchFragment audioSwitchFragment = (AudioSwitchFragment) getSupportFragmentManager().findFragmentByTag(AudioSwitchFragment.class.getSimpleName());
        if (audioSwitchFragment == null) {
            audioSwitchFragment = new AudioSwitchFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fl_audio_switch_container, audioSwitchFragment, AudioSwitchFragment.class.getSimpleName()).commitNowAllowingStateLoss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permissions are checked again rather than trusting grantResults, and any refusal closes
        // the activity because the call cannot run without camera and microphone.
        if (requestCode == 0) {
            if (hasPermissions()) {
                showVideoFragment();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onRenderer(SurfaceViewRenderer localRenderer, SurfaceViewRenderer remoteRenderer) {
        // The stored eMCU auth is required; without it the activity closes before any connection
        // setup.
        String auth = SpfUtils.getString("sp_emcu_auth", "");
        LogUtil.d(TAG, "auth is empty: " + "".equals(auth));
        if ("".equals(auth)) {
            ToastUtil.toast(this, "认证信息为空");
            finish();
            return;
        }
        // Configures the shared connection with both renderers, a 640x360 main stream and a
        // 1280x720 second stream for projection, and registers this activity as listener before
        // init. The outgoing ringtone then plays until onStreamAdded stops it, and joinMeeting
        // runs only after init.
        SipConferenceConnection
                .getInstance()
                .setContext(this)
                .setIceServers(Config.getIceServers())
                .setUrl(emcuUrl)
                .setApiUrl(Config.getVmsUrl())
                .setAuth(auth)
                .setLocalRenderer
                        (localRenderer)
                .setRemoteRenderer(remoteRenderer)
                .setMainResolution("640x360")
                .setSecondResolution("1280x720")
                .setSecondSourceName("Android-Projection")
                .addListener(this)
                .init();
        //播放等待接听铃声
        RingtoneUtil.getInstance(this).playOutgoingRingtone();
        //入会
        joinMeeting();
    }

    @Override
    public void onFragmentClick() {
        // A tap on the video hides the keyboard and toggles the header and footer.
        hideInputMethod();
        switchHeadFooter();
    }

    @Override
    public void onSubscribeMessage(SubscribeMessage subscribeMessage) {
        super.onSubscribeMessage(subscribeMessage);
        // Only ConfInfo payloads are used, and the views are updated on the UI thread because the
        // message may be delivered on another thread.
        if (subscribeMessage.getInfo() instanceof ConfInfo) {
            mSipConfInfo = (ConfInfo) subscribeMessage.getInfo();
            runOnUiThread(() -> {
                setConferenceInfo();
                if (settingsFragment != null) {
                    settingsFragment.updateConfInfo(mSipConfInfo);
                }
            });
        }
    }

    private void joinMeeting() {
        // The join sends the local name and URIs, the gateway, the meeting PIN, the call id, the
        // register ids and the call direction.
        String cmId = CallManager.getInstance().getRegister().getCmId();
        String userId = CallManager.getInstance().getRegister().getUserId();
        SipConferenceConnection.getInstance()
                .join(mLocalName, mLocalUri, mPeerUri, mGateway, mSipConfInfo.getPin(), mCallId, cmId, userId, outgoing, new ActionCallback<ConferenceInfo>() {
                    @Override
                    public void onSuccess(ConferenceInfo conferenceInfo) {
                        LogUtil.d(TAG, "join success: " + JsonUtils.toJson(conferenceInfo));
                        // chroTime is never placed in a layout; it is only started here, and its
                        // base is what MeetingBackgroundModel carries as the meeting's time
                        // reference.
                        chroTime.start();
                        switchFooterClickable(true);
                        // 入会成功后进行推流
                        publish();
                    }

                    @Override
                    public void onFailure(OwtError err) {
                        // A failed join shows the error and closes the screen; no retry is made.
                        LogUtil.d(TAG, "join error: " + err.errorMessage);
                        ToastUtil.toast(SipConferenceActivity.this, "入会失败：" + err.errorMessage);
                        finish();
                    }
                });
    }

    /**
     * Footer buttons stay unclickable from initView until the join succeeds; the leave text is not
     * affected.
     */
    private void switchFooterClickable(boolean clickable) {
        llMicSwitch.setClickable(clickable);
        llCamSwitch.setClickable(clickable);
        llNumpad.setClickable(clickable);
        llMore.setClickable(clickable);
    }

    private void unpublish() {
        // On success the camera and microphone icons show muted and are clickable again, with
        // audioMute and videoMute kept because keepAVStatus is true. On failure they are redrawn
        // from the unchanged flags.
        SipConferenceConnection.getInstance().unpublish(new ActionCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // 恢复，不改变按钮状态，但可以点击
                updateMediaUI(llNumpad, true, true, true);
                updateMediaUI(llCamSwitch, true, true, true);
                updateMediaUI(llMicSwitch, true, true, true);
            }

            @Override
            public void onFailure(OwtError error) {
                // 维持原状，不改变按钮状态，但可以点击
                updateMediaUI(llNumpad, noMedia, true, true);
                updateMediaUI(llCamSwitch, videoMute, true, true);
                updateMediaUI(llMicSwitch, audioMute, true, true);
            }
        });
    }

    private void publish() {
        // Sends audio only when audioMute is false and video only when videoMute is false. On
        // success each icon shows muted if noMedia or its own flag is set; on failure the buttons
        // are re-enabled and drawn from !noMedia, and the stored mute flags are left as they were.
        SipConferenceConnection.getInstance().publish(!audioMute, !videoMute, new ActionCallback<Publication>() {
            @Override
            public void onSuccess(Publication publication) {
                updateMediaUI(llNumpad, noMedia, true, true);
                updateMediaUI(llCamSwitch, noMedia || videoMute, true, true);
                updateMediaUI(llMicSwitch, noMedia || audioMute, true, true);
            }

            @Override
            public void onFailure(OwtError error) {
                if (!TextUtils.isEmpty(error.errorMessage)) {
                    ToastUtil.toast(SipConferenceActivity.this, "推流失败：" + error.errorMessage);
                }
                // 不改变按钮状态
                updateMediaUI(llNumpad, !noMedia, true, true);
                updateMediaUI(llCamSwitch, !noMedia, true, true);
                updateMediaUI(llMicSwitch, !noMedia, true, true);
            }
        });
    }

    private void subscribeSip(RemoteStream remoteStream) {
        // The conference stream type is needed for getUpdateOptions, getBestOptions and
        // hasVideoStream.
        owt.conference.RemoteStream stream = (owt.conference.RemoteStream) remoteStream;
        remoteStream.addObserver(new RemoteStream.StreamObserver() {

            @Override
            public void onEnded() {
                // When the peer's stream ends, its subscription is stopped and the layout falls
                // back to audio mode.
                if (null != sipSub) {
                    sipSub.stop();
                }
                LogUtil.d(TAG, "test sip onEnded");
                switchAudioMode();
            }

            @Override
            public void onUpdated() {
                LogUtil.d(TAG, "test sip onUpdate: " + remoteStream.hasVideo());
                if (null != sipSub) {
                    // When the peer's stream changes, the subscription is updated with fresh
                    // options, and the layout follows whether video is now present.
                    sipSub.applyOptions(SipConferenceConnection.getInstance().getUpdateOptions(stream), new ActionCallback<Void>() {
                        @Override
                        public void onSuccess(Void v) {
                            LogUtil.d(TAG, "test sip update之后applyOptions成功");
                            callingLayout.setVisibility(View.GONE);
                            if (!hasVideoStream(stream)) {
                                switchAudioMode();
                            } else {
                                switchVideoMode();
                            }
                        }

                        @Override
                        public void onFailure(OwtError err) {
                            LogUtil.e(TAG, "test sip update之后applyOptions失败: " + err.errorMessage);
                        }
                    });
                }
            }
        });
        // Any earlier SIP subscription is stopped before a new one is made, so only one is kept in
        // sipSub.
        if (null != sipSub) {
            sipSub.stop();
        }
        // Renders into the connection's remote renderer. Success means the peer answered, so the
        // calling layout is hidden and the mode is chosen from the stream's video capability.
        SipConferenceConnection.getInstance().subscribe(stream, SipConferenceConnection.getInstance().getRemoteRenderer(), getBestOptions(stream), new ActionCallback<Subscription>() {
            @Override
            public void onSuccess(Subscription sub) {
                LogUtil.d(TAG, "test sip 直接订阅成功");
                sipSub = sub;
                callingLayout.setVisibility(View.GONE);
                if (!hasVideoStream(stream)) {
                    switchAudioMode();
                } else {
                    switchVideoMode();
                }
            }

            @Override
            public void onFailure(OwtError err) {
                LogUtil.e(TAG, "test sip 直接订阅失败: " + err.errorMessage);
            }
        });
    }

    private void showDtmf() {
        // The fragment and its listener are made once and reused for later opens.
        if (dtmfFragment == null) {
            dtmfFragment = new DtmfFragment();
            dtmfFragment.setOnDtmfListener(new DtmfFragment.OnDtmfListener() {
                @Override
                public void onDismiss() {
                    if (llNumpad != null) {
                        llNumpad.setSelected(false);
                    }
                }

                @Override
                public void onDigitClickListener(String digit) {
                    // Each digit is sent right away with this call's id; only failures are
                    // reported, on the UI thread.
                    SipConferenceConnection.getInstance().sendDtmf(digit, mCallId, new FunCallback<Void>() {
                        @Override
                        public void onFailure(UlinkError error) {
                            runOnUiThread(() -> ToastUtil.toast(SipConferenceActivity.this, error.errorMessage));
                        }

                        @Override
                        public void onSuccess(Void result) {

                        }
                    });
                }
            });
        }

        // A second tap while the dialog is showing dismisses it; when the fragment has no dialog
        // yet, or it is added but hidden, it is shown under the DtmfFragment tag.
        if (dtmfFragment.getDialog() != null && (dtmfFragment.getDialog().isShowing() || !dtmfFragment.isAdded())) {
            if (dtmfFragment.getDialog().isShowing()) {
                dtmfFragment.dismiss();
            }
        } else {
            dtmfFragment.show(getSupportFragmentManager(), "DtmfFragment");
        }
    }

    // 视频：H.264 > VP8
    // 音频：OPUS > PCMU
    private SubscribeOptions getBestOptions(owt.conference.RemoteStream remoteStream) {
        // Codecs are added in preference order, H.264 before VP8 and OPUS before PCMU.
        SubscribeOptions.VideoSubscriptionConstraints videoSubscriptionConstraints = SubscribeOptions.VideoSubscriptionConstraints.builder()
                .addCodec(new VideoCodecParameters(MediaCodecs.VideoCodec.H264))
                .addCodec(new VideoCodecParameters(MediaCodecs.VideoCodec.VP8))
                .build();
        SubscribeOptions.AudioSubscriptionConstraints audioSubscriptionConstraints = SubscribeOptions.AudioSubscriptionConstraints.builder()
                .addCodec(new AudioCodecParameters(MediaCodecs.AudioCodec.OPUS))
                .addCodec(new AudioCodecParameters(MediaCodecs.AudioCodec.PCMU))
                .build();
        // Both flags are true, so audio and video are both requested, each limited to the codec
        // lists above.
        SubscribeOptions subscribeOptions = SubscribeOptions.builder(true, true)
                .setAudioOption(audioSubscriptionConstraints)
                .setVideoOption(videoSubscriptionConstraints)
                .build();
        return subscribeOptions;
    }

    private boolean hasVideoStream(owt.conference.RemoteStream remoteStream) {
        // The stream counts as video only when it is non-null and offers video subscription
        // capabilities; a stream with audio only gives false.
        return remoteStream != null && remoteStream.subscriptionCapability.videoSubscriptionCapabilities != null;
    }

    private void subscribeScreenSharing(RemoteStream remoteStream) {
        // When the screen share ends, the layout returns to whichever mode was active before,
        // using inAudioMode.
        remoteStream.addObserver(new RemoteStream.StreamObserver() {

            @Override
            public void onEnded() {
                if (inAudioMode) {
                    switchAudioMode();
                } else {
                    switchVideoMode();
                }
            }

            @Override
            public void onUpdated() {
                LogUtil.d(TAG, "test sip 双流onUpdated");
            }
        });

        // On success the audio layout is left so the shared screen can be seen; the returned
        // subscription is not stored.
        SipConferenceConnection.getInstance().subscribeScreenStream(new ActionCallback<Subscription>() {
            @Override
            public void onSuccess(Subscription sub) {
                LogUtil.d(TAG, "test sip 订阅双流成功");
                if (null != videoFragment) {
                    videoFragment.exitAudioMode();
                }
            }

            @Override
            public void onFailure(OwtError err) {
                LogUtil.d(TAG, "test sip 订阅双流失败: " + err.errorMessage);
            }
        });
    }

    private void switchAudioMode() {
        LogUtil.d(TAG, "切换到音频模式");
        // Does nothing until VideoFragment exists. The avatar text is the last two characters of
        // the called name, so for an empty name the fragment gets empty strings.
        if (null != videoFragment) {
            inAudioMode = true;
            String displayName = getCalledName();
            videoFragment.switchAudioMode(getLastTwoDisplayname(displayName), displayName);
        }
    }

    private void switchVideoMode() {
        LogUtil.d(TAG, "切换到视频模式");
        // Also needs VideoFragment to exist, and only then clears inAudioMode.
        if (null != videoFragment) {
            inAudioMode = false;
            videoFragment.exitAudioMode();
        }
    }

    private void showLeaveDialog() {
        // Built once on first use, with IPT calls asking to end the call instead of leaving the
        // room. Later calls toggle it: a showing dialog is cancelled and a hidden one is shown.
        if (leaveDialog == null) {
            leaveDialog = new NormalDialog(this)
                    .setTitle(getString(R.string.prompt))
                    .setContent(isIPTCall() ? "是否结束本次通话？" : getString(R.string.prompt_leave_room))
                    .setYesOnclickListener(getString(R.string.dialog_confirm),
                            (view, dialog) -> {
                                leaveRoom();
                                dialog.cancel();
                            })
                    .setNoOnclickListener(getString(R.string.dialog_cancel),
                            (view, dialog) -> dialog.cancel());
            leaveDialog.show();
        } else if (leaveDialog.isShowing()) {
            leaveDialog.cancel();
        } else {
            leaveDialog.show();
        }
    }

    private void showMoreDialog() {
        // Built once: chat, hands, rename, host, background, resolution and chat-lock items are
        // hidden and preview, statistics and settings are shown. Each item click closes the dialog
        // before acting.
        if (moreDialog == null) {
            moreDialog = new BottomDialog(this, R.layout.dialog_more);
            moreDialog.showItem(R.id.tv_open_chat, false);
            moreDialog.showItem(R.id.tv_hands, false);
            moreDialog.showItem(R.id.tv_rename_participant, false);
            moreDialog.showItem(R.id.tv_takeback_host, false);
            moreDialog.showItem(R.id.tv_virtual_background, false);
            moreDialog.showItem(R.id.tv_change_resolution, false);
            moreDialog.showItem(R.id.tv_disable_chat, false);
            moreDialog.showItem(R.id.tv_preview, true);
            moreDialog.showItem(R.id.tv_open_statistics, true);
            moreDialog.showItem(R.id.tv_open_meeting_settings, true);
            moreDialog.setOnItemClickListener((view, name) -> {
                moreDialog.dismiss();
                switch (view.getId()) {
                    case R.id.tv_preview: // 本地视频预览显示/隐藏
                        // Toggles the local preview: a GONE renderer becomes VISIBLE and any other
                        // state becomes GONE.
                        boolean visible = SipConferenceConnection.getInstance().getLocalRenderer().getVisibility() == View.GONE;
                        SipConferenceConnection.getInstance().getLocalRenderer().setVisibility(visible ? View.VISIBLE : View.GONE);
                        break;
                    case R.id.tv_rename_participant:
                        showRenameDialog();
                        break;
                    case R.id.tv_open_statistics:
                        switchStatsPanel();
                        break;
                    case R.id.tv_open_meeting_settings:
                        switchSettingsPanel();
                        break;
                    case R.id.tv_screen_sharing:
                        // The share item is made unclickable until the publish or unpublish flow
                        // finishes, and every path of that flow re-enables it.
                        enableScreenSharingClick(false);
                        if (screenPublication == null) {
                            publishScreen();
                        } else {
                            unpublishScreen();
                        }
                }
            });
        }
        // Labels are refreshed on every open so the preview and share texts match the current
        // renderer visibility and screenPublication.
        final boolean visible = SipConferenceConnection.getInstance().getLocalRenderer().getVisibility() != View.GONE;
        moreDialog.changeItemText(R.id.tv_preview, visible ? R.string.preview_hide : R.string.preview_display);
        moreDialog.changeItemText(R.id.tv_screen_sharing, screenPublication == null ? getString(R.string.screen_sharing) : getString(R.string.stop_screen_sharing));
        moreDialog.show();
    }

    /**
     * 检查用户名是否可用
     *
     * @param userName 用户名
     * @param callback 自定义的结果回调
     */
    private void checkUserNameValid(String userName, final FunCallback<Void> callback) {
        // Posts the nickname to the check endpoint; a network failure or any non-zero result code
        // goes to callback.onFailure with that code and message, and code 0 is success.
        JSONObject json = new JSONObject();
        try {
            json.put("nickName", userName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AsyncHttpUtil.postJson().url(Config.getVmsUrl() + "/admin/noauth/checkNickName")
                .tag("checkNickName")
                .reqObj(json)
                .mainThread(true)
                .responseInterceptor(new GsonResponseInterceptor<Result<String>>())
                .responseType(new TypeToken<Result<String>>() {
                }.getType())
                .build()
                .request(new JsonRequestCallable<Result<String>>() {

                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        callback.onFailure(new UlinkError(errorCode, errorMsg));
                    }

                    @Override
                    public void onSuccess(Result<String> responseInfo) {
                        if (responseInfo.getCode() == 0) {
                            callback.onSuccess(null);
                        } else {
                            callback.onFailure(new UlinkError(responseInfo.getCode().intValue(), responseInfo.getMessage()));
                        }
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        // The loading dialog is tagged with the request name and is closed in
                        // onFinish.
                        LoadingProgressDialog.showLoading(SipConferenceActivity.this, getString(R.string.loading), "checkNickName");
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        LoadingProgressDialog.stopLoading();
                    }
                });

    }

    private void showRenameDialog() {
        // A fresh content view with the current name is inflated on each call, but a new dialog is
        // built only when none exists or the old one is not showing.
        View view = LayoutInflater.from(this).inflate(R.layout.layout_rename, null);
        EditText editText = view.findViewById(R.id.et_name);
        editText.setText(mLocalName);
        if (renameDialog == null || !renameDialog.isShowing()) {
            renameDialog = new NormalDialog(this)
                    .setTitle(getString(R.string.rename_participant))
                    .setContent(view)
                    .setYesOnclickListener(getString(R.string.dialog_confirm),
                            (newView, dialog) -> {
                                // The name is read from the view handed to the click listener, not
                                // from the editText captured above.
                                EditText et = newView.findViewById(R.id.et_name);
                                String changedName = et.getText().toString();
                                checkUserNameValid(changedName, new FunCallback<Void>() {
                                    @Override
                                    public void onSuccess(Void result) {
                                        // The name is first checked with the server, then set for
                                        // this participant by conference id and local URI;
                                        // mLocalName changes and the dialog closes only after both
                                        // succeed, and any failure keeps the dialog open with a
                                        // toast.
                                        renameParticipant(mSipConfInfo.getId(), mLocalUri, changedName, new FunCallback<Void>() {
                                            @Override
                                            public void onSuccess(Void result) {
                                                renameDialog.dismiss();
                                                mLocalName = changedName;
                                                ToastUtil.toast(SipConferenceActivity.this, "修改成功");
                                            }

                                            @Override
                                            public void onFailure(UlinkError error) {
                                                ToastUtil.toast(SipConferenceActivity.this, error.errorMessage);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFailure(UlinkError error) {
                                        ToastUtil.toast(SipConferenceActivity.this, error.errorMessage);
                                    }
                                });
                            })
                    .setNoOnclickListener(getString(R.string.dialog_cancel),
                            (view1, dialog) -> dialog.dismiss())
                    .setOnDialogDismissListener(dialog -> hideInputMethod());
        }
        // Closing the dialog also hides the keyboard through its dismiss listener.
        renameDialog.show();
    }

    private void hideInputMethod() {
        //隐藏软键盘
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding needs a focused view's window token; with no focus nothing is done.
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    0);
        }
    }

    public void switchStatsPanel() {
        // The stats fragment is made once and reused, and the header and footer are hidden first
        // so the panel has the screen.
        if (this.statsFragment == null) {
            this.statsFragment = new StatsFragment();
        }
        //隐藏头部和底部
        showHeaderFooter(false);
        this.switchFragment(this.statsFragment, R.id.fl_fragment_stats);
    }

    public void switchSettingsPanel() {
        if (this.settingsFragment == null) {
            this.settingsFragment = new SettingsFragment();
        }
        // The user is treated as host when the stored user id equals the meeting's booking user
        // id.
        boolean isHost = SpfUtils.getString("sp_userid", "").equals(mSipConfInfo.getBookingUserId());
        Bundle bundle = new Bundle();
        bundle.putString("uuid", SpfUtils.getString("sp_ecm_terminal_name", ""));
        // The terminal name is passed as host only for the host; others get an empty string.
        bundle.putString("host", isHost ? SpfUtils.getString("sp_ecm_terminal_name", "") : "");
        bundle.putParcelable("confInfo", mSipConfInfo);
        bundle.putString("ulink_meeting_passowrd", mSipConfInfo.getPin());
        // Arguments are rebuilt on each open so the panel sees the latest mSipConfInfo and PIN.
        this.settingsFragment.setArguments(bundle);

        this.switchFragment(this.settingsFragment, R.id.fl_fragment_settings);
    }

    private void renameParticipant(String confId, String number, String newName, final FunCallback<Void> callback) {
        // Sends conference id, participant number and new name, with the VMS token as the
        // Authorization header; as in checkUserNameValid, only result code 0 counts as success.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("confId", confId);
            jsonObject.put("number", number);
            jsonObject.put("name", newName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AsyncHttpUtil.postJson().url(Config.getVmsUrl() + "/admin/api/v2/conference/setParticipantName")
                .tag("setParticipantName")
                .mainThread(true)
                .reqObj(jsonObject)
                .addHeaderParam("Authorization", Config.getVmsToken())
                .responseClazz(Result.class)
                .responseInterceptor(new GsonResponseInterceptor<Result>())
                .build()
                .request(new JsonRequestCallable<Result>() {

                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        callback.onFailure(new UlinkError(errorCode, errorMsg));
                    }

                    @Override
                    public void onSuccess(Result responseInfo) {
                        if (responseInfo.getCode() == 0) {
                            callback.onSuccess(null);
                        } else {
                            callback.onFailure(new UlinkError(responseInfo.getCode().intValue(), responseInfo.getMessage()));
                        }
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        LoadingProgressDialog.showLoading(SipConferenceActivity.this, getString(R.string.loading), "setParticipantName");
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        LoadingProgressDialog.stopLoading();
                    }
                });
    }

    /**
     * 切换Header和footer显示
     */
    public void switchHeadFooter() {
        // Flips the current visibility of the header and footer together.
        showHeaderFooter(!isHeaderFooterShow);
    }

    public void showHeaderFooter(boolean isShow) {
        // The flag is written before the views and the bar so every read below sees the new state.
        isHeaderFooterShow = isShow;
        this.llConferenceFooter.setVisibility(isShow ? View.VISIBLE : View.GONE);
        llConferenceHeader.setVisibility(isHeaderFooterShow ? View.VISIBLE : View.GONE);

        // Mirrors initView's bar setup: on API R and above the status bar is not hidden, and on
        // older versions it is hidden while the header and footer are hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ImmersionBar.with(this)
                    .titleBar(llConferenceHeader)
                    .keyboardEnable(true)
                    .init();
        } else {
            ImmersionBar.with(this)
                    .hideBar(isHeaderFooterShow ? BarHide.FLAG_SHOW_BAR : BarHide.FLAG_HIDE_STATUS_BAR)
                    .titleBar(llConferenceHeader)
                    .keyboardEnable(true)
                    .init();
        }

        // The banner height uses the header's measured height here, not the 55dp used when the
        // fragment was created.
        final int orientation = getResources().getConfiguration().orientation;
        if (null != videoFragment) {
            videoFragment.setBannerHeight(isHeaderFooterShow ? llConferenceHeader.getHeight() : 0);
            if (orientation == Configuration.ORIENTATION_PORTRAIT && !videoFragment.isLocalViewMoved()) {
                int horizontalMargin = DensityUtil.dp2px(this, 16);
                // In portrait, unless the user has dragged the local view, it sits a 16dp margin
                // below the top, plus the header height when the header is shown; for example, at
                // a density of 3 with a 150px header that is 48 + 150 = 198px.
                videoFragment.moveLocalView(isHeaderFooterShow ? (horizontalMargin + llConferenceHeader.getHeight()) : horizontalMargin);
            }
        }
    }

    private void updateMediaUI(LinearLayout llMediaBtn, boolean mute, boolean clickable, boolean keepAVStatus) {
        // Runs on the UI thread, so the flag changes below happen later when called from another
        // thread. Only views whose id matches a case are touched, and any other id does nothing.
        runOnUiThread(() -> {
            switch (llMediaBtn.getId()) {
                case R.id.ll_mic_switch:
                    // keepAVStatus true changes only the icon and clickability, leaving the stored
                    // mute flag as it was.
                    if (!keepAVStatus) {
                        audioMute = mute;
                    }
                    LogUtil.d(TAG, "updateMediaUI: 设置麦克风按钮：" + clickable);
                    llMediaBtn.setClickable(clickable);
                    llMicSwitch.getChildAt(0).setSelected(mute);
                    break;
                case R.id.ll_cam_switch:
                    if (!keepAVStatus) {
                        videoMute = mute;
                    }
                    LogUtil.d(TAG, "updateMediaUI: 设置摄像头按钮：" + clickable);
                    llMediaBtn.setClickable(clickable);
                    llCamSwitch.getChildAt(0).setSelected(mute);
                    break;
                // This case also writes noMedia and changes the numpad icon and label text.
                case R.id.ll_onlooker:
                    noMedia = mute;
                    LogUtil.d(TAG, "updateMediaUI: 设置旁观者按钮：" + clickable);
                    llMediaBtn.setClickable(clickable);
                    llNumpad.getChildAt(0).setSelected(noMedia);
                    ((TextView) llNumpad.getChildAt(1)).setText(getString(noMedia ? R.string.footer_exit_onlooker : R.string.footer_onlooker_mode));
                    break;
                default:
                    break;
            }
        });
    }

    private void leaveRoom() {
        // The loading dialog stays until onRoomDisconnected closes it and finishes the activity.
        LoadingProgressDialog.showLoading(this, "退出中...");
        SipConferenceConnection.getInstance().leave();
    }

    @Override
    protected void onDestroy() {
        // The overlay service is stopped and the connection released first; the receiver is then
        // removed, and a still-showing leave dialog is dismissed so it is not left attached to a
        // destroyed window.
        stopService(new Intent(this, ScreenSharingOverlayService.class));
        SipConferenceConnection.getInstance().release();
        RingtoneUtil.getInstance(this).stopPlayOutgoingRingtone();
        AudioOutputUtil.dispose(this, null);
        unregisterLeaveConfReceiver();
        if (leaveDialog != null && leaveDialog.isShowing()) {
            leaveDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The more dialog is refitted to the new window size; the header and footer are opaque in
        // portrait and about half transparent in landscape (alpha 0x80) so the video shows
        // through.
        if (moreDialog != null) {
            moreDialog.fitWindows();
        }
        switch (newConfig.orientation) {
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

    @Override
    public void onMessageReceived(String msg, String from, String to) {
        LogUtil.d(TAG, "onMessageReceived: msg: " + msg + ", from: " + from + ", to=" + to);
        try {
            // Messages are JSON with an event field; a missing field gives an empty string and
            // unknown events match no case, and text that is not JSON is only logged.
            JSONObject jsonObject = new JSONObject(msg);
            String event = jsonObject.optString("event");
            switch (event) {
                // A host mute-all mutes the microphone and leaves its button unclickable, so the
                // user cannot unmute until an unmute-all arrives.
                case "allMute":
                    //全员闭麦
                    updateMediaUI(llMicSwitch, true, false, false);
                    SipConferenceConnection.getInstance().muteAudio(true, true, null);
                    break;
                // Unmute-all restores the microphone and makes it clickable again; the null
                // callback means the result is not reported.
                case "allUnMute":
                    //全员开麦
                    updateMediaUI(llMicSwitch, false, true, false);
                    updateMediaUI(llNumpad, false, true, false);
                    SipConferenceConnection.getInstance().muteAudio(false, false, null);
                    break;
                case "allCameraOn":
                    //全员打开摄像头
                    updateMediaUI(llCamSwitch, false, true, false);
                    updateMediaUI(llNumpad, false, true, false);
                    SipConferenceConnection.getInstance().muteVideo(false, false, null);

                    break;
                // Camera-off for all works like mute-all: video is muted and the camera button is
                // locked.
                case "allCameraOff":
                    //全员关闭摄像头
                    updateMediaUI(llCamSwitch, true, false, false);
                    SipConferenceConnection.getInstance().muteVideo(true, true, null);
                    break;
                // Only when the user is not publishing are the buttons locked with their current
                // state and publishing restarted; publish's callback makes them clickable again.
                case "pubOn": //收到请求发言消息"pubOn"
                    if (noMedia) {
                        updateMediaUI(llNumpad, false, false, true);
                        updateMediaUI(llCamSwitch, videoMute, false, true);
                        updateMediaUI(llMicSwitch, audioMute, false, true);
                        publish();
                    }
                    break;
                // The buttons show muted and are locked without changing the stored flags until
                // unpublish's callback re-enables them.
                case "pubOff":// 收到"pubOff操作"
                    updateMediaUI(llNumpad, true, false, true);
                    updateMediaUI(llCamSwitch, true, false, true);
                    updateMediaUI(llMicSwitch, true, false, true);
                    unpublish();
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onParticipantJoined(ParticipantInfo participantInfo) {

    }

    @Override
    public void onParticipantLeaved(ParticipantInfo participantInfo) {

    }

    @Override
    public void onRoomDisconnected() {
        // Ends the leave flow started by leaveRoom, and also closes the screen when the room drops
        // for any other reason.
        LoadingProgressDialog.stopLoading();
        finish();
    }

    @Override
    public void onRoomReconnected() {
        ToastUtil.toast(this, "重新连接成功");
        // After a reconnect the connection is released, local media is published again, and the
        // remembered SIP and screen-share streams are subscribed again.
        SipConferenceConnection.getInstance().release();
        publish();
        if (null != remoteSipStream) {
            subscribeSip(remoteSipStream);
        }
        if (null != remoteScreenStream) {
            subscribeScreenSharing(remoteScreenStream);
        }
    }

    @Override
    public void onMyStreamAdded(RemoteStream myStream) {
        LogUtil.d(TAG, "onMyStreamAdded");
        // Only the first report of this device's own stream removes its video from the mix, using
        // the stream id.
        if (!hasSendStreamId) {
            hasSendStreamId = true;
            // The null callback means the result of removing the stream from the mix is not
            // checked.
            SipConferenceConnection.getInstance().removeMediaFromMix(MediaConstraints.TrackKind.VIDEO, true, myStream.id(), null);
        }
    }

    @Override
    public void onStreamAdded(RemoteStream remoteStream) {
        LogUtil.d(TAG, "test sip onStreamAdded:" + JsonUtils.toJson(remoteStream));
        // Screen shares and SIP peer streams take different subscription paths; any stream that is
        // not a screen share is treated as the SIP peer.
        if (StreamUtil.isScreenSharingStream(remoteStream)) {
            LogUtil.d(TAG, "test sip 订阅双流");
            remoteScreenStream = remoteStream;
            subscribeScreenSharing(remoteStream);
        } else {//sip
            LogUtil.d(TAG, "test sip 订阅sip");
            remoteSipStream = remoteStream;
            //停止等待接听铃声
            RingtoneUtil.getInstance(this).stopPlayOutgoingRingtone();
            // A SIP peer stream means the call was answered, so the ringtone stops and the audio
            // route picker is added.
            loadAudioSwitchFragment();
            subscribeSip(remoteStream);
        }
    }

    @Override
    public void onMyStreamStatus(String status) {

    }

    @Override
    public void onParticipantMute(String participantId, MediaConstraints.TrackKind type) {
    }

    @Override
    public void onParticipantUnMute(String participantId, MediaConstraints.TrackKind type) {
    }

    @Override
    public void onScreenSharing(String participantId, boolean flag) {
    }

    @Override
    public void onCameraDead() {
        // When the camera fails, video is muted. Success marks the camera as muted; failure is
        // logged and the button is redrawn as unmuted, with videoMute cleared.
        SipConferenceConnection.getInstance().muteVideo(true, false, new ActionCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                updateMediaUI(llCamSwitch, true, true, false);
            }

            @Override
            public void onFailure(OwtError error) {
                LogManager.e(TAG, "onCameraDead muteVideo failed: " + error.errorMessage);
                updateMediaUI(llCamSwitch, false, true, false);
            }
        });

    }

    @Override
    public void onRendererExchange(boolean mixViewSmall, boolean screenViewSmall) {
    }


    /**
     * Ends the call on an in-app LeaveConf broadcast; broadcasts whose packageName extra is
     * another package or missing are ignored.
     */
    public class LeaveConfReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!(getPackageName().equals(intent.getStringExtra("packageName")))) {
                return;
            }
            LogUtil.d(TAG, "收到离开会议通知");
            // Leaves and finishes at once, without waiting for onRoomDisconnected.
            SipConferenceConnection.getInstance().leave();
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;
        // Back first closes an open more dialog, and otherwise toggles the leave dialog; returning
        // true keeps the default back action from closing the activity. Other keys return false.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // 更多设置框未关闭，按返回键优先关闭更多框
                if (moreDialog != null && moreDialog.isShowing()) {
                    moreDialog.dismiss();
                    flag = true;
                } else {
                    showLeaveDialog();
                    flag = true;
                }
                break;
        }
        return flag;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Capture consent is kept and then leads to the overlay check; a refusal re-enables the
        // share item with a toast.
        if (requestCode == SCREEN_RECORD) {
            if (resultCode == RESULT_OK) {
                projectionIntent = data;
                requestOverlayPermission();
            } else {
                enableScreenSharingClick(true);
                ToastUtil.toast(this, getString(R.string.sharing_permission_denied));
            }
        } else if (requestCode == OVERLAY_PERMISSION_REQ_CODE) {
            // On the way back from settings the overlay permission is checked again, because the
            // settings page returns no useful result code.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    enableScreenSharingClick(true);
                    ToastUtil.toast(this, getString(R.string.floating_permission_denied));
                } else {
                    startScreenSharingOverlayServiceAndPublish();
                }
            }
        }
    }

    private void onlyRequestOverlayPermission() {
        // Starts the overlay service only when overlay drawing is already allowed, or always
        // before API M; it never opens the settings page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(this)) {
                startService(new Intent(this, ScreenSharingOverlayService.class));
            }
        } else {
            startService(new Intent(this, ScreenSharingOverlayService.class));
        }
    }

    private void requestOverlayPermission() {
        // Publishes straight away when overlays are allowed or the API is older than M; otherwise
        // it opens this package's overlay settings, and if that page cannot be opened the share
        // item is re-enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                try {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    enableScreenSharingClick(true);
                }
            } else {
                startScreenSharingOverlayServiceAndPublish();
            }
        } else {
            startScreenSharingOverlayServiceAndPublish();
        }
    }

    private void startScreenSharingOverlayServiceAndPublish() {
        // The overlay service starts before the publish so it is running while the screen is
        // shared; the activity stops it in unpublishScreen and onDestroy.
        startService(new Intent(this, ScreenSharingOverlayService.class));

        // Success stores the publication and posts a sharing status; failure posts the in-meeting
        // status. Both outcomes re-enable the share item and show a toast.
        SipConferenceConnection.getInstance().publishScreen(projectionIntent, new ActionCallback<Publication>() {
            @Override
            public void onSuccess(Publication screenStream) {
                screenPublication = screenStream;
                enableScreenSharingClick(true);
                EventBus.getDefault().postSticky(new MeetingBackgroundModel("共享中", chroTime.getBase(), !isActivityForeground, true, VideoChatType.SIP_CONF));
                ToastUtil.toast(SipConferenceActivity.this, getString(R.string.successful_sharing));
            }

            @Override
            public void onFailure(OwtError error) {
                enableScreenSharingClick(true);
                EventBus.getDefault().postSticky(new MeetingBackgroundModel("会议中", chroTime.getBase(), !isActivityForeground, false, VideoChatType.SIP_CONF));
                ToastUtil.toast(SipConferenceActivity.this, error.errorMessage);
            }
        });
        // Cleared as soon as the publish call is made, so the next share starts again at the
        // consent step in publishScreen.
        projectionIntent = null;
    }

    private void enableScreenSharingClick(boolean click) {
        // Does nothing when the more dialog has not been built or has no share item.
        if (moreDialog != null) {
            View viewById = moreDialog.findViewById(R.id.tv_screen_sharing);
            if (viewById != null) {
                viewById.setClickable(click);
            }
        }
    }

    /**
     * The projection intent is kept only until it is handed to publish, so each share asks for
     * capture consent. The resolveActivity check avoids launching a capture screen the device
     * cannot handle.
     */
    private void publishScreen() {
        // With consent data still held, the consent step is skipped and the flow goes straight to
        // the overlay check.
        if (projectionIntent == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MediaProjectionManager mMediaProjectionManager = (MediaProjectionManager)
                        getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                if (mMediaProjectionManager != null) {
                    Intent captureIntent = mMediaProjectionManager.createScreenCaptureIntent();
                    // A capture screen that cannot be resolved is treated like a refusal: the item
                    // is re-enabled and the denial toast shown.
                    if (getPackageManager().resolveActivity(captureIntent,
                            PackageManager.MATCH_DEFAULT_ONLY) != null) {
                        startActivityForResult(captureIntent, SCREEN_RECORD);
                    } else {
                        enableScreenSharingClick(true);

                        ToastUtil.toast(this, getString(R.string.sharing_permission_denied));
                    }
                }
            }
        } else {
            requestOverlayPermission();
        }
    }

    private void unpublishScreen() {
        // The overlay service is stopped before unpublishing, whatever the outcome.
        stopService(new Intent(this, ScreenSharingOverlayService.class));
        SipConferenceConnection.getInstance().unpublishScreen(new ActionCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // Both success and failure clear the publication, so the next tap on the item
                // starts a new share rather than trying to stop this one again.
                screenPublication = null;
                enableScreenSharingClick(true);
            }

            @Override
            public void onFailure(OwtError error) {
                screenPublication = null;
                enableScreenSharingClick(true);
            }
        });
    }

}
