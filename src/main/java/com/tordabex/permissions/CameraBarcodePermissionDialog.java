/*
 * Asks for CAMERA permission in the barcode context, giving PermissionDialog the permission, the
 * barcode message and the QR-code title through its constructor-called setters.
 */
package com.tordabex.permissions;

import android.Manifest;

import com.VirtueMart.MobileAssistant.R;

public class CameraBarcodePermissionDialog extends PermissionDialog {
    @Override
    protected void setPermission() {
        permission = Manifest.permission.CAMERA;
    }

    @Override
    protected void setMessage() {
        messageResId = R.string.permission_camera_allow_on_barcode_message;
    }

    @Override
    protected void setTitle() {
        titleResId = R.string.permission_camera_allow_on_qr_code_title;
    }
}
