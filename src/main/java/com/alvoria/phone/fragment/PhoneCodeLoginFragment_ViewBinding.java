/*
 * Binds the views of PhoneCodeLoginFragment's layout to its fields and routes their events to its
 * methods. The constructor looks up each view by id, casts it and stores it on the target. It then
 * attaches a focus listener, text watchers or debounced click listeners that call back into the
 * fragment. It keeps its own references to those views and watchers so unbind can detach exactly
 * those listeners and clear the fields; a second unbind throws.
 */
package com.alvoria.phone.fragment;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvoria.phone.R;

public class PhoneCodeLoginFragment_ViewBinding implements Unbinder {
  private PhoneCodeLoginFragment target;

  /**
   * Held only so unbind can remove the listeners added in the constructor.
   */
  private View phoneView;
  private TextWatcher phoneTextWatcher;
  private View phoneCodeView;
  private TextWatcher phoneCodeTextWatcher;
  private View requestCodeView;
  private View loginView;

  public PhoneCodeLoginFragment_ViewBinding(final PhoneCodeLoginFragment target, View source) {
    this.target = target;

    // findRequiredView throws with the quoted description if the id is not found under source, so
    // a layout missing these ids fails at bind time.
    target.llPhone = Utils.findRequiredView(source, R.id.ll_phone, "field 'llPhone'");
    View view;
    view = Utils.findRequiredView(source, R.id.et_phone, "field 'etPhone', method 'onPhoneEdittextFocusChanged', and method 'onPhoneInputChanged'");
    target.etPhone = Utils.castView(view, R.id.et_phone, "field 'etPhone'", EditText.class);
    phoneView = view;
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        target.onPhoneEdittextFocusChanged(p1);
      }
    });
    // Only onTextChanged forwards, passing the current text to onPhoneInputChanged, which drives
    // the login button's enabled state.
    phoneTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onPhoneInputChanged(p0);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(phoneTextWatcher);
    view = Utils.findRequiredView(source, R.id.et_phone_code, "field 'etPhoneCode' and method 'onPhoneCodeInputChanged'");
    target.etPhoneCode = Utils.castView(view, R.id.et_phone_code, "field 'etPhoneCode'", EditText.class);
    phoneCodeView = view;
    phoneCodeTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onPhoneCodeInputChanged(p0);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(phoneCodeTextWatcher);
    view = Utils.findRequiredView(source, R.id.btn_get_phone_code, "field 'btnRequestPhoneCode' and method 'clickGetPhoneCode'");
    target.btnRequestPhoneCode = Utils.castView(view, R.id.btn_get_phone_code, "field 'btnRequestPhoneCode'", TextView.class);
    requestCodeView = view;
    // DebouncingOnClickListener drops clicks that come too soon after a previous one, which limits
    // duplicate code requests.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickGetPhoneCode();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_login, "field 'btnLogin' and method 'login'");
    target.btnLogin = Utils.castView(view, R.id.btn_login, "field 'btnLogin'", Button.class);
    loginView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.login();
      }
    });
  }

  @Override
  public void unbind() {
    PhoneCodeLoginFragment target = this.target;
    // After the first unbind target is null, so a repeat call throws instead of touching cleared
    // views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.llPhone = null;
    target.etPhone = null;
    target.etPhoneCode = null;
    target.btnRequestPhoneCode = null;
    target.btnLogin = null;

    // Listeners are detached before the references are dropped, so these views stop calling into
    // the fragment.
    phoneView.setOnFocusChangeListener(null);
    ((TextView) phoneView).removeTextChangedListener(phoneTextWatcher);
    phoneTextWatcher = null;
    phoneView = null;
    ((TextView) phoneCodeView).removeTextChangedListener(phoneCodeTextWatcher);
    phoneCodeTextWatcher = null;
    phoneCodeView = null;
    requestCodeView.setOnClickListener(null);
    requestCodeView = null;
    loginView.setOnClickListener(null);
    loginView = null;
  }
}
