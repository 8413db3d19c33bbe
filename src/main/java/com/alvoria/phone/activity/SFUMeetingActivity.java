/*
 * Runs a phone SFU meeting screen. It asks for a display name when none was passed, checks camera
 * and microphone permission, then either joins through SFUClient or, when arriving from the
 * waiting room, reuses the client saved in MeetingClientManager and goes straight to the
 * join-success path. After joining it publishes the camera, subscribes to remote streams and
 * routes MeetingCallback events into the participants, chat, settings and stats fragments, each
 * created on first use. Footer buttons, the More sheet and the back key drive muting, screen
 * sharing, host and chat controls, some of which post JSON to the VMS admin API. Lifecycle changes
 * post sticky MeetingBackgroundModel events on EventBus, and onDestroy either leaves or releases
 * the client.
 */
package com.alvoria.phone.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import api.HumanSegVideoProcessor;
import api.MeetingClientManager;
import api.SFUClient;
import api.callback.MeetingCallback;
import api.model.JoinInfo;
import api.model.ParticipantInfo;
import api.model.PublishSettings;
import api.model.Result;
import api.view.VideoLayout;

import cm.listener.FunCallback;
import cm.model.UlinkError;

import com.alvoria.phone.R;
import com.alvoria.phone.fragment.AudioSwitchFragment;
import com.alvoria.phone.fragment.ChatFragment;
import com.alvoria.phone.fragment.ParticipantsFragment;
import com.alvoria.phone.fragment.SFUStatsFragment;
import com.alvoria.phone.fragment.SettingsFragment;
import com.alvoria.phone.fragment.VideoBackgroundSelectorFragment;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.model.MeetingBackgroundModel;
import com.alvoria.phone.model.VideoChatType;
import com.alvoria.phone.service.ScreenSharingOverlayService;
import api.util.DensityUtil;
import com.alvoria.phone.utils.FixSizeLinkedList;
import com.alvoria.phone.utils.ImageUtil;
import com.alvoria.phone.utils.InputMethodUtil;
import com.alvoria.phone.utils.SoftKeyBoardListener;
import com.alvoria.phone.utils.SpfUtils;
import com.alvoria.phone.utils.ToastUtil;
import com.alvoria.phone.utils.UserUtil;
import com.alvoria.phone.view.BottomDialog;
import com.alvoria.phone.view.LoadingProgressDialog;
import com.alvoria.phone.view.MultiItemBottomDialog;
import com.alvoria.phone.view.NormalDialog;
import com.alvoria.phone.view.popupmessageview.PopupMessage;
import com.alvoria.phone.view.popupmessageview.PopupMessageType;
import com.alvoria.phone.view.popupmessageview.PopupMessageView;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.JsonRequestCallable;
import com.mideto.base.http.interceptor.GsonResponseInterceptor;
import com.mideto.base.json.JsonUtils;
import com.mideto.base.log.LogManager;
import com.mideto.base.util.Base64Util;
import com.mideto.base.util.CryptoUtil;
import com.google.gson.reflect.TypeToken;
import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;

import ecm.EcmClient;
import ecm.model.CallMessage;
import ecm.model.ConfInfo;
import ecm.model.ConfMessage;
import ecm.model.LiveMessage;
import ecm.model.LiveMessagePayload;
import ecm.model.LiveOperator;
import ecm.model.LocalLiveMessagePayload;
import ecm.model.SubscribeMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.RTCStatsReport;

import owt.base.ActionCallback;
import owt.base.MediaConstraints;
import owt.base.OwtError;
import owt.conference.RemoteMixedStream;
import owt.conference.RemoteStream;

/**
 * The activity is the click handler for its header and footer buttons, the SFUClient's
 * MeetingCallback (registered in initial) and the video layout's click listener, so client events,
 * taps and lifecycle calls all meet on this one object's fields.
 */
