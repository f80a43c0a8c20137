/*
 * Drives a product edit screen: it fetches the product, which also sets the upload size limit,
 * turns picked or captured images into saved image items, tracks which images the user hides, and
 * sends product and image changes through the injected loader, saver and remover. Image input
 * flows from onImageSelected, onImageRemoved, onDone or onDismiss through handleSelectedImage or
 * uploadCameraImage into onImageAdded, and the saver reports back through onSaveStarted and
 * onImageSaved, which fill images. The images and viewIds lists are shared by tapping, cancelling
 * and saving, and saveProduct hands images to the remover before clearing both. onClear nulls the
 * view, and only the two response callbacks check for that.
 */
package com.tordabex.products.edit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.products.ProductModel;
import com.tordabex.util.DebugLog;
import com.tordabex.util.FileStorage;
import com.tordabex.util.ImageLoader;
import com.cyrilor.util.KeyboardUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public abstract class ProductEditPresenter4 implements ImageSaver.Callback, JsonFetcher.Callback, JsonUploader.Callback, FileUploader.Callback, ImagePickerListener {
    /**
     * Set to null by onClear; only onProductFetched and onProductUploaded check for null, and
     * every other method assumes a view is present.
     */
    protected ProductEditScreen view;
    protected ProductModel product;
    protected JsonUploader productSaver;
    protected FileUploader imageRemover;

    private ImageSaver imageUploader;
    private JsonFetcher productLoader;

    /**
     * Uri of the last camera capture, kept by onImageCaptureResult until onStorageResult clears
     * it; onDone and onDismiss add it only while it is non-null.
     */
    private Uri imageUri;

    /**
     * Set by onImageMenuRequested and never reset or read in this class.
     */
    protected boolean changed = false;
    /**
     * Image items saved during this edit: onImageSaved appends, onImageTapped and
     * cleanupRemovedImages remove, and onCancel and a finishing saveProduct clear it.
     */
    protected List<ImageItem> images = new ArrayList<>();
    // Id for the next saved image
    private int nextImageId = 0;
    /**
     * Ids of hidden image views, joined by joinViewIds into a comma list.
     */
    protected List<Integer> viewIds = new ArrayList<>();
    /**
     * Zero until the first fetch, and optInt also gives 0 when the key is missing, so
     * isFileTooLarge then reports any non-empty file as too large.
     */
    protected long maxUploadBytes = 0;

    public ProductEditPresenter4(ProductEditScreen view, ProductModel product,
                                 JsonFetcher productLoader, ImageSaver imageUploader,
                                 JsonUploader productSaver, FileUploader imageRemover) {
        this.view = view;
        this.product = product;
        this.productLoader = productLoader;
        this.imageUploader = imageUploader;
        this.productSaver = productSaver;
        this.imageRemover = imageRemover;
    }

    protected abstract void onFormReady();

    @Override
    public void onGalleryOpened() {
        // The fetch runs even when loadProductData shows its dialog, with id -1 for a null
        // product.
        loadProductData();
        loadProduct();
    }

    @Override
    public void onCameraOpened() {
        KeyboardUtils.hideKeyboard(view.getActivity2(), view.getWindowToken());
        // An empty description blocks submitProduct and shows an error instead.
        if (view.getDescription().isEmpty()) {
            view.showErrorResource(R.string.product_name_cannot_be_empty);
        } else {
            submitProduct();
        }
    }

    protected abstract void submitProduct();

    @Override
    public void onCancel() {
        KeyboardUtils.hideKeyboard(view.getActivity2(), view.getWindowToken());

        view.disableSaveButton();
        view.onBackPressed2();

        view.resetForm();

        // Emptying both lists discards hidden image ids and saved image items, so none of them
        // reach a later saveProduct; the product is then fetched again.
        images.clear();
        viewIds.clear();

        loadProduct();
    }

    @Override
    public void onRetry() {
        view.enableSaveButton();
    }

    @Override
    public void onStorageResult(boolean status) {
        // Clearing the capture Uri stops a later onDone or onDismiss from adding the same capture
        // again.
        imageUri = null;
        view.setSaving(status);
    }

    @Override
    public void onCameraPermissionResult(boolean granted) {
        view.setLoading(granted);
    }

    @Override
    public void onImageAdded(Uri uri, boolean isBasic) {
        try {
            // Decoding runs on the calling thread; if getBitmap throws, the save is skipped and
            // nextImageId stays unchanged.
            Bitmap bitmap = MediaStore.Images.Media
                    .getBitmap(MainApp.getInstance()
                            .getContentResolver(), uri);

            // The next image id is passed along with the size limit from the last fetch.
            imageUploader.saveImage(bitmap, uri, product.getProduct_id(),
                    nextImageId++, maxUploadBytes, isBasic, this);
            view.enableSaveButton();
        } catch (IOException e) {
            timber.log.Timber.e(e);
            view.showErrorResource(R.string.something_went_wrong);
        }
    }

    @Override
    public void onImageMenuRequested(View view) {
        // Hides the view exactly as a tap would, then resets the editor.
        changed = true;
        onImageTapped(view);

        this.view.clearMessage();
        this.view.showEditor();
        this.view.resetForm();
    }

    @Override
    public void onImageTapped(View view) {
        // Views with an id above -1, such as those given one by showImageWithId, are recorded for
        // removal; others are matched by their ImageItem tag. Breaking right after the remove
        // keeps the for-each loop from continuing over the modified list, which would throw
        // ConcurrentModificationException.
        if (view.getId() > -1) {
            viewIds.add(view.getId());
        } else {
            ImageItem item = (ImageItem) view.getTag();
            if (item != null) {
                for (ImageItem image : images) {
                    if (image.getId() == item.getId()) {
                        images.remove(image);
                        break;
                    }
                }
            }
        }

        // The view is hidden in both branches, even when the tag is null or matches no item.
        view.setVisibility(View.GONE);
        this.view.enableSaveButton();
    }

    @Override
    public void onImageRemoved(Uri uri) {
        handleSelectedImage(uri, false);
    }

    @Override
    public void onImageSelected(Uri uri) {
        handleSelectedImage(uri, true);
    }

    @Override
    public void onDone() {
        // The pending capture is added with isBasic false here and true in onDismiss; the save
        // button is enabled even when no capture is pending.
        uploadCameraImage(false);
        this.view.enableSaveButton();
    }

    @Override
    public void onDismiss() {
        uploadCameraImage(true);
        this.view.enableSaveButton();
    }

    @Override
    public void onImageCaptureResult(Uri uri) {
        this.imageUri = uri;
    }

    public void loadProduct() {
        if (product != null) {
            productLoader.fetchProduct(view.getActivity2(), product.getProduct_id(), this);
        } else {
            productLoader.fetchProduct(view.getActivity2(), -1, this);
        }
    }

    @Override
    public void onClear() {
        view = null;
    }

    @Override
    public void onFetchFailed() {
        view.disableSaveButton();
        view.hideEmpty();
        view.clearImages();
        view.showImagePicker();
        view.onDeleteClicked();
    }

    @Override
    public void onProductFetched(JSONObject data) {
        if (view == null) return;
        view.hideLoading2();

        if (null == data) {
            view.showEmpty();
        } else {
            maxUploadBytes = data.optInt("max_file_upload_in_bytes");
            view.hideEmpty();
            view.onReload();

            // An error key can arrive with a normal payload: one known code shows a string
            // resource and clears the images, and any other error text is shown as a toast.
            if (data.has("error")) {
                String error = data.optString("error");
                if ("woocommerce_version_less_3".equals(error)) {
                    view.showErrorResource(R.string.product_editing_supported_woocommerce_3);
                    view.clearImages();
                } else {
                    view.showToast(error);
                }
            }
        }
    }

    protected void loadProductData() {
        // An id of zero or below counts as no product and shows the dialog instead of setting the
        // id.
        if (product == null || product.getProduct_id() <= 0) {
            view.showDialogAgain();
        } else {
            view.setProductId(product.getProduct_id());
        }
    }

    @Override
    public void onSaveStarted(boolean isBasic) {
        if (!isBasic) {
            view.openCamera();
        } else {
            view.resetForm();
            view.openGallery();
            view.showMainImageProgress();

            // This runs only for isBasic, so other saves keep their new image items.
            cleanupRemovedImages();
        }
    }

    protected void loadImageUrl(String url) {
        // Past this check url is non-empty, so setImageView always receives true.
        if (TextUtils.isEmpty(url)) {
            view.clearMessage();
            return;
        }

        // This local shadows the field, so the screen is reached through this.view.
        ImageView view = this.view.getPreviewImage();
        ImageLoader.load(this.view.getActivity2().getApplication(), url, null, view, null);
        this.view.setImageView(view, !TextUtils.isEmpty(url));
        this.view.addImageView(view);
        this.view.showLoading2();
        this.view.openGallery();
    }

    protected void showImageWithId(String url, int id) {
        ImageView view = this.view.getPreviewImage();
        view.setId(id);
        this.view.removeImageView(view);
        this.view.markImageDeleted(view);

        ImageLoader.load(this.view.getActivity2().getApplication(), url, null, view, null);
    }

    protected boolean isFileTooLarge(Uri uri) {
        // A file exactly at the limit is not too large.
        return FileStorage.getSize(uri) > maxUploadBytes;
    }

    protected void saveProduct(JSONObject options, boolean noFinish) {
        // For a finishing save, deleteImages must run before the lists are cleared, since it hands
        // over the same images list.
        productSaver.uploadProduct(this.view.getActivity2(), options, noFinish, this);

        if (!noFinish) {
            deleteImages();
            viewIds.clear();
            images.clear();
        }
    }

    protected void deleteImages() {
        if (!images.isEmpty()) {
            imageRemover.uploadImages(this.view.getActivity2(), product.getProduct_id(), images, this);
        }
    }

    @Override
    public void onImageSaved(ImageItem item, boolean finish) {
        if (finish) {
            this.view.close();
        } else {
            this.view.showSaveButton();
        }

        // Which progress is hidden depends only on finish, even when item
        // is null.
        if (item == null) {
            this.view.showErrorResource(R.string.something_went_wrong);
        } else {
            ImageView view = this.view.getPreviewImage();
            // loadSampledBitmap may return null, which leaves the preview empty; the item is still
            // added to images.
            view.setImageBitmap(loadSampledBitmap(item.getUri()));
            view.setTag(item);

            if (finish) {
                this.view.showLoading2();
                this.view.setImageView(view, true);
                this.view.addImageView(view);
            } else {
                this.view.markImageDeleted(view);
                this.view.removeImageView(view);
            }

            images.add(item);
        }
    }

    @Override
    public void onUploadFailed() {
        view.disableSaveButton();
        view.clearImages();
        view.showImagePicker();
    }

    @Override
    public void onProductUploaded(JSONObject data) {
        if (view == null) return;
        view.hideLoading2();
        view.onReload();

        // A null response only re-enables saving; otherwise an error key shows its non-empty text
        // and re-enables saving, and a response with neither key changes nothing more.
        if (data == null) {
            view.enableSaveButton();
        } else if (data.has("success")) {
            view.showErrorResource(R.string.msg_operation_completed);
        } else {
            if (data.has("error")) {
                String error = data.optString("error");

                if (!error.isEmpty()) {
                    view.showToast(error);
                }

                view.enableSaveButton();
            }
        }
    }

    @Override
    public void onImageUploaded(ImageItem item) {
        view.showData(item);
    }

    @Override
    public void onImageFileUploaded(ImageItem imageId, File file) {
        // The local file is deleted only once the item reports it was uploaded; a false return
        // from delete is silent and only a successful delete is logged.
        if (file != null && imageId.isUploaded()) {
            try {
                if (file.delete()) {
                    DebugLog.log("File was deleted - " + file.getPath());
                }
            } catch (Exception e) {
                timber.log.Timber.e(e);
            }
        }
    }

    private void handleSelectedImage(Uri uri, boolean isBasic) {
        // Example: with maxUploadBytes 2000000, a 2500000-byte file goes to view.addImage and a
        // 1500000-byte file to onImageAdded.
        if (isFileTooLarge(uri)) {
            view.addImage(uri, isBasic);
        } else {
            onImageAdded(uri, isBasic);
        }
    }

    private void uploadCameraImage(boolean notFinish) {
        // The notFinish flag is passed on as isBasic.
        if (imageUri != null) {
            onImageAdded(imageUri, notFinish);
        }
    }

    protected String joinViewIds() {
        // Example: viewIds 12, 7, 30 gives 12,7,30, and an empty list gives an empty string.
        StringBuilder idList = new StringBuilder("");
        boolean first = true;
        for (Integer id : viewIds) {
            if (!first) {
                idList.append(",");
            }
            idList.append(id);
            first = false;
        }

        return idList.toString();
    }

    private void cleanupRemovedImages() {
        // The iterator's remove lets items be dropped mid-loop. Every new image leaves the list,
        // but only uploaded ones also lose their local file; any exception from resolving or
        // deleting is logged and the item is still removed.
        Iterator<ImageItem> it = images.iterator();
        while (it.hasNext()) {
            ImageItem image = it.next();
            if (image.isNewImage()) {
                if (image.isUploaded()) {
                    try {
                        String path = ImageLoader.getPathFromUri(image.getUri());
                        new File(path).delete();
                    } catch (Exception e) {
                        timber.log.Timber.e(e);
                    }
                }
                it.remove();
            }
        }
    }

    private Bitmap loadSampledBitmap(Uri uri) {
        // Decodes in two passes: the first reads only the bounds, and the second decodes with the
        // sample size those bounds give. The stream is opened twice because the first decode
        // consumes it, and either open failing returns null.
        InputStream input;
        try {
            input = view.getActivity2().getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            timber.log.Timber.e(e);
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeStream(input, null, options);
        } finally {
            closeQuietly(input);
        }
        options.inSampleSize = calculateInSampleSize(options);
        options.inJustDecodeBounds = false;

        try {
            input = view.getActivity2().getContentResolver().openInputStream(uri);
            return BitmapFactory.decodeStream(input, null, options);
        } catch (FileNotFoundException e) {
            timber.log.Timber.e(e);
            return null;
        } finally {
            closeQuietly(input);
        }
    }

    private void closeQuietly(InputStream input) {
        if (input == null) return;
        try {
            input.close();
        } catch (IOException e) {
            timber.log.Timber.e(e);
        }
    }

    private int calculateInSampleSize(BitmapFactory.Options options) {
        // Target edge is xdpi scaled by 100/160, so xdpi 320 gives 200. For a 1600 wide, 1200 high
        // image the halves are 800 and 600; the loop doubles 1 to 2 to 4 and stops when 600/4 =
        // 150 is no longer above 200, so the bitmap decodes at about 400 by 300.
        int dpi = Math.round(view.getActivity2().getResources().getDisplayMetrics().xdpi * 100f / 160f);
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // The result is always a power of two; if the bounds pass failed, outHeight and outWidth
        // are -1 and 1 is returned.
        if (height > dpi || width > dpi) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > dpi
                    && (halfWidth / inSampleSize) > dpi) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }
}
