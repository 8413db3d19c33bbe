/*
 * Wires MeetingTypeFragment's annotated fields and click handlers to views found in the given
 * root, and undoes that in unbind. Each required lookup names the field or method in its error if
 * the id is missing or the view has the wrong type. The two clickable views are kept in fields so
 * unbind can remove their listeners. unbind may run only once.
 */
package com.alvoria.phone.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvoria.phone.R;

public class MeetingTypeFragment_ViewBinding implements Unbinder {
  private MeetingTypeFragment target;

  private View view7f0904e3;

  private View view7f0900af;

  public MeetingTypeFragment_ViewBinding(final MeetingTypeFragment target, View source) {
    this.target = target;

    View view;
    target.llMeetingTypeList = Utils.findRequiredViewAsType(source, R.id.ll_meeting_type_list, "field 'llMeetingTypeList'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.tv_refresh, "field 'tvRefresh' and method 'refreshMeetingType'");
    target.tvRefresh = Utils.castView(view, R.id.tv_refresh, "field 'tvRefresh'", TextView.class);
    view7f0904e3 = view;
    // The debouncing listener ignores rapid repeat taps, so a burst of taps starts one refresh
    // rather than several.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.refreshMeetingType();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_next_step, "field 'btnNextStep' and method 'nextStep'");
    target.btnNextStep = Utils.castView(view, R.id.btn_next_step, "field 'btnNextStep'", Button.class);
    view7f0900af = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.nextStep();
      }
    });
  }

  @Override
  public void unbind() {
    MeetingTypeFragment target = this.target;
    // Clearing target first is what makes any second unbind call throw here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.llMeetingTypeList = null;
    target.tvRefresh = null;
    target.btnNextStep = null;

    view7f0904e3.setOnClickListener(null);
    view7f0904e3 = null;
    view7f0900af.setOnClickListener(null);
    view7f0900af = null;
  }
}
