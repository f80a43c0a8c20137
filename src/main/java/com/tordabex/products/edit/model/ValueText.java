/*
 * Pairs an id with a text, used for per-language strings and option lists. Equality compares ids
 * only.
 */
package com.tordabex.products.edit.model;

public class ValueText {
    String mId;
    String mText = "";

    public ValueText(String id) {
        mId = id;
    }

    public ValueText(String id, String text) {
        mId = id;
        mText = text;
    }

    public String getId() {
        return mId;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    @Override
    public String toString() {
        return mText;
    }

    @Override
    public boolean equals(Object obj) {
        ValueText valueText = (ValueText) obj;
        // The text is ignored, so new ValueText(id) finds the entry for that id through indexOf.
        return mId.equals(valueText.getId());
    }

    @Override
    public int hashCode() {
        // The constant stays consistent with id-only equals.
        return 0;
    }
}
