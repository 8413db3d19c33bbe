/*
 * Connects a ServerSettingFragment to its layout. The constructor finds the domain field, the port
 * field and the update button in the given root view and stores them on the fragment. It routes
 * clicks, focus changes and text edits on the domain field, and clicks on the button, to fragment
 * methods. unbind reverses all of this and may run only once per instance.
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

public class ServerSettingFragment_ViewBinding implements Unbinder {
  /**
   * Held only until unbind. Null afterwards means the bindings are cleared.
   */
  private ServerSettingFragment target;

  private View etServerDomainView;

  /**
   * Kept so unbind can detach this same watcher instance, because removeTextChangedListener needs
   * the exact object that was added.
   */
  private TextWatcher etServerDomainTextWatcher;

  private View btnUpdateServerView;

  public ServerSettingFragment_ViewBinding(final ServerSettingFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.et_server_domain, "field 'etServerDomain', method 'onEdittextClick', method 'onEdittextFouced', and method 'onInputChanged'");
    target.etServerDomain = Utils.castView(view, R.id.et_server_domain, "field 'etServerDomain'", EditText.class);
    etServerDomainView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onEdittextClick();
      }
    });
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        target.onEdittextFouced(p0,p1);
      }
    });
    // Only onTextChanged forwards to the fragment, and it passes only the current text. The before
    // and after callbacks are empty, so the fragment never sees which span was edited.
    etServerDomainTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onInputChanged(p0);
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(etServerDomainTextWatcher);
    // The port field has no listeners, so it needs no saved view reference for unbind.
    target.etServerPort = Utils.findRequiredViewAsType(source, R.id.et_server_port, "field 'etServerPort'", EditText.class);
    view = Utils.findRequiredView(source, R.id.btn_update_server, "field 'btnUpdateServer' and method 'updateServer'");
    target.btnUpdateServer = Utils.castView(view, R.id.btn_update_server, "field 'btnUpdateServer'", Button.class);
    btnUpdateServerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.updateServer();
      }
    });
  }

  @Override
  public void unbind() {
    ServerSettingFragment target = this.target;
    // A second call throws instead of doing nothing, because the views and fields below would
    // already be null and the listener removal would fail.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etServerDomain = null;
    target.etServerPort = null;
    target.btnUpdateServer = null;

    // Listeners are removed before the references are dropped, so the views stop calling into a
    // fragment whose fields are now null.
    etServerDomainView.setOnClickListener(null);
    etServerDomainView.setOnFocusChangeListener(null);
    ((TextView) etServerDomainView).removeTextChangedListener(etServerDomainTextWatcher);
    etServerDomainTextWatcher = null;
    etServerDomainView = null;
    btnUpdateServerView.setOnClickListener(null);
    btnUpdateServerView = null;
  }
}
