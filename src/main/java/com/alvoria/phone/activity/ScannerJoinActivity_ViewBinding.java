/*
 * Connects ScannerJoinActivity's fields to views in its layout and routes taps on the cancel text
 * to its cancel method; unbind undoes all of it.
 */
package com.alvoria.phone.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvoria.phone.R;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public class ScannerJoinActivity_ViewBinding implements Unbinder {
  private ScannerJoinActivity target;

  private View cancelView;

  public ScannerJoinActivity_ViewBinding(ScannerJoinActivity target) {
    // Views are looked up from the window's decor view, so the activity's content view must
    // already be set.
    this(target, target.getWindow().getDecorView());
  }

  public ScannerJoinActivity_ViewBinding(final ScannerJoinActivity target, View source) {
    this.target = target;

    target.barcodeView = Utils.findRequiredViewAsType(source, R.id.barcode_scanner, "field 'barcodeView'", DecoratedBarcodeView.class);
    View view;
    // One lookup serves both the text field and the click handler; if the view is missing, Butter
    // Knife throws.
    view = Utils.findRequiredView(source, R.id.tv_camera_scanner_cancel, "field 'tvCameraScannerCancel' and method 'cancel'");
    target.tvCameraScannerCancel = Utils.castView(view, R.id.tv_camera_scanner_cancel, "field 'tvCameraScannerCancel'", TextView.class);
    cancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cancel();
      }
    });
  }

  @Override
  public void unbind() {
    ScannerJoinActivity target = this.target;
    // A second unbind throws, because the target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.barcodeView = null;
    target.tvCameraScannerCancel = null;

    // Removing the listener stops later clicks from reaching an activity whose fields are now
    // null.
    cancelView.setOnClickListener(null);
    cancelView = null;
  }
}
