/*
 * Stores the required rv_meeting view in MeetingScheduleFragment's field when constructed, and
 * clears that field on unbind.
 */
package com.alvoria.phone.fragment;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvoria.phone.R;
import com.alvoria.phone.view.recyclerview.MRecyclerView;

public class MeetingScheduleFragment_ViewBinding implements Unbinder {
  private MeetingScheduleFragment target;

  public MeetingScheduleFragment_ViewBinding(MeetingScheduleFragment target, View source) {
    this.target = target;

    target.rvMeeting = Utils.findRequiredViewAsType(source, R.id.rv_meeting, "field 'rvMeeting'", MRecyclerView.class);
  }

  @Override
  public void unbind() {
    MeetingScheduleFragment target = this.target;
    // Unbinding twice throws, because the first call clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvMeeting = null;
  }
}
