/*
 * Declares what the product edit screen for this platform must display and control: product
 * fields, tax classes, images, specific prices and combination controls. A presenter pushes data
 * through these methods. It extends the general ProductEditView with these platform-specific
 * operations.
 */
package com.tordabex.products.edit.presta;

import com.tordabex.products.edit.ProductEditView;
import com.tordabex.products.edit.model.ImageModel;
import com.tordabex.products.edit.model.ValueText;
import com.tordabex.products.edit.presta.model.SpecificPrice;

import java.util.List;

public interface SpecificPriceView extends ProductEditView {
    void showPriceId(long priceId);

    void showSpecificPrice(SpecificPrice specificPrice);

    void setTaxClasses(List<ValueText> taxRate);

    void addImages(List<ImageModel> images);

    void setSelectedTaxClass(int position);

    /**
     * Replaces the shown list of specific prices; clearSpecificPrices below empties it.
     */
    void setSpecificPrices(List<SpecificPrice> specificPrices);

    void setSaveEnabled(boolean enabled);

    void setPriorities(List<String> priorities);

    void setProductEnabled(boolean enable);

    void showCombinationContainer(boolean show);

    void setReference(String reference);

    void setHasCombinations(boolean checked);

    void showPrice(String price);

    void setCombinationControlsEnabled(boolean enable);

    void showEmpty();

    void setManufacturer(String manufacturer);

    void setDescriptionShort(String descriptionShort);

    void setMetaTitle(String metaTitle);

    void setFriendlyUrl(String friendlyUrl);

    void closeScreen();

    void setMetaDescription(String metaDescription);

    void clearSpecificPrices();

    void setBehaviorWhenOutOfStock(String outOfStock);

    void setLabelOutOfStock(String text);

    void setLabelInStock(String text);

    void setDescription(String description);

    void setCostPrice(String costPrice);

    void clearImages();

    void setMinimumQuantity(String minimumQuantity);

    /**
     * Turns the automatic friendly URL update on or off, so URL text set from code can be kept
     * apart from user edits.
     */
    void setFriendlyUrlWatcherEnabled(boolean enable);
}
