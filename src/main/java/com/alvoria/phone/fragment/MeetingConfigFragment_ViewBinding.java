/*
 * Fills a MeetingConfigFragment's llConfigList and scrollView fields from the inflated layout and
 * clears them on unbind. No listeners are attached, so unbind only nulls the fields.
 */
package com.alvoria.phone.fragment;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvoria.phone.R;

/**
 * Binds the scroll view and the list the fragment fills with one row per meeting setting.
 */
public class MeetingConfigFragment_ViewBinding implements Unbinder {
    private MeetingConfigFragment target;

    public MeetingConfigFragment_ViewBinding(MeetingConfigFragment target, View source) {
        this.target = target;

        target.llConfigList = Utils.findRequiredViewAsType(source, R.id.ll_config_list, "field 'llConfigList'", LinearLayout.class);
        target.scrollView = Utils.findRequiredViewAsType(source, R.id.scroll_view, "field 'scrollView'", ScrollView.class);
    }

    @Override
    public void unbind() {
        MeetingConfigFragment target = this.target;
        // A second unbind finds target already null and throws, so each binding can be released
        // only once.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.llConfigList = null;
        target.scrollView = null;
    }
}
