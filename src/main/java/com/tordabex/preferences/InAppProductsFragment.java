/*
 * Lists the in-app products and runs their purchase flow through a BillingHelper. onCreate
 * registers the fragment with its PreferencesActivity and starts asynchronous billing setup, and a
 * successful setup queries the inventory, whose listener fills, sorts and reveals the product
 * list. A row click stores the chosen product and asks the activity for the accounts permission;
 * purchase() then launches the billing flow for that stored product, so it must follow a click. A
 * successful purchase turns "show_ads" off and flags billing on MainApp. onDestroy disposes the
 * helper and nulls it, and the billing callbacks check for that null before acting.
 */
package com.tordabex.preferences;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.activity.RequestPermissionPreferenceActivity;
import com.tordabex.in_app_billing.BillingHelper;
import com.tordabex.in_app_billing.BillingInventory;
import com.tordabex.in_app_billing.BillingResult;
import com.tordabex.in_app_billing.ProductAdapter;
import com.tordabex.in_app_billing.ProductItem;
import com.tordabex.in_app_billing.Purchase;
import com.tordabex.in_app_billing.PurchaseItem;
import com.tordabex.util.DebugLog;
import com.google.android.gms.analytics.HitBuilders;
import timber.log.Timber;

import java.util.Comparator;
import java.util.Map;

public class InAppProductsFragment extends PreferenceFragment {

    /**
     * Host activity, cast both to PreferencesActivity and to RequestPermissionPreferenceActivity,
     * so hosting this fragment in any other activity fails with a ClassCastException.
     */
    Activity mActivity;

    private static final String GA_SCREEN_NAME = "In-App Products Screen";

    private ArrayAdapter<ProductItem> adapter;
    private TextView mEmptyView;
    private ListView mListView;
    private ProgressBar mProgressBar;
    /**
     * Starts false, and setListShown returns early when asked for the state it already holds, so
     * only the first setListShown(true) swaps the progress bar for the content.
     */
    private boolean listShown;

    // In-app billing stuff:
    private BillingHelper mInAppBillingHelper;
    /**
     * Bound to the activity context and used only to write "show_ads" after a purchase.
     */
    private PreferenceController mPreferenceController;

    // User clicked on this Sku, waiting permission to buy it
    private ProductItem mSkuUiClicked;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // After the base setup the fragment registers itself with PreferencesActivity, whose
        // onActivityResult hands results to this fragment's billing helper.
        super.onCreate(savedInstanceState);

        // Get calling activity and save its link
        mActivity = getActivity();

        ((PreferencesActivity)mActivity).setInAppFragment(this);

        // Track activity start
        try {
            // Tracking errors are logged and swallowed, so analytics cannot stop billing setup
            // from starting.
            MainApp.getInstance().getTracker().setScreenName(GA_SCREEN_NAME);
            MainApp.getInstance().getTracker().send(new HitBuilders.ScreenViewBuilder().build());
        } catch (Exception e) {
            Timber.e(e);
        }

        // Create the billing helper
        mInAppBillingHelper = new BillingHelper(mActivity);

        mPreferenceController = new PreferenceController(mActivity);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Timber.d("Starting setup.");

        // On a failed setup the listener returns without querying, so on that path the list is
        // never switched to shown.
        mInAppBillingHelper.startSetup(new BillingHelper.SetupListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                Timber.d("Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Timber.d("Problem setting up in-app billing" + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mInAppBillingHelper == null) return;

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Timber.d("Setup successful. Querying inventory.");
                try {
                    // If another async billing operation is already running, the query is only
                    // logged and is not retried.
                    mInAppBillingHelper.queryInventoryAsync(mGotInventoryListener);
                } catch (BillingHelper.AsyncInProgressException e) {
                    Timber.w("Error querying inventory. Another async operation in progress.");
                }
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The result of super.onCreateView is discarded. This layout must hold a ListView,
        // ProgressBar and TextView under the android.R.id list, progress and empty IDs.
        View view =  inflater.inflate(R.layout.pref_purchase_layout, container, false);

        mListView = (ListView) view.findViewById(android.R.id.list);
        mProgressBar = (ProgressBar) view.findViewById(android.R.id.progress);
        mEmptyView = (TextView) view.findViewById(android.R.id.empty);

        // The adapter starts empty and is filled only by the inventory listener.
        adapter = new ProductAdapter(inflater.getContext());
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new ProductClickListener());

        return view;
    }

