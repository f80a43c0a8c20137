/*
 * Describes one specific-price rule as a Gson-mapped record: currency, country, group and customer
 * scope, a date range, price, discount with its reduction type, tax and a starting-at value. Field
 * initializers supply defaults that remain whenever the JSON omits a key, since Gson runs the
 * implicit no-arg constructor. equals and hashCode cover the same thirteen fields, which lets
 * ProductPresta find and remove an entry by value through List.indexOf.
 */
package com.tordabex.products.edit.presta.model;

import com.google.gson.annotations.SerializedName;

public class SpecificPrice {

    /**
     * Defaults to "-1" until JSON supplies an id; equals compares it too, so two otherwise
     * identical rules with different ids are not equal.
     */
    @SerializedName("id_specific_price")
    protected String mIdSpecificPrice = "-1";

    @SerializedName("id_currency")
    protected String mCurrencyId = "0";

    @SerializedName("id_country")
    protected String mCountryId = "0";

    @SerializedName("id_group")
    protected String mGroupId = "0";

    /**
     * Kept alongside mCustomer; both take part in equals and hashCode.
     */
    @SerializedName("id_customer")
    protected String mIdCutomer = "1";

    @SerializedName("customer")
    private Customer mCustomer;

    /**
     * Boxed Long so a missing date stays null; equals and hashCode handle null on either side.
     */
    @SerializedName("data_from")
    protected Long mDateFrom;

    @SerializedName("data_to")
    protected Long mDateTo;

    /**
     * Price and discount are decimal strings compared as text by equals, so "0.0" and "0.000000"
     * count as different.
     */
    @SerializedName("price")
    protected String mPrice = "0.000000";

    @SerializedName("discount")
    protected String mDiscount = "0.00000";

    /**
     * Defaults to "amount"; setReductionType accepts any string without checking it.
     */
    @SerializedName("reduction_type")
    protected String mReductionType = "amount";

    @SerializedName("tax")
    protected String mTaxId = "0";

    /**
     * Has a getter but no setter, so only the initializer or deserialization sets it.
     */
    @SerializedName("starting_at")
    protected String mStartingAt = "1";

    public Customer getCustomer() {
        return mCustomer;
    }

    public void setCustomer(Customer customer) {
        mCustomer = customer;
    }

    public String getCurrencyId() {
        return mCurrencyId;
    }

    public String getCountryId() {
        return mCountryId;
    }

    public String getGroupId() {
        return mGroupId;
    }

    public Long getDateFrom() {
        return mDateFrom;
    }

