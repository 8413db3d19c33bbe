/*
 * Finds the two FrameLayout containers of a LivingAcitivity after the base header binding has run,
 * and clears them on unbind. No listeners are attached, so unbind only nulls fields.
 */
package com.alvoria.phone.activity;

import android.view.View;
import android.widget.FrameLayout;

import butterknife.internal.Utils;

import com.alvoria.phone.R;

public class LivingAcitivity_ViewBinding extends BaseHeadActivity_ViewBinding {
    private LivingAcitivity target;

    public LivingAcitivity_ViewBinding(LivingAcitivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public LivingAcitivity_ViewBinding(LivingAcitivity target, View source) {
        super(target, source);

        this.target = target;

        // Each lookup throws if the id is missing or the view is not a FrameLayout, and the
        // message names the field.
        target.flLivingVideoContainer = Utils.findRequiredViewAsType(source, R.id.living_video_container, "field 'flLivingVideoContainer'", FrameLayout.class);
        target.livingInteractiveContainer = Utils.findRequiredViewAsType(source, R.id.living_interactive_container, "field 'livingInteractiveContainer'", FrameLayout.class);
    }

    @Override
    public void unbind() {
        LivingAcitivity target = this.target;
        // Calling unbind again throws, since target was cleared the first time.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.flLivingVideoContainer = null;
        target.livingInteractiveContainer = null;

        // Base header bindings are released after this class's own fields.
        super.unbind();
    }
}
