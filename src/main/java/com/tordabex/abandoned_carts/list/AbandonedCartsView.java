/*
 * Adds cart totals and cart count labels to the date-filter view contract.
 */
package com.tordabex.abandoned_carts.list;

import com.tordabex.base.list.DateFilterView;

interface AbandonedCartsView extends DateFilterView {
    void setTotalsSum(String totalsSum);
    void setCartsCount(String count);
}
