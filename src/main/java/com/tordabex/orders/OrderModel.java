/*
 * Holds one order's display fields as strings and passes them between Android components as a
 * Parcelable. Several getters merge pairs of fields. The customer label prefers first and last
 * name over customer, the status code falls back to ord_status_code, the product count prefers
 * pr_qty over count_prods, and the shop label prefers store_group_name. writeToParcel and the
 * Parcel constructor list the same thirteen fields in the same order, and equals, hashCode and
 * toString cover those same thirteen fields. firstname and lastname take part in none of them.
 */
package com.tordabex.orders;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

import com.tordabex.util.VersionUtils;
import com.google.gson.annotations.SerializedName;

public class OrderModel implements Parcelable {
    private String id_order = "";
    /**
     * Read only by getCustomer and never parceled. After a Parcel round trip these keep their ""
     * initializers, so getCustomer then returns customer.
     */
    private String firstname = "";
    private String lastname = "";
    private String customer = "";
    private String total_paid = "";
    private String ord_status = null;
    private String status_code = null;
    private String date_add = null;
    private String count_prods = null;
    private String order_number = null;
    private String shop_name = "";
    private String store_group_name = null;
    private String pr_qty = null;
    private String ord_status_code = null;

    /**
     * Builds an order that knows only its id: 42 becomes id_order "42". Every other field keeps
     * its initializer, so getCustomer returns "" and getStatus_code returns null.
     */
    public OrderModel(int i) {
        this.id_order = String.valueOf(i);
    }

    /**
     * Parcel strings carry no names, so this must read in exactly the order writeToParcel writes.
     * A field added or swapped on one side only shifts every later value into the wrong field.
     */
    private OrderModel(Parcel parcel) {
        id_order = parcel.readString();
        customer = parcel.readString();
        total_paid = parcel.readString();
        ord_status = parcel.readString();
        status_code = parcel.readString();
        date_add = parcel.readString();
        count_prods = parcel.readString();
        order_number = parcel.readString();
        shop_name = parcel.readString();
        store_group_name = parcel.readString();
        pr_qty = parcel.readString();
        ord_status_code = parcel.readString();
        mCustomerEmail = parcel.readString();
    }

    public String getId_order() {
        return id_order;
    }

    public int getOrderId(){
        return VersionUtils.parseId(id_order);
    }

