/*
 * Connects the login fragment's views and listeners when constructed and disconnects them in
 * unbind. A TextWatcher on the username field forwards each change to onInputChanged, while the
 * login button and the forgot-password text get debounced click listeners that call loginClick and
 * showForgotPasswordView. Each view that carries a listener is also kept in a field of this class,
 * so unbind can detach it after the fragment's own view fields are set to null. unbind works once;
 * a second call throws IllegalStateException.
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

public class UserPasswordLoginFragment_ViewBinding implements Unbinder {
  private UserPasswordLoginFragment target;

  private View etUsernameView;
  private TextWatcher etUsernameTextWatcher;
  private View btnLoginView;
  private View tvForgotPasswordView;

  public UserPasswordLoginFragment_ViewBinding(final UserPasswordLoginFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the id is missing from the layout; the description string names
    // the field and method in that error message.
    view = Utils.findRequiredView(source, R.id.et_username, "field 'etUsername' and method 'onInputChanged'");
    target.etUsername = Utils.castView(view, R.id.et_username, "field 'etUsername'", EditText.class);
    etUsernameView = view;
    etUsernameTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        // Only onTextChanged forwards anything, passing the whole current text; the before and
        // after hooks do nothing.
        target.onInputChanged(p0);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(etUsernameTextWatcher);
    target.etPassword = Utils.findRequiredViewAsType(source, R.id.et_password, "field 'etPassword'", EditText.class);
    target.etEmail = Utils.findRequiredViewAsType(source, R.id.et_email, "field 'etEmail'", EditText.class);
    view = Utils.findRequiredView(source, R.id.btn_login, "field 'btnLogin' and method 'loginClick'");
    target.btnLogin = Utils.castView(view, R.id.btn_login, "field 'btnLogin'", Button.class);
    btnLoginView = view;
    // The debouncing listener drops repeat clicks that arrive too quickly, so a fast double tap
    // does not call loginClick twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.loginClick();
      }
    });
    target.btnSendEmail = Utils.findRequiredViewAsType(source, R.id.btn_send_email, "field 'btnSendEmail'", Button.class);
    view = Utils.findRequiredView(source, R.id.tv_forgot_password, "field 'tvForgotPassword' and method 'showForgotPasswordView'");
    target.tvForgotPassword = Utils.castView(view, R.id.tv_forgot_password, "field 'tvForgotPassword'", TextView.class);
    tvForgotPasswordView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showForgotPasswordView();
      }
    });
  }

  @Override
  public void unbind() {
    UserPasswordLoginFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes any later unbind call fail the null check above.
    this.target = null;

    target.etUsername = null;
    target.etPassword = null;
    target.etEmail = null;
    target.btnLogin = null;
    target.btnSendEmail = null;
    target.tvForgotPassword = null;

    ((TextView) etUsernameView).removeTextChangedListener(etUsernameTextWatcher);
    etUsernameTextWatcher = null;
    etUsernameView = null;
    btnLoginView.setOnClickListener(null);
    btnLoginView = null;
    tvForgotPasswordView.setOnClickListener(null);
    tvForgotPasswordView = null;
  }
}
