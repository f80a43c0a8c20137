package com.tordabex.orders;

/**
 * One attribute of an ordered product variation (for example "Size: XL"), as Gson reads an entry
 * of a product's "product_variation" list.
 */
public class ProductAttributesModel {

    private String attribute_name = "";
    private String attribute_value = "";

    @Override
    public String toString() {
        return attribute_name + ": " + attribute_value;
    }
}
