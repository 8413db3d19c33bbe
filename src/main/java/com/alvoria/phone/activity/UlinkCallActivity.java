/*
 * Runs the screen for a one-to-one audio or video call. initData reads the call's direction,
 * names, type and id from the launching intent, registers with CallManager for call and connection
 * events and starts the connection. initView then shows the ringing layout for that direction, and
 * the answer, reject, cancel and hangup handlers drive the call through CallManager. When the call
 * connects, either through a local accept or through the remote onAnswer, a chronometer starts and
 * the in-call controls appear. Screen sharing asks for capture permission, then overlay
 * permission, then publishes on the single-thread executor. onStop and onRestart post sticky
 * MeetingBackgroundModel events and detach or reattach renderers while the screen is hidden.
 */
package com.alvoria.phone.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;

import api.GlobalEgl;

import butterknife.BindView;
import butterknife.OnClick;

import cm.CallManager;
import cm.listener.CallEventObserver;
import cm.listener.ConnectionCallback;
import cm.listener.FunCallback;
import cm.model.UlinkError;
import cm.model.call.OneCall;
import cm.rtc.IP2PConnection;
import cm.utils.StreamUtil;

import com.alvoria.phone.R;
import com.alvoria.phone.fragment.AudioSwitchFragment;
import com.alvoria.phone.fragment.P2PVideoFragment;
import com.alvoria.phone.model.MeetingBackgroundModel;
import com.alvoria.phone.model.VideoChatType;
import com.alvoria.phone.service.ScreenSharingOverlayService;
import api.util.DensityUtil;
import com.alvoria.phone.utils.LogUtil;
import com.alvoria.phone.utils.RingtoneUtil;
import com.alvoria.phone.utils.ToastUtil;
import com.alvoria.phone.view.LoadingProgressDialog;
import com.mideto.base.log.LogManager;
import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

import owt.base.MediaConstraints;
import owt.base.RemoteStream;

/**
 * @desc UlinkP2P通话页面
 */
