/*
 * Explains and then requests GET_ACCOUNTS permission, built on the framework DialogFragment rather
 * than the support one. Unlike the PermissionDialog subclasses, it sets nothing in its
 * constructor: the caller fills the fields through the public setters before showing it. The
 * fields are written to the saved instance state and read back, so they survive recreation.
 * Agreeing requests the permission from the host activity under the given request code;
 * disagreeing only closes the dialog.
 */
package com.tordabex.permissions;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.in_app_billing.BillingHelper;

public class GetAccountsPermissionDialog extends DialogFragment {
    protected String permission;
    protected int titleResId;
    protected int messageResId;

    private int requestCode;

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // On recreation all four values come back from the bundle written by onSaveInstanceState;
        // on first creation they are whatever the setters left.
        if (savedInstanceState != null) {
            permission = savedInstanceState.getString("permission");
            titleResId = savedInstanceState.getInt("titleResId");
            messageResId = savedInstanceState.getInt("messageResId");
            requestCode = savedInstanceState.getInt("requestCode");
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(titleResId)
                .setMessage(messageResId)
                .setPositiveButton(R.string.button_agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(
                                getActivity(),
                                new String[] { permission },
                                requestCode
                        );
                    }
                })
                .setNegativeButton(R.string.button_disagree, null)
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("permission", permission);
        outState.putInt("titleResId", titleResId);
        outState.putInt("messageResId", messageResId);
        outState.putInt("requestCode", requestCode);
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public void setPermission() {
        permission = Manifest.permission.GET_ACCOUNTS;
    }

    /**
     * Product-edit SKUs, main or alternative, get the product-edit message; any other code gets
     * the disable-ads message. productCode must not be null.
     */
    public void setMessageFor(String productCode) {
        if (productCode.equals(BillingHelper.getProductEditSku()) || productCode.equals(BillingHelper.getProductEditAltSku())) {
            messageResId = R.string.permission_get_accounts_on_product_edit_message;
        } else {
            messageResId = R.string.permission_get_accounts_on_disable_ads_message;
        }
    }

    public void setTitle() {
        titleResId = R.string.permission_get_accounts_on_disable_ads_title;
    }
}
