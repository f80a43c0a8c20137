/*
 * Bundles a ProductPresta, a ProductModel and an EditObjectPresta into one Parcelable.
 * writeToParcel writes them in the order product, productModel, editObject, and the Parcel
 * constructor reads them back in that same order, each with its own class loader. Changing one
 * order without the other puts the wrong object in each field. The edit object carries only its
 * images through a parcel, as EditObjectPresta.writeToParcel shows.
 */
package com.tordabex.products.edit.presta.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.tordabex.products.ProductModel;

public class ProductObjectForCombinations implements Parcelable {

    private ProductPresta product;
    private ProductModel productModel;
    private EditObjectPresta editObject;

    public ProductObjectForCombinations(ProductPresta product, ProductModel productModel, EditObjectPresta editObject) {
        this.product = product;
        this.productModel = productModel;
        this.editObject = editObject;
    }

    /**
     * A field written as null comes back null, because writeParcelable and readParcelable both
     * handle null.
     */
    protected ProductObjectForCombinations(Parcel in) {

        product = in.readParcelable(ProductPresta.class.getClassLoader());
        productModel = in.readParcelable(ProductModel.class.getClassLoader());
        editObject = in.readParcelable(EditObjectPresta.class.getClassLoader());

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeParcelable(product, flags);
        dest.writeParcelable(productModel, flags);
        dest.writeParcelable(editObject, flags);

    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ProductObjectForCombinations> CREATOR = new Creator<ProductObjectForCombinations>() {
        @Override
        public ProductObjectForCombinations createFromParcel(Parcel in) {
            return new ProductObjectForCombinations(in);
        }

        @Override
        public ProductObjectForCombinations[] newArray(int size) {
            return new ProductObjectForCombinations[size];
        }
    };

    public ProductPresta getProduct() {
        return product;
    }

    public ProductModel getProductModel() {
        return productModel;
    }

    public EditObjectPresta getEditObject() {
        return editObject;
    }
}
