/*
 * Looks up a product by barcode on an AsyncTask background thread and reports the result to the
 * scanner screen on the UI thread. The callback gets the barcode it was started with, so results
 * arriving in any order still reach the matching row.
 */
package com.tordabex.products.scanner;

import android.app.Activity;
import android.os.AsyncTask;

import com.tordabex.ProductApi;
import com.tordabex.products.ProductModel;

class ProductLookupPresenter implements ProductLookupCallback {

  private ScannerCallback scannerView;

  ProductLookupPresenter(ScannerCallback scannerView) {
    this.scannerView = scannerView;
  }

  @Override public void lookupProduct(final String barcode) {
    AsyncTask<String, Void, ProductModel> task = new AsyncTask<String, Void, ProductModel>() {
      @Override protected ProductModel doInBackground(String... barcodes) {
        // The callback object is cast to Activity for the API call, so it must be an Activity.
        return ProductApi.getInstance().searchProducts((Activity) scannerView, barcodes[0]);
      }

      @Override protected void onPostExecute(ProductModel result) {
        super.onPostExecute(result);
        scannerView.onProductResult(barcode, result);
      }
    };
    task.execute(barcode);
  }
}
