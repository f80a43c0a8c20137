// Stand-in for the Google Play in-app billing service: lists the app's products, owns none unless a test's own call sets one, takes no payment.
package com.android.vending.billing;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BillingService {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;

    // The products as the store lists them: id -> title, description, price
    private static final Map<String, String[]> PRODUCTS = new LinkedHashMap<>();
    private static final Set<String> owned = new LinkedHashSet<>();

    static {
        PRODUCTS.put("disable_ads", new String[]{"Disable ads", "Removes the banner ads", "$1.99"});
        PRODUCTS.put("product_edit", new String[]{"Product editing", "Edit and add products of your stores", "$9.99"});
        PRODUCTS.put("product_edit_alt", new String[]{"Product editing (offer)", "Edit and add products of your stores", "$4.99"});
    }

    /** For tests only: the store then reports this product as bought. */
    public static synchronized void setOwnedProduct(String productId) {
        owned.add(productId);
    }

    /** For tests only: the store then reports no product as bought. */
    public static synchronized void clearOwnedProducts() {
        owned.clear();
    }

    public static boolean isBillingSupported(String packageName, String type) {
        return "inapp".equals(type);
    }

    /** The details of the asked products that the store has, as JSON. */
    public static List<String> getSkuDetails(String packageName, String type, List<String> productIds) throws JSONException {
        List<String> details = new ArrayList<>();
        for (String id : productIds) {
            String[] product = PRODUCTS.get(id);
            if (product == null || !"inapp".equals(type)) continue;
            details.add(new JSONObject().put("productId", id).put("type", type)
                    .put("title", product[0] + " (Mobile Assistant)").put("description", product[1])
                    .put("price", product[2]).toString());
        }
        return details;
    }

    /** The owned products, as JSON purchases. */
    public static synchronized List<String> getPurchases(String packageName, String type) throws JSONException {
        List<String> purchases = new ArrayList<>();
        for (String id : owned) {
            purchases.add(new JSONObject().put("orderId", "GPA.local." + id).put("packageName", packageName)
                    .put("productId", id).put("purchaseTime", 0L).put("purchaseState", 0)
                    .put("purchaseToken", "local:" + id).toString());
        }
        return purchases;
    }

    /** A purchase: no payment can be taken here, so it ends as cancelled. */
    public static synchronized int buy(String packageName, String productId, String type, String payload) {
        if (!PRODUCTS.containsKey(productId)) return RESULT_ITEM_UNAVAILABLE;
        if (owned.contains(productId)) return RESULT_ITEM_ALREADY_OWNED;
        return RESULT_USER_CANCELED;
    }
}
