/*
 * Asks for external-storage read and write permission as soon as it is created, reports the
 * outcome through the static listener, then finishes. If both permissions are already held, it
 * reports success at once. Otherwise EasyPermissions shows the request and, once the system result
 * is passed back to it, calls the granted or denied callback below.
 */
package com.alvoria.phone.activity;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;

import com.alvoria.phone.R;
import com.alvoria.phone.utils.AppDownloadManager;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 存储权限申请Activity
 */
public class AndroidOPermissionActivity extends Activity implements EasyPermissions.PermissionCallbacks {


    /**
     * Static so the caller can set it before starting this activity; it is not cleared here, and a
     * null listener means the result is dropped but the activity still finishes.
     */
    public static AppDownloadManager.AndroidOInstallPermissionListener sListener;

    // 版本更新存储权限
    private static final int RC_STORAGE = 2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestStoragePermission();
    }


    public void requestStoragePermission() {
        String[] params = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE};
        if (!EasyPermissions.hasPermissions(this, params)) {
            // 没有申请过权限就申请
            EasyPermissions.requestPermissions(this, getString(R.string.storage_rationale),
                    RC_STORAGE, params);
        } else {
            if (sListener != null) {
                sListener.permissionSuccess();
            }
            finish();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        // Results for other request codes are ignored, leaving the activity open.
        if (requestCode == RC_STORAGE) {
            if (sListener != null) {
                sListener.permissionSuccess();
            }
            finish();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        if (requestCode == RC_STORAGE){
            if (sListener != null) {
                sListener.permissionFail();
            }
            finish();
        }
    }

}
