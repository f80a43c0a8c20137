/*
 * The calls OrderProductsPresenter uses to fill the order details screen: header texts, the
 * product list and its count, and the state of the barcode and scan controls.
 */
package com.tordabex.orders.details2;

import com.tordabex.base.detail.DetailView;

import org.json.JSONArray;

public interface OrderDetailsView extends DetailView {
    void setCustomerName(String displayName);

    void setProducts(JSONArray products);

    void setProductsCount(int count);

    void hideScanButton();

    void setOrderId(String id);

    void showScanButton();

    void clearBarcodeInput();

    void clearProducts();

    void enableBarcodeInput();

    void disableBarcodeInput();
}
