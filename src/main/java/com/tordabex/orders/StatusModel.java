package com.tordabex.orders;

/**
 * One order status in a multi-choice status list: its code, its display name and whether the row
 * is checked. StatusListAdapter reads the code directly to colour the row.
 */
public class StatusModel {

    String code;
    private String name;
    private boolean selected;

    public StatusModel(String code, String name, boolean selected) {
        this.code = code;
        this.name = name;
        this.selected = selected;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
