/*
 * Connects a MyBaseEditFragment to its inflated layout. The constructor looks up each required
 * view by id, stores it in the fragment's matching field, and wires the three scan buttons to the
 * fragment's scan methods. unbind reverses this by clearing those fields and the button listeners,
 * and it may run only once per binding.
 */
package com.tordabex.products.edit;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.views.CollapseContainer;

public class MyBaseEditFragment_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind, which is how a second unbind call is detected.
     */
    private MyBaseEditFragment target;
    /**
     * The scan button views are kept only so unbind can detach their listeners.
     */
    private View scanIsbnView;
    private View scanEan13OrJanView;
    private View scanUpcView;

    @UiThread
    public MyBaseEditFragment_ViewBinding(MyBaseEditFragment target, View source) {
        this.target = target;
        target.mEnableProduct = Utils.findRequiredViewAsType(source, R.id.enable_product, "field 'mEnableProduct'", SwitchCompat.class);
        target.mProductName = Utils.findRequiredViewAsType(source, R.id.productName, "field 'mProductName'", TextView.class);
        target.mIsbn = Utils.findRequiredViewAsType(source, R.id.isbn, "field 'mIsbn'", TextView.class);
        target.mEan13OrJan = Utils.findRequiredViewAsType(source, R.id.ean13_or_jan, "field 'mEan13OrJan'", TextView.class);
        target.mUpc = Utils.findRequiredViewAsType(source, R.id.upc, "field 'mUpc'", TextView.class);
        target.mQuantity = Utils.findRequiredViewAsType(source, R.id.quantity, "field 'mQuantity'", TextView.class);
        target.mPrice = Utils.findRequiredViewAsType(source, R.id.price, "field 'mPrice'", TextView.class);
        target.mLanguagesSpinner = Utils.findRequiredViewAsType(source, R.id.languages_spinner, "field 'mLanguagesSpinner'", Spinner.class);
        // Bound as a plain View because the fragment only toggles its visibility.
        target.mAddImageProgressBar = Utils.findRequiredView(source, R.id.imageProgress, "field 'mAddImageProgressBar'");
        target.mImagesList = Utils.findRequiredViewAsType(source, R.id.images_list, "field 'mImagesList'", LinearLayout.class);
        target.mProductQuantityContainer = Utils.findRequiredViewAsType(source, R.id.productQuantityContainer, "field 'mProductQuantityContainer'", CollapseContainer.class);
        target.mProductQuantityRow = Utils.findRequiredViewAsType(source, R.id.productQuantityRow, "field 'mProductQuantityRow'", TableRow.class);
        target.mMinimumQuantityRow = Utils.findRequiredViewAsType(source, R.id.minimumQuantityRow, "field 'mMinimumQuantityRow'", TableRow.class);
        target.mAvailabilityDateRow = Utils.findRequiredViewAsType(source, R.id.availabilityDateRow, "field 'mAvailabilityDateRow'", TableRow.class);
        target.mBehaviorWhenOutOfStockRaw = Utils.findRequiredViewAsType(source, R.id.behaviorWhenOutOfStockRaw, "field 'mBehaviorWhenOutOfStockRaw'", TableRow.class);

        View view;
        view = Utils.findRequiredView(source, R.id.scan_isbn, "method 'scanIsbn'");
        scanIsbnView = view;
        // The debouncing listener holds back rapid repeat taps, so one tap starts one scan flow.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.scanIsbn();
            }
        });
        view = Utils.findRequiredView(source, R.id.scan_ean13_or_jan, "method 'scanEan13OrJan'");
        scanEan13OrJanView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.scanEan13OrJan();
            }
        });
        view = Utils.findRequiredView(source, R.id.scan_upc, "method 'scanUpc'");
        scanUpcView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.scanUpc();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        MyBaseEditFragment target = this.target;
        // A second call fails here instead of clearing the fields again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing the target first marks this binding as used before the fields are reset.
        this.target = null;
        target.mEnableProduct = null;
        target.mProductName = null;
        target.mIsbn = null;
        target.mEan13OrJan = null;
        target.mUpc = null;
        target.mQuantity = null;
        target.mPrice = null;
        target.mLanguagesSpinner = null;
        target.mAddImageProgressBar = null;
        target.mImagesList = null;
        target.mProductQuantityContainer = null;
        target.mProductQuantityRow = null;
        target.mMinimumQuantityRow = null;
        target.mAvailabilityDateRow = null;
        target.mBehaviorWhenOutOfStockRaw = null;

        // Removing the listeners stops them holding on to the fragment once the binding is
        // released.
        scanIsbnView.setOnClickListener(null);
        scanIsbnView = null;
        scanEan13OrJanView.setOnClickListener(null);
        scanEan13OrJanView = null;
        scanUpcView.setOnClickListener(null);
        scanUpcView = null;
    }
}
