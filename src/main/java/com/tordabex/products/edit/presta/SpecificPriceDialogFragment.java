/*
 * Shows an alert dialog for creating a new specific price for a product or viewing an existing
 * one, and passes the filled-in price back to the target fragment. onCreateDialog builds the
 * spinner adapters from the target fragment's product data, fills and locks the inputs when a
 * price was supplied through setSpecificPrice, and attaches the save handler once the dialog is
 * shown. Typing in the customer field starts a background CustomerSearchTask, whose result goes
 * through customerListener into the autocomplete list; picking a suggestion adds a single customer
 * row. The date fields open a DatePickerDialog, and onDateSet writes the chosen day back into the
 * field named by the picker's tag.
 */
package com.tordabex.products.edit.presta;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;
import butterknife.OnTextChanged;
import butterknife.Unbinder;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.ToastDialogFragment;
import com.tordabex.adapters.SelectionSpinnerAdapter;
import com.tordabex.connection.QueryParams;
import com.tordabex.connection.ServerConnection;
import com.tordabex.connection.ServerSelection;
import com.tordabex.products.edit.MyBaseEditFragment;
import com.tordabex.products.edit.model.ValueText;
import com.tordabex.products.edit.presta.model.Country;
import com.tordabex.products.edit.presta.model.Currency;
import com.tordabex.products.edit.presta.model.Customer;
import com.tordabex.products.edit.presta.model.CustomerGroup;
import com.tordabex.products.edit.presta.model.SpecificPrice;
import com.tordabex.util.DateUtils;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpecificPriceDialogFragment extends ToastDialogFragment implements DatePickerDialog.OnDateSetListener {
    @BindView(R.id.productPrice)
    protected EditText mProductPrice;
    @BindView(R.id.dateFrom)
    protected EditText mDateFrom;
    @BindView(R.id.dateTo)
    protected EditText mDateTo;
    @BindView(R.id.spinnerCurrncies)
    protected Spinner mSpinnerCurrencies;
    @BindView(R.id.spinnerCountries)
    protected Spinner mSpinnerCountries;
    @BindView(R.id.spinnerGroups)
    protected Spinner mSpinnerGroups;
    @BindView(R.id.customer)
    protected AutoCompleteTextView mCustomer;
    @BindView(R.id.startingAt)
    protected EditText mStartingAt;
    @BindView(R.id.discount)
    protected EditText mDiscount;
    @BindView(R.id.discountType)
    protected Spinner mDiscountType;
    @BindView(R.id.discountTax)
    protected Spinner mDiscountTax;
    @BindView(R.id.customerContainer)
    protected LinearLayout mCustomerContainer;
    @BindView(R.id.checkBoxLeaveInitialPrice)
    protected CheckBox mCheckBoxLeaveInitialPrice;
    @BindView(R.id.containerDiscountTax)
    protected View containerDiscountTax;

    private CurrencyAdapter currencyAdapter;
    private CountryAdapter countryAdapter;
    private CustomerGroupAdapter groupAdapter;
    private MyBaseEditFragment.SelectableValueAdapter taxAdapter;
    private MyBaseEditFragment.SelectableValueAdapter typeAdapter;
    private CustomerSearchTask customerSearchTask;

    /**
     * Text of the last query sent, so repeated edits that land on the same three characters do not
     * start another search.
     */
    private String lastCustomerSearch = "";
    /**
     * Price being edited; for a new price it stays null until the end of onCreateDialog, so
     * handlers that write to it rely on running after the dialog is built.
     */
    private SpecificPrice specificPrice;
    /**
     * Set in onCreateDialog when a price was supplied beforehand; it hides the save button and
     * blocks removal of the customer row.
     */
    private boolean isExisting;

    /**
     * Turns a search response into autocomplete suggestions: each entry of "customer_list" is
     * parsed with Gson into a Customer, and its getValue text becomes the label at the same index.
     * Setting the field's text to itself makes the autocomplete filter run against the new
     * adapter. The resulting text change reaches changeCustomer again, but the text equals
     * lastCustomerSearch, so no second search starts. The cursor is then moved back to the end.
     */
    private OnCustomersLoadedListener customerListener = new OnCustomersLoadedListener() {
        @Override public void onCustomersLoaded(ServerSelection selection) {
            Gson gson = new Gson();
            JSONArray jsonArray = selection.json.optJSONArray("customer_list");
            final List<Customer> customers = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject category = jsonArray.optJSONObject(i);
                customers.add(gson.fromJson(String.valueOf(category), Customer.class));
            }
            final List<String> names = new ArrayList<>();
            for (int i = 0; i < customers.size(); i++) {
                names.add(customers.get(i).getValue());
            }
            ArrayAdapter<String> customerAdapter = new ArrayAdapter<String>(MainApp.getInstance(),
                    R.layout.item_autocomplete_customer, names);
            mCustomer.setAdapter(customerAdapter);
            mCustomer.setText(mCustomer.getText().toString());
            mCustomer.setSelection(mCustomer.getText().length());
            mCustomer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                // After a suggestion is picked the field holds its label, so the label's index in
                // names points at the matching Customer; the field is then cleared for the next
                // search.
                @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    int index = names.indexOf(mCustomer.getText().toString());
                    addCustomer(customers.get(index));
                    mCustomer.setText("");
                }
            });
        }
    };

    /**
     * The cast of getTargetFragment() requires the dialog to be opened with a
     * ProductEditFragmentPresta as its target; the countries, currencies and groups lists come
     * from that fragment's presenter, and their positions are shared by the spinners.
     */
    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        View customView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_specific_price_dialog, null);
        unbinder = ButterKnife.bind(this, customView);
        countryAdapter = new CountryAdapter(((ProductEditFragmentPresta) getTargetFragment()).getPresenter().getProductData().getCountries(), mSpinnerCountries);
        mSpinnerCountries.setAdapter(countryAdapter);

        currencyAdapter = new CurrencyAdapter(((ProductEditFragmentPresta) getTargetFragment()).getPresenter().getProductData().getCurrencies(), mSpinnerCurrencies);
        mSpinnerCurrencies.setAdapter(currencyAdapter);

        groupAdapter = new CustomerGroupAdapter(((ProductEditFragmentPresta) getTargetFragment()).getPresenter().getProductData().getCustomerGroups(), mSpinnerGroups);
        mSpinnerGroups.setAdapter(groupAdapter);

        // Both lists are indexed by spinner position: tax position 0 is tax included and 1 is tax
        // excluded; type position 0 is an amount and 1 is a percentage.
        List<ValueText> taxList = new ArrayList<>();
        taxList.add(new ValueText("0", getContext().getString(R.string.tax_included)));
        taxList.add(new ValueText("1", getContext().getString(R.string.tax_excluded)));
        taxAdapter = new MyBaseEditFragment.SelectableValueAdapter(taxList, mDiscountTax);
        mDiscountTax.setAdapter(taxAdapter);

        List<ValueText> typeList = new ArrayList<>();
        typeList.add(new ValueText("0", "€"));
        typeList.add(new ValueText("1", "%"));
        typeAdapter = new MyBaseEditFragment.SelectableValueAdapter(typeList, mDiscountType);
        mDiscountType.setAdapter(typeAdapter);
        mDiscountType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A percentage discount has no tax setting, so the tax block is hidden; INVISIBLE
                // keeps its space in the layout so the dialog does not change size.
                containerDiscountTax.setVisibility(position == 1 ? View.INVISIBLE : View.VISIBLE);
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // An existing price fills the fields and disables every input except the product price;
        // together with the hidden save button in onShow, this leaves it for viewing only.
        if (specificPrice != null) {
            // "-1.000000" is the value the leave-initial-price checkbox stores in place of a
            // price, so it is shown as an empty field.
            mProductPrice.setText(specificPrice.getPrice().equals("-1.000000") ? "" : specificPrice.getPrice());
            mDiscount.setText(specificPrice.getDiscount());
            mDateFrom.setText(DateUtils.formatTimestamp(specificPrice.getDateFrom()));
            mDateTo.setText(DateUtils.formatTimestamp(specificPrice.getDateTo()));
            mStartingAt.setText(specificPrice.getStartingAt());
            // Each spinner position is found by wrapping the stored id in a new model object and
            // calling indexOf on the product data list, so it depends on how those models define
            // equality.
            mSpinnerCurrencies.setSelection(((ProductEditFragmentPresta) getTargetFragment()).getPresenter().getProductData().getCurrencies().indexOf(new Currency(specificPrice.getCurrencyId())));
            mSpinnerCountries.setSelection(((ProductEditFragmentPresta) getTargetFragment()).getPresenter().getProductData().getCountries().indexOf(new Country(specificPrice.getCountryId())));
            mSpinnerGroups.setSelection(((ProductEditFragmentPresta) getTargetFragment()).getPresenter().getProductData().getCustomerGroups().indexOf(new CustomerGroup(specificPrice.getGroupId())));
            // Tax id "1" selects position 1 (tax excluded), any other value position 0; reduction
            // type "amount" selects position 0, anything else position 1 (percentage).
            mDiscountTax.setSelection(specificPrice.getTaxId().equals("1") ? 1 : 0);
            mDiscountType.setSelection(specificPrice.getReductionType().equals("amount") ? 0 : 1);
            mSpinnerCurrencies.setEnabled(false);
            mSpinnerCountries.setEnabled(false);
            mSpinnerGroups.setEnabled(false);
            mCustomer.setEnabled(false);
            mDateFrom.setEnabled(false);
            mDateTo.setEnabled(false);
            mStartingAt.setEnabled(false);
            mCheckBoxLeaveInitialPrice.setEnabled(false);
            mDiscount.setEnabled(false);
            mDiscountType.setEnabled(false);
            mDiscountTax.setEnabled(false);
            isExisting = true;
            if (specificPrice.getCustomer() != null) {
                // addCustomer writes the customer back into the same SpecificPrice, which is
                // harmless here because specificPrice is already non-null.
                addCustomer(specificPrice.getCustomer());
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(customView)
                .setNegativeButton(MainApp.getInstance().getString(R.string.order_act_cancel), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int id) {

                    }
                });
        // The save listener is passed as null and attached in onShow, because a listener set on
        // the builder would dismiss the dialog even when the input fails to parse.
        builder.setPositiveButton(MainApp.getInstance().getString(R.string.btn_save), null);
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface alertDialog) {
                final Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (isExisting) {
                    positiveButton.setVisibility(View.GONE);
                }
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // Any exception thrown while reading the inputs, for example a
                        // NumberFormatException from an empty discount or price field, leads to
                        // the toast and keeps the dialog open. Amounts are written with six
                        // decimals in Locale.US, so 5 becomes "5.000000" whatever the device
                        // locale.
                        try {
                            specificPrice.setDiscount(String.format(Locale.US, "%.6f", Double.parseDouble(mDiscount.getText().toString())));
                            specificPrice.setPrice(mCheckBoxLeaveInitialPrice.isChecked() ? "-1.000000" : String.format(Locale.US, "%.6f", Double.parseDouble(mProductPrice.getText().toString())));
                            specificPrice.setDateTo(DateUtils.parseToTimestamp(mDateTo.getText().toString()));
                            specificPrice.setDateFrom(DateUtils.parseToTimestamp(mDateFrom.getText().toString()));
                            specificPrice.setCurrencyId(((Currency) mSpinnerCurrencies.getSelectedItem()).getId());
                            specificPrice.setCountryId(((Country) mSpinnerCountries.getSelectedItem()).getId());
                            specificPrice.setGroupId(((CustomerGroup) mSpinnerGroups.getSelectedItem()).getId());
                            // When the tax block is hidden (percentage type), the tax id is forced
                            // to "1", the value that maps to tax excluded.
                            specificPrice.setReductionType(mDiscountType.getSelectedItemId() == 0 ? "amount" : "percentage");
                            specificPrice.setTaxId(containerDiscountTax.getVisibility() == View.VISIBLE ? String.valueOf(mDiscountTax.getSelectedItemId()) : "1");
                            ((ProductEditFragmentPresta) getTargetFragment()).addSpecificPrice(specificPrice);
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            showToast(MainApp.getInstance().getResources().getString(R.string.fill_in_the_Apply_a_discount_and_Product_price_fields_if_they_are_active));
                        }
                    }
                });
            }
        });
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        // A new price object is created only after the views are filled, so the specificPrice !=
        // null check above marks only prices passed in beforehand.
        if (!isExisting) {
            specificPrice = new SpecificPrice();
        }
        return dialog;
    }

    private Unbinder unbinder;

    @OnCheckedChanged(R.id.checkBoxLeaveInitialPrice)
    protected void checkLeaveInitialPrice(CompoundButton checkBox, boolean isChecked) {
        // Checking the box stores the "-1.000000" placeholder at once; unchecking leaves it in
        // place, and the save handler overwrites it with the typed price.
        mProductPrice.setEnabled(!isChecked);
        if (isChecked) {
            specificPrice.setPrice("-1.000000");
        }
    }

    // Searches customers once exactly three characters have been typed
    @OnTextChanged(R.id.customer)
    protected void changeCustomer() {
        // Only a length of exactly 3 triggers a search: typing "abc" starts one and "abcd" does
        // not, and deleting back to "abc" does nothing because it matches lastCustomerSearch. An
        // earlier search has its connection released and, if still running, its task cancelled
        // before a new one starts, so only the latest result reaches the listener.
        if (mCustomer.getText().toString().length() == 3 && !lastCustomerSearch.equals(mCustomer.getText().toString())) {
            lastCustomerSearch = mCustomer.getText().toString();
            QueryParams params = new QueryParams();
            params.put("call_function", "find_customer");
            params.put("search_value", mCustomer.getText().toString());
            if (customerSearchTask == null) {
                customerSearchTask = new CustomerSearchTask(customerListener);
                customerSearchTask.execute(params);
            } else {
                customerSearchTask.cancelRequest();
                if (customerSearchTask.getStatus() == AsyncTask.Status.RUNNING) {
                    customerSearchTask.cancel(true);
                }
                customerSearchTask = new CustomerSearchTask(customerListener);
                customerSearchTask.execute(params);
            }
        }
    }

    /**
     * Stops any pending customer search so its result is not delivered to a dialog that is
     * closing.
     */
    @Override public void onDismiss(DialogInterface dialog) {
        if (customerSearchTask != null) {
            customerSearchTask.cancelRequest();
            customerSearchTask.cancel(true);
        }
        super.onDismiss(dialog);
    }

    @Override public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        // Clears the view fields and listeners set by ButterKnife.bind in onCreateDialog.
        unbinder.unbind();
    }

    @OnClick(R.id.dateFrom)
    protected void clickDateFrom() {
        showDatePicker(mDateFrom.getText().toString(), "DATE_FROM");
    }

    @OnClick(R.id.dateTo)
    protected void clickDateTo() {
        showDatePicker(mDateTo.getText().toString(), "DATE_TO");
    }

    /**
     * DatePicker months are zero-based like Calendar's, so they pass straight through; the time is
     * set to midnight of the chosen day before formatting. The tag set in showDatePicker decides
     * which field receives the text; an unknown tag changes nothing.
     */
    @Override public void onDateSet(DatePicker view, int year, int month, int day) {
        String tag = (String) view.getTag();
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day, 0, 0);
        String date = DateUtils.formatDate(calendar.getTime());

        switch (tag) {
            case "DATE_FROM":
                mDateFrom.setText(DateUtils.formatStoredDate(date));
                break;
            case "DATE_TO":
                mDateTo.setText(DateUtils.formatStoredDate(date));
                break;
            default:
                break;
        }
    }

    /**
     * The field text is parsed with the pattern yyyy-MM-dd; an empty field, "0000-00-00" or text
     * that fails to parse opens the picker on today's date. The calendar from DateUtils only
     * supplies the instance, since setTime replaces its time.
     */
    private void showDatePicker(String timestamp, String tag) {
        Calendar calendar = DateUtils.parseToCalendar(timestamp);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date date;
        if (TextUtils.isEmpty(timestamp) || timestamp.equals("0000-00-00")) {
            date = null;
        } else {
            try {
                date = new Date(formatter.parse(timestamp).getTime());
            } catch (ParseException e) {
                e.printStackTrace();
                date = null;
            }
        }
        if (date == null) {
            date = new Date();
        }
        calendar.setTime(date);
        DatePickerDialog picker = new DatePickerDialog(getActivity(), this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        picker.getDatePicker().setTag(tag);
        picker.show();
    }

    /**
     * Must be called before the dialog is created for the price to be shown as existing; otherwise
     * a new SpecificPrice is created.
     */
    public void setSpecificPrice(SpecificPrice specificPrice) {
        this.specificPrice = specificPrice;
    }

    /**
     * Only one customer can be attached: once a row exists, later calls return early. A null
     * customer, or one with no id, is ignored. The remove icon works only for new prices.
     */
    private void addCustomer(final Customer customer) {
        if (mCustomerContainer.getChildCount() != 0) {
            return;
        }
        if (customer == null || customer.getIdCustomer() == null) {
            return;
        }
        final View row = getActivity().getLayoutInflater().inflate(R.layout.item_specific_price_customer, null, false);
        row.findViewById(R.id.iconRemove).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (!isExisting) {
                    mCustomerContainer.removeView(row);
                }
            }
        });
        ((TextView) row.findViewById(R.id.customerName)).setText(customer.getValue());

        mCustomerContainer.addView(row);
        specificPrice.setCustomer(customer);
    }

    /**
     * Runs one customer search off the main thread and hands the server's answer to the listener
     * on the main thread. A task cancelled through cancel(true) does not reach onPostExecute.
     */
    protected static class CustomerSearchTask extends AsyncTask<QueryParams, Void, ServerSelection> {

        private OnCustomersLoadedListener listener;
        private ServerConnection connection;

        @Override protected ServerSelection doInBackground(QueryParams... params) {
            return executeRequest(params);
        }

        @Override protected void onPostExecute(ServerSelection result) {
            deliverResult(result);
        }

        public CustomerSearchTask(OnCustomersLoadedListener listener) {
            this.listener = listener;
        }


        /**
         * The connection is kept in a field so cancelRequest can release it from the main thread;
         * only the first QueryParams is used.
         */
        protected ServerSelection executeRequest(QueryParams... params) {
            connection = new ServerConnection();
            connection.releaseCall();
            connection.setStore(MainApp.getInstance().getCurrentConnection());
            connection.replaceParams(params[0]);
            return connection.execute();
        }

        protected void deliverResult(ServerSelection result) {
            listener.onCustomersLoaded(result);
        }

        public void cancelRequest() {
            if (connection != null) {
                connection.releaseCall();
            }
        }
    }

    interface OnCustomersLoadedListener {
        void onCustomersLoaded(ServerSelection selection);
    }

    /**
     * CountryAdapter, CurrencyAdapter and CustomerGroupAdapter work the same way: the label for a
     * position is the item's name, and the selected index is read from the spinner the adapter is
     * attached to.
     */
    public class CountryAdapter extends SelectionSpinnerAdapter<Country> {
        private List<Country> countries;
        private Spinner spinner;

        public CountryAdapter(List<Country> countries, Spinner spinner) {
            super(countries);
            this.countries = countries;
            this.spinner = spinner;
        }

        @Override protected int getSelectedIndex() {
            return spinner.getSelectedItemPosition();
        }

        @Override protected String getLabel(int position) {
            return countries.get(position).getName();
        }
    }

    public class CurrencyAdapter extends SelectionSpinnerAdapter<Currency> {
        private List<Currency> currencies;
        private Spinner spinner;

        public CurrencyAdapter(List<Currency> currencies, Spinner spinner) {
            super(currencies);
            this.currencies = currencies;
            this.spinner = spinner;
        }

        @Override protected int getSelectedIndex() {
            return spinner.getSelectedItemPosition();
        }

        @Override protected String getLabel(int position) {
            return currencies.get(position).getName();
        }
    }

    public class CustomerGroupAdapter extends SelectionSpinnerAdapter<CustomerGroup> {
        private List<CustomerGroup> groups;
        private Spinner spinner;

        public CustomerGroupAdapter(List<CustomerGroup> groups, Spinner spinner) {
            super(groups);
            this.groups = groups;
            this.spinner = spinner;
        }

        @Override protected int getSelectedIndex() {
            return spinner.getSelectedItemPosition();
        }

        @Override protected String getLabel(int position) {
            return groups.get(position).getName();
        }
    }
}
