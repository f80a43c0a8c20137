/*
 * Uploads a product's JSON with a fashion flag, and reports the server's JSON response or a
 * failure to Callback.
 */
package com.tordabex.products.edit;

import android.app.Activity;

import org.json.JSONObject;

public interface JsonUploader {

    void uploadProduct(Activity activity, JSONObject jsonProduct, boolean isFashion, Callback callback);

    interface Callback {
        void onProductUploaded(JSONObject jsonResponse);
        void onUploadFailed();
    }
}
