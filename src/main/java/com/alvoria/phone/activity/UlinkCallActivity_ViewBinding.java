/*
 * Wires the call screen's views to the activity: it looks up each required view under a root view,
 * stores most of them in the activity's fields, and attaches click handlers that forward to the
 * activity's methods. The audio and video layouts each have a paired copy of most controls
 * (accept, cancel, reject, hangup, audio, more, screen sharing), and both copies call the same
 * handler. Each clickable view is also kept in a private field of this binding so that unbind can
 * detach its listener. The constructor must run after the layout is set, and unbind may run only
 * once, after which the activity's bound fields are null.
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

/**
 * Implements Unbinder directly and never calls a super constructor or super.unbind, so it binds
 * and clears only the views listed here.
 */
public class UlinkCallActivity_ViewBinding implements Unbinder {
    /**
     * Non-null from construction until unbind; unbind uses null to detect that it has already run.
     */
    private UlinkCallActivity target;

    /**
     * These four views also back activity fields; they are saved here only so unbind can remove
     * the listeners set on them.
     */
    private View audioCallScreenView;
    private View flVideoContainerView;
    private View ivScreenSharingView;
    private View ivScreenSharing2View;
    public UlinkCallActivity_ViewBinding(UlinkCallActivity target) {
        // Searches from the window decor view, so the activity's content view must be set before
        // this constructor runs.
        this(target, target.getWindow().getDecorView());
    }

