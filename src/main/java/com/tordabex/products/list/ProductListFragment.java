/*
 * Shows the store's products in a RecyclerView whose adapter wraps the same list object that
 * ProductsPresenter fills, so the presenter changes that list and then calls back into
 * updateCounts, showList, hideList and reload to notify the adapter. The toolbar menu is rebuilt
 * on each onCreateOptionsMenu and drives the presenter: the group-by entries call setGroupBy, and
 * the ordered switch calls applyGroupBy, which switches between the all-products and
 * ordered-products modes and reloads. The add button either opens the add screen or, without the
 * product-edit purchase, runs setupBilling, queryInventory, purchaseListener and
 * onPurchaseSuccess, which ends in openAddProduct. The static ParentActivity.dashboardFragmentTag
 * is set to match the current mode.
 */
package com.tordabex.products.list;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.tordabex.util.Logger;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.OnePaneActivity;
import com.tordabex.ParentActivity;
import com.tordabex.TwoPaneActivity;
import com.tordabex.base.list.ListFragment;
import com.tordabex.util.DebugLog;
import com.tordabex.util.PermissionHelper;
import com.tordabex.AppUpdateHelper;
import com.tordabex.in_app_billing.BillingHelper;
import com.tordabex.in_app_billing.BillingResult;
import com.tordabex.in_app_billing.Purchase;
import com.tordabex.in_app_billing.PurchaseItem;
import com.tordabex.products.ProductModel;
import com.tordabex.widgets.DividerDecoration;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class ProductListFragment extends ListFragment implements ProductListView {
    /**
     * Holds the presenter's own product list, not a copy, so changes show only after one of the
     * notify callbacks below.
     */
    private ProductListAdapter productsAdapter;
    private TextView typeView;
    private TextView countView;
    private MenuItem groupByProductItem;
    private FloatingActionButton addFab;
    /**
     * Assigned near the end of onCreateOptionsMenu; setImagesVisible reads it, so it must not be
     * called before the menu is built.
     */
    Menu optionsMenu;
    private SwitchCompat orderedSwitch;
    /**
     * Last ordered-mode value from the switch or from setPending; onCreateOptionsMenu hands it
     * back to the presenter through setOrdered.
     */
    private boolean grouped;
    private View addProductButton;
    private BillingHelper billingHelper;
    /**
     * Picked on an add-button click; setupBilling does nothing while it is null.
     */
    private PurchaseItem purchaseItem;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The presenter is created before the adapter because the adapter takes the list returned
        // by getProducts, which is created on its first call.
        presenter = new ProductsPresenter(this);

        recyclerView.setHasFixedSize(false);
        recyclerView.addItemDecoration(new DividerDecoration(getActivity(), 1));
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        productsAdapter = new ProductListAdapter(getActivity(), ((ProductsPresenter) presenter).getProducts(), false);
        recyclerView.setAdapter(productsAdapter);
        presenter.restoreDateFilter();

        super.onViewCreated(view, savedInstanceState);
        // The date view starts hidden; applyGroupBy(true) shows it again in ordered mode.
        hideProgress();

        // When the app is in two-pane mode, the host is used as a TwoPaneActivity (see openAddProduct), and
        // the action bar title is left unchanged.
        if (!MainApp.getInstance().isTwoPane()) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getActivity().getApplicationContext().getResources().getString(R.string.title_products));
        }
        ((ParentActivity) getActivity()).navigationView.setCheckedItem(R.id.item_products);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built here with the application context, before any click can reach setupBilling.
        billingHelper = new BillingHelper(getActivity().getApplicationContext());
        rootView = inflater.inflate(R.layout.fragment_products_list, container, false);
        typeView = (TextView) rootView.findViewById(R.id.type_products);
        connectionNameView = (TextView) rootView.findViewById(R.id.connection_name);
        countView = (TextView) rootView.findViewById(R.id.count);
        addFab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        addProductButton = rootView.findViewById(R.id.addProductButton);
        addFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding comes with the product-edit purchase: owned, the add screen opens, else its purchase starts.
                if (BillingHelper.hasProductEdit()) {
                    openAddProduct();
                } else if (MainApp.getInstance().getBillingClient() != null) {
                    // The item is looked up by the product-edit SKU; if the lookup yields null,
                    // setupBilling returns at once and no purchase starts.
                    purchaseItem = MainApp.getInstance().getBillingClient().getAvailableItems().get(BillingHelper.getProductEditSku());
                    setupBilling();
                }
            }
        });
        layoutManager = new LinearLayoutManager(getActivity());
        super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            ((ParentActivity) getActivity()).navigationView.setCheckedItem(R.id.item_products);
            // A hidden fragment may never have loaded, or its store may have changed. Showing it
            // then triggers the load.
            presenter.onStoreChanged();
            if (MainApp.getInstance().isTwoPane()) {
                productsAdapter.showSelectedDetails();
            } else {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getActivity().getApplicationContext().getResources().
                        getString(R.string.title_products));
            }
            // orderedSwitch exists only after onCreateOptionsMenu has run.
            if (orderedSwitch != null && orderedSwitch.isChecked()) {
                // Ordered mode also reloads through reloadIfChanged; the other mode only updates
                // the shared tag.
                ParentActivity.dashboardFragmentTag = "productsOrderedFragment";
                presenter.reloadIfChanged();
            } else {
                ParentActivity.dashboardFragmentTag = "productsFragment";
            }
            // orderStatuses is read next, so there is nothing to check without a connection.
            if (MainApp.getInstance().getCurrentConnection() == null) {
                return;
            }
            // "-1" is the same orderStatuses value that loadData treats as "no status criteria chosen"
            // in ordered mode.
            if (MainApp.getInstance().getCurrentConnection().orderStatuses.equals("-1") && orderedSwitch != null && orderedSwitch.isChecked()) {
                showSnackbar(MainApp.getInstance().getString(R.string.choose_some_criteria_in_filter));
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The toolbar's menu replaces the one passed in, and it is cleared first so that each
        // rebuild does not add the items a second time.
        menu = toolbar.getMenu();
        menu.clear();

        inflater.inflate(R.menu.top_menu, menu);
        groupByProductItem = menu.findItem(R.id.action_group_by_product);

        MenuItem groupByProducts = menu.findItem(R.id.group_by_product);
        if (groupByProducts != null) {
            groupByProducts.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    ((ProductsPresenter) presenter).setGroupBy(true);
                    // Returning false leaves the click unconsumed, so it still reaches
                    // onOptionsItemSelected, whose group_by_product case also calls
                    // setGroupBy(true).
                    return false;
                }
            });
        }
        MenuItem groupByOrder = menu.findItem(R.id.group_by_order);
        if (groupByOrder != null) {
            groupByOrder.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    ((ProductsPresenter) presenter).setGroupBy(false);
                    return false;
                }
            });
        }

        filterItem = menu.findItem(R.id.action_filter);
        // getCombinations returns the presenter's ordered flag, so the filter and group-by items
        // are shown only in ordered mode.
        filterItem.setVisible(((ProductsPresenter) presenter).getCombinations());
        groupByProductItem.setVisible(((ProductsPresenter) presenter).getCombinations());

        MenuItem ordered = menu.findItem(R.id.action_ordered_products);
        if (ordered != null) {
            ordered.setVisible(true);
            // A new switch is inflated on each rebuild. It is checked before its listener is
            // attached, so this first setChecked does not call applyGroupBy.
            orderedSwitch = (SwitchCompat) View.inflate(getActivity(), R.layout.switch_button, null).findViewById(R.id.switchForActionBar);
            orderedSwitch.setChecked(((ProductsPresenter) presenter).getCombinations());
            ordered.setActionView(orderedSwitch);
            orderedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ((ProductsPresenter) presenter).applyGroupBy(isChecked);
                    grouped = isChecked;
                    if (MainApp.getInstance().getCurrentConnection() == null) {
                        return;
                    }
                    if (MainApp.getInstance().getCurrentConnection().orderStatuses.equals("-1") && isChecked) {
                        showSnackbar(MainApp.getInstance().getString(R.string.choose_some_criteria_in_filter));
                    }
                }
            });
        }
        MenuItem sorting = menu.findItem(R.id.action_sorting);
        sorting.setVisible(true);

        MenuItem search = menu.findItem(R.id.action_search);
        if (search != null) {
            search.setVisible(true);
            SearchView searchView = (SearchView) search.getActionView();
            if (searchView != null) {
                AutoCompleteTextView searchText = (AutoCompleteTextView)
                        searchView.findViewById(android.support.design.R.id.search_src_text);
                if (searchText != null) {
                    searchText.setHint(this.getResources().getString(R.string.hnt_product_search_value));
                    searchText.setTextSize(15);
                }
            }
        }

        MenuItem scan = menu.findItem(R.id.action_scan_barcode);
        if (scan != null) {
            scan.setVisible(true);
        }

        optionsMenu = menu;
        // optionsMenu is assigned before this point because setImagesVisible, called just below,
        // reads it.
        super.onCreateOptionsMenu(menu, inflater);

        ((ProductsPresenter) presenter).setOrdered(grouped);
        // formatDateRange returns the presenter's group-by-product flag, so exactly one of the two
        // group-by entries ends up checked.
        setImagesVisible(((ProductsPresenter) presenter).formatDateRange());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_filter:
                presenter.showProgress();
                return true;
            case R.id.action_refresh:
                presenter.load();
                return true;
            case R.id.action_sorting:
                presenter.requestWritePermission();
                return true;
            case R.id.action_scan_barcode:
                // A camera grant under code 101 opens the barcode search (PermissionHelper).
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 101);
                } else {
                    PermissionHelper.openBarcodeSearch(getActivity());
                }
                return true;
            // Parent entry of the two group-by choices; it is consumed here so the default
            // handling does not run.
            case R.id.action_group_by_product:
                return true;
            case R.id.group_by_product:
                ((ProductsPresenter) presenter).setGroupBy(true);
                return true;
            case R.id.group_by_order:
                ((ProductsPresenter) presenter).setGroupBy(false);
                return true;
            case R.id.action_ordered_products:
                ((ProductsPresenter) presenter).clearFilter();

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void reload() {
        if (productsAdapter != null) {
            if (productsAdapter.getItemCount() > 0) {
                productsAdapter.showSelectedDetails();
            }
        }
    }

    @Override
    public void hideList() {
        // Redraws the whole list. The presenter calls it after appending a page and after clearing
        // the list.
        productsAdapter.notifyDataSetChanged();
    }

    @Override
    public void updateCounts() {
        // Called right after the presenter appends a null marker row, so the insert is at the last
        // index. Example: 25 products plus the marker give size 26 and an insert at index 25.
        productsAdapter.notifyItemInserted(((ProductsPresenter) presenter).getProducts().size() - 1);
    }

    @Override
    public void showList() {
        // Called after the marker row has been removed, so the current size equals the index it
        // held. Example: size drops from 26 to 25, so index 25 is reported as removed.
        productsAdapter.notifyItemRemoved(((ProductsPresenter) presenter).getProducts().size());
    }

    public BillingHelper getBillingHelper() {
        return billingHelper;
    }

    /**
     * Billing setup must succeed before queryInventory launches the purchase. If startSetup throws
     * IllegalStateException, the exception is logged and the purchase flow is launched anyway.
     */
    public void setupBilling() {
        if (purchaseItem == null) {
            return;
        }
        try {
            billingHelper.startSetup(new BillingHelper.SetupListener() {
                @Override
                public void onSetupFinished(BillingResult result) {
                    if (!result.isSuccess()) {
                        Logger.error("Problem setting up in-app billing: " + result);
                        return;
                    }

                    Logger.info("Setup successful. Querying inventory.");
                    queryInventory();
                }
            });
        } catch (IllegalStateException e) {
            Logger.logException(e);
            queryInventory();
        }
    }

    private void queryInventory() {
        try {
            // Request code 1009 with an empty payload; the result arrives in purchaseListener. If
            // another billing operation is already running, the exception is logged and no
            // purchase starts.
            billingHelper.launchPurchaseFlow(getActivity(), purchaseItem.getSku(), purchaseItem.getItemType(),
                    1009, purchaseListener, "");
        } catch (BillingHelper.AsyncInProgressException e) {
            Logger.logException(e);
        }
    }

    /**
     * A failed purchase shows the billing message and stops. A successful one sends an analytics
     * event and then opens the add screen.
     */
    private BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase info) {
            DebugLog.log("Purchase finished: " + result + ", purchase: " + info);
            if (result.isFailure()) {
                showToast(result.getMessage());
                return;
            }

            Logger.info("Purchase successful.");
            // Any exception from analytics is logged and swallowed so that onPurchaseSuccess still
            // runs.
            try {
                Tracker tracker = MainApp.getInstance().getTracker();
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("In-App Products")
                        .setAction(purchaseItem.getTitle() + " purchased")
                        .build());
            } catch (Exception e) {
                Logger.logException(e);
            }

            onPurchaseSuccess();
        }
    };

    private void onPurchaseSuccess() {
        // The toast is skipped when the fragment is no longer attached to an activity.
        if (getActivity() != null) {
            showToast(getActivity().getResources().getString(R.string.msg_thank_you_for_purchase));
        }

        openAddProduct();
    }

    private void openAddProduct() {
        // When AppUpdateHelper reports module 5010 as unsupported, an update-required dialog is
        // shown instead of the add screen.
        if (!AppUpdateHelper.getInstance().isModuleSupported(5010)) {
            AppUpdateHelper.getInstance().showUpdateRequiredDialog(getActivity(), getActivity(), 5010);
        } else {
            // One-pane mode means one pane, where the add fragment replaces the list. Two-pane mode means two
            // panes, where details open with type 9 and an empty ProductModel, and the list
            // selection is cleared.
            if (!MainApp.getInstance().isTwoPane()) {
                ((OnePaneActivity) getActivity()).showFragment("productAddFragment", null);
            } else {
                ((TwoPaneActivity) getActivity()).openDetails(9, new ProductModel());
                // Clears the list selection so that no row stays marked while the detail pane
                // shows the new, empty product.
                productsAdapter.clearSelection();
            }
        }
    }

    public void setCount(String count) {
        countView.setText(count);
    }

    public void showProgress() {
        dateView.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        dateView.setVisibility(View.GONE);
    }

    public void setTypeText(String text) {
        typeView.setText(text);
    }

    public void showGroupByProduct() {
        groupByProductItem.setVisible(true);
    }

    public void hideGroupByProduct() {
        groupByProductItem.setVisible(false);
    }

    public void showFilter() {
        filterItem.setVisible(true);
    }

    public void hideFilter() {
        filterItem.setVisible(false);
    }

    @Override
    public void setImagesVisible(boolean visible) {
        if (visible) {
            optionsMenu.findItem(R.id.group_by_order).setChecked(false);
            optionsMenu.findItem(R.id.group_by_product).setChecked(true);
        } else {
            optionsMenu.findItem(R.id.group_by_product).setChecked(false);
            optionsMenu.findItem(R.id.group_by_order).setChecked(true);
        }
    }

    @Override
    public void setStatusVisible(boolean visible) {
        // When the state changes, the switch listener fires, which calls applyGroupBy and reloads.
        orderedSwitch.setChecked(visible);
    }

    public void updateOrderedState(boolean isOrdered) {
        // The add-product button is hidden in ordered mode and shown otherwise, and the dashboard
        // tag is set to match.
        addProductButton.setVisibility(isOrdered ? View.GONE : View.VISIBLE);

        if (isOrdered) {
            ParentActivity.dashboardFragmentTag = "productsOrderedFragment";
        } else {
            ParentActivity.dashboardFragmentTag = "productsFragment";
        }
    }

    public void setPending(boolean grouped) {
        // The value is kept for onCreateOptionsMenu to apply. When the presenter already exists it
        // is forwarded at once, and setOrdered then checks the switch, which exists only after the
        // menu has been built.
        this.grouped = grouped;
        if (presenter != null) {
            ((ProductsPresenter) presenter).setOrdered(grouped);
        }
    }
}
