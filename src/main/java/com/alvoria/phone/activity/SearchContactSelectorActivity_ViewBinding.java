/*
 * Binds SearchContactSelectorActivity's search box and result list after the base header binder
 * and forwards each text change to onLiveInputChanged. On unbind it clears the fields and detaches
 * the watcher before the base binder unbinds.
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

public class SearchContactSelectorActivity_ViewBinding extends BaseHeadActivity_ViewBinding {
  private SearchContactSelectorActivity target;

  private View etSearchView;

  private TextWatcher etSearchTextWatcher;

  public SearchContactSelectorActivity_ViewBinding(SearchContactSelectorActivity target) {
    // The window's decor view is the search root, so the layout must already be set when this
    // runs.
    this(target, target.getWindow().getDecorView());
  }

  public SearchContactSelectorActivity_ViewBinding(final SearchContactSelectorActivity target,
      View source) {
    super(target, source);

    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.et_search, "field 'etSearch' and method 'onLiveInputChanged'");
    target.etSearch = Utils.castView(view, R.id.et_search, "field 'etSearch'", EditText.class);
    etSearchView = view;
    // beforeTextChanged and afterTextChanged are empty; the search reacts only in onTextChanged,
    // which passes the whole current text.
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
    SearchContactSelectorActivity target = this.target;
    // A second unbind throws, because the target has already been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Fields are nulled and the watcher is removed, so later edits to the box cannot call into the
    // cleared activity.
    target.etSearch = null;
    target.rvPerson = null;

    ((TextView)etSearchView).removeTextChangedListener(etSearchTextWatcher);
    etSearchTextWatcher = null;
    etSearchView = null;

    // The base binder is unbound last, after this class's own bindings.
    super.unbind();
  }
}