    /**
     * target is final because every anonymous listener below captures it. Every lookup is
     * required: a missing id or a view of the wrong type throws with the field or method name in
     * the message, and binding stops at that point with the earlier fields already set.
     */
    public UlinkCallActivity_ViewBinding(final UlinkCallActivity target, View source) {
        this.target = target;

        View view;

        // This view both fills a field and gets a click handler, so it is found once as a plain
        // View, then cast for the field, and the same instance is saved for unbind.
        view = Utils.findRequiredView(source, R.id.svr_audio_call_screen, "field 'audioCallScreenRenderer' and method 'screenClick'");
        target.audioCallScreenRenderer = Utils.castView(view, R.id.svr_audio_call_screen, "field 'audioCallScreenRenderer'", SurfaceViewRenderer.class);
        audioCallScreenView = view;
        // DebouncingOnClickListener ignores further clicks until a re-enable runnable it posts to
        // the main thread has run, so a quick double tap on the renderer calls screenClick only
        // once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.screenClick();
            }
        });

        // Plain field bindings: each view is found and cast in one call and gets no listener, so
        // no view is saved for unbind.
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

        // Taps on the video container go to screenClick, the same handler as the audio renderer
        // above.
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

        // Both screen-sharing icons call screenSharingClick and pass it the clicked view p0, so
        // the handler gets the view that was actually tapped.
        view = Utils.findRequiredView(source, R.id.iv_screen_sharing, "field 'ivScreenSharing' and method 'screenSharingClick'");
        target.ivScreenSharing = Utils.castView(view, R.id.iv_screen_sharing, "field 'ivScreenSharing'", ImageView.class);
        ivScreenSharingView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.screenSharingClick(p0);
            }
        });

        view = Utils.findRequiredView(source, R.id.iv_screen_sharing2, "field 'ivScreenSharing2' and method 'screenSharingClick'");
        target.ivScreenSharing2 = Utils.castView(view, R.id.iv_screen_sharing2, "field 'ivScreenSharing2'", ImageView.class);
        ivScreenSharing2View = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.screenSharingClick(p0);
            }
        });

        // The layout ids are spelled differently from the field names; any change to the layout
        // must keep the ids exactly as written here.
        target.tvAudioModeDesc = Utils.findRequiredViewAsType(source, R.id.tv_speaker_tilte, "field 'tvAudioModeDesc'", TextView.class);
        target.tvAudioModeDesc2 = Utils.findRequiredViewAsType(source, R.id.tv_speaker_tilte2, "field 'tvAudioModeDesc2'", TextView.class);
        // From here on the views are only click targets: no activity field is set, only the saved
        // view that unbind needs.
        view = Utils.findRequiredView(source, R.id.btn_video_accept, "method 'accept'");
        btnVideoAcceptView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                // accept receives the clicked view, so the same handler serves both the video and
                // the audio accept buttons.
                target.accept(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_audio_accept, "method 'accept'");
        btnAudioAcceptView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.accept(p0);
            }
        });
        // cancel, reject and hangup take no argument, so the clicked view p0 is dropped for both
        // the audio and the video copies.
        view = Utils.findRequiredView(source, R.id.btn_audio_cancel, "method 'cancel'");
        btnAudioCancelView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.cancel();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_video_cancel, "method 'cancel'");
        btnVideoCancelView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.cancel();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_audio_reject, "method 'reject'");
        btnAudioRejectView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.reject();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_video_reject, "method 'reject'");
        btnVideoRejectView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.reject();
            }
        });
        view = Utils.findRequiredView(source, R.id.iv_hangup, "method 'hangup'");
        ivHangupView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.hangup();
            }
        });
        view = Utils.findRequiredView(source, R.id.iv_hangup2, "method 'hangup'");
        ivHangup2View = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.hangup();
            }
        });
        view = Utils.findRequiredView(source, R.id.iv_audio, "method 'switchAudio'");
        ivAudioView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                // castParam casts the clicked view to ImageView before calling switchAudio; if the
                // view were some other type it would throw, naming doClick, switchAudio and the
                // parameter positions.
                target.switchAudio(Utils.castParam(p0, "doClick", 0, "switchAudio", 0, ImageView.class));
            }
        });
        view = Utils.findRequiredView(source, R.id.iv_audio2, "method 'switchAudio'");
        ivAudio2View = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.switchAudio(Utils.castParam(p0, "doClick", 0, "switchAudio", 0, ImageView.class));
            }
        });
        // Unlike the other controls, the video toggle has a single view and no second copy.
        view = Utils.findRequiredView(source, R.id.iv_video, "method 'switchVideo'");
        ivVideoView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.switchVideo();
            }
        });
        view = Utils.findRequiredView(source, R.id.iv_more, "method 'showMore'");
        ivMoreView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                // showMore receives the clicked view, so each of the two more buttons passes
                // itself.
                target.showMore(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.iv_more2, "method 'showMore'");
        ivMore2View = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.showMore(p0);
            }
        });
    }

    @Override
    public void unbind() {
        UlinkCallActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared before any other step, so a repeat call fails at the check above even if a later
        // line throws.
        this.target = null;

        // Clearing the activity's fields stops the activity from holding views of the torn-down
        // layout after unbind.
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

        // Removing each listener also drops the view's path to the activity, because every
        // anonymous listener captures target.
        audioCallScreenView.setOnClickListener(null);
        audioCallScreenView = null;
        flVideoContainerView.setOnClickListener(null);
        flVideoContainerView = null;
        ivScreenSharingView.setOnClickListener(null);
        ivScreenSharingView = null;
        ivScreenSharing2View.setOnClickListener(null);
        ivScreenSharing2View = null;

        // Every clickable view saved in the constructor must be cleared here too; one that is
        // added there but not here keeps its listener, and with it a reference to the activity.
        btnVideoAcceptView.setOnClickListener(null);
        btnVideoAcceptView = null;
        btnAudioAcceptView.setOnClickListener(null);
        btnAudioAcceptView = null;
        btnAudioCancelView.setOnClickListener(null);
        btnAudioCancelView = null;
        btnVideoCancelView.setOnClickListener(null);
        btnVideoCancelView = null;
        btnAudioRejectView.setOnClickListener(null);
        btnAudioRejectView = null;
        btnVideoRejectView.setOnClickListener(null);
        btnVideoRejectView = null;
        ivHangupView.setOnClickListener(null);
        ivHangupView = null;
        ivHangup2View.setOnClickListener(null);
        ivHangup2View = null;
        ivAudioView.setOnClickListener(null);
        ivAudioView = null;
        ivAudio2View.setOnClickListener(null);
        ivAudio2View = null;
        ivVideoView.setOnClickListener(null);
        ivVideoView = null;
        ivMoreView.setOnClickListener(null);
        ivMoreView = null;
        ivMore2View.setOnClickListener(null);
        ivMore2View = null;
    }

    /**
     * Click targets with no activity field, declared after unbind but used the same way as the
     * four above: set in the constructor and nulled once their listeners are removed.
     */
    private View btnVideoAcceptView;
    private View btnAudioAcceptView;
    private View btnAudioCancelView;
    private View btnVideoCancelView;
    private View btnAudioRejectView;
    private View btnVideoRejectView;
    private View ivHangupView;
    private View ivHangup2View;
    private View ivAudioView;
    private View ivAudio2View;
    private View ivVideoView;
    private View ivMoreView;
    private View ivMore2View;
}
