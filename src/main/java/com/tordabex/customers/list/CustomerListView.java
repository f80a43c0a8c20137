package com.tordabex.customers.list;

import com.tordabex.base.list.DateFilterView;

/**
 * View interface for presenter to notify about events of customers list
 */
interface CustomerListView extends DateFilterView {

    /**
     * Shows the customer count reported by the server, as text.
     */
    void setCustomersCount(String count);

}
