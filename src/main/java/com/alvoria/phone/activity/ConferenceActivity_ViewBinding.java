/*
 * Binds a ConferenceActivity to its views by looking each one up in a source view tree, storing it
 * in the activity's fields and installing click listeners that forward to the activity's onClick,
 * onCenterClick or onLeaveClick handlers. Each view that gets a listener is also kept in a field
 * of this binder so that unbind can detach it later. unbind clears the activity's view fields and
 * every listener, and may run only once per binder.
 */
package com.alvoria.phone.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvoria.phone.R;

/**
 * Implements the Butter Knife Unbinder contract, so the activity is expected to keep this object
 * and call unbind when its views go away.
 */
public class ConferenceActivity_ViewBinding implements Unbinder {
  /**
   * Serves as the bound-or-not flag: unbind sets it to null, and a null value makes a second
   * unbind throw.
   */
  private ConferenceActivity target;

  /**
   * This field and the seven like it each hold one clickable view (this one is ll_mic_switch)
   * purely so unbind can reach the view again and remove its listener.
   */
  private View view2131361861;

  private View view2131361833;

  private View view2131361839;

  private View view2131361853;

  private View view2131361860;

  private View view2131361822;

  private View view2131361798;

  private View view2131361836;

  public ConferenceActivity_ViewBinding(ConferenceActivity target) {
    // Searches the window's decor view, so every view in the activity's window is reachable; the
    // content must already be set, because each lookup here is required and fails when the id is
    // missing.
    this(target, target.getWindow().getDecorView());
  }

  public ConferenceActivity_ViewBinding(final ConferenceActivity target, View source) {
    this.target = target;

    View view;
    target.tvMeetingId = Utils.findRequiredViewAsType(source, R.id.tv_meeting_id, "field 'tvMeetingId'", TextView.class);
    target.tvMeetingPassword = Utils.findRequiredViewAsType(source, R.id.tv_meeting_password, "field 'tvMeetingPassword'", TextView.class);
    // The description string names both the field and the handler so a lookup failure says which
    // binding needed this view.
    view = Utils.findRequiredView(source, R.id.ll_mic_switch, "field 'llMicSwitch' and method 'onClick'");
    target.llMicSwitch = Utils.castView(view, R.id.ll_mic_switch, "field 'llMicSwitch'", LinearLayout.class);
    view2131361861 = view;
    // DebouncingOnClickListener filters out rapid repeated clicks before doClick runs, so a double
    // tap reaches the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The mic, camera, onlooker, participants and more switches, plus the camera direction
        // icon, all call the same onClick, which must tell them apart by the view it receives.
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_cam_switch, "field 'llCamSwitch' and method 'onClick'");
    target.llCamSwitch = Utils.castView(view, R.id.ll_cam_switch, "field 'llCamSwitch'", LinearLayout.class);
    view2131361833 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_onlooker, "field 'llOnlooker' and method 'onClick'");
    target.llOnlooker = Utils.castView(view, R.id.ll_onlooker, "field 'llOnlooker'", LinearLayout.class);
    view2131361839 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_participants, "field 'llParticipants' and method 'onClick'");
    target.llParticipants = Utils.castView(view, R.id.ll_participants, "field 'llParticipants'", LinearLayout.class);
    view2131361853 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_more, "field 'llMore' and method 'onClick'");
    target.llMore = Utils.castView(view, R.id.ll_more, "field 'llMore'", LinearLayout.class);
    view2131361860 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // Header, footer, recording tips and fragment container are bound as fields only, with no
    // listener, so unbind just nulls them.
    target.llConferenceFooter = Utils.findRequiredViewAsType(source, R.id.include_conference_footer, "field 'llConferenceFooter'", LinearLayout.class);
    target.llConferenceHeader = Utils.findRequiredViewAsType(source, R.id.include_conference_header, "field 'llConferenceHeader'", ConstraintLayout.class);
    target.tvRecordingTips = Utils.findRequiredViewAsType(source, R.id.tv_recording_tips, "field 'tvRecordingTips'", TextView.class);
    view = Utils.findRequiredView(source, R.id.layout_conference_reconnect, "field 'conferenceReconnectLayout' and method 'onCenterClick'");
    target.conferenceReconnectLayout = Utils.castView(view, R.id.layout_conference_reconnect, "field 'conferenceReconnectLayout'", ConstraintLayout.class);
    view2131361822 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // Unlike the footer switches, the reconnect layout calls a handler that takes no view
        // argument.
        target.onCenterClick();
      }
    });
    target.fragmentContainer = Utils.findRequiredViewAsType(source, R.id.fl_fragment_container, "field 'fragmentContainer'", ViewGroup.class);
    // tv_leave has no field on the activity; only the listener is installed, and the view is kept
    // here solely so unbind can detach it.
    view = Utils.findRequiredView(source, R.id.tv_leave, "method 'onLeaveClick'");
    view2131361836 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLeaveClick();
      }
    });
    // The camera direction icon also has no activity field but shares the generic onClick handler.
    view = Utils.findRequiredView(source, R.id.iv_cam_direction_switch, "method 'onClick'");
    view2131361798 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    ConferenceActivity target = this.target;
    // A second call fails here, because the first one already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before anything else marks the binding as released, so later calls hit the
    // check above.
    this.target = null;

    target.tvMeetingId = null;
    target.tvMeetingPassword = null;
    target.llMicSwitch = null;
    target.llCamSwitch = null;
    target.llOnlooker = null;
    target.llParticipants = null;
    target.llMore = null;
    target.llConferenceFooter = null;
    target.llConferenceHeader = null;
    target.tvRecordingTips = null;
    target.conferenceReconnectLayout = null;
    target.fragmentContainer = null;

    // Each anonymous listener captures the final target, so detaching them stops the views from
    // keeping the activity reachable.
    view2131361861.setOnClickListener(null);
    view2131361861 = null;
    view2131361833.setOnClickListener(null);
    view2131361833 = null;
    view2131361839.setOnClickListener(null);
    view2131361839 = null;
    view2131361853.setOnClickListener(null);
    view2131361853 = null;
    view2131361860.setOnClickListener(null);
    view2131361860 = null;
    view2131361822.setOnClickListener(null);
    view2131361822 = null;
    view2131361836.setOnClickListener(null);
    view2131361836 = null;
    view2131361798.setOnClickListener(null);
    view2131361798 = null;
  }
}
