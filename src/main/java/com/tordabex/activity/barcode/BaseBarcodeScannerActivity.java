/*
 * Shared base for barcode scanner screens. It keeps flash, autofocus and camera choice as fields,
 * saves them across recreation and builds the options menu from them. Subclasses must assign
 * barcodeView before onResume, because onResume and onPause call its resume and pause. A menu
 * click flips a field, updates the item's title and icon and pushes the change to the camera.
 * Autofocus and camera switches go through applyCameraSettings, which restarts the preview with
 * the new settings.
 */
package com.tordabex.activity.barcode;

import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.BaseActivity;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.journeyapps.barcodescanner.camera.CameraSettings;

public abstract class BaseBarcodeScannerActivity extends BaseActivity {

    /**
     * These defaults match the fallbacks OrderProductsListPickupBarcodeScannerActivity uses when
     * it reads the saved bundle.
     */
    protected boolean flashOn = false;
    protected boolean autoFocusOn = true;
    /**
     * 0 is Camera.CameraInfo.CAMERA_FACING_BACK, so a fresh screen asks for the back camera. The
     * selector toggles it to CAMERA_FACING_FRONT, which is 1.
     */
    protected int cameraId = 0;

    protected CompoundBarcodeView barcodeView;

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // These keys must match the ones subclasses read back in onCreate.
        savedInstanceState.putBoolean("FLASH_STATE", flashOn);
        savedInstanceState.putBoolean("AUTO_FOCUS_STATE", autoFocusOn);
        savedInstanceState.putInt("CAMERA_ID", cameraId);
    }

    @Override
    public void onResume() {
        super.onResume();
        barcodeView.resume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Titles and icons come from the current fields, so a restored flashOn or autoFocusOn
        // shows the matching state.
        if (flashOn) {
            MenuItemCompat.setShowAsAction(menu.add(0, R.id.menu_flash, 0, R.string.flash_on)
                    .setIcon(R.drawable.ic_flash_on), MenuItem.SHOW_AS_ACTION_IF_ROOM);
        } else {
            MenuItemCompat.setShowAsAction(menu.add(0, R.id.menu_flash, 0, R.string.flash_off)
                    .setIcon(R.drawable.ic_flash_off), MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        if (autoFocusOn) {
            MenuItemCompat.setShowAsAction(menu.add(0, R.id.menu_auto_focus, 0, R.string.auto_focus_on)
                    .setIcon(R.drawable.ic_autofocus_on), MenuItem.SHOW_AS_ACTION_IF_ROOM);
        } else {
            MenuItemCompat.setShowAsAction(menu.add(0, R.id.menu_auto_focus, 0, R.string.auto_focus_off)
                    .setIcon(R.drawable.ic_autofocus_off), MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        // The camera switch item has a fixed title and icon. Its state is kept only in cameraId.
        MenuItemCompat.setShowAsAction(menu.add(0, R.id.menu_camera_selector, 0, R.string.select_camera)
                .setIcon(R.drawable.ic_camera_switch), MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                return true;

            case R.id.menu_flash:
                flashOn = !flashOn;
                if (flashOn) {
                    item.setTitle(R.string.flash_on).setIcon(R.drawable.ic_flash_on);
                    // Flash changes go straight to the torch without restarting the preview.
                    barcodeView.setTorchOn();
                } else {
                    item.setTitle(R.string.flash_off).setIcon(R.drawable.ic_flash_off);
                    barcodeView.setTorchOff();
                }
                return true;
            case R.id.menu_auto_focus:
                autoFocusOn = !autoFocusOn;
                if (autoFocusOn) {
                    item.setTitle(R.string.auto_focus_on).setIcon(R.drawable.ic_autofocus_on);
                } else {
                    item.setTitle(R.string.auto_focus_off).setIcon(R.drawable.ic_autofocus_off);
                }
                // Autofocus is part of CameraSettings, so it is applied through
                // applyCameraSettings rather than set on the view directly.
                CameraSettings cameraSettings = barcodeView.getBarcodeView().getCameraSettings();
                cameraSettings.setAutoFocusEnabled(autoFocusOn);
                applyCameraSettings(cameraSettings);
                return true;
            case R.id.menu_camera_selector:
                cameraSettings = barcodeView.getBarcodeView().getCameraSettings();
                // Back switches to front, and any other facing switches to back. cameraId follows
                // the new selection, so saved state keeps it.
                if (cameraSettings.getRequestedCameraId() == Camera.CameraInfo.CAMERA_FACING_BACK)
                    cameraSettings.setRequestedCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
                else
                    cameraSettings.setRequestedCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
                cameraId = cameraSettings.getRequestedCameraId();
                applyCameraSettings(cameraSettings);
                return true;
            default:
                // Any other id is passed to the framework.
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    /**
     * The settings are replaced only between barcodeView.pause(), called when isPreviewActive()
     * holds, and barcodeView.resume(). This is the same pair that onPause and onResume call.
     */
    private void applyCameraSettings(CameraSettings _cameraSettings) {
        // The view is paused only when its preview is active. resume then starts it again with the
        // replaced settings.
        if (barcodeView.getBarcodeView().isPreviewActive()) {
            barcodeView.pause();
        }
        barcodeView.getBarcodeView().setCameraSettings(_cameraSettings);
        barcodeView.resume();
    }
}
