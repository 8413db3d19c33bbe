/*
 * Connects the create and update buttons of TraditionalBookingFragment to its createRoom handler,
 * on top of the bindings its base class sets up. unbind undoes this exactly once.
 */
package com.alvoria.phone.fragment;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvoria.phone.R;

public class TraditionalBookingFragment_ViewBinding extends BaseBookingFragment_ViewBinding {
  private TraditionalBookingFragment target;

  private View view7f0900a7;

  private View view7f0900b7;

  public TraditionalBookingFragment_ViewBinding(final TraditionalBookingFragment target,
      View source) {
    super(target, source);

    this.target = target;

    View view;
    // Both buttons call the same createRoom method, which tells them apart by view id.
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
  }

  @Override
  public void unbind() {
    // A second unbind throws instead of clearing twice. The listeners are removed before the base
    // class unbinds.
    if (this.target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    view7f0900a7.setOnClickListener(null);
    view7f0900a7 = null;
    view7f0900b7.setOnClickListener(null);
    view7f0900b7 = null;

    super.unbind();
  }
}
