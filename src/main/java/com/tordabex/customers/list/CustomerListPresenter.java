/*
 * Loads customers page by page from the store server and keeps them in a list that the adapter
 * shares. loadData builds a get_customers query from the connection flags, date range, search text
 * and sort order, then runs it in an AsyncTask. onPreExecute appends a null placeholder for later
 * pages, doInBackground sends the request, and onPostExecute removes the placeholder, appends the
 * parsed customers and updates the count. A push message switches to reloading mode, where the
 * last query is reused to fetch every loaded row in one request and the list is replaced. On
 * failure the page counter is rolled back so that the same page is requested again.
 */
package com.tordabex.customers.list;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.AppUpdateHelper;
import com.tordabex.MainApp;
import com.tordabex.base.list.DateFilterPresenter;
import com.tordabex.base.list.DateFilterView;
import com.tordabex.connection.QueryParams;
import com.tordabex.connection.ServerConnection;
import com.tordabex.connection.ServerSelection;
import com.tordabex.gcm.PushData;
import com.tordabex.model.FilterCriteria;
import com.tordabex.preferences.PreferenceController;
import com.tordabex.util.ConnectionErrorHandler;
import com.tordabex.util.SettingsHelper;
import com.tordabex.util.VersionUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Presenter for handling business logic of customer flow
 */
public class CustomerListPresenter extends DateFilterPresenter {

    private List<CustomerModel> customers;
    private boolean reloading;
    private QueryParams request;

    CustomerListPresenter(DateFilterView view) {
        super(view);
    }

    /**
     * Creates the list on first use and returns the same object afterwards. It is never reassigned
     * here, so the adapter and this presenter see the same rows.
     */
    public List<CustomerModel> formatDateRange() {
        if (customers == null) {
            customers = new ArrayList<>();
        }
        return customers;
    }

    @Override
    public void loadData() {
        if (isUpToDate()) {
            return;
        }
        // An order status of "-1" combined with hiding customers without orders is replaced by
        // defaults: no statuses, and both unregistered customers and customers without orders
        // shown. A snackbar tells the user.
        if (MainApp.getInstance().getCurrentConnection().orderStatuses.equals("-1") &&
                MainApp.getInstance().getCurrentConnection().showCustomerWithoutOrders == 0) {
            MainApp.getInstance().getCurrentConnection().orderStatuses = "";
            MainApp.getInstance().getCurrentConnection().showNotRegisteredCustomers = 1;
            MainApp.getInstance().getCurrentConnection().showCustomerWithoutOrders = 1;
            view2.showSnackbar(MainApp.getInstance().getResources().getString(R.string.the_default_value_is_set));
        }
        // In reloading mode the previous request is reused as onPushMessage left it; otherwise a
        // fresh query for the next page is built.
        if (!reloading) {
            xFlag = MainApp.getInstance().getCurrentConnection().showCustomerWithoutOrders == 1;
            yFlag = MainApp.getInstance().getCurrentConnection().showNotRegisteredCustomers == 1;
            request = new QueryParams();
            request.put("call_function", "get_customers");
            // The page size is 25 rows.
            request.put("show", String.valueOf(25));
            request.put("customers_from", fromDateText);
            request.put("customers_to", toDateText);
            // Statuses are sent only when module 5011 is reported as supported, and they come from
            // the current filter when one is set.
            if (AppUpdateHelper.getInstance().isModuleSupported(5011)) {
                if (MainApp.getInstance().getCurrentFilter() != null) {
                    lastCriteria = MainApp.getInstance().getCurrentFilter();
                } else {
                    lastCriteria = SettingsHelper.getInstance().getShopName();
                }
                request.put("statuses", lastCriteria);
            }
            if (searchText != null && searchText.length() > 0) {
                request.put("search_val", searchText);
            }
            request.put("cust_with_orders", xFlag ? "1" : "0");
            // When no sort order has been chosen yet, onStop loads the saved one, or else creates,
            // saves and uses sorting by id.
            if (selectedFilter == null) {
                onStop();
            }
            request.put("sort_by", selectedFilter.getSortKey());
            if (selectedFilter.isAscending()) {
                request.put("order_by", "asc");
            } else {
                request.put("order_by", "desc");
            }
            // The counter moves before it is used: after two loaded pages it becomes 3, and page 3
            // is requested. handleResponse undoes this on failure.
            loadedPages++;
            request.put("page", String.valueOf(loadedPages));
        }
        // doInBackground runs the request off the main thread. onPreExecute, onPostExecute and
        // onCancelled run on the main thread, which is where the list and the views are changed.
        task = new AsyncTask<QueryParams, Void, ServerSelection>() {
            protected ServerSelection requestCustomers(QueryParams... params) {
                ServerConnection connection = new ServerConnection();
                connection.setStore(MainApp.getInstance().getCurrentConnection());
                connection.replaceParams(params[0]);
                return connection.execute();
            }

            protected void handleResponse(ServerSelection response) {
                view2.hideLoading();
                // Any failure ends reloading, rolls back the page counter so that the same page is
                // tried again, and drops the trailing placeholder if one was added.
                if (response == null || response.hasError()) {
                    reloading = false;
                    loadedPages--;
                    if (customers.size() > 0 && customers.get(customers.size() - 1) == null) {
                        customers.remove(customers.size() - 1);
                        view2.showList();
                    }
                }
                if (response == null) {
                    view2.showEmpty();
                    return;
                }
                // A server-side error is shown as a toast keyed by errorId, and the list shows
                // its empty state.
                if (response.hasError()) {
                    view2.showToast(ConnectionErrorHandler.getInstance().getErrorMessage(response.errorId));
                    view2.showEmpty();
                    return;
                }
                // A reload replaces the whole list with the response, which holds every row loaded
                // so far.
                if (reloading){
                    reloading = false;
                    customers.clear();
                    addCustomers(response.json);
                } else if (!isCancelled() && ((CustomerListFragment) view2).getActivity() != null &&
                        view2.isViewActive()) {
                    // This branch runs only if the task was not cancelled and the fragment is
                    // still attached and active; view2 must be a CustomerListFragment for that
                    // check. A placeholder exists only for pages after the first.
                    if (customers.size() > 0 && loadedPages > 1 && customers.get(customers.size() - 1) == null) {
                        customers.remove(customers.size() - 1);
                        view2.showList();
                    }
                    view2.hideEmpty();
                    addCustomers(response.json);
                    updateCustomersCount(response.json);
                }
            }

            // When the loading flag is set, cancelling only clears it; otherwise the spinner hides
            // and the empty state shows.
            protected void onCancelled() {
                if (!loading) {
                    view2.hideLoading();
                    view2.showEmpty();
                } else {
                    loading = false;
                }
            }

            // In reloading mode the list stays as shown, with no spinner or placeholder. Otherwise
            // the first page shows the full loading indicator, while each later page appends a
            // null entry that the adapter draws as a progress row.
            protected void onPreExecute() {
                if (reloading){
                    return;
                }
                view2.onDataLoaded();
                if (loadedPages == 1) {
                    view2.showLoading();
                }
                view2.hideEmpty();
                if (customers.size() > 0 && loadedPages > 1) {
                    customers.add(null);
                    view2.updateCounts();
                }
            }

            @Override
            protected ServerSelection doInBackground(QueryParams... params) {
                return requestCustomers(params);
            }

            protected void onPostExecute(ServerSelection response) {
                handleResponse(response);
            }
        };
        task.execute(request);
    }

