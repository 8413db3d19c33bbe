package com.alvoria.phone.activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Chronometer;
import android.widget.Toast;
import api.HumanSegVideoProcessor;
import api.IMeetingClient;
import api.MCUClient;
import api.MeetingClientManager;
import api.model.ParticipantInfo;
import api.model.Result;

import com.alvoria.phone.R;
import com.alvoria.phone.fragment.AudioSwitchFragment;
import com.alvoria.phone.fragment.ChatFragment;
import com.alvoria.phone.fragment.ParticipantsFragment;
import com.alvoria.phone.fragment.SettingsFragment;
import com.alvoria.phone.fragment.VideoBackgroundSelectorFragment;
import com.alvoria.phone.fragment.VideoFragment;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.utils.BindEventBus;
import com.alvoria.phone.utils.DeviceUtil;
import com.alvoria.phone.utils.FixSizeLinkedList;
import com.alvoria.phone.utils.LogUtil;
import com.alvoria.phone.utils.ToastUtil;
import com.alvoria.phone.utils.UserUtil;
import com.alvoria.phone.view.BottomDialog;
import com.alvoria.phone.view.LoadingProgressDialog;
import com.alvoria.phone.view.NormalDialog;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.JsonRequestCallable;
import com.mideto.base.http.interceptor.GsonResponseInterceptor;
import ecm.model.ConfInfo;
import ecm.model.LiveMessage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.YuvHandler;

import owt.base.ActionCallback;
import owt.base.LocalStream;
import owt.base.OwtError;
import owt.conference.ConferenceClient;
import owt.conference.ConferenceInfo;
import owt.conference.Participant;
import owt.conference.Publication;
import owt.conference.RemoteStream;
import owt.conference.Subscription;

import pub.devrel.easypermissions.EasyPermissions;

