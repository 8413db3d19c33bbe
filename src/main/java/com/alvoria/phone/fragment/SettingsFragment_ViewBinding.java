/*
 * Connects a SettingsFragment to its layout. Each required view is found in the root view, cast,
 * and assigned to the fragment's fields. Clicks on the back, extend-time and change-password views
 * all go to the fragment's single onClick, which tells them apart by view id. unbind clears every
 * field and listener, and it throws if it is called a second time.
 */
package com.alvoria.phone.fragment;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvoria.phone.R;

public class SettingsFragment_ViewBinding implements Unbinder {
  /**
   * Null after unbind, and the check in unbind depends on that.
   */
  private SettingsFragment target;

  /**
   * The three clickable views are also kept here as plain Views, so unbind can still remove their
   * listeners after the fragment's fields are cleared.
   */
  private View tvSettingsBackView;

  private View tvLongerTimeView;

  private View tvChangePasswordView;

  public SettingsFragment_ViewBinding(final SettingsFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType fails at binding time if the id is absent from the layout or the view
    // has a different type. This avoids a null or wrongly typed field turning up later.
    target.flTitle = Utils.findRequiredViewAsType(source, R.id.settings_title, "field 'flTitle'", FrameLayout.class);
    target.tvMeetingTopic = Utils.findRequiredViewAsType(source, R.id.tv_meeting_topic, "field 'tvMeetingTopic'", TextView.class);
    target.tvBookingUser = Utils.findRequiredViewAsType(source, R.id.tv_booking_user, "field 'tvBookingUser'", TextView.class);
    target.tvStartTime = Utils.findRequiredViewAsType(source, R.id.tv_start_time, "field 'tvStartTime'", TextView.class);
    target.tvEndTime = Utils.findRequiredViewAsType(source, R.id.tv_end_time, "field 'tvEndTime'", TextView.class);
    target.tvMeetingPassword = Utils.findRequiredViewAsType(source, R.id.tv_meeting_password, "field 'tvMeetingPassword'", TextView.class);
    target.tvMeetingAccount = Utils.findRequiredViewAsType(source, R.id.tv_meeting_account, "field 'tvMeetingAccount'", TextView.class);
    target.tvMeetingNumber = Utils.findRequiredViewAsType(source, R.id.tv_meeting_number, "field 'tvMeetingNumber'", TextView.class);
    target.rlMeetingAccount = Utils.findRequiredViewAsType(source, R.id.rl_meeting_account, "field 'rlMeetingAccount'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.tv_settings_back, "field 'tvSettingsBack' and method 'onClick'");
    target.tvSettingsBack = Utils.castView(view, R.id.tv_settings_back, "field 'tvSettingsBack'", TextView.class);
    tvSettingsBackView = view;
    // DebouncingOnClickListener filters out rapid repeated clicks, so a quick double tap does not
    // run onClick twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The clicked view is passed on so onClick can switch on its id. All three listeners share
        // this one target method.
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_longer_time, "field 'tvLongerTime' and method 'onClick'");
    target.tvLongerTime = Utils.castView(view, R.id.tv_longer_time, "field 'tvLongerTime'", TextView.class);
    tvLongerTimeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_change_password, "field 'tvChangePassword' and method 'onClick'");
    target.tvChangePassword = Utils.castView(view, R.id.tv_change_password, "field 'tvChangePassword'", TextView.class);
    tvChangePasswordView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    SettingsFragment target = this.target;
    // A second call throws, because the fields and saved views are already null at that point.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.flTitle = null;
    target.tvMeetingTopic = null;
    target.tvBookingUser = null;
    target.tvStartTime = null;
    target.tvEndTime = null;
    target.tvMeetingPassword = null;
    target.tvMeetingAccount = null;
    target.tvMeetingNumber = null;
    target.rlMeetingAccount = null;
    target.tvSettingsBack = null;
    target.tvLongerTime = null;
    target.tvChangePassword = null;

    // Listeners are detached before the references are dropped, so these views no longer call into
    // the unbound fragment.
    tvSettingsBackView.setOnClickListener(null);
    tvSettingsBackView = null;
    tvLongerTimeView.setOnClickListener(null);
    tvLongerTimeView = null;
    tvChangePasswordView.setOnClickListener(null);
    tvChangePasswordView = null;
  }
}
