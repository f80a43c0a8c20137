/*
 * Contract for uploading a product's downloadable files, with a listener told before and after
 * each file is sent.
 */
package com.tordabex.products.edit.woocommerce;

import android.app.Activity;

import com.tordabex.products.edit.value.MediaItem;

import java.util.Map;

public interface SectionCallbacks {

    void download(Activity context, long productId, Map<String, MediaItem> files, DownloadListener listener);

    interface DownloadListener {

        void onDownloadStarted(MediaItem file);

        void onDownloadFinished(MediaItem file);

    }

}
