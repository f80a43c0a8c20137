package com.tordabex.orders.pickup;

import com.tordabex.orders.details2.OrderDetailsFragment;

/**
 * The product pickup screen of the two-pane layout (section 7): the same pickup screen as on
 * phones, opened beside the order details.
 */
public class OrderProductsPickUpFragment extends OrderDetailsFragment {
}