    private class ProductClickListener implements android.widget.AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A null row is ignored. Otherwise mSkuUiClicked keeps the item so purchase() can use
            // it once the permission request comes back.
            ProductItem item = adapter.getItem(position);
            if (item != null) {
                mSkuUiClicked = item;
                ((RequestPermissionPreferenceActivity)mActivity).requestAccountsPermission(adapter.getItem(position).getPurchaseItem().getSku());
            }
        }
    }

    /**
     * Relies on mSkuUiClicked having been set by a row click. An item already owned only produces
     * a toast.
     */
    public void purchase() {
        // The item is already owned, nothing to buy
        if (mSkuUiClicked.isOwned()) {
            showToast(R.string.error_item_already_owned);
            return;
        }

        PurchaseItem purchaseItem = mSkuUiClicked.getPurchaseItem();

        // Launch the purchase UI flow.
        try {
            // Request code 10001 tags the purchase result, which PreferencesActivity passes to the
            // helper's handleActivityResult; the last argument is an empty string. If another
            // async operation is running, the launch is logged and dropped.
            mInAppBillingHelper.launchPurchaseFlow(mActivity, purchaseItem.getSku(), purchaseItem.getType(),
                    10001, mPurchaseFinishedListener, "");
        } catch (BillingHelper.AsyncInProgressException e) {
            Timber.e(e);
        }
    }

    /**
     * Orders rows by purchase-item name with String.compareTo, which is case-sensitive: "Zeta"
     * sorts before "ads" because uppercase letters have lower char values.
     */
    private class ProductNameComparator implements Comparator {

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareItems((ProductItem) lhs, (ProductItem) rhs);
        }

        public int compareItems(ProductItem t1, ProductItem t2) {
            String t1Name = t1.getPurchaseItem().getName();
            String t2Name = t2.getPurchaseItem().getName();
            return t1Name.compareTo(t2Name);
        }
    }

    /**
     * Showing picks the list when it has rows and the empty view otherwise, so zero products leave
     * the empty text visible. Hiding picks whichever of the two is currently visible. With
     * animate, fade animations start on both views, then visibility changes at once.
     */
    public void setListShown(boolean shown, boolean animate) {
        if (listShown == shown) {
            return;
        }
        listShown = shown;
        if (shown) {
            View viewToShow = mListView.getCount() > 0 ? mListView : mEmptyView;

            if (animate) {
                mProgressBar.startAnimation(AnimationUtils.loadAnimation(mActivity, android.R.anim.fade_out));
                viewToShow.startAnimation(AnimationUtils.loadAnimation(mActivity, android.R.anim.fade_in));
            }
            mProgressBar.setVisibility(View.GONE);
            viewToShow.setVisibility(View.VISIBLE);
        } else {
            View viewToShow = mListView.getVisibility() == View.VISIBLE ? mListView : mEmptyView;
            if (animate) {
                mProgressBar.startAnimation(AnimationUtils.loadAnimation(mActivity, android.R.anim.fade_in));
                viewToShow.startAnimation(AnimationUtils.loadAnimation(mActivity, android.R.anim.fade_out));
            }
            mProgressBar.setVisibility(View.VISIBLE);
            viewToShow.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Same as the two-argument form with animation on.
     */
    public void setListShown(boolean shown) {
        setListShown(shown, true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Destroy billing helper
        if (mInAppBillingHelper != null) {
            // Nulling the field is the signal the billing callbacks test so they stop once the
            // fragment is destroyed.
            mInAppBillingHelper.dispose();
            mInAppBillingHelper = null;
        }
    }

    /**
     * Read by PreferencesActivity.onActivityResult; returns null after onDestroy.
     */
    public BillingHelper getInAppBillingHelper() {
        return mInAppBillingHelper;
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    private BillingHelper.InventoryListener mGotInventoryListener = new BillingHelper.InventoryListener() {
        // Every exit path calls setListShown(true), so the progress bar is replaced even when
        // disposal or a failed query leaves the list unfilled.
        @Override
        public void onQueryInventoryFinished(BillingResult result, BillingInventory inventory) {
            Timber.d("Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mInAppBillingHelper == null) {
                setListShown(true);
                return;
            }

            // Is it a failure?
            if (result.isFailure()) {
                Timber.e("Failed to query inventory" + result);
                setListShown(true);
                return;
            }
            Timber.d("Query inventory was successful.");

            // With auto-notify off, clear, each add and the sort cause no redraw; the single
            // notifyDataSetChanged below refreshes the list once.
            adapter.setNotifyOnChange(false);
            adapter.clear();

            boolean empty = true;
            Map<String, PurchaseItem> availableItems = inventory.getAvailableItems();

            for (Map.Entry<String, PurchaseItem> itemMap: availableItems.entrySet()) {
                String itemKey = itemMap.getKey();
                PurchaseItem skuDetails = itemMap.getValue();

                // A row gets the matching purchase's description when the inventory holds a
                // purchase under the same key, and null otherwise.
                Purchase purchase = inventory.getPurchase(itemKey);
                String description = purchase != null ? purchase.getDescription() : null;

                adapter.add(ProductItem.create(skuDetails, description));
                empty = false;
            }

            // Sorting is skipped when no item was added.
            if (!empty) {
                adapter.sort(new ProductNameComparator());
            }
            adapter.notifyDataSetChanged();
            setListShown(true);
        }
    };

    // Listener for purchase callbacks
    private BillingHelper.PurchaseListener mPurchaseFinishedListener = new BillingHelper.PurchaseListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            DebugLog.log("Purchase finished: " + result + ", purchase: " + purchase);

            // Have we been disposed of in the meantime? If so, quit.
            if (mInAppBillingHelper == null) {
                // With the helper gone the result cannot be acted on; the toast shows only if the
                // fragment is still active.
                showToast(R.string.in_app_product_cannot_get_purchase);
                return;
            }

            if (result.isFailure()) {
                Timber.e("Error purchasing: " + result);
                // The failure message from the billing result is shown to the user as is.
                showToast(result.getMessage());
                return;
            }
            Timber.d("Purchase successful.");
            try {
                // An analytics failure is logged and does not stop the purchase from being
                // applied.
                MainApp.getInstance().getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("In-App Products").setAction("Disable Ads purchased").build());
            } catch (Exception e) {
                Timber.e(e);
            }

            onPurchased();
        }
    };

    /**
     * "show_ads" is committed synchronously before billing is flagged on the app instance.
     */
    private void onPurchased() {
        // Notify user about successful purchase
        showToast(R.string.msg_thank_you_for_purchase);

        // Change setting to hide ads
        mPreferenceController.putBoolean("show_ads", false);
        MainApp.getInstance().setBillingEnabled(true);
    }

    /**
     * Toasts are shown only while the fragment is active, so callbacks that arrive after it leaves
     * the screen show nothing.
     */
    public void showToast(int messageResId) {
        if (isFragmentUIActive()) {
            Toast.makeText(getActivity(), messageResId, Toast.LENGTH_SHORT).show();
        }
    }

    public void showToast(String message) {
        if (isFragmentUIActive()) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * True only while the fragment is added, not detached and not being removed.
     */
    public boolean isFragmentUIActive() {
        return isAdded() && !isDetached() && !isRemoving();
    }
}
