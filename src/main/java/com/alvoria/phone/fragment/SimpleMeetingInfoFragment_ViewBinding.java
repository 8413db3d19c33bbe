/*
 * Sets SimpleMeetingInfoFragment's three view fields from the layout by id and fails if a view is
 * missing or of another type. unbind sets them back to null, and a second call throws
 * IllegalStateException. No listeners are installed here.
 */
package com.alvoria.phone.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvoria.phone.R;
import com.alvoria.phone.view.CustomWebView;

public class SimpleMeetingInfoFragment_ViewBinding implements Unbinder {
    private SimpleMeetingInfoFragment target;

    public SimpleMeetingInfoFragment_ViewBinding(SimpleMeetingInfoFragment target, View source) {
        this.target = target;

        target.tvStartTime = Utils.findRequiredViewAsType(source, R.id.tv_live_start_time, "field 'tvStartTime'", TextView.class);
        target.tvSponsor = Utils.findRequiredViewAsType(source, R.id.tv_live_sponsor, "field 'tvSponsor'", TextView.class);
        target.wvLiveInfo = Utils.findRequiredViewAsType(source, R.id.wv_live_info, "field 'wvLiveInfo'", CustomWebView.class);
    }

    @Override
    public void unbind() {
        SimpleMeetingInfoFragment target = this.target;
        // Because target is cleared before the fields, any repeat unbind is caught by this check.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvStartTime = null;
        target.tvSponsor = null;
        target.wvLiveInfo = null;

    }
}
