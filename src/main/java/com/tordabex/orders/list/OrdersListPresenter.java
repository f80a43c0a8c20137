/*
 * Pages orders from the server 25 at a time into the orders list, filtered by date range, search
 * text and statuses, and sorted by the saved sort order. It keeps that list current when push
 * messages arrive. loadData builds a fresh page request unless a push refresh is pending; in that
 * case it resends ordersRequest as onPushReceived edited it. showResult then appends a page,
 * replaces the whole list, or updates the one order named by a status push. isRefreshing and
 * isSearchMode choose among these paths, and a null entry at the end of orders stands for the
 * loading footer.
 */
package com.tordabex.orders.list;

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
import com.tordabex.orders.OrderModel;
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

class OrdersListPresenter extends DateFilterPresenter {

    /**
     * Set by onPushReceived. It makes loadData resend ordersRequest unchanged and makes
     * onPreExecute skip the loading UI. showResult clears it when it handles an error or a JSON
     * response.
     */
    private boolean isRefreshing = false;

    /**
     * Set only for a status push whose order is loaded, so that showResult patches that one order
     * instead of replacing the list.
     */
    private boolean isSearchMode = false;

    private OrderListView listView;

    /**
     * Kept between calls so a push can edit it and send it again.
     */
    private QueryParams ordersRequest;

    /**
     * Created only by formatDateRange, which must therefore run before any other method touches
     * orders. The last entry may be null while a next page loads.
     */
    private List<OrderModel> orders;

    OrdersListPresenter(DateFilterView view) {
        super(view);
        listView = (OrderListView) view;
    }

    @Override
    public void loadData() {

        if (isUpToDate()) return;

        yFlag = MainApp.getInstance().getCurrentConnection().showNotRegisteredCustomers == 1;
        xFlag = MainApp.getInstance().getCurrentConnection().showCustomerWithoutOrders == 1;

        if (MainApp.getInstance().getCurrentFilter() != null) {
            lastCriteria = MainApp.getInstance().getCurrentFilter();
        } else {
            lastCriteria = SettingsHelper.getInstance().getShopName();
        }

        // "-1" as criteria means no status was chosen, so the empty view and a hint are shown and
        // no request is sent.
        if (lastCriteria.equals("-1")) {
            listView.showEmpty();
            listView.showSnackbar(MainApp.getInstance().getString(R.string.choose_some_criteria_in_filter));
            return;
        }

        if (!isRefreshing) {
            ordersRequest = new QueryParams();
            // Pre-incremented, so the first call asks for page 1. A failed page is undone by
            // dropFailedPage.
            ordersRequest.put("page", String.valueOf(++loadedPages));
            ordersRequest.put("show", String.valueOf(25));
            ordersRequest.put("call_function", "get_orders");
            ordersRequest.put("orders_from", fromDateText);
            ordersRequest.put("orders_to", toDateText);
            if (searchText != null && searchText.length() > 0) {
                ordersRequest.put("search_order_id", searchText);
            }
            // loads the saved sort criteria
            if (selectedFilter == null) {
                onStop();
            }
            if (selectedFilter == null) {
                onStop();
            }
            // The sort key and direction come from the selectedFilter loaded by onStop.
            ordersRequest.put("sort_by", selectedFilter.getKey());

            if (selectedFilter.isAscending()) {
                ordersRequest.put("order_by", "asc");
            } else {
                ordersRequest.put("order_by", "desc");
            }
            if (MainApp.getInstance().getCurrentFilter() != null) {
                lastCriteria = MainApp.getInstance().getCurrentFilter();
            } else {
                lastCriteria = SettingsHelper.getInstance().getShopName();
            }
            // An empty criteria string adds no statuses parameter.
            if (!lastCriteria.isEmpty()) {
                ordersRequest.put("statuses", lastCriteria);
            }
        }

        task = new AsyncTask<QueryParams, Void, ServerSelection>() {

            @Override
            protected void onPreExecute() {
                // A push refresh leaves the spinner, the empty view and the footer alone.
                if (isRefreshing) {
                    return;
                }
                view2.onDataLoaded();
                // The spinner shows only for the first page. Later pages add a footer entry
                // instead, and only when the list already has orders.
                if (loadedPages == 1) {
                    view2.showLoading();
                }
                view2.hideEmpty();
                if (orders.size() > 0) {
                    if (loadedPages > 1) {
                        // a null entry marks the loading footer
                        orders.add(null);
                        view2.updateCounts();
                    }
                }
            }

            @Override
            protected ServerSelection doInBackground(QueryParams... params) {
                ServerConnection instance = new ServerConnection();
                instance.setStore(MainApp.getInstance().getCurrentConnection());
                instance.replaceParams(params[0]);
                return instance.execute();
            }

            @Override
            protected void onPostExecute(ServerSelection result) {
                showResult(result);
            }

            @Override
            protected void onCancelled() {
                if (!loading) {
                    view.hideLoading();
                    view.showEmpty();
                } else {
                    loading = false;
                }
            }

            protected void showResult(ServerSelection result) {
                view2.hideLoading();
                // Each failure path goes through dropFailedPage, so the footer is removed and the
                // page counter is restored.
                if (result == null) {
                    dropFailedPage();
                    view.showEmpty();
                    return;
                }
                if (result.hasError()) {
                    view.showToast(ConnectionErrorHandler.getInstance().getErrorMessage(result.errorId));
                    dropFailedPage();
                    view.showEmpty();
                    // Only the error path also ends a pending push refresh.
                    isRefreshing = false;
                    isSearchMode = false;
                    return;
                }

                if (result.json == null) {
                    dropFailedPage();
                    view.showEmpty();
                    return;
                }

                if (isRefreshing) {
                    isRefreshing = false;
                    if (isSearchMode) {
                        isSearchMode = false;
                        JSONArray array = result.json.optJSONArray("orders");
                        // A status search uses only the first returned order, and an empty array
                        // leaves the list untouched. Each loaded row with that id gets the new
                        // status_code and ord_status and is redrawn.
                        if (array.length() == 0) return;
                        JSONObject jsonOrder = array.optJSONObject(0);
                        int responseId = jsonOrder.optInt("id_order");
                        int size = orders.size();
                        for (int i = 0; i < size; i++) {
                            if (orders.get(i) != null && orders.get(i).getOrderId() == responseId) {
                                orders.get(i).setStatus_code(jsonOrder.optString("status_code"));
                                orders.get(i).setOrd_status(jsonOrder.optString("ord_status"));
                                listView.notifyOrderChanged(i);
                            }
                        }
                    } else {
                        // After a new_order push, the list is replaced with the combined fetch of
                        // every page loaded so far.
                        orders.clear();
                        addOrders(result.json);
                    }
                } else {
                    // An appended page is dropped if the task was cancelled, the fragment is
                    // detached or the view is inactive.
                    if (isCancelled()) return;
                    if (((AbandonedOrdersFragment) view2).getActivity() == null)
                        return;
                    if (!view2.isViewActive()) return;
                    if (orders.size() > 0) {
                        if (loadedPages > 1) {
                            // The footer is removed before the new page is appended.
                            if (orders.get(orders.size() - 1) == null) {
                                orders.remove(orders.size() - 1);
                                view2.showList();
                            }
                        }
                    }
                    view.hideEmpty();

                    showTotals(result.json);

                    addOrders(result.json);
                }
            }
        };
        task.execute(ordersRequest);
    }

