/*
 * Wraps a CombinationPresenter so that it can be handed over where a Parcelable is required.
 * Nothing is written to the parcel and nothing is read back, so the presenter reaches the receiver
 * only if this same instance is passed without being parcelled. An instance built by CREATOR holds
 * null.
 */
package com.tordabex.products.edit.combination.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.tordabex.products.edit.combination.adapter.CombinationPresenter;

/**
 * Parcelable holder for a combination presenter; the presenter is not written to the parcel
 */
public class CombinationPresenterParcelableObject implements Parcelable {

    private CombinationPresenter nodeType;

    public CombinationPresenterParcelableObject(CombinationPresenter nodeType) {
        this.nodeType = nodeType;
    }

    /**
     * Consumes no bytes, matching the empty writeToParcel; adding a parcelled field means changing
     * both.
     */
    private CombinationPresenterParcelableObject(Parcel in) {

    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    public static final Creator<CombinationPresenterParcelableObject> CREATOR = new Creator<CombinationPresenterParcelableObject>() {
        @Override
        public CombinationPresenterParcelableObject createFromParcel(Parcel in) {
            return new CombinationPresenterParcelableObject(in);
        }

        @Override
        public CombinationPresenterParcelableObject[] newArray(int size) {
            return new CombinationPresenterParcelableObject[size];
        }
    };

    public CombinationPresenter getNodeType() {
        return nodeType;
    }
}
