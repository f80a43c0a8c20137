/*
 * Holds the per-language SEO and stock texts, cost price, manufacturer, availability and specific
 * prices of a product being edited, on top of the shared Product fields. Gson fills the fields
 * through their @SerializedName keys, setters report edits through the inherited change(), and
 * parseToJson assembles one JSONObject from inherited and local fields. The per-language getters
 * and setters all read and write the entry for the inherited languageId. The Parcel round trip
 * writes only the local scalars and the priority list, not the language lists or specific prices.
 */
package com.tordabex.products.edit.presta.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.tordabex.products.edit.model.Product;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductPresta extends Product implements Parcelable{

    /**
     * Each per-language list holds LangValue entries keyed by language; the single-value accessors
     * further down pick the entry matching languageId.
     */
    @SerializedName("meta_title")
    protected List<LangValue> mMetaTitle = new ArrayList<>();

    @SerializedName("friendly_url")
    protected List<LangValue> mFriendlyUrl = new ArrayList<>();

    @SerializedName("meta_description")
    protected List<LangValue> mMetaDescription = new ArrayList<>();

    @SerializedName("in_stock")
    protected List<LangValue> mInStock = new ArrayList<>();

    @SerializedName("out_of_stock")
    protected List<LangValue> mOutOfStock = new ArrayList<>();

    @SerializedName("available_for_order")
    protected String mAvailableForOrder = "0";

    /**
     * Kept as a decimal string with six places by default and written to JSON unchanged under
     * cost_price.
     */
    @SerializedName("cost_price")
    protected String mCostPriceTaxExcluded = "0.000000";

    @SerializedName("id_manufacturer")
    protected String idManufacturer = "0";

    @SerializedName("apply_to_all")
    protected int applyToAll = 0;

    /**
     * Stored as a string flag; isHasCombination treats only the exact value "1" as true.
     */
    @SerializedName("has_combination")
    protected String hasCombination = "0";

    /**
     * parseToJson writes this list under the specific_price key.
     */
    List<SpecificPrice> mSpecificPrices = new ArrayList<>();

    @SerializedName("availability_date")
    protected long mAvailabilityDate;

    /**
     * Has no initializer, so it is null until set; getPriorityManagement supplies a default before
     * use.
     */
    @SerializedName("priority_management")
    List<String> mPriorityManagement;

    public static final Creator<ProductPresta> CREATOR = new Creator<ProductPresta>() {
        @Override
        public ProductPresta createFromParcel(Parcel in) {
            return new ProductPresta(in);
        }

        @Override
        public ProductPresta[] newArray(int size) {
            return new ProductPresta[size];
        }
    };

    public ProductPresta() {
    }

    /**
     * Reads in exactly the order writeToParcel writes (long, three strings, string list, int,
     * string); reordering either side shifts every later value. Fields not read here keep their
     * initializers.
     */
    protected ProductPresta(Parcel in) {
        mAvailabilityDate = in.readLong();
        mAvailableForOrder = in.readString();
        mCostPriceTaxExcluded = in.readString();
        idManufacturer = in.readString();
        mPriorityManagement = in.createStringArrayList();
        applyToAll = in.readInt();
        hasCombination = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mAvailabilityDate);
        dest.writeString(mAvailableForOrder);
        dest.writeString(mCostPriceTaxExcluded);
        dest.writeString(idManufacturer);
        dest.writeStringList(mPriorityManagement);
        dest.writeInt(applyToAll);
        dest.writeString(hasCombination);
    }

    @Override
    public JSONObject parseToJson() {
        JSONObject obj = new JSONObject();
        try {
            // An id of zero or less leaves product_id out; for example mId 0 yields no such key.
            if (mId > 0){
                obj.put("product_id", mId);
            }
            obj.put("name", parseLanguageTextToJson(getNameList()));
            obj.put("description", parseLanguageTextToJson(getDescriptionList()));
            obj.put("description_short", parseLanguageTextToJson(getDescriptionShortList()));

            obj.put("status", mStatus);
            obj.put("reference", mReference);
            obj.put("ean", mEan13OrJan);
            obj.put("upc", mUpc);
            obj.put("isbn", mIsbn);

            obj.put("price_tax_excluded", mPriceTaxExcluded);
            obj.put("id_tax_rules_group", mIdTaxRulesGroup);

            obj.put("quantity", mQuantity);
            obj.put("deleted_images", mDeletedImages);

            obj.put("cost_price", mCostPriceTaxExcluded);
            obj.put("id_manufacturer", idManufacturer);
            obj.put("apply_to_all", applyToAll);

            TypeToken<List<SpecificPrice>> specificPriceTypeToken = new TypeToken<List<SpecificPrice>>(){};
            Type specificPriceType = specificPriceTypeToken.getType();
            Gson gson = new Gson();
            String tmpSpecificPriceJson = gson.toJson(mSpecificPrices, specificPriceType);

            obj.put("specific_price", new JSONArray(tmpSpecificPriceJson));

            // The three SEO lists nest under seo, and the two stock message lists under
            // availability_preferences, each as an array of per-language entries.
            JSONObject seoObj = new JSONObject();

            TypeToken<List<LangValue>> langValueTypeToken = new TypeToken<List<LangValue>>(){};
            Type langValueType = langValueTypeToken.getType();

            String tmpJson = gson.toJson(mMetaTitle, langValueType);
            seoObj.put("meta_title", new JSONArray(tmpJson));

            tmpJson = gson.toJson(mMetaDescription, langValueType);
            seoObj.put("meta_description", new JSONArray(tmpJson));

            tmpJson = gson.toJson(mFriendlyUrl, langValueType);
            seoObj.put("friendly_url", new JSONArray(tmpJson));

            obj.put("seo", seoObj);

            JSONObject availObj = new JSONObject();
            tmpJson = gson.toJson(mInStock, langValueType);
            availObj.put("in_stock", new JSONArray(tmpJson));

            tmpJson = gson.toJson(mOutOfStock, langValueType);
            availObj.put("out_of_stock", new JSONArray(tmpJson));

            obj.put("availability_preferences", availObj);

            TypeToken<List<String>> stringListTypeToken = new TypeToken<List<String>>(){};
            Type stringListType = stringListTypeToken.getType();

            // Goes through the getter so a never-set priority list is sent as its five-entry
            // default rather than null.
            obj.put("priority_management", new JSONArray(gson.toJson(getPriorityManagement(), stringListType)));
            obj.put("minimum_quantity", minimumQuantity);
            obj.put("availability_date", mAvailabilityDate);
            obj.put("available_for_order", mAvailableForOrder);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    public String getCostPriceTaxExcluded() {
        return mCostPriceTaxExcluded;
    }

    /**
     * Calls change() on every call, even when the value is unchanged.
     */
    public void setCostPriceTaxExcluded(String costPriceTaxExcluded) {
        mCostPriceTaxExcluded = costPriceTaxExcluded;
        change();
    }

    /**
     * Lazily builds a five-entry default, id_customer followed by four id_shop entries, when none
     * was loaded, so setPriorityManagement(position, ...) can index positions 0 to 4.
     */
    public List<String> getPriorityManagement() {
        if (mPriorityManagement == null) {
            mPriorityManagement = new ArrayList<>();
            mPriorityManagement.add("id_customer");
            mPriorityManagement.add("id_shop");
            mPriorityManagement.add("id_shop");
            mPriorityManagement.add("id_shop");
            mPriorityManagement.add("id_shop");
        }
        return mPriorityManagement;
    }

    public void setPriorityManagement(List<String> priorityManagement) {
        mPriorityManagement = priorityManagement;
    }

    /**
     * position must be within the list, otherwise get throws; change() fires only when the stored
     * value at that position differs.
     */
    public void setPriorityManagement(int position, String priority) {
        if (!getPriorityManagement().get(position).equals(priority)) {
            getPriorityManagement().set(position, priority);
            change();
        }
    }

    public String getAvailableForOrder() {
        return mAvailableForOrder;
    }

    public void setAvailableForOrder(String availableForOrder) {
        // equals is called on the stored value, so mAvailableForOrder must not be null; a null
        // argument simply counts as a change.
        if (!mAvailableForOrder.equals(availableForOrder)){
            mAvailableForOrder = availableForOrder;
            change();
        }
    }

    public long getAvailabilityDate() {
        return mAvailabilityDate;
    }

    public void setAvailabilityDate(long availabilityDate) {
        if (mAvailabilityDate != availabilityDate){
            mAvailabilityDate = availabilityDate;
            change();
        }
    }

    /**
     * setSpecificPrices may store null, so this getter replaces it with an empty list before
     * returning.
     */
    public List<SpecificPrice> getSpecificPrices() {
        if (mSpecificPrices == null){
            mSpecificPrices = new ArrayList<>();
        }
        return mSpecificPrices;
    }

    public void setSpecificPrices(List<SpecificPrice> specificPrices) {
        mSpecificPrices = specificPrices;
    }

    /**
     * Appends tmpSp, creating the list if needed, and flags a change; an equal entry can be added
     * more than once.
     */
    public void setSpecificPrice(SpecificPrice tmpSp){
        getSpecificPrices().add(tmpSp);
        change();
    }

    /**
     * tmpSp must already be in the list: indexOf matches by SpecificPrice.equals, which compares
     * every field, so a value-equal copy also matches and the first such entry is removed. When
     * nothing matches, indexOf gives -1 and remove throws.
     */
    public void removeSpecificPrice(SpecificPrice tmpSp){
        mSpecificPrices.remove(mSpecificPrices.indexOf(tmpSp));
        change();
    }

    public String getIdManufacturer() {
        return idManufacturer;
    }

    public void setIdManufacturer(String idManufacturer) {
        if (!this.idManufacturer.equals(idManufacturer)){
            this.idManufacturer = idManufacturer;
            change();
        }
    }

    //everything for multi language operations
    public List<LangValue> getMetaTitleFull() {
        // Returns the live list, so edits made through it do not call change().
        return mMetaTitle;
    }

    public List<LangValue> getFriendlyUrlFull() {
        return mFriendlyUrl;
    }

    public List<LangValue> getMetaDescriptionFull() {
        return mMetaDescription;
    }

    public List<LangValue> getInStockFull() {
        return mInStock;
    }

    public List<LangValue> getOutOfStockFull() {
        return mOutOfStock;
    }

    /**
     * Finds the entry with indexOf against a probe LangValue built from languageId alone, so
     * matching depends on LangValue.equals; returns "" when no entry exists. The other four text
     * getters follow the same pattern.
     */
    public String getMetaTitle(){
        if (getMetaTitleFull().indexOf(new LangValue(languageId)) == -1){
            return "";
        } else {
            return getMetaTitleFull().get(getMetaTitleFull().indexOf(new LangValue(languageId))).getValue();
        }
    }

    /**
     * Appends a new entry for languageId when none matches; otherwise overwrites it and calls
     * change() only if the value differs. The stored value is dereferenced by equals, so it must
     * not be null here.
     */
    public void setMetaTitle(String metaTitle){
        int tmpLangIndex = mMetaTitle.indexOf(new LangValue(languageId));
        if (tmpLangIndex == -1){
            mMetaTitle.add(new LangValue(languageId, metaTitle));
        } else {
            if (!mMetaTitle.get(tmpLangIndex).getValue().equals(metaTitle)){
                change();
                mMetaTitle.get(tmpLangIndex).setValue(metaTitle);
            }
        }
    }

    public String getFriendlyUrl(){
        if (getFriendlyUrlFull().indexOf(new LangValue(languageId)) == -1){
            return "";
        } else {
            return getFriendlyUrlFull().get(getFriendlyUrlFull().indexOf(new LangValue(languageId))).getValue();
        }
    }

    public void setFriendlyUrl(String friendlyUrl){
        int tmpLangIndex = mFriendlyUrl.indexOf(new LangValue(languageId));
        if (tmpLangIndex == -1){
            mFriendlyUrl.add(new LangValue(languageId, friendlyUrl));
        } else {
            if (!mFriendlyUrl.get(tmpLangIndex).getValue().equals(friendlyUrl)){
                change();
                mFriendlyUrl.get(tmpLangIndex).setValue(friendlyUrl);
            }
        }
    }

    public String getMetaDescription(){
        if (getMetaDescriptionFull().indexOf(new LangValue(languageId)) == -1){
            return "";
        } else {
            return getMetaDescriptionFull().get(getMetaDescriptionFull().indexOf(new LangValue(languageId))).getValue();
        }
    }

    public void setMetaDescription(String metaDescription){
        int tmpLangIndex = mMetaDescription.indexOf(new LangValue(languageId));
        if (tmpLangIndex == -1){
            mMetaDescription.add(new LangValue(languageId, metaDescription));
        } else {
            if (!mMetaDescription.get(tmpLangIndex).getValue().equals(metaDescription)){
                change();
                mMetaDescription.get(tmpLangIndex).setValue(metaDescription);
            }
        }
    }

    public String getInStock(){
        if (getInStockFull().indexOf(new LangValue(languageId)) == -1){
            return "";
        } else {
            return getInStockFull().get(getInStockFull().indexOf(new LangValue(languageId))).getValue();
        }
    }

    public void setInStock(String inStock){
        int tmpLangIndex = mInStock.indexOf(new LangValue(languageId));
        if (tmpLangIndex == -1){
            mInStock.add(new LangValue(languageId, inStock));
        } else {
            // A stored null counts as different here, so it is replaced and flagged instead of
            // throwing on equals.
            if (mInStock.get(tmpLangIndex).getValue() == null || !mInStock.get(tmpLangIndex).getValue().equals(inStock)){
                change();
                mInStock.get(tmpLangIndex).setValue(inStock);
            }
        }
    }

    public String getOutOfStock(){
        if (getOutOfStockFull().indexOf(new LangValue(languageId)) == -1){
            return "";
        } else {
            return getOutOfStockFull().get(getOutOfStockFull().indexOf(new LangValue(languageId))).getValue();
        }
    }

    public void setOutOfStock(String outOfStock){
        int tmpLangIndex = mOutOfStock.indexOf(new LangValue(languageId));
        if (tmpLangIndex == -1){
            mOutOfStock.add(new LangValue(languageId, outOfStock));
        } else {
            if (mOutOfStock.get(tmpLangIndex).getValue() == null || !mOutOfStock.get(tmpLangIndex).getValue().equals(outOfStock)){
                change();
                mOutOfStock.get(tmpLangIndex).setValue(outOfStock);
            }
        }
    }

    /**
     * Flags a change on every call, even when num equals the current value.
     */
    public void setApplyToAll(int num){
        applyToAll = num;
        change();
    }

    /**
     * Only the exact string "1" yields true; "0", "true" or any other value yields false.
     */
    public boolean isHasCombination() {
        return hasCombination.equals("1");
    }

    /**
     * Does not call change(), unlike most setters here.
     */
    public void setHasCombination(String hasCombination) {
        this.hasCombination = hasCombination;
    }
}
