package com.tordabex.orders.pickup;

import com.tordabex.base.detail.DetailFragment;
import com.tordabex.orders.details.tabs.OrderProductsFragment;

/**
 * An order's product pickup screen, shown under the tag "order_products_list_pickup": it holds the
 * products tab whose list goes to the pickup barcode scanner and comes back checked off.
 */
public abstract class OrderProductsListPickupDetailFragment extends DetailFragment {

    public abstract OrderProductsFragment getProducts();
}
