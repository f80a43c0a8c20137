/*
 * Carries one product record, mostly as strings, and passes it between Android components through
 * Parcel. Several values can arrive under two field names, and the getters choose between them:
 * id_product over product_id, product_quantity over quantity, product_price over price,
 * product_image over thumbnail, store_group_name over shop_name, ean over ean13, and name over
 * product_name. writeToParcel and the Parcel constructor must handle the fields in the same order.
 * Gson fills fields by their own names except the three annotated ones, which take the given JSON
 * keys.
 */
package com.tordabex.products;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.tordabex.orders.ProductAttributesModel;
import com.tordabex.util.VersionUtils;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductModel implements Parcelable {

    /**
     * Fields that start as null, such as product_quantity, product_price, product_image,
     * store_group_name and ean, are tested for null by their getters to decide whether a fallback
     * field is used.
     */
    private String order_id = "";
    private String quantity = "";
    private String price = "";
    private String real_product_price = "";
    private String current_price = "";
    private String name = "";
    private int id_order = 0;

    /**
     * setProduct_id writes only product_id, so a positive id_product still takes precedence after
     * a set.
     */
    private long product_id = 0;
    private long id_product = 0;

    private String product_quantity = null;
    /**
     * A whole-number count kept as text, starting at "0"; reduceQtyTake parses it, so it must stay
     * parseable.
     */
    private String mQtyTake = "0";
    private String product_price = null;
    private String wholesale_price = "";
    private String sku = "";
    private String product_name = "";
    private String type_id = "";
    private String model = "";
    private String product_regular_price = null;
    private String product_type = null;

    /**
     * These three collections appear in toString but not in writeToParcel, so a copy rebuilt from
     * a Parcel has them empty.
     */
    private List<ProductAttributesModel> product_variation = new ArrayList<>();
    private String product_image = null;
    private String thumbnail = "";
    private List<Map<String, String>> product_options = new ArrayList<>();
    private Map<String, String> prod_options = new HashMap<>();
    private String shop_name = "";
    private String store_group_name = null;
    private String status_code = "";
    private String status_title = "";

    //Stock Info
    private String stock_code = "";
    private String stock_title = "";

    //Global product info
    private String ean13 = null;
    private String ean = null;
    private String upc = null;
    private String manufacturer_name = null;

    private String mBarcode = "";

    @SerializedName("isbn")
    private String mIsbn = "";

    @SerializedName("warehouse_name")
    private String mWarehouseName = "";

    @SerializedName("location")
    private String mLocation = "";

    /**
     * Sets only the barcode; every other field keeps its declared default.
     */
    public ProductModel(String barcode) {
        this.mBarcode = barcode;
    }

    public String getBarcode() {
        return mBarcode;
    }

    public void setBarcode(String barcode) {
        this.mBarcode = barcode;
    }

    public String getOrder_id() {
        return order_id;
    }

    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }

    /**
     * Example: id_product 0 and product_id 42 gives 42; id_product 7 gives 7 whatever product_id
     * holds.
     */
    public long getProduct_id() {
        if (id_product > 0) {
            return id_product;
        }
        return product_id;
    }

    /**
     * Same choice as getProduct_id, returned as decimal text, e.g. "42".
     */
    public String getStrProduct_id() {
        if (id_product > 0) {
            return String.valueOf(id_product);
        }
        return String.valueOf(product_id);
    }

    public void setProduct_id(long product_id) {
        this.product_id = product_id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getQtyTake() {
        return mQtyTake;
    }

    public void setQtyTake(String mQtyTake) {
        this.mQtyTake = mQtyTake;
    }

    /**
     * A non-null product_quantity wins even when quantity is set; in either branch an empty string
     * is reported as "0".
     */
    public String getQuantity() {
        if (product_quantity != null) {
            if (product_quantity.isEmpty()) {
                return "0";
            } else {
                return product_quantity;
            }
        }
        if (quantity.isEmpty()) {
            return "0";
        } else {
            return quantity;
        }
    }

    /**
     * A non-null product_price wins even if it is empty; price is used only when product_price is
     * null.
     */
    public String getPrice() {
        if (product_price != null) {
            return product_price;
        }
        return price;
    }

    public String getSku() {
        return VersionUtils.normalizeText(sku);
    }

    public String getModel() {
        return model;
    }

    /**
     * A non-null product_image is returned even when empty; thumbnail is used only for null.
     */
    public String getProduct_image() {
        if (product_image != null) {
            return product_image;
        }
        return thumbnail;
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so the empty default of name falls through to
     * product_name.
     */
    public String getProduct_name() {
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        return product_name;
    }

    /**
     * Raw value, possibly null, unlike getQuantity, which substitutes quantity or "0".
     */
    public String getProduct_quantity() {
        return product_quantity;
    }

    /**
     * A non-null store_group_name, even an empty one, hides shop_name.
     */
    public String getShop_name() {
        if (store_group_name != null) {
            return store_group_name;
        }
        return shop_name;
    }

    public String getStatus_code() {
        return status_code;
    }

    public String getStatus_title() {
        return status_title;
    }

    public String getStock_title() {
        return stock_title;
    }

    /**
     * Returns ean whenever it is non-null and ean13 only otherwise; getEan returns ean alone.
     */
    public String getEan13() {
        if (ean != null) {
            return ean;
        }
        return ean13;
    }

    public String getEan() {
        return ean;
    }

    public String getUpc() {
        return upc;
    }

    public String getIsbn() {
        return mIsbn;
    }

    public String getWarehouseName() {
        return mWarehouseName;
    }

    /**
     * Subtracts qty from the parsed count and clamps at zero: "5" minus 3 gives "2", "2" minus 5
     * gives "0"; a negative qty raises the count. Integer.parseInt throws NumberFormatException if
     * mQtyTake is null or not a whole number.
     */
    public void reduceQtyTake(int qty) {
        int count = Integer.parseInt(mQtyTake) - qty;
        if (count < 0) {
            count = 0;
        }
        mQtyTake = String.valueOf(count);
    }

    /**
     * Writes 35 values in a fixed order that the Parcel constructor reads back one for one; a new
     * field must be added at the same position in both. Null strings are written and read back as
     * null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(order_id);
        dest.writeString(quantity);
        dest.writeString(price);
        dest.writeString(real_product_price);
        dest.writeString(current_price);
        dest.writeString(name);
        dest.writeInt(id_order);
        dest.writeLong(product_id);
        dest.writeLong(id_product);
        dest.writeString(product_quantity);
        dest.writeString(mQtyTake);
        dest.writeString(product_price);
        dest.writeString(wholesale_price);
        dest.writeString(sku);
        dest.writeString(product_name);
        dest.writeString(type_id);
        dest.writeString(model);
        dest.writeString(product_regular_price);
        dest.writeString(product_type);
        dest.writeString(product_image);
        dest.writeString(thumbnail);
        dest.writeString(shop_name);
        dest.writeString(store_group_name);
        dest.writeString(status_code);
        dest.writeString(status_title);
        dest.writeString(stock_code);
        dest.writeString(stock_title);
        dest.writeString(ean13);
        dest.writeString(ean);
        dest.writeString(upc);
        dest.writeString(manufacturer_name);
        dest.writeString(mIsbn);
        dest.writeString(mWarehouseName);
        dest.writeString(mLocation);
        dest.writeString(mBarcode);
    }

    /**
     * Leaves every field at its declared default.
     */
    public ProductModel() {

    }

    /**
     * Reads in exactly the writeToParcel order; a mismatch would shift values into the wrong
     * fields without any error.
     */
    protected ProductModel(Parcel in) {
        order_id = in.readString();
        quantity = in.readString();
        price = in.readString();
        real_product_price = in.readString();
        current_price = in.readString();
        name = in.readString();
        id_order = in.readInt();
        product_id = in.readLong();
        id_product = in.readLong();
        product_quantity = in.readString();
        mQtyTake = in.readString();
        product_price = in.readString();
        wholesale_price = in.readString();
        sku = in.readString();
        product_name = in.readString();
        type_id = in.readString();
        model = in.readString();
        product_regular_price = in.readString();
        product_type = in.readString();
        product_image = in.readString();
        thumbnail = in.readString();
        shop_name = in.readString();
        store_group_name = in.readString();
        status_code = in.readString();
        status_title = in.readString();
        stock_code = in.readString();
        stock_title = in.readString();
        ean13 = in.readString();
        ean = in.readString();
        upc = in.readString();
        manufacturer_name = in.readString();
        mIsbn = in.readString();
        mWarehouseName = in.readString();
        mLocation = in.readString();
        mBarcode = in.readString();
    }

    /**
     * Parcelable requires this static CREATOR; Android uses it to rebuild instances through the
     * Parcel constructor.
     */
    public static final Creator<ProductModel> CREATOR = new Creator<ProductModel>() {
        @Override
        public ProductModel createFromParcel(Parcel in) {
            return new ProductModel(in);
        }

        @Override
        public ProductModel[] newArray(int size) {
            return new ProductModel[size];
        }
    };

    /**
     * Lists the raw fields rather than the getter fallbacks, so for example product_id and
     * id_product both appear.
     */
    @Override
    public String toString() {
        return "ProductModel{" +
                "order_id='" + order_id + '\'' +
                ", quantity='" + quantity + '\'' +
                ", price='" + price + '\'' +
                ", real_product_price='" + real_product_price + '\'' +
                ", current_price='" + current_price + '\'' +
                ", name='" + name + '\'' +
                ", id_order=" + id_order +
                ", product_id=" + product_id +
                ", id_product=" + id_product +
                ", product_quantity='" + product_quantity + '\'' +
                ", mQtyTake='" + mQtyTake + '\'' +
                ", product_price='" + product_price + '\'' +
                ", wholesale_price='" + wholesale_price + '\'' +
                ", sku='" + sku + '\'' +
                ", product_name='" + product_name + '\'' +
                ", type_id='" + type_id + '\'' +
                ", model='" + model + '\'' +
                ", product_regular_price='" + product_regular_price + '\'' +
                ", product_type='" + product_type + '\'' +
                ", product_variation=" + product_variation +
                ", product_image='" + product_image + '\'' +
                ", thumbnail='" + thumbnail + '\'' +
                ", product_options=" + product_options +
                ", prod_options=" + prod_options +
                ", shop_name='" + shop_name + '\'' +
                ", store_group_name='" + store_group_name + '\'' +
                ", status_code='" + status_code + '\'' +
                ", status_title='" + status_title + '\'' +
                ", stock_code='" + stock_code + '\'' +
                ", stock_title='" + stock_title + '\'' +
                ", ean13='" + ean13 + '\'' +
                ", ean='" + ean + '\'' +
                ", upc='" + upc + '\'' +
                ", manufacturer_name='" + manufacturer_name + '\'' +
                ", mBarcode='" + mBarcode + '\'' +
                ", mIsbn='" + mIsbn + '\'' +
                ", mWarehouseName='" + mWarehouseName + '\'' +
                ", mLocation='" + mLocation + '\'' +
                '}';
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
