package com.tordabex.in_app_billing;

/**
 * A row of the in-app products list: the product and, when the user owns it, the purchase's
 * description.
 */
public class ProductItem {

    private final PurchaseItem purchaseItem;
    private final String purchaseDescription;

    private ProductItem(PurchaseItem purchaseItem, String purchaseDescription) {
        this.purchaseItem = purchaseItem;
        this.purchaseDescription = purchaseDescription;
    }

    /** purchaseDescription is null for a product that is not owned. */
    public static ProductItem create(PurchaseItem purchaseItem, String purchaseDescription) {
        return new ProductItem(purchaseItem, purchaseDescription);
    }

    public PurchaseItem getPurchaseItem() {
        return purchaseItem;
    }

    public String getPurchaseDescription() {
        return purchaseDescription;
    }

    public boolean isOwned() {
        return purchaseDescription != null;
    }
}
