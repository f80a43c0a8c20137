/*
 * Scanner screen that decodes one barcode and returns it to the caller in the barcode extra, or
 * returns RESULT_CANCELED if left without a result.
 */
package com.tordabex.activity.barcode;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.tordabex.util.SettingsHelper;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import java.util.List;

public class SimpleBarcodeScannerActivity extends BaseBarcodeScannerActivity implements BarcodeCallback {

    private String scannedBarcode;

    @Override
    public void barcodeResult(BarcodeResult _result) {
        // decodeSingle delivers one result, and the screen then closes itself through
        // onBackPressed.
        scannedBarcode = _result.getText();
        onBackPressed();
    }

    @Override
    public void possibleResultPoints(List<ResultPoint> _resultPoints) {
    }

    @Override
    public void onBackPressed() {
        // A null or empty barcode, including a plain back press before any scan, counts as
        // cancelled.
        if (!TextUtils.isEmpty(scannedBarcode)) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("barcode", scannedBarcode);
            setResult(RESULT_OK, resultIntent);
        } else {
            setResult(RESULT_CANCELED);
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SettingsHelper.getInstance().applyLanguage();
        // The view is built in code and set as the whole content. It is assigned here, before the
        // base onResume calls barcodeView.resume().
        barcodeView = new CompoundBarcodeView(this);
        barcodeView.decodeSingle(this);
        setContentView(barcodeView);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }
}
