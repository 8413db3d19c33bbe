/*
 * Scans a QR or Code 39 barcode with the camera and returns the decoded text to the activity that
 * started this screen. initData checks for camera permission, and initZxing configures and starts
 * continuous decoding only once that permission is held. The first barcode read ends the screen. A
 * scan always returns RESULT_OK, with the text under "SCAN_RESULT" when it is non-empty. A denied
 * permission or the cancel button returns result code -2 instead.
 */
package com.alvoria.phone.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.alvoria.phone.R;
import com.alvoria.phone.utils.ToastUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import java.util.Arrays;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class ScannerJoinActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * Request code for the camera permission; the permission callbacks act only on this code and
     * ignore any other.
     */
    private static final int RC_CAMERA = 0;


    @BindView(R.id.barcode_scanner)
    DecoratedBarcodeView barcodeView;

    @BindView(R.id.tv_camera_scanner_cancel)
    TextView tvCameraScannerCancel;

    /**
     * Set in initZxing, so it exists only after camera permission has been granted.
     */
    private BeepManager beepManager;

    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            beepManager.playBeepSoundAndVibrate();
            // An empty decode still counts as success: the caller gets RESULT_OK but no data
            // Intent at all.
            if (TextUtils.isEmpty(result.getText())) {
                setResult(Activity.RESULT_OK);
            } else {
                Intent data = new Intent();
                data.putExtra("SCAN_RESULT", result.getText());
                setResult(Activity.RESULT_OK, data);
            }
            // Finishing here stops scanning after the first barcode, even though decoding was
            // started in continuous mode.
            finish();
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {

        }
    };

    private void initZxing() {
        // Only these two formats are decoded; the decoder factory ignores other barcode types in
        // view.
        List<BarcodeFormat> barcodeFormats = Arrays.asList(BarcodeFormat.QR_CODE, BarcodeFormat.CODE_39);
        barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(barcodeFormats));
        // Scanner options are read from the launching Intent, after the format-limited decoder
        // factory is in place and before decoding starts.
        barcodeView.initializeFromIntent(getIntent());
        barcodeView.decodeContinuous(callback);
        beepManager = new BeepManager(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }


    public void pause(View view) {
        barcodeView.pause();
    }

    public void resume(View view) {
        barcodeView.resume();
    }

    /**
     * Unlike the continuous mode set in initZxing, decodeSingle delivers one result to the same
     * callback.
     */
    public void triggerScan(View view) {
        barcodeView.decodeSingle(callback);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets the key first; only keys it does not consume go to the default
        // handling.
        return (barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event));
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_scanner_join;
    }

    @Override
    public void initView() {
        // On API 30 and above the bar library's full-screen mode is used; older versions only hide
        // the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            //适配R新特性
            ImmersionBar.with(this)
                    .fullScreen(true)
                    .init();
        } else {
            ImmersionBar.with(this)
                    .hideBar(BarHide.FLAG_HIDE_STATUS_BAR)
                    .init();
        }
    }

    @Override
    public void initData() {
        requestCameraPermission();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the system result to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    private void requestCameraPermission() {
        String[] needPermissions = {Manifest.permission.CAMERA};
        // If the camera is already allowed the scanner starts at once; otherwise it starts later
        // from onPermissionsGranted.
        if (EasyPermissions.hasPermissions(this, needPermissions)) {
            initZxing();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.camera_rationale), RC_CAMERA, needPermissions);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        switch (requestCode) {
            case RC_CAMERA:
                initZxing();
                break;
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        switch (requestCode) {
            case RC_CAMERA:
                ToastUtil.toast(this, getString(R.string.camera_permission_denied));
                // -2 is this screen's own code for "no scan", the same code the cancel button
                // sets.
                setResult(-2);
                finish();
                break;
        }
    }

    @OnClick(R.id.tv_camera_scanner_cancel)
    public void cancel() {
        setResult(-2);
        finish();
    }
}
