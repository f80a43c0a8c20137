/*
 * Wraps BillingService calls for the app's three product ids behind a setup step and a
 * single-operation guard. startSetup must succeed before queryInventoryAsync or
 * launchPurchaseFlow, which otherwise throw IllegalStateException, as every such call does after
 * dispose. Each of those two marks asyncOperation before calling the service on the caller's
 * thread, then posts the clearing of the mark and the listener call to the main looper. A second
 * operation started before that post runs gets AsyncInProgressException. The static checks read
 * the inventory that MainApp holds, not one kept by this helper.
 */
package com.tordabex.in_app_billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.MainApp;
import com.android.vending.billing.BillingService;

import java.util.Arrays;
import java.util.List;

/**
 * Talks to the store's in-app billing service for the app's products (ads off, product edit):
 * setup, the inventory of products and purchases, and the purchase flow. One asynchronous
 * operation at a time; the listeners are called on the main thread.
 */
public class BillingHelper {

    public static final String ITEM_TYPE_INAPP = "inapp";

    private static final String SKU_DISABLE_ADS = "disable_ads";
    private static final String SKU_PRODUCT_EDIT = "product_edit";
    private static final String SKU_PRODUCT_EDIT_ALT = "product_edit_alt";
    /**
     * Both the product details query and hasPurchase go over these ids, and product edit counts
     * under either of its two ids.
     */
    private static final List<String> SKUS = Arrays.asList(SKU_DISABLE_ADS, SKU_PRODUCT_EDIT, SKU_PRODUCT_EDIT_ALT);

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True only after a setup that found billing supported; dispose clears it again.
     */
    private boolean setupDone;
    private boolean disposed;
    /**
     * Name of the running operation, or null when none runs; it also appears in the in-progress
     * message.
     */
    private String asyncOperation;

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onQueryInventoryFinished(BillingResult result, BillingInventory inventory);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public static class AsyncInProgressException extends Exception {
        public AsyncInProgressException(String message) {
            super(message);
        }
    }

    public BillingHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static String getProductEditSku() {
        return SKU_PRODUCT_EDIT;
    }

    public static String getProductEditAltSku() {
        return SKU_PRODUCT_EDIT_ALT;
    }

    /** Whether the last inventory query found any of the app's products owned. */
    public static boolean hasPurchase() {
        // An inventory that has not been stored yet counts as nothing owned.
        BillingInventory inventory = MainApp.getInstance().getBillingClient();
        if (inventory == null) return false;
        for (String sku : SKUS) {
            if (inventory.hasPurchase(sku)) return true;
        }
        return false;
    }

    /** Whether the last inventory query found product edit owned (under either of its ids). */
    public static boolean hasProductEdit() {
        BillingInventory inventory = MainApp.getInstance().getBillingClient();
        return inventory != null && (inventory.hasPurchase(SKU_PRODUCT_EDIT) || inventory.hasPurchase(SKU_PRODUCT_EDIT_ALT));
    }

    public void startSetup(final SetupListener listener) {
        checkNotDisposed();
        // A second setup is refused only after a successful one; a failed setup leaves setupDone
        // false, so it can be tried again.
        if (setupDone) throw new IllegalStateException("Billing helper is already set up.");

        final boolean supported = BillingService.isBillingSupported(context.getPackageName(), ITEM_TYPE_INAPP);
        setupDone = supported;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Result code 0 means success, and 3 means billing is not available.
                listener.onSetupFinished(supported
                        ? new BillingResult(0, "Setup successful.")
                        : new BillingResult(3, "Billing is not available."));
            }
        });
    }

    public void queryInventoryAsync(final InventoryListener listener) throws AsyncInProgressException {
        checkSetupDone();
        // Marked after checkSetupDone, so a failed check leaves no operation marked.
        flagStartAsync("refresh inventory");

        BillingResult result;
        final BillingInventory inventory = new BillingInventory();
        try {
            for (String json : BillingService.getSkuDetails(context.getPackageName(), ITEM_TYPE_INAPP, SKUS)) {
                inventory.addItem(new PurchaseItem(ITEM_TYPE_INAPP, json));
            }
            for (String json : BillingService.getPurchases(context.getPackageName(), ITEM_TYPE_INAPP)) {
                inventory.addPurchase(new Purchase(json));
            }
            result = new BillingResult(0, "Inventory refresh successful.");
        } catch (Exception e) {
            result = new BillingResult(-1002, "Error reading the store's answer: " + e.getMessage());
        }

        final BillingResult finalResult = result;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Cleared before the listener runs, so the listener can start the next operation
                // itself.
                flagEndAsync();
                listener.onQueryInventoryFinished(finalResult, inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
                                   final PurchaseListener listener, String extraData) throws AsyncInProgressException {
        checkSetupDone();
        flagStartAsync("launchPurchaseFlow");

        int response = BillingService.buy(context.getPackageName(), sku, itemType, extraData);
        final BillingResult result;
        // A user cancel maps to -1005 with the cancelled message; other responses keep their own
        // code, with the already-owned message or otherwise the unavailable message.
        if (response == BillingService.RESULT_USER_CANCELED) {
            result = new BillingResult(-1005, context.getString(R.string.in_app_purchase_cancelled));
        } else if (response == BillingService.RESULT_ITEM_ALREADY_OWNED) {
            result = new BillingResult(response, context.getString(R.string.error_item_already_owned));
        } else {
            result = new BillingResult(response, context.getString(R.string.in_app_purchase_unavailable));
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                flagEndAsync();
                // No Purchase object is built here, so the listener receives null.
                listener.onPurchaseFinished(result, null);
            }
        });
    }

    /**
     * Hands on the result of the store's purchase screen. This store finishes each purchase
     * flow itself, so no result comes back to an activity and none is taken here.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        // After this, every setup, query or purchase call throws IllegalStateException.
        setupDone = false;
        disposed = true;
    }

    private void checkNotDisposed() {
        if (disposed) throw new IllegalStateException("Billing helper was disposed of.");
    }

    private void checkSetupDone() {
        checkNotDisposed();
        if (!setupDone) throw new IllegalStateException("Billing helper is not set up.");
    }

    private void flagStartAsync(String operation) throws AsyncInProgressException {
        if (asyncOperation != null) {
            throw new AsyncInProgressException("Can't start " + operation + " because " + asyncOperation + " is in progress.");
        }
        asyncOperation = operation;
    }

    private void flagEndAsync() {
        asyncOperation = null;
    }
}
