/*
 * Shows an orders list under a header with the store name, a totals sum and an order count. An
 * OrdersListPresenter loads the data and drives the screen through the OrderListView callbacks.
 * The rows come from an OrderListAdapter built on the list returned by the presenter's
 * formatDateRange, and updateCounts and showList work out positions from that list's size. Each
 * time the fragment becomes visible it reloads when needed and, in two-pane mode, refills the
 * details pane. Updated orders arrive through onOrderSelected and push data through
 * handleNotification.
 */
package com.tordabex.orders.list;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.AppUpdateHelper;
import com.tordabex.MainApp;
import com.tordabex.ParentActivity;
import com.tordabex.base.OrderCallback;
import com.tordabex.base.list.ListFragment;
import com.tordabex.gcm.PushData;
import com.tordabex.orders.OrderModel;
import com.tordabex.util.VersionUtils;
import com.tordabex.widgets.DividerDecoration;

/**
 * Implements OrderCallback so that an updated order can be passed back into the list. It also
 * receives popup-menu clicks from the rows and forwards them to the presenter.
 */
public class AbandonedOrdersFragment extends ListFragment implements PopupMenu.OnMenuItemClickListener, OrderCallback,
        OrderListView {
    private OrderListAdapter adapter;
    private TextView totalsSumView;
    private TextView ordersCountView;
    private TextView connectionName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list_orders_abandoned, container, false);
        connectionName = (TextView)rootView.findViewById(R.id.connection_name);
        totalsSumView = (TextView) rootView.findViewById(R.id.tvAbandonedCartsTotalsSum);
        ordersCountView = (TextView) rootView.findViewById(R.id.tvAbandonedCartsCount);

        super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The presenter is created first because the adapter's list comes from
        // presenter.formatDateRange().
        presenter = new OrdersListPresenter(this);

        recyclerView.setHasFixedSize(false); //order list height may differ
        recyclerView.addItemDecoration(new DividerDecoration(getActivity(), 1));
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        adapter = new OrderListAdapter(getActivity(), ((OrdersListPresenter) presenter).formatDateRange(), false);
        adapter.setMenuItemClickListener(this);
        recyclerView.setAdapter(adapter);
        // Single mode lets only one row be swiped open at a time.
        adapter.setMode(com.daimajia.swipe.util.Attributes.Mode.Single);


        presenter.loadData();
        super.onViewCreated(view, savedInstanceState);

        if (!MainApp.getInstance().isTwoPane())
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(MainApp.getInstance().getResources().getString(R.string.title_orders));

        ((ParentActivity) getActivity()).navigationView.setCheckedItem(R.id.item_orders);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            //Navigation drawer highlighting.
            ((ParentActivity) getActivity()).navigationView.setCheckedItem(R.id.item_orders);

            //Reload when the store or the filter criteria changed while hidden
            if (!presenter.onStoreChanged())
                presenter.reloadIfChanged();

            // Runs each time the fragment is shown, after any reload above.
            presenter.refresh2();
            // In two-pane mode the details pane is refilled for the selected or first row.
            if (MainApp.getInstance().isTwoPane()) {
                adapter.selectPendingOrder();
            }
            // The filter check needs a current connection. An orderStatuses value of "-1" shows a
            // snackbar asking the user to choose filter criteria.
            if (MainApp.getInstance().getCurrentConnection() == null) {
                return;
            }
            String filterId = MainApp.getInstance().getCurrentConnection().orderStatuses;
            if (filterId.equals("-1")) {
                showSnackbar(MainApp.getInstance().getString(R.string.choose_some_criteria_in_filter));
            }
        }
    }

    /**
     * Builds the menu on the fragment's own toolbar rather than on the menu passed in. It clears
     * the toolbar menu, inflates top_menu, shows filter, sorting and search, and hides ordered
     * products and barcode scan. The toolbar's listener handles filter, sorting and refresh; any
     * other item returns false.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Menu toolbarMenu = toolbar.getMenu();
        toolbarMenu.clear();

        inflater.inflate(R.menu.top_menu, toolbarMenu);
        filterItem = toolbarMenu.findItem(R.id.action_filter);
        if (filterItem != null) {
            filterItem.setVisible(true);
        }

        MenuItem orderedProducts = toolbarMenu.findItem(R.id.action_ordered_products);
        if (orderedProducts != null) {
            orderedProducts.setVisible(false);
        }

        MenuItem sorting = toolbarMenu.findItem(R.id.action_sorting);
        if (sorting != null) {
            sorting.setVisible(true);
        }
        MenuItem mSearchMenuItem = toolbarMenu.findItem(R.id.action_search);
        if (mSearchMenuItem != null) {
            mSearchMenuItem.setVisible(true);
            SearchView searchView = (SearchView) mSearchMenuItem.getActionView();

            if (searchView != null) {
                // The search text field is found by the support library's search_src_text id. Its
                // hint and text size change only when that field is present.
                AutoCompleteTextView searchText = (AutoCompleteTextView) searchView.findViewById(android.support.design.R.id.search_src_text);
                if (searchText != null) {
                    searchText.setHint(R.string.hnt_order_search_value);
                    searchText.setTextSize(15);
                }
            }
        }
        MenuItem barcode = toolbarMenu.findItem(R.id.action_scan_barcode);
        if (barcode != null) {
            barcode.setVisible(false);
        }

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Handle the menu item
                int id = item.getItemId();
                switch (id) {
                    case R.id.action_filter:
                        presenter.showProgress();
                        return true;

                    case R.id.action_sorting:
                        presenter.requestWritePermission();
                        return true;

                    case R.id.action_refresh:
                        presenter.refresh2();
                        return true;
                }

                return false;
            }
        });

        // The toolbar menu, not the original menu, is passed up to super.
        super.onCreateOptionsMenu(toolbarMenu, inflater);
    }

    /**
     * Only reselects a row. With an empty adapter it does nothing.
     */
    @Override
    public void reload() {
        if (adapter != null && adapter.getItemCount() > 0)
            adapter.selectPendingOrder();
    }

    @Override
    public void onDataLoaded() {
        refreshLayout.setRefreshing(false);
    }

    /**
     * Implements this callback by showing the update-required dialog with the code 5008.
     */
    @Override
    public void hideAverageStats() {
        AppUpdateHelper.getInstance().showUpdateRequiredDialog(activity, activity, 5008);
    }

    @Override
    public void setStoreName(String name) {
        connectionName.setText(name);
    }

    @Override
    public void setTotalsSum(String sum) {
        // The sum arrives as HTML and is rendered through VersionUtils.fromHtml.
        totalsSumView.setText(VersionUtils.fromHtml(sum));
    }

    @Override
    public void setOrdersCount(String ordersCount) {
        ordersCountView.setText(ordersCount);
    }

    @Override
    public void notifyOrderChanged(int position) {
        adapter.notifyItemChanged(position);
    }

    /**
     * Expands the search view and submits the query, then clears focus from the view.
     */
    @Override
    public void setSearchQuery(String value) {
        searchView.setIconified(false);
        searchView.setQuery(value, true);
        searchView.clearFocus();
    }

    @Override
    public void hideList() {
        // Redraws every row at once.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void updateCounts() {
        // Signals one row inserted at the last index of the list, e.g. a size of 11 notifies
        // position 10.
        adapter.notifyItemInserted(((OrdersListPresenter) presenter).formatDateRange().size() - 1);
    }

    @Override
    public void showList() {
        // Signals a removal at the position equal to the current size, i.e. the slot just past the
        // end. For example, a list that has shrunk to 10 notifies position 10.
        adapter.notifyItemRemoved(((OrdersListPresenter) presenter).formatDateRange().size());
    }

    /**
     * Every popup item leads to getCombinations, whichever item was tapped.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        ((OrdersListPresenter) presenter).getCombinations();
        return true;
    }

    public void handleNotification(PushData data) {
        ((OrdersListPresenter)presenter).onPushReceived(data);
    }

    /**
     * The presenter applies the updated order that arrives through OrderCallback.
     */
    @Override
    public void onOrderSelected(OrderModel orderModel) {
        ((OrdersListPresenter) presenter).updateOrder(orderModel);
    }
}
