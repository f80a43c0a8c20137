/*
 * Gives subclasses such as Combination a selection flag that starts false and changes only through
 * setSelected.
 */
package com.tordabex.products.edit.combination.model;

/**
 * Base class for selectable models
 */
public abstract class SelectableModel {

    private boolean selected = false;

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }
}
