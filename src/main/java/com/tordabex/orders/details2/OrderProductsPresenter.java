/*
 * Loads one order's pickup product list from the current store connection on an AsyncTask and
 * pushes it into an OrderDetailsView. setOrder must run before load or refresh, because both read
 * the order, and a new order id starts a load. Each load first resets the view through refresh. On
 * success it sets the count and the products, and it enables barcode input and the scan button
 * only when the list is not empty.
 */
package com.tordabex.orders.details2;

import android.os.AsyncTask;

import com.tordabex.MainApp;
import com.tordabex.base.detail.DetailPresenter;
import com.tordabex.base.detail.DetailView;
import com.tordabex.connection.QueryParams;
import com.tordabex.connection.ServerConnection;
import com.tordabex.connection.ServerSelection;
import com.tordabex.orders.OrderModel;
import com.tordabex.util.ConnectionErrorHandler;
import com.tordabex.util.VersionUtils;

import org.json.JSONArray;

public class OrderProductsPresenter extends DetailPresenter {

    private OrderModel order;

    private OrderDetailsView detailsView;

    public OrderProductsPresenter(DetailView view) {
        super(view);
        detailsView = (OrderDetailsView) view;
    }

    @Override
    public void load() {

        // With no current connection, nothing is requested and the view keeps its state.
        if (MainApp.getInstance().getCurrentConnection() == null) return;

        // A running load is cancelled so that only the newest request fills the view.
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            task.cancel(true);
        }

        QueryParams params = new QueryParams();
        params.put("call_function", "get_order_product_list_pickup");
        params.put("order_id", order.getId_order());

        task = new AsyncTask<QueryParams, Void, ServerSelection>() {
            @Override
            protected void onPreExecute() {
                // The header is filled and the list and controls are reset before the spinner
                // shows.
                refresh();
                view.showLoading();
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
                showProducts(result);
            }

            @Override
            protected void onCancelled() {
                // After load has replaced task, a cancelled older task finds a different task here
                // and leaves the newer load's spinner alone.
                if (task != this) return;
                view.hideLoading();
                view.showEmpty();
            }

            protected void showProducts(ServerSelection result) {
                view.hideLoading();

                // A null result, an error or a missing JSON body each end in the empty view; an
                // error also shows a toast with the message for its errorId.
                if (null == result) {
                    view.showEmpty();
                    return;
                } else if (result.hasError()) {
                    view.showToast(ConnectionErrorHandler.getInstance().getErrorMessage(result.errorId));
                    view.showEmpty();
                    return;
                } else if (result.json == null) {
                    view.showEmpty();
                    return;
                }
                // The tab count comes from the trimmed "o_products_count" string, parsed by
                // VersionUtils.parseInt.
                int totalProducts = VersionUtils.parseInt(result.json.optString("o_products_count").trim());
                detailsView.setProductsCount(totalProducts);

                JSONArray orderItems = result.json.optJSONArray("order_products");
                // A missing array is handled as an empty one, so the list is still set, and the
                // barcode controls stay disabled from refresh.
                if (orderItems == null) orderItems = new JSONArray();
                detailsView.setProducts(orderItems);
                if (orderItems.length() > 0) {
                    detailsView.enableBarcodeInput();
                    detailsView.showScanButton();
                }

            }
        };
        task.execute(params);
    }

    @Override
    public void refresh() {
        detailsView.setCustomerName(order.getCustomer());
        detailsView.setOrderId(order.getId_order());
        detailsView.disableBarcodeInput();
        detailsView.clearProducts();
        detailsView.clearBarcodeInput();
        detailsView.hideScanButton();
    }

    public void setOrder(OrderModel order) {
        OrderModel oldOrder = this.order;
        this.order = order;

        // Loads for the first order, or when the id changes. For example, binding order 42 again
        // after order 42 does not reload.
        if (oldOrder == null || oldOrder.getOrderId() != order.getOrderId()) {
            load();
        }
    }
}
