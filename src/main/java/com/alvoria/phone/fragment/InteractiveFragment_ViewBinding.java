/*
 * Attaches an InteractiveFragment to its layout. The pager, tab layout and questions icon are
 * looked up and stored in the fragment, and clicks on the icon call openQuestions with the clicked
 * view. unbind clears all three fields and removes the listener.
 */
package com.alvoria.phone.fragment;

import android.view.View;
import android.widget.ImageView;

import androidx.viewpager2.widget.ViewPager2;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvoria.phone.R;
import com.google.android.material.tabs.TabLayout;

/**
 * Binds the interactive pager, its tabs and the questionnaire icon, whose click toggles the
 * question list popup.
 */
public class InteractiveFragment_ViewBinding implements Unbinder {
    private InteractiveFragment target;

    private View ivQuestionsView;

    public InteractiveFragment_ViewBinding(final InteractiveFragment target, View source) {
        this.target = target;

        View view;
        target.vpInteractive = Utils.findRequiredViewAsType(source, R.id.vp_interactive, "field 'vpInteractive'", ViewPager2.class);
        target.tlInteractive = Utils.findRequiredViewAsType(source, R.id.tl_interactive, "field 'tlInteractive'", TabLayout.class);
        // The description names both the field and the method, so if iv_questions is missing the
        // exception reports both uses.
        view = Utils.findRequiredView(source, R.id.iv_questions, "field 'ivQuestions' and method 'openQuestions'");
        target.ivQuestions = Utils.castView(view, R.id.iv_questions, "field 'ivQuestions'", ImageView.class);
        ivQuestionsView = view;
        // The listener is debounced, so a second tap before the main thread re-enables clicks is
        // dropped instead of calling openQuestions twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.openQuestions(p0);
            }
        });
    }

    @Override
    public void unbind() {
        InteractiveFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The target is nulled first, so a second unbind throws instead of running again.
        this.target = null;

        target.vpInteractive = null;
        target.tlInteractive = null;
        target.ivQuestions = null;

        ivQuestionsView.setOnClickListener(null);
        ivQuestionsView = null;
    }
}
