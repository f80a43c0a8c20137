package com.tordabex.model;

/**
 * A language offered by the product edit forms: its numeric language code and the name shown in
 * the language spinner. The per-language texts are keyed by the code.
 */
public class Option {

    private int code;
    private String label;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