    public Long getDateTo() {
        return mDateTo;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getDiscount() {
        return mDiscount;
    }

    public String getReductionType() {
        return mReductionType;
    }

    public String getTaxId() {
        return mTaxId;
    }

    public void setCurrencyId(String currencyId) {
        mCurrencyId = currencyId;
    }

    public void setCountryId(String countryId) {
        mCountryId = countryId;
    }

    public void setGroupId(String groupId) {
        mGroupId = groupId;
    }

    public void setDateFrom(Long dateFrom) {
        mDateFrom = dateFrom;
    }

    public void setDateTo(Long dateTo) {
        mDateTo = dateTo;
    }

    public void setPrice(String price) {
        mPrice = price;
    }

    public void setDiscount(String discount) {
        mDiscount = discount;
    }

    public void setReductionType(String reductionType) {
        mReductionType = reductionType;
    }

    public void setTaxId(String taxId) {
        mTaxId = taxId;
    }

    public String getStartingAt() {
        return mStartingAt;
    }

    @Override
    public String toString() {
        // Lists every field except mIdSpecificPrice; unset dates print as null.
        return "SpecificPrice{" +
                "mCurrencyId='" + mCurrencyId + '\'' +
                ", mCountryId='" + mCountryId + '\'' +
                ", mGroupId='" + mGroupId + '\'' +
                ", mIdCutomer='" + mIdCutomer + '\'' +
                ", mDateFrom='" + mDateFrom + '\'' +
                ", mDateTo='" + mDateTo + '\'' +
                ", mPrice='" + mPrice + '\'' +
                ", mDiscount='" + mDiscount + '\'' +
                ", mReductionType='" + mReductionType + '\'' +
                ", mTaxId='" + mTaxId + '\'' +
                ", mStartingAt='" + mStartingAt + '\'' +
                ", mCustomers=" + mCustomer +
                '}';
    }

    /**
     * getClass equality means a subclass instance never equals a plain SpecificPrice. Each field
     * check treats two nulls as equal and null versus non-null as different.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SpecificPrice that = (SpecificPrice) o;

        if (mIdSpecificPrice != null ? !mIdSpecificPrice.equals(that.mIdSpecificPrice) : that.mIdSpecificPrice != null)
            return false;
        if (mCurrencyId != null ? !mCurrencyId.equals(that.mCurrencyId) : that.mCurrencyId != null)
            return false;
        if (mCountryId != null ? !mCountryId.equals(that.mCountryId) : that.mCountryId != null)
            return false;
        if (mGroupId != null ? !mGroupId.equals(that.mGroupId) : that.mGroupId != null)
            return false;
        if (mCustomer != null ? !mCustomer.equals(that.mCustomer) : that.mCustomer != null)
            return false;
        if (mIdCutomer != null ? !mIdCutomer.equals(that.mIdCutomer) : that.mIdCutomer != null)
            return false;
        if (mDateFrom != null ? !mDateFrom.equals(that.mDateFrom) : that.mDateFrom != null)
            return false;
        if (mDateTo != null ? !mDateTo.equals(that.mDateTo) : that.mDateTo != null)
            return false;
        if (mPrice != null ? !mPrice.equals(that.mPrice) : that.mPrice != null)
            return false;
        if (mDiscount != null ? !mDiscount.equals(that.mDiscount) : that.mDiscount != null)
            return false;
        if (mReductionType != null ? !mReductionType.equals(that.mReductionType) : that.mReductionType != null)
            return false;
        if (mTaxId != null ? !mTaxId.equals(that.mTaxId) : that.mTaxId != null)
            return false;
        return mStartingAt != null ? mStartingAt.equals(that.mStartingAt) : that.mStartingAt == null;

    }

    /**
     * Folds the same thirteen fields as equals with the 31-multiplier scheme, a null adding 0, so
     * equal objects hash alike; int overflow wraps silently. With defaults, id "-1" hashes to
     * 1444, then currency "0" (48) gives 31 * 1444 + 48 = 44812.
     */
    @Override
    public int hashCode() {
        int result = mIdSpecificPrice != null ? mIdSpecificPrice.hashCode() : 0;
        result = 31 * result + (mCurrencyId != null ? mCurrencyId.hashCode() : 0);
        result = 31 * result + (mCountryId != null ? mCountryId.hashCode() : 0);
        result = 31 * result + (mGroupId != null ? mGroupId.hashCode() : 0);
        result = 31 * result + (mCustomer != null ? mCustomer.hashCode() : 0);
        result = 31 * result + (mIdCutomer != null ? mIdCutomer.hashCode() : 0);
        result = 31 * result + (mDateFrom != null ? mDateFrom.hashCode() : 0);
        result = 31 * result + (mDateTo != null ? mDateTo.hashCode() : 0);
        result = 31 * result + (mPrice != null ? mPrice.hashCode() : 0);
        result = 31 * result + (mDiscount != null ? mDiscount.hashCode() : 0);
        result = 31 * result + (mReductionType != null ? mReductionType.hashCode() : 0);
        result = 31 * result + (mTaxId != null ? mTaxId.hashCode() : 0);
        result = 31 * result + (mStartingAt != null ? mStartingAt.hashCode() : 0);
        return result;
    }
}
