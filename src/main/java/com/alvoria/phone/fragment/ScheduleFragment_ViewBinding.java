/*
 * Butter Knife binding for ScheduleFragment: the constructor finds the tab layout and pager in the
 * inflated view and assigns them to the fragment's fields, and unbind clears them. The lookups are
 * required, so a missing or wrongly typed view fails at bind time. A second unbind throws because
 * the first one clears target.
 */
package com.alvoria.phone.fragment;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvoria.phone.R;
import com.google.android.material.tabs.TabLayout;

public class ScheduleFragment_ViewBinding implements Unbinder {
    private ScheduleFragment target;

    public ScheduleFragment_ViewBinding(ScheduleFragment target, View source) {
        this.target = target;

        target.tlSchedule = Utils.findRequiredViewAsType(source, R.id.tl_schedule, "field 'tlSchedule'", TabLayout.class);
        target.vpSchedule = Utils.findRequiredViewAsType(source, R.id.vp_schedule, "field 'vpSchedule'", ViewPager2.class);
    }

    @Override
    public void unbind() {
        ScheduleFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tlSchedule = null;
        target.vpSchedule = null;
    }
}
