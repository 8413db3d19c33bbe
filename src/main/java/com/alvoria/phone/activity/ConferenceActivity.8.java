package com.alvoria.phone.activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import api.model.MediaOptions;

import butterknife.BindView;

import com.alvoria.phone.R;
import com.alvoria.phone.fragment.ChatFragment;
import com.alvoria.phone.fragment.ParticipantsFragment;
import com.alvoria.phone.fragment.SettingsFragment;
import com.alvoria.phone.fragment.VideoFragment;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.model.EcmConnectionState;
import com.alvoria.phone.model.NetworkState;
import com.alvoria.phone.service.ScreenSharingOverlayService;
import com.alvoria.phone.utils.BindEventBus;
import com.alvoria.phone.utils.DensityUtil;
import com.alvoria.phone.utils.FixSizeLinkedList;
import com.alvoria.phone.utils.ImageUtil;
import com.alvoria.phone.utils.LogUtil;
import com.alvoria.phone.utils.NotifyUtil;
import com.alvoria.phone.utils.ToastUtil;
import com.alvoria.phone.view.BottomDialog;
import com.alvoria.phone.view.NormalDialog;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.StringRequestCallable;
import com.mideto.base.http.interceptor.GsonRequestInterceptor;
import com.mideto.base.json.JsonUtils;
import com.gyf.immersionbar.ImmersionBar;
import ecm.model.ConfInfo;
import ecm.model.LiveMessage;
import ecm.model.LiveMessagePayload;
import ecm.model.LiveOperator;
import ecm.model.LocalLiveMessagePayload;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.webrtc.OwtScreenCapturerAndroid;
import org.webrtc.YuvHandler;
import owt.base.ActionCallback;
import owt.base.LocalStream;
import owt.base.MediaCodecs;
import owt.base.OwtError;
import owt.base.VideoCodecParameters;
import owt.base.VideoEncodingParameters;
import owt.conference.ConferenceClient;
import owt.conference.ConferenceInfo;
import owt.conference.Publication;
import owt.conference.PublishOptions;
import owt.conference.Subscription;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Hosts one conference session: publishing, screen sharing, chat relay, host, hand and scene
 * state, and reconnect handling. Connection and network events arrive through the event bus.
 */
