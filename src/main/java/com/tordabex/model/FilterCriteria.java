package com.tordabex.model;

/**
 * A sort order of a list screen: its title, the key sent as sort_by, and its direction (id 1
 * ascending, 0 descending). Saved per screen as JSON by PreferenceController.
 */
public class FilterCriteria {
    public static final int DESCENDING = 0;
    public static final int ASCENDING = 1;

    private String title;
    private String value;
    private int id = DESCENDING;

    public FilterCriteria(String title, String value) {
        this.title = title;
        this.value = value;
    }

    public FilterCriteria(String title, String value, int id) {
        this(title, value);
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getKey() {
        return value;
    }

    public String getSortKey() {
        return value;
    }

    public boolean isAscending() {
        return id == ASCENDING;
    }
}
