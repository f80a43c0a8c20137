/*
 * Fetches one product as JSON by id, and reports the object or a failure to Callback.
 */
package com.tordabex.products.edit;

import android.app.Activity;

import org.json.JSONObject;

public interface JsonFetcher {

    void fetchProduct(Activity activity, long id, Callback callback);

    interface Callback {
        void onProductFetched(JSONObject jsonProduct);

        void onFetchFailed();
    }
}
