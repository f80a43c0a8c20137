/*
 * Runs the runtime-permission flows for phone calls, external storage and the camera, and then the
 * action each permission unlocks. A request method checks the permission and proceeds straight to
 * the action if it is granted. Otherwise it shows a rationale dialog or asks the system using a
 * fixed request code. The host activity must pass the system's answer to onPermissionResult, which
 * uses that same code to choose the action. Rationale dialogs are fragments looked up by tag, so
 * at most one is added per tag.
 */
package com.tordabex.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.OnePaneActivity;
import com.tordabex.ParentActivity;
import com.tordabex.TwoPaneActivity;
import com.tordabex.activity.barcode.OrderProductsListPickupBarcodeScannerActivity;
import com.tordabex.base.detail.DetailFragment;
import com.tordabex.connection.ConnectionConfigActivity;
import com.tordabex.orders.details.OrderDetailsFragment;
import com.tordabex.orders.pickup.OrderProductsListPickupDetailFragment;
import com.tordabex.permissions.CallPhonePermissionDialog;
import com.tordabex.permissions.CameraBarcodePermissionDialog;
import com.tordabex.permissions.CameraQrPermissionDialog;
import com.tordabex.permissions.PermissionDialog;
import com.tordabex.permissions.WriteStoragePermissionDialog;
import com.tordabex.preferences.PreferencesActivity;

public class PermissionHelper {

    /**
     * Only the first entry of grantResults is read, since each request here asks for a single
     * permission; an empty array counts as a denial. Each case casts activity to the type that
     * owns that action, so the activity passed in must be of that type or the cast throws
     * ClassCastException.
     */
    public static void onPermissionResult(int requestCode, @NonNull int[] grantResults, Activity activity) {
        if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
            switch (requestCode) {
                case 100:
                    ((ConnectionConfigActivity) activity).scanQrCode();
                    break;
                case 101:
                    openBarcodeSearch(activity);
                    break;
                case 102:
                    onStorageGranted((FragmentActivity) activity);
                    break;
                case 103:
                    notifyFragmentPermissionGranted(activity);
                    break;
                case 104:
                    ((PreferencesActivity)activity).getDelegate().purchase();
                    break;
                case 105:
                    openPickupBarcodeScanner(activity);
                    break;
                case 111:
                    ((ParentActivity) activity).refreshCurrentFragment();
                    break;
            }
        } else {
            // A denial is reported to the user only for request code 100; denials for the other
            // codes end here with no feedback.
            if (100 == requestCode) {
                Toast.makeText(activity, R.string.permission_camera_denied_on_qr_code, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * There are three outcomes. If already granted, the invoice download starts at once. If the
     * user denied before (rationale true), a dialog tagged for storage is shown. Otherwise the
     * system prompt is raised with code 102, and its answer arrives through onPermissionResult.
     */
    public static void requestWriteStoragePermission(FragmentActivity activity) {
        int permissionCheck = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showStorageRationale(activity);
            } else {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        102);
            }
        } else {
            onStorageGranted(activity);
        }
    }

