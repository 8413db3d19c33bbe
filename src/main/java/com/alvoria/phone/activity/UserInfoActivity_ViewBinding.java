/*
 * Binds UserInfoActivity's view fields by id from a source view, wires six click targets to its
 * handler methods, and later releases them. The one-argument constructor uses the activity's decor
 * view as the source. Each lookup is required, so a missing id or a view of the wrong type fails
 * at bind time with the quoted field description. unbind nulls the activity's fields, detaches the
 * stored listeners, then defers to the parent, and a second call throws because target is already
 * cleared.
 */
package com.alvoria.phone.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvoria.phone.R;

public class UserInfoActivity_ViewBinding extends BaseHeadActivity_ViewBinding {
  /**
   * Non-null only between construction and unbind; its null value is what marks the bindings as
   * released.
   */
  private UserInfoActivity target;

  /**
   * Holds the same view as target.phoneCallViews, so unbind can still reach it to remove the
   * listener after the activity field is nulled; the five fields below serve their views the same
   * way.
   */
  private View phoneCallView;

  private View sendEmailView;

  private View callLandlineView;

  private View messageView;

  private View audioCallView;

  private View videoCallView;

  public UserInfoActivity_ViewBinding(UserInfoActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public UserInfoActivity_ViewBinding(final UserInfoActivity target, View source) {
    // The parent constructor binds the base class views first, before this class's own lookups.
    super(target, source);

    this.target = target;

    View view;
    target.ivUserHead = Utils.findRequiredViewAsType(source, R.id.iv_user_head, "field 'ivUserHead'", TextView.class);
    target.tvUserName = Utils.findRequiredViewAsType(source, R.id.tv_user_name, "field 'tvUserName'", TextView.class);
    target.tvUserDepartment = Utils.findRequiredViewAsType(source, R.id.tv_user_department, "field 'tvUserDepartment'", TextView.class);
    target.tvUserTele = Utils.findRequiredViewAsType(source, R.id.tv_user_tele, "field 'tvUserTele'", TextView.class);
    target.tvUserLandline = Utils.findRequiredViewAsType(source, R.id.tv_user_landline, "field 'tvUserLandline'", TextView.class);
    target.tvUserMail = Utils.findRequiredViewAsType(source, R.id.tv_user_mail, "field 'tvUserMail'", TextView.class);
    target.ivAndroidStatus = Utils.findRequiredViewAsType(source, R.id.iv_android_status, "field 'ivAndroidStatus'", ImageView.class);
    target.ivIosStatus = Utils.findRequiredViewAsType(source, R.id.iv_ios_status, "field 'ivIosStatus'", ImageView.class);
    target.ivWebStatus = Utils.findRequiredViewAsType(source, R.id.iv_web_status, "field 'ivWebStatus'", ImageView.class);
    target.ivPcStatus = Utils.findRequiredViewAsType(source, R.id.iv_pc_status, "field 'ivPcStatus'", ImageView.class);
    target.groupUserEcmStatus = Utils.findRequiredViewAsType(source, R.id.group_user_ecm_status, "field 'groupUserEcmStatus'", Group.class);
    // One lookup serves both the field and the click handler; the description names both so an
    // error identifies each use.
    view = Utils.findRequiredView(source, R.id.view_phone_call, "field 'phoneCallViews' and method 'phoneCall'");
    target.phoneCallViews = Utils.castView(view, R.id.view_phone_call, "field 'phoneCallViews'", Group.class);
    phoneCallView = view;
    // Each anonymous listener captures the final target parameter, so it keeps the activity
    // reachable until it is detached in unbind. The debouncing base class suppresses rapid repeat
    // clicks before doClick forwards.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.phoneCall();
      }
    });
    view = Utils.findRequiredView(source, R.id.view_send_email, "field 'sendEmailViews' and method 'sendEmail'");
    target.sendEmailViews = Utils.castView(view, R.id.view_send_email, "field 'sendEmailViews'", Group.class);
    sendEmailView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.sendEmail();
      }
    });
    view = Utils.findRequiredView(source, R.id.view_call_landline, "field 'callLandlineViews' and method 'callLandline'");
    target.callLandlineViews = Utils.castView(view, R.id.view_call_landline, "field 'callLandlineViews'", Group.class);
    callLandlineView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.callLandline();
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_message, "field 'llMessage' and method 'messageChat'");
    // These three are plain View fields, so they are assigned without a cast.
    target.llMessage = view;
    messageView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.messageChat();
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_audio_call, "field 'llAudioCall' and method 'audioCall'");
    target.llAudioCall = view;
    audioCallView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.audioCall();
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_video_call, "field 'llVideoCall' and method 'videoCall'");
    target.llVideoCall = view;
    videoCallView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.videoCall();
      }
    });
  }

  @Override
  public void unbind() {
    UserInfoActivity target = this.target;
    // Checked before anything is cleared, so a repeated unbind fails fast instead of dereferencing
    // null views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivUserHead = null;
    target.tvUserName = null;
    target.tvUserDepartment = null;
    target.tvUserTele = null;
    target.tvUserLandline = null;
    target.tvUserMail = null;
    target.ivAndroidStatus = null;
    target.ivIosStatus = null;
    target.ivWebStatus = null;
    target.ivPcStatus = null;
    target.groupUserEcmStatus = null;
    target.phoneCallViews = null;
    target.sendEmailViews = null;
    target.callLandlineViews = null;
    target.llMessage = null;
    target.llAudioCall = null;
    target.llVideoCall = null;

    // Removing the listeners drops the views' references to the activity captured by the anonymous
    // listeners.
    phoneCallView.setOnClickListener(null);
    phoneCallView = null;
    sendEmailView.setOnClickListener(null);
    sendEmailView = null;
    callLandlineView.setOnClickListener(null);
    callLandlineView = null;
    messageView.setOnClickListener(null);
    messageView = null;
    audioCallView.setOnClickListener(null);
    audioCallView = null;
    videoCallView.setOnClickListener(null);
    videoCallView = null;

    // Called last, so the parent clears its own bindings only after this class has released
    // everything it set up.
    super.unbind();
  }
}
