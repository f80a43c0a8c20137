/*
 * Declares the form contract for the product edit screen: on top of ProductEditScreen it adds
 * getters and setters for product fields such as meta text, price, tax, stock, barcode and
 * variants, plus progress and image controls. Several ProductEditScreen methods are declared again
 * with @Override without changing their signatures.
 */
package com.tordabex.products.edit.form;

import android.app.Activity;
import android.widget.ImageView;

import com.tordabex.model.Option;
import com.tordabex.products.SpinnerItem;
import com.tordabex.products.model.OptionGroup;
import com.tordabex.products.edit.ProductEditScreen;
import com.tordabex.views.SpecialTabOpenCartView;

import java.util.List;

public interface ProductEditView extends ProductEditScreen {
    void showProgress();
    void hideProgress();

    void showImagePicker2();
    void clearImages2();

    /**
     * The presenter uses this activity to hide the keyboard, open content streams, and as the
     * context for image loading and network calls.
     */
    @Override
    Activity getActivity2();

    void showImageChooser();

    void setDisplayOrder(int displayOrder);

    String getMetaTitle();
    String getMetaDescription();
    String getMetaKeywords();

    void setMetaTitle(String metaTitle);
    void setMetaDescription(String metaDescription);
    void setMetaKeywords(String metaKeywords);

    /**
     * The presenter refuses to submit and shows an error when this returns an empty string.
     */
    @Override
    String getDescription();

    String getDescription2();

    void setDescription(String description);

    void setCategory(String category);
    String getCategory();

    void setSlug(String slug);
    String getSlug();

    void setExtraSpecialName(String extraSpecialName);

    void setPrice(String price);
    String getPrice();

    String getSalePrice();

    void setTaxClass(String taxClass);
    String getTaxClass();
    void setTaxRate(String taxRate);

    void setAttributes(List<SpinnerItem> attributes);

    void showVariants(List<OptionGroup> groups, String option, List<SpecialTabOpenCartView.Special> by);
    void refreshVariants();
    void notifyLanguageDataChanged();

    Option getImageAt(int i);
    void hideImage(ImageView imageView);
    ImageView getImageView();

    void showSpecials();

    int getVariantCount();

    int getTabPosition();

    void setTabPosition(int tab);

    boolean isPublished();
    void setPublished(boolean published);

    void setStockQuantity(int stockQuantity);
    int getStockStatus();
    void setStockStatus(int stockStatus);

    void setBarcode(String barcode);
    void setBrandName(String brandName);
    void setWeight(String weight);
    String getWeight();
    void setNotes(String notes);

    int getTaxClassPosition();

    boolean isEnabled();

    boolean isStockManaged();

    void resetImages();

    void setVariants(List<OptionGroup> variants, String option, List<SpecialTabOpenCartView.Special> specials);

    String getSku();

    void setExtraAttributes(List<SpinnerItem> data);

    boolean isImageLoading();

    String getBrand();

    void showAttributes(List<SpinnerItem> data);

    void showOptions(Object[] data);

    @Override
    void hideLoading2();

    @Override
    void showEmpty();

    @Override
    void hideEmpty();

    @Override
    void removeImageView(ImageView view);

    @Override
    void onReload();
}
