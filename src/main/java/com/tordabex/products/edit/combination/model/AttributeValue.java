/*
 * Holds one attribute value of a group as parsed by Gson, with its name, owning group id, color
 * data and whether a combination uses it, and carries all seven fields through a Parcel. The
 * color-group flag arrives as the string "1" or "0" and the usage flag as the int 1 or 0, and the
 * accessors turn both into booleans.
 */
package com.tordabex.products.edit.combination.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Model class for attribute value
 */
public class AttributeValue implements Parcelable {

    @Expose
    @SerializedName("id_attribute")
    private int attributeId = 0;

    @SerializedName("name")
    private String valueName = "";

    @SerializedName("id_attribute_group")
    private int attributeGroupId = 0;

    /**
     * Kept as the raw string from JSON, defaulting to "0"; isColorGroup compares it with "1".
     */
    @SerializedName("is_color_group")
    private String colorGroup = "0";

    @SerializedName("color")
    private String color;

    @SerializedName("texture")
    private String texture;

    @SerializedName("used_by_combination")
    private int usedByCombination = 0;

    public AttributeValue(int attributeId) {
        this.attributeId = attributeId;
    }

    /**
     * Reads in the order writeToParcel writes: int, string, int, string, string, string, int.
     * Changing one side without the other shifts every later field.
     */
    private AttributeValue(Parcel in) {
        attributeId = in.readInt();
        valueName = in.readString();
        attributeGroupId = in.readInt();
        colorGroup = in.readString();
        color = in.readString();
        texture = in.readString();
        usedByCombination = in.readInt();
    }

    public static final Creator<AttributeValue> CREATOR = new Creator<AttributeValue>() {
        @Override
        public AttributeValue createFromParcel(Parcel in) {
            return new AttributeValue(in);
        }

        @Override
        public AttributeValue[] newArray(int size) {
            return new AttributeValue[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(attributeId);
        dest.writeString(valueName);
        dest.writeInt(attributeGroupId);
        dest.writeString(colorGroup);
        dest.writeString(color);
        dest.writeString(texture);
        dest.writeInt(usedByCombination);
    }

    public int getAttributeId() {
        return attributeId;
    }

    public String getValueName() {
        return valueName;
    }

    public int getAttributeGroupId() {
        return attributeGroupId;
    }

    public boolean isColorGroup() {
        // Only the exact string "1" gives true; "0", "true" or " 1" all give false.
        return colorGroup.equals("1");
    }

    public String getColor() {
        return color;
    }

    public String getTexture() {
        return texture;
    }

    public boolean isUsedByCombination() {
        // Only 1 counts as used, so 0, 2 and -1 all give false.
        return usedByCombination == 1;
    }

    public void setUsedByCombination(boolean usedByCombination) {
        // Stores the flag in the same 1/0 form the field holds from JSON, so isUsedByCombination
        // reads back the value just set.
        if (usedByCombination) {
            this.usedByCombination = 1;
        } else this.usedByCombination = 0;
    }
}
