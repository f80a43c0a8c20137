/*
 * Bundles a combination, its list position, the product images and a presenter into one
 * Parcelable. Position, combination and images are written and read back in that order. The
 * presenter lives only in the in-memory instance, so getNodeType returns null on an object rebuilt
 * from a parcel, and the receiver has to obtain it some other way.
 */
package com.tordabex.products.edit.combination.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.tordabex.products.edit.combination.adapter.CombinationPresenter;
import com.tordabex.products.edit.model.ImageModel;

import java.util.List;

/**
 * Parcelable holder for a combination item; the presenter is not written to the parcel
 */
public class CombinationItemParcelableObject implements Parcelable {

    private Combination combination;
    private List<ImageModel> images;
    private CombinationPresenter nodeType;
    private int position;

    public CombinationItemParcelableObject(int position, Combination combination, CombinationPresenter nodeType,
                                           List<ImageModel> images) {
        // Keeps the given references as they are, so later changes to the combination or the
        // images list show through the getters.
        this.position = position;
        this.combination = combination;
        this.nodeType = nodeType;
        this.images = images;
    }

    private CombinationItemParcelableObject(Parcel in) {
        position = in.readInt();
        // Uses Combination's class loader so the nested Parcelable written by writeParcelable can
        // be found and built through its CREATOR.
        combination = in.readParcelable(Combination.class.getClassLoader());
        // Relies on ImageModel.CREATOR matching what writeTypedList wrote for each element; a null
        // images list comes back as null.
        images = in.createTypedArrayList(ImageModel.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(position);
        dest.writeParcelable(combination, flags);
        dest.writeTypedList(images);
    }

    public static final Creator<CombinationItemParcelableObject> CREATOR = new Creator<CombinationItemParcelableObject>() {
        @Override
        public CombinationItemParcelableObject createFromParcel(Parcel in) {
            return new CombinationItemParcelableObject(in);
        }

        @Override
        public CombinationItemParcelableObject[] newArray(int size) {
            return new CombinationItemParcelableObject[size];
        }
    };

    public Combination getCombination() {
        return combination;
    }

    public CombinationPresenter getNodeType() {
        return nodeType;
    }

    public int getPosition() {
        return position;
    }

    public List<ImageModel> getImages() {
        return images;
    }
}
