/*
 * Declares what a product edit screen exposes: setting the product id; adding, replacing, marking
 * deleted and clearing image views; picking images from camera or gallery; loading, saving and
 * save-button states; messages and errors; and its activity, window token and preview image. Only
 * declarations are given here, so behavior lives in implementers.
 */
package com.tordabex.products.edit;

import android.app.Activity;
import android.net.Uri;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;

public interface ProductEditScreen {

    void setProductId(long id);
    void addImageView(View view);
    void showImagePicker();
    void openCamera();
    void openGallery();
    void addImage(Uri uri, boolean isNew);
    /**
     * The second argument tells whether the image's menu offers delete.
     */
    void setImageView(ImageView view, boolean changeId);

    void showData(Object data);

    void showSaveButton();

    void showEmpty();
    void hideEmpty();

    void removeImageView(ImageView view);

    void clearImages();

    String getDescription();
    void markImageDeleted(View view);

    void setLoading(boolean show);

    void showErrorResource(int msgId);

    void showError(String msg);

    void setSaving(boolean saving);

    void showToast(String msg);

    void resetForm();

    void onBackPressed2();

    void clearMessage();

    void close();

    void showLoading2();

    void hideLoading2();

    void enableSaveButton();

    void disableSaveButton();

    void showMainImageProgress();

    void showEditor();

    void showDialogAgain();

    void onReload();

    void onSaveClicked();

    void onDeleteClicked();

    Activity getActivity2();

    IBinder getWindowToken();

    ImageView getPreviewImage();

}
