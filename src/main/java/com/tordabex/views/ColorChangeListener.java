package com.tordabex.views;

/**
 * Told when rows are added to or removed from a ColorChangeLinearContainer.
 */
public interface ColorChangeListener {
    void onChange();
}
