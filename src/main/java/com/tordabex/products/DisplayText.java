/*
 * Holds a code and an optional label; getLabel falls back to the code whenever no label has been
 * set.
 */
package com.tordabex.products;

public class DisplayText {
    String code;
    String label;

    public void setCode(String code) {
        this.code = code;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getCode() {
        return code;
    }

    public String getLabel() {
        if (label == null) {
            return code;
        }
        return label;
    }
}
