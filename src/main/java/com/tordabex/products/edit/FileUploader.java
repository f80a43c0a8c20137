/*
 * Defines how a product's images are uploaded: images go up under a product id or a temporary
 * product id, and each finished image is reported through Callback.
 */
package com.tordabex.products.edit;

import android.app.Activity;

import java.io.File;
import java.util.List;

public interface FileUploader {

    void uploadImages(Activity activity, long productId, List<ImageItem> imageList, Callback mCallbakc);

    void uploadImageFiles(Activity activity, long tempProductId, List<ImageItem> deletedImages, Callback mCallback);

    interface Callback {
        void onImageUploaded(ImageItem imageItem);

        void onImageFileUploaded(ImageItem image, File file);
    }
}
