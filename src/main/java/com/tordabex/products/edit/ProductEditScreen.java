package com.tordabex.products.edit;

import android.app.Activity;
import android.net.Uri;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;

/**
 * Operations a product edit screen offers the code that drives it: image list handling, pickers,
 * loading and saving state, and messages.
 */
public interface ProductEditScreen {

    void setProductId(long id);
    void addImageView(View view);
    void showImagePicker();
    void openCamera();
    void openGallery();
    void addImage(Uri uri, boolean isNew);
    /**
     * The two-argument form takes a changeId flag; the one-argument setImageView overload is
     * declared below.
     */
    void setImageView(ImageView view, boolean changeId);

    void showData(Object data);

    void showSaveButton();

    void showEmpty();
    void hideEmpty();

    void setImageView(ImageView view);

    void clearImages();

    String getDescription();
    void markImageDeleted(View view);

    void setLoading(boolean show);

    void showErrorResource(int msgId);

    void showError(String msg);

    void setSaving(boolean saving);

    void showToast(String msg);

    void resetForm();

    void hideKeyboard();

    void clearMessage();

    void close();

    void showProgress();

    void hideProgress();

    void requestCameraPermission();

    void requestStoragePermission();

    void showImageMenu();

    void refreshImages();

    void showCategoryPicker();

    void showManufacturerPicker();

    void updateTitle();

    void invalidateMenu();

    Activity getHostActivity();

    /**
     * Window token of the focused view, as used to hide the soft keyboard.
     */
    IBinder getWindowToken();

    ImageView getSelectedImageView();

}
