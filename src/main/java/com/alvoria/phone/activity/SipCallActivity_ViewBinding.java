/*
 * Connects SipCallActivity to its call-screen layout. The constructor looks up each required view
 * by id and stores typed references in the activity's fields. It also installs debounced click
 * listeners that forward taps to activity methods such as accept, hangup or switchAudio. Views
 * that carry a listener are also kept in this object's own fields so that unbind can detach every
 * listener later. Lookups only succeed once the layout is in place. unbind may run only once: it
 * clears the activity's view fields and then removes each listener.
 */
package com.alvoria.phone.activity;

import android.view.View;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvoria.phone.R;

import org.webrtc.SurfaceViewRenderer;

public class SipCallActivity_ViewBinding implements Unbinder {
  /**
   * Activity whose fields are filled and whose methods receive clicks. It is set to null by
   * unbind, which is how a second unbind call is detected.
   */
  private SipCallActivity target;

  /**
   * Every view that gets a click listener, held so that unbind can remove it. Several of them,
   * such as the accept, cancel and reject buttons, have no field in the activity at all.
   */
  private View audioCallScreenView;
  private View flVideoContainerView;
  private View screenSharingView;
  private View screenSharing2View;
  private View videoView;
  private View audioView;
  private View videoAcceptView;
  private View audioAcceptView;
  private View audioCancelView;
  private View videoCancelView;
  private View audioRejectView;
  private View videoRejectView;
  private View hangupView;
  private View hangup2View;
  private View audio2View;
  private View cameraView;
  private View moreView;
  private View more2View;
  private View numpadView;
  private View numpad2View;