@BindEventBus
public class ConferenceActivity extends BaseActivity implements ConferenceClient.ConferenceClientObserver,
        View.OnClickListener, VideoFragment.VideoFragmentListener, EasyPermissions.PermissionCallbacks,
        Subscription.SubscriptionObserver, YuvHandler {

    private String confId;
    private ConfInfo confInfo;
    private ConferenceClient client;
    private ConferenceInfo conferenceInfo;
    private SurfaceViewRenderer localRenderer, remoteRenderer;
    private LocalStream localStream;
    private Publication publication;

    private Subscription subscription;

    private VideoFragment videoFragment;
    private AudioSwitchFragment audioSwitchFragment;
    private ParticipantsFragment participantsFragment;
    private SettingsFragment settingsFragment;
    private ChatFragment chatFragment;
    private boolean hidePreview;
    private FixSizeLinkedList<LiveMessage> messageList;
    private boolean handsUp;
    private NormalDialog leaveDialog;
    private BottomDialog moreDialog;

    Chronometer chroTime;
    String myDisplayName;
    private String myUUID;
    private boolean imHost;
    private final ExecutorService executor;
    private final String[] perms;

    // Virtual background.

    private HumanSegVideoProcessor mVideoProcessor;
    private final List<String> disconnectedParticipants;
    private boolean reconnecting;
    long lastFramesDecoded;
    private boolean hasStartCountDownLeave = false;

    Publication screenPublication;
    private Subscription screenSubscription;

    private boolean networkChanged;

    private void initial() {
        registerLeaveConfReceiver();
        if (audioSwitchFragment == null) {
            switchFragment(audioSwitchFragment = new AudioSwitchFragment(), R.id.fl_audio_switch_container);
        }

        IMeetingClient client = MeetingClientManager.getClient();
        if (client instanceof MCUClient) {
            this.client = client.getRealClient();
            this.client.addObserver(this);
            // cleanUpDead runs before conferenceInfo is captured, and both read client.info()
            // again instead of reusing one value.
            cleanUpDead(this.client.info(), DeviceUtil.generateUniqueDeviceId(this));
            conferenceInfo = this.client.info();
            reconnecting = false;
            networkChanged = false;
            chroTime.start(); // 开始计时

            // onConnected runs before the offline list below is rebuilt, so anything it reads from
            // disconnectedParticipants still holds the previous contents.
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
            // Any client other than MCUClient goes through a fresh client setup and join instead
            // of reusing the managed connection.
            initClient();
            queryIpAndJoin(false);
        }
    }

    final void requestVideoAndAudioPermission() {
        if (EasyPermissions.hasPermissions(this, perms)) {
            LogUtil.d("ConferenceActivity", "requestVideoAndAudioPermission: 有权限");
            initial();
        } else {
            LogUtil.d("ConferenceActivity", "requestVideoAndAudioPermission: 没有权限，申请权限");
            EasyPermissions.requestPermissions(this, getString(R.string.camera_and_audio_rationale), 0, perms);
        }
    }

    // Some permissions have been granted
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Request code 0 matches the one passed to requestPermissions. initial() runs only once
        // every entry in this.perms is granted; a partial grant does nothing here.
        if (requestCode == 0 && perms.containsAll(Arrays.asList(this.perms))) {
            LogUtil.d("ConferenceActivity", "requestVideoAndAudioPermission: 权限请求被允许: " + perms);
            initial();
        }
    }

    // Some permissions have been denied
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Denying any requested permission closes the conference screen.
        if (requestCode == 0) {
            LogUtil.e("ConferenceActivity", "requestVideoAndAudioPermission: 权限请求被拒绝: " + perms);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Back closes the first visible panel in this order: participants, settings, chat. With
        // none open it toggles the leave dialog, so back is always consumed and never finishes the
        // activity directly.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (participantsFragment != null && !participantsFragment.isHidden()) {
                switchParticipantsPanel(); // need off
                handled = true;
            } else if (settingsFragment != null && !settingsFragment.isHidden()) {
                switchSettingsPanel(); // need off
                handled = true;
            } else if (chatFragment != null && !chatFragment.isHidden()) {
                // With the emotion keyboard open, back only closes the keyboard and leaves the
                // chat panel open.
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

    private void showLeaveDialog() {
        // The dialog is built once and reused; later calls toggle it between shown and cancelled.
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

    private void countDownLeave() {
        if (!hasStartCountDownLeave) {
            // The flag is set inside the task, so calls made after the task starts are ignored.
            // finish() is posted to the UI thread after a 2 s pause.
            executor.execute(() -> {
                hasStartCountDownLeave = true;
                SystemClock.sleep(2000);
                runOnUiThread(this::finish);
            });
        }
    }

    private ArrayList<ParticipantInfo> getParticipants() {
        // With no conference info yet, an empty list is returned instead of null.
        if (conferenceInfo == null) {
            return new ArrayList<>();
        }
        List<RemoteStream> remoteStreams = conferenceInfo.getRemoteStreams();
        List<String> screenStreams = new ArrayList<>();
        // Screen-share streams are collected first by origin so each participant can be matched
        // against them below.
        for (RemoteStream remoteStream : remoteStreams) {
            if (isScreenSharingStream(remoteStream)) {
                screenStreams.add(remoteStream.origin());
            }
        }
        ArrayList<ParticipantInfo> participantInfos = new ArrayList<>();
        for (Participant participant : conferenceInfo.getParticipants()) {
            // Participants with the "monitor" role are left out of the list entirely.
            if ("monitor".equals(participant.role)) { // 监控者不予显示
                continue;
            }
            ParticipantInfo participantInfo = ParticipantInfo.wrapParticipant(participant);
            participantInfo.setSharing(false); // 默认不共享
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
            // Only the first remote stream whose origin equals the participant id sets the audio
            // and video flags. Participants with no stream keep the values from wrapParticipant.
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
            // Ids recorded as offline override the online state that wrapParticipant gave.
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

    public boolean switchSettingsPanel() {
        if (settingsFragment == null) {
            settingsFragment = new SettingsFragment();
        }
        // Arguments are rebuilt on every toggle, so the settings panel always gets the current
        // confInfo and password extra.
        Bundle bundle = new Bundle();
        bundle.putString("uuid", myUUID);
        bundle.putString("host", confInfo.getHostMail());
        bundle.putParcelable("confInfo", confInfo);
        bundle.putString("ulink_meeting_passowrd", getIntent().getStringExtra("ulink_meeting_passowrd_unencrypt"));
        settingsFragment.setArguments(bundle);
        return switchFragment(settingsFragment, R.id.fl_fragment_container2);
    }

    private Timer statsTimer;

    public void switchStatisticsPanel() {
        if (videoFragment == null) {
            return;
        }
        // This toggles the panel: a running timer means the panel is open and is closed here.
        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
            hideHeadFooter(false);
            videoFragment.showStats(false);
        } else {
            statsTimer = new Timer();
            // Stats are fetched right away and then every 5 s on the Timer thread.
            statsTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    getStats();
                }
            }, 0L, 5000L);
            hideHeadFooter(true);

            // The chat panel is hidden so it does not cover the stats view.
            if (chatFragment != null && !chatFragment.isHidden()) {
                getSupportFragmentManager().beginTransaction().hide(chatFragment).commit();
            }
            videoFragment.showStats(true);
        }
    }

    private Timer peerconnectionErrorCheckTimer;

    /**
     * Any previous timer is cancelled first so only one check timer runs. The first check waits 10
     * s to give a new subscription time to start decoding, then repeats every 5 s.
     */
    private void startPeerConnectionCheckTimer() {
        stopPeerConnectionCheckTimer();
        peerconnectionErrorCheckTimer = new Timer();
        peerconnectionErrorCheckTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer thread, and subscription is read each tick, so a
                // subscription replaced later is the one checked.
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
     * Only video "track" entries are examined; audio tracks and other stat types are skipped.
     */
    private void handleDecodeFramesZero(RTCStatsReport report) {
        for (RTCStats value : report.getStatsMap().values()) {
            if (!"track".equals(value.getType())) {
                continue;
            }
            Map<String, Object> members = value.getMembers();
            if ("video".equals(members.get("kind"))) {
                if (members.get("framesDecoded") != null){
                    // The cast requires the stats map to hold framesDecoded as a Long; any other
                    // boxed type throws ClassCastException here.
                    long framesDecoded = (long) members.get("framesDecoded");
                    // The check runs every 5 s, so an unchanged counter means no video frame was
                    // decoded in that interval. For example, last 1200 and now 1200 triggers a
                    // resubscribe, while now 1350 just stores 1350. Because lastFramesDecoded
                    // starts at 0, a stream that has decoded nothing by the first check is
                    // resubscribed too.
                    if (framesDecoded - lastFramesDecoded == 0 && subscription != null) {
                        LogUtil.d("ConferenceActivity", "framesDecoded======>重新订阅");
                        // The timer is stopped before resubscribing so the old subscription's
                        // stats are not checked again. The break stops scanning the rest of the
                        // report once a resubscribe has started.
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

    public void switchParticipantsPanel() {
        // Arguments are set only when the fragment is first created, so later opens reuse the
        // first snapshot of host, speaker and participants.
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

    public void switchMessagePanel() {
        Bundle bundle = new Bundle();
        if (chatFragment == null) {
            chatFragment = new ChatFragment();
            chatFragment.setBlankClickListener(new ChatFragment.OnChatFragmentBlankClickListener() {
                @Override
                public void onChatFragmentBlankClick(View v, MotionEvent event) {
                    // A tap on the blank chat area inside the local renderer's window bounds
                    // counts as a click on the small renderer; any other tap toggles the header
                    // and footer.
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
            // The message history and participant list are put into the bundle only when the
            // fragment is created. The fields after this block are refreshed on every call.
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

    private void showMoreDialog() {
        if (moreDialog == null) {
            moreDialog = new BottomDialog(this, R.layout.dialog_more);
            moreDialog.setOnItemClickListener((v, tag) -> {
                // The dialog is dismissed before the chosen action runs, so panels it opens are
                // not covered by it.
                moreDialog.dismiss();
                switch (v.getId()) {
                    case R.id.tv_open_chat:
                        if (confInfo.isConfTalk()) {
                            // An already open chat panel can always be toggled (closed) even when
                            // the host has disabled chat.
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
                        // Closing the waiting room is refused while anyone is still waiting. The
                        // return exits the click handler without sending the request.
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
                            // hidePreview becomes true when the preview is currently visible, so
                            // each tap flips its visibility.
                            hidePreview = localRenderer.getVisibility() == View.VISIBLE;
                            hideLocalRenderer(hidePreview);
                        }
                        break;
                    case R.id.tv_virtual_background:
                        // Mirroring is applied to whichever renderer currently shows the local
                        // stream, because the local video can sit in either view.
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

        // Item texts and visibility are recomputed on every open because the cached dialog keeps
        // the state of its last showing.
        boolean preview = localRenderer == null || localRenderer.getVisibility() == View.GONE;
        moreDialog.changeItemText(R.id.tv_preview, preview ? R.string.preview_display : R.string.preview_hide);
        moreDialog.changeItemText(R.id.tv_hands, handsUp ? R.string.hands_down : R.string.hands_up);
        moreDialog.changeItemText(R.id.tv_disable_chat, confInfo.isConfTalkEnable() ? R.string.more_disable_chat : R.string.more_enable_chat);
        moreDialog.changeItemText(R.id.tv_open_waiting_room, confInfo.isJoinWaitingRoom() ? R.string.more_disable_waiting_room : R.string.more_enable_waiting_room);
        // Hand raising is offered only to non-hosts; chat and waiting-room control only to the
        // host.
        moreDialog.showItem(R.id.tv_hands, !imHost);
        moreDialog.showItem(R.id.tv_disable_chat, imHost);
        moreDialog.changeItemText(R.id.tv_screen_sharing, getString(screenPublication == null ? R.string.screen_sharing : R.string.stop_screen_sharing));
        moreDialog.showItem(R.id.tv_takeback_host, !imHost && UserUtil.isMyBookingMeeting(confInfo));// 非主持人且为当前登录用户预约的会议才可以收回主持
        moreDialog.showItem(R.id.tv_change_resolution, false); // 暂不支持
        moreDialog.showItem(R.id.tv_open_waiting_room, imHost);
        moreDialog.show();
    }

    private void enableConfTalk(String confId, boolean enable) {
        JSONObject param = new JSONObject();
        try {
            param.put("confTalkEnable", enable);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Callbacks run on the main thread, so the toast and the loading dialog can touch the UI
        // directly. The "enableConfTalk" tag is shared by the request and its loading dialog.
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

}
