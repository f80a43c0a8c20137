/*
 * Shows the customer list screen. It inflates the layout, wires a RecyclerView to a
 * CustomerAdapter that shares the presenter's customer list, and turns presenter callbacks into
 * adapter notifications. Because the presenter changes that shared list itself, each callback only
 * tells the adapter which rows moved: a full redraw, one row inserted at the end, or one row
 * removed at the end. It also sets up the toolbar menu and a reusable filter dialog whose checkbox
 * writes the connection's showCustomerWithoutOrders flag, stores it and reloads. In two-pane mode
 * the selected customer is reopened when data arrives or when the fragment becomes visible again.
 */
package com.tordabex.customers.list;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.AppUpdateHelper;
import com.tordabex.MainApp;
import com.tordabex.ParentActivity;
import com.tordabex.base.list.ListFragment;
import com.tordabex.database.StoreDao;
import com.tordabex.gcm.PushData;
import com.tordabex.widgets.DividerDecoration;

public class CustomerListFragment extends ListFragment implements CustomerListView {

    private AlertDialog filterDialog;
    private TextView countView;
    private CustomerAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout goes into the inherited rootView before the base class's onCreateView runs,
        // and the count label is kept for setCustomersCount.
        rootView = inflater.inflate(R.layout.fragment_list_customers, container, false);
        connectionNameView = (TextView) rootView.findViewById(R.id.connection_name);
        countView = (TextView) rootView.findViewById(R.id.customers_count);
        super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The presenter is created first because the adapter below is built on the list the
        // presenter returns.
        presenter = new CustomerListPresenter(this);
        recyclerView.setHasFixedSize(false);
        recyclerView.addItemDecoration(new DividerDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // formatDateRange returns the presenter's own customers list, creating it if needed, so
        // rows the presenter adds appear here after a notify call.
        adapter = new CustomerAdapter(getActivity(), ((CustomerListPresenter)presenter).formatDateRange());
        recyclerView.setAdapter(adapter);
        // The base class's onViewCreated runs only after the layout manager and adapter are
        // attached, and the date filter is restored after it.
        super.onViewCreated(view, savedInstanceState);
        presenter.restoreDateFilter();
        // In two-pane mode the action bar title is left unchanged.
        if (!MainApp.getInstance().isTwoPane()) {
            ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            bar.setTitle(getResources().getString(R.string.title_customers));
        }
        ((ParentActivity) getActivity()).navigationView.setCheckedItem(R.id.item_customers);
        updateFilterIcon();
    }

    @Override
    public void hideList() {
        // Redraws every row; the presenter calls this after adding customers or clearing the list.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void updateCounts() {
        // Called after the presenter appends a null placeholder, so the new row has the last
        // index. With 25 customers plus the placeholder the size is 26, so index 25 is inserted
        // and drawn as a progress row.
        adapter.notifyItemInserted(((CustomerListPresenter)presenter).formatDateRange().size() - 1);
    }

    @Override
    public void showList() {
        // Called after the presenter removes the trailing placeholder, so the current size equals
        // the removed index: 26 rows drop to 25, and index 25 is removed.
        adapter.notifyItemRemoved(((CustomerListPresenter)presenter).formatDateRange().size());
    }

    /**
     * Used in two-pane mode once data arrives, so the selected customer opens in the details view.
     */
    @Override
    public void reload() {
        if (adapter != null) {
            if (adapter.getItemCount() > 0) {
                adapter.openSelectedCustomer();
            }
        }
    }

    @Override
    public void setCustomersCount(String customersCount) {
        // The count text arrives as a ready string, for example "0" after refresh.
        countView.setText(customersCount);
    }

