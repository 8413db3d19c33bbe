/*
 * Wires SearchLiveActivity to its layout: it finds the search field and the list by id, stores
 * them in the activity's fields, and forwards each text change to onLiveInputChanged through a
 * TextWatcher. unbind reverses all of this and may run only once per binding.
 */
package com.alvoria.phone.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.internal.Utils;

import com.alvoria.phone.R;
import com.alvoria.phone.view.recyclerview.MRecyclerView;

public class SearchLiveActivity_ViewBinding extends BaseHeadActivity_ViewBinding {
  private SearchLiveActivity target;

  /**
   * Kept so that unbind removes the watcher from the same view it was added to.
   */
  private View view7f09013e;

  private TextWatcher view7f09013eTextWatcher;

  @UiThread
  public SearchLiveActivity_ViewBinding(SearchLiveActivity target) {
    // Uses the window's decor view as the root for the id lookups.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SearchLiveActivity_ViewBinding(final SearchLiveActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.et_live_search, "field 'etSearch' and method 'onLiveInputChanged'");
    target.etSearch = Utils.castView(view, R.id.et_live_search, "field 'etSearch'", EditText.class);
    view7f09013e = view;
    // Only onTextChanged forwards to the activity; the before and after callbacks do nothing.
    view7f09013eTextWatcher = new TextWatcher() {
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
    ((TextView) view).addTextChangedListener(view7f09013eTextWatcher);
    target.rvLiveList = Utils.findRequiredViewAsType(source, R.id.rv_live_list, "field 'rvLiveList'", MRecyclerView.class);
  }

  @Override
  public void unbind() {
    SearchLiveActivity target = this.target;
    // A second unbind throws because target was already cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etSearch = null;
    target.rvLiveList = null;

    ((TextView) view7f09013e).removeTextChangedListener(view7f09013eTextWatcher);
    view7f09013eTextWatcher = null;
    view7f09013e = null;

    super.unbind();
  }
}
