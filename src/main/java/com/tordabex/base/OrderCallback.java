/*
 * Tells a listener which order was picked, passing that order's model.
 */
package com.tordabex.base;

import com.tordabex.orders.OrderModel;

public interface OrderCallback {

    public void onOrderSelected(OrderModel model);
}
