/*
 * Binds the CMS booking fragment's meeting-password field, refresh icon, password, live and
 * recording switches, tv labels and the create, update and config controls to views found under
 * the given root view, after the base binding has bound its own views. Button clicks go through
 * ButterKnife's DebouncingOnClickListener, and switch changes are forwarded with the button and
 * its new checked state. Both switches share enableLivingAndRecording, and both room buttons call
 * createRoom with the pressed view. unbind clears the fragment's fields, detaches every listener
 * and then unbinds the base, in that order.
 */
package com.alvoria.phone.fragment;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvoria.phone.R;

public class CMSBookingFragment_ViewBinding extends BaseBookingFragment_ViewBinding {
  /**
   * Held only so unbind can reach the fragment; setting it to null marks the bindings as cleared.
   */
  private CMSBookingFragment target;

  /**
   * These views are kept only so unbind can detach their listeners; the create, update and config
   * views are not stored on the fragment at all.
   */
  private View refreshPasswordView;

  private View scPasswordView;

  private View scLivingView;

  private View scRecordingView;

  private View createRoomView;

  private View updateRoomView;

  private View configHolderView;

  public CMSBookingFragment_ViewBinding(final CMSBookingFragment target, View source) {
    // The base binding runs first, so the base class's views are already set before this subclass
    // binds its own.
    super(target, source);

    this.target = target;

    // The required-view helpers fail at bind time if the id is absent or the view has the wrong
    // type, so a layout without any of these ids cannot be bound.
    target.etMeetingPassword = Utils.findRequiredViewAsType(source, R.id.et_meeting_password, "field 'etMeetingPassword'", EditText.class);
    View view = Utils.findRequiredView(source, R.id.iv_refresh_password, "field 'ivRefreshPassword' and method 'refreshPassword'");
    target.ivRefreshPassword = Utils.castView(view, R.id.iv_refresh_password, "field 'ivRefreshPassword'", ImageView.class);
    refreshPasswordView = view;
    // The debouncing listener drops clicks that arrive right after another debounced click, so a
    // double tap calls refreshPassword once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.refreshPassword();
      }
    });
    view = Utils.findRequiredView(source, R.id.sc_password, "field 'scPassword' and method 'enablePassword'");
    target.scPassword = Utils.castView(view, R.id.sc_password, "field 'scPassword'", SwitchCompat.class);
    scPasswordView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.enablePassword(p0, p1);
      }
    });
    target.tvLiving = Utils.findRequiredViewAsType(source, R.id.tv_living, "field 'tvLiving'", TextView.class);
    target.tvRecording = Utils.findRequiredViewAsType(source, R.id.tv_recording, "field 'tvRecording'", TextView.class);
    // The living switch and the recording switch call the same handler, which gets the switch
    // itself as its first argument.
    view = Utils.findRequiredView(source, R.id.sc_living, "field 'scLiving' and method 'enableLivingAndRecording'");
    target.scLiving = Utils.castView(view, R.id.sc_living, "field 'scLiving'", SwitchCompat.class);
    scLivingView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.enableLivingAndRecording(p0, p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.sc_recording, "field 'scRecording' and method 'enableLivingAndRecording'");
    target.scRecording = Utils.castView(view, R.id.sc_recording, "field 'scRecording'", SwitchCompat.class);
    scRecordingView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.enableLivingAndRecording(p0, p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_create_room, "method 'createRoom'");
    createRoomView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.createRoom(p0);
      }
    });
    // The update button also calls createRoom, passing its own view as the argument.
    view = Utils.findRequiredView(source, R.id.btn_update_room, "method 'createRoom'");
    updateRoomView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.createRoom(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.config_holder, "method 'openConfig'");
    configHolderView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openConfig();
      }
    });
  }

  @Override
  public void unbind() {
    CMSBookingFragment target = this.target;
    // A second unbind throws instead of touching views whose references are already gone.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etMeetingPassword = null;
    target.ivRefreshPassword = null;
    target.scPassword = null;
    target.tvLiving = null;
    target.tvRecording = null;
    target.scLiving = null;
    target.scRecording = null;

    // The listeners are removed so these views no longer hold references back to the fragment
    // through the anonymous classes.
    refreshPasswordView.setOnClickListener(null);
    refreshPasswordView = null;
    ((CompoundButton) scPasswordView).setOnCheckedChangeListener(null);
    scPasswordView = null;
    ((CompoundButton) scLivingView).setOnCheckedChangeListener(null);
    scLivingView = null;
    ((CompoundButton) scRecordingView).setOnCheckedChangeListener(null);
    scRecordingView = null;
    createRoomView.setOnClickListener(null);
    createRoomView = null;
    updateRoomView.setOnClickListener(null);
    updateRoomView = null;
    configHolderView.setOnClickListener(null);
    configHolderView = null;

    // The base unbind runs last, mirroring the constructor, which bound the base views first.
    super.unbind();
  }
}
