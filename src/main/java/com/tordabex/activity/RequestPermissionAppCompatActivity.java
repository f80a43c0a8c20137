/*
 * Base activity that asks for camera permission before scanning a QR code, and passes every
 * permission result to PermissionHelper.
 */
package com.tordabex.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.tordabex.BaseActivity;
import com.tordabex.connection.ConnectionConfigActivity;
import com.tordabex.util.PermissionHelper;

public abstract class RequestPermissionAppCompatActivity extends BaseActivity {

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The superclass sees the result first. PermissionHelper then acts on the request code and
        // grant results.
        PermissionHelper.onPermissionResult(requestCode, grantResults, this);
    }

    /**
     * There are three outcomes: show PermissionHelper's rationale fragment, ask the system with
     * request code 100, or start scanning at once when permission is already granted. That last
     * branch casts this to ConnectionConfigActivity, so any other subclass reaching it throws
     * ClassCastException.
     */
    protected void requestCameraPermission() {
        // Check if the Camera permission is already available.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Camera permission has not been granted.

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                PermissionHelper.showCameraPermissionFragment(this);
            } else {
                // Camera permission has not been granted yet. Request it directly.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                        100);
            }
        } else {
            ((ConnectionConfigActivity) this).scanQrCode();
        }
    }
}
