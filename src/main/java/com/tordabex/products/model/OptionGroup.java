package com.tordabex.products.model;

import com.tordabex.products.SpinnerItem;

import java.util.List;

/**
 * A list of spinner items that belongs to one key, such as the customer groups or stock statuses
 * of one language code in the OpenCart product form.
 */
public class OptionGroup {

    private String code;
    private List<SpinnerItem> items;

    public OptionGroup(String code, List<SpinnerItem> items) {
        this.code = code;
        this.items = items;
    }

    public String getCode() {
        return code;
    }

    public List<SpinnerItem> getItems() {
        return items;
    }
}
