/*
 * Order products tab that loads items page by page as the user scrolls. A scroll listener calls
 * loadNextPage when the last visible item comes within visibleThreshold of the end. loadNextPage
 * builds a get_orders_info query for the next page and runs it on a LoadOrderInfoTask. The task's
 * result goes through handleResponse to setData. The loading flag and previousTotal limit requests
 * to one per growth of the list, and reset restores page, flag and counter for a fresh start. The
 * fragment registers as the parent OrderDetailsFragment's productsTab.
 */
package com.tordabex.orders.details.tabs;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tordabex.MainApp;
import com.tordabex.connection.QueryParams;
import com.tordabex.connection.ServerConnection;
import com.tordabex.connection.ServerSelection;
import com.tordabex.orders.OrderModel;
import com.tordabex.orders.details.OrderDetailsFragment;
import com.tordabex.products.list.ProductListAdapter;
import com.tordabex.util.ConnectionErrorHandler;
import com.tordabex.util.DebugLog;

import com.tordabex.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaginatedOrderProductsFragment extends OrderItemsBaseFragment {

    /**
     * Number of the last page requested. loadNextPage increments it before building the query, and
     * a discarded result decrements it.
     */
    int page = 1;
    private ProductListAdapter productsAdapter;
    private LoadOrderInfoTask loadTask;
    private int previousTotal = 0;
    /**
     * True while a page is expected. It starts true, so the first scroll down only records the
     * current item count.
     */
    private boolean loading = true;
    /**
     * How many rows before the end trigger the next load.
     */
    private int visibleThreshold = 5;
    int firstVisibleItem, visibleCount, totalCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getParentFragment() instanceof OrderDetailsFragment)
            ((OrderDetailsFragment) getParentFragment()).productsTab = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        productsAdapter = new ProductListAdapter(activity, products, true);
        productsAdapter.setShowStatusDetails(true);
        recycler.setAdapter(productsAdapter);
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Upward or purely horizontal scrolls never trigger loading.
                if (dy > 0) //check for scroll down
                {
                    visibleCount = layoutManager.getChildCount();
                    totalCount = layoutManager.getItemCount();
                    firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                    if (loading) {
                        // Example: 25 items are loaded, previousTotal is 0 and loading is true.
                        // The first scroll down sets previousTotal to 25 and clears loading. With
                        // 6 rows visible from position 14, 25 - 6 = 19 <= 14 + 5 = 19, so the next
                        // page is requested. loading is then set again until the item count grows
                        // past 25.
                        if (totalCount > previousTotal) {
                            loading = false;
                            previousTotal = totalCount;
                            DebugLog.log("Last Item Wow !");
                        }
                    }
                    if (!loading && (totalCount - visibleCount)
                            <= (firstVisibleItem + visibleThreshold)) {
                        // End has been reached
                        DebugLog.log("end called");

                        loadNextPage();

                        loading = true;
                    }
                }
            }
        });
        return v;
    }

    public void reset() {
        page = 1;
        loading = true;
        previousTotal = 0;
        if (productsAdapter != null)
            productsAdapter.clearProducts();
    }

    public void loadNextPage() {
        if (MainApp.getInstance().getCurrentConnection() == null) {
            // With no current connection, the error handler gets a fixed code and no request is
            // made.
            new ConnectionErrorHandler(context, activity).handleErrorCode(1555561);
            return;
        }

        // A running task blocks a new request only when page > 1. At page 1, a new task starts
        // anyway.
        if (loadTask != null)
            if (loadTask.getStatus() != AsyncTask.Status.FINISHED && page > 1) {
                return;
            }

        // page is incremented before the request. So after reset, the first call asks for page 2.
        page++;
        OrderModel orderModel = order;
        QueryParams p = new QueryParams();
        p.put("call_function", "get_orders_info");
        p.put("order_id", order.getId_order());
        p.put("show", String.valueOf(25)); // page size
        p.put("page", String.valueOf(page));

        // Thumbnails are requested only when the connection's show_product_thumb setting (showProductThumb)
        // is 1.
        if (MainApp.getInstance().getCurrentConnection().showProductThumb != 1)
            p.put("without_thumbnails", "1");

        p.put("only_items", "1");

        loadTask = new LoadOrderInfoTask();
        loadTask.execute(p);
    }

    private class LoadOrderInfoTask extends AsyncTask<QueryParams, Integer, JSONObject> {

        @Override
        protected JSONObject doInBackground(QueryParams... queries) {
            return fetchOrderInfo(queries);
        }

        @Override
        protected void onPreExecute() {
            // The null placeholder is added only when products are already shown and page is
            // beyond 1. The same condition removes it in deliverResult.
            if (products.size() > 0 && page > 1) {
                // null item is the placeholder shown at the end while the next page loads
                products.add(null);
                productsAdapter.notifyItemInserted(products.size() - 1);
            }
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            deliverResult(response);
        }

        protected JSONObject fetchOrderInfo(QueryParams... arrays) {
            JSONObject json;
            ServerConnection connection = new ServerConnection();
            connection.setActivity(activity);
            connection.setStore(MainApp.getInstance().getCurrentConnection());
            connection.replaceParams(arrays[0]);
            connection.setReportResult(true);
            // Runs on the background thread. The connection config returned with the result
            // replaces the app's current connection.
            ServerSelection result = connection.execute();
            MainApp.getInstance().setConnection(result.config);
            json = result.json;
            return json;
        }

        protected void deliverResult(JSONObject data) {

            // Removes the trailing placeholder before any other handling, so it is gone whether
            // the request succeeded or not.
            if (products.size() > 0 && page > 1) {
                if (products.get(products.size() - 1) == null) {
                    products.remove(products.size() - 1);
                    productsAdapter.notifyItemRemoved(products.size());
                }
            }

            DebugLog.log("OrdersListFragment - result: " + data);
            // A null response or a detached fragment rolls page back, so the same page is asked
            // for next time. It also clears loading, so the next scroll can retry.
            if (getActivity() == null || data == null) {
                page--;
                loading = false;
                return;
            }

            handleResponse(data);
            DebugLog.log("result: " + data);
        }
    }

    public void handleResponse(JSONObject result) {

        JSONArray products_array;

        if (result.has("order_products")) {
            try {
                products_array = result.getJSONArray("order_products");
                // A missing or empty array adds no items. The item count then never exceeds
                // previousTotal, loading stays true, and the scroll listener makes no further
                // request.
                if (products_array.length() > 0) {
                    setData(products_array);
                }
            } catch (JSONException e1) {
                Logger.error(e1);
            }
        }
    }

    @Override
    protected void onProductsLoaded() {
        if (productsAdapter == null)
            productsAdapter = new ProductListAdapter(activity, products, true);
        else {
            // Passes the whole accumulated products list, not just the newly parsed page.
            productsAdapter.addProducts(products);
        }
    }
}
