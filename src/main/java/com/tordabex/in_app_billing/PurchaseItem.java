package com.tordabex.in_app_billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app product as the store describes it (id, type, title, description, price), read from
 * the store's JSON.
 */
public class PurchaseItem {

    private final String itemType;
    private final String sku;
    private final String title;
    private final String description;
    private final String price;

    public PurchaseItem(String itemType, String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        this.itemType = itemType;
        sku = object.optString("productId");
        title = object.optString("title");
        description = object.optString("description");
        price = object.optString("price");
    }

    public String getSku() {
        return sku;
    }

    public String getItemType() {
        return itemType;
    }

    public String getType() {
        return itemType;
    }

    /** The title as the store gives it, with the app's name in brackets. */
    public String getTitle() {
        return title;
    }

    /** The product's own name: the title without the app's name. */
    public String getName() {
        int bracket = title.lastIndexOf(" (");
        return bracket > 0 ? title.substring(0, bracket) : title;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return "PurchaseItem: " + sku + " " + title + " " + price;
    }
}
