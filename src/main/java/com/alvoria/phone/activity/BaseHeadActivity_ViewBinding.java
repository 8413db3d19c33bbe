/*
 * ButterKnife binder that finds the five header views by id under the given root, assigns them
 * into BaseHeadActivity's fields, and nulls them again on unbind.
 */
package com.alvoria.phone.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alvoria.phone.R;

public class BaseHeadActivity_ViewBinding implements Unbinder {
  private BaseHeadActivity target;

  public BaseHeadActivity_ViewBinding(BaseHeadActivity target) {
    // When no root is given, the window's decor view is used, which contains the whole inflated
    // hierarchy.
    this(target, target.getWindow().getDecorView());
  }

  public BaseHeadActivity_ViewBinding(BaseHeadActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when the id is missing or the view has the wrong type.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.base_tool_bar, "field 'toolbar'", ConstraintLayout.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.base_toolbar_title, "field 'tvTitle'", TextView.class);
    target.tvTitleRight = Utils.findRequiredViewAsType(source, R.id.base_nav_right, "field 'tvTitleRight'", TextView.class);
    target.tvTitleBack = Utils.findRequiredViewAsType(source, R.id.base_nav_back, "field 'tvTitleBack'", ImageView.class);
    target.splitLine = Utils.findRequiredView(source, R.id.view_split_line, "field 'splitLine'");
  }

  @Override
  public void unbind() {
    BaseHeadActivity target = this.target;
    // A second unbind throws; BaseActivity.onDestroy calls unbind once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.tvTitle = null;
    target.tvTitleRight = null;
    target.tvTitleBack = null;
    target.splitLine = null;
  }
}
