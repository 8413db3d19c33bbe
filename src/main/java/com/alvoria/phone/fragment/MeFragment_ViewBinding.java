/*
 * Binds MeFragment's views and click handlers to the views found under a given root, and undoes
 * that on unbind. The constructor looks up six display views by id and stores them straight into
 * the fragment's fields. It then finds eight clickable rows, keeps each in a private field, and
 * attaches a listener that calls one fragment method; cl_password is the only row also stored on
 * the fragment. unbind clears the fragment fields, detaches each listener and drops the held rows,
 * and a second call throws IllegalStateException.
 */
package com.alvoria.phone.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvoria.phone.R;

public class MeFragment_ViewBinding implements Unbinder {
  /**
   * The fragment receiving the views; unbind sets it to null, which is how a repeated unbind is
   * detected.
   */
  private MeFragment target;

  /**
   * The clickable rows are held here only so unbind can remove the listeners set in the
   * constructor.
   */
  private View clPasswordView;

  private View clVersionView;

  private View clSettingsView;

  private View clMyselfInfoView;

  private View clMyTenantView;

  private View clFeedbackView;

  private View clLogoutView;

  private View clAccountView;

  public MeFragment_ViewBinding(final MeFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws, naming the quoted field, if the id is absent from source or
    // the view has another type, so the layout must contain every one of these ids.
    target.ivMeHead = Utils.findRequiredViewAsType(source, R.id.iv_me_head, "field 'ivMeHead'", ImageView.class);
    target.tvMeName = Utils.findRequiredViewAsType(source, R.id.tv_me_name, "field 'tvMeName'", TextView.class);
    target.tvMeTenant = Utils.findRequiredViewAsType(source, R.id.tv_me_tenant, "field 'tvMeTenant'", TextView.class);
    target.tvAppVersion = Utils.findRequiredViewAsType(source, R.id.tv_app_version, "field 'tvAppVersion'", TextView.class);
    target.ivEcmStatusDot = Utils.findRequiredViewAsType(source, R.id.iv_ecm_status_dot, "field 'ivEcmStatusDot'", ImageView.class);
    target.tvAccountStatus = Utils.findRequiredViewAsType(source, R.id.tv_account_status, "field 'tvAccountStatus'", TextView.class);
    // One local is reused for each clickable row: find it, remember it in its field, then attach
    // the listener.
    View view;
    view = Utils.findRequiredView(source, R.id.cl_password, "field 'clPassword' and method 'modifyPasword'");
    target.clPassword = Utils.castView(view, R.id.cl_password, "field 'clPassword'", ConstraintLayout.class);
    clPasswordView = view;
    // ButterKnife's debouncing listener ignores further clicks that arrive before the first one
    // has been handled, so a quick double tap calls modifyPasword once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.modifyPasword();
      }
    });
    view = Utils.findRequiredView(source, R.id.cl_version, "method 'gotoVersionDetail'");
    clVersionView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.gotoVersionDetail();
      }
    });
    view = Utils.findRequiredView(source, R.id.cl_settings, "method 'gotoSetttings'");
    clSettingsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.gotoSetttings();
      }
    });
    view = Utils.findRequiredView(source, R.id.cl_myself_info, "method 'gotoMyselfInfo'");
    clMyselfInfoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.gotoMyselfInfo();
      }
    });
    view = Utils.findRequiredView(source, R.id.cl_my_tenant, "method 'gotoMyTenant'");
    clMyTenantView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.gotoMyTenant();
      }
    });
    view = Utils.findRequiredView(source, R.id.cl_feedback, "method 'gotoFeedback'");
    clFeedbackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.gotoFeedback();
      }
    });
    view = Utils.findRequiredView(source, R.id.cl_logout, "method 'logout'");
    clLogoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.logout();
      }
    });
    view = Utils.findRequiredView(source, R.id.cl_account, "method 'personalAccountClick'");
    clAccountView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.personalAccountClick();
      }
    });
  }

  @Override
  public void unbind() {
    // Reading into a local and nulling the field first means a second call sees null and throws
    // before touching any view.
    MeFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivMeHead = null;
    target.tvMeName = null;
    target.tvMeTenant = null;
    target.tvAppVersion = null;
    target.ivEcmStatusDot = null;
    target.tvAccountStatus = null;
    target.clPassword = null;

    // Each listener is removed before the reference is dropped, so views that outlive this binding
    // no longer hold listeners that reference the fragment.
    clPasswordView.setOnClickListener(null);
    clPasswordView = null;
    clVersionView.setOnClickListener(null);
    clVersionView = null;
    clSettingsView.setOnClickListener(null);
    clSettingsView = null;
    clMyselfInfoView.setOnClickListener(null);
    clMyselfInfoView = null;
    clMyTenantView.setOnClickListener(null);
    clMyTenantView = null;
    clFeedbackView.setOnClickListener(null);
    clFeedbackView = null;
    clLogoutView.setOnClickListener(null);
    clLogoutView = null;
    clAccountView.setOnClickListener(null);
    clAccountView = null;
  }
}
