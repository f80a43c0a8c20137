package com.tordabex.products.edit.combination.model;

/**
 * Model for the item in the list
 */
public abstract class CombinationNode {

    /**
     * Each subclass returns a fixed type: GroupNode returns GROUP and ItemNode returns ITEM.
     */
    public abstract ListItemType getType();

}
