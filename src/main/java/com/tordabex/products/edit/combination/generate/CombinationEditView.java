/*
 * Defines what a GenerateCombinationsPresenter can ask of the combination editing screen: show or
 * hide the loading, content, empty and no-images states, set the title and submit state, attach
 * field listeners, go back, return the edit, and read or write each form field as a String through
 * get and set pairs.
 */
package com.tordabex.products.edit.combination.generate;

import android.app.Activity;

import com.tordabex.base.detail.DetailView;

public interface CombinationEditView extends DetailView {

    void notifyImageChanged(int index);

    void setLoading(boolean isLoading);

    void setTitle(String title);

    void bindListeners();

    void setNoImagesVisible(boolean isVisible);

    void setEmptyViewVisible(boolean isVisible);

    void setSubmitEnabled(boolean isEnabled);

    /**
     * May return null once the screen is no longer attached to an activity, as the fragment's
     * implementation is marked Nullable.
     */
    Activity hostActivity();

    void submitCombination();

    void goBack();

    void setDefaultCombination(boolean isSelected);

    String getCombinationQuantity();

    void setCombinationQuantity(String s);

    String getAvailabilityDate();

    void setAvailabilityDate(String substring);

    String getMinimumQuantity();

    void setMinimumQuantity(String s);

    String getReference();

    void setReference(String optString);

    String getImpactOnPrice();

    void setImpactOnPrice(String optString);

    String getImpactOnPricePerUnit();

    void setImpactOnPricePerUnit(String optString);

    String getImpactOnWeight();

    void setImpactOnWeight(String optString);

    String getIsbn();

    void setIsbn(String optString);

    String getEan13();

    void setEan13(String optString);

    String getUpc();

    void setUpc(String optString);

    String getCostPrice();

    void setCostPrice(String optString);

    void setContentVisible(boolean isVisible);

    void setMinimumQuantityError(boolean isError);
}