    public List<OrderModel> formatDateRange() {
        // Creates the list on first use and returns the same instance after that.
        if (orders == null) orders = new ArrayList<>();
        return orders;
    }

    void getCombinations() {
        // When the module check fails, average stats are hidden and nothing loads. An empty search
        // shows an error instead of loading.
        if (!AppUpdateHelper.getInstance().isModuleSupported(5008)) {
            listView.hideAverageStats();
            return;
        }
        if (TextUtils.isEmpty(searchText)) {
            listView.showErrorResource(R.string.search_orders_email_empty);
            return;
        }
        listView.setSearchQuery(searchText);
        load();
    }

    @Override
    public void onStart() {
        // Offers four sort choices with the keys id, name, total and qty, which loadData sends as
        // sort_by.
        Resources resources = MainApp.getInstance().getResources();
        items.add(new FilterCriteria(resources.getString(R.string.str_order_id), "id"));
        items.add(new FilterCriteria(resources.getString(R.string.customer_name), "name"));
        items.add(new FilterCriteria(resources.getString(R.string.str_total), "total"));
        items.add(new FilterCriteria(resources.getString(R.string.products_quantity), "qty"));
    }

    @Override
    public void refresh() {
        // Empties the list and resets the shown count and total to "0" and "0.00".
        orders.clear();
        view2.hideList();
        ((OrderListView) view2).setOrdersCount("0");
        ((OrderListView) view2).setTotalsSum("0.00");
    }

    private void dropFailedPage() {
        // For example, if page 3 fails, the footer is removed and loadedPages goes back to 2, so
        // the next loadData asks for page 3 again.
        if (orders.size() > 0 && loadedPages > 1 && orders.get(orders.size() - 1) == null) {
            orders.remove(orders.size() - 1);
            view2.showList();
        }
        // A search refresh asked for no new page.
        if (!isSearchMode) loadedPages--;
    }

