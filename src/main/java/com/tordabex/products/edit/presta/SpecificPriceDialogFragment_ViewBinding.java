/*
 * Connects SpecificPriceDialogFragment to its layout: each annotated field gets the view with the
 * matching id, and clicks, text changes and check changes are routed to the fragment's handler
 * methods. The views that carry listeners and the text watcher are kept in fields so unbind can
 * detach them and null the fragment's view references. The fragment must call unbind once, after
 * its views are gone; a second call throws.
 */
package com.tordabex.products.edit.presta;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.VirtueMart.MobileAssistant.R;

public class SpecificPriceDialogFragment_ViewBinding implements Unbinder {
    private SpecificPriceDialogFragment target;

    private View dateFromView;
    private View dateToView;
    private View customerView;
    private TextWatcher customerWatcher;
    private View leaveInitialPriceView;

    @UiThread
    public SpecificPriceDialogFragment_ViewBinding(final SpecificPriceDialogFragment target, View source) {
        this.target = target;

        target.mProductPrice = Utils.findRequiredViewAsType(source, R.id.productPrice, "field 'mProductPrice'", EditText.class);
        View view;
        view = Utils.findRequiredView(source, R.id.dateFrom, "field 'mDateFrom' and method 'clickDateFrom'");
        target.mDateFrom = Utils.castView(view, R.id.dateFrom, "field 'mDateFrom'", EditText.class);
        dateFromView = view;
        // DebouncingOnClickListener drops clicks that follow too soon after another, so a fast
        // double tap opens only one date picker.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickDateFrom();
            }
        });
        view = Utils.findRequiredView(source, R.id.dateTo, "field 'mDateTo' and method 'clickDateTo'");
        target.mDateTo = Utils.castView(view, R.id.dateTo, "field 'mDateTo'", EditText.class);
        dateToView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickDateTo();
            }
        });
        target.mSpinnerCurrencies = Utils.findRequiredViewAsType(source, R.id.spinnerCurrncies, "field 'mSpinnerCurrencies'", Spinner.class);
        target.mSpinnerCountries = Utils.findRequiredViewAsType(source, R.id.spinnerCountries, "field 'mSpinnerCountries'", Spinner.class);
        target.mSpinnerGroups = Utils.findRequiredViewAsType(source, R.id.spinnerGroups, "field 'mSpinnerGroups'", Spinner.class);
        view = Utils.findRequiredView(source, R.id.customer, "field 'mCustomer' and method 'changeCustomer'");
        target.mCustomer = Utils.castView(view, R.id.customer, "field 'mCustomer'", AutoCompleteTextView.class);
        customerView = view;
        // The fragment's search handler runs on every text change, including changes made from
        // code such as setText.
        customerWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
                target.changeCustomer();
            }

            @Override
            public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
            }

            @Override
            public void afterTextChanged(Editable p0) {
            }
        };
        ((TextView) view).addTextChangedListener(customerWatcher);
        target.mStartingAt = Utils.findRequiredViewAsType(source, R.id.startingAt, "field 'mStartingAt'", EditText.class);
        target.mDiscount = Utils.findRequiredViewAsType(source, R.id.discount, "field 'mDiscount'", EditText.class);
        target.mDiscountType = Utils.findRequiredViewAsType(source, R.id.discountType, "field 'mDiscountType'", Spinner.class);
        target.mDiscountTax = Utils.findRequiredViewAsType(source, R.id.discountTax, "field 'mDiscountTax'", Spinner.class);
        target.mCustomerContainer = Utils.findRequiredViewAsType(source, R.id.customerContainer, "field 'mCustomerContainer'", LinearLayout.class);
        view = Utils.findRequiredView(source, R.id.checkBoxLeaveInitialPrice, "field 'mCheckBoxLeaveInitialPrice' and method 'checkLeaveInitialPrice'");
        target.mCheckBoxLeaveInitialPrice = Utils.castView(view, R.id.checkBoxLeaveInitialPrice, "field 'mCheckBoxLeaveInitialPrice'", CheckBox.class);
        leaveInitialPriceView = view;
        ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton p0, boolean p1) {
                target.checkLeaveInitialPrice(p0, p1);
            }
        });
        target.containerDiscountTax = Utils.findRequiredView(source, R.id.containerDiscountTax, "field 'containerDiscountTax'");
    }

    /**
     * Clears the target first so a second call fails with IllegalStateException instead of
     * touching views already released.
     */
    @Override
    @CallSuper
    public void unbind() {
        SpecificPriceDialogFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mProductPrice = null;
        target.mDateFrom = null;
        target.mDateTo = null;
        target.mSpinnerCurrencies = null;
        target.mSpinnerCountries = null;
        target.mSpinnerGroups = null;
        target.mCustomer = null;
        target.mStartingAt = null;
        target.mDiscount = null;
        target.mDiscountType = null;
        target.mDiscountTax = null;
        target.mCustomerContainer = null;
        target.mCheckBoxLeaveInitialPrice = null;
        target.containerDiscountTax = null;

        // Listeners are removed from the views as well, so a view that outlives the binding cannot
        // call into the fragment.
        dateFromView.setOnClickListener(null);
        dateFromView = null;
        dateToView.setOnClickListener(null);
        dateToView = null;
        ((TextView) customerView).removeTextChangedListener(customerWatcher);
        customerWatcher = null;
        customerView = null;
        ((CompoundButton) leaveInitialPriceView).setOnCheckedChangeListener(null);
        leaveInitialPriceView = null;
    }
}
