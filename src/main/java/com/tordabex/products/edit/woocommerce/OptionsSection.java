/*
 * Uploads locally picked downloadable files for a product on a background task. download copies
 * the caller's map, then the task walks the copy, skips items without a local URI and sends each
 * remaining file through ProductApi. It reports each file to the listener before and after the
 * upload call.
 */
package com.tordabex.products.edit.woocommerce;

import android.app.Activity;
import android.os.AsyncTask;

import com.tordabex.ProductApi;
import com.tordabex.products.edit.value.MediaItem;
import com.tordabex.util.ImageLoader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class OptionsSection implements SectionCallbacks {

    public OptionsSection() {

    }

    //region SectionCallbacks interface

    @Override
    public void download(Activity context, long productId, Map<String, MediaItem> files, DownloadListener listener) {
        // The task works on its own copy of the map.
        Map<String, Object> filesCopy = new HashMap<>();

        for (Map.Entry<String, MediaItem> file : files.entrySet()) {
            filesCopy.put(file.getKey(), file.getValue());
        }

        // AsyncTask.execute runs doInBackground off the main thread, so the listener callbacks
        // also arrive on that background thread.
        new DownloadTask(context, productId, filesCopy, listener).execute();
    }

    //endregion

    //region Helpers

    private static class DownloadTask extends AsyncTask<Void, Void, Void> {

        private DownloadListener listener;
        private Activity activity;
        private long productId;
        private Map<String, Object> files;

        private DownloadTask(Activity ctx, long productId, Map<String, Object> files, DownloadListener listener) {
            this.activity = ctx;
            this.productId = productId;
            this.files = files;
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            for (Map.Entry<String, Object> entry : files.entrySet()) {
                MediaItem value = (MediaItem) entry.getValue();

                // Items without a local URI are the ones serializeDownloads in ProductEditBase
                // sends as JSON instead, so each entry goes one way or the other.
                if (value.getImageUri() == null) {
                    continue;
                }

                listener.onDownloadStarted(value);

                // The upload runs synchronously inside the background loop. The file's title is
                // sent as its name, and the file path is resolved from the URI by
                // ImageLoader.getFilePath.
                ProductApi.getInstance().updateProductFile(activity, productId,
                        value.getTitle(), new File(ImageLoader.getFilePath(value.getImageUri())));

                listener.onDownloadFinished(value);
            }

            return null;
        }

    }

    //endregion

}
