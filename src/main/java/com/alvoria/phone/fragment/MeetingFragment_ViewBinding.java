/*
 * Connects MeetingFragment to its inflated layout. The constructor stores the recycler view in the
 * fragment field and routes clicks on the booking, join and schedule images to the fragment's
 * start methods. Each clicked view is kept in a field so unbind can detach its listener, and
 * unbind may run only once.
 */
package com.alvoria.phone.fragment;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvoria.phone.R;
import com.alvoria.phone.view.recyclerview.MRecyclerView;

public class MeetingFragment_ViewBinding implements Unbinder {
  private MeetingFragment target;

  private View ivEntranceBooking;

  private View ivEntranceJoin;

  private View ivEntranceSchedule;

  public MeetingFragment_ViewBinding(final MeetingFragment target, View source) {
    this.target = target;

    // Throws if the layout has no rv_today_meeting or if it is not an MRecyclerView; the quoted
    // text names the field in that error.
    target.rvTodayMeeting = Utils.findRequiredViewAsType(source, R.id.rv_today_meeting, "field 'rvTodayMeeting'", MRecyclerView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.iv_entrance_booking, "method 'startBookingActivity'");
    ivEntranceBooking = view;
    // A debouncing listener drops a click that follows another too closely, so one tap cannot
    // start the same activity twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.startBookingActivity();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_entrance_join, "method 'startJoinActivity'");
    ivEntranceJoin = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.startJoinActivity();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_entrance_schedule, "method 'startScheduleActivity'");
    ivEntranceSchedule = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.startScheduleActivity();
      }
    });
  }

  @Override
  public void unbind() {
    MeetingFragment target = this.target;
    // A second unbind throws, because target was cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the field is what the fragment's null checks on rvTodayMeeting rely on once the view
    // is gone.
    target.rvTodayMeeting = null;

    ivEntranceBooking.setOnClickListener(null);
    ivEntranceBooking = null;
    ivEntranceJoin.setOnClickListener(null);
    ivEntranceJoin = null;
    ivEntranceSchedule.setOnClickListener(null);
    ivEntranceSchedule = null;
  }
}
