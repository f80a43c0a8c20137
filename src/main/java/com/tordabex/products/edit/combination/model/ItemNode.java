/*
 * Represents one attribute value as a child row of a GroupNode in the combination list, holding
 * the AttributeValue and the selection flag given at construction, and always reports the ITEM row
 * type.
 */
package com.tordabex.products.edit.combination.model;

/**
 * Model for the item type in the list
 */
public class ItemNode extends CombinationNode {

    private boolean selected;
    private AttributeValue attributeValue;

    public ItemNode(boolean selected, AttributeValue attributeValue) {
        this.selected = selected;
        this.attributeValue = attributeValue;
    }

    public AttributeValue getAttributeValue() {
        return attributeValue;
    }

    @Override
    public ListItemType getType() {
        return ListItemType.ITEM;
    }
}
