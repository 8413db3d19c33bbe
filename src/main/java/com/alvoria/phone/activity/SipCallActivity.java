/*
 * Drives the screen for one SIP point-to-point call, audio or video, incoming or outgoing, from
 * ringing through answer to teardown. initData reads the call from the intent, registers this
 * activity with CallManager for call and connection events and starts the connection; initView
 * then builds the ringing screen from those values. Button handlers call CallManager or the
 * connection, and their callbacks switch to the UI thread before touching views. Video renderers
 * arrive from P2PVideoFragment through onRenderer, and screen sharing goes through projection
 * consent, then overlay permission, then publish. onStop and onRestart post sticky EventBus state
 * and detach or reattach the rendered streams.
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
import com.alvoria.phone.fragment.DtmfFragment;
import com.alvoria.phone.fragment.P2PVideoFragment;
import com.alvoria.phone.model.MeetingBackgroundModel;
import com.alvoria.phone.model.VideoChatType;
import com.alvoria.phone.service.ScreenSharingOverlayService;
import api.util.DensityUtil;
import com.alvoria.phone.utils.RingtoneUtil;
import com.alvoria.phone.utils.ToastUtil;
import com.alvoria.phone.view.LoadingProgressDialog;
import com.mideto.base.log.LogManager;
import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

import owt.base.MediaConstraints;
import owt.base.RemoteStream;

/**
 * One instance serves as the video fragment's listener, CallManager's call and connection
 * observer, and the audio output listener, so every event for this call lands here.
 */
