package com.tordabex.products.edit.combination.model;

/**
 * Row types of the attribute list: a group header or one attribute value. The ordinal is used as
 * the RecyclerView view type.
 */
public enum ListItemType {
    GROUP,
    ITEM
}