    /**
     * Reads the customers sort order from preferences into selectedFilter. When none is saved,
     * sorting by customer id is created and saved. Without a current connection nothing happens.
     */
    @Override
    public void onStop() {
        if (MainApp.getInstance().getCurrentConnection() == null) {
            return;
        }
        PreferenceController controller = new PreferenceController(MainApp.getInstance());
        selectedFilter = controller.loadSortOrder("customersFragment");
        if (selectedFilter == null) {
            selectedFilter = new FilterCriteria(MainApp.getInstance().getResources().getString(R.string.str_customer_id), "id");
            controller.saveSortOrder("customersFragment", selectedFilter);
        }
    }

    /**
     * Fills the sort choices; their keys id, name and qty are what loadData sends as sort_by.
     */
    @Override
    public void onStart() {
        Resources res = MainApp.getInstance().getResources();
        items.add(new FilterCriteria(res.getString(R.string.str_customer_id), "id"));
        items.add(new FilterCriteria(res.getString(R.string.customer_name), "name"));
        items.add(new FilterCriteria(res.getString(R.string.orders_quantity), "qty"));
    }

    private void updateCustomersCount(JSONObject json) {
        if (json == null) {
            return;
        }

        // customers_count is read as a string that defaults to "0", so a response without it shows
        // 0; a value of "137" shows as 137.
        itemCount = VersionUtils.parseInt(json.optString("customers_count", "0"));
        ((CustomerListView) view2).setCustomersCount(String.valueOf(itemCount));
    }

    /**
     * Appends customers from the response's customers array. A missing response or an empty array
     * on the first page shows the empty state; on later pages it adds nothing and the list stays
     * as it is.
     */
    private void addCustomers(JSONObject json) {
        if (json != null || loadedPages != 1) {
            JSONArray jsonArray = json != null ? json.optJSONArray("customers") : null;
            if (jsonArray == null || jsonArray.length() <= 0) {
                if (loadedPages == 1) {
                    view2.showEmpty();
                }
            } else {
                Gson gson = new Gson();
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        CustomerModel customer = gson.fromJson(jsonArray.getJSONObject(i).toString(), CustomerModel.class);
                        // Entries without a customer id are skipped, and the adapter redraws after
                        // each entry; a malformed entry is logged and skipped.
                        if (!TextUtils.isEmpty(customer.getId_customer())) {
                            customers.add(customer);
                        }
                        view2.hideList();
                    } catch (JSONException e) {
                        timber.log.Timber.e(e);
                    }
                }
                // When the app is in two-pane mode, reload opens the selected customer, so a details view
                // follows the data that just arrived.
                if (MainApp.getInstance().isTwoPane()) {
                    view2.reload();
                }
            }
        } else {
            view2.showEmpty();
        }
    }

    /**
     * Clears the shared list and sets the count label to "0", and the adapter redraws the list
     * empty.
     */
    @Override
    public void refresh() {
        ((CustomerListView) view2).setCustomersCount("0");
        customers.clear();
        view2.hideList();
    }

    void onPushMessage(PushData data) {
        // For these dateFilter values no reload is issued.
        if (dateFilter == 1 || dateFilter == 3 ||
                dateFilter == 5 || dateFilter == 7 || dateFilter == 9) {
            return;
        }
        // request must already hold a query from an earlier loadData call. The reload fetches page
        // 1 with a size that covers all loaded pages plus one. With 2 pages loaded, loadedPages
        // becomes 3 and show becomes 75, so 75 rows replace the list, and the next ordinary load
        // asks for page 4, which starts at row 76.
        reloading = true;
        loadedPages++;
        request.put("show", String.valueOf(loadedPages * 25));
        request.put("page", String.valueOf(1));
        loadData();
    }
}
