package com.tordabex.products.edit;

import android.net.Uri;
import android.view.View;

import com.tordabex.model.Option;

/**
 * Package-private presenter contract. View lifecycle events, user edits, permission results and
 * upload progress are forwarded through these methods.
 */
interface ProductEditPresenter {

    void refreshList();

    void onImageCountChanged(int count);

    void onOptionSelected(int position, Option option);

    void setImageUri(Uri imageUri);

    void addImageFromUri(Uri uri, boolean b);

    void removeImageView(View view);

    void onProductNameChanged(String text);

    void onResume();

    void onGalleryImagePicked(Uri data);

    void onImageClicked(View v);

    void onIsbnChanged(String data);

    void onPermissionResult(boolean isCameraOutput);

    void addImageUri(Uri uri);

    void onEan13OrJanChanged(String data);

    void onStoragePermissionResult(boolean isCameraOutput);

    void onUpcChanged(String data);

    void onPause();

    void saveProduct();

    void onDestroy();

    void onSaveClicked();

    void reloadData();

    void onImageListChanged();

    void onUploadStarted();

    void onUploadFinished();

    void onViewCreated();

    void onViewDestroyed();

    void onScanRequested();

    int getImageCount();

    int getUploadedImageCount();
}
