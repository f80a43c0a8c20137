/*
 * Reports whether the app holds the READ_PHONE_STATE permission, checked against the context given
 * when the object is created.
 */
package com.tordabex;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

public class PhonePermissionChecker {

	private Context context;

	public PhonePermissionChecker(Context context) {
		this.context = context;
	}

	/**
	 * Returns true only when the support library reports PERMISSION_GRANTED for the given
	 * permission name.
	 */
	private boolean hasPermission(String permissionName) {
		return (ActivityCompat.checkSelfPermission(context,
				permissionName) == PackageManager.PERMISSION_GRANTED);
	}

    public boolean hasReadPhoneStatePermission() {
		return hasPermission(Manifest.permission.READ_PHONE_STATE);
	}
}
