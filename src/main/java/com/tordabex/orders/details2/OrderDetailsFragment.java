/*
 * Shows one order's pickup screen: a header, a single products tab, barcode search by typing or by
 * camera, and a Done button that opens the order status dialog. The order comes from bindItem or
 * from the saved state under "item". onActivityCreated builds an OrderProductsPresenter and hands
 * it the order, which starts the server load, and the presenter then fills the screen through the
 * OrderDetailsView methods. Barcode searches go through ProductScanner with this fragment as the
 * listener, so a fully picked list ends in onAllPicked. A product list returned for request 1000
 * replaces the tab's items, and if every item is picked, the completion waits until onResume.
 */
package com.tordabex.orders.details2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.activity.RequestPermissionPinCompatActivity;
import com.tordabex.adapters.ProductsListAdapter;
import com.tordabex.adapters.ProductsListAdapter.OnAllPickedListener;
import com.tordabex.orders.pickup.OrderProductsListPickupDetailFragment;
import com.tordabex.orderstatus.OrderStatusDialog;
import com.tordabex.orders.OrderModel;
import com.tordabex.orders.details.tabs.OrderProductsFragment;
import com.tordabex.util.ImageLoader;
import com.cyrilor.util.KeyboardUtils;
import com.tordabex.util.ProductScanner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class OrderDetailsFragment extends OrderProductsListPickupDetailFragment implements OnAllPickedListener, OrderDetailsView {

    /**
     * Enabled only while the barcode field holds text, through the watcher set in
     * setupBarcodeInput.
     */
    private View typedBarcodeButton;

    private EditText barcodeInput;

    private ImageButton scannedBarcodeButton;

    private TextView idView;
    private TextView nameView;
    private TextView dateView;
    private TextView totalView;

    private Button doneButton;

    /**
     * The only tab's fragment, created together with this fragment. setProducts and clearProducts
     * forward the presenter's output to it, and barcode searches and returned product lists both
     * work on its adapter.
     */
    public OrderProductsFragment products = new OrderProductsFragment();

    private ViewPager viewPager;

    private TabLayout tabLayout;

    private TextView customerNameView2;

    /**
     * Stays null until setupTabs runs from onCreateView, which is why setProductsCount checks it.
     */
    private OrderDetailsTabsAdapter tabsAdapter;

    private OrderModel order;

    /**
     * Set by handleProductsResult when a returned list is fully picked. onResume clears it and
     * calls onAllPicked, so the status dialog appears once the fragment has resumed rather than
     * from inside onActivityResult.
     */
    private boolean needsRefresh = false;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The layout goes into the inherited rootView before the superclass call runs, and each
        // view looked up below is found in it.
        rootView = inflater.inflate(R.layout.fragment_order_details, container, false);

        super.onCreateView(inflater, container, savedInstanceState);

        tabLayout = rootView.findViewById(R.id.tab_layout);
        barcodeInput = rootView.findViewById(R.id.barcode_text);
        typedBarcodeButton = rootView.findViewById(R.id.search_by_typed_barcode);
        scannedBarcodeButton = rootView.findViewById(R.id.search_by_scanned_barcode);
        doneButton = rootView.findViewById(R.id.btn_done);
        idView = rootView.findViewById(R.id.title_id);
        nameView = rootView.findViewById(R.id.title_name);
        dateView = rootView.findViewById(R.id.date_value);
        totalView = rootView.findViewById(R.id.total_value);
        customerNameView2 = rootView.findViewById(R.id.customer_name);
        viewPager = rootView.findViewById(R.id.viewpager);

        // setupTabs needs tabLayout and viewPager from the lookups above, and setupBarcodeInput
        // needs barcodeInput and typedBarcodeButton.
        setupTabs();

        setupBarcodeInput();

        return rootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Restores the order written by onSaveInstanceState. Without saved state, order stays
            // as bindItem set it, or null.
            order = savedInstanceState.getParcelable("item");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // Of these three containers, only the pickup one is shown on this screen.
        rootView.findViewById(R.id.container_edit_status).setVisibility(View.GONE);
        rootView.findViewById(R.id.container_create).setVisibility(View.GONE);
        rootView.findViewById(R.id.container_product_pickup).setVisibility(View.VISIBLE);

        // A fresh presenter has no previous order, so the setOrder call below starts a load of the
        // current order.
        presenter = new OrderProductsPresenter(this);

        ((OrderProductsPresenter) presenter).setOrder(order);

        super.onActivityCreated(savedInstanceState);

        // Without an order, the buttons and the toolbar navigation get no listeners.
        if (order == null) {
            return;
        }

        onHiddenChanged(false);

        doneButton.setOnClickListener(clickListener);

        scannedBarcodeButton.setOnClickListener(clickListener);

        typedBarcodeButton.setOnClickListener(clickListener);

        // The toolbar's navigation icon behaves like the system Back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (needsRefresh) {
            needsRefresh = false;
            onAllPicked();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The items are inflated into the toolbar's own menu. Clearing it first keeps repeated
        // calls from adding the items twice.
        Menu m = toolbar.getMenu();
        m.clear();

        inflater.inflate(R.menu.details_menu, m);

        // Only refresh_list is handled, by reloading through the presenter, which cancels a load
        // that is still running. Any other item is reported as unhandled.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.refresh_list:
                        presenter.load();
                        return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item that reaches this method is treated as Back.
        getActivity().onBackPressed();
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are dropped. Of the successful ones, only request 1000, a returned
        // products list, is handled.
        if (Activity.RESULT_OK != resultCode) {
            return;
        }
        if (requestCode == 1000) {
            handleProductsResult(data);
        }
    }

    @Override
    public void bindItem(Object item) {
        order = (OrderModel) item;
        // Before onActivityCreated there is no presenter, and the order is handed over there
        // instead. After that, setOrder reloads only when the order id has changed.
        if (presenter != null) {
            ((OrderProductsPresenter) presenter).setOrder(order);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("item", order);
    }

    /**
     * Shows the status dialog and the Done button. The barcode controls are hidden only when the
     * app is not in two-pane mode, but the input is always cleared and disabled.
     */
    @Override
    public void onAllPicked() {
        OrderStatusDialog.newInstance(order).show(((FragmentActivity) activity).
                getSupportFragmentManager(), "fragment_products_list_pickup_finish");
        doneButton.setVisibility(View.VISIBLE);
        if (!MainApp.getInstance().isTwoPane()) {
            barcodeInput.setVisibility(View.GONE);
            typedBarcodeButton.setVisibility(View.GONE);
            scannedBarcodeButton.setVisibility(View.GONE);
        }
        barcodeInput.setText("");
        barcodeInput.setEnabled(false);
        // The scan button is drawn disabled with its pickup icon, the same call that
        // hideScanButton makes.
        ImageLoader.setImageButtonEnabled(activity, false, scannedBarcodeButton, R.drawable.ic_action_order_products_list_pickup_scan);
    }

    public OrderProductsFragment getProducts() {
        return products;
    }

    @Override
    public void setCustomerName(String name) {
        customerNameView2.setText(name);
    }

    @Override
    public void setOrderId(String id) {
        idView.setText(id);
    }

    @Override
    public void hideScanButton() {
        ImageLoader.setImageButtonEnabled(activity, false, scannedBarcodeButton, R.drawable.ic_action_order_products_list_pickup_scan);
    }

    @Override
    public void showScanButton() {
        ImageLoader.setImageButtonEnabled(activity, true, scannedBarcodeButton, R.drawable.ic_action_order_products_list_pickup_scan);
    }

    @Override
    public void clearBarcodeInput() {
        barcodeInput.setText("");
    }

    @Override
    public void clearProducts() {
        products.refresh();
    }

    @Override
    public void setProducts(JSONArray productsArray) {
        products.setData(productsArray);
    }

    @Override
    public void setProductsCount(int count) {
        if (this.tabsAdapter != null) {
            // Position 0 is the products tab, the only tab added in setupTabs.
            tabsAdapter.updateTabCount(0, count);
        }
    }

    @Override
    public void enableBarcodeInput() {
        barcodeInput.setEnabled(true);
    }

    @Override
    public void disableBarcodeInput() {
        barcodeInput.setEnabled(false);
    }

    private void setupTabs() {

        tabsAdapter = new OrderDetailsTabsAdapter(getChildFragmentManager(), getActivity(), tabLayout);
        tabsAdapter.addTab(products, R.string.title_products, null);

        viewPager.setAdapter(tabsAdapter);

        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setupWithViewPager(viewPager);

        int tabCount = tabLayout.getTabCount();
        // Keeps every page attached. With the single products tab, the tab count is 1 and the
        // limit asked for is 0.
        viewPager.setOffscreenPageLimit(tabCount - 1);

        TabLayout.Tab tabAt = tabLayout.getTabAt(0);
        if (tabAt != null) {
            // The custom view carries the counter that updateTabCount later looks up. Without it,
            // updateTabCount stores the count but changes nothing on screen.
            tabAt.setCustomView(tabsAdapter.getTabView(0));
        }
    }

    private void setupBarcodeInput() {
        barcodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field leaves the typed-search button disabled.
                typedBarcodeButton.setEnabled(s.length() > 0);
            }
        });

        barcodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Search runs for Enter or the search action, with or without a KeyEvent.
                // Returning false leaves the default editor handling in place.
                if (keyEvent != null && KeyEvent.KEYCODE_ENTER == keyEvent.getKeyCode()) {
                    searchByBarcode();
                } else if (EditorInfo.IME_ACTION_SEARCH == i) {
                    searchByBarcode();
                }
                return false;
            }
        });
    }

    private void handleProductsResult(Intent data) {

        // A result without extras leaves the list as it is.
        Bundle extras = data.getExtras();

        if (extras == null) return;

        ArrayList products2 = extras.getParcelableArrayList("products_list");

        if (products2 != null) {
            products.getAdapter().replaceItems(products2);
            // Completion is deferred through needsRefresh instead of calling onAllPicked here.
            if (ProductsListAdapter.allPicked((List) products2)) {
                needsRefresh = true;
            }
        }
    }

    private void searchByBarcode() {
        // The scan uses the adapter's current items and the typed text, with this fragment as the
        // listener that receives onAllPicked. The keyboard is hidden afterwards whatever the scan
        // finds.
        RecyclerView productsList = rootView.findViewById(R.id.recycler_view);
        List products2 = products.getAdapter().getItems();

        ProductScanner.scanProduct(productsList, products2, barcodeInput.getText().toString(), 1, this);
        KeyboardUtils.hideKeyboard(activity, barcodeInput.getWindowToken());
    }

    /**
     * Shared by the Done, typed-search and scan buttons, and dispatched on the clicked view's id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {

                case R.id.btn_done:
                    // Done opens the same dialog, under the same tag, that onAllPicked shows.
                    OrderStatusDialog.newInstance(order).show(((FragmentActivity) activity)
                            .getSupportFragmentManager(), "fragment_products_list_pickup_finish");
                    break;

                case R.id.search_by_typed_barcode:
                    searchByBarcode();
                    break;

                case R.id.search_by_scanned_barcode:
                    // A disabled scan button does nothing. Otherwise the host activity, which must
                    // be a RequestPermissionPinCompatActivity for the cast to succeed, is asked
                    // for camera permission.
                    if (!scannedBarcodeButton.isEnabled()) return;
                    ((RequestPermissionPinCompatActivity) activity)
                            .requestCameraPermission();
                    break;
            }
        }
    };
}
