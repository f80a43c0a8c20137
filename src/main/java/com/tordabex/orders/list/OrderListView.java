/*
 * Contract an orders list presenter drives, adding errors, totals, counts, row updates and search
 * to DateFilterView.
 */
package com.tordabex.orders.list;

import com.tordabex.base.list.DateFilterView;

public interface OrderListView extends DateFilterView {
    void showErrorResource(int error);

    void setTotalsSum(String sum);
    void setOrdersCount(String count);
    void notifyOrderChanged(int position);
    void setSearchQuery(String query);
    void hideAverageStats();
}