public class SFUMeetingActivity extends BaseActivity
        implements View.OnClickListener, MeetingCallback, VideoLayout.OnVideoLayoutClickListener {

    private final String TAG = "SFUMeetingActivity";
    /**
     * Request codes: 0 for the camera and microphone runtime permission, 1 for the screen-capture
     * consent intent and 2 for the overlay-permission settings screen; onRequestPermissionsResult
     * and onActivityResult branch on them.
     */
    private static final int RC_CAMERA_AND_AUDIO = 0;
    private static final int SCREEN_RECORD = 1;
    private static final int SCREEN_SHARING_REQ_CODE = 2;
    /**
     * Period of the outbound-stats timer started when the stats panel is shown: the first run is
     * immediate, then one run every 3000 ms until the panel is hidden.
     */
    public static final long STATS_INTERVAL_MS = 3000;

    /**
     * Two worker threads, used to run the screen publish off the calling thread; shut down in
     * onDestroy, so nothing may be submitted after that.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private ConstraintLayout llConferenceHeader;
    private LinearLayout llConferenceFooter, llMicSwitch, llCamSwitch, llOnlooker, llParticipants, llMore;
    private ImageView ivCameraDirection;
    private TextView tvRecordingTips, tvLeave,tvMeetingId,tvMeetingPassword;
    private VideoLayout rendererPager;
    private NormalDialog renameDialog, leaveDialog;
    private BottomDialog moreDialog;
    private MultiItemBottomDialog resolutionDialog;
    /**
     * audioMute and videoMute hold the last confirmed state of the local tracks and change only
     * inside client callbacks; waiting makes onDestroy release instead of leave; amIHost is set
     * from onHostChanged; comeFromWaitingRoom comes from the launch intent in initData.
     */
    private boolean audioMute, videoMute, waiting, amIHost, comeFromWaitingRoom;
    /**
     * Starts true; toggle callers pass this value to hideHeadFooter, so a visible header and
     * footer get hidden and hidden ones get shown.
     */
    private boolean isHeaderFooterShow = true;
    /**
     * Appended in onParticipantJoin and removed in onParticipantLeave; removal depends on
     * ParticipantInfo equality matching the instance the client passes.
     */
    private List<ParticipantInfo> participantList = new ArrayList<>();

    private AudioSwitchFragment audioSwitchFragment;
    private ParticipantsFragment participantsFragment;
    private SettingsFragment settingsFragment;
    private SFUStatsFragment statsFragment;
    private ChatFragment chatFragment;
    /**
     * Buffers chat messages that arrive before the chat panel has ever been created; handed to
     * ChatFragment on its first creation and also patched in place by CANCEL_IMAGE operations.
     */
    private FixSizeLinkedList<LiveMessage> messageList;
    /**
     * Bound to the looper of the thread that constructs the activity; its pending callbacks are
     * the auto-removal timers for the floating conference message, cleared in
     * showCustomConferenceMessage and onDestroy.
     */
    private final Handler messageHandler = new Handler();
    /**
     * The floating conference message currently shown; removeConferenceMessage and
     * removeScreenSharingPauseMessage both act on whatever view this field holds at the time they
     * run.
     */
    private TextView tvMessage;
    private PopupMessageView popupMessageView;

    /**
     * Either a new client registered with MeetingClientManager or the one the waiting room left
     * there; assigned in initData and used by the join, media, panel and callback code.
     */
    SFUClient client;
    /**
     * Replaced on every show of the stats panel, because a cancelled java.util.Timer cannot
     * schedule new tasks.
     */
    private Timer statsTimer;
    /**
     * Never started or placed in a layout; getBase() is the only value read from it, and it is
     * copied into every MeetingBackgroundModel this class posts.
     */
    Chronometer chroTime;
    /**
     * Screen-capture consent result stored by onActivityResult; while null, the next share must
     * ask the system for consent again.
     */
    private Intent projectionIntent;
    /**
     * True from onResume or onRestart until onStop; each MeetingBackgroundModel receives its
     * negation as the background flag.
     */
    boolean isActivityForeground;


    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_sfu_meeting;
    }

    @Override
    public boolean enableFastClickIntercept() {
        // 禁用快速点击拦截
        return false;
    }

    /**
     * Binds header and footer views, keeps the controls unclickable until join succeeds, shows the
     * meeting number and password from the intent, then either asks for a display name or goes
     * directly to the permission check.
     */
    @Override
    public void initView() {
        tvMeetingId = findViewById(R.id.tv_meeting_id);
        tvMeetingPassword = findViewById(R.id.tv_meeting_password);
        llMicSwitch = findViewById(R.id.ll_mic_switch);
        llCamSwitch = findViewById(R.id.ll_cam_switch);
        llOnlooker = findViewById(R.id.ll_onlooker);
        llParticipants = findViewById(R.id.ll_participants);
        llMore = findViewById(R.id.ll_more);
        llConferenceFooter = findViewById(R.id.include_conference_footer);
        llConferenceHeader = findViewById(R.id.include_conference_header);
        tvRecordingTips = findViewById(R.id.tv_recording_tips);
        ivCameraDirection = findViewById(R.id.iv_cam_direction_switch);
        tvLeave = findViewById(R.id.tv_leave);

        // Sizes the video layout to full screen pixel dimensions before any video is rendered.
        updateVideoLayoutSize();
        llOnlooker.setVisibility(View.GONE);
        // Controls stay disabled until onJoinSuccess enables them, so mute, More and the
        // participants button cannot act on a client that is not yet in the room.
        activeClickableButton(false);
        ImmersionBar.with(this)
                .statusBarDarkFont(false)
                .titleBar(llConferenceHeader)
                .keyboardEnable(true)
                .init();

        ivCameraDirection.setOnClickListener(this);
        tvLeave.setOnClickListener(this);
        llMicSwitch.setOnClickListener(this);
        llCamSwitch.setOnClickListener(this);
        llParticipants.setOnClickListener(this);
        llMore.setOnClickListener(this);

        String number = getIntent().getStringExtra("ulink_meeting_number");
        String pwd = getIntent().getStringExtra("ulink_meeting_passowrd");
        tvMeetingId.setText(number);
        // An empty or absent password shows the no-password text instead of a blank field.
        tvMeetingPassword.setText(TextUtils.isEmpty(pwd) ? getString(R.string.no_password) : pwd);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // With no display name in the intent the user must choose one first; the dialog writes it
        // back into the intent and then continues with the same permission request.
        if (TextUtils.isEmpty(getIntent().getStringExtra("ulink_name"))) {
            showUserNameDialog();
        } else {
            requestVideoAndAudioPermission();
        }

        // Showing the soft keyboard hides header and footer; hiding the keyboard leaves them
        // hidden until the user taps the video layout.
        SoftKeyBoardListener.setListener(this, new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
            @Override
            public void keyBoardShow(int height) {
                hideHeadFooter(true);
            }

            @Override
            public void keyBoardHide() {
            }
        });
    }

    @Override
    public void initData() {
        // Chat buffer created with a size of 200 entries.
        messageList = new FixSizeLinkedList<>(200);
        rendererPager = findViewById(R.id.video_layout);
        rendererPager.setOnVideoLayoutClickListener(this);
        comeFromWaitingRoom = getIntent().getBooleanExtra("come_from_waiting_room", false);
        // The waiting-room path reuses a client that is already in the meeting; otherwise a new
        // client is built with the configured ICE servers and registered so other screens can
        // fetch it.
        if (comeFromWaitingRoom) {
            client = (SFUClient) MeetingClientManager.getClient();
        } else {
            client = new SFUClient(SFUMeetingActivity.this, Config.getIceServers());
            MeetingClientManager.saveClient(client);
        }
        // Hands the video layout to the client so it can place local and remote renderers.
        client.initViewOrganizer(rendererPager);
        chroTime = new Chronometer(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActivityForeground = true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to the foreground re-posts the background model with the background flag
        // false.
        isActivityForeground = true;
        changeMeetingBackgroundStatus();
    }


    @Override
    protected void onStop() {
        super.onStop();
        isActivityForeground = false;
        // Going to the background posts the model with the background flag true and, when not
        // sharing, may start the overlay service through requestOverlayPermission.
        changeMeetingBackgroundStatus();
    }

    /**
     * Shows a non-cancelable prompt for the display name; the title is the stored hint, or the
     * generic prompt when the hint is empty. Confirm checks the name with the server before
     * continuing, and cancel closes the meeting screen.
     */
    private void showUserNameDialog() {
        String hint = SpfUtils.getString("username_input_hints", "");
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_displayname, null);
        EditText etDisplayName = contentView.findViewById(R.id.et_displayname);
        etDisplayName.setHint(hint);
        new NormalDialog(this)
                .setTitle(hint.isEmpty() ? getString(R.string.prompt) : hint)
                .setContent(contentView)
                .setDialogCancelable(false)
                .setYesOnclickListener(getString(R.string.dialog_confirm), (v, dialog) -> {
                    String userName = etDisplayName.getText().toString();
                    checkUserNameValid(userName, new ActionCallback<Result<String>>() {
                        @Override
                        public void onSuccess(Result<String> result) {
                            // Code 0 means the server accepted the name; any other code keeps the
                            // dialog open and shows the server's message.
                            if (result.getCode() == 0) {
                                dialog.dismiss();
                                InputMethodUtil.closeInputMethod(SFUMeetingActivity.this);
                                // initial() reads the name from the ulink_name extra, so it has to
                                // be written there before the permission request starts the join.
                                getIntent().putExtra("ulink_name", userName);
                                requestVideoAndAudioPermission();
                            } else {
                                ToastUtil.toast(SFUMeetingActivity.this, result.getMessage());
                            }
                        }

                        @Override
                        public void onFailure(OwtError owtError) {
                            ToastUtil.toast(SFUMeetingActivity.this, owtError.errorMessage);
                        }
                    });
                })
                .setNoOnclickListener(getString(R.string.dialog_cancel), (v, dialog) -> {
                    dialog.dismiss();
                    // Without a name there can be no join, so cancelling ends the activity.
                    finish();
                })
                .show();
    }

    /**
     * Starts the join right away when camera and microphone are already granted; otherwise
     * requests both, and onRequestPermissionsResult either continues or finishes.
     */
    final void requestVideoAndAudioPermission() {
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        if (hasPermissions(perms)) {
            LogManager.d(TAG, "requestVideoAndAudioPermission: 有权限");
            initial();
        } else {
            // hasPermissions returns true below API 23, so this branch is only reached on API 23
            // or later.
            if (Build.VERSION.SDK_INT >= 23) {
                LogManager.d(TAG, "requestVideoAndAudioPermission: 没有权限，申请权限");
                requestPermissions(perms, RC_CAMERA_AND_AUDIO);
            }
        }
    }

    /**
     * Returns true below Android M, where permissions are granted at install time; otherwise false
     * as soon as any listed permission is missing, and true for an empty array.
     */
    private boolean hasPermissions(String[] perms) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        for (String perm : perms) {
            int res = checkSelfPermission(perm);
            if (res != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Registers this activity as the client callback, then either calls onJoinSuccess directly
     * (the waiting-room client is already in the room) or starts a join from stored preferences
     * and intent extras.
     */
    private void initial() {
        // Added only on the first call; later calls reuse the existing audio-switch fragment.
        if (audioSwitchFragment == null) {
            audioSwitchFragment = new AudioSwitchFragment();
            switchFragment(audioSwitchFragment, R.id.fl_audio_switch_container);
        }

        String uuid = SpfUtils.getString("sp_ecm_terminal_name", "");
        String userId = SpfUtils.getString("sp_userid", "");
        String userName = getIntent().getStringExtra("ulink_name");
        String confId = getIntent().getStringExtra("ulink_confid");

        // The call message may be absent; getEmcuUrl and getToken then return empty strings and
        // the join proceeds with those.
        CallMessage message = getIntent().getParcelableExtra("message");
        //自定义的扩展属性，原样传入SDK
        Map<String, String> lastExtraMap = (Map<String, String>) getIntent().getSerializableExtra("extra");
        // A null extra map is only logged and is passed on to JoinInfo as null.
        if(lastExtraMap==null){
            LogManager.d(TAG,"extra is NULL");
        }
        // The callback is set before join so that the join result and room events reach this
        // activity.
        client.setCallback(this);
        if (comeFromWaitingRoom) {
            onJoinSuccess();
        } else {
            client.join(new JoinInfo(uuid, userId, userName, confId, "",
                    SpfUtils.getString("isp_name", ""),
                    getEmcuUrl(message), Config.getVmsUrl(), getToken(message), false, lastExtraMap));
        }
    }

    /**
     * Returns the Emcu domain from the call message, or an empty string when the message or its
     * Emcu section is missing.
     */
    private String getEmcuUrl(CallMessage message) {
        String emcuUrl = "";
        if (message != null && message.getEmcu() != null) {
            emcuUrl = message.getEmcu().getDomain();
        }
        return emcuUrl;
    }

    /**
     * Builds a Base64 credential from the Emcu user id and the decrypted password joined by a
     * colon; for user id u and decrypted password p, the string u:p encodes to dTpw. A missing
     * message or Emcu section gives an empty string.
     */
    private String getToken(CallMessage message) {
        String token = "";
        if (message != null && message.getEmcu() != null) {
            String emcuUserId = message.getEmcu().getUserId();
            String emcuPassword = message.getEmcu().getPassword();
            String emcuPwd = CryptoUtil.decrypt(emcuPassword);
            //拼接Emcu的userId和pwd
            String emcuCredential = emcuUserId + ":" + emcuPwd;
            //Emcu凭证Base64编码
            token = Base64Util.encode(emcuCredential.getBytes());
            return token;
        }
        return token;
    }

    /**
     * Routes header and footer clicks. The mic and camera toggles first show the target state and
     * lock the button, then confirm or roll back in the client callback.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_cam_direction_switch) {
            client.switchCamera();
        } else if (id == R.id.tv_leave) {
            showLeaveDialog();
        } else if (id == R.id.ll_mic_switch) {
            // Optimistic update: with audioMute false, a tap marks the button selected and
            // unclickable; on mute success audioMute flips to true and the button is re-enabled,
            // and on failure the unchanged false state is redrawn and the button unlocked.
            updateMediaUI(llMicSwitch, !audioMute, false);
            if (audioMute) {
                client.unmuteAudio(new FunCallback<Void>() {
                    @Override
                    public void onSuccess(Void data) {
                        // The flag flips only on success, so it keeps the last state the client
                        // confirmed.
                        audioMute = !audioMute;
                        updateMediaUI(llMicSwitch, audioMute, true);
                    }

                    @Override
                    public void onFailure(UlinkError ulinkError) {
                        updateMediaUI(llMicSwitch, audioMute, true);
                    }
                });
            } else {
                client.muteAudio(new FunCallback<Void>() {
                    @Override
                    public void onSuccess(Void data) {
                        audioMute = !audioMute;
                        updateMediaUI(llMicSwitch, audioMute, true);
                    }

                    @Override
                    public void onFailure(UlinkError ulinkError) {
                        updateMediaUI(llMicSwitch, audioMute, true);
                    }
                });
            }
        } else if (id == R.id.ll_cam_switch) {
            // Same optimistic pattern as the microphone, applied to videoMute and the camera
            // button.
            updateMediaUI(llCamSwitch, !videoMute, false);
            if (videoMute) {
                client.unmuteVideo(new FunCallback<Void>() {
                    @Override
                    public void onSuccess(Void data) {
                        videoMute = !videoMute;
                        updateMediaUI(llCamSwitch, videoMute, true);
                    }

                    @Override
                    public void onFailure(UlinkError ulinkError) {
                        updateMediaUI(llCamSwitch, videoMute, true);
                    }
                });
            } else {
                client.muteVideo(new FunCallback<Void>() {
                    @Override
                    public void onSuccess(Void data) {
                        videoMute = !videoMute;
                        updateMediaUI(llCamSwitch, videoMute, true);
                    }

                    @Override
                    public void onFailure(UlinkError ulinkError) {
                        updateMediaUI(llCamSwitch, videoMute, true);
                    }
                });
            }
        } else if (id == R.id.ll_participants) {
            switchParticipantsPanel();
        } else if (id == R.id.ll_more) {
            showMoreDialog();
        }
    }

    /**
     * Back closes the topmost open panel, checked in the order participants, settings, chat; the
     * chat panel first dismisses its emoji keyboard. With no panel open it toggles the leave
     * dialog. Back is always consumed, and other keys return false without calling super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (participantsFragment != null && !participantsFragment.isHidden()) {
                switchParticipantsPanel();
            } else if (settingsFragment != null && !settingsFragment.isHidden()) {
                switchSettingsPanel();
            } else if (chatFragment != null && !chatFragment.isHidden()) {
                if (chatFragment.isEmotionKeyboardShown()) {
                    chatFragment.interceptBackPress();
                } else {
                    switchMessagePanel();
                }
            } else {
                showLeaveDialog();
            }
            return true;
        }
        return false;
    }

    /**
     * Shows or hides header and footer together and reapplies ImmersionBar. On Android 11 and
     * later the status bar visibility is not changed; earlier versions hide the status bar
     * together with the header.
     */
    public void hideHeadFooter(boolean hide) {
        isHeaderFooterShow = !hide;
        llConferenceFooter.setVisibility(isHeaderFooterShow ? View.VISIBLE : View.GONE);
        llConferenceHeader.setVisibility(isHeaderFooterShow ? View.VISIBLE : View.GONE);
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

    }

    /**
     * Builds the More bottom sheet once and wires its items; each open refreshes the toggle labels
     * and item visibility from the current client and host state.
     */
    private void showMoreDialog() {
        if (moreDialog == null) {
            moreDialog = new BottomDialog(this, R.layout.dialog_more);
            moreDialog.setOnItemClickListener(new BottomDialog.ItemClickListener() {
                @Override
                public void onItemClick(View v, String tag) {
                    // The sheet closes before acting, so a follow-up dialog or panel opens over
                    // the meeting view rather than under the sheet.
                    moreDialog.dismiss();
                    int id = v.getId();
                    if (id == R.id.tv_screen_sharing) {
                        // Toggles sharing: stops when this device is sharing, otherwise starts the
                        // consent flow.
                        boolean amISharing = client.amISharing();
                        if (amISharing) {
                            unpublishScreen();
                        } else {
                            publishScreen();
                        }
                    } else if (id == R.id.tv_preview) {
                        client.showLocalView(!client.isLocalViewShow());
                    } else if (id == R.id.tv_takeback_host) {
                        // Asks the server to make this device host again, sending its terminal
                        // name as hostUuid.
                        setHost(client.getConfInfo().getId(), client.getMyInfo().getTerminalName());
                    } else if (id == R.id.tv_rename_participant) {
                        showRenameDialog();
                    } else if (id == R.id.tv_change_resolution) {
                        showResolutionDialog();
                    } else if (id == R.id.tv_open_meeting_settings) {
                        switchSettingsPanel();
                    } else if (id == R.id.tv_open_statistics) {
                        switchStatisticsPanel();
                    } else if (id == R.id.tv_open_chat) {
                        // && binds tighter than ||, so the chat panel toggles when it is currently
                        // visible (it can always be closed) or when conference chat is enabled;
                        // otherwise a toast says the host disabled chat.
                        if (chatFragment != null && !chatFragment.isHidden() || client.getConfInfo().isConfTalkEnable()) {
                            switchMessagePanel();
                        } else {
                            ToastUtil.toast(SFUMeetingActivity.this, "主持人已禁用聊天功能");
                        }
                    } else if (id == R.id.tv_disable_chat) {
                        // Sends the opposite of the current chat-enabled flag.
                        enableConfTalk(client.getConfInfo().getId(), !client.getConfInfo().isConfTalkEnable());
                    } else if (id == R.id.tv_virtual_background) {
                        // Opens the virtual background picker on the camera stream; the cast
                        // requires the client's video processor to be a HumanSegVideoProcessor,
                        // and the picker's mirror choice is applied to the preview.
                        new VideoBackgroundSelectorFragment(
                                client.getCameraStream(),
                                (HumanSegVideoProcessor) client.getVideoProcessor(),
                                isMirror -> client.setPreviewMirror(isMirror))
                                .show(getSupportFragmentManager(), "VideoBackgroundSelectorFragment");
                    }
                }
            });
        }

        // Labels are recomputed on each open because sharing, preview and chat state can change
        // between openings.
        moreDialog.changeItemText(R.id.tv_screen_sharing, client.amISharing() ? getString(R.string.stop_screen_sharing) : getString(R.string.screen_sharing));
        moreDialog.changeItemText(R.id.tv_preview, client.isLocalViewShow() ? getString(R.string.preview_hide) : getString(R.string.preview_display));
        moreDialog.changeItemText(R.id.tv_disable_chat, client.getConfInfo().isConfTalkEnable() ? R.string.more_disable_chat : R.string.more_enable_chat);
        // Only the host sees the chat enable or disable item.
        moreDialog.showItem(R.id.tv_disable_chat, amIHost); //host显示禁用聊天功能
        moreDialog.showItem(R.id.tv_hands, false);
        moreDialog.showItem(R.id.tv_change_resolution, false);
        moreDialog.showItem(R.id.tv_open_statistics, true);
        moreDialog.showItem(R.id.tv_rename_participant, true);
        // Reclaiming host is offered only to a non-host when UserUtil.isMyBookingMeeting accepts
        // this conference.
        moreDialog.showItem(R.id.tv_takeback_host, !amIHost && UserUtil.isMyBookingMeeting(client.getConfInfo()));
        moreDialog.show();
    }

    /**
     * Posts {"confTalkEnable": enable} to the VMS conference-template endpoint for confId with the
     * VMS token. A loading dialog spans the request; failures show the error text, and success
     * takes no action here.
     */
    private void enableConfTalk(String confId, boolean enable) {
        JSONObject json = new JSONObject();
        try {
            json.put("confTalkEnable", enable);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncHttpUtil.postJson()
                .url(Config.getVmsUrl() + "/admin/api/v2/control/setConferenceConfigTemplate/" + confId)
                .addHeaderParam("Authorization", Config.getVmsToken())
                .tag("enableConfTalk")
                .mainThread(true)
                .reqObj(json)
                .responseClazz(Result.class)
                .responseInterceptor(new GsonResponseInterceptor<>())
                .build()
                .request(new JsonRequestCallable<Result<Void>>() {

                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        ToastUtil.toast(SFUMeetingActivity.this, errorMsg);
                    }

                    @Override
                    public void onSuccess(Result<Void> responseInfo) {

                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        LoadingProgressDialog.showLoading(SFUMeetingActivity.this, getString(R.string.loading), "enableConfTalk");
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        LoadingProgressDialog.stopLoading();
                    }
                });
    }

    /**
     * Posts {"hostUuid": uuid} to the VMS setHost endpoint for confId with the VMS token;
     * transport failures and non-zero result codes both surface as toasts, and nothing else
     * happens on success.
     */
    private void setHost(String confId, String uuid) {
        JSONObject json = new JSONObject();
        try {
            json.put("hostUuid", uuid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncHttpUtil.postJson()
                .url(Config.getVmsUrl() + "/admin/api/v2/control/" + confId + "/setHost")
                .addHeaderParam("Authorization", Config.getVmsToken())
                .tag("setHost")
                .mainThread(true)
                .reqObj(json)
                .responseClazz(Result.class)
                .responseInterceptor(new GsonResponseInterceptor<>())
                .build()
                .request(new JsonRequestCallable<Result>() {

                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        ToastUtil.toast(SFUMeetingActivity.this, errorMsg);
                    }

                    @Override
                    public void onSuccess(Result responseInfo) {
                        if (responseInfo.getCode() != 0) {
                            ToastUtil.toast(SFUMeetingActivity.this, responseInfo.getMessage());
                        }
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        LoadingProgressDialog.showLoading(SFUMeetingActivity.this, getString(R.string.loading), "setHost");
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        LoadingProgressDialog.stopLoading();
                    }
                });
    }

    /**
     * Built once with four preset capture sizes; each tag maps to the matching width and height
     * for updateCameraCapturer, and any other tag is ignored.
     */
    private void showResolutionDialog() {
        if (resolutionDialog == null) {
            Map<String, String> map = new HashMap<>();
            map.put("360x240", "360x240");
            map.put("640x360", "640x360");
            map.put("960x540", "960x540");
            map.put("1280x720", "1280x720");
            resolutionDialog = new MultiItemBottomDialog(this, map);
            resolutionDialog.setOnItemClickListener((v, tag) -> {
                switch (tag) {
                    case "360x240":
                        client.updateCameraCapturer(360, 240);
                        break;
                    case "640x360":
                        client.updateCameraCapturer(640, 360);
                        break;
                    case "960x540":
                        client.updateCameraCapturer(960, 540);
                        break;
                    case "1280x720":
                        client.updateCameraCapturer(1280, 720);
                        break;
                }
            });
        }
        resolutionDialog.show();
    }

    /**
     * Opens a rename dialog prefilled with the current display name. A new dialog is built unless
     * one is already showing; confirm checks the name with the server and then calls changeName.
     */
    private void showRenameDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.layout_rename, null);
        EditText etName = view.findViewById(R.id.et_name);
        etName.setText(client.getMyInfo().getUserName());
        if (renameDialog == null || !renameDialog.isShowing()) {
            renameDialog = new NormalDialog(this)
                    .setTitle(getString(R.string.rename_participant))
                    .setContent(view)
                    .setYesOnclickListener(getString(R.string.dialog_confirm), (v, dialog) -> {
                        EditText editText = v.findViewById(R.id.et_name);
                        checkUserNameValid(editText.getText().toString(), new ActionCallback<Result<String>>() {
                            @Override
                            public void onSuccess(Result<String> result) {
                                if (result.getCode() == 0) {
                                    dialog.dismiss();
                                    // The loading dialog opened here is closed by changeName's
                                    // callbacks on either outcome.
                                    LoadingProgressDialog.showLoading(SFUMeetingActivity.this, getString(R.string.loading), "changeName");
                                    ParticipantInfo participantInfo = client.getMyInfo();
                                    changeName(participantInfo.getId(), editText.getText().toString());
                                } else {
                                    ToastUtil.toast(SFUMeetingActivity.this, result.getMessage());
                                }
                            }

                            @Override
                            public void onFailure(OwtError owtError) {
                                ToastUtil.toast(SFUMeetingActivity.this, owtError.errorMessage);
                            }
                        });
                    })
                    .setNoOnclickListener(getString(R.string.dialog_cancel), (v, dialog) -> {
                        dialog.dismiss();
                    })
                    .setOnDialogDismissListener(dialog -> InputMethodUtil.closeInputMethod(SFUMeetingActivity.this));
        }
        renameDialog.show();
    }

    /**
     * Renames a participant through the client; both callbacks switch to the UI thread before
     * stopping the loading dialog and showing the result toast.
     */
    public void changeName(String participantId, String newName) {
        client.changeName(participantId, newName, new FunCallback<Void>() {
            @Override
            public void onSuccess(Void data) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingProgressDialog.stopLoading();
                        ToastUtil.toast(SFUMeetingActivity.this, "修改成功");
                    }
                });
            }

            @Override
            public void onFailure(UlinkError ulinkError) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingProgressDialog.stopLoading();
                        ToastUtil.toast(SFUMeetingActivity.this, "修改失败");
                    }
                });
            }
        });
    }

    /**
     * Posts {"nickName": userName} to the checkNickName endpoint without an Authorization header
     * and passes the parsed Result<String> to the callback; HTTP failures are wrapped in an
     * OwtError with the same code and message. Callers treat code 0 as accepted. A loading dialog
     * covers the request.
     */
    private void checkUserNameValid(String userName, ActionCallback<Result<String>> actionCallback) {
        JSONObject json = new JSONObject();
        try {
            json.put("nickName", userName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncHttpUtil.postJson()
                .url(Config.getVmsUrl() + "/admin/noauth/checkNickName")
                .tag("checkNickName")
                .reqObj(json)
                .mainThread(true)
                .responseInterceptor(new GsonResponseInterceptor<>())
                .responseType(new TypeToken<Result<String>>() {
                }.getType())
                .build()
                .request(new JsonRequestCallable<Result<String>>() {
                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        actionCallback.onFailure(new OwtError(errorCode, errorMsg));
                    }

                    @Override
                    public void onSuccess(Result<String> responseInfo) {
                        actionCallback.onSuccess(responseInfo);
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        LoadingProgressDialog.showLoading(SFUMeetingActivity.this, getString(R.string.loading), "checkNickName");
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        LoadingProgressDialog.stopLoading();
                    }
                });

    }

    /**
     * The first call adds the stats fragment synchronously; later calls hide or show it. The
     * hidden-change listener drives polling: showing starts a timer that calls getStats at once
     * and then every STATS_INTERVAL_MS and hides header and footer, while hiding cancels the timer
     * and shows them again.
     */
    public void switchStatisticsPanel() {
        if (statsFragment == null) {
            statsFragment = new SFUStatsFragment();
            statsFragment.setOnHiddenChangedListener(new SFUStatsFragment.OnHiddenChangedListener() {
                @Override
                public void onHiddenChanged(boolean hidden) {
                    if (hidden) {
                        statsTimer.cancel();
                        hideHeadFooter(false);
                    } else {
                        // A fresh Timer is created because a cancelled Timer rejects new tasks.
                        statsTimer = new Timer();
                        statsTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                getStats();
                            }
                        }, 0, STATS_INTERVAL_MS);
                        hideHeadFooter(true);
                    }
                }
            });
            // commitNowAllowingStateLoss runs the add immediately and tolerates being called after
            // the activity state was saved.
            getSupportFragmentManager().beginTransaction().add(R.id.fl_stats_fragment_container, statsFragment).commitNowAllowingStateLoss();

        } else if (statsFragment.isVisible()) {
            getSupportFragmentManager().beginTransaction().hide(statsFragment).commit();
        } else {
            getSupportFragmentManager().beginTransaction().show(statsFragment).commit();
        }
    }

    /**
     * Fetches outbound RTC stats and passes them to the stats fragment; failures are ignored, so
     * the panel keeps its last values until the next tick.
     */
    private void getStats() {
        client.getOutboundStats(new FunCallback<RTCStatsReport>() {
            @Override
            public void onSuccess(RTCStatsReport data) {
                statsFragment.updateStats(data, true, false);
            }

            @Override
            public void onFailure(UlinkError ulinkError) {

            }
        });
    }

    /**
     * Prepares arguments and switches the participants panel in the secondary container.
     * Conference info comes from the client when it has it, otherwise from the call message in the
     * intent. The participant list is added only before the fragment is first attached; afterwards
     * the join, leave and status callbacks keep it current.
     */
    public void switchParticipantsPanel() {
        if (participantsFragment == null) {
            participantsFragment = new ParticipantsFragment();
        }
        String uuid = SpfUtils.getString("sp_ecm_terminal_name", "");
        CallMessage callMessage = getIntent().getParcelableExtra("message");
        ConfInfo confInfo = null;
        if (client.getConfInfo() != null) {
            confInfo = client.getConfInfo();
        } else {
            confInfo = callMessage.getConfInfo();
        }


        Bundle bundle = new Bundle();
        bundle.putString("uuid", uuid);
        bundle.putString("confId", confInfo.getId());
        bundle.putString("host", confInfo.getHostMail());
        bundle.putString("speaker", confInfo.getSpeaker());
        bundle.putBoolean("designatedParticipants", confInfo.isDesignatedParticipants());
        bundle.putParcelable("confInfo", confInfo);
        if (!participantsFragment.isAdded()) {
            bundle.putParcelableArrayList("participants", new ArrayList<>(client.getParticipants()));
        }
        participantsFragment.setArguments(bundle);
        switchFragment(participantsFragment, R.id.fl_fragment_container2);
    }

    /**
     * On first creation the chat fragment receives the buffered messages, the participants other
     * than self and the monitor and sip roles, and a blank-tap listener that toggles header and
     * footer. Every call refreshes the conference id, own name and id, chat flags and host status.
     */
    public void switchMessagePanel() {
        Bundle bundle = new Bundle();
        if (chatFragment == null) {
            chatFragment = new ChatFragment();
            chatFragment.setBlankClickListener(new ChatFragment.OnChatFragmentBlankClickListener() {
                @Override
                public void onChatFragmentBlankClick(View view, MotionEvent ev) {
                    hideHeadFooter(isHeaderFooterShow);
                }
            });
            // Hands the buffer over; from then on receiveChatMessage sends new messages to the
            // fragment, even while it is hidden.
            bundle.putParcelable("conference_messages", messageList);

            ArrayList<ParticipantInfo> participantInfos = new ArrayList<>();
            for (ParticipantInfo info : client.getParticipants()) {
                if (!info.isSelf() && !"monitor".equals(info.getRole()) && !"sip".equals(info.getRole())) {
                    participantInfos.add(info);
                }
            }
            bundle.putParcelableArrayList("conference_participants", participantInfos);
        }
        bundle.putString("ulink_confid", client.getConfInfo().getId());
        bundle.putString("ulink_name", client.getMyInfo().getUserName());
        bundle.putString("participant_id", client.getMyInfo().getId());
        bundle.putBoolean("conference_talk_enable", client.getConfInfo().isConfTalkEnable());
        bundle.putInt("conference_talk_length", client.getConfInfo().getConfTalkLength());
        bundle.putBoolean("is_host", amIHost);
        chatFragment.setArguments(bundle);
        switchFragment(chatFragment, R.id.fl_chat_container);
    }

    /**
     * Uses the same conference-info fallback as the participants panel; the meeting PIN is passed
     * under the key ulink_meeting_passowrd.
     */
    public void switchSettingsPanel() {
        if (settingsFragment == null) {
            settingsFragment = new SettingsFragment();
        }
        String uuid = SpfUtils.getString("sp_ecm_terminal_name", "");
        CallMessage callMessage = getIntent().getParcelableExtra("message");
        ConfInfo confInfo = null;
        if (client.getConfInfo() != null) {
            confInfo = client.getConfInfo();
        } else {
            confInfo = callMessage.getConfInfo();
        }

        Bundle bundle = new Bundle();
        bundle.putString("uuid", uuid);
        bundle.putString("ulink_meeting_passowrd", confInfo.getPin());
        bundle.putString("host", confInfo.getHostMail());
        bundle.putParcelable("confInfo", confInfo);
        settingsFragment.setArguments(bundle);
        switchFragment(settingsFragment, R.id.fl_fragment_container2);
    }

    public void receiveChatMessage(LiveMessage message) {
        //1.确保只接收自己所在会议的聊天消息
        if (client.getConfInfo() == null) {
            return;
        }

        if (TextUtils.equals(client.getConfInfo().getId(), message.getLiveId())) {
            //2.当前聊天窗口开启，直接更新
            if (chatFragment != null) {
                chatFragment.addMessage(message);
            }
            //3.如果聊天窗口没有开启
            else {
                // Only buffered while no chat fragment exists; the buffer was created with a size
                // of 200 in initData.
                messageList.add(message);
            }
        }
    }


    /**
     * Each share asks the system for capture consent. onActivityResult keeps the granted intent
     * until it is handed to publish.
     */
    private void publishScreen() {
        // With no stored consent, the system capture prompt is launched and its result returns as
        // SCREEN_RECORD; with consent already stored, the flow goes straight to the overlay check.
        if (projectionIntent == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
                if (manager != null) {
                    Intent captureIntent = manager.createScreenCaptureIntent();
                    // Checked first because startActivityForResult throws when no activity can
                    // handle the intent.
                    if (getPackageManager().resolveActivity(captureIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                        startActivityForResult(captureIntent, SCREEN_RECORD);
                    } else {
                        ToastUtil.toast(this, getString(R.string.sharing_permission_denied));
                    }
                }
            }
        } else {
            requestOverlayPermissionAndScreenSharing();
        }
    }

    /**
     * Stops sharing; both callback outcomes are ignored here.
     */
    private void unpublishScreen() {
        client.unpublishScreen(new FunCallback<Void>() {
            @Override
            public void onSuccess(Void data) {

            }

            @Override
            public void onFailure(UlinkError ulinkError) {

            }
        });
    }

    /**
     * Starts the overlay service only when drawing overlays is already allowed, or unconditionally
     * before Android M; it never opens the permission screen.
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
     * Publishes right away when overlays are allowed or before Android M; otherwise opens the
     * overlay settings for this package, and onActivityResult with SCREEN_SHARING_REQ_CODE resumes
     * publishing if the user granted it.
     */
    private void requestOverlayPermissionAndScreenSharing() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(this)) {
                startScreenSharingOverlayServiceAndPublish();
            } else {
                try {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                            .setData(Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, SCREEN_SHARING_REQ_CODE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            startScreenSharingOverlayServiceAndPublish();
        }
    }

    /**
     * Starts the overlay service, then publishes the screen on the executor at the
     * orientation-based size. Success posts a sharing background model and a toast; failure posts
     * a non-sharing model and a toast with the error text appended.
     */
    private void startScreenSharingOverlayServiceAndPublish() {
        startService(new Intent(this, ScreenSharingOverlayService.class));
        executor.execute(() -> {
            PublishSettings publishSettings = getRightScreenPublishSetting();
            client.publishScreen(projectionIntent, publishSettings, new FunCallback<Void>() {
                @Override
                public void onSuccess(Void data) {
                    EventBus.getDefault().postSticky(new MeetingBackgroundModel("共享中", chroTime.getBase(), !isActivityForeground, true, VideoChatType.ULINK_SFU_CONF));
                    ToastUtil.toast(SFUMeetingActivity.this, getString(R.string.successful_sharing));
                }

                @Override
                public void onFailure(UlinkError ulinkError) {
                    EventBus.getDefault().postSticky(new MeetingBackgroundModel("会议中", chroTime.getBase(), !isActivityForeground, false, VideoChatType.ULINK_SFU_CONF));
                    ToastUtil.toast(SFUMeetingActivity.this, getString(R.string.failed_sharing) + ulinkError.errorMessage);
                }
            });
            // Cleared right after the publish call, before its result arrives.
            projectionIntent = null;

        });
    }

    /**
     * Posts the sticky background model for the current foreground state; when not sharing it also
     * tries to start the overlay service. Example: after onStop, isActivityForeground is false, so
     * the posted model carries true as its background flag.
     */
    private void changeMeetingBackgroundStatus() {
        if (client.amISharing()) {
            EventBus.getDefault().postSticky(new MeetingBackgroundModel("共享中", chroTime.getBase(), !isActivityForeground, true, VideoChatType.ULINK_SFU_CONF));
        } else {
            requestOverlayPermission();
            EventBus.getDefault().postSticky(new MeetingBackgroundModel("会议中", chroTime.getBase(), !isActivityForeground, false, VideoChatType.ULINK_SFU_CONF));
        }
    }

    /**
     * Sends a control message {"event": "allMute" or "allUnMute", "data": ""} to one participant
     * through the client; the outcome goes to funCallback. A JSONException is only printed, and
     * the partly built JSON is still sent.
     */
    public void sendMuteMessage(boolean muted, String participantId, FunCallback<Void> funCallback) {
        JSONObject json = new JSONObject();
        try {
            json.put("event", muted ? "allMute" : "allUnMute");
            json.put("data", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        client.sendMessage(participantId, json.toString(), funCallback);
    }

    /**
     * Public pass-through to the client for removing a participant.
     */
    public void removeParticipant(String participantId, FunCallback<Void> funCallback) {
        client.removeParticipant(participantId, funCallback);
    }

    /**
     * Public pass-through to the client for sending a text message to one participant.
     */
    public void sendMessage(String participantId, String message, FunCallback<Void> funCallback) {
        client.sendMessage(participantId, message, funCallback);
    }

    /**
     * Handles the capture consent (stored, then the overlay check) and the return from overlay
     * settings (publish if now allowed). Before Android M the overlay branch does nothing; that
     * settings screen is only launched on M and later.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == SCREEN_RECORD) {
            if (resultCode == RESULT_OK) {
                projectionIntent = intent;
                requestOverlayPermissionAndScreenSharing();
            } else {
                ToastUtil.toast(this, getString(R.string.sharing_permission_denied));
            }
        } else if (requestCode == SCREEN_SHARING_REQ_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    ToastUtil.toast(this, getString(R.string.floating_permission_denied));
                } else {
                    startScreenSharingOverlayServiceAndPublish();
                }
            }
        }
    }


    /**
     * Any denied permission, or an empty result array from an interrupted request, finishes the
     * activity; only a full grant continues to initial().
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == RC_CAMERA_AND_AUDIO) {
            if (grantResults.length > 0) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        finish();
                        return;
                    }
                }
                LogManager.d(TAG, "requestVideoAndAudioPermission: 权限请求被允许");
                initial();
            } else {
                LogManager.e(TAG, "requestVideoAndAudioPermission: 权限请求被拒绝");
                finish();
            }
        }
    }

    /**
     * Sets a mic or camera button's selected state (selected means muted) and clickability on the
     * UI thread. The id is read before posting, and a null button yields id 0, which only logs.
     */
    private void updateMediaUI(LinearLayout llMediaBtn, boolean isMuting, boolean isClickable) {
        final int id = llMediaBtn == null ? 0 : llMediaBtn.getId();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (id == R.id.ll_mic_switch) {
                    LogManager.d(TAG, "updateMediaUI: 设置麦克风按钮：" + isMuting);
                    llMediaBtn.setClickable(isClickable);
                    llMediaBtn.getChildAt(0).setSelected(isMuting);
                } else if (id == R.id.ll_cam_switch) {
                    LogManager.d(TAG, "updateMediaUI: 设置摄像头按钮：" + isMuting);
                    llMediaBtn.setClickable(isClickable);
                    llMediaBtn.getChildAt(0).setSelected(isMuting);
                } else {
                    LogManager.d(TAG, "非法控件ID：" + id);
                }
            }
        });

    }

    /**
     * Enables or disables five controls together; the leave button is not among them, so leaving
     * stays possible before join.
     */
    private void activeClickableButton(boolean isActive) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                llMicSwitch.setClickable(isActive);
                llCamSwitch.setClickable(isActive);
                llParticipants.setClickable(isActive);
                llMore.setClickable(isActive);
                ivCameraDirection.setClickable(isActive);
            }
        });
    }

    /**
     * Created once; later calls toggle it, cancelling when visible and showing it otherwise, which
     * lets a second back press close it. Confirm releases the shared client through
     * MeetingClientManager.
     */
    private void showLeaveDialog() {
        if (leaveDialog == null) {
            leaveDialog = new NormalDialog(SFUMeetingActivity.this)
                    .setTitle(getString(R.string.prompt))
                    .setContent(getString(R.string.prompt_leave_room))
                    .setYesOnclickListener(getString(R.string.dialog_confirm), (v, dialog) -> {
                        MeetingClientManager.releaseClient();
                    })
                    .setNoOnclickListener(getString(R.string.dialog_cancel), (v, dialog) -> {
                        dialog.cancel();
                    });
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
     * Replaces whatever floating message is showing. Pending removal timers are cleared first;
     * otherwise an old timer would fire removeConferenceMessage on the new view, since that
     * removes whatever tvMessage holds.
     */
    private void showCustomConferenceMessage(String msg, String position, long duration, String msgKey) {
        //1.隐藏之前的消息
        messageHandler.removeCallbacksAndMessages(null);
        removeConferenceMessage();
        //2.显示新的消息
        showConferenceMessage(msg, position, duration, msgKey);
    }

    /**
     * Duration rules: an empty message or 0 shows nothing, a positive value in milliseconds
     * removes the view after that delay, and a negative value keeps it until replaced. Top or
     * bottom pins the text 60 dp from that edge of the video layout, with top also adding the
     * status bar height; any other value centres it. Every case adds 10 dp side margins.
     */
    private void showConferenceMessage(String msg, String position, long duration, String msgKey) {
        if (TextUtils.isEmpty(msg) || duration == 0) { //不显示
            return;
        }
        ViewGroup viewGroup = findViewById(R.id.layout_sfu_meeting);
        tvMessage = new TextView(this);
        tvMessage.setTag(msgKey);
        tvMessage.setText(msg);
        tvMessage.setTextColor(Color.WHITE);
        tvMessage.setBackgroundResource(R.drawable.shape_toast);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        switch (position) {
            case "top":
                layoutParams.topMargin = DensityUtil.dp2px(this, 60) + ImmersionBar.getStatusBarHeight(this);
                layoutParams.leftMargin = DensityUtil.dp2px(this, 10);
                layoutParams.rightMargin = DensityUtil.dp2px(this, 10);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.video_layout);
                break;
            case "bottom":
                layoutParams.bottomMargin = DensityUtil.dp2px(this, 60);
                layoutParams.leftMargin = DensityUtil.dp2px(this, 10);
                layoutParams.rightMargin = DensityUtil.dp2px(this, 10);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.video_layout);
                break;
            default: //空串或middle
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                layoutParams.leftMargin = DensityUtil.dp2px(this, 10);
                layoutParams.rightMargin = DensityUtil.dp2px(this, 10);
                break;
        }

        runOnUiThread(() -> {
            // Inserted at child index 1 of the meeting root layout, so it draws above the first
            // child.
            viewGroup.addView(tvMessage, 1, layoutParams);
        });
        // Example: a conf.sendtxt of 5 seconds arrives here as 5000 and removal is posted 5 s
        // later; the pause notice uses -1 and gets no timer.
        if (duration > 0) {
            messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    removeConferenceMessage();
                }
            }, duration);
        }
    }

    private void removeConferenceMessage() {
        if (tvMessage != null) {
            ViewGroup viewGroup = findViewById(R.id.layout_sfu_meeting);
            viewGroup.removeView(tvMessage);
        }
    }

    /**
     * Removes the floating message only when it is the screen-share pause notice, so other
     * conference texts survive another participant's share stopping.
     */
    private void removeScreenSharingPauseMessage() {
        if (tvMessage != null && "shareStream.pause".equals(tvMessage.getTag())) {
            ViewGroup viewGroup = findViewById(R.id.layout_sfu_meeting);
            runOnUiThread(() -> {
                viewGroup.removeView(tvMessage);
            });
        }
    }

    // MeetingCallback
    @Override
    public void onJoinSuccess() {
        // Coming from the waiting room, streams already present in the room are replayed through
        // onStreamAdd so they get subscribed; a fresh join notifies EcmClient instead.
        if (comeFromWaitingRoom) {
            List<RemoteStream> stream_list = client.getRealClient().info().getRemoteStreams();
            for (RemoteStream remoteStream : stream_list) {
                onStreamAdd(remoteStream);
            }
        } else {
            EcmClient.instance().notifyJoinConfSuccess();
        }

        //判定为非绑定会议才订阅
        if (!UserUtil.isMyBindingMeeting(client.getConfInfo())) {
            EcmClient.instance().addConfSubscribe(client.getConfInfo().getId());
        }
        // Controls unlock only now that the client is in the room.
        activeClickableButton(true);
        // Initial audio and video publish flags come from intent extras and default to off.
        boolean publishAudio = getIntent().getBooleanExtra("sp_audio_default", false);
        boolean publishVideo = getIntent().getBooleanExtra("sp_video_default", false);
        LogManager.d(TAG, "onJoinSuccess: audio=" + publishAudio + ", video=" + publishVideo);
        // The camera is published at 640x360, with the remaining settings passed as given; after
        // success the saved preview-mirror preference (default false) is applied.
        client.publishCamera(new PublishSettings(640, 360, 15, 512, publishAudio, publishVideo), new FunCallback<Void>() {
            @Override
            public void onSuccess(Void data) {
                LogManager.d(TAG, "摄像头推流成功");
                boolean isMirrorPrivate = SpfUtils.getBoolean("preview_mirror", false);
                client.setPreviewMirror(isMirrorPrivate);
            }

            @Override
            public void onFailure(UlinkError ulinkError) {
                LogManager.e(TAG, "摄像头推流失败：" + ulinkError.errorMessage);
            }
        });
    }

    /**
     * Shows the join error and closes the screen on the UI thread.
     */
    @Override
    public void onJoinFailed(int code, String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.toast(SFUMeetingActivity.this, message);
                finish();
            }
        });
    }

    @Override
    public void onParticipantJoin(ParticipantInfo participant, boolean isMeEarlier) {
        participantList.add(participant);
        if (participantsFragment != null) {
            participantsFragment.addParticipant(participant);
        }

        if (chatFragment != null) {
            chatFragment.addParticipantToList(participant);
        }

        if (amIHost && !isMeEarlier) {
            if (popupMessageView == null) {
                // The popup view is created once, anchored to the header at 50,50, full width and
                // 70% of screen height (1400 px on a 2000 px screen).
                popupMessageView = new PopupMessageView(this).setLocation(llConferenceHeader, 50, 50, ViewGroup.LayoutParams.MATCH_PARENT, (int) (DensityUtil.getScreenHeightPixels(this) * 0.7));
            }

            PopupMessageType type;
            String msg;
            if (participant.isWaiting()) {
                type = PopupMessageType.WAITING_ROOM;
                msg = String.format("%s进入会议等候室", participant.getUserName());
            } else {
                type = PopupMessageType.JOINED_ROOM;
                msg = String.format("%s加入了会议", participant.getUserName());
            }
            popupMessageView.popupMessage(new PopupMessage(type, msg));
        }
    }

    @Override
    public void onParticipantLeave(ParticipantInfo participant) {
        participantList.remove(participant);
        if (participantsFragment != null) {
            participantsFragment.removeParticipant(participant.getId());
        }

        if (chatFragment != null) {
            chatFragment.removeParticipantFromList(participant.getId());
        }
    }

    @Override
    public void onParticipantMute(ParticipantInfo participant, MediaConstraints.TrackKind trackKind, boolean isMuting) {
        if (participantsFragment != null) {
            participantsFragment.updateParticipantMediaStatus(participant, trackKind);
        }
    }

    @Override
    public void onStreamAdd(RemoteStream remoteStream) {
        // Mixed streams are not subscribed here. Any other stream is subscribed once, and only if
        // its origin matches a known participant id; streams from unknown origins are ignored.
        if (!(remoteStream instanceof RemoteMixedStream)) {
            List<ParticipantInfo> participants = client.getParticipants();
            for (ParticipantInfo participant : participants) {
                if (TextUtils.equals(participant.getId(), remoteStream.origin())) {
                    client.subscribe(remoteStream, new FunCallback<Void>() {
                        @Override
                        public void onSuccess(Void data) {
                            LogManager.d(TAG, "订阅成功: " + JsonUtils.toJson(remoteStream));
                        }

                        @Override
                        public void onFailure(UlinkError ulinkError) {
                            LogManager.e(TAG, "订阅: " + JsonUtils.toJson(remoteStream) + "失败: " + ulinkError.errorMessage);
                        }
                    });
                    break;
                }
            }
        }
    }

    @Override
    public void onStreamRemove(RemoteStream remoteStream) {
    }

    /**
     * Notifies EcmClient, removes the conference subscription for non-binding meetings (the
     * counterpart of onJoinSuccess), opens the feedback screen when conference info exists, then
     * finishes.
     */
    @Override
    public void onLeaveRoom(int code, String message) {
        EcmClient.instance().notifyLeaveConf();

        if (client.getConfInfo() != null && !UserUtil.isMyBindingMeeting(client.getConfInfo())) {
            EcmClient.instance().removeConfSubscribe(client.getConfInfo().getId());
        }

        if (client.getConfInfo() != null) {
            jump2FeedbackActivity(client.getConfInfo());
        }
        finish();
    }

    @Override
    public void onSharingStart(ParticipantInfo participant) {
        if (participantsFragment != null) {
            participantsFragment.updateSharing(participant.getId(), true);
        }
    }

    @Override
    public void onSharingStop(ParticipantInfo participant) {
        // The end of this device's own share resets the background model to non-sharing; the end
        // of someone else's share clears a lingering pause notice.
        if (participant.isSelf()) {
            EventBus.getDefault().postSticky(new MeetingBackgroundModel("会议中", chroTime.getBase(), !isActivityForeground, false, VideoChatType.ULINK_SFU_CONF));
        } else {
            removeScreenSharingPauseMessage();
        }

        if (participantsFragment != null) {
            participantsFragment.updateSharing(participant.getId(), false);
        }
    }

    @Override
    public void onParticipantNameChanged(ParticipantInfo participant) {
        if (participantsFragment != null) {
            participantsFragment.updateParticipantName(participant.getId(), participant.getUserName());
        }

        // The chat panel updates the name in its participant list, and also its own-name field
        // when this device was renamed.
        if (chatFragment != null) {
            chatFragment.updateParticipantNameInList(participant.getId(), participant.getUserName());
            //自己改名，更新聊天中的自己名称
            if (participant.isSelf()) {
                chatFragment.setMyName(participant.getUserName());
            }
        }
    }

    @Override
    public void onHostChanged(ParticipantInfo newHost) {
        // Recomputed on every change, so losing host status also clears the flag.
        amIHost = newHost.isSelf();
        if (participantsFragment != null) {
            participantsFragment.hostChanged(newHost.getTerminalName());
        }
        if (settingsFragment != null) {
            settingsFragment.hostChanged(amIHost);
        }

        if (chatFragment != null) {
            chatFragment.hostChanged(amIHost);
        }
    }

    @Override
    public void onSpeakerChanged(ParticipantInfo newSpeaker) {
        if (participantsFragment != null) {
            participantsFragment.updateSpeaker(newSpeaker.getId());
        }
    }

    @Override
    public void onConfTalkEnable(boolean isEnable) {
        if (chatFragment != null) {
            chatFragment.setConfTalkEnable(isEnable);
        }
    }

    @Override
    public void onRecordEnable(boolean isEnable) {
        // The recording hint is shown or hidden on the UI thread, since this callback's thread is
        // not fixed here.
        if (isEnable) {
            //开始录制
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvRecordingTips.setVisibility(View.VISIBLE);
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvRecordingTips.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Applies a mute or unmute for this device's own tracks received as a MeetingCallback event.
     * Unlike the footer toggles, the button is not locked first; the flag and button change only
     * on success, and failures are just logged.
     */
    @Override
    public void onMyMediaMute(MediaConstraints.TrackKind kind, boolean isMuting) {
        switch (kind) {
            case AUDIO:
                if (isMuting) {
                    client.muteAudio(new FunCallback<Void>() {
                        @Override
                        public void onSuccess(Void data) {
                            audioMute = true;
                            updateMediaUI(llMicSwitch, audioMute, true);
                        }

                        @Override
                        public void onFailure(UlinkError ulinkError) {
                            LogManager.e(TAG, "muteAudio error: " + ulinkError.errorMessage);
                        }

                    });
                } else {
                    client.unmuteAudio(new FunCallback<Void>() {
                        @Override
                        public void onSuccess(Void data) {
                            audioMute = false;
                            updateMediaUI(llMicSwitch, audioMute, true);
                        }

                        @Override
                        public void onFailure(UlinkError ulinkError) {
                            LogManager.e(TAG, "unmuteAudio error: " + ulinkError.errorMessage);
                        }
                    });
                }
                break;
            case VIDEO:
                if (isMuting) {
                    client.muteVideo(new FunCallback<Void>() {
                        @Override
                        public void onSuccess(Void data) {
                            videoMute = true;
                            updateMediaUI(llCamSwitch, videoMute, true);
                        }

                        @Override
                        public void onFailure(UlinkError ulinkError) {
                            LogManager.e(TAG, "muteVideo error: " + ulinkError.errorMessage);
                        }
                    });
                } else {
                    client.unmuteVideo(new FunCallback<Void>() {
                        @Override
                        public void onSuccess(Void data) {
                            videoMute = false;
                            updateMediaUI(llCamSwitch, videoMute, true);
                        }

                        @Override
                        public void onFailure(UlinkError ulinkError) {
                            LogManager.e(TAG, "unmuteVideo error: " + ulinkError.errorMessage);
                        }
                    });
                }
                break;
        }
    }

    /**
     * The pause notice passes -1, so it stays until replaced; recovery passes 0, which removes the
     * current notice and shows nothing new.
     */
    @Override
    public void onScreenSharingStatus(String status, String message) {
        //只显示pause、恢复文本
        if ("pause".equalsIgnoreCase(status)) {
            //1.显示共享暂停的弹窗
            showCustomConferenceMessage(message, "middle", -1, "shareStream.pause");
        } else if ("recovery".equalsIgnoreCase(status)) {
            //2.共享恢复，立即删除弹窗
            showCustomConferenceMessage(message, "middle", 0, "shareStream.recovery");

        }
    }

    /**
     * Waiting-state changes go to both panels. When this device itself is moved to waiting,
     * waiting is set so onDestroy releases instead of leaving, and the same intent with its extras
     * opens WaitingRoomActivity with come_from_room set.
     */
    @Override
    public void onParticipantWaitingChanged(ParticipantInfo participantInfo, boolean isWaiting) {
        if (participantsFragment != null) {
            participantsFragment.updateParticipantWaiting(participantInfo.getId(), isWaiting);
        }

        if (chatFragment != null) {
            chatFragment.updateParticipantWaiting(participantInfo, isWaiting);
        }

        //会议等候室检测到自己的等待状态发生改变，立即跳转到等候室Activity
        if (isWaiting && participantInfo.isSelf()) {
            waiting = true;
            Intent intent = getIntent();
            intent.setClass(SFUMeetingActivity.this, WaitingRoomActivity.class);
            intent.putExtra("come_from_room", true);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Stops the message and stats timers, shuts down the executor, then leaves or releases the
     * client depending on waiting. A final sticky model with empty text and both flags false is
     * posted, and each dialog that was created is dismissed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        messageHandler.removeCallbacksAndMessages(null);
        if (statsTimer != null) {
            statsTimer.cancel();
        }
        executor.shutdown();
        if (waiting) {
            client.release();
        } else {
            client.leave();
        }

        EventBus.getDefault().postSticky(new MeetingBackgroundModel("", chroTime.getBase(), false, false,
                VideoChatType.ULINK_SFU_CONF));

        if (resolutionDialog != null) {
            resolutionDialog.dismiss();
        }

        if (renameDialog != null) {
            renameDialog.dismiss();
        }

        if (leaveDialog != null) {
            leaveDialog.dismiss();
        }

        if (moreDialog != null) {
            moreDialog.dismiss();
        }
    }

    /**
     * Resizes the video layout to the new screen dimensions and updates the screen capturer to the
     * orientation-based size: 720x1280 in portrait, 1280x720 otherwise.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateVideoLayoutSize();
        if (client != null) {
            PublishSettings publishSettings = getRightScreenPublishSetting();
            client.updateScreenCapturer(publishSettings.getWidth(), publishSettings.getHeight());
        }
    }

    @Override
    public void onLiveMessage(LiveMessage message) {
        super.onLiveMessage(message);
        receiveChatMessage(message);
    }

    /**
     * CANCEL_IMAGE carries a JSONArray of image references. With a chat panel the fragment handles
     * them; otherwise the buffer is scanned and the first image whose uri or thumbnail is listed
     * has both, plus the local uri for sent messages, replaced by the cancel_image drawable uri.
     * Other operations are ignored.
     */
    @Override
    public void onLiveOperator(LiveOperator operator) {
        super.onLiveOperator(operator);
        switch (operator.getOperate()) {
            case CANCEL_IMAGE:
                List<String> ids = new ArrayList<>();
                if (operator.getData() instanceof JSONArray) { //检测类型，防止强转发生异常
                    JSONArray jsonArray = (JSONArray) operator.getData();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        ids.add(jsonArray.opt(i).toString());
                    }
                }

                if (chatFragment != null) {
                    chatFragment.cancelImage(ids);
                } else {
                    for (LiveMessage receiveMessage : messageList) {
                        if (receiveMessage.getMessageType() == LiveMessage.MessageType.IMAGE) {
                            LiveMessagePayload messagePayload = (LiveMessagePayload) receiveMessage.getMsg();
                            if (ids.contains(messagePayload.getUri()) || ids.contains(messagePayload.getThumbnail())) {
                                String defaultResource = ImageUtil.imageTranslateUri(R.drawable.cancel_image);
                                if (receiveMessage.isSend()) {
                                    // Sent image messages hold a LocalLiveMessagePayload, so the
                                    // cast is limited to messages where isSend() is true.
                                    LocalLiveMessagePayload localMessagePayload = (LocalLiveMessagePayload) messagePayload;
                                    localMessagePayload.setLocalUri(defaultResource);
                                }
                                messagePayload.setThumbnail(defaultResource);
                                messagePayload.setUri(defaultResource);
                                // Only the first matching buffered image is replaced, even when
                                // several ids were sent.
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
     * Handles conference texts for this conference only. conf.sendtxt uses the message's own
     * position and duration; record.error is shown only to the host or booking owner, centred, for
     * the given seconds, or 3000 ms when that value is zero or negative.
     */
    @Override
    public void onConfMessage(ConfMessage message) {
        super.onConfMessage(message);
        if (client != null && client.getConfInfo() != null
                && TextUtils.equals(client.getConfInfo().getId(), message.getConfId())) {
            if ("conf.sendtxt".equalsIgnoreCase(message.getMsgKey())) { //只进行页面显示，不记录信息
                showCustomConferenceMessage(message.getMessage(), message.getPosition(), message.getDurationInSeconds() * 1000L, message.getMsgKey());
            } else if ("record.error".equalsIgnoreCase(message.getMsgKey())) {
                if (UserUtil.isMyBookingMeeting(client.getConfInfo()) || amIHost) {
                    showCustomConferenceMessage(message.getMessage(), "", message.getDurationInSeconds() <= 0 ? 3000L : message.getDurationInSeconds() * 1000L, message.getMsgKey());
                }
            }
        }
    }

    /**
     * A tap on the video closes the keyboard, toggles header and footer, and calls the chat
     * panel's interceptBackPress when the panel exists.
     */
    @Override
    public void onVideoLayoutClick(View v) {
        InputMethodUtil.closeInputMethod(this);
        hideHeadFooter(isHeaderFooterShow);
        if (chatFragment != null) {
            chatFragment.interceptBackPress();
        }
    }

    /**
     * Conference info updates refresh the header's meeting number and PIN, and the settings panel
     * when it exists, on the UI thread.
     */
    @Override
    public void onSubscribeMessage(SubscribeMessage message) {
        super.onSubscribeMessage(message);
        if ("conf".equals(message.getType()) && (message.getInfo() instanceof ConfInfo)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ConfInfo confInfo = (ConfInfo) message.getInfo();
                    tvMeetingId.setText(confInfo.getConfNum());
                    tvMeetingPassword.setText(TextUtils.isEmpty(confInfo.getPin()) ? getString(R.string.no_password) : confInfo.getPin());
                    if (settingsFragment != null) {
                        settingsFragment.updateConfInfo(confInfo);
                    }
                }
            });
        }
    }

    /**
     * Picks the screen-publish size from orientation: portrait gives 720 wide by 1280 high,
     * landscape 1280 by 720; the min and max calls only order the two edges.
     */
    private PublishSettings getRightScreenPublishSetting() {
        int w;
        int h;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            w = Math.min(1280, 720);
            h = Math.max(1280, 720);
        } else {
            w = Math.max(1280, 720);
            h = Math.min(1280, 720);
        }
        return new PublishSettings(w, h, 15, 1500);
    }

    /**
     * Opens the feedback screen with the conference id, type 1, the default media flags and the
     * conference info; the ulink_meeting_passowrd_unencrypt extra is forwarded under the key
     * ulink_meeting_passowrd.
     */
    private void jump2FeedbackActivity(ConfInfo confInfo) {
        Intent intent = getIntent();

        Intent feedBackIntent = new Intent(this, FeedbackActivity.class);
        feedBackIntent.putExtra("ID", confInfo.getId());
        feedBackIntent.putExtra("FeedbackType", 1);
        feedBackIntent.putExtra("sp_audio_default", intent.getBooleanExtra("sp_audio_default", false));
        feedBackIntent.putExtra("sp_video_default", intent.getBooleanExtra("sp_video_default", false));
        feedBackIntent.putExtra("ulink_meeting_passowrd", intent.getStringExtra("ulink_meeting_passowrd_unencrypt"));
        feedBackIntent.putExtra("ConfInfo", confInfo);
        startActivity(feedBackIntent);
    }

    /**
     * Forces the video layout to the current full screen width and height in pixels; the cast
     * requires its parent to give it LinearLayout params, or a ClassCastException is thrown.
     */
    private void updateVideoLayoutSize() {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) rendererPager.getLayoutParams();
        layoutParams.height = DensityUtil.getScreenHeightPixels(SFUMeetingActivity.this);
        layoutParams.width = DensityUtil.getScreenWidthPixels(SFUMeetingActivity.this);
        rendererPager.setLayoutParams(layoutParams);
    }
}
