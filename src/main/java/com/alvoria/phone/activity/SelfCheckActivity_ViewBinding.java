/*
 * Binds the three StatusSwitch views of SelfCheckActivity to its fields by id, with each required
 * lookup failing if its view is missing. unbind nulls the fields again and throws if called a
 * second time.
 */
package com.alvoria.phone.activity;

import android.view.View;

import androidx.annotation.UiThread;

import butterknife.internal.Utils;

import com.alvoria.phone.R;
import com.alvoria.phone.view.StatusSwitch;

public class SelfCheckActivity_ViewBinding extends BaseHeadActivity_ViewBinding {
  private SelfCheckActivity target;

  @UiThread
  public SelfCheckActivity_ViewBinding(SelfCheckActivity target) {
    // Without an explicit root, the lookups search the activity window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SelfCheckActivity_ViewBinding(SelfCheckActivity target, View source) {
    super(target, source);

    this.target = target;

    target.ssEcm = Utils.findRequiredViewAsType(source, R.id.ss_ecm, "field 'ssEcm'", StatusSwitch.class);
    target.ssNetwork = Utils.findRequiredViewAsType(source, R.id.ss_network, "field 'ssNetwork'", StatusSwitch.class);
    target.ssEcmNode = Utils.findRequiredViewAsType(source, R.id.ss_ecm_node, "field 'ssEcmNode'", StatusSwitch.class);
  }

  @Override
  public void unbind() {
    SelfCheckActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared first, so any later unbind hits the check above and throws.
    this.target = null;

    target.ssEcm = null;
    target.ssNetwork = null;
    target.ssEcmNode = null;

    super.unbind();
  }
}
