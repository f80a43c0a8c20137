/*
 * Sends image items through ProductApi.updateProductImage, either one background thread per item
 * in uploadImages or one AsyncTask looping over a copied list in uploadImageFiles. Both entry
 * points empty the caller's list once the work is handed off. deleteImage calls
 * onImageFileUploaded from the background thread after each API call.
 */
package com.tordabex.products.edit;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.tordabex.ProductApi;
import com.tordabex.util.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class ProductImageDeleter implements FileUploader {
    @Override
    public void uploadImages(Activity activity, long productId, List<ImageItem> images, Callback callback) {
        Executor executor = new ThreadExecutor();

        for (final ImageItem image : images) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    deleteImage(activity, productId, image, callback);
                }
            });
            // onImageUploaded runs on the caller's thread right after that item's thread starts,
            // before its API call has finished.
            callback.onImageUploaded(image);
        }
        // Each Runnable holds its own image reference, so clearing the list does not change what
        // the threads process.
        images.clear();
    }

    @Override
    public void uploadImageFiles(Activity activity, long productId, List<ImageItem> images, Callback callback) {
        // Copying first lets the caller's list be cleared on the next line while the task still
        // holds every item.
        List<Object> imageSet = new ArrayList<>();
        for (Object image : images) {
            imageSet.add(image);
        }
        images.clear();

        new RemoveImagesTask(activity, productId, imageSet, callback).execute();
    }

    private static void deleteImage(Activity activity, long productId,
                                    ImageItem image, Callback callback) {
        File file = new File(ImageLoader.getPathFromUri(image.getUri()));
        ProductApi.getInstance().updateProductImage(activity, productId,
                image, file);

        callback.onImageFileUploaded(image, file);
    }

    private static class RemoveImagesTask extends AsyncTask<Void, Void, Void> {
        private Activity activity;
        private long productId;
        private List<?> images;
        private Callback callback;

        private RemoveImagesTask(Activity activity, long productId,
                                 List<?> images, Callback callback) {
            this.activity = activity;
            this.productId = productId;
            this.images = images;
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... params) {
            for (Object image: images) {
                deleteImage(activity, productId, (ImageItem) image, callback);
            }

            return null;
        }
    }

    private static class ThreadExecutor implements Executor {
        @Override
        public void execute(@NonNull Runnable command) {
            // No pooling: each command gets a new thread, so items run concurrently and in no
            // fixed order.
            Thread thread = new Thread(command);
            thread.start();
        }
    }
}
