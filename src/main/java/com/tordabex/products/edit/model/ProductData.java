/*
 * Holds what Gson reads for the product edit screen: the product itself, the choices of language
 * and tax rule group, the multistore flag, the upload size limit and the existing images.
 * Subclasses fill it from a JSONObject in parseData. The list setters keep one list instance once
 * it exists and copy new contents into it.
 */
package com.tordabex.products.edit.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public abstract class ProductData {
    @SerializedName(value = "product")
    protected Product mProduct;
    @SerializedName(value = "languages")
    protected List<ValueText> mLanguages;
    @SerializedName(value = "tax_rules_groups")
    protected List<ValueText> mTaxRules;
    @SerializedName(value = "multistore_enabled")
    protected int mMultistoreEnabled;
    @SerializedName(value = "max_file_upload_in_bytes")
    protected long mMaxFileUploadInBytes;
    @SerializedName(value = "images")
    protected List<ImageModel> mImages;

    public abstract void parseData(JSONObject jsonObject);

    public Product getProduct() {
        return mProduct;
    }

    public void setProduct(Product product) {
        mProduct = product;
    }

    public List<ValueText> getLanguages() {
        return mLanguages;
    }

    /**
     * The first call keeps the caller's list. Later calls copy into the existing list, and skip
     * the copy when the same instance is passed, because clearing it first would empty the source
     * as well.
     */
    public void setLanguages(List<ValueText> languages) {
        if (mLanguages == null) {
            mLanguages = languages;
        } else if (mLanguages != languages) {
            mLanguages.clear();
            mLanguages.addAll(languages);
        }
    }

    public List<ValueText> getTaxRules() {
        return mTaxRules;
    }

    public void setTaxRules(List<ValueText> taxRules) {
        if (mTaxRules == null) {
            // The first assignment takes a copy, so later changes to the caller's list do not
            // reach this field. A null argument leaves the field null.
            mTaxRules = taxRules == null ? null : new ArrayList<>(taxRules);
        } else if (mTaxRules != taxRules) {
            mTaxRules.clear();
            mTaxRules.addAll(taxRules);
        }
    }

    public int getMultistoreEnabled() {
        return mMultistoreEnabled;
    }

    public long getMaxFileUploadInBytes() {
        return mMaxFileUploadInBytes;
    }

    public List<ImageModel> getImages() {
        return mImages;
    }

}
