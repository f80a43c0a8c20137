/*
 * Shows one order's details: header fields for status, date, total and id, a pager of four tabs
 * (products, main info, history, tracking), a pickup floating button and an edit-status control.
 * onViewCreated creates an OrderDetailsPresenter and hands it the order. The presenter loads the
 * data and calls back into the setters here, into the refresh* methods to clear the tabs and into
 * the show* methods to fill them. The order arrives through bindItem or is restored from the
 * saved-state bundle under "item". Toolbar items reload, show the invoice or start a permission
 * flow, and runAction posts a server action on a background task and reloads on success.
 */
package com.tordabex.orders.details;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.AppUpdateHelper;
import com.tordabex.MainApp;
import com.tordabex.OnePaneActivity;
import com.tordabex.TwoPaneActivity;
import com.tordabex.abandoned_carts.details.CartTabsAdapter;
import com.tordabex.activity.RequestPermissionPinCompatActivity;
import com.tordabex.base.OrderCallback;
import com.tordabex.base.detail.DetailFragment;
import com.tordabex.connection.QueryParams;
import com.tordabex.connection.ServerConnection;
import com.tordabex.connection.ServerSelection;
import com.tordabex.gcm.PushData;
import com.tordabex.orders.OrderModel;
import com.tordabex.orders.OrderStatusChanger;
import com.tordabex.orders.OrderStatusDialog;
import com.tordabex.orders.details.tabs.OrderCommentsFragment;
import com.tordabex.orders.details.tabs.OrderInfoFragment;
import com.tordabex.orders.details.tabs.PaginatedOrderProductsFragment;
import com.tordabex.orders.details.tabs.tracking.OrderTrackingFragment;
import com.tordabex.util.DebugLog;
import com.tordabex.util.OrderPdfManager;
import com.tordabex.util.SettingsHelper;
import com.tordabex.util.VersionUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment which displays order full info in tabs
 */

public class OrderDetailsFragment extends DetailFragment implements OrderCallback, OrderDetailsView {

    /**
     * The tab fragments are created with this fragment, so show* and refresh* calls reach them
     * even before the pager exists. setupTabs adds them in this order, so products sits at index
     * 0, which the presenter's updateTab(0, ...) count targets.
     */
    public PaginatedOrderProductsFragment productsTab = new PaginatedOrderProductsFragment();
    public OrderInfoFragment mainInfoTab = new OrderInfoFragment();
    public OrderCommentsFragment historyTab = new OrderCommentsFragment();
    public OrderTrackingFragment trackingTab = new OrderTrackingFragment();

    /**
     * Set by bindItem or restored in onCreate. The presenter gets the same object, so status
     * changes it makes through setStatus are seen here as well.
     */
    protected OrderModel order;

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private CartTabsAdapter tabsAdapter;
    private TextView statusText;
    private TextView statusView;
    private TextView dateText;
    private TextView totalText;
    private TextView titleIdText;
    private FloatingActionButton fab;
    private LinearLayout mainLayout;
    /**
     * Set to true when an action request returns a "success" key.
     */
    boolean actionCompleted;


