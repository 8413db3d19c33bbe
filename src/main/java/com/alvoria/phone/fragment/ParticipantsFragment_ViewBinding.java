/*
 * Wires ParticipantsFragment to its layout with ButterKnife. The constructor looks up each
 * required view by id, stores it in the fragment's field, and attaches debounced click listeners
 * to the add and back buttons. unbind undoes this by clearing the fields and listeners, and it may
 * be called only once.
 */
package com.alvoria.phone.fragment;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvoria.phone.R;
import com.google.android.material.tabs.TabLayout;

public class ParticipantsFragment_ViewBinding implements Unbinder {
  private ParticipantsFragment target;

  private View addParticipantsView;

  private View backView;

  /**
   * A required view that is missing or of the wrong type makes its lookup throw, with the given
   * field description in the message.
   */
  public ParticipantsFragment_ViewBinding(final ParticipantsFragment target, View source) {
    this.target = target;

    target.flHeader = Utils.findRequiredViewAsType(source, R.id.fl_participants_fragment_header, "field 'flHeader'", FrameLayout.class);
    target.tlRoom = Utils.findRequiredViewAsType(source, R.id.tl_room, "field 'tlRoom'", TabLayout.class);
    target.vpRoom = Utils.findRequiredViewAsType(source, R.id.vp_room, "field 'vpRoom'", ViewPager2.class);
    target.tvParticipantCount = Utils.findRequiredViewAsType(source, R.id.tv_participant_count, "field 'tvParticipantCount'", TextView.class);
    // The add icon is looked up once and serves both as the ivAddParticipant field and as a click
    // target. Its view is kept so unbind can detach the listener.
    View view = Utils.findRequiredView(source, R.id.iv_add_participants, "field 'ivAddParticipant' and method 'showAddParticipantsFragment'");
    target.ivAddParticipant = Utils.castView(view, R.id.iv_add_participants, "field 'ivAddParticipant'", ImageView.class);
    addParticipantsView = view;
    // DebouncingOnClickListener drops clicks that arrive too close together, so a double tap
    // doesn't start two conference queries.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showAddParticipantsFragment();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_participant_back, "method 'back'");
    backView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.back();
      }
    });
  }

  @Override
  public void unbind() {
    ParticipantsFragment target = this.target;
    // A second unbind throws, because the first call clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.flHeader = null;
    target.tlRoom = null;
    target.vpRoom = null;
    target.tvParticipantCount = null;
    target.ivAddParticipant = null;

    addParticipantsView.setOnClickListener(null);
    addParticipantsView = null;
    backView.setOnClickListener(null);
    backView = null;
  }
}
