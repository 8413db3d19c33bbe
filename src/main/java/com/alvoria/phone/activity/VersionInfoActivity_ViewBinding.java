/*
 * Connects VersionInfoActivity's four annotated fields to their views and sends clicks on the
 * check-update button to checkUpdateClick; unbind undoes all of it. The parent binding is run
 * first through super, in both directions.
 */
package com.alvoria.phone.activity;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvoria.phone.R;

public class VersionInfoActivity_ViewBinding extends BaseHeadActivity_ViewBinding {
  private VersionInfoActivity target;

  private View view7f0900a3;

  public VersionInfoActivity_ViewBinding(VersionInfoActivity target) {
    // Uses the window's decor view as the root for the view lookups.
    this(target, target.getWindow().getDecorView());
  }

  public VersionInfoActivity_ViewBinding(final VersionInfoActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    target.tvAppVersion = Utils.findRequiredViewAsType(source, R.id.tv_version, "field 'tvAppVersion'", TextView.class);
    target.tvChangeLog = Utils.findRequiredViewAsType(source, R.id.tv_changelog, "field 'tvChangeLog'", WebView.class);
    view = Utils.findRequiredView(source, R.id.btn_check_update, "field 'btnCheckUpdate' and method 'checkUpdateClick'");
    target.btnCheckUpdate = Utils.castView(view, R.id.btn_check_update, "field 'btnCheckUpdate'", Button.class);
    view7f0900a3 = view;
    // A debouncing listener drops repeat clicks that arrive in quick succession.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.checkUpdateClick();
      }
    });
    target.tvAgreements = Utils.findRequiredViewAsType(source, R.id.tv_agreements, "field 'tvAgreements'", TextView.class);
  }

  @Override
  public void unbind() {
    VersionInfoActivity target = this.target;
    // Because target is cleared on the first call, unbinding a second time throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvAppVersion = null;
    target.tvChangeLog = null;
    target.btnCheckUpdate = null;
    target.tvAgreements = null;

    // The button reference is kept only so its listener can be detached here.
    view7f0900a3.setOnClickListener(null);
    view7f0900a3 = null;

    super.unbind();
  }
}
