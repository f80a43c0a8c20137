package com.tordabex.products.scanner;

import com.tordabex.products.ProductModel;

/**
 * The scanner screen as ProductLookupPresenter sees it: it receives each finished lookup, matched
 * back to its entry by barcode.
 */
interface ScannerCallback {
  void onProductResult(String barcode, ProductModel lookupProduct);
}
