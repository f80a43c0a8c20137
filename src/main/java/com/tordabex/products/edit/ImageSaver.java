/*
 * Saves a bitmap for a URI with a rotation and two ids, then reports start and the saved ImageItem
 * through Callback.
 */
package com.tordabex.products.edit;

import android.graphics.Bitmap;
import android.net.Uri;

public interface ImageSaver {

    void saveImage(Bitmap bitmap, Uri uri, long id, int rotation, long id2, boolean isCamera, Callback callback);

    interface Callback {
        void onImageSaved(ImageItem imageItem, boolean b);

        void onSaveStarted(boolean b);
    }
}
