/*
 * Uploads a product JSON off the main thread with an AsyncTask. The newProduct flag chooses
 * between adding and updating, and the server's reply goes to Callback.onProductUploaded on the
 * main thread. Each call builds a fresh task and keeps no reference to it, so a second upload
 * never cancels the first one and both replies reach their callbacks.
 */
package com.tordabex.products.edit;

import android.app.Activity;
import android.os.AsyncTask;

import com.tordabex.ProductApi;
import com.tordabex.util.DebugLog;

import org.json.JSONObject;

public class ProductDataSavingInteractor implements JsonUploader {

    @Override
    public void uploadProduct(Activity activity, JSONObject product, boolean newProduct, Callback callback) {
        // The product goes in as the varargs parameter of execute and comes back in doInBackground
        // as products[0].
        new SaveProductTask(activity, newProduct, callback).execute(product);
    }

    private static class SaveProductTask extends AsyncTask<JSONObject, Void, JSONObject> {

        private Activity activity;
        private boolean isNew;
        private Callback callback;

        private SaveProductTask(Activity activity, boolean isNew, Callback callback) {
            this.activity = activity;
            this.isNew = isNew;
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            callback.onUploadFailed();
        }

        @Override
        protected JSONObject doInBackground(JSONObject... products) {
            return saveProductData(products);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            deliverSaveResult(result);
        }

        /**
         * Only the first element is sent, so any extra products are ignored. isNew true calls
         * addProduct, and false calls updateProduct.
         */
        protected JSONObject saveProductData(JSONObject[] products) {
            if (isNew) {
                return ProductApi.getInstance().addProduct(activity, products[0]);
            } else {
                return ProductApi.getInstance().updateProduct(activity, products[0]);
            }
        }

        /**
         * Runs on the main thread through onPostExecute. A null reply from ProductApi is still
         * passed to onProductUploaded.
         */
        protected void deliverSaveResult(JSONObject result) {
            DebugLog.log("ProductEditFragmentDataSavingInteractor - SaveProductMainDataTask - result: " + result);

            callback.onProductUploaded(result);
        }
    }
}
