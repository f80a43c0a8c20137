/*
 * Holds one product combination as exchanged through Gson: ids, barcode codes, price, weight and
 * unit-price impacts kept as strings, stock quantity, default flag, availability time and assigned
 * image ids. It also carries the selection flag inherited from SelectableModel for list use, and
 * is passed between Android components as a Parcelable. writeToParcel and the private Parcel
 * constructor must list the fields in the same order and with the same types. The selection flag
 * is not in the parcel, so a rebuilt combination starts unselected.
 */
package com.tordabex.products.edit.combination.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Model class for product combination
 */
public class Combination extends SelectableModel implements Parcelable {

    /**
     * This id is a long and uses writeLong and readLong; the product and shop ids are ints.
     */
    @Expose
    @SerializedName("combination_id")
    private long combinationId = 0;

    @Expose
    @SerializedName("id_product")
    private int productId = 0;

    @SerializedName("combination_name")
    private String combinationName = "";

    @Expose
    @SerializedName("reference")
    private String reference = "";

    @Expose
    @SerializedName("id_shop")
    private int shopId = 0;

    @Expose
    @SerializedName("ean13")
    private String ean13 = "";

    @Expose
    @SerializedName("isbn")
    private String isbn = "";

    @Expose
    @SerializedName("upc")
    private String upc = "";

    /**
     * The amounts from here on start as null, unlike the code fields above, which start as empty
     * strings.
     */
    @Expose
    @SerializedName("impact_on_weight")
    private String impactOnWeight;

    @Expose
    @SerializedName("wholesale_price")
    private String wholesalePrice;

    @Expose
    @SerializedName("impact_on_price")
    private String impactOnPrice;

    @Expose
    @SerializedName("quantity")
    private int quantity;

    /**
     * Kept as an int. isDefaultOn is true only for 1, and setDefaultOn stores any int unchanged.
     */
    @Expose
    @SerializedName("default_on")
    private int defaultOn;

    @Expose
    @SerializedName("available_date")
    private long availableDate;

    @Expose
    @SerializedName("impact_on_unit_price")
    private String impactOnUnitPrice;

    @Expose
    @SerializedName("minimal_quantity")
    private String minimalQuantity;

    /**
     * Stays null until JSON supplies it or getImagesAssigned creates an empty list.
     */
    @Expose
    @SerializedName("images_assigned")
    private List<CombinationImage> imagesAssigned;

    public Combination() {

    }

    /**
     * Mirrors writeToParcel field for field and ends with the typed image list; the inherited
     * selected flag is not read, so it stays false.
     */
    private Combination(Parcel in) {
        combinationId = in.readLong();
        productId = in.readInt();
        combinationName = in.readString();
        reference = in.readString();
        shopId = in.readInt();
        ean13 = in.readString();
        isbn = in.readString();
        upc = in.readString();
        impactOnWeight = in.readString();
        wholesalePrice = in.readString();
        impactOnPrice = in.readString();
        quantity = in.readInt();
        defaultOn = in.readInt();
        availableDate = in.readLong();
        impactOnUnitPrice = in.readString();
        minimalQuantity = in.readString();
        // A null list written by writeTypedList comes back as null here, and getImagesAssigned
        // replaces it later with an empty list.
        imagesAssigned = in.createTypedArrayList(CombinationImage.CREATOR);
    }

    public static final Creator<Combination> CREATOR = new Creator<Combination>() {
        @Override
        public Combination createFromParcel(Parcel in) {
            return new Combination(in);
        }

        @Override
        public Combination[] newArray(int size) {
            return new Combination[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(combinationId);
        dest.writeInt(productId);
        dest.writeString(combinationName);
        dest.writeString(reference);
        dest.writeInt(shopId);
        dest.writeString(ean13);
        dest.writeString(isbn);
        dest.writeString(upc);
        dest.writeString(impactOnWeight);
        dest.writeString(wholesalePrice);
        dest.writeString(impactOnPrice);
        dest.writeInt(quantity);
        dest.writeInt(defaultOn);
        dest.writeLong(availableDate);
        dest.writeString(impactOnUnitPrice);
        dest.writeString(minimalQuantity);
        // Each CombinationImage is written by its own writeToParcel, so its layout must stay in
        // step with CombinationImage.CREATOR used when reading.
        dest.writeTypedList(imagesAssigned);
    }

    /**
     * Takes the raw int: 1 makes isDefaultOn true, and any other value makes it false.
     */
    public void setDefaultOn(int defaultOn) {
        this.defaultOn = defaultOn;
    }

    public long getCombinationId() {
        return combinationId;
    }

    public String getCombinationName() {
        return combinationName;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getEan13() {
        return ean13;
    }

    public void setEan13(String ean13) {
        this.ean13 = ean13;
    }

    public String getIsbn() {
        return isbn;
    }

    public void setIsbn(String isbn) {
        this.isbn = isbn;
    }

    public String getUpc() {
        return upc;
    }

    public void setUpc(String upc) {
        this.upc = upc;
    }

    public String getImpactOnWeight() {
        return impactOnWeight;
    }

    public void setImpactOnWeight(String impactOnWeight) {
        this.impactOnWeight = impactOnWeight;
    }

    public String getWholesalePrice() {
        return wholesalePrice;
    }

    public void setWholesalePrice(String wholesalePrice) {
        this.wholesalePrice = wholesalePrice;
    }

    public String getImpactOnPrice() {
        return impactOnPrice;
    }

    public void setImpactOnPrice(String impactOnPrice) {
        this.impactOnPrice = impactOnPrice;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public boolean isDefaultOn() {
        return defaultOn == 1;
    }

    public long getAvailableDate() {
        return availableDate;
    }

    public void setAvailableDate(long availableDate) {
        this.availableDate = availableDate;
    }

    public String getImpactOnUnitPrice() {
        return impactOnUnitPrice;
    }

    public void setImpactOnUnitPrice(String impactOnUnitPrice) {
        this.impactOnUnitPrice = impactOnUnitPrice;
    }

    public String getMinimalQuantity() {
        return minimalQuantity;
    }

    public void setMinimalQuantity(String minimalQuantity) {
        this.minimalQuantity = minimalQuantity;
    }

    public List<CombinationImage> getImagesAssigned() {
        // Creates the list on first access so callers can add to it directly; the field itself is
        // returned, so changes are kept and go into the parcel.
        if (imagesAssigned == null) {
            imagesAssigned = new ArrayList<>();
        }
        return imagesAssigned;
    }

    @Override
    public String toString() {
        // Debug text only. Some labels differ from the JSON keys (idShop, weight, isDefault, date,
        // unitPriceImpact), and the selection flag is left out.
        return "Combination{" +
                "combinationId=" + combinationId +
                ", productId=" + productId +
                ", combinationName='" + combinationName + '\'' +
                ", reference='" + reference + '\'' +
                ", idShop=" + shopId +
                ", ean13='" + ean13 + '\'' +
                ", isbn='" + isbn + '\'' +
                ", upc='" + upc + '\'' +
                ", weight=" + impactOnWeight +
                ", wholesalePrice=" + wholesalePrice +
                ", impactOnPrice=" + impactOnPrice +
                ", quantity=" + quantity +
                ", isDefault=" + defaultOn +
                ", date='" + availableDate + '\'' +
                ", unitPriceImpact=" + impactOnUnitPrice +
                ", minimalQuantity=" + minimalQuantity +
                ", imagesAssigned=" + imagesAssigned +
                '}';
    }
}
