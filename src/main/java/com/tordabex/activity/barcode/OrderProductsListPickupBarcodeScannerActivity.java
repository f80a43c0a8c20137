/*
 * Camera screen for picking order products by barcode. The product list arrives in the launching
 * intent and is shown in a RecyclerView next to the camera. Each accepted scan is handed to
 * ProductScanner together with that list. The screen closes when the adapter reports all products
 * picked, or on back, and in both cases returns the list to the caller under products_list. Scans
 * are throttled to one every three seconds, whatever the barcode.
 */
package com.tordabex.activity.barcode;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.adapters.ProductsListAdapter;
import com.tordabex.products.ProductModel;
import com.tordabex.util.DebugLog;
import com.tordabex.util.ProductScanner;
import com.tordabex.util.SettingsHelper;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import java.util.ArrayList;
import java.util.List;

public class OrderProductsListPickupBarcodeScannerActivity extends BaseBarcodeScannerActivity implements ProductsListAdapter.OnAllPickedListener {

    private RecyclerView recyclerView;
    private ArrayList<ProductModel> products;
    private BeepManager captureManager;

    /**
     * barcode-event callback
     */
    private BarcodeCallback barcodeCallback = new BarcodeCallback() {

        // Starts at 0, so the first non-empty scan always passes the three-second check.
        private long lastScanTime = 0;

        @Override
        public void barcodeResult(BarcodeResult _result) {
            String mBarcode = _result.getText();
            long currentTime = System.currentTimeMillis();
            // For example, a scan accepted at t=10000 ms blocks any scan at 12500, since 2500 <
            // 3000. A scan at 13000 is accepted and resets the clock.
            if (!TextUtils.isEmpty(mBarcode) &&
                    3000L <= currentTime - lastScanTime) {
                captureManager.playBeepSoundAndVibrate();
                lastScanTime = currentTime;
                showToast("Scanned barcode: " + mBarcode);

                DebugLog.log("Scanned barcode: " + mBarcode);
                // Passes the barcode, the shared products list, a step of 1 and this activity to
                // ProductScanner.
                ProductScanner.scanProduct(recyclerView, products, mBarcode, 1, OrderProductsListPickupBarcodeScannerActivity.this);
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> _resultPoints) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SettingsHelper.getInstance().applyLanguage();
        // Products are read before the adapter is created below. Without an intent or extras, the
        // list stays null.
        loadProductsFromIntent();
        SettingsHelper.getInstance().applyLanguage();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.order_products_list_pickup_scan_barcode);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        if (savedInstanceState != null) {
            // These fallbacks match the base class's field defaults.
            flashOn = savedInstanceState.getBoolean("FLASH_STATE", false);
            autoFocusOn = savedInstanceState.getBoolean("AUTO_FOCUS_STATE", true);
            cameraId = savedInstanceState.getInt("CAMERA_ID", 0);
        }

        captureManager = new BeepManager(this);
        // Confirms a scan by vibration only.
        captureManager.setBeepEnabled(false);
        captureManager.setVibrateEnabled(true);

        barcodeView = (CompoundBarcodeView) findViewById(R.id.camera_area);
        // Continuous decoding keeps delivering results, and barcodeCallback does its own
        // throttling.
        barcodeView.decodeContinuous(barcodeCallback);
        // The saved camera id is set before onResume resumes the barcode view.
        barcodeView.getBarcodeView().getCameraSettings().setRequestedCameraId(cameraId);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getBaseContext()));
        // In one-pane mode the list gets layout weight 1 to fill the space left beside the camera area.
        if (!MainApp.getInstance().isTwoPane()) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            recyclerView.setLayoutParams(lp);
        }
        // A null or empty list shows the empty view in place of the list.
        if (products != null && !products.isEmpty()) {
            recyclerView.setAdapter(new ProductsListAdapter(this, products));
        } else {
            recyclerView.setVisibility(View.GONE);
            findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The barcode view gets the first chance at key events. The activity handles them only if
        // the barcode view declines.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onAllPicked() {
        // Closing through onBackPressed sets the result the same way a manual back press does.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        // The result is always RESULT_OK. The list object given to the adapter and to
        // ProductScanner is returned under the key it was read from.
        data.putParcelableArrayListExtra("products_list", products);
        setResult(RESULT_OK, data);
        super.onBackPressed();
    }

    private void loadProductsFromIntent() {
        Intent intent = getIntent();

        if (intent == null) {
            return;
        }

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            products = bundle.getParcelableArrayList("products_list");
        }
    }
}
