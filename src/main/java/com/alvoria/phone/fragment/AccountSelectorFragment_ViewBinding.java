/*
 * Binds the fragment's view fields and its confirm click handler from a root view, and clears them
 * again on unbind. The constructor looks up three required views plus the confirm button, whose
 * clicks go through DebouncingOnClickListener to confirmSelect. unbind nulls the fields, removes
 * the listener, and throws if the bindings were already cleared.
 */
package com.alvoria.phone.fragment;

import android.view.View;
import android.widget.EditText;

import androidx.constraintlayout.widget.Group;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvoria.phone.R;
import com.alvoria.phone.view.recyclerview.MRecyclerView;

public class AccountSelectorFragment_ViewBinding implements Unbinder {
  private AccountSelectorFragment target;

  /**
   * Held so unbind can detach the click listener it set.
   */
  private View view7f0900a4;

  public AccountSelectorFragment_ViewBinding(final AccountSelectorFragment target, View source) {
    this.target = target;

    target.rvAccounts = Utils.findRequiredViewAsType(source, R.id.rv_accounts, "field 'rvAccounts'", MRecyclerView.class);
    target.etSearch = Utils.findRequiredViewAsType(source, R.id.et_search, "field 'etSearch'", EditText.class);
    target.confirmViews = Utils.findRequiredViewAsType(source, R.id.group_confirm, "field 'confirmViews'", Group.class);
    View view;
    view = Utils.findRequiredView(source, R.id.btn_confirm, "method 'confirmSelect'");
    view7f0900a4 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.confirmSelect();
      }
    });
  }

  @Override
  public void unbind() {
    AccountSelectorFragment target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvAccounts = null;
    target.etSearch = null;
    target.confirmViews = null;

    // Removing the listener drops its reference to the fragment.
    view7f0900a4.setOnClickListener(null);
    view7f0900a4 = null;
  }
}