    private void showTotals(JSONObject json) {

        if (json == null) return;

        // itemCount and the shown count both come from "orders_count", which defaults to "0".
        itemCount = VersionUtils.parseInt(json.optString("orders_count", "0"));

        ((OrderListView) view2).setOrdersCount(json.optString("orders_count", "0"));
        ((OrderListView) view2).setTotalsSum(json.optString("orders_total", "0.00"));
    }

    private void addOrders(JSONObject response) {
        // A missing response shows the empty view only on the first page; on later pages the list
        // is kept.
        if (response == null && loadedPages == 1) {
            view2.showEmpty();
            return;
        }

        if (response == null) return;

        JSONArray ordersJson = response.optJSONArray("orders");

        if (ordersJson != null && ordersJson.length() > 0) {
            Gson gson = new Gson();

            // Each order is parsed on its own with Gson, so a bad entry is logged and skipped
            // without losing the others.
            for (int i = 0; i < ordersJson.length(); i++) {
                try {
                    OrderModel order = gson.fromJson(ordersJson.getJSONObject(i).toString(), OrderModel.class);
                    orders.add(order);
                } catch (JSONException e) {
                    timber.log.Timber.e(e);
                }
            }
            view2.hideList();
            // In two-pane mode the view is also reloaded after new orders arrive.
            if (MainApp.getInstance().isTwoPane()) {
                view2.reload();
            }
        }
        // An empty first page shows the empty view.
        if (loadedPages == 1 && ordersJson != null && ordersJson.length() == 0) {
            view2.showEmpty();
        }
    }

    void onPushReceived(PushData data) {
        // Pushes are ignored for these dateFilter values.
        if (dateFilter == 1 || dateFilter == 3 || dateFilter == 5 || dateFilter == 7 || dateFilter == 9) {
            return;
        }
        isRefreshing = true;
        // A new_order push refetches everything loaded so far as one request. For example, with 2
        // pages loaded, loadedPages becomes 3 and the request asks for show=75 from page 0.
        // ordersRequest must already exist from an earlier loadData. An order id that an earlier
        // status push put in search_order_id gives way to the list's own search.
        if (data.title.equals("new_order")) {
            if (TextUtils.isEmpty(searchText)) {
                ordersRequest.remove("search_order_id");
            } else {
                ordersRequest.put("search_order_id", searchText);
            }
            ++loadedPages;
            ordersRequest.put("show", String.valueOf(loadedPages * 25));
            ordersRequest.put("page", String.valueOf(0));
            loadData();
        } else {
            // Any push other than new_order carries an id in data.iconUrl. That id is matched
            // against getId_order of each loaded order, skipping the footer, and the first match
            // sends a search for that order alone.
            isSearchMode = true;
            List<OrderModel> ordersCopy = new ArrayList<>();
            ordersCopy.addAll(orders);
            for (int i = 0, size = ordersCopy.size(); i < size; i++) {
                if (ordersCopy.get(i) == null) continue;
                if (ordersCopy.get(i).getId_order().equals(data.iconUrl)) {
                    ordersRequest.put("search_order_id", data.iconUrl);
                    loadData();
                    return;
                }
            }
            // No loaded order matched, so the push flags are reset and nothing is requested.
            isRefreshing = false;
            isSearchMode = false;
        }

    }

    @Override
    public void onStop() {
        // Without a connection, selectedFilter is left as it was.
        if (MainApp.getInstance().getCurrentConnection() == null) return;

        PreferenceController controller = new PreferenceController(MainApp.getInstance());
        // Reads the sort order saved under "ordersFragment". The order-id default is saved back,
        // so later reads find it.
        selectedFilter = controller.loadSortOrder("ordersFragment");
        if (selectedFilter == null) {
            selectedFilter = new FilterCriteria(MainApp.getInstance().getString(R.string.str_order_id), "id");
            controller.saveSortOrder("ordersFragment", selectedFilter);
        }
    }

    public void updateOrder(OrderModel order) {
        // Replaces every loaded entry whose order id matches and redraws that row. A null order
        // matches nothing, and footer entries are skipped.
        for (int i = 0, size = formatDateRange().size(); i < size; i++) {
            if (order == null) continue;
            if (formatDateRange().get(i) == null) continue;
            if (order.getOrderId() == formatDateRange().get(i).getOrderId()) {
                formatDateRange().set(i, order);
                listView.notifyOrderChanged(i);
            }
        }
    }
}
