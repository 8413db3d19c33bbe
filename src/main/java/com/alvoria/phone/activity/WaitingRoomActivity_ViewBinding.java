/*
 * Binds a WaitingRoomActivity's layout views and click handlers to its fields, then clears them
 * again. The constructor looks up each view under a root view and stores it on the activity. The
 * chat, change-name and leave views get listeners that call openChat, openChangeName and leave.
 * Those three views are also kept here so unbind can detach their listeners. unbind may run once;
 * a second call throws.
 */
package com.alvoria.phone.activity;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvoria.phone.R;

public class WaitingRoomActivity_ViewBinding implements Unbinder {
  private WaitingRoomActivity target;

  private View view7f090261;

  private View view7f090262;

  private View view7f09047b;

  /**
   * Searches from the window's decor view, so the activity's layout must already be set or every
   * required lookup fails.
   */
  public WaitingRoomActivity_ViewBinding(WaitingRoomActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public WaitingRoomActivity_ViewBinding(final WaitingRoomActivity target, View source) {
    this.target = target;

    View view;
    // Butter Knife throws IllegalStateException quoting this description if the id is absent, and
    // the one view serves both field and click handler.
    view = Utils.findRequiredView(source, R.id.ll_chat, "field 'llChat' and method 'openChat'");
    target.llChat = Utils.castView(view, R.id.ll_chat, "field 'llChat'", LinearLayout.class);
    view7f090262 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openChat();
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_change_name, "field 'llChangeName' and method 'openChangeName'");
    target.llChangeName = Utils.castView(view, R.id.ll_change_name, "field 'llChangeName'", LinearLayout.class);
    view7f090261 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openChangeName();
      }
    });
    // These views are only stored, with no listener, so unbind just clears the activity's fields
    // for them.
    target.llStats = Utils.findRequiredViewAsType(source, R.id.ll_stats, "field 'llStats'", LinearLayout.class);
    target.tvConferenceTitle = Utils.findRequiredViewAsType(source, R.id.tv_conference_title, "field 'tvConferenceTitle'", TextView.class);
    target.tvConferenceStartTime = Utils.findRequiredViewAsType(source, R.id.tv_conference_start_time, "field 'tvConferenceStartTime'", TextView.class);
    target.tvConferenceStatus = Utils.findRequiredViewAsType(source, R.id.tv_conference_status, "field 'tvConferenceStatus'", TextView.class);
    target.llConferenceHeader = Utils.findRequiredView(source, R.id.header, "field 'llConferenceHeader'");
    target.llConferenceFooter = Utils.findRequiredView(source, R.id.footer, "field 'llConferenceFooter'");
    // tv_leave has no activity field; this reference exists only so its listener can be removed
    // later.
    view = Utils.findRequiredView(source, R.id.tv_leave, "method 'leave'");
    view7f09047b = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.leave();
      }
    });
  }

  @Override
  public void unbind() {
    WaitingRoomActivity target = this.target;
    // Nulling target before clearing makes a repeated unbind fail fast.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.llChat = null;
    target.llChangeName = null;
    target.llStats = null;
    target.tvConferenceTitle = null;
    target.tvConferenceStartTime = null;
    target.tvConferenceStatus = null;
    target.llConferenceHeader = null;
    target.llConferenceFooter = null;

    // Removing listeners drops the anonymous handlers, each holding the activity through the final
    // target.
    view7f090262.setOnClickListener(null);
    view7f090262 = null;
    view7f090261.setOnClickListener(null);
    view7f090261 = null;
    view7f09047b.setOnClickListener(null);
    view7f09047b = null;
  }
}
