/*
 * Connects a PhoneCodeActivity layout to the activity's fields, and passes clicks, focus changes
 * and text edits on to its handler methods. The constructor finds each view by id under a root
 * view, which is the window's decor view by default, and stores it on the target. It also keeps
 * its own reference to every view that received a listener, so unbind can detach them later.
 * unbind clears the target's fields, removes every listener, and can run only once per binding.
 */
package com.alvoria.phone.activity;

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

public class PhoneCodeActivity_ViewBinding implements Unbinder {
  /**
   * The activity that receives the views and callbacks. unbind sets it to null, and a second
   * unbind call detects that null.
   */
  private PhoneCodeActivity target;

  private View btnGetPhoneCodeView;

  private View etPhoneView;

  /**
   * Kept because removeTextChangedListener needs the same watcher instance that was added to the
   * phone field.
   */
  private TextWatcher etPhoneTextWatcher;

  private View etPhoneCodeView;

  private TextWatcher etPhoneCodeTextWatcher;

  private View tvCountryCodeView;

  private View btnNextStepView;

  private View ivBackView;

  public PhoneCodeActivity_ViewBinding(PhoneCodeActivity target) {
    // Uses the activity's whole window, so every id is searched under the decor view.
    this(target, target.getWindow().getDecorView());
  }

  public PhoneCodeActivity_ViewBinding(final PhoneCodeActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the id is missing, and the quoted text names the field and
    // method in the error message.
    view = Utils.findRequiredView(source, R.id.btn_get_phone_code, "field 'btnRequestPhoneCode' and method 'requestPhoneCode'");
    target.btnRequestPhoneCode = Utils.castView(view, R.id.btn_get_phone_code, "field 'btnRequestPhoneCode'", TextView.class);
    btnGetPhoneCodeView = view;
    // DebouncingOnClickListener passes a click on to doClick, so a quick double tap results in one
    // requestPhoneCode call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.requestPhoneCode();
      }
    });
    view = Utils.findRequiredView(source, R.id.et_phone, "field 'etPhone', method 'onPhoneEdittextFocusChanged', and method 'onPhoneInputChanged'");
    target.etPhone = Utils.castView(view, R.id.et_phone, "field 'etPhone'", EditText.class);
    etPhoneView = view;
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        // Passes only the new focus state, which is true when the phone field gains focus.
        target.onPhoneEdittextFocusChanged(p1);
      }
    });
    etPhoneTextWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        // Runs on every edit and passes the field's whole current text.
        target.onPhoneInputChanged(p0);
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(etPhoneTextWatcher);
    view = Utils.findRequiredView(source, R.id.et_phone_code, "field 'etPhoneCode' and method 'onPhoneCodeInputChanged'");
    target.etPhoneCode = Utils.castView(view, R.id.et_phone_code, "field 'etPhoneCode'", EditText.class);
    etPhoneCodeView = view;
    // The code field gets only a text watcher and no focus listener, so unbind removes just the
    // watcher for it.
    etPhoneCodeTextWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onPhoneCodeInputChanged(p0);
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(etPhoneCodeTextWatcher);
    view = Utils.findRequiredView(source, R.id.tv_country_code, "field 'tvCountryCode' and method 'openCountryPicker'");
    target.tvCountryCode = Utils.castView(view, R.id.tv_country_code, "field 'tvCountryCode'", TextView.class);
    tvCountryCodeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openCountryPicker();
      }
    });
    // These two views get no listener, so no view reference is kept for them and unbind only
    // clears the target's fields.
    target.tvMeetingTitle = Utils.findRequiredViewAsType(source, R.id.tv_meeting_title, "field 'tvMeetingTitle'", TextView.class);
    target.llPhone = Utils.findRequiredView(source, R.id.ll_phone, "field 'llPhone'");
    view = Utils.findRequiredView(source, R.id.btn_next_step, "field 'btnNextStep' and method 'checkPhoneCode'");
    target.btnNextStep = Utils.castView(view, R.id.btn_next_step, "field 'btnNextStep'", Button.class);
    btnNextStepView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.checkPhoneCode();
      }
    });
    // The back icon is bound only for its click; the activity has no field for it.
    view = Utils.findRequiredView(source, R.id.iv_back, "method 'onBack'");
    ivBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBack();
      }
    });
  }

  @Override
  public void unbind() {
    PhoneCodeActivity target = this.target;
    // A second unbind fails here because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnRequestPhoneCode = null;
    target.etPhone = null;
    target.etPhoneCode = null;
    target.tvCountryCode = null;
    target.tvMeetingTitle = null;
    target.llPhone = null;
    target.btnNextStep = null;

    btnGetPhoneCodeView.setOnClickListener(null);
    btnGetPhoneCodeView = null;
    // Listeners are detached through the views kept here, because the target's fields were already
    // set to null above.
    etPhoneView.setOnFocusChangeListener(null);
    ((TextView) etPhoneView).removeTextChangedListener(etPhoneTextWatcher);
    etPhoneTextWatcher = null;
    etPhoneView = null;
    ((TextView) etPhoneCodeView).removeTextChangedListener(etPhoneCodeTextWatcher);
    etPhoneCodeTextWatcher = null;
    etPhoneCodeView = null;
    tvCountryCodeView.setOnClickListener(null);
    tvCountryCodeView = null;
    btnNextStepView.setOnClickListener(null);
    btnNextStepView = null;
    ivBackView.setOnClickListener(null);
    ivBackView = null;
  }
}
