/*
 * Checks the in-app products screen against a test billing service, for a maintainer changing how
 * products are shown or bought. Each test connects, starts the app and opens the settings screen
 * straight on the products fragment, then reads the product rows and taps them. The unpaid test
 * follows a tap through the accounts permission, its explanation dialog and the refusal or grant,
 * up to the store's answer. The paid test marks products owned before the app starts, so the app's
 * start reads them. Owned products set on BillingService stay set across tests until the @After
 * method clears them.
 */
package com.tordabex.preferences;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;
import com.android.vending.billing.BillingService;
import com.tordabex.MainApp;
import com.tordabex.OnePaneActivity;
import com.tordabex.StoreTestCase;
import com.tordabex.in_app_billing.BillingHelper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The in-app products screen, unpaid and with paid products, and the accounts permission. */
public class InAppProductsTest extends StoreTestCase {

    @After
    public void unpaid() {
        // Without this, products owned in one test would still be owned when the next test's app
        // starts and reads its purchases.
        BillingService.clearOwnedProducts();
    }

    /** The app started on a connection, and its settings screen showing the in-app products fragment (no header lists it). */
    private static PreferencesActivity openProducts() throws InterruptedException {
        connect();
        OnePaneActivity app = startApp();
        app.findViewById(R.id.preference_menu_item).performClick();
        // The intent is the one the drawer's settings item started; EXTRA_SHOW_FRAGMENT makes the
        // PreferenceActivity open on that fragment instead of its header list.
        Intent settings = shadowOf(app).getNextStartedActivity()
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, InAppProductsFragment.class.getName());
        PreferencesActivity screen = Robolectric.buildActivity(PreferencesActivity.class, settings).setup().get();
        // Callers read the list's rows as soon as this returns, so the screen is settled first.
        settle(200);
        return screen;
    }

    private static String text(ListView list, int row, int id) {
        // getChildAt indexes the rows that are laid out, not adapter positions; a row that is not
        // laid out gives null and this throws.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void productsAreUnpaidAndAPurchaseEndsAsCancelled() throws Exception {
        PreferencesActivity screen = openProducts();
        assertFalse(MainApp.getInstance().isBillingEnabled());
        assertTrue(new PreferenceController(screen).getBoolean("show_ads"));
        ListView list = screen.getDelegate().getView().findViewById(android.R.id.list);
        assertEquals(3, list.getCount());
        assertEquals("Disable ads", text(list, 0, R.id.product_name));
        assertEquals("$1.99", text(list, 0, R.id.product_price));
        assertEquals("Product editing", text(list, 1, R.id.product_name));

        // A tap asks for the accounts first, after an earlier refusal with the dialog that says what for
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS, true);
        list.performItemClick(list.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The explanation is found through the platform fragment manager under the tag the screen
        // gives it; the support AlertDialog inside it carries the message.
        DialogFragment dialog = (DialogFragment) screen.getFragmentManager().findFragmentByTag("fragment_permission_allow_get_accounts_on_disable_ads");
        android.support.v7.app.AlertDialog shown = (android.support.v7.app.AlertDialog) dialog.getDialog();
        assertEquals(screen.getString(R.string.permission_get_accounts_on_product_edit_message),
                ((TextView) shown.findViewById(android.R.id.message)).getText().toString());
        // Nothing is requested while the explanation shows; the request comes only from its
        // positive button.
        assertNull(shadowOf(screen).getLastRequestedPermission());
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // This request code is handed back unchanged in both results below, so the screen takes
        // them as answers to this request.
        assertEquals(104, asked.requestCode);
        assertEquals(Manifest.permission.GET_ACCOUNTS, asked.requestedPermissions[0]);

        // Refused, nothing is bought; allowed, the purchase goes to the store, which takes no payment here
        screen.onRequestPermissionsResult(104, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        settle(100);
        // A refusal ends the tap quietly, with no toast and no purchase.
        assertNull(ShadowToast.getTextOfLatestToast());
        // The grant is made in the shadow too, so a check of the permission agrees with the
        // granted result reported next.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        screen.onRequestPermissionsResult(104, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        settle(100);
        // The test store takes no payment, so the purchase comes back cancelled, product editing
        // stays locked and the row still shows a price.
        assertEquals(screen.getString(R.string.in_app_purchase_cancelled), ShadowToast.getTextOfLatestToast());
        assertFalse(BillingHelper.hasProductEdit());
        assertEquals("$9.99", text(list, 1, R.id.product_price));
    }

    @Test
    public void ownedProductsShowAsOwnedAndTurnOffAdsAndUnlockProductEdit() throws Exception {
        // Marked before openProducts so the app's start finds both products owned.
        BillingService.setOwnedProduct("disable_ads");
        BillingService.setOwnedProduct("product_edit");
        PreferencesActivity screen = openProducts();

        // The app's start read the purchases: no ads, product edit open
        assertTrue(MainApp.getInstance().isBillingEnabled());
        assertFalse(new PreferenceController(screen).getBoolean("show_ads"));
        assertTrue(BillingHelper.hasProductEdit());

        ListView list = screen.getDelegate().getView().findViewById(android.R.id.list);
        assertEquals(screen.getString(R.string.in_app_product_owned), text(list, 0, R.id.product_price));
        assertEquals(screen.getString(R.string.in_app_product_owned), text(list, 1, R.id.product_price));
        assertEquals("$4.99", text(list, 2, R.id.product_price));
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // With the permission already granted, the tap goes straight to the purchase, which the
        // store refuses as already owned.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(screen.getString(R.string.error_item_already_owned), ShadowToast.getTextOfLatestToast());
    }
}
