/*
 * Declares what a product-edit presenter offers. It covers lifecycle hooks, image capture, pick
 * and delete, field-change notices, barcode scan requests, upload completion, and the index
 * lookups for language and tax rule group.
 */
package com.tordabex.products.edit;

import android.net.Uri;
import android.view.View;

import com.tordabex.model.Option;

/**
 * Package-private, so only types in this package can refer to it.
 */
interface ProductEditPresenter {

    void refreshList();

    void onLanguageSelected(int position);

    void setSelectedOption(int position, Option option);

    void onImageCaptured(Uri imageUri);

    void addImageFromUri(Uri uri, boolean b);

    void deleteImage(View view);

    void onTextChanged(String text);

    void onResume();

    void onGalleryImagePicked(Uri data);

    void onImageClicked(View v);

    void onIsbnChanged(String data);

    void onPermissionResult(boolean isCameraOutput);

    void prepareCameraOutput(Uri uri);

    void onCodeChanged(String data);

    void onStoragePermissionResult(boolean isCameraOutput);

    void onPriceChanged(String data);

    void onPause();

    void onUpcScanRequested();

    void onDestroy();

    void onIsbnScanRequested();

    void reloadData();

    void onImageListChanged();

    void onEanScanRequested();

    void onUploadFinished();

    void onViewCreated();

    void onViewDestroyed();

    void onJanScanRequested();

    int getLanguageIndex();

    int getTaxRuleGroupIndex();
}