@BindEventBus()
public class ConferenceActivity extends BaseActivity
        implements ConferenceClient.ConferenceClientObserver, View.OnClickListener, VideoFragment.VideoFragmentListener,
        EasyPermissions.PermissionCallbacks, Subscription.SubscriptionObserver, YuvHandler {

    private ConfInfo confInfo;

    private boolean imHost;
    private boolean inPreachMode;

    @BindView(R.id.ll_mic_switch)
    LinearLayout llMicSwitch;

    @BindView(R.id.layout_conference_reconnect)
    ConstraintLayout conferenceReconnectLayout;

    @BindView(R.id.fl_fragment_container)
    ViewGroup fragmentContainer;

    private TextView tvMessage;

    private boolean networkChanged;

    private LocalStream localScreenStream;

    private ConferenceClient client;
    private String confId;
    private String emcuUrl;
    private ConferenceInfo conferenceInfo;

    private ParticipantsFragment participantsFragment;
    private SettingsFragment settingsFragment;

    private ChatFragment chatFragment;

    private boolean audioMute;

    private boolean handsUp;

    private BottomDialog moreDialog;

    private OwtScreenCapturerAndroid screenCapturer;

    private boolean reconnecting;

    private String myUUID;

    private Intent projectionIntent;

    private NotifyUtil notifyUtil;

    private NormalDialog reJoinDialog;

    private boolean terminalReset;

    private final ExecutorService executor;

    private final Handler messageHandler;

    /**
     * Holds chat messages that arrive before the chat fragment exists.
     */
    private FixSizeLinkedList<LiveMessage> messageList;

    private void updateHost(String newHost) {
        // An empty host id is ignored and the previous host stays.
        if (TextUtils.isEmpty(newHost)) {
            return;
        }
        imHost = newHost.equals(myUUID);
        // Becoming host lowers this user's raised hand.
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

    private void updateHands(ArrayList<String> participants) {
        // A null list leaves the current hand state untouched.
        if (null == participants) {
            return;
        }
        // handsUp is true only when myUUID is among the raised hands.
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

    private void updateScene(String scene) {
        LogUtil.d("ConferenceActivity", "updateScene: " + scene);
        if (!imHost) {
            // Only a non-host follows the scene. The comparison makes unpublish run once, on
            // entering "preach", rather than on every repeated scene event. The host always has
            // inPreachMode cleared.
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void networkChanged(NetworkState netState) {
        // A new state of -1 is treated as a disconnect. Any other change of state is reported as a
        // switch. Both stop the peer connection check timer and mark the network as changed.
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEcmConnectionState(EcmConnectionState connState) {
        LogUtil.d("ConferenceActivity", JsonUtils.toJson(connState));
        // The reconnect layout appears only when the connection code is not 200, no terminal reset
        // is set and a network change has been seen since the last leaveRoom.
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
     * Clearing every pending callback on messageHandler first stops an earlier message's delayed
     * removal from firing and taking down the message shown next.
     */
    private void showCustomConferenceMessage(String message, String position, long interval, String tag) {
        messageHandler.removeCallbacksAndMessages(null);

        removeConferenceMessage();
        showConferenceMessage(message, position, interval, tag);
    }

    private void showConferenceMessage(String message, String position, long interval, String tag) {
        // An empty message or an interval of 0 shows nothing. A negative interval shows the
        // message with no timed removal, so it stays until removeConferenceMessage runs.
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
                // The "top" offset adds the status bar height, so the message clears it.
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

        rootLayout.post(() -> {
            LogUtil.d("ConferenceActivity", "addView: " + tag);
            // Index 1 places the message directly above the first child of layout_meeting and
            // beneath any later children.
            rootLayout.addView(tvMessage, 1, lp);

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

    private void removeScreenSharingPauseMessage() {
        if (null != tvMessage) {
            // Only the message tagged "shareStream.pause" is removed. Any other message on screen
            // stays.
            if ("shareStream.pause".equals(tvMessage.getTag())) {
                final ViewGroup rootLayout = findViewById(R.id.layout_meeting);
                runOnUiThread(() -> {
                    rootLayout.removeView(tvMessage);
                });
            }
        }
    }

    @Override
    public void onLiveMessage(LiveMessage message) {
        super.onLiveMessage(message);
        // Messages for other live ids are dropped. Until the chat fragment exists, matching
        // messages are kept in messageList.
        if (TextUtils.equals(confId, message.getLiveId())) {
            if (null != chatFragment) {
                chatFragment.addMessage(message);
            } else {
                messageList.add(message);
            }
        }
    }

    @Override
    public void onLiveOperator(LiveOperator operator) {
        super.onLiveOperator(operator);
        switch (operator.getOperate()) {
            case CANCEL_IMAGE:
                List<String> uriList = new ArrayList<>();
                // Data that is not a JSONArray leaves the list empty, so nothing is cancelled.
                if (operator.getData() instanceof JSONArray) {
                    JSONArray jsonArray = (JSONArray) operator.getData();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        uriList.add(jsonArray.opt(i).toString());
                    }
                }
                if (null != chatFragment) {
                    chatFragment.cancelImage(uriList);
                } else {
                    // With no chat fragment, buffered messages are patched in place. The loop
                    // stops at the first image whose uri or thumbnail matches, so each operator
                    // replaces at most one buffered message.
                    for (LiveMessage message : messageList) {
                        if (message.getMessageType() == LiveMessage.MessageType.IMAGE) {
                            LiveMessagePayload payload = (LiveMessagePayload) message.getMsg();
                            if (uriList.contains(payload.getUri()) || uriList.contains(payload.getThumbnail())) {
                                String uri = ImageUtil.imageTranslateUri(R.drawable.cancel_image);
                                // Sent messages carry a LocalLiveMessagePayload, and their local
                                // uri is replaced too.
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

    private String getMyParticipantId() {
        if (null != conferenceInfo) {
            // Null until the conference has been joined.
            return conferenceInfo.self().id;
        }
        return null;
    }

    private void resetParticipantFragment() {
        if (null != participantsFragment && participantsFragment.isAdded()) {
            // commitNowAllowingStateLoss lets removal happen even after state has been saved.
            // Clearing the field makes the next use create a fresh fragment.
            getSupportFragmentManager().beginTransaction()
                    .remove(participantsFragment)
                    .commitNowAllowingStateLoss();
            participantsFragment = null;
        }
    }

    private void leaveRoom() {
        // Clearing the flag keeps connection-state events that arrive during leaving from bringing
        // up the reconnect layout.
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
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // The granted projection intent is kept, because the screen capturer is built from
                // it later.
                projectionIntent = data;
                requestOverlayPermissionAndScreenSharing();
            } else {
                ToastUtil.toast(ConferenceActivity.this, getString(R.string.sharing_permission_denied));
            }
        } else if (requestCode == 2) {
            // Below Android M request 2 is never issued, so nothing is done.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    ToastUtil.toast(ConferenceActivity.this, getString(R.string.floating_permission_denied));
                } else {
                    startScreenSharingOverlayServiceAndPublish();
                }
            }
        }
    }

    private void requestOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Below Android M, overlay drawing needs no runtime grant, so the service starts
            // directly. On M and above it starts only once the permission is held.
            if (Settings.canDrawOverlays(this)) {
                startService(new Intent(this, ScreenSharingOverlayService.class));
            }
        } else {
            startService(new Intent(this, ScreenSharingOverlayService.class));
        }
    }

    private void requestOverlayPermissionAndScreenSharing() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                try {
                    // The result comes back as request code 2 in onActivityResult, which resumes
                    // sharing. If the settings screen cannot be opened, sharing never starts.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, 2);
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

    private void startScreenSharingOverlayServiceAndPublish() {
        startService(new Intent(this, ScreenSharingOverlayService.class));

        // Capture and publish run on the executor. projectionIntent must already hold the result
        // of request 1, and client must be non-null.
        executor.execute(() -> {
            // The capture size follows the current orientation: 1280x720 in landscape, 720x1280 in
            // portrait.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                screenCapturer = new OwtScreenCapturerAndroid(projectionIntent, 1280, 720);
            } else {
                screenCapturer = new OwtScreenCapturerAndroid(projectionIntent, 720, 1280);
            }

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
                }

                @Override
                public void onFailure(OwtError error) {
                    LogUtil.e("ConferenceActivity", "publish screen failed: " + error.errorMessage);
                }
            });
        });
    }

    final void updateBfcpDualStream(boolean start, String userId) {
        // The peer URI selects start or stop. userId is used as both the audio and video source of
        // the outgoing media. conferenceInfo must be set before this is called.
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

    private void sendScreenLockNotification() {

        // Request codes 999 and 1 keep the two PendingIntents distinct. FLAG_UPDATE_CURRENT lets a
        // later notification replace the earlier extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 999, new Intent(this, ConferenceActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.layout_meeting_screen_off);

        Intent muteIntent = new Intent("AudioMute");
        muteIntent.putExtra("packageName", getPackageName());
        PendingIntent muteBtn = PendingIntent.getBroadcast(this, 1, muteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.iv_mic_switch, muteBtn);
        remoteViews.setTextViewText(R.id.tv_meeting_title, confInfo.getDescription());
        remoteViews.setTextViewText(R.id.tv_meeting_time, confInfo.getConfNum());
        // The icon reflects audioMute only at the moment this is posted. It is rebuilt on each
        // screen-off.
        remoteViews.setImageViewResource(R.id.iv_mic_switch, audioMute ? R.drawable.ic_audio_off : R.drawable.ic_audio_on);
        if (null == notifyUtil) {
            notifyUtil = new NotifyUtil(this, 2, "MediaControl");
        }
        notifyUtil.notifyCustomView(remoteViews, pendingIntent, R.mipmap.ic_logo, "会议锁屏通知", false, false, false);
    }


    public class ConfControllReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (null == intent) {
                return;
            }
            // Broadcasts whose packageName extra is not this app's package are ignored. The mute
            // intent built in sendScreenLockNotification sets this extra.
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
                        // The mic button click is reused so that muting from the notification goes
                        // through the same toggle as a tap.
                        llMicSwitch.performClick();
                    }
                    break;
                case "StopScreenSharing":
                    unpublishScreen();
                    break;
                case "onConfigurationChanged":
                    // A missing "land" extra counts as portrait.
                    updateScreenCapture(intent.getBooleanExtra("land", false));
                    break;
                case "LeaveConf":
                    // Leave is requested and the activity finishes without waiting for the result.
                    client.leave();
                    finish();
                    break;
            }
        }
    }

    public class ScreenOffReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d("ConferenceActivity", "onReceive: " + intent.getAction());
            // Each screen-off posts the lock-screen notification again, refreshing the mute icon.
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                sendScreenLockNotification();
            }
        }
    }

    private void showConferenceReconnect(boolean show) {
        // The flag is set on the calling thread at once. Only the visibility change waits for the
        // UI thread.
        reconnecting = show;
        runOnUiThread(() -> {
            conferenceReconnectLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        });
    }

    private void showReJoinDialog() {
        LogUtil.d("ConferenceActivity", "showReJoinDialog");
        runOnUiThread(() -> {
            // The dialog is built once and reused. It cannot be cancelled, so the user must pick
            // rejoin or leave.
            if (reJoinDialog == null) {
                reJoinDialog = new NormalDialog(this).setTitle(getString(R.string.prompt))
                        .setContent("网络异常，请检查网络设置，或尝试重新入会")
                        .setDialogCancelable(false)
                        .setYesOnclickListener("重新入会", (data, dialog) -> {
                            dialog.dismiss();
                            // Rejoining is skipped while a reconnect is already in progress.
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

    private void hideReJoinDialog() {
        LogUtil.d("ConferenceActivity", "hideReJoinDialog");
        if (reJoinDialog != null) {
            LogUtil.d("ConferenceActivity", "hideReJoinDialog reJoinDialog != null");
            runOnUiThread(() -> {
                reJoinDialog.dismiss();
            });
        }
    }

    private void updateVideoLayoutSize() {
        // The container is sized to the full screen in pixels. Its layout params must be
        // LinearLayout params.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) fragmentContainer.getLayoutParams();
        lp.height = DensityUtil.getScreenHeightPixels(this);
        lp.width = DensityUtil.getScreenWidthPixels(this);
        fragmentContainer.setLayoutParams(lp);
    }
}
