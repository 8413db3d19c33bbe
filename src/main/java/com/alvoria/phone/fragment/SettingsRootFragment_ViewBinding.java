/*
 * Ties SettingsRootFragment's fields and handler methods to views in the inflated layout by id.
 * The constructor finds each required view, casts it into its field, and installs listeners that
 * forward to the fragment: checked-change listeners on the two switches and debounced click
 * listeners on the rows. It keeps each view that got a listener so unbind can detach the listeners
 * and null the fields; a second unbind throws.
 */
package com.alvoria.phone.fragment;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvoria.phone.R;

public class SettingsRootFragment_ViewBinding implements Unbinder {
    private SettingsRootFragment target;

    /**
     * These references exist only so unbind can remove the listeners set on these views.
     */
    private View scDebugView;
    private View scUsernameWatermarkView;
    private View clVersionView;
    private View clMultiLangView;
    private View clServerView;
    private View clLogView;

    public SettingsRootFragment_ViewBinding(final SettingsRootFragment target, View source) {
        this.target = target;

        // A missing id, or a view of another type, makes the Butterknife lookup fail with the
        // quoted description in its message.
        target.langSelected = Utils.findRequiredViewAsType(source, R.id.tv_lang_selected, "field 'langSelected'", TextView.class);
        target.tvIsp = Utils.findRequiredViewAsType(source, R.id.tv_isp, "field 'tvIsp'", TextView.class);

        // The description names both the field and the handler, so a lookup error points at
        // whichever member needs the view.
        View sc_debug = Utils.findRequiredView(source, R.id.sc_debug, "field 'scDebug' and method 'openWriteLog2File'");
        target.scDebug = Utils.castView(sc_debug, R.id.sc_debug, "field 'scDebug'", SwitchCompat.class);
        // The checked-change listener forwards every change, including ones made by setChecked.
        // openWriteLog2File filters those with isPressed; enableUsernameWatermark does not.
        scDebugView = sc_debug;
        ((CompoundButton) sc_debug).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton p0, boolean p1) {
                target.openWriteLog2File(p0, p1);
            }
        });

        View sc_username_watermark = Utils.findRequiredView(source, R.id.sc_username_watermark, "field 'scUsernameWatermark' and method 'enableUsernameWatermark'");
        target.scUsernameWatermark = Utils.castView(sc_username_watermark, R.id.sc_username_watermark, "field 'scUsernameWatermark'", SwitchCompat.class);
        scUsernameWatermarkView = sc_username_watermark;
        ((CompoundButton) sc_username_watermark).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton p0, boolean p1) {
                target.enableUsernameWatermark(p0, p1);
            }
        });

        target.tvAppVersion = Utils.findRequiredViewAsType(source, R.id.tv_app_version, "field 'tvAppVersion'", TextView.class);

        View cl_version = Utils.findRequiredView(source, R.id.cl_version, "field 'clVersion' and method 'openVersionInfo'");
        target.clVersion = Utils.castView(cl_version, R.id.cl_version, "field 'clVersion'", ConstraintLayout.class);
        // DebouncingOnClickListener drops a repeat click that comes before the first one has been
        // handled, so a double tap opens VersionInfoActivity only once.
        clVersionView = cl_version;
        ((View) cl_version).setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.openVersionInfo();
            }
        });

        // This row has a handler but no field, so only its view is looked up and kept for unbind.
        this.clMultiLangView = Utils.findRequiredView(source, R.id.cl_multi_lang, "method 'openMultiLangSetting'");
        clMultiLangView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.openMultiLangSetting();
            }
        });

        this.clServerView = Utils.findRequiredView(source, R.id.cl_server, "method 'openServerSetting'");
        clServerView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.openServerSetting();
            }
        });

        this.clLogView = Utils.findRequiredView(source, R.id.cl_log, "method 'onLogUploadClick'");
        clLogView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onLogUploadClick();
            }
        });

    }

    @Override
    public void unbind() {
        SettingsRootFragment target = this.target;
        // A second unbind fails fast rather than nulling the fields again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.langSelected = null;
        target.tvIsp = null;
        target.scDebug = null;
        target.scUsernameWatermark = null;
        target.tvAppVersion = null;
        target.clVersion = null;

        ((CompoundButton) scDebugView).setOnCheckedChangeListener(null);
        scDebugView = null;

        ((CompoundButton) scUsernameWatermarkView).setOnCheckedChangeListener(null);
        scUsernameWatermarkView = null;

        // Click listeners are cleared so the views no longer hold the fragment after unbind.
        clVersionView.setOnClickListener(null);
        clVersionView = null;

        clMultiLangView.setOnClickListener(null);
        clMultiLangView = null;

        clServerView.setOnClickListener(null);
        clServerView = null;

        clLogView.setOnClickListener(null);
        clLogView = null;

    }
}
