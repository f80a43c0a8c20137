/*
 * Lists the calls the presenter makes to drive the abandoned-cart details screen: setters for
 * header and contact text, show/hide for each contact row and for the whole section, delivery of
 * the product list, and hand-off of calling or emailing the customer.
 */
package com.tordabex.abandoned_carts.details;

import android.text.Spanned;

import com.tordabex.base.detail.DetailView;
import com.tordabex.products.ProductModel;

import java.util.List;

interface AbandonedCartDetailsView extends DetailView {
    void setDate(String date);
    void setRegistered(String text);
    void setCustomer(String text);
    void setEmail(String text);
    void setPhone(String text);
    void reloadProducts();
    void callPhone(String phone);
    void sendEmail(String customerEmail);

    void showProducts(List<ProductModel> products, int cartProductsCount);
    void showPhone();
    void hidePhone();
    void showEmail();
    void hideEmail();
    void showRegistered();
    void hideRegistered();
    void hideContactDetails();
    void showContactDetails();

    void setSpannedText(Spanned text);
    void setTotalText(Spanned text);
    void setTitle(String title);
}
