/*
 * Binds the fragment's three renderer fields to views found by id in the source view, and clears
 * them again on unbind.
 */
package com.alvoria.phone.fragment;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvoria.phone.R;

import org.webrtc.SurfaceViewRenderer;

public class P2PVideoFragment_ViewBinding implements Unbinder {
    private P2PVideoFragment target;

    /**
     * findRequiredViewAsType throws if a view is missing or has the wrong type, so a layout
     * without these ids fails at binding.
     */
    public P2PVideoFragment_ViewBinding(P2PVideoFragment target, View source) {
        this.target = target;

        target.smallRenderer = Utils.findRequiredViewAsType(source, R.id.small_renderer, "field 'smallRenderer'", SurfaceViewRenderer.class);
        target.fullRenderer = Utils.findRequiredViewAsType(source, R.id.full_renderer, "field 'fullRenderer'", SurfaceViewRenderer.class);
        target.screenRenderer = Utils.findRequiredViewAsType(source, R.id.screen_renderer, "field 'screenRenderer'", SurfaceViewRenderer.class);
    }

    @Override
    public void unbind() {
        P2PVideoFragment target = this.target;
        if (target == null) {
            // Clearing target on the first call makes any second unbind throw.
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.smallRenderer = null;
        target.fullRenderer = null;
        target.screenRenderer = null;
    }
}
