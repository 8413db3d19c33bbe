/*
 * Binds PreRegisterActivity's title view and question container, and sends the join and back
 * clicks to joinLive and onBack. Views that have a click listener are kept here so unbind can
 * detach them. unbind clears the target's fields and throws if it is called a second time.
 */
package com.alvoria.phone.activity;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvoria.phone.R;

public class PreRegisterActivity_ViewBinding implements Unbinder {
  private PreRegisterActivity target;

  private View btnJoinLiveView;

  private View ivBackView;

  /**
   * Searches the activity's decor view for every id.
   */
  public PreRegisterActivity_ViewBinding(PreRegisterActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public PreRegisterActivity_ViewBinding(final PreRegisterActivity target, View source) {
    this.target = target;

    View view;
    // These two fields need no listener, so only the target holds them.
    target.tvLiveName = Utils.findRequiredViewAsType(source, R.id.tv_live_name, "field 'tvLiveName'", TextView.class);
    target.llItems = Utils.findRequiredViewAsType(source, R.id.ll_items, "field 'llItems'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.btn_join_live, "method 'joinLive'");
    btnJoinLiveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.joinLive();
      }
    });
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
    PreRegisterActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Setting target to null makes any later unbind call throw.
    this.target = null;

    target.tvLiveName = null;
    target.llItems = null;

    btnJoinLiveView.setOnClickListener(null);
    btnJoinLiveView = null;
    ivBackView.setOnClickListener(null);
    ivBackView = null;
  }
}