    public String getCustomer() {
        // Uses the full name only when both parts are non-null and non-empty. "Ann" and "Lee" give
        // "Ann Lee", while "Ann" with an empty lastname falls back to customer.
        if ( (firstname == null || lastname == null) || (firstname.isEmpty() || lastname.isEmpty())) {
            return customer;
        }

        return firstname + " " + lastname;
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    public String getOrd_status() {
        return ord_status;
    }

    public void setOrd_status(String ord_status) {
        this.ord_status = ord_status;
    }

    public String getStatus_code() {
        // An empty status_code counts as missing, so "" with ord_status_code "7" returns "7".
        // equals still compares the two raw fields separately.
        if (status_code != null && !status_code.isEmpty()) {
            return status_code;
        } else {
            return ord_status_code;
        }
    }

    public void setStatus_code(String status_code) {
        this.status_code = status_code;
    }

    public String getTotal_paid() {
        // Writes "" into the field itself, not only into the return value. The call therefore
        // changes what equals, hashCode, toString and writeToParcel see afterwards.
        if(total_paid == null){
            total_paid = "";
        }
        return total_paid;
    }

    public String getDate_add() {
        return date_add;
    }

    public String getCount_prods() {
        // pr_qty wins over count_prods and empty strings are skipped. pr_qty "" with count_prods
        // "3" returns "3", and both missing returns "0".
        String prodsCount = "0";

        if (pr_qty != null && !pr_qty.isEmpty()) {
            prodsCount = pr_qty;
        } else if (count_prods != null && !count_prods.isEmpty()) {
            prodsCount = count_prods;
        }

        return prodsCount;
    }

    public String getOrder_number() {
        return order_number;
    }

    public String getShop_name() {
        // Only a null store_group_name falls through to shop_name. An empty one is returned as is,
        // unlike the empty checks in getStatus_code and getCount_prods.
        if (store_group_name != null) {
            return store_group_name;
        } else {
            return shop_name;
        }
    }

    /**
     * This field order is the layout the private Parcel constructor reads back.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id_order);
        parcel.writeString(customer);
        parcel.writeString(total_paid);
        parcel.writeString(ord_status);
        parcel.writeString(status_code);
        parcel.writeString(date_add);
        parcel.writeString(count_prods);
        parcel.writeString(order_number);
        parcel.writeString(shop_name);
        parcel.writeString(store_group_name);
        parcel.writeString(pr_qty);
        parcel.writeString(ord_status_code);
        parcel.writeString(mCustomerEmail);
    }

    public static final Parcelable.Creator<OrderModel> CREATOR = new Creator() {
        @Override
        public OrderModel createFromParcel(Parcel parcel) {
            return new OrderModel(parcel);
        }

        @Override
        public OrderModel[] newArray(int i) {
            return new OrderModel[i];
        }
    };

    /**
     * Treats each of the thirteen raw fields as matching when both are null or both hold equal
     * strings. The merged getter values play no part, so two orders with the same getCustomer
     * output can still differ.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof OrderModel)) {
            return false;
        }
        OrderModel model = (OrderModel) o;

        // For each field, the first check catches two different values and the second catches a
        // null on one side only.
        if (id_order != null && model.id_order != null && !id_order.equals(model.id_order)) {
            return false;
        }
        if ((id_order == null && model.id_order != null) || (id_order != null && model.id_order == null)) {
            return false;
        }

        if (customer != null && model.customer != null && !customer.equals(model.customer)) {
            return false;
        }
        if ((customer == null && model.customer != null) || (customer != null && model.customer == null)) {
            return false;
        }

        if (total_paid != null && model.total_paid != null && !total_paid.equals(model.total_paid)) {
            return false;
        }
        if ((total_paid == null && model.total_paid != null) || (total_paid != null && model.total_paid == null)) {
            return false;
        }

        if (ord_status != null && model.ord_status != null && !ord_status.equals(model.ord_status)) {
            return false;
        }
        if ((ord_status == null && model.ord_status != null) || (ord_status != null && model.ord_status == null)) {
            return false;
        }

        if (status_code != null && model.status_code != null && !status_code.equals(model.status_code)) {
            return false;
        }
        if ((status_code == null && model.status_code != null) || (status_code != null && model.status_code == null)) {
            return false;
        }

        if (date_add != null && model.date_add != null && !date_add.equals(model.date_add)) {
            return false;
        }
        if ((date_add == null && model.date_add != null) || (date_add != null && model.date_add == null)) {
            return false;
        }

        if (count_prods != null && model.count_prods != null && !count_prods.equals(model.count_prods)) {
            return false;
        }
        if ((count_prods == null && model.count_prods != null) || (count_prods != null && model.count_prods == null)) {
            return false;
        }

        if (order_number != null && model.order_number != null && !order_number.equals(model.order_number)) {
            return false;
        }
        if ((order_number == null && model.order_number != null) || (order_number != null && model.order_number == null)) {
            return false;
        }

        if (shop_name != null && model.shop_name != null && !shop_name.equals(model.shop_name)) {
            return false;
        }
        if ((shop_name == null && model.shop_name != null) || (shop_name != null && model.shop_name == null)) {
            return false;
        }

        if (store_group_name != null && model.store_group_name != null && !store_group_name.equals(model.store_group_name)) {
            return false;
        }
        if ((store_group_name == null && model.store_group_name != null) || (store_group_name != null && model.store_group_name == null)) {
            return false;
        }

        if (pr_qty != null && model.pr_qty != null && !pr_qty.equals(model.pr_qty)) {
            return false;
        }
        if ((pr_qty == null && model.pr_qty != null) || (pr_qty != null && model.pr_qty == null)) {
            return false;
        }

        if (ord_status_code != null && model.ord_status_code != null && !ord_status_code.equals(model.ord_status_code)) {
            return false;
        }
        if ((ord_status_code == null && model.ord_status_code != null) || (ord_status_code != null && model.ord_status_code == null)) {
            return false;
        }

        if (mCustomerEmail != null && model.mCustomerEmail != null && !mCustomerEmail.equals(model.mCustomerEmail)) {
            return false;
        }
        if ((mCustomerEmail == null && model.mCustomerEmail != null) || (mCustomerEmail != null && model.mCustomerEmail == null)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same thirteen fields that equals compares, so equal orders get equal hashes.
        // Arrays.hashCode accepts null elements.
        return Arrays.hashCode(new Object[]{id_order, customer, total_paid, ord_status, status_code,
                date_add, count_prods, order_number, shop_name, store_group_name, pr_qty,
                ord_status_code, mCustomerEmail});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Gson fills this field from the JSON key customer_email. It is parceled last, after
     * ord_status_code.
     */
    @SerializedName(value = "customer_email")
    private String mCustomerEmail;

    @Override
    public String toString() {
        // Prints the raw fields rather than the merged getter values, so a missing field shows as
        // null.
        return "OrderModel{" +
                "id_order='" + id_order + '\'' +
                ", customer='" + customer + '\'' +
                ", total_paid='" + total_paid + '\'' +
                ", ord_status='" + ord_status + '\'' +
                ", status_code='" + status_code + '\'' +
                ", date_add='" + date_add + '\'' +
                ", count_prods='" + count_prods + '\'' +
                ", order_number='" + order_number + '\'' +
                ", shop_name='" + shop_name + '\'' +
                ", store_group_name='" + store_group_name + '\'' +
                ", pr_qty='" + pr_qty + '\'' +
                ", ord_status_code='" + ord_status_code + '\'' +
                ", mCustomerEmail='" + mCustomerEmail + '\'' +
                '}';
    }
}
