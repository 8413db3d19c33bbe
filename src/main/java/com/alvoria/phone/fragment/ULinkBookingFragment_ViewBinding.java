/*
 * Binds the widgets and handlers of ULinkBookingFragment on top of its base class bindings. The
 * constructor looks up each required view in the source view, stores the ones the fragment uses as
 * fields, and keeps each clickable or checkable view in its own field. unbind uses those fields to
 * remove every listener it added. The create and update buttons both lead to createRoom. Password,
 * living and recording switches report through checked-change listeners rather than clicks.
 */
package com.alvoria.phone.fragment;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.Group;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvoria.phone.R;

public class ULinkBookingFragment_ViewBinding extends BaseBookingFragment_ViewBinding {
  private ULinkBookingFragment target;

  private View view7f090229;

  private View view7f090494;

  private View view7f090350;

  private View view7f09034f;

  private View view7f090351;

  private View view7f090401;

  private View view7f0900a7;

  private View view7f0900b7;

  private View view7f0900f4;

  /**
   * The base class bindings run first, then this class's views are looked up. Each lookup throws
   * if the id is absent from the layout.
   */
  public ULinkBookingFragment_ViewBinding(final ULinkBookingFragment target, View source) {
    super(target, source);

    this.target = target;

    View view;
    target.etMeetingPassword = Utils.findRequiredViewAsType(source, R.id.et_meeting_password, "field 'etMeetingPassword'", EditText.class);
    // The refresh icon is both stored as a field and wired to refreshPassword.
    view = Utils.findRequiredView(source, R.id.iv_refresh_password, "field 'ivRefreshPassword' and method 'refreshPassword'");
    target.ivRefreshPassword = Utils.castView(view, R.id.iv_refresh_password, "field 'ivRefreshPassword'", ImageView.class);
    view7f090229 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.refreshPassword();
      }
    });
    // The account holder view is kept as a plain View and opens the account type dialog.
    view = Utils.findRequiredView(source, R.id.tv_meeting_account_holder, "field 'meetingAccountHolder' and method 'openAccountTypeDialog'");
    target.meetingAccountHolder = view;
    view7f090494 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openAccountTypeDialog();
      }
    });
    target.tvMeetingAccountType = Utils.findRequiredViewAsType(source, R.id.tv_meeting_account_type, "field 'tvMeetingAccountType'", TextView.class);
    target.tvEnterpriseAccountTitle = Utils.findRequiredViewAsType(source, R.id.tv_enterprise_account_title, "field 'tvEnterpriseAccountTitle'", TextView.class);
    target.tvAccount = Utils.findRequiredViewAsType(source, R.id.tv_enterprise_account, "field 'tvAccount'", TextView.class);
    // Switches use checked-change listeners, so enablePassword receives the button and its new
    // checked state on each toggle.
    view = Utils.findRequiredView(source, R.id.sc_password, "field 'scPassword' and method 'enablePassword'");
    target.scPassword = Utils.castView(view, R.id.sc_password, "field 'scPassword'", SwitchCompat.class);
    view7f090350 = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.enablePassword(p0, p1);
      }
    });
    target.tvLiving = Utils.findRequiredViewAsType(source, R.id.tv_living, "field 'tvLiving'", TextView.class);
    target.tvRecording = Utils.findRequiredViewAsType(source, R.id.tv_recording, "field 'tvRecording'", TextView.class);
    // scLiving and scRecording share enableLivingAndRecording. The CompoundButton argument tells
    // the handler which switch changed.
    view = Utils.findRequiredView(source, R.id.sc_living, "field 'scLiving' and method 'enableLivingAndRecording'");
    target.scLiving = Utils.castView(view, R.id.sc_living, "field 'scLiving'", SwitchCompat.class);
    view7f09034f = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.enableLivingAndRecording(p0, p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.sc_recording, "field 'scRecording' and method 'enableLivingAndRecording'");
    target.scRecording = Utils.castView(view, R.id.sc_recording, "field 'scRecording'", SwitchCompat.class);
    view7f090351 = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.enableLivingAndRecording(p0, p1);
      }
    });
    target.groupConfig = Utils.findRequiredViewAsType(source, R.id.group_config, "field 'groupConfig'", Group.class);
    target.meetingAccountViews = Utils.findRequiredViewAsType(source, R.id.meeting_account_views, "field 'meetingAccountViews'", Group.class);
    // This holder is only clickable and is not stored as a fragment field.
    view = Utils.findRequiredView(source, R.id.tv_account_selected_holder, "method 'openEnterpriseAccountActivity'");
    view7f090401 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openEnterpriseAccountActivity();
      }
    });
    // Create and update both go to createRoom, which chooses the request by view id.
    view = Utils.findRequiredView(source, R.id.btn_create_room, "method 'createRoom'");
    view7f0900a7 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.createRoom(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_update_room, "method 'createRoom'");
    view7f0900b7 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.createRoom(p0);
      }
    });
    // The config holder opens the configuration screen through openConfig.
    view = Utils.findRequiredView(source, R.id.config_holder, "method 'openConfig'");
    view7f0900f4 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openConfig();
      }
    });
  }

  /**
   * Throws on a second call. Otherwise it clears the fragment's view fields, then every listener,
   * then calls the base class unbind.
   */
  @Override
  public void unbind() {
    ULinkBookingFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etMeetingPassword = null;
    target.ivRefreshPassword = null;
    target.meetingAccountHolder = null;
    target.tvMeetingAccountType = null;
    target.tvEnterpriseAccountTitle = null;
    target.tvAccount = null;
    target.scPassword = null;
    target.tvLiving = null;
    target.tvRecording = null;
    target.scLiving = null;
    target.scRecording = null;
    target.groupConfig = null;
    target.meetingAccountViews = null;

    view7f090229.setOnClickListener(null);
    view7f090229 = null;
    view7f090494.setOnClickListener(null);
    view7f090494 = null;
    ((CompoundButton) view7f090350).setOnCheckedChangeListener(null);
    view7f090350 = null;
    ((CompoundButton) view7f09034f).setOnCheckedChangeListener(null);
    view7f09034f = null;
    ((CompoundButton) view7f090351).setOnCheckedChangeListener(null);
    view7f090351 = null;
    view7f090401.setOnClickListener(null);
    view7f090401 = null;
    view7f0900a7.setOnClickListener(null);
    view7f0900a7 = null;
    view7f0900b7.setOnClickListener(null);
    view7f0900b7 = null;
    view7f0900f4.setOnClickListener(null);
    view7f0900f4 = null;

    super.unbind();
  }
}
