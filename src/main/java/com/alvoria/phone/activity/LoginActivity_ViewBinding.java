/*
 * Wires a LoginActivity's login-option views, tab strip and pager, plus its join, settings and
 * scan views, to the activity's handler methods. It implements Unbinder directly, so there is no
 * base binding to create or release. Each clickable view is kept in a private field here so unbind
 * can remove its listener, and it is also stored on the activity where it has a field there. Views
 * are paired with handlers: the icon and the label of each login option both call the same open
 * method.
 */
package com.alvoria.phone.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.viewpager2.widget.ViewPager2;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvoria.phone.R;
import com.google.android.material.tabs.TabLayout;

public class LoginActivity_ViewBinding implements Unbinder {
    /**
     * Set by the constructor and cleared by unbind; null means the bindings are already gone.
     */
    private LoginActivity target;

    private View view7f090241;
    private View view7f090562;
    private View view7f090234;
    private View view7f090503;
    private View view7f090225;
    private View view7f0904da;
    private View view7f0900ac;
    private View view7f090231;
    private View view7f09022c;

    /**
     * Uses the window's decor view as the lookup root, so setContentView must have run before
     * this.
     */
    public LoginActivity_ViewBinding(LoginActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public LoginActivity_ViewBinding(final LoginActivity target, View source) {
        this.target = target;

        View view;
        // The debouncing listener ignores clicks that come too soon after the last one, so a quick
        // double tap starts this login once.
        view = Utils.findRequiredView(source, R.id.iv_weixin_login, "field 'ivWeixinLogin' and method 'openWeixinLogin'");
        target.ivWeixinLogin = Utils.castView(view, R.id.iv_weixin_login, "field 'ivWeixinLogin'", ImageView.class);
        view7f090241 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.openWeixinLogin();
            }
        });
        // The label calls openWeixinLogin as well, so tapping either the icon or its text starts
        // the same flow.
        view = Utils.findRequiredView(source, R.id.tv_weixin_login, "field 'tvWeixinLogin' and method 'openWeixinLogin'");
        target.tvWeixinLogin = Utils.castView(view, R.id.tv_weixin_login, "field 'tvWeixinLogin'", TextView.class);
        view7f090562 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.openWeixinLogin();
            }
        });
        // The same icon-and-label pairing, both calling openSSOLogin.
        view = Utils.findRequiredView(source, R.id.iv_sso_login, "field 'ivSSOLogin' and method 'openSSOLogin'");
        target.ivSSOLogin = Utils.castView(view, R.id.iv_sso_login, "field 'ivSSOLogin'", ImageView.class);
        view7f090234 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.openSSOLogin();
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_sso_login, "field 'tvSSOLogin' and method 'openSSOLogin'");
        target.tvSSOLogin = Utils.castView(view, R.id.tv_sso_login, "field 'tvSSOLogin'", TextView.class);
        view7f090503 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.openSSOLogin();
            }
        });
        // The same pairing again, both calling openQyWeixinLogin.
        view = Utils.findRequiredView(source, R.id.iv_qyweixin_login, "field 'ivQywxLogin' and method 'openQyWeixinLogin'");
        target.ivQywxLogin = Utils.castView(view, R.id.iv_qyweixin_login, "field 'ivQywxLogin'", ImageView.class);
        view7f090225 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.openQyWeixinLogin();
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_qyweixin_login, "field 'tvQywxLogin' and method 'openQyWeixinLogin'");
        target.tvQywxLogin = Utils.castView(view, R.id.tv_qyweixin_login, "field 'tvQywxLogin'", TextView.class);
        view7f0904da = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.openQyWeixinLogin();
            }
        });
        // These three views are only stored on the activity; they get no listeners, so this class
        // keeps no private field for them.
        target.loginTypeTitle = Utils.findRequiredViewAsType(source, R.id.login_type_title, "field 'loginTypeTitle'", Group.class);
        target.vpLogin = Utils.findRequiredViewAsType(source, R.id.vp_login, "field 'vpLogin'", ViewPager2.class);
        target.loginTypeTab = Utils.findRequiredViewAsType(source, R.id.tab_login_type, "field 'loginTypeTab'", TabLayout.class);
        // The description names only a method: the activity has no field for this view, and the
        // private field here is its only reference, kept for unbind.
        view = Utils.findRequiredView(source, R.id.btn_join_meeting, "method 'openJoinMeeting'");
        view7f0900ac = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.openJoinMeeting();
            }
        });
        view = Utils.findRequiredView(source, R.id.iv_settings, "method 'openSettings'");
        view7f090231 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.openSettings();
            }
        });
        view = Utils.findRequiredView(source, R.id.iv_scan, "method 'openScanner'");
        view7f09022c = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.openScanner();
            }
        });
    }

    @Override
    public void unbind() {
        LoginActivity target = this.target;
        // Rejects a second unbind, because target was nulled on the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.ivWeixinLogin = null;
        target.tvWeixinLogin = null;
        target.ivSSOLogin = null;
        target.tvSSOLogin = null;
        target.ivQywxLogin = null;
        target.tvQywxLogin = null;
        target.loginTypeTitle = null;
        target.vpLogin = null;
        target.loginTypeTab = null;

        // Removing each listener releases the anonymous class that captured the activity. No
        // super.unbind follows because this class has no base binding.
        view7f090241.setOnClickListener(null);
        view7f090241 = null;
        view7f090562.setOnClickListener(null);
        view7f090562 = null;
        view7f090234.setOnClickListener(null);
        view7f090234 = null;
        view7f090503.setOnClickListener(null);
        view7f090503 = null;
        view7f090225.setOnClickListener(null);
        view7f090225 = null;
        view7f0904da.setOnClickListener(null);
        view7f0904da = null;
        view7f0900ac.setOnClickListener(null);
        view7f0900ac = null;
        view7f090231.setOnClickListener(null);
        view7f090231 = null;
        view7f09022c.setOnClickListener(null);
        view7f09022c = null;
    }
}
