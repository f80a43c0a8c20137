/*
 * Wraps the id of one image assigned to a combination, read from JSON under id_image and carried
 * through a Parcel as a single string. Combination relies on this layout when it writes and reads
 * its image list.
 */
package com.tordabex.products.edit.combination.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CombinationImage implements Parcelable {

    @Expose
    @SerializedName("id_image")
    private String imageId;

    /**
     * The id is kept as a string, as received; a null id goes through the parcel and comes back as
     * null.
     */
    public CombinationImage(String imageId) {
        this.imageId = imageId;
    }

    private CombinationImage(Parcel in) {
        imageId = in.readString();
    }

    public static final Creator<CombinationImage> CREATOR = new Creator<CombinationImage>() {
        @Override
        public CombinationImage createFromParcel(Parcel in) {
            return new CombinationImage(in);
        }

        @Override
        public CombinationImage[] newArray(int size) {
            return new CombinationImage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imageId);
    }

    public String getImageId() {
        return imageId;
    }
}
