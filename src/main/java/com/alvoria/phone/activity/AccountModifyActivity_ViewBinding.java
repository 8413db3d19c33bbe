package com.alvoria.phone.activity;

import android.view.View;
import android.widget.EditText;

import butterknife.internal.Utils;

import com.alvoria.phone.R;

/**
 * Binds the two contact fields of AccountModifyActivity. The save action is the header's right
 * text, which BaseHeadActivity wires itself, so no click is bound here.
 */
public class AccountModifyActivity_ViewBinding extends BaseHeadActivity_ViewBinding {
    private AccountModifyActivity target;

    public AccountModifyActivity_ViewBinding(AccountModifyActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public AccountModifyActivity_ViewBinding(AccountModifyActivity target, View source) {
        super(target, source);

        this.target = target;

        target.etTel = Utils.findRequiredViewAsType(source, R.id.et_tel, "field 'etTel'", EditText.class);
        target.etMail = Utils.findRequiredViewAsType(source, R.id.et_email, "field 'etMail'", EditText.class);
    }

    @Override
    public void unbind() {
        AccountModifyActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.etTel = null;
        target.etMail = null;

        super.unbind();
    }
}