public class UlinkCallActivity extends BaseActivity implements P2PVideoFragment.VideoFragmentListener, CallEventObserver, ConnectionCallback,
        AudioSwitchFragment.OnAudioFocusChangedListener {

    private static final String TAG = "P2PCallActivity";
    /**
     * Request codes that onActivityResult tells apart: SCREEN_RECORD comes back from the
     * screen-capture dialog, and SCREEN_SHARING_REQ_CODE comes back from the overlay-permission
     * settings page.
     */
    private static final int SCREEN_SHARING_REQ_CODE = 2;
    private static final int SCREEN_RECORD = 1;

    /**
     * Video ringing buttons. initView shows answer and reject for an incoming call and cancel for
     * an outgoing one.
     */
    @BindView(R.id.group_video_answer)
    Group groupVideoAnswer;
    @BindView(R.id.group_video_reject)
    Group groupVideoReject;
    @BindView(R.id.group_video_cancel)
    Group groupVideoCancel;
    @BindView(R.id.group_video_more)
    Group groupVideoMore;

    /**
     * The audio-call counterparts of the video groups above, switched the same way by direction in
     * initView.
     */
    @BindView(R.id.group_audio_answer)
    Group groupAudioAnswer;
    @BindView(R.id.group_audio_reject)
    Group groupAudioReject;
    @BindView(R.id.group_audio_cancel)
    Group groupAudioCancel;
    @BindView(R.id.group_audio_more)
    Group groupAudioMore;

    /**
     * Made visible by showCallControll once an audio call is in progress.
     */
    @BindView(R.id.group_audio_call_info)
    Group groupAudioCallInfo;

    /**
     * Filled with the other party's name after the call connects. shrinkAudioCallUserInfo and
     * resetAudioCallUserInfo resize and move tvUserHead around a shared screen.
     */
    @BindView(R.id.tv_username)
    TextView tvUsername;
    @BindView(R.id.tv_user_head)
    TextView tvUserHead;

    /**
     * In-call control panels. Only the one matching isVideoCall is ever shown, and screenClick
     * toggles it.
     */
    @BindView(R.id.include_video_call_control)
    ConstraintLayout layoutVideoCallControl;
    @BindView(R.id.include_audio_call_control)
    ConstraintLayout layoutAudioCallControl;

    @BindView(R.id.fl_video_container)
    FrameLayout flVideoContainer;
    /**
     * Ringing layouts shown by initView. showCallControll hides both once the call connects.
     */
    @BindView(R.id.include_audio_calling)
    ConstraintLayout clAudioCalling;
    @BindView(R.id.include_video_calling)
    ConstraintLayout clVideoCalling;

    @BindView(R.id.tv_video_calling)
    TextView tvVideoCalling;
    @BindView(R.id.tv_audio_calling)
    TextView tvAudioCalling;

    /**
     * The base is set to elapsedRealtime when the call connects, and getTimeDuration reports that
     * base.
     */
    @BindView(R.id.video_call_time)
    Chronometer videoCallTimer;

    @BindView(R.id.audio_call_time)
    Chronometer audioCallTimer;

    @BindView(R.id.tv_video_call_user)
    TextView tvVideoCallUser;
    @BindView(R.id.tv_audio_call_user)
    TextView tvAudioCallUser;

    @BindView(R.id.tv_video_call_user_head)
    TextView tvVideoCallUserHead;
    @BindView(R.id.tv_audio_call_user_head)
    TextView tvAudioCallUserHead;

    /**
     * Only initialised in initView for audio calls. It shows a remote screen share during an audio
     * call and is released in onDestroy.
     */
    @BindView(R.id.svr_audio_call_screen)
    SurfaceViewRenderer audioCallScreenRenderer;

    /**
     * Both share buttons are disabled together while a publish or unpublish is in flight, so a
     * second tap cannot start a parallel attempt.
     */
    @BindView(R.id.iv_screen_sharing)
    ImageView ivScreenSharing;
    @BindView(R.id.iv_screen_sharing2)
    ImageView ivScreenSharing2;

    /**
     * Audio-output labels, one per control panel, set to the same text by onAudioFocusChanged.
     */
    @BindView(R.id.tv_speaker_tilte)
    TextView tvAudioModeDesc;
    @BindView(R.id.tv_speaker_tilte2)
    TextView tvAudioModeDesc2;

    /**
     * Returned by CallManager.start in initData. It is dereferenced without null checks by the
     * mute, camera, publish and resume paths.
     */
    private IP2PConnection ulinkP2PConnection;
    /**
     * A single thread runs queued tasks in order. A publish queued behind the three-second leave
     * countdown therefore waits for that countdown to finish.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Holds the capture-permission result between onActivityResult and the executor task that
     * hands it to publishScreen.
     */
    private Intent projectionIntent;
    /**
     * Set once the leave countdown task starts running, so later cancel or hangup taps do not
     * queue another countdown.
     */
    private boolean hasStartCountDownLeave;
    private boolean isVideoCall;

    private String callerName;
    private String calledName;
    private String callId;
    /**
     * True only when the call_direction extra equals "call_outgoing". A missing or different value
     * is treated as an incoming call.
     */
    private boolean outgoing;
    /**
     * Set on a local accept or a remote answer and cleared if the accept fails. onStop uses it to
     * choose between the in-call and the calling background label.
     */
    private boolean connected;
    /**
     * Changed only by onScreenSharing for this side's own share, so it reflects the connection's
     * report rather than the button press.
     */
    private boolean isScreenSharing;
    /**
     * Set by connection error 501 and consumed by the next onResume, which restarts the camera.
     */
    private boolean cameraDead;
    /**
     * True from onStop until the next onResume. It decides whether answer and publish results post
     * a background model.
     */
    boolean isActivityBackground;


    /**
     * Created only by showVideo, so it stays null in audio calls. Several handlers use that null
     * to tell the two call types apart.
     */
    private P2PVideoFragment videoFragment;

    /**
     * Supplied by the video fragment through onRenderer. They stay null in audio calls, which is
     * why release and onStop check them.
     */
    private SurfaceViewRenderer localRenderer;
    private SurfaceViewRenderer remoteRenderer;
    private SurfaceViewRenderer screenRenderer;


    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_p2p_call;
    }

    /**
     * Reads outgoing, isVideoCall and both names, which only initData assigns, so those must be
     * set before this runs.
     */
    @Override
    public void initView() {
        ImmersionBar.with(this)
                .hideBar(BarHide.FLAG_HIDE_STATUS_BAR)
                .init();


        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);   //保持屏幕长亮

        // An outgoing call plays the ringback tone and an incoming call plays the ring. The
        // answer, cancel, reject and remote callbacks stop the matching tone, and onDestroy stops
        // both.
        if (outgoing) {
            RingtoneUtil.getInstance(this).playOutgoingRingtone();
        } else {
            RingtoneUtil.getInstance(this).playIncomingRingtone();
        }


        if (isVideoCall) {
            // Creates the video fragment before the ringing layout appears. An outgoing caller
            // sees the called name, and the callee sees the caller's name.
            showVideo();
            clVideoCalling.setVisibility(View.VISIBLE);
            groupVideoAnswer.setVisibility(outgoing ? View.GONE : View.VISIBLE);
            groupVideoReject.setVisibility(outgoing ? View.GONE : View.VISIBLE);
            groupVideoCancel.setVisibility(outgoing ? View.VISIBLE : View.GONE);
            setLastTwoDisplayname(outgoing ? calledName : callerName, tvVideoCallUserHead);
            tvVideoCallUser.setText(outgoing ? calledName : callerName);
            tvVideoCalling.setText(outgoing ? "等待对方接听" : "邀请您进行视频通话");
        } else {

            LogUtil.d(TAG, "init renderer");

            // Uses the shared EGL context so frames from the connection can render here. This must
            // happen before showScreenSharingInAudioCall attaches a stream.
            audioCallScreenRenderer.init(GlobalEgl.getEglBase().getEglBaseContext(), null);
            clAudioCalling.setVisibility(View.VISIBLE);
            groupAudioAnswer.setVisibility(outgoing ? View.GONE : View.VISIBLE);
            groupAudioReject.setVisibility(outgoing ? View.GONE : View.VISIBLE);
            groupAudioCancel.setVisibility(outgoing ? View.VISIBLE : View.GONE);
            setLastTwoDisplayname(outgoing ? calledName : callerName, tvAudioCallUserHead);
            tvAudioCallUser.setText(outgoing ? calledName : callerName);
            tvAudioCalling.setText(outgoing ? "等待对方接听" : "邀请您进行语音通话");
        }
    }

    /**
     * Consumes the back key so the call screen cannot be left with it. Every other key reports
     * unhandled without calling super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK;
    }

    /**
     * Registers this activity both as a call observer and as a connection callback. onDestroy
     * removes both registrations.
     */
    @Override
    public void initData() {
        Intent intent = getIntent();
        outgoing = "call_outgoing".equals(intent.getStringExtra("call_direction"));
        calledName = intent.getStringExtra("called_name");
        callerName = intent.getStringExtra("caller_name");
        isVideoCall = intent.getBooleanExtra("call_video_call", false);
        callId = intent.getStringExtra("call_id");
        CallManager.getInstance().addCallEventObserver(this);
        CallManager.getInstance().addConnectionCallback(this);
        // The returned connection serves every media operation for the lifetime of this activity.
        ulinkP2PConnection = CallManager.getInstance().start(this, callId);

    }


    /**
     * If the camera died while the app was in the background (error 501), it is restarted once
     * here and the flag is cleared.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isActivityBackground = false;
        if (cameraDead) {
            cameraDead = false;
            LogManager.e(TAG, "恢复camera");
            ulinkP2PConnection.restartCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * The screen is visible again, so the sticky model is posted with background false and the
     * current sharing flag. Renderers detached in onStop are reattached.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        EventBus.getDefault().postSticky(new MeetingBackgroundModel("共享中", getTimeDuration(), false, isScreenSharing(), VideoChatType.P2P));

        if (videoFragment != null) {
            videoFragment.attachBeforeStream(localRenderer);
            videoFragment.attachBeforeStream(remoteRenderer);
            videoFragment.attachBeforeStream(screenRenderer);
        }
    }

    private boolean isScreenSharing() {
        return isScreenSharing;
    }

    /**
     * Every stop starts the overlay service. The label depends first on sharing, then on
     * connected, then on calling, and a call still ringing reports 0 as its time.
     */
    @Override
    protected void onStop() {
        super.onStop();
        isActivityBackground = true;
        Intent service = new Intent(this, ScreenSharingOverlayService.class);
        startService(service);
        if (isScreenSharing()) {
            EventBus.getDefault().postSticky(new MeetingBackgroundModel("共享中", getTimeDuration(), true, true, VideoChatType.P2P));
        } else if (connected) {
            EventBus.getDefault().postSticky(new MeetingBackgroundModel("通话中", getTimeDuration(), true, false, VideoChatType.P2P));
        } else {
            EventBus.getDefault().postSticky(new MeetingBackgroundModel("呼叫中", 0L, true, false, VideoChatType.P2P));
        }

        // Detaches the streams from the renderers while the activity is hidden. onRestart attaches
        // them again.
        if (videoFragment != null) {
            videoFragment.dettachCurrentStream(localRenderer);
            videoFragment.dettachCurrentStream(remoteRenderer);
            videoFragment.dettachCurrentStream(screenRenderer);
        }
    }

    /**
     * Puts the last two characters of the trimmed name in the avatar circle. For example, "Zhang
     * Wei" trims to length 9, so start is 7 and the result is "ei". A one-character name gives
     * start -1 and is kept whole, a blank name becomes empty, and null leaves the view untouched.
     */
    private void setLastTwoDisplayname(String name, TextView tvHead) {
        if (name != null) {
            String head = name.trim();
            int length = head.length();
            if (length > 0) {
                int start = length - 2;
                if (start >= 0) {
                    head = head.substring(start);
                }
            } else {
                head = "";
            }
            tvHead.setText(head);
        }
    }

    // 显示视频通信
    private void showVideo() {
        // The container is not clickable while ringing. accept and onAnswer make it clickable, so
        // tapping to toggle controls only works in a connected call.
        flVideoContainer.setVisibility(View.VISIBLE);
        flVideoContainer.setClickable(false);
        videoFragment = new P2PVideoFragment();
        videoFragment.setListener(this);
        switchFragment(videoFragment, R.id.fl_video_container);
    }

    /**
     * 音频通话中显示屏幕共享
     */
    private void showScreenSharingInAudioCall(RemoteStream remoteStream) {
        // Attaches a remote share stream to the audio-call renderer. The work is posted to the UI
        // thread because this runs from connection callbacks.
        if (remoteStream != null && audioCallScreenRenderer != null) {
            runOnUiThread(() -> {
                LogUtil.d(TAG, "showScreenSharingInAudioCall");
                audioCallScreenRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                audioCallScreenRenderer.setVisibility(View.VISIBLE);
                // Layers this surface above the other video surfaces in the window so the shared
                // screen is not hidden.
                audioCallScreenRenderer.setZOrderMediaOverlay(true);
                remoteStream.attach(audioCallScreenRenderer);
                shrinkAudioCallUserInfo();
            });
        }
    }

    /**
     * Hides the share view and brings back the controls and the full-size user info. It runs on
     * the UI thread because it is called from connection callbacks.
     */
    private void hideScreenSharingInAudioCall() {
        runOnUiThread(() -> {
            if (audioCallScreenRenderer != null) {
                audioCallScreenRenderer.setVisibility(View.GONE);
                showCallControll(true);
                resetAudioCallUserInfo();
            }
        });
    }

    /**
     * Makes the avatar 50dp and moves it towards the top right (bias 0.9, 0.1) so it does not
     * cover the shared screen. resetAudioCallUserInfo must restore the same fields.
     */
    private void shrinkAudioCallUserInfo() {
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) tvUserHead.getLayoutParams();
        lp.width = DensityUtil.dp2px(this, 50);
        lp.height = DensityUtil.dp2px(this, 50);
        lp.horizontalBias = 0.9f;
        lp.verticalBias = 0.1f;
        tvUserHead.setLayoutParams(lp);
        tvUserHead.setTextSize(16);
        tvUsername.setTextSize(13);
    }

    /**
     * Restores the ringing size: a 100dp avatar centred horizontally at 0.35 height, with larger
     * text.
     */
    private void resetAudioCallUserInfo() {
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) tvUserHead.getLayoutParams();
        lp.width = DensityUtil.dp2px(this, 100);
        lp.height = DensityUtil.dp2px(this, 100);
        lp.horizontalBias = 0.5f;
        lp.verticalBias = 0.35f;
        tvUserHead.setLayoutParams(lp);
        tvUserHead.setTextSize(25);
        tvUsername.setTextSize(20);
    }

    /**
     * 接受
     */
    @OnClick({R.id.iv_answer_call, R.id.iv_answer_call2})
    public void accept(final View view) {
        // The button is disabled and the call marked connected before the answer result arrives,
        // which blocks double taps. onFailure clears connected and enables the button again.
        view.setClickable(false);
        connected = true;
        loadAudioSwitchFragment();

        OneCall call = CallManager.getInstance().getCallById(callId);
        CallManager.getInstance().answer(call, new FunCallback<Void>() {
            @Override
            public void onSuccess(Void data) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        view.setClickable(true);
                        RingtoneUtil.getInstance(UlinkCallActivity.this).stopPlayIncomingRingtone();
                        showCallControll(true);
                        setLastTwoDisplayname(callerName, tvUserHead);
                        tvUsername.setText(callerName);
                        if (isVideoCall) {
                            flVideoContainer.setClickable(true);
                            LogManager.d(TAG, "accept shrinkLocalView");
                            // In a video call videoFragment is non-null because initView created
                            // it through showVideo.
                            videoFragment.shrinkLocalView();
                        }

                        if (isVideoCall) {
                            // Resetting the base to now makes the timer count from the moment the
                            // call connected.
                            videoCallTimer.setBase(SystemClock.elapsedRealtime());
                            videoCallTimer.start();
                        } else {
                            audioCallTimer.setBase(SystemClock.elapsedRealtime());
                            audioCallTimer.start();
                        }

                        // If the call was answered while the screen was hidden, the sticky model
                        // is updated so the background view shows the call as in progress.
                        if (isActivityBackground) {
                            EventBus.getDefault().postSticky(new MeetingBackgroundModel("通话中", getTimeDuration(), true, false, VideoChatType.P2P));
                        }
                    }
                });
            }

            @Override
            public void onFailure(final UlinkError error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        connected = false;
                        view.setClickable(true);
                        LoadingProgressDialog.stopLoading();
                        ToastUtil.toast(UlinkCallActivity.this, error.errorMessage);
                    }
                });
            }
        });
    }

    /**
     * 取消通话
     */
    @OnClick({R.id.iv_cancel_call, R.id.iv_cancel_call2})
    public void cancel() {
        // Closes the screen when the hangup succeeds. The countDownLeave at the end also closes it
        // within about three seconds when the hangup fails or the call id is unknown.
        RingtoneUtil.getInstance(this).stopPlayOutgoingRingtone();

        OneCall call = CallManager.getInstance().getCallById(callId);
        if (call != null) {
            CallManager.getInstance().hangup(call, new FunCallback<Void>() {

                @Override
                public void onSuccess(Void data) {
                    finish();
                }

                @Override
                public void onFailure(UlinkError error) {
                    ToastUtil.toast(UlinkCallActivity.this, "挂断失败：" + error.errorMessage);
                }
            });
        } else {
            ToastUtil.toast(this, "无效的的呼叫：" + callId);
        }

        countDownLeave();
    }

    /**
     * 拒绝通话
     */
    @OnClick({R.id.iv_cancel_answer, R.id.iv_reject_call2})
    public void reject() {
        // Finishes in every branch, including a failed reject, so no countdown is needed here.
        RingtoneUtil.getInstance(this).stopPlayIncomingRingtone();

        OneCall call = CallManager.getInstance().getCallById(callId);
        if (call != null) {
            CallManager.getInstance().reject(call, new FunCallback<Void>() {

                @Override
                public void onSuccess(Void data) {
                    finish();
                }

                @Override
                public void onFailure(UlinkError error) {
                    ToastUtil.toast(UlinkCallActivity.this, "挂断失败：" + error.errorMessage);
                    finish();
                }
            });
        } else {
            ToastUtil.toast(this, "无效的的呼叫：" + callId);
            finish();
        }
    }

    /**
     * 结束通话
     */
    @OnClick({R.id.iv_hangup, R.id.iv_hangup2})
    public void hangup() {
        // Like cancel, but stops no ringtone because the call is already connected. The countdown
        // still closes the screen if the hangup fails.
        OneCall call = CallManager.getInstance().getCallById(callId);
        if (call != null) {
            CallManager.getInstance().hangup(call, new FunCallback<Void>() {

                @Override
                public void onSuccess(Void data) {
                    finish();
                }

                @Override
                public void onFailure(UlinkError error) {
                    ToastUtil.toast(UlinkCallActivity.this, "挂断失败：" + error.errorMessage);
                }
            });
        } else {
            ToastUtil.toast(this, "无效的的呼叫：" + callId);
        }
        countDownLeave();
    }

    /**
     * 切换控制界面
     */
    @OnClick({R.id.fl_video_container, R.id.layout_audio_call_screen})
    public void screenClick() {
        // Toggles the control panel for the current call type. showCallControll also hides both
        // ringing layouts.
        if (isVideoCall) {
            showCallControll(layoutVideoCallControl.getVisibility() == View.GONE);
        } else {
            showCallControll(layoutAudioCallControl.getVisibility() == View.GONE);
        }
    }

    /**
     * 静音切换
     */
    @OnClick({R.id.iv_switch_audio, R.id.iv_switch_audio2})
    public void switchAudio(final ImageView ivAudio) {
        // The button's selected state matches the last value passed successfully to muteMedia. For
        // example, an unselected button gives mute false, muteMedia gets true, and on success the
        // button becomes selected. On failure the state is left as it was, and post returns each
        // result to the UI thread.
        final boolean mute = ivAudio.isSelected();
        ivAudio.setClickable(false);

        ulinkP2PConnection.muteMedia(MediaConstraints.TrackKind.AUDIO, !mute, new FunCallback<Void>() {
            @Override
            public void onSuccess(Void v) {
                ivAudio.post(new Runnable() {
                    @Override
                    public void run() {
                        ivAudio.setClickable(true);
                        ivAudio.setSelected(!mute);
                    }
                });
            }

            @Override
            public void onFailure(final UlinkError error) {
                ivAudio.post(new Runnable() {
                    @Override
                    public void run() {
                        ivAudio.setClickable(true);
                        ToastUtil.toast(UlinkCallActivity.this, error.errorMessage);
                    }
                });
            }
        });
    }


    /**
     * 前后置摄像头切换
     */
    @OnClick(R.id.iv_switch_video)
    public void switchVideo() {
        ulinkP2PConnection.switchCamera();
    }


    /**
     * 查看更多
     */
    @OnClick({R.id.iv_more, R.id.iv_more2})
    public void showMore(View view) {
        // Shows or hides the extra-options row of the panel whose button was tapped.
        if (view.getId() == R.id.iv_more) {
            groupVideoMore.setVisibility(groupVideoMore.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        } else if (view.getId() == R.id.iv_more2) {
            groupAudioMore.setVisibility(groupAudioMore.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }


    /**
     * 屏幕共享
     */
    @OnClick({R.id.iv_screen_sharing, R.id.iv_screen_sharing2})
    public void screenSharingClick(View view) {
        // Disables both share buttons first. unpublishScreen, the publish callbacks and the
        // permission-denied branches enable them again.
        enableScreenPublishClick(false);
        if (view.getId() == R.id.iv_screen_sharing) {
            groupVideoMore.setVisibility(View.GONE);
        } else if (view.getId() == R.id.iv_screen_sharing2) {
            groupAudioMore.setVisibility(View.GONE);
        }
        // The tap stops a share when this side is sharing, and otherwise starts the permission
        // flow.
        if (isScreenSharing()) {
            unpublishScreen();
        } else {
            publishScreen();
        }
    }

    /**
     * Posts to the UI thread because callers include executor tasks and connection callbacks.
     */
    final void enableScreenPublishClick(final boolean enable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ivScreenSharing.setClickable(enable);
                ivScreenSharing2.setClickable(enable);
            }
        });
    }

    private void countDownLeave() {
        // Sleeps three seconds on the executor and then finishes on the UI thread. This gives the
        // hangup time to complete while still making sure the screen closes.
        if (!hasStartCountDownLeave) {
            executor.execute(() -> {
                hasStartCountDownLeave = true;
                SystemClock.sleep(3000);
                runOnUiThread(this::finish);
            });
        }

    }

    @Override
    protected void onDestroy() {
        // Stops the overlay service started by onStop or by publishing, stops both ringtones,
        // releases every renderer, and unregisters from CallManager.
        super.onDestroy();
        Intent service = new Intent(this, ScreenSharingOverlayService.class);
        stopService(service);
        RingtoneUtil.getInstance(this).stopPlayOutgoingRingtone();
        RingtoneUtil.getInstance(this).stopPlayIncomingRingtone();
        release();
        CallManager.getInstance().removeCallEventObserver(this);
        CallManager.getInstance().removeConnectionCallback(this);
    }

    /**
     * Releases only the renderers that were handed over or initialised. The null checks cover
     * audio calls, where the video renderers never arrive.
     */
    private void release() {
        if (localRenderer != null) {
            localRenderer.release();
        }
        if (remoteRenderer != null) {
            remoteRenderer.release();
        }
        if (screenRenderer != null) {
            screenRenderer.release();
        }

        if (audioCallScreenRenderer != null) {
            audioCallScreenRenderer.release();
        }
    }

    /**
     * In a video call the remote view is enlarged and the local view shrunk again. In an audio
     * call the share view is hidden instead.
     */
    private void onRemoteScreenSharingStop() {
        if (videoFragment != null) {
            videoFragment.enlargeRemoteView();
            videoFragment.shrinkLocalView();
        } else if (audioCallScreenRenderer != null) {
            hideScreenSharingInAudioCall();
        }
    }

    // 首次绑定摄像头
    @Override
    public void onRenderer(SurfaceViewRenderer localRenderer, SurfaceViewRenderer remoteRenderer,
                           SurfaceViewRenderer screenRenderer, SurfaceView uvcView) {
        // The local stream may not exist yet when the renderers arrive. In that case
        // onPermissionGrant attaches it later.
        if (ulinkP2PConnection.getLocalStream() != null) {
            videoFragment.attachVideo(ulinkP2PConnection.getLocalStream(), localRenderer);
        }
        this.localRenderer = localRenderer;
        this.remoteRenderer = remoteRenderer;
        this.screenRenderer = screenRenderer;
        localRenderer.init(GlobalEgl.getEglBase().getEglBaseContext(), null);
        this.remoteRenderer.init(GlobalEgl.getEglBase().getEglBaseContext(), null);
        this.screenRenderer.init(GlobalEgl.getEglBase().getEglBaseContext(), null);
    }


    private void loadAudioSwitchFragment() {
        // Looks up the fragment by tag so that a second call, for example a remote answer after a
        // local one, does not add a duplicate. Video calls place it in fl_video_source2, and audio
        // calls place it in fl_audio_source1 with default_audio_source set to 3.
        // commitNowAllowingStateLoss commits at once and still works after the state has been
        // saved, such as when the call is answered in the background.
        AudioSwitchFragment audioSwitchFragment = (AudioSwitchFragment) getSupportFragmentManager().findFragmentByTag(AudioSwitchFragment.class.getSimpleName());
        if (null == audioSwitchFragment) {

            if (isVideoCall) {
                audioSwitchFragment = new AudioSwitchFragment();
                audioSwitchFragment.setOnAudioFocusChangedListener(this);
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.fl_video_source2, audioSwitchFragment, AudioSwitchFragment.class.getSimpleName())
                        .commitNowAllowingStateLoss();

            } else {
                audioSwitchFragment = new AudioSwitchFragment();
                audioSwitchFragment.setOnAudioFocusChangedListener(this);

                Bundle args = new Bundle();
                args.putInt("default_audio_source", 3);
                audioSwitchFragment.setArguments(args);

                getSupportFragmentManager().beginTransaction()
                        .add(R.id.fl_audio_source1, audioSwitchFragment, AudioSwitchFragment.class.getSimpleName())
                        .commitNowAllowingStateLoss();
            }

        }
    }

    /**
     * 控制是否全屏显示
     */
    private void showCallControll(boolean shown) {
        // Both ringing layouts are always hidden, because any call to this method means the call
        // has connected or the controls are being toggled.
        clAudioCalling.setVisibility(View.GONE);
        clVideoCalling.setVisibility(View.GONE);

        if (isVideoCall) {
            layoutAudioCallControl.setVisibility(View.GONE);
            layoutVideoCallControl.setVisibility(shown ? View.VISIBLE : View.GONE);
        } else {
            groupAudioCallInfo.setVisibility(View.VISIBLE);
            layoutVideoCallControl.setVisibility(View.GONE);
            layoutAudioCallControl.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The capture intent is requested for each share and kept in projectionIntent until it is
     * handed to publish. Flow: capture grant, then overlay permission, then service start and
     * publish.
     */
    private void publishScreen() {
        // If a capture grant is still held, the capture dialog is skipped and the flow goes
        // straight to the overlay check.
        if (projectionIntent == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                if (projectionManager != null) {
                    Intent intent = projectionManager.createScreenCaptureIntent();
                    // If no activity can handle the capture intent, the buttons are enabled again
                    // and a toast reports the refusal.
                    if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                        startActivityForResult(intent, SCREEN_RECORD);
                    } else {
                        enableScreenPublishClick(true);
                        ToastUtil.toast(UlinkCallActivity.this, "屏幕录制请求被拒绝");
                    }
                }
            }
        } else {
            requestOverlayPermissionAndScreenSharing();
        }
    }

    private void unpublishScreen() {
        // isScreenSharing is not cleared here. It changes only when the connection reports through
        // onScreenSharing.
        ulinkP2PConnection.unpublishScreen();
        EventBus.getDefault().postSticky(new MeetingBackgroundModel("", getTimeDuration(), false, false, VideoChatType.P2P));
        enableScreenPublishClick(true);
    }

    private void requestOverlayPermissionAndScreenSharing() {
        // Overlay permission is required only from Android M onward. The settings page for this
        // package returns through SCREEN_SHARING_REQ_CODE, and a failure to open it enables the
        // buttons again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(UlinkCallActivity.this)) {
                startScreenSharingOverlayServiceAndPublish();
            } else {
                try {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, SCREEN_SHARING_REQ_CODE);
                } catch (Exception e) {
                    e.printStackTrace();
                    enableScreenPublishClick(true);
                    ToastUtil.toast(UlinkCallActivity.this, "权限授予失败，无法在会议中开启悬浮窗");
                }
            }
        } else {
            startScreenSharingOverlayServiceAndPublish();
        }
    }

    private void startScreenSharingOverlayServiceAndPublish() {
        // Runs on the executor. It starts the overlay service, publishes with the held capture
        // intent, and clears the intent right after the publish call returns, without waiting for
        // its callbacks.
        executor.execute(() -> {
            Intent service = new Intent(UlinkCallActivity.this, ScreenSharingOverlayService.class);
            startService(service);
            ulinkP2PConnection.publishScreen(projectionIntent, new FunCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    enableScreenPublishClick(true);
                    // Posts the sharing state with the current background flag, so the background
                    // view matches whether the activity is hidden.
                    EventBus.getDefault().postSticky(new MeetingBackgroundModel("共享中", getTimeDuration(), isActivityBackground, true, VideoChatType.P2P));
                    ToastUtil.toast(UlinkCallActivity.this, "共享成功");
                }

                @Override
                public void onFailure(UlinkError ulinkError) {
                    enableScreenPublishClick(true);
                    EventBus.getDefault().postSticky(new MeetingBackgroundModel("会议中", getTimeDuration(), isActivityBackground, false, VideoChatType.P2P));
                    ToastUtil.toast(UlinkCallActivity.this, "共享失败：" + ulinkError.errorMessage);
                }
            });
            projectionIntent = null;
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A granted capture is stored and followed by the overlay check, and a denial enables the
        // buttons again. The overlay request re-checks canDrawOverlays instead of reading
        // resultCode.
        if (requestCode == SCREEN_RECORD) {
            if (resultCode == Activity.RESULT_OK) {
                projectionIntent = data;
                requestOverlayPermissionAndScreenSharing();
            } else {
                enableScreenPublishClick(true);
                ToastUtil.toast(UlinkCallActivity.this, "桌面共享权限被拒绝");
            }
        } else if (requestCode == SCREEN_SHARING_REQ_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(UlinkCallActivity.this)) {
                    enableScreenPublishClick(true);
                    ToastUtil.toast(UlinkCallActivity.this, "权限授予失败，无法在会议中开启悬浮窗");
                } else {
                    startScreenSharingOverlayServiceAndPublish();
                }
            }
        }
    }

    /**
     * Returns the chronometer's base, an elapsedRealtime timestamp set when the call connected,
     * not a computed span. Receivers of MeetingBackgroundModel get that base.
     */
    final long getTimeDuration() {
        if (isVideoCall) {
            return videoCallTimer.getBase();
        } else {
            return audioCallTimer.getBase();
        }
    }


    /**
     * Nothing happens here. The activity reacts only to answer, reject, hangup, error and stream
     * events.
     */
    @Override
    public void onCalling(OneCall call) {

    }

    @Override
    public void onAnswer(OneCall call) {
        connected = true;
        RingtoneUtil.getInstance(this).stopPlayOutgoingRingtone();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadAudioSwitchFragment();

                if (isVideoCall) {
                    videoCallTimer.setBase(SystemClock.elapsedRealtime());
                    videoCallTimer.start();
                } else {
                    audioCallTimer.setBase(SystemClock.elapsedRealtime());
                    audioCallTimer.start();
                }

                if (isActivityBackground) {
                    EventBus.getDefault().postSticky(new MeetingBackgroundModel("通话中", getTimeDuration(), true, false, VideoChatType.P2P));
                }
                showCallControll(true);
                if (isVideoCall) {
                    flVideoContainer.setClickable(true);
                    LogUtil.d(TAG, "answer shrinkLocalView");
                    videoFragment.shrinkLocalView();
                } else {

                    // In an audio call the caller sees the called party's name in the connected
                    // layout.
                    setLastTwoDisplayname(calledName, tvUserHead);
                    tvUsername.setText(calledName);
                }
            }
        });

    }

    @Override
    public void onRing(OneCall call) {

    }

    @Override
    public void onIncommingCall(OneCall call) {

    }

    @Override
    public void onReject(OneCall call) {
        RingtoneUtil.getInstance(this).stopPlayOutgoingRingtone();
        ToastUtil.toast(this, "对方已拒绝");
        finish();
    }

    @Override
    public void onHangup(OneCall call) {
        RingtoneUtil.getInstance(this).stopPlayOutgoingRingtone();
        ToastUtil.toast(this, "对方已挂断");
        finish();
    }

    @Override
    public void onError(int errorCode, String errMsg, OneCall call) {
        // Tries to hang up without looking at the result, then shows the error and closes at once.
        CallManager.getInstance().hangup(call, new FunCallback<Void>() {
            @Override
            public void onSuccess(Void unused) {


            }

            @Override
            public void onFailure(UlinkError ulinkError) {

            }
        });
        ToastUtil.toast(this, errMsg);
        finish();
    }

    @Override
    public void onRemoteStreamAdd(RemoteStream remoteStream) {
        if (isVideoCall) {
            if (StreamUtil.isUlinkScreenSharingStream(remoteStream)) {
                LogUtil.d(TAG, "onScreenStreamAdded shrinkLocalView");
                if (videoFragment != null) {
                    videoFragment.attachVideo(remoteStream, screenRenderer);
                    // A remote share moves to the screen renderer, and both the local and remote
                    // views shrink to make room for it.
                    videoFragment.shrinkLocalView();
                    videoFragment.shrinkRemoteView();
                }
            } else {
                // The callee publishes its camera only once the caller's camera stream has
                // arrived.
                if (!outgoing) {
                    ulinkP2PConnection.publishCamera(null);
                }

                if (videoFragment != null) {
                    LogUtil.d(TAG, "onVideoStreamAdded shrinkLocalView");
                    videoFragment.attachVideo(remoteStream, remoteRenderer);
                }
            }
        } else {
            if (StreamUtil.isUlinkScreenSharingStream(remoteStream)) {
                showScreenSharingInAudioCall(remoteStream);
            }
        }
    }

    @Override
    public void onRemoteVideoMute(boolean mute) {

    }

    @Override
    public void onScreenSharing(boolean active, boolean isMine) {
        if (isMine) {
            isScreenSharing = active;
        } else {
            if (!active) {
                onRemoteScreenSharingStop();
            }
        }
    }


    @Override
    public void onDisconnect() {
        finish();
    }


    @Override
    public void onPermissionGrant() {
        if (localRenderer != null) {
            videoFragment.attachVideo(ulinkP2PConnection.getLocalStream(), localRenderer);
        }
    }

    @Override
    public void onError(int errCode, String errMsg) {
        LogManager.e(TAG, "onError: " + errMsg);
        // Code 501 only marks the camera for a restart and keeps the call going. Code 0 attaches
        // errMsg under both keys and code 522 to the call before hanging up, then closes. Any
        // other code closes the screen after a toast.
        if (errCode == 501) {
            cameraDead = true;
        } else if (errCode == 0) {
            ToastUtil.toast(this, errMsg);
            OneCall call = CallManager.getInstance().getCallById(callId);
            if (call != null) {
                JSONObject json = new JSONObject();
                try {
                    json.put("caller", errMsg);
                    json.put("called", errMsg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                call.setMessage(json);
                call.setCode(522);
                CallManager.getInstance().hangup(call, new FunCallback<Void>() {
                    @Override
                    public void onSuccess(Void unused) {


                    }

                    @Override
                    public void onFailure(UlinkError ulinkError) {

                    }
                });
            }
            finish();
        } else {
            ToastUtil.toast(this, errMsg);
            finish();
        }
    }


    @Override
    public void onAudioFocusChanged(AudioSwitchFragment.AudioOutputType audioOutputType) {
        // Both labels get the same text because either control panel may be on screen. An output
        // type not listed leaves the labels unchanged.
        switch (audioOutputType) {
            case HEADSET:
                tvAudioModeDesc.setText("有线耳机");
                tvAudioModeDesc2.setText("有线耳机");
                break;
            case BLUETOOCH:
                tvAudioModeDesc.setText("蓝牙耳机");
                tvAudioModeDesc2.setText("蓝牙耳机");
                break;
            case SPEAKER:
                tvAudioModeDesc.setText("扬声器");
                tvAudioModeDesc2.setText("扬声器");
                break;
            case EARPIECE:
                tvAudioModeDesc.setText("听筒");
                tvAudioModeDesc2.setText("听筒");
                break;
        }

    }
}
