/*
 * Binds the layout's back arrow and search box into a ContactFragment. The constructor looks up
 * each required view, stores it in the fragment's field and attaches a listener: clicks go to
 * goUpperLevel and focus changes go to searchSelected. unbind reverses this by clearing the fields
 * and listeners, and it may run only once, since a second call throws IllegalStateException.
 */
package com.alvoria.phone.fragment;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvoria.phone.R;

public class ContactFragment_ViewBinding implements Unbinder {
  private ContactFragment target;

  private View ivBackView;
  private View etSearchView;

  public ContactFragment_ViewBinding(final ContactFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.iv_back, "field 'ivBack' and method 'goUpperLevel'");
    target.ivBack = Utils.castView(view, R.id.iv_back, "field 'ivBack'", ImageView.class);
    ivBackView = view;
    // ButterKnife's debouncing listener drops a click that follows too closely on another before
    // forwarding it to goUpperLevel.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.goUpperLevel();
      }
    });
    view = Utils.findRequiredView(source, R.id.et_search, "field 'etSearch' and method 'searchSelected'");
    target.etSearch = Utils.castView(view, R.id.et_search, "field 'etSearch'", EditText.class);
    etSearchView = view;
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        // The focused view is cast to EditText and passed as searchSelected's first argument, with
        // the focus flag as the second.
        target.searchSelected(Utils.castParam(p0, "onFocusChange", 0, "searchSelected", 0, EditText.class), p1);
      }
    });
  }

  @Override
  public void unbind() {
    ContactFragment target = this.target;
    // target is cleared right after this check, so any repeated call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivBack = null;
    target.etSearch = null;

    ivBackView.setOnClickListener(null);
    ivBackView = null;
    etSearchView.setOnFocusChangeListener(null);
    etSearchView = null;
  }
}
