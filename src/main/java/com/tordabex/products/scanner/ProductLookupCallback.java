package com.tordabex.products.scanner;

/**
 * Looks a scanned barcode up on the store; the answer comes back through ScannerCallback.
 */
interface ProductLookupCallback {
  void lookupProduct(String barcode);
}
