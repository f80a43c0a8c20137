package com.tordabex.activity;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.tordabex.MainApp;
import com.tordabex.OnePaneActivity;
import com.tordabex.TwoPaneActivity;
import com.tordabex.base.detail.DetailFragment;
import com.tordabex.util.PermissionHelper;
import com.github.omadahealth.lollipin.lib.PinCompatActivity;

/**
 * Same camera flow as the other base activity, but built on PinCompatActivity. It uses request
 * code 105 and opens the pickup barcode scanner when permission is already granted.
 */
public abstract class RequestPermissionPinCompatActivity extends PinCompatActivity {

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.onPermissionResult(requestCode, grantResults, this);
    }

    public void requestCameraPermission() {
        // Check if the Camera permission is already available.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Camera permission has not been granted.

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                PermissionHelper.showBarcodeCameraPermissionFragment(this);
            } else {
                // Camera permission has not been granted yet. Request it directly.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                        105);
            }
        } else {
            PermissionHelper.openPickupBarcodeScanner((Activity) this);
        }
    }

    public void initPermissionHandler() {
        PermissionHelper.requestWriteStoragePermission( this );
    }

    /**
     * The fragment lookup depends on the pane mode. In one-pane mode it takes OnePaneActivity's current
     * fragment. In two-pane mode it finds the fragment by TwoPaneActivity's tag. The subclass must match
     * that type, and the result must be a non-null DetailFragment. The phone number is stored
     * before the call permission is requested.
     */
    public void showFragmentMessage(String phoneNumber) {
        DetailFragment fragment;
        if(!MainApp.getInstance().isTwoPane()) {
            fragment = (DetailFragment) ((OnePaneActivity) this).toggleConnectionDrawer();
        } else {
            fragment = (DetailFragment) getSupportFragmentManager().findFragmentByTag( ((TwoPaneActivity) this).toggleConnectionDrawer() );
        }
        fragment.setPhone2( phoneNumber );
        PermissionHelper.requestCallPermission( this);
    }
}
