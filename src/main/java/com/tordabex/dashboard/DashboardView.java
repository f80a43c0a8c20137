/*
 * Screen contract the dashboard presenter drives: setters for total sales and the order, customer
 * and product counts, plus graph data, average rows and order-status totals, with hide calls for
 * the last three sections.
 */
package com.tordabex.dashboard;

import java.util.List;

import org.json.JSONObject;

import com.tordabex.ServerSettings;
import com.tordabex.base.list.DateFilterView;

interface DashboardView extends DateFilterView {

    void setTotalSales(String totalSales);

    void setOrderCount(String orderCount);

    void setCustomerCount(String customerCount);

    void setProductCount(String productCount);

    void setGraphData(JSONObject jsonObject);

    void hideGraphs();

    void setAverageStats(List<ServerSettings> averageModels);

    void hideAverageStats();

    void setOrderStatuses(List<OrderStatusTotalModel> orderStatusTotalModels);

    void hideOrderStatuses();
}
