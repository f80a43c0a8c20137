package com.tordabex.products.edit.presta;

import com.tordabex.products.edit.ProductEditView;
import com.tordabex.products.edit.model.ImageModel;
import com.tordabex.products.edit.model.ValueText;
import com.tordabex.products.edit.presta.model.SpecificPrice;

import java.util.List;

/**
 * Screen contract for showing and editing a product's specific prices. The presenter pushes field
 * values, option lists, progress and the Save state through these methods.
 */
public interface SpecificPriceView extends ProductEditView {
    void showPriceId(long priceId);

    void showSpecificPrice(SpecificPrice specificPrice);

    void showOptions(List<ValueText> options);

    void showImages(List<ImageModel> images);

    void showSelectedPosition(int position);

    void showSpecificPrices(List<SpecificPrice> specificPrices);

    void setSaveEnabled(boolean enabled);

    void showCustomerNames(List<String> customerNames);

    void setActive(boolean active);

    void setAvailableForOrder(boolean available);

    void showSubtitle(String subtitle);

    void setShowPrice(boolean showPrice);

    void showPrice(String price);

    void setOnlineOnly(boolean onlineOnly);

    void showEmpty();

    void showDiscount(String discount);

    void showDateFrom(String date);

    void showDateTo(String date);

    void showCountry(String country);

    void showProgress();

    void showCurrency(String currency);

    void hideProgress();

    void showReductionType(String type);

    void showTax(String tax);

    void showCustomerGroup(String group);

    void showReference(String reference);

    void showWholesalePrice(String wholesalePrice);
}
