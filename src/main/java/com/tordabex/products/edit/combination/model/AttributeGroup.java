/*
 * Holds one attribute group as read from JSON by Gson, with its id, display name and the
 * AttributeValue entries under it, and lets it be passed between Android components as a
 * Parcelable. Only the id and name go through a parcel, in that order, so a group rebuilt from a
 * parcel has an empty attribute list.
 */
package com.tordabex.products.edit.combination.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Model class for attribute group
 */
public class AttributeGroup implements Parcelable {

    @Expose
    @SerializedName("id_attribute_group")
    private int attributeGroupId = 0;

    @SerializedName("name")
    private String groupName = "";

    @Expose
    @SerializedName("attributes")
    private List<AttributeValue> attributes = new ArrayList<>();

    public AttributeGroup() {

    }

    public AttributeGroup(int attributeGroupId) {
        this.attributeGroupId = attributeGroupId;
    }

    /**
     * Reads the int and then the string, in the order writeToParcel writes them; attributes keeps
     * the empty list from its field initializer.
     */
    private AttributeGroup(Parcel in) {
        attributeGroupId = in.readInt();
        groupName = in.readString();
    }

    public static final Creator<AttributeGroup> CREATOR = new Creator<AttributeGroup>() {
        @Override
        public AttributeGroup createFromParcel(Parcel in) {
            return new AttributeGroup(in);
        }

        @Override
        public AttributeGroup[] newArray(int size) {
            return new AttributeGroup[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(attributeGroupId);
        dest.writeString(groupName);
    }

    public int getAttributeGroupId() {
        return attributeGroupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public List<AttributeValue> getAttributes() {
        // Gson sets the field to null when the JSON holds "attributes": null, so an empty list is
        // swapped in; later calls return that same live list.
        if (attributes == null) {
            attributes = new ArrayList<>();
        }
        return attributes;
    }

}
