/*
 * Binds SearchContactActivity's search box and result list and forwards every text change in the
 * box to onLiveInputChanged, on top of the bindings made by the base header activity's binder.
 * unbind reverses these steps and then lets the base binder clear its own.
 */
package com.alvoria.phone.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.alvoria.phone.R;
import com.alvoria.phone.view.recyclerview.XRecyclerView;

public class SearchContactActivity_ViewBinding extends BaseHeadActivity_ViewBinding {
  private SearchContactActivity target;

  private View etSearchView;

  private TextWatcher etSearchTextWatcher;

  public SearchContactActivity_ViewBinding(SearchContactActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public SearchContactActivity_ViewBinding(final SearchContactActivity target, View source) {
    // The base binder runs first, so header views are bound before this class's views.
    super(target, source);

    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.et_search, "field 'etSearch' and method 'onLiveInputChanged'");
    target.etSearch = Utils.castView(view, R.id.et_search, "field 'etSearch'", EditText.class);
    etSearchView = view;
    // Only onTextChanged is forwarded; it fires on each edit and carries the full new text, which
    // is what the search needs.
    etSearchTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onLiveInputChanged(p0, p1, p2, p3);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(etSearchTextWatcher);
    target.rvPerson = Utils.findRequiredViewAsType(source, R.id.rv_person, "field 'rvPerson'", XRecyclerView.class);
  }

  @Override
  public void unbind() {
    SearchContactActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Fields are cleared and the text watcher is detached, so edits after unbind cannot reach
    // onLiveInputChanged on a cleared activity.
    target.etSearch = null;
    target.rvPerson = null;

    ((TextView)etSearchView).removeTextChangedListener(etSearchTextWatcher);
    etSearchTextWatcher = null;
    etSearchView = null;

    super.unbind();
  }
}
