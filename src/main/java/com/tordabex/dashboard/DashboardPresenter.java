/*
 * Fetches store statistics for the dashboard and feeds them into a DashboardView. loadData first
 * resets the current connection's filter settings to defaults when they hold the "-1" marker. It
 * then turns the selected date filter, date range and status criteria into one get_store_stats
 * query and runs it on an AsyncTask. The task clears the screen through refresh before sending,
 * and its onResult parses the reply into order-status models, average-stat rows, counts and graph
 * data. The view, task, date and filter fields come from the base presenter, and a reload cancels
 * a still-running task before replacing it.
 */
package com.tordabex.dashboard;

import android.content.res.Resources;
import android.os.AsyncTask;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.AppUpdateHelper;
import com.tordabex.MainApp;
import com.tordabex.ServerSettings;
import com.tordabex.base.list.DateFilterPresenter;
import com.tordabex.base.list.DateFilterView;
import com.tordabex.connection.QueryParams;
import com.tordabex.connection.ServerConnection;
import com.tordabex.connection.ServerSelection;
import com.tordabex.util.ConnectionErrorHandler;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardPresenter extends DateFilterPresenter {

    DashboardPresenter(DateFilterView view) {
        super(view);
    }

    @Override
    public void loadData() {

        // The reset only happens when statuses hold "-1" and customers without orders are off. It
        // writes straight into the shared connection object, so later loads see the defaults and
        // do not repeat the snackbar.
        String value = "-1";
        if (MainApp.getInstance().getCurrentConnection().orderStatuses.equals(value)
                && MainApp.getInstance().getCurrentConnection().showCustomerWithoutOrders == 0) {
            MainApp.getInstance().getCurrentConnection().orderStatuses = "";
            MainApp.getInstance().getCurrentConnection().showNotRegisteredCustomers = 1;
            MainApp.getInstance().getCurrentConnection().showCustomerWithoutOrders = 1;
            view.showSnackbar(MainApp.getInstance().getResources().getString(R.string.the_default_value_is_set));
        }

        // Read after the reset so the flags reflect any defaults just written; xFlag decides
        // cust_with_orders below.
        xFlag = MainApp.getInstance().getCurrentConnection().showCustomerWithoutOrders == 1;
        yFlag = MainApp.getInstance().getCurrentConnection().showNotRegisteredCustomers == 1;

        // Only a running task is cancelled, and a new task is built below either way. Its
        // onCancelled leaves the view alone once the new task has taken its place.
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            task.cancel(true);
        }

        QueryParams stats = new QueryParams();
        stats.put("call_function", "get_store_stats");

        // maps the selected date filter to the server's custom_period code
        int type = -1;
        // For example, dateFilter 7 sends custom_period 8 and 10 sends 7; 11 and any value not
        // listed, such as 4, stay at -1, so the query carries no custom_period.
        if (dateFilter == 11) {
            type = -1;
        } else if (dateFilter == 3) {
            type = 2;
        } else if (dateFilter == 5) {
            type = 3;
        } else if (dateFilter == 6) {
            type = 4;
        } else if (dateFilter == 7) {
            type = 8;
        } else if (dateFilter == 8) {
            type = 5;
        } else if (dateFilter == 9) {
            type = 6;
        } else if (dateFilter == 10) {
            type = 7;
        } else {
            type = -1;
        }

        // Only codes of 0 or more go into the query, turned into text by type + "".
        if (type > -1) {
            stats.put("custom_period", type + "");
        }

        // The stats range and the graph range are always the same dates.
        stats.put("stats_from", fromDateText);
        stats.put("stats_to", toDateText);

        stats.put("graph_from", fromDateText);
        stats.put("graph_to", toDateText);

        stats.put("cust_with_orders", xFlag ? "1" : "0");

        // The statuses value sent is the one stored in lastCriteria, empty or not, whichever
        // branch runs.
        lastCriteria = MainApp.getInstance().getCurrentConnection().orderStatuses;
        if (!AppUpdateHelper.getInstance().isModuleSupported(5011) && lastCriteria != null && !lastCriteria.isEmpty()) {
            stats.put("statuses", lastCriteria);
        } else {
            stats.put("statuses", lastCriteria);
        }

        // Each load builds a fresh task, since an AsyncTask can be executed only once.
        task = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] queryParams) {
                return sendStatsRequest((QueryParams[]) queryParams);
            }

            @Override
            protected void onPostExecute(Object o) {
                onResult((ServerSelection) o);
            }

            @Override
            protected void onPreExecute() {
                view.showLoading();
                // refresh runs here on the UI thread, so placeholders and hidden sections appear
                // before the request starts.
                refresh();

            }

            // Runs on the background thread: a new ServerConnection per request, bound to the
            // current store connection, with its parameters replaced by the single QueryParams
            // passed to execute.
            protected ServerSelection sendStatsRequest(QueryParams... params) {
                ServerConnection connection = new ServerConnection();
                connection.setStore(MainApp.getInstance().getCurrentConnection());
                connection.replaceParams(params[0]);
                return connection.execute();
            }

            @Override
            protected void onCancelled() {
                if (task != this) return;
                view.hideLoading();
                view.showEmpty();
            }

            // Order of checks: a null result only hides the loader. If hasError() is true, the
            // message for errorId is shown and nothing is parsed. A null json also stops here.
            // The counts below use optString, so a missing key shows an empty string rather than
            // the refresh() placeholder.
            protected void onResult(ServerSelection result) {
                view.hideLoading();
                if (result == null) return;
                if (result.hasError()) {
                    String message = ConnectionErrorHandler.getInstance().getErrorMessage(result.errorId);
                    view.showToast(message);
                    return;
                }
                if (result.json == null) return;
                // hideEmpty is reached only once a reply has arrived without error and carries
                // JSON.
                view.hideEmpty();

                // stats
                try {
                    // getJSONArray and getJSONObject throw when a key is missing, which jumps to
                    // the catch and skips every later step in this block; for example, no
                    // order_status_stats means no averages and no saved module version.
                    JSONArray statuses = result.json.getJSONArray("order_status_stats");

                    // parse type is OrderStatusTotalModel list
                    ((DashboardView) view).setOrderStatuses(parseOrderStatuses(statuses));

                    AppUpdateHelper updateHelper = AppUpdateHelper.getInstance();
                    JSONObject averageObject = result.json.getJSONObject("data_graphs").getJSONObject("average");
                    ((DashboardView) view).setAverageStats(parseAverageStats(averageObject));

                    // An absent module_version saves an empty string.
                    String marvel = result.json.has("module_version") ? result.json.getString("module_version") : "";
                    updateHelper.saveRevision(marvel);

                } catch (JSONException e) {
                    timber.log.Timber.e(e);
                }

                ((DashboardView) view).setTotalSales(result.json.optString("total_sales"));
                ((DashboardView) view).setOrderCount(result.json.optString("count_orders"));
                ((DashboardView) view).setCustomerCount(result.json.optString("count_customers"));
                ((DashboardView) view).setProductCount(result.json.optString("count_products"));

                // The whole data_graphs object goes to the view; if it is missing, the graphs stay
                // hidden as refresh left them.
                try {
                    ((DashboardView) view).setGraphData(result.json.getJSONObject("data_graphs"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        // The single-element array becomes doInBackground's argument, and sendStatsRequest reads
        // only its first entry.
        task.execute(new QueryParams[]{stats});

    }

    /**
     * Puts placeholder text in the four counts and hides the graph, order-status and average
     * sections; loadData calls it from onPreExecute before each request.
     */
    @Override
    public void refresh() {
        ((DashboardView) view).setTotalSales("-.--");
        ((DashboardView) view).setOrderCount("-");
        ((DashboardView) view).setCustomerCount("-");
        ((DashboardView) view).setProductCount("-");
        ((DashboardView) view).hideGraphs();
        ((DashboardView) view).hideOrderStatuses();
        ((DashboardView) view).hideAverageStats();
    }

    /**
     * Converts each array element back to JSON text and lets Gson map it onto
     * OrderStatusTotalModel. An element that is not an object is logged and skipped, so the list
     * can be shorter than the array; an empty array gives an empty list.
     */
    private List<OrderStatusTotalModel> parseOrderStatuses(JSONArray array) {
        Gson gson = new Gson();
        List<OrderStatusTotalModel> stats = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            try {
                OrderStatusTotalModel model = gson.fromJson(array.getJSONObject(i).toString(), OrderStatusTotalModel.class);
                stats.add(model);
            } catch (JSONException e) {
                timber.log.Timber.e(e);
            }
        }
        return stats;
    }

    /**
     * Builds labelled rows from the average object. group_by picks the label set: "month" and
     * "week" have their own, and any other value or a missing key uses the day labels. Each
     * present key adds one row in a fixed order: order value, orders, customers, then
     * avg_cust_order and return_customers for every grouping. For example,
     * {"group_by":"week","avg_orders":"3"} gives one row, the weekly orders label with "3". A
     * JSONException ends parsing and returns the rows built so far.
     */
    private ArrayList<ServerSettings> parseAverageStats(JSONObject jsonObject) {
        ArrayList<ServerSettings> updatedStatistics = new ArrayList<>();
        // The view must be a DashboardFragment here, or this cast fails.
        Resources res = ((DashboardFragment) view).getResources();
        try {

            String groupByParam = "";
            if (jsonObject.has("group_by")) {
                groupByParam = jsonObject.getString("group_by");
            }

            if (groupByParam.equals("month")) {

                if (jsonObject.has("avg_sum_orders")) {
                    // The third argument is true for the order-value rows and false for returning
                    // customers; the count rows use the two-argument constructor.
                    ServerSettings averageOrderValueStat = new ServerSettings(
                            res.getString(R.string.avg_order_value_month),
                            jsonObject.getString("avg_sum_orders"),
                            true);
                    updatedStatistics.add(averageOrderValueStat);
                }
                if (jsonObject.has("avg_orders")) {
                    ServerSettings averageOrderValueStat = new ServerSettings(
                            res.getString(R.string.avg_orders_month),
                            jsonObject.getString("avg_orders"));
                    updatedStatistics.add(averageOrderValueStat);
                }
                if (jsonObject.has("avg_customers")) {
                    ServerSettings averaAvgCustomersMonthStats = new ServerSettings(
                            res.getString(R.string.avg_customers_month),
                            jsonObject.getString("avg_customers"));
                    updatedStatistics.add(averaAvgCustomersMonthStats);
                }

            } else if (groupByParam.equals("week")) {

                if (jsonObject.has("avg_sum_orders")) {
                    ServerSettings averageOrderValueStat = new ServerSettings(
                            res.getString(R.string.avg_order_value_week),
                            jsonObject.getString("avg_sum_orders"),
                            true);
                    updatedStatistics.add(averageOrderValueStat);
                }
                if (jsonObject.has("avg_orders")) {
                    ServerSettings averageOrderValueStat = new ServerSettings(
                            res.getString(R.string.avg_orders_week),
                            jsonObject.getString("avg_orders"));
                    updatedStatistics.add(averageOrderValueStat);
                }
                if (jsonObject.has("avg_customers")) {
                    ServerSettings averaAvgCustomersMonthStats = new ServerSettings(
                            res.getString(R.string.avg_customers_week),
                            jsonObject.getString("avg_customers"));
                    updatedStatistics.add(averaAvgCustomersMonthStats);
                }

            } else {


                if (jsonObject.has("avg_sum_orders")) {
                    ServerSettings averageOrderValueStat = new ServerSettings(
                            res.getString(R.string.avg_order_value_day),
                            jsonObject.getString("avg_sum_orders"),
                            true);
                    updatedStatistics.add(averageOrderValueStat);
                }
                if (jsonObject.has("avg_orders")) {
                    ServerSettings averageOrderValueStat = new ServerSettings(
                            res.getString(R.string.avg_orders_day),
                            jsonObject.getString("avg_orders"));
                    updatedStatistics.add(averageOrderValueStat);
                }
                if (jsonObject.has("avg_customers")) {
                    ServerSettings averaAvgCustomersMonthStats = new ServerSettings(
                            res.getString(R.string.avg_customers_day),
                            jsonObject.getString("avg_customers"));
                    updatedStatistics.add(averaAvgCustomersMonthStats);
                }

            }

            if (jsonObject.has("avg_cust_order")) {
                ServerSettings averageOrderValueStat = new ServerSettings(
                        res.getString(R.string.avg_order_value_customer),
                        jsonObject.getString("avg_cust_order"),
                        true);
                updatedStatistics.add(averageOrderValueStat);
            }

            if (jsonObject.has("return_customers")) {
                ServerSettings averageReturnCust = new ServerSettings(
                        res.getString(R.string.quantity_of_returning_customers),
                        jsonObject.getString("return_customers"),
                        false);
                updatedStatistics.add(averageReturnCust);
            }

        } catch (JSONException e) {
            timber.log.Timber.e(e);
        }
        return updatedStatistics;
    }
}
