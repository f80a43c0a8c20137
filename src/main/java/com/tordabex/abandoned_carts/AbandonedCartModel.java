/*
 * Holds one abandoned cart's fields as strings. Gson fills them from the server's JSON in the
 * details presenter, and they are read back from a Parcel when the details fragment restores its
 * saved state. writeToParcel and the Parcel constructor must handle the fields in the same order,
 * because a Parcel reads strings back by position. getCardId turns id_cart into the int that the
 * presenter compares and sends as a request parameter.
 */
package com.tordabex.abandoned_carts;

import android.os.Parcel;
import android.os.Parcelable;

import com.tordabex.util.VersionUtils;

public class AbandonedCartModel implements Parcelable {
    /**
     * Each field stays null until Gson or the Parcel constructor sets it. Gson matches JSON keys
     * to these field names, and any key missing from the reply leaves its field null. The
     * presenter relies on those nulls to decide which header values and contact rows to show.
     */
    String id_cart = null;
    String date_add = null;
    String email = null;
    String firstname = null;
    String lastname = null;
    String customer = null;
    String shop_name = null;
    String carrier_name = null;
    String cart_total = null;
    String cart_count_products = null;
    String account_registered = null;
    String phone = null;

    public AbandonedCartModel() {

    }

    /**
     * Reads strings in exactly the order writeToParcel writes them. A new field must be added at
     * the same position in both methods, or every later field would receive its neighbour's value.
     */
    protected AbandonedCartModel(Parcel in) {
        id_cart = in.readString();
        date_add = in.readString();
        email = in.readString();
        firstname = in.readString();
        lastname = in.readString();
        customer = in.readString();
        shop_name = in.readString();
        carrier_name = in.readString();
        cart_total = in.readString();
        cart_count_products = in.readString();
        account_registered = in.readString();
        phone = in.readString();
    }

    /**
     * Parses id_cart through VersionUtils.toInt. The presenter compares two carts by this value to
     * decide whether to reload, and sends it as "cart_id".
     */
    public int getCardId() {
        return VersionUtils.toInt(id_cart);
    }

    public String getId_cart() {
        return id_cart;
    }

    public String getDate_add() {
        return date_add;
    }

    public String getEmail() {
        return email;
    }

    public String getCustomer() {
        return customer;
    }

    public String getShop_name() {
        return shop_name;
    }

    public String getCart_total() {
        return cart_total;
    }

    public String getCart_count_products() {
        return cart_count_products;
    }

    public String getAccount_registered() {
        return account_registered;
    }

    public String getPhone() {
        return phone;
    }

    @Override
    public int describeContents() {
        // The model holds no file descriptors, so it reports no special contents.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id_cart);
        dest.writeString(date_add);
        dest.writeString(email);
        dest.writeString(firstname);
        dest.writeString(lastname);
        dest.writeString(customer);
        dest.writeString(shop_name);
        dest.writeString(carrier_name);
        dest.writeString(cart_total);
        dest.writeString(cart_count_products);
        dest.writeString(account_registered);
        dest.writeString(phone);
    }

    /**
     * Android uses this creator to rebuild the model from a Parcel, for example when the details
     * fragment calls getParcelable("item") on its saved Bundle.
     */
    public static final Creator<AbandonedCartModel> CREATOR = new Creator<AbandonedCartModel>() {
        @Override
        public AbandonedCartModel createFromParcel(Parcel in) {
            return new AbandonedCartModel(in);
        }

        @Override
        public AbandonedCartModel[] newArray(int size) {
            return new AbandonedCartModel[size];
        }
    };

    @Override
    public String toString() {
        // Null fields are printed as 'null' inside the quotes, so an unset email appears as
        // email='null'.
        return "AbandonedCartModel{" +
                "id_cart='" + id_cart + '\'' +
                ", date_add='" + date_add + '\'' +
                ", email='" + email + '\'' +
                ", firstname='" + firstname + '\'' +
                ", lastname='" + lastname + '\'' +
                ", customer='" + customer + '\'' +
                ", shop_name='" + shop_name + '\'' +
                ", carrier_name='" + carrier_name + '\'' +
                ", cart_total='" + cart_total + '\'' +
                ", cart_count_products='" + cart_count_products + '\'' +
                ", account_registered='" + account_registered + '\'' +
                ", phone='" + phone + '\'' +
                '}';
    }
}
