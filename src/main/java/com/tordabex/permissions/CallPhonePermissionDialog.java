/*
 * Permission dialog for CALL_PHONE; it supplies the permission and its message and title resources
 * to PermissionDialog, whose constructor calls these three setters.
 */
package com.tordabex.permissions;

import android.Manifest;

import com.VirtueMart.MobileAssistant.R;

public class CallPhonePermissionDialog extends PermissionDialog {
    @Override
    protected void setPermission() {
        permission = Manifest.permission.CALL_PHONE;
    }

    @Override
    protected void setMessage() {
        messageResId = R.string.permission_call_phone_allow_on_phone_field_message;
    }

    @Override
    protected void setTitle() {
        titleResId = R.string.permission_call_phone_allow_on_qr_code_title;
    }
}
