/*
 * Holds the editable fields of a product, with Gson mapping JSON keys onto them, and reports edits
 * to one registered listener through change(). The name, short description and description are
 * kept per language as lists of id/text pairs, and their plain getters and setters read or write
 * the entry whose id equals languageId. Matching relies on ValueText equality by id alone. Most
 * scalar setters fire change() only when the new value differs, while added images and deleted
 * image ids are gathered for subclasses, which build the outgoing JSON in parseToJson.
 */
package com.tordabex.products.edit.model;

import com.tordabex.products.edit.ImageItem;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Product {

    /**
     * Starts at -1 when no id has been set or parsed.
     */
    @SerializedName(value = "id_product")
    protected long mId = -1;
    @SerializedName(value = "name")
    protected List<ValueText> mName;
    @SerializedName(value = "description_short")
    protected List<ValueText> mDescriptionShort;
    @SerializedName(value = "status")
    protected String mStatus = "0";
    @SerializedName(value = "reference")
    protected String mReference = "";
    @SerializedName(value = "ean")
    protected String mEan13OrJan = "";
    @SerializedName(value = "upc")
    protected String mUpc = "";
    @SerializedName(value = "isbn")
    protected String mIsbn = "";
    @SerializedName(value = "price_tax_excluded")
    protected String mPriceTaxExcluded = "0.000000";
    @SerializedName(value = "id_tax_rules_group")
    protected String mIdTaxRulesGroup = "0";
    @SerializedName(value = "quantity")
    protected String mQuantity = "";
    @SerializedName(value = "description")
    protected List<ValueText> mDescription;
    @SerializedName(value = "minimum_quantity")
    protected String minimumQuantity = "";

    /**
     * Only one listener is kept: a later setChangeListener replaces the earlier one, and null
     * turns change() into a no-op.
     */
    private ChangeListener mChangeListener;

    /**
     * Picks which entry of the per-language lists the plain name and description accessors use, so
     * it must be set before they are called; while empty they match only an entry whose id is the
     * empty string.
     */
    public String languageId = "";

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    /**
     * Creates the list lazily so callers never get null, and returns the live field, so edits made
     * through the returned list change the product without firing change().
     */
    public List<ValueText> getNameList() {
        if (mName == null) {
            mName = new ArrayList<>();
        }
        return mName;
    }

    public String getName() {
        // For example, with languageId "2" and entries ("1","Shoe") and ("2","Chaussure"), indexOf
        // finds index 1 and "Chaussure" is returned. With no entry for "2" the result is "".
        if (getNameList().indexOf(new ValueText(languageId)) == -1) {
            return "";
        } else
            return getNameList().get(getNameList().indexOf(new ValueText(languageId))).getText();
    }

    /**
     * The first call adopts the caller's list itself. Later calls copy the contents into the
     * existing list, so anyone already holding the list sees the new entries.
     */
    public void setNameList(List<ValueText> name) {
        if (mName == null) {
            mName = name;
        } else {
            mName.clear();
            mName.addAll(name);
        }
    }

    public void setName(String name) {
        int index = getNameList().indexOf(new ValueText(languageId));
        // A missing entry for the current language is appended without calling change(), so only
        // edits to an existing entry notify the listener.
        if (index == -1) {
            mName.add(new ValueText(languageId, name));
        } else if (!getNameList().get(index).getText().equals(name)) {
            // change() runs before the text is stored, so a listener reading getName() inside
            // onChanged still sees the old name. setDescription updates the text first.
            change();
            mName.get(index).setText(name);
        }
    }

    public List<ValueText> getDescriptionList() {
        if (mDescription == null) {
            mDescription = new ArrayList<>();
        }
        return mDescription;
    }

    public String getDescription() {
        if (getDescriptionList().indexOf(new ValueText(languageId)) == -1) {
            return "";
        } else
            return getDescriptionList().get(getDescriptionList().indexOf(new ValueText(languageId))).getText();
    }

    public void setDescription(String description) {
        int index = getDescriptionList().indexOf(new ValueText(languageId));
        if (index == -1) {
            getDescriptionList().add(new ValueText(languageId, description));
        } else if (!mDescription.get(index).getText().equals(description)) {
            mDescription.get(index).setText(description);
            change();
        }
    }

    public void setDescriptionList(List<ValueText> description) {
        if (mDescription == null) {
            mDescription = description;
        } else {
            mDescription.clear();
            mDescription.addAll(description);
        }
    }

    public List<ValueText> getDescriptionShortList() {
        if (mDescriptionShort == null) {
            mDescriptionShort = new ArrayList<>();
        }
        return mDescriptionShort;
    }

    public String getDescriptionShort() {
        if (getDescriptionShortList().indexOf(new ValueText(languageId)) == -1) {
            return "";
        } else
            return getDescriptionShortList().get(getDescriptionShortList().indexOf(new ValueText(languageId))).getText();
    }

    public void setDescriptionShort(String descriptionShort) {
        int index = getDescriptionShortList().indexOf(new ValueText(languageId));
        if (index == -1) {
            getDescriptionShortList().add(new ValueText(languageId, descriptionShort));
        } else if (!mDescriptionShort.get(index).getText().equals(descriptionShort)) {
            change();
            mDescriptionShort.get(index).setText(descriptionShort);
        }
    }

    public void setDescriptionShortList(List<ValueText> descriptionShort) {
        if (mDescriptionShort == null) {
            mDescriptionShort = descriptionShort;
        } else {
            mDescriptionShort.clear();
            mDescriptionShort.addAll(descriptionShort);
        }
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        // Same pattern as the other scalar setters: equal values are ignored, so repeated UI
        // updates with unchanged text fire no notification.
        if (!mStatus.equals(status)) {
            mStatus = status;
            change();
        }
    }

    public String getReference() {
        return mReference;
    }

    public void setReference(String reference) {
        if (!mReference.equals(reference)) {
            mReference = reference;
            change();
        }
    }

    public String getEan13OrJan() {
        return mEan13OrJan;
    }

    public void setEan13OrJan(String eAN13OrJAN) {
        if (!mEan13OrJan.equals(eAN13OrJAN)) {
            mEan13OrJan = eAN13OrJAN;
            change();
        }
    }

    public String getUpc() {
        return mUpc;
    }

    public void setUpc(String upc) {
        if (!mUpc.equals(upc)) {
            mUpc = upc;
            change();
        }
    }

    public String getIsbn() {
        return mIsbn;
    }

    public void setIsbn(String isbn) {
        if (!mIsbn.equals(isbn)) {
            mIsbn = isbn;
            change();
        }
    }

    public String getPriceTaxExcluded() {
        return mPriceTaxExcluded;
    }

    public void setPriceTaxExcluded(String priceTaxExcluded) {
        if (!mPriceTaxExcluded.equals(priceTaxExcluded)) {
            mPriceTaxExcluded = priceTaxExcluded;
            change();
        }
    }

    public String getIdTaxRulesGroup() {
        return mIdTaxRulesGroup;
    }

    public void setIdTaxRulesGroup(String idTaxRulesGroup) {
        if (!mIdTaxRulesGroup.equals(idTaxRulesGroup)) {
            mIdTaxRulesGroup = idTaxRulesGroup;
            change();
        }
    }

    public String getMinimumQuantity() {
        return minimumQuantity;
    }

    /**
     * Unlike the other setters, this one stores the value and notifies even when it is unchanged.
     */
    public void setMinimumQuantity(String minimumQuantity) {
        this.minimumQuantity = minimumQuantity;
        change();
    }

    public String getQuantity() {
        return mQuantity;
    }

    public void setQuantity(String quantity) {
        if (!mQuantity.equals(quantity)) {
            mQuantity = quantity;
            change();
        }
    }

    public void setChangeListener(ChangeListener changeListener) {
        mChangeListener = changeListener;
    }

    /**
     * Builds a comma-separated list of ids. For example, calls with "3" and then "7" leave "3,7".
     * Each call notifies the listener.
     */
    public void setDeletedImages(String deletedImages) {
        if (mDeletedImages.isEmpty()) {
            mDeletedImages = deletedImages;
        } else {
            mDeletedImages = mDeletedImages + "," + deletedImages;
        }
        change();
    }

    protected String mDeletedImages = "";

    protected void change() {
        if (mChangeListener != null) {
            mChangeListener.onChanged();
        }
    }

    public void setLanguageId(String languageId) {
        this.languageId = languageId;
    }

    /**
     * Maps each entry's id to its text in one JSON object. A repeated id keeps the later text,
     * because put replaces the key. An entry whose put throws a JSONException is logged and left
     * out, and the loop goes on.
     */
    protected JSONObject parseLanguageTextToJson(List<ValueText> list) {
        JSONObject jsonObject = new JSONObject();
        int length = list.size();
        for (int i = 0; i < length; i++) {
            try {
                jsonObject.put(list.get(i).getId(), list.get(i).getText());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    public List<ImageItem> getAddedImages() {
        return mAddedImages;
    }

    protected List<ImageItem> mAddedImages = new ArrayList<>();

    /**
     * Each added image is appended and notified. Removing one below only drops it from the list
     * and fires no change().
     */
    public void setAddedImage(ImageItem imageItem) {
        mAddedImages.add(imageItem);
        change();
    }

    public void removeAddedImage(ImageItem imageItem) {
        mAddedImages.remove(imageItem);
    }

    /**
     * Subclasses decide the JSON that is sent for the product, and may use parseLanguageTextToJson
     * and the image fields.
     */
    public abstract JSONObject parseToJson();

    public interface ChangeListener {
        void onChanged();
    }

}
