/*
 * Carries the ids of the combinations to delete. Gson writes them as a JSON array under the key
 * combinations, and a Parcel carries them as a long array.
 */
package com.tordabex.products.edit.combination.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Model class holding the ids of the combinations to delete
 */
public class DeleteCombinationModel implements Parcelable {

    @SerializedName("combinations")
    long[] combinationIds;

    public DeleteCombinationModel(long[] combinationIds) {
        this.combinationIds = combinationIds;
    }

    private DeleteCombinationModel(Parcel in) {
        // A null array written by writeLongArray is read back as null, and an empty array stays
        // empty.
        combinationIds = in.createLongArray();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLongArray(combinationIds);
    }

    public static final Creator<DeleteCombinationModel> CREATOR = new Creator<DeleteCombinationModel>() {
        @Override
        public DeleteCombinationModel createFromParcel(Parcel in) {
            return new DeleteCombinationModel(in);
        }

        @Override
        public DeleteCombinationModel[] newArray(int size) {
            return new DeleteCombinationModel[size];
        }
    };

}