  /**
   * Uses the window's decor view as the lookup root, so the whole activity content is searched.
   */
  public SipCallActivity_ViewBinding(SipCallActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Each findRequiredView call throws if the id is absent from source, and castView or
   * findRequiredViewAsType throws if the view has another class. The string argument names the
   * field or method for that error, so a layout without a matching id fails here instead of
   * leaving a null field.
   */
  public SipCallActivity_ViewBinding(final SipCallActivity target, View source) {
    this.target = target;

    View view;
    // The renderer both fills a field and routes taps to screenClick, as does the video container
    // bound further down.
    view = Utils.findRequiredView(source, R.id.svr_audio_call_screen, "field 'audioCallScreenRenderer' and method 'screenClick'");
    target.audioCallScreenRenderer = Utils.castView(view, R.id.svr_audio_call_screen, "field 'audioCallScreenRenderer'", SurfaceViewRenderer.class);
    audioCallScreenView = view;
    // The debouncing listener suppresses rapid repeat clicks before calling doClick. The anonymous
    // class captures target, which is why unbind has to detach it.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.screenClick();
      }
    });
    // Views without listeners go straight into activity fields; findRequiredViewAsType does the
    // lookup and the type check in one call.
    target.layoutVideoCallControl = Utils.findRequiredViewAsType(source, R.id.include_video_call_control, "field 'layoutVideoCallControl'", ConstraintLayout.class);
    target.layoutAudioCallControl = Utils.findRequiredViewAsType(source, R.id.include_audio_call_control, "field 'layoutAudioCallControl'", ConstraintLayout.class);
    target.audioCallTimer = Utils.findRequiredViewAsType(source, R.id.audio_call_time, "field 'audioCallTimer'", Chronometer.class);
    target.videoCallTimer = Utils.findRequiredViewAsType(source, R.id.video_call_time, "field 'videoCallTimer'", Chronometer.class);
    target.clAudioCalling = Utils.findRequiredViewAsType(source, R.id.include_audio_calling, "field 'clAudioCalling'", ConstraintLayout.class);
    target.clVideoCalling = Utils.findRequiredViewAsType(source, R.id.include_video_calling, "field 'clVideoCalling'", ConstraintLayout.class);
    target.groupVideoAnswer = Utils.findRequiredViewAsType(source, R.id.group_video_answer, "field 'groupVideoAnswer'", Group.class);
    target.groupVideoCancel = Utils.findRequiredViewAsType(source, R.id.group_video_cancel, "field 'groupVideoCancel'", Group.class);
    target.groupVideoReject = Utils.findRequiredViewAsType(source, R.id.group_video_reject, "field 'groupVideoReject'", Group.class);
    target.groupAudioAnswer = Utils.findRequiredViewAsType(source, R.id.group_audio_answer, "field 'groupAudioAnswer'", Group.class);
    target.groupAudioCancel = Utils.findRequiredViewAsType(source, R.id.group_audio_cancel, "field 'groupAudioCancel'", Group.class);
    target.groupAudioReject = Utils.findRequiredViewAsType(source, R.id.group_audio_reject, "field 'groupAudioReject'", Group.class);
    target.tvAudioCallUser = Utils.findRequiredViewAsType(source, R.id.tv_audio_call_user, "field 'tvAudioCallUser'", TextView.class);
    target.tvVideoCallUser = Utils.findRequiredViewAsType(source, R.id.tv_video_call_user, "field 'tvVideoCallUser'", TextView.class);
    target.tvAudioCallUserHead = Utils.findRequiredViewAsType(source, R.id.tv_audio_call_user_head, "field 'tvAudioCallUserHead'", TextView.class);
    target.tvVideoCallUserHead = Utils.findRequiredViewAsType(source, R.id.tv_video_call_user_head, "field 'tvVideoCallUserHead'", TextView.class);
    target.tvAudioCalling = Utils.findRequiredViewAsType(source, R.id.tv_audio_calling, "field 'tvAudioCalling'", TextView.class);
    target.tvVideoCalling = Utils.findRequiredViewAsType(source, R.id.tv_video_calling, "field 'tvVideoCalling'", TextView.class);
    target.tvUsername = Utils.findRequiredViewAsType(source, R.id.tv_username, "field 'tvUsername'", TextView.class);
    target.tvUserHead = Utils.findRequiredViewAsType(source, R.id.tv_user_head, "field 'tvUserHead'", TextView.class);
    target.groupAudioCallInfo = Utils.findRequiredViewAsType(source, R.id.group_audio_call_info, "field 'groupAudioCallInfo'", Group.class);
    view = Utils.findRequiredView(source, R.id.fl_video_container, "field 'flVideoContainer' and method 'screenClick'");
    target.flVideoContainer = Utils.castView(view, R.id.fl_video_container, "field 'flVideoContainer'", FrameLayout.class);
    flVideoContainerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.screenClick();
      }
    });
    target.groupVideoMore = Utils.findRequiredViewAsType(source, R.id.group_video_more, "field 'groupVideoMore'", Group.class);
    target.groupAudioMore = Utils.findRequiredViewAsType(source, R.id.group_audio_more, "field 'groupAudioMore'", Group.class);
    // Both screen-sharing icons call the same handler and pass the clicked view, so
    // screenSharingClick receives the specific view that was tapped.
    view = Utils.findRequiredView(source, R.id.iv_screen_sharing, "field 'ivScreenSharing' and method 'screenSharingClick'");
    target.ivScreenSharing = Utils.castView(view, R.id.iv_screen_sharing, "field 'ivScreenSharing'", ImageView.class);
    screenSharingView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.screenSharingClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_screen_sharing2, "field 'ivScreenSharing2' and method 'screenSharingClick'");
    target.ivScreenSharing2 = Utils.castView(view, R.id.iv_screen_sharing2, "field 'ivScreenSharing2'", ImageView.class);
    screenSharing2View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.screenSharingClick(p0);
      }
    });
    // Both audio-mode labels are bound so that the audio and video layouts each have their own
    // text to update.
    target.tvAudioModeDesc = Utils.findRequiredViewAsType(source, R.id.tv_speaker_tilte, "field 'tvAudioModeDesc'", TextView.class);
    target.tvAudioModeDesc2 = Utils.findRequiredViewAsType(source, R.id.tv_speaker_tilte2, "field 'tvAudioModeDesc2'", TextView.class);
    // The video and audio toggle icons are kept as activity fields and also get listeners, so the
    // activity can change the icons it is called with.
    view = Utils.findRequiredView(source, R.id.iv_video, "field 'ivVideo' and method 'switchVideo'");
    target.ivVideo = Utils.castView(view, R.id.iv_video, "field 'ivVideo'", ImageView.class);
    videoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // castParam casts the clicked view to the ImageView that switchVideo expects. It throws,
        // naming these method and argument positions, if the view has another type.
        target.switchVideo(Utils.castParam(p0, "doClick", 0, "switchVideo", 0, ImageView.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_audio, "field 'ivAudio' and method 'switchAudio'");
    target.ivAudio = Utils.castView(view, R.id.iv_audio, "field 'ivAudio'", ImageView.class);
    audioView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.switchAudio(Utils.castParam(p0, "doClick", 0, "switchAudio", 0, ImageView.class));
      }
    });
    // Accept, cancel and reject each exist once in the audio layout and once in the video layout.
    // Both copies call the same no-argument activity method, and neither copy is stored in the
    // activity.
    view = Utils.findRequiredView(source, R.id.btn_video_accept, "method 'accept'");
    videoAcceptView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.accept();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_audio_accept, "method 'accept'");
    audioAcceptView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.accept();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_audio_cancel, "method 'cancel'");
    audioCancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cancel();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_video_cancel, "method 'cancel'");
    videoCancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cancel();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_audio_reject, "method 'reject'");
    audioRejectView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.reject();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_video_reject, "method 'reject'");
    videoRejectView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.reject();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_hangup, "method 'hangup'");
    hangupView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.hangup();
      }
    });
    // hangup, switchAudio, showMore and showNumpad likewise have a second view with a 2 suffix
    // that is wired to the same method.
    view = Utils.findRequiredView(source, R.id.iv_hangup2, "method 'hangup'");
    hangup2View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.hangup();
      }
    });
    // iv_audio2 has no activity field, but it calls switchAudio with the same ImageView cast as
    // iv_audio.
    view = Utils.findRequiredView(source, R.id.iv_audio2, "method 'switchAudio'");
    audio2View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.switchAudio(Utils.castParam(p0, "doClick", 0, "switchAudio", 0, ImageView.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_camera, "method 'switchCamera'");
    cameraView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.switchCamera();
      }
    });
    // Both more icons pass the tapped view to showMore, so the handler receives whichever of the
    // two was clicked.
    view = Utils.findRequiredView(source, R.id.iv_more, "method 'showMore'");
    moreView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showMore(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_more2, "method 'showMore'");
    more2View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showMore(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_numpad, "method 'showNumpad'");
    numpadView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showNumpad();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_numpad2, "method 'showNumpad'");
    numpad2View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showNumpad();
      }
    });
  }

  @Override
  public void unbind() {
    // Copies and then nulls this.target before anything else, so a repeat call hits the
    // IllegalStateException instead of clearing twice.
    SipCallActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clears every view field set in the constructor, so the activity holds no bound views after
    // unbind.
    target.audioCallScreenRenderer = null;
    target.layoutVideoCallControl = null;
    target.layoutAudioCallControl = null;
    target.audioCallTimer = null;
    target.videoCallTimer = null;
    target.clAudioCalling = null;
    target.clVideoCalling = null;
    target.groupVideoAnswer = null;
    target.groupVideoCancel = null;
    target.groupVideoReject = null;
    target.groupAudioAnswer = null;
    target.groupAudioCancel = null;
    target.groupAudioReject = null;
    target.tvAudioCallUser = null;
    target.tvVideoCallUser = null;
    target.tvAudioCallUserHead = null;
    target.tvVideoCallUserHead = null;
    target.tvAudioCalling = null;
    target.tvVideoCalling = null;
    target.tvUsername = null;
    target.tvUserHead = null;
    target.groupAudioCallInfo = null;
    target.flVideoContainer = null;
    target.groupVideoMore = null;
    target.groupAudioMore = null;
    target.ivScreenSharing = null;
    target.ivScreenSharing2 = null;
    target.tvAudioModeDesc = null;
    target.tvAudioModeDesc2 = null;
    target.ivVideo = null;
    target.ivAudio = null;

    // Removing each listener breaks the view-to-listener-to-activity chain created by the captured
    // target. The held view reference is dropped right after.
    audioCallScreenView.setOnClickListener(null);
    audioCallScreenView = null;
    flVideoContainerView.setOnClickListener(null);
    flVideoContainerView = null;
    screenSharingView.setOnClickListener(null);
    screenSharingView = null;
    screenSharing2View.setOnClickListener(null);
    screenSharing2View = null;
    videoView.setOnClickListener(null);
    videoView = null;
    audioView.setOnClickListener(null);
    audioView = null;
    videoAcceptView.setOnClickListener(null);
    videoAcceptView = null;
    audioAcceptView.setOnClickListener(null);
    audioAcceptView = null;
    audioCancelView.setOnClickListener(null);
    audioCancelView = null;
    videoCancelView.setOnClickListener(null);
    videoCancelView = null;
    audioRejectView.setOnClickListener(null);
    audioRejectView = null;
    videoRejectView.setOnClickListener(null);
    videoRejectView = null;
    hangupView.setOnClickListener(null);
    hangupView = null;
    hangup2View.setOnClickListener(null);
    hangup2View = null;
    audio2View.setOnClickListener(null);
    audio2View = null;
    cameraView.setOnClickListener(null);
    cameraView = null;
    moreView.setOnClickListener(null);
    moreView = null;
    more2View.setOnClickListener(null);
    more2View = null;
    numpadView.setOnClickListener(null);
    numpadView = null;
    numpad2View.setOnClickListener(null);
    numpad2View = null;
  }
}
