/*
 * Receives the events of an image-picking flow: images added, selected, tapped or removed, camera
 * and gallery opened, capture and permission results, and the cancel, retry, dismiss, clear and
 * done actions.
 */
package com.tordabex.products.edit;

import android.net.Uri;
import android.view.View;

public interface ImagePickerListener {

    void onImageAdded(Uri uri, boolean replace);

    void onImageMenuRequested(View view);

    void onImageCaptureResult(Uri imageUri);

    void onCancel();

    void onImageSelected(Uri uri);

    void onImageTapped(View view);

    void onImageRemoved(Uri uri);

    void onCameraPermissionResult(boolean granted);

    void onStorageResult(boolean granted);

    void onDone();

    void onRetry();

    void onDismiss();

    void onGalleryOpened();

    void onCameraOpened();

    void onClear();

}
