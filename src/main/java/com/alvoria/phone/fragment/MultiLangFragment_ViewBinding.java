/*
 * Finds MultiLangFragment's two mark images and attaches debounced click listeners to the two
 * language rows. The rows are kept so unbind can detach those listeners. unbind also clears the
 * fields and throws if it is called again.
 */
package com.alvoria.phone.fragment;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvoria.phone.R;

public class MultiLangFragment_ViewBinding implements Unbinder {
  private MultiLangFragment target;

  private View view7f0900db;

  private View view7f0900de;

  public MultiLangFragment_ViewBinding(final MultiLangFragment target, View source) {
    this.target = target;

    View view;
    target.ivCn = Utils.findRequiredViewAsType(source, R.id.iv_cn, "field 'ivCn'", ImageView.class);
    target.ivEn = Utils.findRequiredViewAsType(source, R.id.iv_en, "field 'ivEn'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.cl_cn, "method 'selectLang'");
    view7f0900db = view;
    // One handler serves both rows, so the clicked view is passed on and selectLang tells the rows
    // apart by its id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.selectLang(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.cl_en, "method 'selectLang'");
    view7f0900de = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.selectLang(p0);
      }
    });
  }

  @Override
  public void unbind() {
    MultiLangFragment target = this.target;
    // Clearing target first is what makes a repeated unbind throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivCn = null;
    target.ivEn = null;

    view7f0900db.setOnClickListener(null);
    view7f0900db = null;
    view7f0900de.setOnClickListener(null);
    view7f0900de = null;
  }
}
