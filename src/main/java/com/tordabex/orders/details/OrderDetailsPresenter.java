/*
 * Loads one order's details from the app's current store connection and pushes them into
 * OrderDetailsFragment. setOrder starts a load when the order id or the active connection has
 * changed. load cancels any running request, resets the view through refresh, then fills the
 * header, tabs and invoice flag from the "get_orders_info" response. A push for the shown order
 * sets refreshPending, so that load only updates the status and leaves the tabs as they are.
 */
package com.tordabex.orders.details;

import android.graphics.Color;
import android.os.AsyncTask;

import com.tordabex.MainApp;
import com.tordabex.base.detail.DetailPresenter;
import com.tordabex.base.detail.DetailView;
import com.tordabex.connection.QueryParams;
import com.tordabex.connection.ServerConnection;
import com.tordabex.connection.ServerSelection;
import com.tordabex.gcm.PushData;
import com.tordabex.orders.OrderModel;
import com.tordabex.util.ConnectionErrorHandler;
import com.tordabex.util.SettingsHelper;
import com.tordabex.util.VersionUtils;

import org.json.JSONArray;
import org.json.JSONObject;

class OrderDetailsPresenter extends DetailPresenter {

    /**
     * True while a push-triggered reload runs. onPreExecute then skips the reset and the loading
     * state, and handleResult stops after the status update. It is cleared on result, on error,
     * and when a new load cancels a running one.
     */
    private boolean refreshPending;
    private OrderModel order;
    /**
     * The same view the base class holds, cast once to the fragment for its order-specific
     * setters.
     */
    private OrderDetailsFragment view3;
    private JSONArray actions;
    private boolean hasInvoice;

    OrderDetailsPresenter(DetailView detailView) {
        super(detailView);
        this.view3 = (OrderDetailsFragment) detailView;
    }

    /**
     * Example: the same order id on the same connection id as the last load causes no request. The
     * same order after switching stores reloads, because position still holds the old connection
     * id.
     */
    public void setOrder(OrderModel value) {
        OrderModel oldValue = order;
        order = value;
        if (oldValue == null || oldValue.getOrderId() != order.getOrderId()) {
            load();
        } else if (MainApp.getInstance().getCurrentConnection() == null
                || position != MainApp.getInstance().getCurrentConnection().id) {
            load();
        }
    }

    @Override
    public void load() {
        // A load still running is cancelled; its onCancelled leaves the view alone once a newer
        // load has taken its place, and the new load is a full one.
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            task.cancel(true);
            refreshPending = false;
        }

        // With no connection nothing loads, and position keeps its previous value.
        if (MainApp.getInstance().getCurrentConnection() == null) {
            return;
        }
        // Records which connection this load used, so setOrder can detect a store change.
        position = MainApp.getInstance().getCurrentConnection().id;
        QueryParams queryParams = new QueryParams();
        queryParams.put("call_function", "get_orders_info");
        queryParams.put("order_id", order.getId_order());
        // Asks for the first page of up to 25 products.
        queryParams.put("show", String.valueOf(25));
        queryParams.put("page", "1");

        task = new AsyncTask<QueryParams, Void, ServerSelection>() {

            @Override
            protected void onPreExecute() {
                // onPreExecute runs on the calling thread during execute, so the view is reset
                // before the request starts.
                if (!refreshPending) {
                    refresh();
                    view.showLoading();
                }
            }

            @Override
            protected ServerSelection doInBackground(QueryParams... params) {
                return performRequest(params);
            }

            @Override
            protected void onPostExecute(ServerSelection result) {
                handleResult(result);
            }


            protected ServerSelection performRequest(QueryParams... params) {
                ServerConnection connection = new ServerConnection();
                connection.setStore(MainApp.getInstance().getCurrentConnection());
                connection.replaceParams(params[0]);
                return connection.execute();
            }

            @Override
            protected void onCancelled() {
                // A superseded task returns here, so only the newest task touches the view.
                if (task != this) {
                    return;
                }
                view.hideLoading();
                view.showEmpty();
            }

            protected void handleResult(ServerSelection result) {
                view.hideLoading();
                if (result == null) {
                    view.showEmpty();
                    return;
                }
                // A server error shows its mapped message, ends any push refresh and shows the
                // empty state.
                if (result.hasError()) {
                    view.showToast(ConnectionErrorHandler.getInstance().getErrorMessage(result.errorId));
                    refreshPending = false;
                    view.showEmpty();
                    return;
                }
                JSONObject resultObj = result.json;
                if (resultObj == null) {
                    view.showEmpty();
                    return;
                }

                JSONObject orderObject = result.json.optJSONObject("order_info");
                ((OrderDetailsFragment) view).showEditButton();
                // The status is copied into the shared order and shown even for a push refresh;
                // the rest of the response is used only by a full load.
                order.setOrd_status(orderObject.optString("status"));
                order.setStatus_code(orderObject.optString("status_code"));
                int color = SettingsHelper.getColor(order.getStatus_code(), Color.BLACK);
                view3.setStatus(order.getOrd_status(), color);
                if (refreshPending) {
                    refreshPending = false;
                    return;
                }
                String totalPaid = orderObject.optString("total_paid");
                customerId = orderObject.optInt("id_customer");
                view3.setTotal(totalPaid);
                // The product count string is trimmed before VersionUtils.parseInt and shown on
                // tab 0, the products tab.
                view3.updateTab(0, VersionUtils.parseInt(result.json.optString("o_products_count").trim()));
                JSONArray products = result.json.optJSONArray("order_products");
                actions = result.json.optJSONArray("actions");
                view3.showProducts(products, order);
                ((OrderDetailsFragment) view).showTracking(result.json);
                ((OrderDetailsFragment) view).showHistory(result.json);

                parseInvoice(result.json);

            }
        }.execute(queryParams);
    }

    private void parseInvoice(JSONObject response) {
        // Only the exact string "1" counts. A missing key gives "" from optString, so the flag is
        // false.
        hasInvoice = response.optString("pdf_invoice").equals("1");
        // refresh makes the fragment rebuild its options menu against the new flag.
        if (view instanceof OrderDetailsView) {
            ((OrderDetailsView) view).refresh();
        }
    }

    public boolean hasPdfInvoice() {
        // False until a load has parsed a response.
        return hasInvoice;
    }


    @Override
    public void refresh() {
        // Fills the header from the cached order, hides the edit control and empties every tab
        // until the response arrives.
        view3.setTotal(order.getTotal_paid());
        view3.setDate(order.getDate_add());
        view3.setHeaderText(order.getCustomer());
        view3.setTitleId(order.getId_order());
        view3.hideEditButton();
        view3.refreshInfo();
        view3.refreshTracking();
        view3.refreshHistory();
        view3.refreshProducts();
    }

    public void onPushReceived(PushData pushData) {
        // A push counts only when its iconUrl equals this order's id, and it triggers a
        // status-only reload.
        if (pushData.iconUrl.equals(order.getId_order())) {
            refreshPending = true;
            load();
        }
    }

    public void showInvoice() {
        // An unknown status code falls back to Color.BLACK.
        int color = SettingsHelper.getColor(order.getStatus_code(), Color.BLACK);
        view3.showInvoice(order.getOrd_status(), color);
    }


    public void setStatus(String status, String statusCode) {
        // Updates only the cached order; the caller updates the visible status itself.
        order.setStatus_code(statusCode);
        order.setOrd_status(status);
    }
}
