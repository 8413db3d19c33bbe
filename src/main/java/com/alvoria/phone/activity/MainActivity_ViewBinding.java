/*
 * Binds the main screen's navigation tabs, page container, toolbar pieces and status dot onto a
 * MainActivity. It also connects the header image to openUserSettings and the toolbar options view
 * to openOptions. It implements Unbinder itself: unbind nulls every bound field, detaches both
 * click listeners, and may run only once.
 */
package com.alvoria.phone.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvoria.phone.R;
import com.google.android.material.tabs.TabLayout;

public class MainActivity_ViewBinding implements Unbinder {
    private MainActivity target;

    private View view7f0901f7;
    private View view7f09008d;

    public MainActivity_ViewBinding(MainActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public MainActivity_ViewBinding(final MainActivity target, View source) {
        this.target = target;

        View view;
        // Each typed lookup throws if the id is missing or the view has a different class.
        target.tlNavigation = Utils.findRequiredViewAsType(source, R.id.tl_navigation, "field 'tlNavigation'", TabLayout.class);
        target.vpContainer = Utils.findRequiredViewAsType(source, R.id.vp_container, "field 'vpContainer'", ViewPager2.class);
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.base_toolbar_title, "field 'tvTitle'", TextView.class);
        // toolbar is a plain View, so it is found without any cast or type check.
        target.toolbar = Utils.findRequiredView(source, R.id.base_tool_bar, "field 'toolbar'");
        view = Utils.findRequiredView(source, R.id.iv_header, "field 'ivHeader' and method 'openUserSettings'");
        target.ivHeader = Utils.castView(view, R.id.iv_header, "field 'ivHeader'", ImageView.class);
        view7f0901f7 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.openUserSettings();
            }
        });
        target.ivImStatusDot = Utils.findRequiredViewAsType(source, R.id.iv_im_status_dot, "field 'ivImStatusDot'", ImageView.class);
        // toolbarOptions is assigned the found view directly, without castView, because its field
        // is a plain View.
        view = Utils.findRequiredView(source, R.id.base_toolbar_options, "field 'toolbarOptions' and method 'openOptions'");
        target.toolbarOptions = view;
        view7f09008d = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.openOptions();
            }
        });
    }

    @Override
    public void unbind() {
        MainActivity target = this.target;
        // A repeat call throws, since target is already null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tlNavigation = null;
        target.vpContainer = null;
        target.tvTitle = null;
        target.toolbar = null;
        target.ivHeader = null;
        target.ivImStatusDot = null;
        target.toolbarOptions = null;

        // Clearing the listeners stops the views from holding the activity through the anonymous
        // classes. No base unbind exists to call afterwards.
        view7f0901f7.setOnClickListener(null);
        view7f0901f7 = null;
        view7f09008d.setOnClickListener(null);
        view7f09008d = null;
    }
}
