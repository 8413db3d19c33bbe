/*
 * Butter Knife view binding: the constructor looks up each required view by id and stores it in
 * the activity's fields, and unbind clears those fields again. The button's view is also kept in
 * this class, so unbind can remove its click listener.
 */
package com.alvoria.phone.activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvoria.phone.R;

/**
 * Binds the three password fields and the confirm button of PasswordModifyActivity. The header
 * views are bound by the superclass first and released last.
 */
public class PasswordModifyActivity_ViewBinding extends BaseHeadActivity_ViewBinding {
    private PasswordModifyActivity target;

    /**
     * Kept only so unbind can remove the click listener.
     */
    private View btnConfirmModifyView;

    public PasswordModifyActivity_ViewBinding(PasswordModifyActivity target) {
        // The one-argument form binds against the activity's whole window.
        this(target, target.getWindow().getDecorView());
    }

    public PasswordModifyActivity_ViewBinding(final PasswordModifyActivity target, View source) {
        super(target, source);

        this.target = target;

        View view;
        target.etOldPassword = Utils.findRequiredViewAsType(source, R.id.et_old_password, "field 'etOldPassword'", EditText.class);
        target.etNewPassword = Utils.findRequiredViewAsType(source, R.id.et_new_password, "field 'etNewPassword'", EditText.class);
        target.etConfirmPassword = Utils.findRequiredViewAsType(source, R.id.et_confirm_password, "field 'etConfirmPassword'", EditText.class);
        // The description names both the field and the method, so an error for a missing view
        // mentions both.
        view = Utils.findRequiredView(source, R.id.btn_confirm_modify, "field 'btnConfirmModify' and method 'confirmModifyClick'");
        target.btnConfirmModify = Utils.castView(view, R.id.btn_confirm_modify, "field 'btnConfirmModify'", Button.class);
        btnConfirmModifyView = view;
        // Debounced, so a double tap sends one change request.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.confirmModifyClick();
            }
        });
    }

    @Override
    public void unbind() {
        PasswordModifyActivity target = this.target;
        // Clearing target makes a second unbind throw here instead of doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.etOldPassword = null;
        target.etNewPassword = null;
        target.etConfirmPassword = null;
        target.btnConfirmModify = null;

        // Removing the listener drops its reference to the activity.
        btnConfirmModifyView.setOnClickListener(null);
        btnConfirmModifyView = null;

        super.unbind();
    }
}
