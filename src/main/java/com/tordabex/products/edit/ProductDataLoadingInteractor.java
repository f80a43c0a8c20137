/*
 * Loads a product's JSON off the main thread with an AsyncTask and hands it to a Callback on the
 * main thread. fetchProduct keeps only the latest task in loadTask and cancels any earlier one
 * before starting another. A positive id fetches an existing product for editing. Zero or a
 * negative id fetches the data for a new product.
 */
package com.tordabex.products.edit;

import android.app.Activity;
import android.os.AsyncTask;

import com.tordabex.ProductApi;

import com.tordabex.util.Logger;

import org.json.JSONObject;

public class ProductDataLoadingInteractor implements JsonFetcher {

    private AsyncTask<Void, Void, JSONObject> loadTask;

    @Override
    public void fetchProduct(final Activity activity, final long productId, final Callback callback) {
        // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so an earlier request
        // that is still running never delivers its result.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new GetProductTask(activity, productId, callback);
        loadTask.execute();
    }

    private static class GetProductTask extends AsyncTask<Void, Void, JSONObject> {

        private Activity activity;
        private long productId;
        private Callback callback;

        private GetProductTask(Activity activity, long productId, Callback callback) {
            this.activity = activity;
            this.productId = productId;
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            callback.onFetchFailed();
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            // For example, id 42 loads that product through getProductToEdit, while 0 loads the
            // blank data through getDataForNewProduct.
            if (productId > 0) {
                return ProductApi.getInstance().getProductToEdit(activity, productId);
            } else {
                return ProductApi.getInstance().getDataForNewProduct(activity);
            }
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            deliverResult(result);
        }

        /**
         * Called from onPostExecute, so the callback always runs on the main thread, and a null
         * result is passed on unchanged.
         */
        protected void deliverResult(JSONObject result) {
            Logger.log("ProductEditFragmentDataLoadingInteractor - GetProductTask - result: " + result);

            callback.onProductFetched(result);
        }
    }
}
