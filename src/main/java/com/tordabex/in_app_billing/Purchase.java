package com.tordabex.in_app_billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product the user owns, read from the store's JSON purchase record.
 */
public class Purchase {

    private final String sku;
    private final String orderId;
    private final String token;

    public Purchase(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        sku = object.optString("productId");
        orderId = object.optString("orderId");
        token = object.optString("purchaseToken");
    }

    public String getSku() {
        return sku;
    }

    /** A line that tells the purchase apart: its order number. */
    public String getDescription() {
        return "Order " + orderId;
    }

    @Override
    public String toString() {
        return "Purchase: " + sku + " " + orderId + " " + token;
    }
}
