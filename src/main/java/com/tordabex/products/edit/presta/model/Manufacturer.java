/*
 * Manufacturer option from Gson, read from "id_manufacturer" and "value". equals compares only
 * idManufavturer, and hashCode returns 0 for every instance, which stays consistent with equals.
 * EditObjectPresta inserts an id "0" entry at index 0 as the "none" choice.
 */
package com.tordabex.products.edit.presta.model;

import com.google.gson.annotations.SerializedName;

public class Manufacturer {
    @SerializedName(value = "id_manufacturer")
    protected String idManufavturer;

    @SerializedName(value = "value")
    protected String value;

    public Manufacturer(String idManufacturer, String value) {
        this.idManufavturer = idManufacturer;
        this.value = value;
    }

    public Manufacturer(String idManufavturer) {
        this.idManufavturer = idManufavturer;
    }

    public String getIdManufavturer() {
        return idManufavturer;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return idManufavturer.equals(((Manufacturer) o).getIdManufavturer());
    }

    @Override
    public int hashCode() {
        return 0;
    }
}
