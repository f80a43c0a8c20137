package com.tordabex.model;

/**
 * One entry of a fixed choice list, such as a tax rules group in the product edit form: the code
 * sent to the server and the label shown to the user.
 */
public class Choice {

    private int code;
    private String label;

    public Choice(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public int getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }
}
