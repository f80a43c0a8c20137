/*
 * Represents an attribute group as a row in the combination list. It holds the AttributeGroup, its
 * child ItemNode rows, its own selection flag (it does not extend SelectableModel), an index and a
 * list of selected positions. Both lists are created on first access and returned directly, so
 * callers fill and change them in place.
 */
package com.tordabex.products.edit.combination.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Model for the group item type in the list
 */
public class GroupNode extends CombinationNode {

    private AttributeGroup attributeGroup;
    private List<ItemNode> items;
    private boolean selected;
    /**
     * Starts at 0 and changes only through setIndex.
     */
    private int index = 0;
    private List<Integer> selectedIndexes;

    public GroupNode(boolean selected, AttributeGroup attributeGroup) {
        this.selected = selected;
        this.attributeGroup = attributeGroup;
    }

    public AttributeGroup getAttributeGroup() {
        return attributeGroup;
    }

    @Override
    public ListItemType getType() {
        return ListItemType.GROUP;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public List<ItemNode> getItems() {
        if (items == null) {
            items = new ArrayList<>();
        }
        return items;
    }

    /**
     * Every call returns the same list, so an index added by one caller is seen by the next.
     */
    public List<Integer> getSelectedIndexes() {
        if (selectedIndexes == null) {
            selectedIndexes = new ArrayList<>();
        }
        return selectedIndexes;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
