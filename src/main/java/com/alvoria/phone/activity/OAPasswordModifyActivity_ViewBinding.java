/*
 * Binds the password-change screen's views into the fields of its activity after the base class
 * has bound its header views, and attaches two listeners. Text changes in the new-password field
 * are forwarded to `onPasswordInputChanged`, and a debounced click on the confirm button calls
 * `confirmModifyClick`. `unbind` undoes this in reverse order: it nulls the target's fields,
 * detaches both listeners, and only then lets the base class clear its own bindings.
 */
package com.alvoria.phone.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvoria.phone.R;

public class OAPasswordModifyActivity_ViewBinding extends BaseHeadActivity_ViewBinding {
  /**
   * Non-null only between construction and `unbind`, which uses it to detect a second call.
   */
  private OAPasswordModifyActivity target;

  /**
   * The views that got listeners are kept so `unbind` can detach exactly the watcher and click
   * listener added here.
   */
  private View etNewPasswordView;
  private TextWatcher etNewPasswordTextWatcher;
  private View btnConfirmModifyView;

  public OAPasswordModifyActivity_ViewBinding(OAPasswordModifyActivity target) {
    // The window's decor view is used as the root, so every required id must be present somewhere
    // in the activity's whole view tree.
    this(target, target.getWindow().getDecorView());
  }

  public OAPasswordModifyActivity_ViewBinding(final OAPasswordModifyActivity target, View source) {
    // The base binding runs first, so header views are bound before any field of this screen.
    super(target, source);

    this.target = target;

    View view;
    // `findRequiredView` throws if the id is absent, and the description string is what appears in
    // that error.
    view = Utils.findRequiredView(source, R.id.et_new_password, "field 'etNewPassword' and method 'onPasswordInputChanged'");
    target.etNewPassword = Utils.castView(view, R.id.et_new_password, "field 'etNewPassword'", EditText.class);
    etNewPasswordView = view;
    // Only `onTextChanged` does anything; the before and after hooks are empty, so the target sees
    // the text, start, before and count of each edit.
    etNewPasswordTextWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.onPasswordInputChanged(s, start, before, count);
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(etNewPasswordTextWatcher);
    // `findRequiredViewAsType` does the lookup and the `EditText` cast in one step, since this
    // field needs no listener.
    target.etConfirmPassword = Utils.findRequiredViewAsType(source, R.id.et_confirm_password, "field 'etConfirmPassword'", EditText.class);
    view = Utils.findRequiredView(source, R.id.btn_confirm_modify, "field 'btnConfirmModify' and method 'confirmModifyClick'");
    target.btnConfirmModify = Utils.castView(view, R.id.btn_confirm_modify, "field 'btnConfirmModify'", Button.class);
    btnConfirmModifyView = view;
    // The debouncing listener lets one click through and ignores repeats that arrive before it has
    // been handled, so a double tap calls `confirmModifyClick` once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.confirmModifyClick();
      }
    });
    target.tvMinPwdDesc = Utils.findRequiredViewAsType(source, R.id.tv_min_pwd_desc, "field 'tvMinPwdDesc'", TextView.class);
    target.tvMaxPwdDesc = Utils.findRequiredViewAsType(source, R.id.tv_max_pwd_desc, "field 'tvMaxPwdDesc'", TextView.class);
    target.tvPwdComplexDesc = Utils.findRequiredViewAsType(source, R.id.tv_pwd_complex_desc, "field 'tvPwdComplexDesc'", TextView.class);
    target.ivMinPwdStatus = Utils.findRequiredViewAsType(source, R.id.iv_min_pwd_status, "field 'ivMinPwdStatus'", ImageView.class);
    target.ivMaxPwdStatus = Utils.findRequiredViewAsType(source, R.id.iv_max_pwd_status, "field 'ivMaxPwdStatus'", ImageView.class);
    target.ivPwdComplexStatus = Utils.findRequiredViewAsType(source, R.id.iv_pwd_complex_status, "field 'ivPwdComplexStatus'", ImageView.class);
    target.groupPasswordRule = Utils.findRequiredViewAsType(source, R.id.group_password_rule, "field 'groupPasswordRule'", Group.class);
  }

  @Override
  public void unbind() {
    OAPasswordModifyActivity target = this.target;
    // A second `unbind` fails fast instead of touching an already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is cleared before anything else, so any later call sees null and throws.
    this.target = null;

    target.etNewPassword = null;
    target.etConfirmPassword = null;
    target.btnConfirmModify = null;
    target.tvMinPwdDesc = null;
    target.tvMaxPwdDesc = null;
    target.tvPwdComplexDesc = null;
    target.ivMinPwdStatus = null;
    target.ivMaxPwdStatus = null;
    target.ivPwdComplexStatus = null;
    target.groupPasswordRule = null;

    ((TextView) etNewPasswordView).removeTextChangedListener(etNewPasswordTextWatcher);
    etNewPasswordTextWatcher = null;
    etNewPasswordView = null;
    // Detaching the click listener drops the anonymous class's reference to the activity.
    btnConfirmModifyView.setOnClickListener(null);
    btnConfirmModifyView = null;

    // Runs last so the base class clears its header bindings after this screen's fields and
    // listeners.
    super.unbind();
  }
}