    /**
     * Follows the same three-way pattern for CALL_PHONE with code 103, ending in
     * notifyFragmentPermissionGranted when access is already held.
     */
    public static void requestCallPermission(FragmentActivity activity) {
        int permissionCheck = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.CALL_PHONE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.CALL_PHONE)) {
                showCallRationale(activity);
            } else {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.CALL_PHONE},
                        103);
            }
        } else {
            notifyFragmentPermissionGranted((Activity) activity);
        }
    }

    public static void showCameraPermissionFragment(FragmentActivity activity) {
        // The dialog is handed code 100, the code onPermissionResult maps to scanQrCode.
        showPermissionFragment("fragment_permission_allow_camera_on_qr_code",
                new CameraQrPermissionDialog(),
                100,
                activity);
    }

    public static void showBarcodeCameraPermissionFragment(FragmentActivity activity) {
        // The dialog is handed code 105, the code onPermissionResult maps to
        // openPickupBarcodeScanner.
        showPermissionFragment("fragment_permission_allow_camera_on_order_products_list_pickup",
                new CameraBarcodePermissionDialog(),
                105,
                activity);
    }

    /**
     * Two-pane mode expects a TwoPaneActivity. Otherwise the activity must be a OnePaneActivity.
     */
    public static void openBarcodeSearch(Activity activity) {
        // The pane mode comes from MainApp, not from the activity's class, so the two must agree
        // for the cast to succeed.
        if (MainApp.getInstance().isTwoPane()) {
            ((TwoPaneActivity) activity).selectSection(6);
        } else {
            ((OnePaneActivity) activity).showFragment("productsSearchedByBarcodeFragment", null);
        }
    }

    public static void openPickupBarcodeScanner(Activity activity) {
        FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
        // The pickup fragment must already be attached under this tag; a null result would fail at
        // the getProducts() call below.
        OrderProductsListPickupDetailFragment fragment = (OrderProductsListPickupDetailFragment) fragmentManager.findFragmentByTag("order_products_list_pickup");

        Intent intent = new Intent();
        intent.setClass(activity, OrderProductsListPickupBarcodeScannerActivity.class);
        // Passes the pickup adapter's current items to the scanner as a parcelable list. The
        // scanner's result returns to this activity under request code 1000.
        intent.putParcelableArrayListExtra("products_list", fragment.getProducts().getAdapter().getItems());
        activity.startActivityForResult(intent, 1000);
    }

    private static void onStorageGranted(FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        // The PDF download runs only when an order details fragment is attached under this tag;
        // otherwise the grant has no effect.
        OrderDetailsFragment detailFragment = (OrderDetailsFragment) fm.findFragmentByTag("OrderDetailsFragment");
        if (detailFragment != null) {
            OrderPdfManager.getInstance().download(detailFragment.getOrder().getOrderId(), activity, activity);
        }
    }

    private static void showStorageRationale(FragmentActivity activity) {
        showPermissionFragment("fragment_permission_allow_write_external_storage_on_invoice",
                new WriteStoragePermissionDialog(),
                102,
                activity);
    }

    private static void showCallRationale(FragmentActivity activity) {
        showPermissionFragment("fragment_permission_allow_call_on_phone_field",
                new CallPhonePermissionDialog(),
                103,
                activity);
    }

    private static void showPermissionFragment(String tag, PermissionDialog fragment, int requestCode, FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment prev_dialog = fm.findFragmentByTag(tag);
        FragmentTransaction ft = fm.beginTransaction();
        // If a dialog with this tag already exists, it is re-shown and the new fragment and its
        // request code are discarded, so repeated calls never stack duplicate dialogs.
        if (prev_dialog == null) {
            fragment.setRequestCode(requestCode);
            ft.add(fragment, tag);
        } else {
            ft.show(prev_dialog);
        }
        ft.commit();
    }

    /**
     * Finds the detail fragment and asks it to call the customer. In one-pane mode,
     * toggleConnectionDrawer returns the fragment itself; in two-pane mode, it returns a tag that
     * is looked up in the fragment manager. If neither finds a fragment, nothing happens.
     */
    private static void notifyFragmentPermissionGranted(Activity activity) {
        DetailFragment fragment;
        if (!MainApp.getInstance().isTwoPane()) {
            fragment = (DetailFragment) ((OnePaneActivity) activity).toggleConnectionDrawer();
        } else {
            String fragmentTag = ((TwoPaneActivity) activity).toggleConnectionDrawer();
            FragmentManager fragmentManager = ((FragmentActivity)activity).getSupportFragmentManager();
            fragment = (DetailFragment) fragmentManager.findFragmentByTag(fragmentTag);
        }
        if (fragment != null)
            fragment.callCustomer();
    }
}
