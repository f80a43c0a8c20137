package com.tordabex.in_app_billing;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What one inventory query found: the app's products that the store offers and the ones the user
 * owns, each by product id.
 */
public class BillingInventory {

    private final Map<String, PurchaseItem> items = new LinkedHashMap<>();
    private final Map<String, Purchase> purchases = new LinkedHashMap<>();

    void addItem(PurchaseItem item) {
        items.put(item.getSku(), item);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    public Map<String, PurchaseItem> getAvailableItems() {
        return items;
    }

    /** The purchase of this product, or null when it is not owned. */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }
}
