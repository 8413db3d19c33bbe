/*
 * Connects RoomSelectorFragment's views and handlers. The constructor finds each view by id under
 * the given source view, stores it in the fragment's fields, and attaches touch and click
 * listeners that forward to the fragment's methods. unbind reverses this by clearing the fields
 * and detaching the listeners, and it can run only once.
 */
package com.alvoria.phone.fragment;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvoria.phone.R;
import com.alvoria.phone.view.recyclerview.XRecyclerView;

public class RoomSelectorFragment_ViewBinding implements Unbinder {
  private RoomSelectorFragment target;

  private View rbSelectAllView;

  private View ivBackView;

  private View btnConfirmView;

  private View tvSelectAllView;

  public RoomSelectorFragment_ViewBinding(final RoomSelectorFragment target, View source) {
    this.target = target;

    // The findRequired lookups throw an exception naming the field when the id is missing from the
    // layout, so the layout and the fields must match.
    target.rvOrg = Utils.findRequiredViewAsType(source, R.id.rv_org, "field 'rvOrg'", XRecyclerView.class);
    target.rvPerson = Utils.findRequiredViewAsType(source, R.id.rv_person, "field 'rvPerson'", XRecyclerView.class);
    View view;
    // The select-all button gets a touch listener rather than a click listener, so
    // touchSelectAllRadioButton's return value decides whether the touch is consumed.
    view = Utils.findRequiredView(source, R.id.rb_select_all, "field 'rbSelectAll' and method 'touchSelectAllRadioButton'");
    target.rbSelectAll = Utils.castView(view, R.id.rb_select_all, "field 'rbSelectAll'", RadioButton.class);
    rbSelectAllView = view;
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View p0, MotionEvent p1) {
        return target.touchSelectAllRadioButton(p1);
      }
    });
    target.tvCount = Utils.findRequiredViewAsType(source, R.id.tv_count, "field 'tvCount'", TextView.class);
    view = Utils.findRequiredView(source, R.id.iv_back, "field 'ivBack' and method 'goUpperLevel'");
    target.ivBack = Utils.castView(view, R.id.iv_back, "field 'ivBack'", ImageView.class);
    ivBackView = view;
    // DebouncingOnClickListener ignores clicks that come too close together, so a quick double tap
    // runs goUpperLevel once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.goUpperLevel();
      }
    });
    target.etSearch = Utils.findRequiredViewAsType(source, R.id.et_search, "field 'etSearch'", EditText.class);
    // The confirm button and the select-all label are bound only for their handlers; no fragment
    // field keeps them, so this class holds them for unbind.
    view = Utils.findRequiredView(source, R.id.btn_confirm, "method 'confirmSelect'");
    btnConfirmView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.confirmSelect();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_select_all, "method 'selectAll'");
    tvSelectAllView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.selectAll();
      }
    });
  }

  @Override
  public void unbind() {
    RoomSelectorFragment target = this.target;
    // A second unbind throws because the first one clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvOrg = null;
    target.rvPerson = null;
    target.rbSelectAll = null;
    target.tvCount = null;
    target.ivBack = null;
    target.etSearch = null;

    // Listeners are detached so the views no longer call into the fragment.
    rbSelectAllView.setOnTouchListener(null);
    rbSelectAllView = null;
    ivBackView.setOnClickListener(null);
    ivBackView = null;
    btnConfirmView.setOnClickListener(null);
    btnConfirmView = null;
    tvSelectAllView.setOnClickListener(null);
    tvSelectAllView = null;
  }
}
