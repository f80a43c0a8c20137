package com.tordabex.permissions;

import android.Manifest;

import com.VirtueMart.MobileAssistant.R;

/**
 * Permission dialog for WRITE_EXTERNAL_STORAGE, shown with the invoice message.
 */
public class WriteStoragePermissionDialog extends PermissionDialog {
    @Override
    protected void setPermission() {
        permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    }

    @Override
    protected void setMessage() {
        messageResId = R.string.permission_write_external_storage_on_invoice_message;
    }

    @Override
    protected void setTitle() {
        titleResId = R.string.permission_write_external_storage_title;
    }
}