    /**
     * On becoming visible again, the list reloads if the store changed, or otherwise if its data
     * changed. In two-pane mode the selected customer is reopened.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            ((ParentActivity) getActivity()).navigationView.setCheckedItem(R.id.item_customers);
            if (!presenter.onStoreChanged()){
                presenter.reloadIfChanged();
            }
            if (MainApp.getInstance().isTwoPane()) {
                adapter.openSelectedCustomer();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The toolbar's own menu is filled instead of the one passed in. It is cleared first so
        // that repeated calls do not stack a second copy of top_menu.
        Menu menuApp = toolbar.getMenu();
        menuApp.clear();
        inflater.inflate(R.menu.top_menu, menuApp);

        //show filter
        filterItem = menuApp.findItem(R.id.action_filter);
        if (menuApp != null) {

            // Filter, sorting and search are shown on this screen; ordered products and barcode
            // scanning are hidden.
            if (filterItem != null){
                filterItem.setVisible(true);
            }

            // Hide Ordered products item
            MenuItem item = menuApp.findItem(R.id.action_ordered_products);
            if (item != null) {
                item.setVisible(false);
            }

            MenuItem itemSorting = menuApp.findItem(R.id.action_sorting);
            if (itemSorting != null) {
                itemSorting.setVisible(true);
            }

            MenuItem itemSearch = menuApp.findItem(R.id.action_search);
            if (itemSearch != null) {
                itemSearch.setVisible(true);
                SearchView searchView = (SearchView) itemSearch.getActionView();
                if (searchView != null) {
                    //set hint and text size
                    AutoCompleteTextView textView = (AutoCompleteTextView)
                            searchView.findViewById(android.support.design.R.id.search_src_text);
                    if (textView != null) {
                        // The search field gets a customer-specific hint and a 15sp text size,
                        // since setTextSize with a single float uses sp.
                        textView.setHint(getResources().getString(R.string.hnt_customer_search_value));
                        textView.setTextSize(15);
                    }
                }
            }
            item = menuApp.findItem(R.id.action_scan_barcode);
            if (item != null) {
                item.setVisible(false);
            }
        }
        // The base class receives the toolbar menu, and the filter icon is refreshed last.
        super.onCreateOptionsMenu(menuApp, inflater);
        updateFilterIcon();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Each handled item returns true so the selection goes no further; anything else falls
        // through to the base class.
        if (id == R.id.action_filter) {
            presenter.showProgress();
            return true;
        } else if (id == R.id.action_refresh) {
            presenter.load();
            return true;
        } else if (id == R.id.action_sorting) {
            presenter.requestWritePermission();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }



    @Override
    public void refreshList() {
        AppUpdateHelper.getInstance().isModuleSupported(5011);
        // The dialog is built once and kept in filterDialog, so later calls only show it again and
        // the listeners below are attached once.
        if (filterDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View dialogView = View.inflate(getActivity(), R.layout.customer_filter, null);
            builder.setView(dialogView);

            builder.setTitle(getActivity().getResources().getString(R.string.customers_filter));
            builder.setCancelable(true);
            // The Apply button gets no listener here. Its handler is attached after show(), since
            // getButton returns the button only once the dialog is shown.
            builder.setPositiveButton(getActivity().getResources().getString(R.string.btn_apply),
                    null);

            filterDialog = builder.create();
            filterDialog.show();
            // This checkbox is captured by both listeners below.
            final CheckBox ordersBox = (CheckBox) filterDialog.findViewById(R.id.with_orders_only);
            // Any dismissal, including back or a tap outside, resyncs the checkbox with the
            // connection's flag and stores that flag in the store row.
            filterDialog.setOnDismissListener(new DialogInterface.OnDismissListener() { // update value on dismiss
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (MainApp.getInstance().getCurrentConnection() == null){
                        return;
                    }
                    ordersBox.setChecked(MainApp.getInstance().getCurrentConnection().showCustomerWithoutOrders == 1);
                    StoreDao storeDao = new StoreDao(getContext());
                    ContentValues values = new ContentValues();
                    values.put("show_customer_without_orders",
                            MainApp.getInstance().getCurrentConnection().showCustomerWithoutOrders);
                    storeDao.updateValues(values, MainApp.getInstance().getCurrentConnection().id);
                }
            });
            filterDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {  // Apply filter
                @Override
                public void onClick(View v) {
                    if (MainApp.getInstance().getCurrentConnection() == null) {
                        filterDialog.dismiss();
                        return;
                    }
                    // The flag is written to the connection before dismiss(). The dismiss listener
                    // therefore stores the new value and checks the box to match it, and then the
                    // icon updates and the list reloads.
                    if (ordersBox.isChecked()) {
                        MainApp.getInstance().getCurrentConnection().showCustomerWithoutOrders = 1;
                    } else {
                        MainApp.getInstance().getCurrentConnection().showCustomerWithoutOrders = 0;
                    }
                    filterDialog.dismiss();
                    updateFilterIcon();
                    presenter.load();
                }
            });
        } else {
            filterDialog.show();
        }
        // Each time the dialog opens, the checkbox is reset from the connection's flag, so a
        // change from an earlier opening that was never applied is not kept. Without a current
        // connection the checkbox is left as it is.
        final CheckBox ordersBox = (CheckBox) filterDialog.findViewById(R.id.with_orders_only);
        if (MainApp.getInstance().getCurrentConnection() == null){
            return;
        }
        if (MainApp.getInstance().getCurrentConnection().showCustomerWithoutOrders == 1) {
            ordersBox.setChecked(true);
        } else {
            ordersBox.setChecked(false);
        }

    }

    /**
     * Push messages are handed to the presenter, which may reload the rows already shown.
     */
    public void onPushMessage(PushData message) {
        ((CustomerListPresenter)presenter).onPushMessage(message);
    }
}
