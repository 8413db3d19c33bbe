/*
 * Connects WaitingRoomFragment to its layout. The constructor stores the participant list view in
 * the fragment and attaches click listeners to the two bulk buttons that call allMoveIn and
 * allMoveOut. unbind clears all of these.
 */
package com.alvoria.phone.fragment;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvoria.phone.R;
import com.alvoria.phone.view.recyclerview.MRecyclerView;

public class WaitingRoomFragment_ViewBinding implements Unbinder {
  private WaitingRoomFragment target;

  /**
   * Kept so unbind can detach the listener from the view.
   */
  private View viewAllMoveIn;

  private View viewAllMoveOut;

  public WaitingRoomFragment_ViewBinding(final WaitingRoomFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType fails if the id is missing from source or the view is not an
    // MRecyclerView.
    target.rvParticipantList = Utils.findRequiredViewAsType(source, R.id.rv_participant_list, "field 'rvParticipantList'", MRecyclerView.class);
    view = Utils.findRequiredView(source, R.id.tv_all_move_in, "method 'allMoveIn'");
    viewAllMoveIn = view;
    // DebouncingOnClickListener ignores a click that follows another too closely, so a double tap
    // does not open two dialogs.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.allMoveIn();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_all_move_out, "method 'allMoveOut'");
    viewAllMoveOut = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.allMoveOut();
      }
    });
  }

  @Override
  public void unbind() {
    WaitingRoomFragment target = this.target;
    // target becomes null after the first unbind, so a second call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvParticipantList = null;

    viewAllMoveIn.setOnClickListener(null);
    viewAllMoveIn = null;
    viewAllMoveOut.setOnClickListener(null);
    viewAllMoveOut = null;
  }
}
