/*
 * Base for dialogs that explain and request one runtime permission. The constructor calls the
 * three abstract setters, so each subclass fills permission, messageResId and titleResId before
 * the dialog is built. Agreeing passes the permission and requestCode to
 * ActivityCompat.requestPermissions on the host activity; disagreeing just closes the dialog.
 */
package com.tordabex.permissions;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.VirtueMart.MobileAssistant.R;

public abstract class PermissionDialog extends DialogFragment {
    protected String permission;
    protected int messageResId;
    protected int titleResId;

    private int requestCode;

    // Subclasses fill in the permission, message and title
    public PermissionDialog() {
        // Because the no-argument constructor makes these calls, the three fields are set again
        // whenever the fragment is instantiated, including when the system recreates it.
        setPermission();
        setMessage();
        setTitle();
    }

    protected abstract void setPermission();

    protected abstract void setMessage();

    protected abstract void setTitle();

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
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

    /**
     * Must be set before the dialog is shown; the value is passed unchanged to requestPermissions.
     */
    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }
}
