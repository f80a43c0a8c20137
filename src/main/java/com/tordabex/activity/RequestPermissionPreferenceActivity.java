/*
 * Base preference activity that puts the purchase flow behind the GET_ACCOUNTS permission.
 * requestAccountsPermission shows a rationale dialog, asks the system directly, or calls
 * purchase() when the permission is already held. Results come back through
 * onRequestPermissionsResult to PermissionHelper.
 */
package com.tordabex.activity;

import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.tordabex.permissions.GetAccountsPermissionDialog;
import com.tordabex.preferences.AppCompatPreferenceActivity;
import com.tordabex.preferences.PreferencesActivity;
import com.tordabex.util.PermissionHelper;

public abstract class RequestPermissionPreferenceActivity extends AppCompatPreferenceActivity {

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // super is not called here, so results go only to PermissionHelper.
        PermissionHelper.onPermissionResult(requestCode, grantResults, this);
    }

    /**
     * The message is used only by the rationale dialog. The granted branch casts this to
     * PreferencesActivity, so any other subclass reaching it throws ClassCastException.
     */
    public void requestAccountsPermission(String message) {
        // Check if the GET_ACCOUNTS permission is already available.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            // GET_ACCOUNTS permission has not been granted.

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.GET_ACCOUNTS)) {
                showAccountsPermissionDialog(message);
            } else {
                // GET_ACCOUNTS permission has not been granted yet. Request it directly.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.GET_ACCOUNTS},
                        104);
            }
        } else {
            ((PreferencesActivity) this).getDelegate().purchase();
        }
    }

    private void showAccountsPermissionDialog(String message) {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        GetAccountsPermissionDialog fragmentPrev = new GetAccountsPermissionDialog();
        fragmentPrev.setMessageFor( message );
        fragmentPrev.setPermission();
        fragmentPrev.setTitle();
        // Uses the same request code, 104, as the direct request above, so both paths report back
        // under one code.
        fragmentPrev.setRequestCode(104);
        // Added by tag with no container view, so the fragment takes no place in the activity's
        // layout. commit schedules the transaction rather than running it immediately.
        fragmentTransaction.add(fragmentPrev, "fragment_permission_allow_get_accounts_on_disable_ads");
        fragmentTransaction.commit();
    }
}
