/*
 * Detail view that can also be told to refresh after each load.
 */
package com.tordabex.orders.details;

import com.tordabex.base.detail.DetailView;

public interface OrderDetailsView extends DetailView {
    public void refresh();
}
