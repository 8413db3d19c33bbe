/*
 * Binds and clears the agreement web view field on top of the base header bindings.
 */
package com.alvoria.phone.activity;

import android.view.View;

import butterknife.internal.Utils;

import com.alvoria.phone.R;
import com.alvoria.phone.view.CustomWebView;

public class AgreementDetailActivity_ViewBinding extends BaseHeadActivity_ViewBinding {
  private AgreementDetailActivity target;

  public AgreementDetailActivity_ViewBinding(AgreementDetailActivity target) {
    // With no source view given, views are looked up from the activity window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  public AgreementDetailActivity_ViewBinding(AgreementDetailActivity target, View source) {
    super(target, source);

    this.target = target;

    target.wvAgreement = Utils.findRequiredViewAsType(source, R.id.wv_agreement, "field 'wvAgreement'", CustomWebView.class);
  }

  @Override
  public void unbind() {
    AgreementDetailActivity target = this.target;
    // Clearing is one-shot: target is nulled on the first call, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.wvAgreement = null;

    super.unbind();
  }
}