    private AlertDialog alertDialog;
    private View editStatusContainer;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads back what onSaveInstanceState stored under the same "item" key; on first creation
        // the order comes from bindItem instead.
        if (savedInstanceState != null) {
            this.order = savedInstanceState.getParcelable("item");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_order_details,
                container, false);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);
        statusText = (TextView) rootView.findViewById(R.id.value_status);
        dateText = (TextView) rootView.findViewById(R.id.date_value);
        totalText = (TextView) rootView.findViewById(R.id.total_value);
        titleIdText = (TextView) rootView.findViewById(R.id.title_id);
        fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        mainLayout = (LinearLayout) rootView.findViewById(R.id.main_layout);
        editStatusContainer = rootView.findViewById(R.id.container_edit_status);
        // The listener is a field initialised when the fragment is constructed, so it already
        // exists when the view is built.
        editStatusContainer.setOnClickListener(editStatusListener);
        super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The presenter is created only after onCreateView has bound the views. setOrder can start
        // a load whose onPreExecute runs at once on this thread and calls the header setters and
        // tab clears.
        presenter = new OrderDetailsPresenter(this);
        ((OrderDetailsPresenter) presenter).setOrder(order);
        // Stays hidden until showEditButton runs after a successful load.
        fab.setVisibility(View.GONE);
        super.onViewCreated(view, savedInstanceState);
        setupFab();
        setupTabs();
    }

    @Override
    public void refresh() {
        // The presenter calls this after parsing each response. Invalidating the options menu
        // rebuilds the toolbar items against the new invoice flag.
        Activity activity = getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Items go on the fragment's own toolbar rather than the menu passed in. Clearing it first
        // keeps repeated invalidations from piling up duplicate items.
        final Menu itemsMenu = toolbar.getMenu();
        itemsMenu.clear();
        inflater.inflate(R.menu.details_menu, itemsMenu);
        ((OrderDetailsPresenter) presenter).hasPdfInvoice();
        OrderPdfManager.getInstance().addMenuItems(itemsMenu, context);

        // Refresh reloads through the presenter. One numeric id starts the host activity's
        // permission handler, which needs the activity to be a RequestPermissionPinCompatActivity,
        // and the other asks the presenter to show the invoice. Returning false leaves any other
        // id unhandled.
        toolbar.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();

            switch (id) {
                case R.id.refresh_list:
                    presenter.load();
                    return true;
                case 143434343:
                    ((RequestPermissionPinCompatActivity) getActivity()).initPermissionHandler();
                    return true;
                case 134343434:
                    ((OrderDetailsPresenter) presenter).showInvoice();
                    return true;
            }
            return false;
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item that reaches this method closes the page through the activity's back
        // handling.
        getActivity().onBackPressed();
        return true;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is logged and then also handed to the tracking tab.
        DebugLog.log("OrderDetailsPage - requestCode: " + requestCode + " resultCode: " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        if (trackingTab != null) {
            trackingTab.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void bindItem(Object item) {
        // This can run before onViewCreated. Then the presenter is still null, and the order waits
        // until onViewCreated passes it to a new presenter.
        this.order = (OrderModel) item;
        if (this.presenter != null) {
            ((OrderDetailsPresenter) presenter).setOrder(order);
        }

        if (trackingTab != null) {
            trackingTab.setOrder(order);
        }
    }

    /**
     * On click, the button first checks module support for 5007 and shows the update-required
     * dialog if it is missing. Otherwise it opens the pickup view of the same order: in two-pane
     * mode through openDetails with 7, and otherwise as a new details2 fragment bound to the order
     * and shown under its tag.
     */
    private void setupFab() {
        fab.setImageResource(R.drawable.ic_action_order_product_list_pickup);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUpdateHelper.getInstance().isModuleSupported(5007)) {
                    AppUpdateHelper.getInstance().showUpdateRequiredDialog(getActivity(), getActivity(), 5007);
                    return;
                }

                // The host activity must be a TwoPaneActivity while the app is in two-pane mode and a
                // OnePaneActivity otherwise, or the cast fails.
                if (MainApp.getInstance().isTwoPane()) {
                    ((TwoPaneActivity) getActivity()).openDetails(7, order);
                    return;
                }
                com.tordabex.orders.details2.OrderDetailsFragment orderDetailsFragment = new com.tordabex.orders.details2.OrderDetailsFragment();
                orderDetailsFragment.bindItem(order);
                ((OnePaneActivity) getActivity()).showFragment("order_products_list_pickup", orderDetailsFragment);
            }
        });
    }

    private void setupTabs() {
        // The adapter gets the TabLayout so it can build the tab views and update their counts
        // later.
        tabsAdapter = new CartTabsAdapter(getChildFragmentManager(), getActivity(), tabLayout);
        tabsAdapter.addFragment(productsTab, R.string.title_products, null);
        tabsAdapter.addFragment(mainInfoTab, R.string.str_main_info, null);
        tabsAdapter.addFragment(historyTab, R.string.title_order_history, null);
        tabsAdapter.addFragment(trackingTab, R.string.title_order_tracking, null);

        viewPager.setAdapter(tabsAdapter);
        // All three callbacks are empty; onDestroy removes the listener again.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // Links the tabs to the pager, so a tab tap selects a page and a page swipe selects a tab.
        tabLayout.setupWithViewPager(viewPager);

        // Iterate over all tabs and set the custom view
        int tabCount = tabLayout.getTabCount();
        // Keeps every tab alive so data and clear calls reach tabs that are not on screen; with
        // the four tabs added above the limit is 3.
        viewPager.setOffscreenPageLimit(tabCount - 1);
        for (int i = 0; i < tabCount; i++) {
            // getTabAt can return null, so each tab is checked before its default view is replaced
            // by the one the adapter builds for that index.
            TabLayout.Tab curTab = tabLayout.getTabAt(i);
            if (curTab != null) {
                curTab.setCustomView(tabsAdapter.createTabView(i));
            }
        }
    }

    @Override
    public void onOrderSelected(OrderModel newValue) {
        // Only a callback for the order on screen is applied; callbacks for other orders are
        // ignored. An unknown status code maps to Color.BLACK, which setStatus treats as "keep the
        // background".
        if (newValue.getOrderId() == order.getOrderId()) {
            int color = SettingsHelper.getColor(newValue.getStatus_code(), Color.BLACK);
            setStatus(newValue.getOrd_status(), color);
            if (alertDialog != null) {
                statusView.setText(newValue.getOrd_status());
                statusView.setTextColor(color);
            }

            ((OrderDetailsPresenter) presenter).setStatus(newValue.getOrd_status(), newValue.getStatus_code());
        }
    }

    /**
     * Each call runs a new ActionRequestTask with the given query. A success shows a toast and
     * reloads the order.
     */
    public void runAction(QueryParams params) {
        new ActionRequestTask().execute(params);
    }

    public void setHeaderText(String value) {
        customerNameView.setText(value);
    }

    public void setTitleId(String value) {
        titleIdText.setText(value);
    }

    public void setTotal(String value) {
        // The raw total string is formatted with VersionUtils.formatPrice before display.
        totalText.setText(VersionUtils.formatPrice(value));
    }

    /**
     * In one-pane mode the text is white on the status color, and Color.BLACK, the fallback for an
     * unknown status code, leaves the background as it was; in two-pane mode the status color goes on
     * the text.
     */
    public void setStatus(String value, int color) {
        statusText.setText(value);
        if (!MainApp.getInstance().isTwoPane()) {
            statusText.setTextColor(Color.WHITE);
            if (color != Color.BLACK) {
                statusText.setBackgroundColor(color);
            }
        } else {
            statusText.setTextColor(color);
        }

    }

    public void updateTab(int index, int count) {
        // Ignored until setupTabs has created the adapter. The presenter calls it with index 0,
        // the products tab, and the product count from the response.
        if (tabsAdapter != null) {
            tabsAdapter.updateCount(index, count);
        }
    }

    public void showProducts(JSONArray products, OrderModel order) {
        // The tab receives the fragment's own order field alongside the product array.
        productsTab.setData(products);
        productsTab.setOrder(this.order);
    }

    /**
     * The presenter calls the four refresh* methods together to empty every tab before a full
     * load.
     */
    public void refreshProducts() {
        productsTab.reset();
    }

    public void refreshInfo() {
        mainInfoTab.clearContainer();
    }

    public void refreshTracking() {
        trackingTab.clearTrackingList();
    }

    public void refreshHistory() {
        historyTab.clearList();
    }

    public void showTracking(JSONObject response) {
        trackingTab.setData(response);
    }

    public void showHistory(JSONObject response) {
        // Main info and history read the same response object.
        mainInfoTab.setData(response);
        historyTab.setData(response);
    }

    public void showEditButton() {
        editStatusContainer.setVisibility(View.VISIBLE);
        // The pickup button hidden in onViewCreated appears once the order has loaded.
        fab.setVisibility(View.VISIBLE);
    }

    public void hideEditButton() {
        // Hidden while a load runs; showEditButton brings it back once the response is handled.
        editStatusContainer.setVisibility(View.GONE);
    }

    public void setDate(String s) {
        dateText.setText(s);
    }

    public OrderModel getOrder() {
        return order;
    }

    @Override
    public void onDestroy() {
        // Removes the pager listener added in setupTabs.
        super.onDestroy();
        if (viewPager != null) {
            viewPager.clearOnPageChangeListeners();
        }
    }

    public void onPushReceived(PushData pushData) {
        ((OrderDetailsPresenter) presenter).onPushReceived(pushData);
    }

    public void showInvoice(String status, int color) {
        // Opens OrderStatusDialog for the current order. The base class field activity must be a
        // FragmentActivity for the cast to its support fragment manager to work.
        OrderStatusDialog statusDialog = new OrderStatusDialog();
        statusDialog.setOrder(this.order);
        statusDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), null);
    }

    private View.OnClickListener editStatusListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the edit-status container is handled. It opens OrderStatusChanger's status
            // dialog for the current order.
            switch (v.getId()) {
                case R.id.container_edit_status:
                    OrderStatusChanger changer = new OrderStatusChanger(getActivity(), getActivity(), order);
                    changer.openStatusDialog();
                    break;
            }
        }
    };


    /**
     * A modal progress dialog covers the request. The server call runs off the main thread, and
     * the result is handled back on it.
     */
    private class ActionRequestTask extends AsyncTask<QueryParams, Void, ServerSelection> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getResources().getString(R.string.wg_loading));
            progressDialog.show();
        }

        @Override
        protected ServerSelection doInBackground(QueryParams... params) {
            return performRequest(params);
        }

        @Override
        protected void onPostExecute(ServerSelection jsonObject) {
            handleResult(jsonObject);
        }

        /**
         * Only params[0] is sent. The connection config returned with the result becomes the app's
         * current connection.
         */
        protected ServerSelection performRequest(QueryParams... params) {
            ServerConnection connection = new ServerConnection(getActivity());
            connection.setStore(MainApp.getInstance().getCurrentConnection());
            connection.replaceParams(params[0]);
            connection.setReportResult(true);
            ServerSelection result = connection.execute();
            MainApp.getInstance().setConnection(result.config);
            return result;
        }

        protected void handleResult(ServerSelection result) {
            // A result that arrives after the fragment is detached is dropped.
            if (getActivity() == null || !isAdded()) {
                return;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // This one error id ends the task with no message.
            if (result.errorId == 1555578) {
                return;
            }
            if (result.json != null) {
                try {
                    // A "success" key wins over "error". An "error" key with an empty message
                    // shows nothing. For example, {"error":""} gives no toast.
                    if (result.json.has("success")) {
                        actionCompleted = true;
                        showToast(getActivity().getResources().getString(R.string.msg_operation_completed));
                        presenter.load();
                    } else if (result.json.has("error")) {
                        String errorMsg = result.json.getString("error");
                        if (!errorMsg.isEmpty()) {
                            showToast(errorMsg);
                        }
                    }
                } catch (JSONException ex) {
                    timber.log.Timber.e(ex);

                }
            } else if (!result.hasError()) {
                showToast(getActivity().getResources().getString(R.string.err_operation_error));
            }
        }

        @Override
        protected void onCancelled() {
            // Closes the progress dialog when the task is cancelled.
            super.onCancelled();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the order under the "item" key that onCreate reads back.
        outState.putParcelable("item", order);
    }
}
