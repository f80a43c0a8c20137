/*
 * Pairs a code with a display label for spinner lists; items sort and print by label alone, so two
 * items with the same label compare equal whatever their codes.
 */
package com.tordabex.products;

import android.support.annotation.NonNull;

public class SpinnerItem implements Comparable {

    /**
     * Raw Comparable: the cast throws ClassCastException for anything that is not a SpinnerItem.
     */
    @Override
    public int compareTo(@NonNull Object o) {
        return compareLabels((SpinnerItem) o);
    }

    private String code;
    private String label;

    public SpinnerItem(String code, String label) {
        this.code = code;
        this.label = label;
    }

    public String getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    /**
     * The label, which ArrayAdapter shows for the item.
     */
    @Override
    public String toString() {
        return label;
    }

    public int compareLabels(@NonNull SpinnerItem obj) {
        return getLabel().compareTo(obj.getLabel());
    }
}
