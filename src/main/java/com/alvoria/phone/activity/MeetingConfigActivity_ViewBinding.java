/*
 * Binds the tab strip and the ViewPager2 of a MeetingConfigActivity after the base header binding,
 * and clears both on unbind. The activity reads these two fields when it builds its pages and when
 * it collects templates on back.
 */
package com.alvoria.phone.activity;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import butterknife.internal.Utils;

import com.alvoria.phone.R;
import com.google.android.material.tabs.TabLayout;

public class MeetingConfigActivity_ViewBinding extends BaseHeadActivity_ViewBinding {
    private MeetingConfigActivity target;

    public MeetingConfigActivity_ViewBinding(MeetingConfigActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public MeetingConfigActivity_ViewBinding(MeetingConfigActivity target, View source) {
        super(target, source);

        this.target = target;

        // A missing id, or a view of the wrong class, throws here with the field named in the
        // message.
        target.tlMeetingType = Utils.findRequiredViewAsType(source, R.id.tl_meeting_type, "field 'tlMeetingType'", TabLayout.class);
        target.vpMeetingConfig = Utils.findRequiredViewAsType(source, R.id.vp_meeting_config, "field 'vpMeetingConfig'", ViewPager2.class);
    }

    @Override
    public void unbind() {
        MeetingConfigActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // A second unbind throws because target is already null.
        this.target = null;

        target.tlMeetingType = null;
        target.vpMeetingConfig = null;

        // Base bindings are released after this class's own fields.
        super.unbind();
    }
}
