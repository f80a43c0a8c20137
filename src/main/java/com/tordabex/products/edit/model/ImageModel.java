/*
 * Carries one product image as read from JSON by Gson, with the JSON keys mapped onto string
 * fields, and lets it be passed between Android components as a Parcelable. The Parcel constructor
 * and writeToParcel must handle the seven fields in the same order, since a Parcel holds values by
 * position and not by name.
 */
package com.tordabex.products.edit.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ImageModel implements Parcelable {

    @SerializedName(value = "id_image")
    String mImageId;
    @SerializedName(value = "id_product")
    String mProductId;
    @SerializedName(value = "position")
    String mPosition;
    @SerializedName(value = "cover")
    String mCover;
    @SerializedName(value = "id_lang")
    String mLangId;
    @SerializedName(value = "legend")
    String mLegend;
    @SerializedName(value = "image_url")
    String mImageUrl;

    public ImageModel() {}

    /**
     * Reads the strings back in the exact order writeToParcel wrote them, so adding, removing or
     * reordering a field means changing both methods together.
     */
    protected ImageModel(Parcel in) {
        mImageId = in.readString();
        mProductId = in.readString();
        mPosition = in.readString();
        mCover = in.readString();
        mLangId = in.readString();
        mLegend = in.readString();
        mImageUrl = in.readString();
    }

    /**
     * Android uses this static CREATOR to rebuild instances and arrays of them from a Parcel.
     */
    public static final Creator<ImageModel> CREATOR = new Creator<ImageModel>() {
        @Override
        public ImageModel createFromParcel(Parcel in) {
            return new ImageModel(in);
        }

        @Override
        public ImageModel[] newArray(int size) {
            return new ImageModel[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero declares that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mImageId);
        dest.writeString(mProductId);
        dest.writeString(mPosition);
        dest.writeString(mCover);
        dest.writeString(mLangId);
        dest.writeString(mLegend);
        dest.writeString(mImageUrl);
    }

    public String getImageId() {
        return mImageId;
    }

    public String getImageUrl() {
        return mImageUrl;
    }
}
