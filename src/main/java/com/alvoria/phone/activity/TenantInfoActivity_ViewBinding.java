/*
 * Binds the tenant info screen's four text views from a layout root into the activity's fields,
 * after the base class has bound its own views, and clears them again on unbind, which may run
 * only once per binding.
 */
package com.alvoria.phone.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.alvoria.phone.R;

public class TenantInfoActivity_ViewBinding extends BaseHeadActivity_ViewBinding {
    private TenantInfoActivity target;

    public TenantInfoActivity_ViewBinding(TenantInfoActivity target) {
        // Searches from the window's decor view, so the activity's content view must already be
        // set when this runs.
        this(target, target.getWindow().getDecorView());
    }

    public TenantInfoActivity_ViewBinding(TenantInfoActivity target, View source) {
        super(target, source);

        this.target = target;

        target.departName = Utils.findRequiredViewAsType(source, R.id.tv_depart_name, "field 'departName'", TextView.class);
        target.departCode = Utils.findRequiredViewAsType(source, R.id.tv_depart_code, "field 'departCode'", TextView.class);
        target.departCreateTime = Utils.findRequiredViewAsType(source, R.id.tv_depart_start_time, "field 'departCreateTime'", TextView.class);
        target.departEndTime = Utils.findRequiredViewAsType(source, R.id.tv_depart_end_time, "field 'departEndTime'", TextView.class);

    }

    @Override
    public void unbind() {
        TenantInfoActivity target = this.target;
        // Nulling this.target before clearing anything makes a second unbind throw here rather
        // than touch the activity again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.departName = null;
        target.departCode = null;
        target.departCreateTime = null;
        target.departEndTime = null;

        // The base binding clears its own fields last, after this class has cleared the four it
        // added.
        super.unbind();
    }
}
