/*
 * Gson model pairing a customer id with a value; both fields carry @Expose, so they still map when
 * Gson excludes unannotated fields.
 */
package com.tordabex.products.edit.presta.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Customer {
    @Expose
    @SerializedName(value = "id_customer")
    private String idCustomer;

    @Expose
    @SerializedName(value = "value")
    private String value;

    public String getIdCustomer() {
        return idCustomer;
    }

    public String getValue() {
        return value;
    }
}