public class SipCallActivity extends BaseActivity implements
    P2PVideoFragment.VideoFragmentListener, CallEventObserver, ConnectionCallback,
    AudioSwitchFragment.OnAudioFocusChangedListener {

  private static final String TAG = "SipCallActivity";
  @BindView(R.id.group_video_answer)
  Group groupVideoAnswer;
  @BindView(R.id.group_video_reject)
  Group groupVideoReject;
  @BindView(R.id.group_audio_answer)
  Group groupAudioAnswer;
  @BindView(R.id.group_audio_reject)
  Group groupAudioReject;
  @BindView(R.id.group_video_more)
  Group groupVideoMore;
  @BindView(R.id.group_audio_more)
  Group groupAudioMore;
  @BindView(R.id.iv_video)
  ImageView ivVideo;
  @BindView(R.id.iv_audio)
  ImageView ivAudio;
  @BindView(R.id.group_video_cancel)
  Group groupVideoCancel;
  @BindView(R.id.group_audio_cancel)
  Group groupAudioCancel;
  @BindView(R.id.tv_video_call_user)
  TextView tvVideoCallUser;
  /**
   * Shows the current audio output in the video control layout; tvAudioModeDesc2 carries the same
   * text for the audio layout.
   */
  @BindView(R.id.tv_speaker_tilte)
  TextView tvAudioModeDesc;
  @BindView(R.id.tv_speaker_tilte2)
  TextView tvAudioModeDesc2;
  @BindView(R.id.tv_user_head)
  TextView tvUserHead;
  @BindView(R.id.tv_username)
  TextView tvUsername;
  @BindView(R.id.tv_video_call_user_head)
  TextView tvVideoCallUserHead;
  @BindView(R.id.tv_audio_call_user_head)
  TextView tvAudioCallUserHead;
  @BindView(R.id.tv_audio_call_user)
  TextView tvAudioCallUser;
  @BindView(R.id.tv_video_calling)
  TextView tvVideoCalling;
  @BindView(R.id.tv_audio_calling)
  TextView tvAudioCalling;
  @BindView(R.id.fl_video_container)
  FrameLayout flVideoContainer;
  @BindView(R.id.iv_screen_sharing)
  ImageView ivScreenSharing;
  @BindView(R.id.iv_screen_sharing2)
  ImageView ivScreenSharing2;
  @BindView(R.id.include_video_calling)
  ConstraintLayout clVideoCalling;
  @BindView(R.id.include_video_call_control)
  ConstraintLayout layoutVideoCallControl;
  @BindView(R.id.include_audio_call_control)
  ConstraintLayout layoutAudioCallControl;
  @BindView(R.id.include_audio_calling)
  ConstraintLayout clAudioCalling;
  @BindView(R.id.video_call_time)
  Chronometer videoCallTimer;
  @BindView(R.id.audio_call_time)
  Chronometer audioCallTimer;
  @BindView(R.id.group_audio_call_info)
  Group groupAudioCallInfo;
  /**
   * Renderer for a remote screen share during an audio call; initView initialises it only for
   * audio calls.
   */
  @BindView(R.id.svr_audio_call_screen)
  SurfaceViewRenderer audioCallScreenRenderer;
  /**
   * Connection returned by CallManager.start in initData; used for mute, camera, DTMF and screen
   * publishing for the rest of the activity's life.
   */
  private IP2PConnection sipP2PConnection;
  private String callId;
  /**
   * The three renderers below stay null until onRenderer supplies them, which is why release and
   * the stop/restart hooks null-check them.
   */
  private SurfaceViewRenderer localRenderer;
  private SurfaceViewRenderer remoteRenderer;
  private SurfaceViewRenderer screenRenderer;
  private boolean isVideoCall;
  private boolean outgoing;
  private String calledName;
  private String callerName;
  /**
   * Set once the delayed finish has begun, so repeated hang-up or cancel taps do not queue a
   * second delayed finish.
   */
  private boolean hasStartCountDownLeave;
  /**
   * A single background thread keeps the three-second wait in countDownLeave off the UI thread.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * Consent result from the screen-capture dialog, held between onActivityResult and the publish
   * call.
   */
  private Intent projectionIntent;
  /**
   * Request codes that route onActivityResult to the capture-consent branch (1) or the
   * overlay-permission branch (2).
   */
  private final static int SCREEN_RECORD = 1;
  private final static int SCREEN_SHARING_REQ_CODE = 2;
  /**
   * True while this side is publishing its screen; updated only from onScreenSharing, not when
   * publish is requested.
   */
  private boolean screenSharing;
  /**
   * Tracks whether the activity is stopped, so the sticky state posted in onScreenSharing tells
   * the overlay whether to appear.
   */
  private boolean isActivityBackground;
  private P2PVideoFragment videoFragment;
  /**
   * Set when the connection reports error 501; onResume clears it and restarts the camera.
   */
  private boolean cameraDead;
  private DtmfFragment dtmfFragment;

  @Override
  public int getLayoutResourceId() {
    return R.layout.activity_p2p_call;
  }

  @Override
  public void initView() {
    // From API 30 only full-screen mode is requested; older versions also hide the status bar
    // explicitly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      ImmersionBar.with(this)
          .fullScreen(true)
          .init();
    } else {
      ImmersionBar.with(this)
          .fullScreen(true)
          .hideBar(BarHide.FLAG_HIDE_STATUS_BAR)
          .init();
    }
    // Keeps the display on for the whole call.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // initView depends on initData having already set outgoing, isVideoCall and the names from the
    // intent.
    if (outgoing) {
      RingtoneUtil.getInstance(this).playOutgoingRingtone();
    } else {
      RingtoneUtil.getInstance(this).playIncomingRingtone();
    }
    if (isVideoCall) {
      clVideoCalling.setVisibility(View.VISIBLE);

      // An outgoing call shows only the cancel button, an incoming one shows answer and reject.
      groupVideoAnswer.setVisibility(outgoing ? View.GONE : View.VISIBLE);
      groupVideoReject.setVisibility(outgoing ? View.GONE : View.VISIBLE);
      groupVideoCancel.setVisibility(outgoing ? View.VISIBLE : View.GONE);

      // The avatar label shows the other party: the called name when dialling out, the caller name
      // when receiving.
      setLastTwoDisplayname(outgoing ? calledName : callerName, tvVideoCallUserHead);

      tvVideoCallUser.setText(outgoing ? calledName : callerName);
      tvVideoCalling.setText(outgoing ? "等待对方接听" : "邀请您进行视频通话");
    } else {
      LogManager.d(TAG, "init renderer");
      // The audio-call renderer is initialised on the shared EGL context up front, so a
      // screen-share stream can be attached to it later without further setup.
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

  @Override
  public void initData() {
    Intent intent = getIntent();
    // Any direction value other than "call_outgoing", including a missing extra, is treated as an
    // incoming call.
    outgoing = "call_outgoing".equals(intent.getStringExtra("call_direction"));
    calledName = intent.getStringExtra("called_name");
    callerName = intent.getStringExtra("caller_name");
    isVideoCall = intent.getBooleanExtra("call_video_call", false);
    callId = intent.getStringExtra("call_id");

    // Both listeners are registered before start so events raised while the connection starts
    // still reach this activity; onDestroy removes them.
    CallManager.getInstance().addCallEventObserver(this);
    CallManager.getInstance().addConnectionCallback(this);

    sipP2PConnection = CallManager.getInstance().start(this, callId);
  }

  @Override
  protected void onResume() {
    super.onResume();
    isActivityBackground = false;
    // Restarts the camera once after a 501 camera error, when the activity returns to the
    // foreground.
    if (cameraDead) {
      cameraDead = false;
      // 恢复camera
      LogManager.e(TAG, "恢复camera");
      sipP2PConnection.restartCamera();
    }
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Sticky post with the background flag false tells subscribers the call screen is in front
    // again, carrying the current sharing state.
    EventBus.getDefault()
        .postSticky(
            new MeetingBackgroundModel(
                "共享中",
                getTimeDuration(),
                false,
                isScreenSharing(),
                VideoChatType.SIP_P2P
            )
        );

    // Reattaches the streams that onStop detached, so rendering resumes on the same three
    // renderers.
    if (videoFragment != null) {
      // 刷新画面
      videoFragment.attachBeforeStream(localRenderer);
      videoFragment.attachBeforeStream(remoteRenderer);
      videoFragment.attachBeforeStream(screenRenderer);
    }
  }

  private boolean isScreenSharing() {
    return screenSharing;
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Leaving the foreground starts the overlay service and posts a sticky background state; the
    // label and sharing flag depend on whether this side is sharing its screen.
    isActivityBackground = true;
    startService(new Intent(this, ScreenSharingOverlayService.class));

    if (isScreenSharing()) {
      EventBus.getDefault()
          .postSticky(
              new MeetingBackgroundModel(
                  "共享中",
                  getTimeDuration(),
                  true,
                  true,
                  VideoChatType.SIP_P2P
              )
          );
    } else {
      EventBus.getDefault()
          .postSticky(
              new MeetingBackgroundModel(
                  "通话中",
                  getTimeDuration(),
                  true,
                  false,
                  VideoChatType.SIP_P2P
              )
          );
    }

    // Detaches streams from the renderers while the activity is not visible; onRestart reattaches
    // them.
    if (videoFragment != null) {
      // 隔绝surface
      videoFragment.dettachCurrentStream(localRenderer);
      videoFragment.dettachCurrentStream(remoteRenderer);
      videoFragment.dettachCurrentStream(screenRenderer);
    }
  }

  /**
   * Puts the last two characters of the trimmed name into tv, e.g. "  abcde " trims to length 5,
   * index 3, giving "de". A one-character name gives index -1 and is kept whole, an all-blank name
   * clears the label, and null leaves the label unchanged.
   */
  private void setLastTwoDisplayname(String calledName, TextView tv) {
    if (calledName == null) {
      return;
    }
    calledName = calledName.trim();
    int calledNameLength = calledName.length();
    if (calledNameLength > 0) {
      int index = calledNameLength - 2;
      if (index >= 0) {
        calledName = calledName.substring(index);
      }
    } else {
      calledName = "";
    }
    tv.setText(calledName);
  }

  @OnClick({R.id.group_video_answer, R.id.iv_video_accept})
  public void accept() {
    // Answering an incoming call: the ringtone stops and the audio output switcher is added before
    // the answer request, with a loading dialog tagged "accept" until the callback.
    RingtoneUtil.getInstance(this).stopPlayIncomingRingtone();
    loadAudioSwitchFragment();
    LoadingProgressDialog.showLoading(this, getString(R.string.loading), "accept");
    OneCall callById = CallManager.getInstance().getCallById(callId);
    CallManager.getInstance().answer(callById, new FunCallback<Void>() {
      @Override
      public void onSuccess(Void unused) {
        // The answer callback may arrive off the UI thread, so all view work is posted to it.
        SipCallActivity.this.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            LoadingProgressDialog.stopLoading();
            showCallControll(true);
            setLastTwoDisplayname(callerName, tvUserHead);
            tvUsername.setText(callerName);

            if (isVideoCall) {
              flVideoContainer.setClickable(true);
              // 通话时缩小显示本地预览视频
              LogManager.d(TAG, "accept shrinkLocalView");
              // Relies on videoFragment already existing, which showVideo creates after
              // onPermissionGrant.
              videoFragment.shrinkLocalView();
            }
            if (isVideoCall) {
              // The call timer counts from the moment of answering; getTimeDuration later reads
              // this base.
              videoCallTimer.setBase(SystemClock.elapsedRealtime());
              videoCallTimer.start();
            } else {
              audioCallTimer.setBase(SystemClock.elapsedRealtime());
              audioCallTimer.start();
            }
          }
        });
      }

      @Override
      public void onFailure(UlinkError ulinkError) {
        SipCallActivity.this.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            LoadingProgressDialog.stopLoading();
            ToastUtil.toast(SipCallActivity.this, ulinkError.errorMessage);
          }
        });
      }
    });
  }

  @OnClick({R.id.group_video_reject, R.id.iv_video_reject})
  public void reject() {
    RingtoneUtil.getInstance(this).stopPlayIncomingRingtone();
    OneCall callById = CallManager.getInstance().getCallById(callId);
    // Whether the reject succeeds or fails, the screen closes; a call id that CallManager does not
    // know also closes it at once.
    if (callById != null) {
      CallManager.getInstance().reject(callById, new FunCallback<Void>() {
        @Override
        public void onSuccess(Void unused) {
          SipCallActivity.this.finish();
        }

        @Override
        public void onFailure(UlinkError ulinkError) {
          ToastUtil.toast(SipCallActivity.this, "挂断失败：" + ulinkError.errorMessage);
          finish();
        }
      });
    } else {
      ToastUtil.toast(this, "无效的的呼叫：" + callId);
      finish();
    }
  }

  @OnClick({R.id.group_video_cancel, R.id.iv_video_cancel})
  public void cancel() {
    RingtoneUtil.getInstance(this).stopPlayOutgoingRingtone();
    OneCall callById = CallManager.getInstance().getCallById(callId);
    if (callById != null) {
      // Success closes the screen immediately; countDownLeave below closes it after three seconds
      // in every other case, including failure or an unknown call id.
      CallManager.getInstance().hangup(callById, new FunCallback<Void>() {
        @Override
        public void onSuccess(Void unused) {
          SipCallActivity.this.finish();
        }

        @Override
        public void onFailure(UlinkError ulinkError) {
          ToastUtil.toast(SipCallActivity.this, "挂断失败：" + ulinkError.errorMessage);
        }
      });
    } else {
      ToastUtil.toast(this, "无效的的呼叫：" + callId);
    }
    countDownLeave();
  }

  /**
   * Hanging up an answered call does nothing on success; the screen closes after the three-second
   * countDownLeave delay whatever the result.
   */
  @OnClick({R.id.iv_video_hungup, R.id.iv_audio_hungup})
  public void hangup() {
    OneCall callById = CallManager.getInstance().getCallById(callId);
    if (callById != null) {
      CallManager.getInstance().hangup(callById, new FunCallback<Void>() {
        @Override
        public void onSuccess(Void unused) {
        }

        @Override
        public void onFailure(UlinkError ulinkError) {
          ToastUtil.toast(SipCallActivity.this, "挂断失败：" + ulinkError.errorMessage);
        }
      });
    } else {
      ToastUtil.toast(this, "无效的的呼叫：" + callId);
    }
    countDownLeave();
  }

  @OnClick({R.id.flvc, R.id.flac})
  public void screenClick() {
    if (isVideoCall) {
      // Toggles the control bar by reversing its current visibility; showCallControll also hides
      // the ringing layouts.
      showCallControll(layoutVideoCallControl.getVisibility() == View.GONE);
    } else {
      showCallControll(layoutAudioCallControl.getVisibility() == View.GONE);
    }
  }

  @OnClick({R.id.iv_audio, R.id.iv_audio2})
  public void switchAudio(ImageView ivAudio) {
    // The button is disabled until the mute request finishes, which blocks overlapping requests.
    // The current isAudio() value is passed as the flag, and afterwards the icon's selected state
    // shows !isAudio().
    ivAudio.setClickable(false);
    sipP2PConnection.muteMedia(MediaConstraints.TrackKind.AUDIO, sipP2PConnection.isAudio(), new FunCallback<Void>() {
      @Override
      public void onSuccess(Void aVoid) {
        ivAudio.post(new Runnable() {
          @Override
          public void run() {
            ivAudio.setClickable(true);
            ivAudio.setSelected(!sipP2PConnection.isAudio());
          }
        });

      }

      @Override
      public void onFailure(UlinkError ulinkError) {
        ivAudio.post(new Runnable() {
          @Override
          public void run() {
            ivAudio.setClickable(true);
            ToastUtil.toast(SipCallActivity.this, ulinkError.errorMessage);
          }
        });
      }
    });
  }

  @OnClick(R.id.iv_video)
  public void switchVideo(ImageView ivVideo) {
    ivVideo.setClickable(false);
    sipP2PConnection.muteMedia(MediaConstraints.TrackKind.VIDEO, sipP2PConnection.isVideo(), new FunCallback<Void>() {
      @Override
      public void onSuccess(Void aVoid) {
        ivVideo.post(new Runnable() {
          @Override
          public void run() {
            ivVideo.setClickable(true);
            // After the request, local preview visibility follows isVideo(); INVISIBLE keeps the
            // preview's place in the layout while hiding it.
            if (sipP2PConnection.isVideo()) {
              localRenderer.setVisibility(View.VISIBLE);
              ivVideo.setSelected(false);
            } else {
              localRenderer.setVisibility(View.INVISIBLE);
              ivVideo.setSelected(true);
            }
          }
        });
      }

      @Override
      public void onFailure(UlinkError ulinkError) {
        ivVideo.post(new Runnable() {
          @Override
          public void run() {
            ivVideo.setClickable(true);
            ToastUtil.toast(SipCallActivity.this, ulinkError.errorMessage);
          }
        });
      }
    });
  }

  @OnClick(R.id.iv_camera)
  public void switchCamera() {
    sipP2PConnection.switchCamera();
  }

  @OnClick({R.id.iv_more, R.id.iv_more2})
  public void showMore(View view) {
    // Each "more" button toggles its own menu group: iv_more for the video layout, iv_more2 for
    // the audio layout.
    if (view.getId() == R.id.iv_more) {
      groupVideoMore.setVisibility(groupVideoMore.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    } else if (view.getId() == R.id.iv_more2) {
      groupAudioMore.setVisibility(groupAudioMore.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }
  }

  @OnClick({R.id.iv_screen_sharing, R.id.iv_screen_sharing2})
  public void screenSharingClick(View view) {
    // Both share buttons stay unclickable until the start or stop flow re-enables them. The open
    // menu is closed first, and the click either stops a running share or starts a new one.
    enableScreenPublishClick(false);
    if (view.getId() == R.id.iv_screen_sharing) {
      groupVideoMore.setVisibility(View.GONE);
    } else if (view.getId() == R.id.iv_screen_sharing2) {
      groupAudioMore.setVisibility(View.GONE);
    }
    if (isScreenSharing()) {
      unpublishScreen();
    } else {
      publishScreen();
    }
  }

  @OnClick({R.id.iv_keypad, R.id.iv_keypad2})
  public void showNumpad() {
    // The keypad fragment is created once and reused on later taps; each digit is sent on its own
    // with this call's id.
    if (dtmfFragment == null) {
      dtmfFragment = new DtmfFragment();
      dtmfFragment.setOnDtmfListener(new DtmfFragment.OnDtmfListener() {
        @Override
        public void onDigitClickListener(String dtmf) {
          sipP2PConnection.sendDTMF(dtmf, callId, new FunCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
              LogManager.d(TAG, "发送成功");
            }

            @Override
            public void onFailure(UlinkError ulinkError) {
              // The failure callback may arrive off the UI thread, so the toast is posted to it.
              SipCallActivity.this.runOnUiThread(() -> {
                ToastUtil.toast(SipCallActivity.this, ulinkError.errorMessage);
              });
            }
          });
        }

        @Override
        public void onDismiss() {
        }
      });
    }
    dtmfFragment.show(getSupportFragmentManager(), "DtmfFragment");
  }

  private void enableScreenPublishClick(boolean enable) {
    // Posted to the UI thread because this is called from SDK callbacks as well as click handlers.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        ivScreenSharing.setClickable(enable);
        ivScreenSharing2.setClickable(enable);
      }
    });
  }

  private void countDownLeave() {
    if (!hasStartCountDownLeave) {
      // Waits 3000 ms on the executor thread, then finishes on the UI thread, giving the hang-up
      // request time to complete.
      executor.execute(() -> {
        hasStartCountDownLeave = true;
        SystemClock.sleep(3000);
        runOnUiThread(this::finish);
      });
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The back key is consumed, so the call screen cannot be left with it. Other keys return false
    // without calling the superclass.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      return true;
    }
    return false;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Teardown stops the overlay service and both ringtones, releases every renderer, then
    // unregisters from CallManager.
    stopService(new Intent(this, ScreenSharingOverlayService.class));
    RingtoneUtil.getInstance(this).stopPlayOutgoingRingtone();
    RingtoneUtil.getInstance(this).stopPlayIncomingRingtone();
    release();
    CallManager.getInstance().removeCallEventObserver(this);
    CallManager.getInstance().removeConnectionCallback(this);
  }

  private void release() {
    // Each renderer is released only if it exists, since the video renderers are set only after
    // onRenderer runs.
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

  private void onRemoteScreenSharingStop() {
    // When the remote side stops sharing: a video call restores the large remote view with a small
    // local view, and an audio call hides the share renderer.
    if (videoFragment != null) {
      videoFragment.enlargeRemoteView();
      videoFragment.shrinkLocalView();
    } else if (audioCallScreenRenderer != null) {
      hideScreenSharingInAudioCall();
    }
  }


  private void loadAudioSwitchFragment() {
    // Looked up by tag, so when both accept and onAnswer call this the switcher is added only
    // once.
    AudioSwitchFragment audioSwitchFragment = (AudioSwitchFragment) getSupportFragmentManager()
        .findFragmentByTag(AudioSwitchFragment.class.getSimpleName());
    if (audioSwitchFragment == null) {
      if (isVideoCall) {
        AudioSwitchFragment videofragment = new AudioSwitchFragment();
        videofragment.setOnAudioFocusChangedListener(this);
        getSupportFragmentManager()
            .beginTransaction()
            .add(R.id.fl_video_source2, videofragment, AudioSwitchFragment.class.getSimpleName())
            .commitNowAllowingStateLoss();
      } else {
        AudioSwitchFragment audiofragment = new AudioSwitchFragment();
        audiofragment.setOnAudioFocusChangedListener(this);
        Bundle bundle = new Bundle();
        // Only the audio-call switcher receives a default audio source argument; the video-call
        // one uses the fragment's own default.
        bundle.putInt("default_audio_source", 3);
        audiofragment.setArguments(bundle);
        // commitNowAllowingStateLoss adds the fragment at once and does not throw if the state has
        // already been saved.
        getSupportFragmentManager()
            .beginTransaction()
            .add(R.id.fl_audio_source1, audiofragment, AudioSwitchFragment.class.getSimpleName())
            .commitNowAllowingStateLoss();
      }
    }
  }

  @Override
  public void onCalling(OneCall oneCall) {

  }

  @Override
  public void onRing(OneCall oneCall) {

  }

  @Override
  public void onAnswer(OneCall oneCall) {
    // Runs when the call is answered, either from CallManager or called directly by
    // onRemoteStreamAdd with null; the argument is not used.
    RingtoneUtil.getInstance(this).stopPlayOutgoingRingtone();
    LogManager.d(TAG, "onAnswer");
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
        showCallControll(true);
        if (isVideoCall) {
          flVideoContainer.setClickable(true);
          // 通话时缩小显示本地预览视频
          LogManager.d(TAG, "answer shrinkLocalView");
          videoFragment.shrinkLocalView();
        } else {
          // For audio calls the connected layout shows the other party's name and two-character
          // avatar.
          setLastTwoDisplayname(outgoing ? calledName : callerName, tvUserHead);
          tvUsername.setText(outgoing ? calledName : callerName);
        }
      }
    });
  }

  @Override
  public void onReject(OneCall oneCall) {
    RingtoneUtil.getInstance(this).stopPlayOutgoingRingtone();
    ToastUtil.toast(this, "对方已拒绝");
    finish();
  }

  @Override
  public void onHangup(OneCall oneCall) {
    RingtoneUtil.getInstance(this).stopPlayOutgoingRingtone();
    ToastUtil.toast(this, "对方已挂断");
    finish();
  }

  @Override
  public void onError(int errcode, String errmsg, OneCall oneCall) {
    finish();
  }

  /**
   * The first remote stream stops whichever ringtone is playing.
   */
  @Override
  public void onRemoteStreamAdd(RemoteStream remoteStream) {
    if (outgoing) {
      RingtoneUtil.getInstance(this).stopPlayOutgoingRingtone();
    } else {
      RingtoneUtil.getInstance(this).stopPlayIncomingRingtone();
    }

    if (isVideoCall) {
      if (videoFragment != null) {
        // A screen-share stream in a video call goes to the screen renderer, and both the local
        // and remote views are shrunk to make room for it.
        if (StreamUtil.isScreenSharingStream(remoteStream)) {
          LogManager.d(TAG, "onScreenStreamAdded shrinkLocalView");
          // 有流加入,收缩显示本地视频
          videoFragment.attachVideo(remoteStream, screenRenderer);
          videoFragment.shrinkLocalView();
          videoFragment.shrinkRemoteView();
        } else {
          LogManager.d(TAG, "onRemoteStreamAdded shrinkLocalView");
          videoFragment.attachVideo(remoteStream, remoteRenderer);
          // 实现普通视频通话接通效果,直接调用onAnswer方法
          onAnswer(null);
        }
      }
    } else {
      // During an audio call a screen share is shown full screen on the audio renderer; any other
      // stream counts as the call being connected.
      if (StreamUtil.isScreenSharingStream(remoteStream)) {
        // 语音通话接收到屏幕共享流
        showScreenSharingInAudioCall(remoteStream);
      } else {
        // 实现普通语音通话接通效果,直接调用onAnswer方法
        onAnswer(null);
      }
    }
  }

  @Override
  public void onScreenSharing(boolean on, boolean mine) {
    // Only this side's shares update screenSharing and the sticky overlay state. For the remote
    // side only a stop is handled here, since a start arrives as a stream through
    // onRemoteStreamAdd.
    if (mine) {
      screenSharing = on;
      // 屏幕共享悬浮球上在后台时显示
      if (on) {
        EventBus.getDefault()
            .postSticky(
                new MeetingBackgroundModel(
                    "共享中",
                    getTimeDuration(),
                    isActivityBackground,
                    true,
                    VideoChatType.SIP_P2P
                )
            );
      } else {
        EventBus.getDefault()
            .postSticky(
                new MeetingBackgroundModel(
                    "通话中",
                    getTimeDuration(),
                    isActivityBackground,
                    false,
                    VideoChatType.SIP_P2P
                )
            );
      }
    } else {
      if (!on) {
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
    // Video views are created only after the fragment reports its permissions granted.
    showVideo();
  }

  @Override
  public void onRemoteVideoMute(boolean mute) {

  }

  @Override
  public void onError(int errcode, String errmsg) {
    LogManager.e(TAG, "onError: " + errmsg);
    // Error 501 only sets a flag for onResume; every other connection error shows its message and
    // closes the screen.
    if (errcode == 501) {
      // 摄像头不可用，回到前台时重启
      cameraDead = true;
    } else {
      ToastUtil.toast(this, errmsg);
      finish();
    }
  }

  @Override
  public void onRenderer(
      SurfaceViewRenderer localRenderer,
      SurfaceViewRenderer remoteRenderer,
      SurfaceViewRenderer screenRenderer,
      SurfaceView uvcView
  ) {
    this.localRenderer = localRenderer;
    this.remoteRenderer = remoteRenderer;
    this.screenRenderer = screenRenderer;
    // All three renderers share the global EGL context and must be initialised before a stream is
    // attached. Only the local stream is attached here; remote and screen streams are attached in
    // onRemoteStreamAdd.
    this.localRenderer.init(GlobalEgl.getEglBase().getEglBaseContext(), null);
    this.remoteRenderer.init(GlobalEgl.getEglBase().getEglBaseContext(), null);
    this.screenRenderer.init(GlobalEgl.getEglBase().getEglBaseContext(), null);
    videoFragment.attachVideo(sipP2PConnection.getLocalStream(), localRenderer);
    if (!sipP2PConnection.isVideo()) {
      // 如果无视频,屏蔽本地流
      localRenderer.setVisibility(View.INVISIBLE);
    }
  }

  @Override
  public void onIncommingCall(OneCall oneCall) {

  }

  @Override
  public void onAudioFocusChanged(AudioSwitchFragment.AudioOutputType audioOutputType) {
    // Both labels get the same text so the video and audio control layouts agree; a value without
    // a case leaves them unchanged.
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

  private void showCallControll(boolean show) {
    // Hides both ringing layouts before showing the control bar; show affects only the control
    // layout.
    clAudioCalling.setVisibility(View.GONE);
    clVideoCalling.setVisibility(View.GONE);
    if (isVideoCall) {
      // For video calls the mute icons are synced to the connection's actual audio and video
      // state.
      ivAudio.setSelected(!sipP2PConnection.isAudio());
      ivVideo.setSelected(!sipP2PConnection.isVideo());
      layoutAudioCallControl.setVisibility(View.GONE);
      layoutVideoCallControl.setVisibility(show ? View.VISIBLE : View.GONE);
    } else {
      groupAudioCallInfo.setVisibility(View.VISIBLE);
      layoutVideoCallControl.setVisibility(View.GONE);
      layoutAudioCallControl.setVisibility(show ? View.VISIBLE : View.GONE);
    }
  }

  private void showVideo() {
    flVideoContainer.setVisibility(View.VISIBLE);
    // The video area ignores taps until the call is answered, when accept or onAnswer makes it
    // clickable.
    flVideoContainer.setClickable(false);
    videoFragment = new P2PVideoFragment();
    videoFragment.setListener(this);
    switchFragment(videoFragment, R.id.fl_video_container);
  }

  private void showScreenSharingInAudioCall(RemoteStream mediaStream) {

    // Does nothing without a stream or renderer; the view work is posted to the UI thread because
    // this runs from connection callbacks.
    if (mediaStream == null || audioCallScreenRenderer == null) {
      return;
    }
    runOnUiThread(() -> {
      LogManager.d(TAG, "showScreenSharingInAudioCall");
      audioCallScreenRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
      audioCallScreenRenderer.setVisibility(View.VISIBLE);
      // Media-overlay Z order keeps this surface drawn above other surfaces in the window.
      audioCallScreenRenderer.setZOrderMediaOverlay(true);
      mediaStream.attach(audioCallScreenRenderer);
      shrinkAudioCallUserInfo();
    });
  }

  private void hideScreenSharingInAudioCall() {
    runOnUiThread(() -> {
      if (null != audioCallScreenRenderer) {
        audioCallScreenRenderer.setVisibility(View.GONE);
        showCallControll(true);
        resetAudioCallUserInfo();
      }
    });
  }

  /**
   * Moves the avatar to a 50 dp square near the top-right corner (bias 0.9, 0.1) with smaller
   * text, leaving room for the shared screen. resetAudioCallUserInfo reverses this.
   */
  private void shrinkAudioCallUserInfo() {
    ConstraintLayout.LayoutParams layoutUserHeadLayoutParams = (ConstraintLayout.LayoutParams) tvUserHead.getLayoutParams();
    layoutUserHeadLayoutParams.width = DensityUtil.dp2px(this, 50);
    layoutUserHeadLayoutParams.height = DensityUtil.dp2px(this, 50);
    layoutUserHeadLayoutParams.horizontalBias = (float) 0.9;
    layoutUserHeadLayoutParams.verticalBias = (float) 0.1;
    tvUserHead.setLayoutParams(layoutUserHeadLayoutParams);
    tvUserHead.setTextSize(16);
    tvUsername.setTextSize(13);
  }

  /**
   * Restores the avatar to 100 dp, horizontally centred and above middle (bias 0.5, 0.35), with
   * text sizes 25 and 20 sp.
   */
  private void resetAudioCallUserInfo() {
    ConstraintLayout.LayoutParams layoutUserHeadLayoutParams = (ConstraintLayout.LayoutParams) tvUserHead.getLayoutParams();
    layoutUserHeadLayoutParams.width = DensityUtil.dp2px(this, 100);
    layoutUserHeadLayoutParams.height = DensityUtil.dp2px(this, 100);
    layoutUserHeadLayoutParams.horizontalBias = (float) 0.5;
    layoutUserHeadLayoutParams.verticalBias = (float) 0.35;
    tvUserHead.setLayoutParams(layoutUserHeadLayoutParams);
    tvUserHead.setTextSize(25);
    tvUsername.setTextSize(20);
  }

  /**
   * The consent dialog is shown only while projectionIntent is null. After a grant the intent is
   * kept until it is handed to publish, so each new share asks for consent again.
   */
  private void publishScreen() {
    if (projectionIntent == null) {
      // Projection needs API 21; the resolveActivity check stops the consent intent from being
      // launched where no activity can handle it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (mediaProjectionManager != null) {
          Intent screenCaptureIntent = mediaProjectionManager.createScreenCaptureIntent();
          PackageManager pm = getPackageManager();
          if (pm.resolveActivity(screenCaptureIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
            startActivityForResult(screenCaptureIntent, SCREEN_RECORD);
          } else {
            enableScreenPublishClick(true);
            ToastUtil.toast(this, "屏幕录制请求被拒绝");
          }
        }
      } else {
        ToastUtil.toast(this, "暂不支持屏幕共享");
      }
    } else {
      // A consent result is already held, so only the overlay permission remains to be checked
      // before publishing.
      requestOverlayPermissionAndScreenSharing();
    }
  }

  private void unpublishScreen() {
    // Stopping a share re-enables the buttons at once; screenSharing itself changes only when
    // onScreenSharing reports it.
    sipP2PConnection.unpublishScreen();
    enableScreenPublishClick(true);
  }

  private void requestOverlayPermissionAndScreenSharing() {
    // From API 23 drawing overlays needs the user's grant, requested on the system settings page
    // for this package; below 23 it is publishing directly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (Settings.canDrawOverlays(this)) {
        startScreenSharingOverlayServiceAndPublish();
      } else {
        try {
          Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
          startActivityForResult(intent, SCREEN_SHARING_REQ_CODE);
        } catch (Exception e) {
          e.printStackTrace();
          enableScreenPublishClick(true);
          ToastUtil.toast(this, "权限授予失败，无法在会议中开启悬浮窗");
        }
      }
    } else {
      startScreenSharingOverlayServiceAndPublish();
    }
  }

  private void startScreenSharingOverlayServiceAndPublish() {
    // The overlay service is started before publishing, and either publish result re-enables the
    // share buttons.
    startService(new Intent(this, ScreenSharingOverlayService.class));
    sipP2PConnection.publishScreen(projectionIntent, new FunCallback<Void>() {
      @Override
      public void onSuccess(Void aVoid) {
        enableScreenPublishClick(true);
      }

      @Override
      public void onFailure(UlinkError ulinkError) {
        enableScreenPublishClick(true);
      }
    });
    projectionIntent = null;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A granted capture consent is stored and the flow moves on to the overlay check; a refusal
    // ends it and re-enables the buttons.
    if (requestCode == SCREEN_RECORD) {
      if (resultCode == Activity.RESULT_OK) {
        this.projectionIntent = data;
        requestOverlayPermissionAndScreenSharing();
      } else {
        enableScreenPublishClick(true);
        ToastUtil.toast(this, "桌面共享权限被拒绝");
      }
    } else if (requestCode == SCREEN_SHARING_REQ_CODE) {
      // The overlay settings page gives no usable result code, so the permission is read again to
      // decide whether to publish.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        if (!Settings.canDrawOverlays(this)) {
          enableScreenPublishClick(true);
          ToastUtil.toast(this, "权限授予失败，无法在会议中开启悬浮窗");
        } else {
          startScreenSharingOverlayServiceAndPublish();
        }
      }
    }
  }

  /**
   * Returns the running timer's base, an elapsedRealtime() timestamp of when the call was answered
   * rather than a length; elapsed time is elapsedRealtime() minus this value.
   */
  private long getTimeDuration() {
    return isVideoCall ? videoCallTimer.getBase() : audioCallTimer.getBase();
  }
}
