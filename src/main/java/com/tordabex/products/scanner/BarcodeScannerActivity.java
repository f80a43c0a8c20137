/*
 * Runs a continuous camera barcode scan and collects each distinct barcode into a list shown under
 * the camera view. Each new barcode is inserted at the top of the products list, which is shared
 * with ProductListAdapter. The barcode is also handed to a ProductLookupPresenter, which later
 * calls onProductResult to swap that row for the product it looked up, matched by barcode.
 * Pressing back returns only rows with a real lookup result, as a parcelable list under the
 * "barcode" extra with RESULT_OK.
 */
package com.tordabex.products.scanner;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ListView;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.activity.barcode.BaseBarcodeScannerActivity;
import com.tordabex.products.ProductModel;
import com.tordabex.util.SettingsHelper;
import com.google.zxing.client.android.BeepManager;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import java.util.ArrayList;
import java.util.List;

public class BarcodeScannerActivity extends BaseBarcodeScannerActivity
    implements ScannerCallback {

  private ArrayList<ProductModel> products;
  private ProductListAdapter productAdapter;
  private BeepManager captureManager;
  private ProductLookupCallback productLookup;

  /**
   * Receives every decode from the continuous scan. lastScanTime lives inside this callback, so
   * the throttle applies across all results.
   */
  private BarcodeCallback barcodeCallback = new BarcodeCallback() {
    private long lastScanTime = 0;

    @Override public void barcodeResult(BarcodeResult result) {
      String barcode = result.getText();
      long now = System.currentTimeMillis();

      // Repeated scans within two seconds are ignored
      if (!TextUtils.isEmpty(barcode) && now - lastScanTime >= 2000) {
        captureManager.playBeepSoundAndVibrate();
        // The window counts from the last accepted scan, not the last attempt. A scan accepted at
        // 10000 ms followed by one at 11500 ms gives a gap of 1500, which is below 2000, so the
        // second is dropped.
        lastScanTime = now;
      } else {
        return;
      }
      // A barcode already in the list, found by exact string match, only produces a toast.
      final int size = products.size();
      boolean isFound = false;
      for (int i = 0; i < size; i++) {
        if (products.get(i).getBarcode().equals(barcode)) {
          showToast(getResources().getString(R.string.barcode_already_scanned));
          isFound = true;
          break;
        }
      }
      if (!isFound) {
        // Index 0 puts the newest scan on top. The row is added before the lookup starts because
        // onProductResult finds its row by barcode and discards results that match no row.
        products.add(0, new ProductModel(barcode));
        productAdapter.notifyDataSetChanged();
        productLookup.lookupProduct(barcode);
      }
    }

    @Override public void possibleResultPoints(List<ResultPoint> resultPoints) {
    }
  };

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    SettingsHelper.getInstance().applyLanguage();
    productLookup = new ProductLookupPresenter(this);
    SettingsHelper.getInstance().applyLanguage();

    // Two-pane devices are locked to landscape and all others to portrait.
    if (MainApp.getInstance().isTwoPane()) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    } else {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.activity_barcode_scanner);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowTitleEnabled(false);
    }

    // Restores the base class's flash, autofocus and camera fields. Without saved state they keep
    // their existing values; missing keys default to off, on and camera 0.
    if (savedInstanceState != null) {
      flashOn = savedInstanceState.getBoolean("FLASH_STATE", false);
      autoFocusOn = savedInstanceState.getBoolean("AUTO_FOCUS_STATE", true);
      cameraId = savedInstanceState.getInt("CAMERA_ID", 0);
    }
    captureManager = new BeepManager(this);
    // Accepted scans only vibrate; the beep is turned off.
    captureManager.setBeepEnabled(false);
    captureManager.setVibrateEnabled(true);
    barcodeView = (CompoundBarcodeView) findViewById(R.id.camera_area);
    barcodeView.decodeContinuous(barcodeCallback);
    // Set after the restore above so that a restored camera id is the one used.
    barcodeView.getBarcodeView().getCameraSettings().setRequestedCameraId(cameraId);

    // Padding scales with screen density at one tenth of densityDpi, so 480 dpi gives 48 pixels on
    // each side.
    int statusViewPadding = (int) (0.1 * getResources().getDisplayMetrics().densityDpi);
    (barcodeView.getStatusView()).setPadding(statusViewPadding, statusViewPadding, statusViewPadding,
        statusViewPadding);

    // The adapter holds this same list instance, so changes made here followed by
    // notifyDataSetChanged show up in the list view.
    products = new ArrayList<>();
    productAdapter = new ProductListAdapter(this, products);
    ListView listView = (ListView) findViewById(R.id.list_view);
    listView.setAdapter(productAdapter);
  }

  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Key presses go to the barcode view first, and only keys it does not handle reach the default
    // handling.
    return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
  }

  @Override public void onBackPressed() {

    ArrayList<ProductModel> result = new ArrayList<>();

    final int sizeProducts = products.size();
    for (int i = 0; i < sizeProducts; i++) {
      String name = products.get(i).getProduct_name();
      // Drops rows still waiting for a lookup (empty name) and rows whose lookup failed ("Not
      // found" or "No connection").
      if (name.equals("Not found") || name.equals("No connection") || name.isEmpty()) {
        continue;
      }
      result.add(products.get(i));
    }

    Intent returnIntent = new Intent();
    returnIntent.putParcelableArrayListExtra("barcode", result);
    setResult(Activity.RESULT_OK, returnIntent);
    finish();
    super.onBackPressed();
  }

  /**
   * Replaces the first row with this barcode. If the user removed that row while the lookup ran,
   * the index is -1 and the result is discarded.
   */
  @Override public void onProductResult(String barcode, ProductModel lookupProduct) {
    int index = findProductIndex(barcode);
    if (index == -1) {
      return;
    }
    products.set(index, lookupProduct);
    productAdapter.notifyDataSetChanged();
  }

  /**
   * Lets list rows ask for a lookup to be run again.
   */
  public ProductLookupCallback getProductLookup() {
    return productLookup;
  }

  /**
   * Linear scan that returns the first index with an equal barcode, or -1.
   */
  private int findProductIndex(String barcode) {
    final int size = this.products.size();
    for (int i = 0; i < size; i++) {
      if (this.products.get(i).getBarcode().equals(barcode)) {
        return i;
      }
    }
    return -1;
  }
}
