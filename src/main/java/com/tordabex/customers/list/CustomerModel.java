/*
 * Holds one customer as read from the server response, where Gson fills the fields by their JSON
 * names, and carries it between screens as a Parcelable. The display getters supply fallbacks: "0"
 * for missing order totals, and a name built from first and last name when no full name is set.
 * equals compares every field, treating two nulls as equal, and hashCode hashes the same fields,
 * so equal customers hash alike.
 */
package com.tordabex.customers.list;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Arrays;

import com.tordabex.util.VersionUtils;

/**
 * Model class for representing the customer details
 */
public class CustomerModel implements Parcelable {

    /**
     * The customer id as text. "-1" marks a customer who is not registered, and an empty value
     * makes the presenter skip the entry.
     */
    public String id_customer = null;
    private String entity_id = null;
    private String email = null;
    private String date_add = null;
    private String total_orders = null;
    private String full_name = "";
    private String firstname = "";
    private String lastname = "";

    /**
     * Stores the id as its decimal text; for example, 42 becomes "42".
     */
    public CustomerModel(int id) {
        this.id_customer = String.valueOf(id);
    }

    public String getId_customer() {
        return id_customer;
    }

    /**
     * Numeric form of the id, which the adapter compares with its highlighted id.
     */
    int getCustomerId() {
        return VersionUtils.parseInt(id_customer);
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDate_add() {
        return date_add;
    }

    public void setDate_add(String date_add) {
        this.date_add = date_add;
    }

    String getTotal_orders() {
        // Null or empty becomes "0", so the orders line always shows a number.
        if (TextUtils.isEmpty(total_orders)){
            return "0";
        }
        return total_orders;
    }

    public String getName()
    {
        // A non-empty full name wins. Otherwise the first and last names are joined by a space,
        // and an empty first name leaves just the last name; "Ann" and "Lee" give "Ann Lee".
        if (full_name != null && !full_name.isEmpty()) return full_name;
        return (TextUtils.isEmpty(firstname) ? "" : (firstname + " ")) + lastname;
    }

    public void setFull_name(String full_name) {
        this.full_name = full_name;
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    @Override public int describeContents() {
        return 0;
    }

    /**
     * The field order here must match the reads in the Parcel constructor, since a Parcel holds no
     * field names; firstname and lastname come before total_orders in both.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id_customer);
        dest.writeString(this.entity_id);
        dest.writeString(this.email);
        dest.writeString(this.date_add);
        dest.writeString(this.firstname);
        dest.writeString(this.lastname);
        dest.writeString(this.total_orders);
        dest.writeString(this.full_name);
    }

    protected CustomerModel(Parcel in) {
        this.id_customer = in.readString();
        this.entity_id = in.readString();
        this.email = in.readString();
        this.date_add = in.readString();
        this.firstname = in.readString();
        this.lastname = in.readString();
        this.total_orders = in.readString();
        this.full_name = in.readString();
    }

    /**
     * Parcelable requires this static CREATOR to rebuild customers, and arrays of them, from a
     * Parcel.
     */
    public static final Parcelable.Creator<CustomerModel> CREATOR = new Parcelable.Creator<CustomerModel>() {
        @Override public CustomerModel createFromParcel(Parcel source) {
            return new CustomerModel(source);
        }

        @Override public CustomerModel[] newArray(int size) {
            return new CustomerModel[size];
        }
    };

    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof CustomerModel)){
            return false;
        }
        CustomerModel customer = (CustomerModel) obj;
        // && binds tighter than ||, so each test fails when both values are set and differ, or
        // when exactly one of them is null; two nulls count as equal.
        if (this.id_customer != null && customer.id_customer != null &&
                !this.id_customer.equals(customer.id_customer) ||
                (this.id_customer == null && customer.id_customer != null) ||
                (this.id_customer != null && customer.id_customer == null)) {
            return false;
        }
        if (this.entity_id != null && customer.entity_id != null &&
                !this.entity_id.equals(customer.entity_id) ||
                (this.entity_id == null && customer.entity_id != null) ||
                (this.entity_id != null && customer.entity_id == null)) {
            return false;
        }
        if (this.email != null && customer.email != null &&
                !this.email.equals(customer.email) ||
                (this.email == null && customer.email != null) ||
                (this.email != null && customer.email == null)) {
            return false;
        }
        if (this.date_add != null && customer.date_add != null &&
                !this.date_add.equals(customer.date_add) ||
                (this.date_add == null && customer.date_add != null)||
                (this.date_add != null && customer.date_add == null)) {
            return false;
        }
        if (this.firstname != null && customer.firstname != null &&
                !this.firstname.equals(customer.firstname) ||
                (this.firstname == null && customer.firstname != null) ||
                (this.firstname != null && customer.firstname == null)) {
            return false;
        }
        if (this.date_add != null && customer.date_add != null &&
                !this.date_add.equals(customer.date_add) ||
                (this.date_add == null && customer.date_add != null)||
                (this.date_add != null && customer.date_add == null)) {
            return false;
        }
        if (this.lastname != null && customer.lastname != null &&
                !this.lastname.equals(customer.lastname) ||
                (this.lastname == null && customer.lastname != null)||
                (this.lastname != null && customer.lastname == null)) {
            return false;
        }
        if (this.total_orders != null && customer.total_orders != null &&
                !this.total_orders.equals(customer.total_orders) ||
                (this.total_orders == null && customer.total_orders != null)||
                (this.total_orders != null && customer.total_orders == null)) {
            return false;
        }
        if (this.full_name != null && customer.full_name != null &&
                !this.full_name.equals(customer.full_name) ||
                (this.full_name == null && customer.full_name != null)||
                (this.full_name != null && customer.full_name == null)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal customers give equal hash codes.
        return Arrays.hashCode(new Object[]{id_customer, entity_id, email, date_add, firstname,
                lastname, total_orders, full_name});
    }
}
