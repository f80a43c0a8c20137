/*
 * Editable row for one special price: price, priority, start and end dates, and a customer group
 * chosen from a spinner. setSpecial fills the fields from a Special and builds the spinner from
 * the option group that matches the group id. Edits then flow back into that Special through the
 * text-change and selection handlers, and each handler notifies the parent
 * ColorChangeLinearContainer. The date fields open a date picker whose tag routes the result to
 * the start or end date, and the close button removes the row from its parent and its Special from
 * the shared list.
 */
package com.tordabex.views;

import android.app.DatePickerDialog;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.products.SpinnerItem;
import com.tordabex.products.SpinnerItemAdapter;
import com.tordabex.products.model.OptionGroup;
import com.tordabex.util.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SpecialTabOpenCartView extends LinearLayout implements DatePickerDialog.OnDateSetListener {
    private View rootView;
    private Context context;
    private EditText priceField;
    private EditText priorityField;
    private EditText dateStartField;
    private EditText dateEndField;
    private Spinner groupSpinner;
    private ImageButton closeButton;
    private List<OptionGroup> customerGroupList;
    SpinnerItemAdapter adapter;
    /**
     * Spinner position last written into the Special; onItemSelected ignores a selection equal to
     * it, so a selection made by the code itself is not treated as an edit.
     */
    public int selectedIndex;
    /**
     * Default key passed to findCustomerGroups until setSpecial or setSelectedGroupId replaces it.
     */
    private String selectedGroupId = "1";

    private Special special;
    /**
     * List shared with the caller and set only by the list constructor; the close button removes
     * this row's Special from it.
     */
    private List<Special> specials;

    public SpecialTabOpenCartView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public SpecialTabOpenCartView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public SpecialTabOpenCartView(Context context,  List<Special> specials) {
        super(context);
        this.specials = specials;

        initViews(context);
    }

    private void initViews(Context context){
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, inflate returns this view itself, so the binding below targets
        // this instance and attaches the annotated text and click handlers.
        rootView = inflater.inflate(R.layout.item_special_opencart, this, true);
        ButterKnife.bind(rootView);

        priceField = (EditText) rootView.findViewById(R.id.price);
        priorityField = (EditText) rootView.findViewById(R.id.priority);
        dateStartField = (EditText) rootView.findViewById(R.id.date_start);
        dateEndField = (EditText) rootView.findViewById(R.id.date_end);
        groupSpinner = (Spinner) rootView.findViewById(R.id.spinner);
        closeButton = (ImageButton) rootView.findViewById(R.id.btn_close);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ViewGroup)getParent()).removeView(SpecialTabOpenCartView.this);
                // Compares by reference rather than equals, so only this row's own object is
                // removed even when another Special has the same fields.
                for(int i=0; i < specials.size(); i++){
                    if(specials.get(i) == special){ specials.remove(i); break; }
                }
            }
        });

        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The index i points into the item list for the current selectedGroupId, so that
                // list must be the one the adapter shows; setSelectedGroupId keeps the two in
                // step.
                if(selectedIndex != i) {
                    if(getParent() != null) {
                        ((ColorChangeLinearContainer) getParent()).notifyChanged();
                    }
                    getSpecial().customer_group_id = findCustomerGroups(selectedGroupId).get(i).getCode();
                    selectedIndex = i;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

    }

    @OnClick
    protected void clickDateStart() {
        // Reads special directly rather than through getSpecial, so setSpecial must have run
        // before the date field is tapped.
        showDatePicker(special.date_start, "start");
    }

    @OnClick
    protected void clickDateEnd() {
        showDatePicker(special.date_end, "end");
    }

    @OnTextChanged
    protected void onPriceChanged() {
        // Writing through getSpecial creates a default Special if none is set yet.
        getSpecial().price = priceField.getText().toString();
        if(getParent() != null) {
            ((ColorChangeLinearContainer) getParent()).notifyChanged();
        }
    }

    @OnTextChanged
    protected void onPriorityChanged() {
        getSpecial().priority = priorityField.getText().toString();
        if(getParent() != null) {
            ((ColorChangeLinearContainer) getParent()).notifyChanged();
        }
    }

    @OnTextChanged
    protected void onDateStartChanged() {
        if(getParent() != null) {
            ((ColorChangeLinearContainer) getParent()).notifyChanged();
        }
    }

    @OnTextChanged
    protected void onDateEndChanged() {
        if(getParent() != null) {
            ((ColorChangeLinearContainer) getParent()).notifyChanged();
        }
    }

    public void setSpecial(List<OptionGroup> customerGroupList, String selectedGroupId, Special special) {
        // special is assigned first because each setText below fires the text watchers, which
        // write back through getSpecial; with special already set, they write the same values into
        // this object instead of creating a new one.
        this.special = special;
        priceField.setText(special.price);
        priorityField.setText(special.priority);
        dateStartField.setText(DateUtils.formatStoredDate(special.date_start));
        dateEndField.setText(DateUtils.formatStoredDate(special.date_end));

        this.customerGroupList = customerGroupList;
        this.selectedGroupId = selectedGroupId;
        List<SpinnerItem> items = findCustomerGroups(selectedGroupId);
        adapter = new SpinnerItemAdapter(items, groupSpinner);
        groupSpinner.setAdapter(adapter);

        // Selects the item whose code equals the Special's customer_group_id. With duplicate codes
        // the last match wins, and with no match selectedIndex keeps its old value. selectedIndex
        // is set before setSelection, so the resulting onItemSelected sees an equal index and
        // writes nothing back.
        for(int i=0; i< items.size(); i++ ){
            if(items.get(i).getCode().equals(this.special.customer_group_id)) {
                selectedIndex = i;
                groupSpinner.setSelection(selectedIndex);
            }
        }
    }

    public Special getSpecial(){
        // Creates a Special for a row built without setSpecial and defaults its group to the first
        // item of the current option group; this needs customerGroupList set and a matching group
        // with at least one item.
        if (special == null) {
            special = new Special();
            special.customer_group_id = findCustomerGroups(selectedGroupId).get(0).getCode();
        }
        return special;
    }

    /**
     * Swaps the spinner items to another option group; the adapter is created in setSpecial, so
     * setSpecial must be called first.
     */
    public void setSelectedGroupId(String selectedGroupId) {
        this.selectedGroupId = selectedGroupId;
        adapter.setItems(findCustomerGroups(this.selectedGroupId));
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // DatePicker months start at 0, so month+1 is stored. Month and day are not zero-padded,
        // so month index 2 and day 5 give a string ending in "-3-5".
        String date = year+"-"+String.valueOf(month+1)+"-"+dayOfMonth;
        // A tag other than "start" or "end" leaves both fields unchanged.
        switch ((String) view.getTag()){
            case "start":
                dateStartField.setText(DateUtils.formatStoredDate(date));
                getSpecial().date_start = date;
                break;
            case "end":
                dateEndField.setText(DateUtils.formatStoredDate(date));
                getSpecial().date_end = date;

        }
    }

    /**
     * Linear search by code: the first matching group wins, and null is returned when none matches
     * or the list is empty.
     */
    private List<SpinnerItem> findCustomerGroups(String customer_group_id) {
        for (int i = 0; i < customerGroupList.size(); i++) {
            if(customerGroupList.get(i).getCode().equals(customer_group_id))
                return customerGroupList.get(i).getItems();
        }
        return null;
    }

    private void showDatePicker(String date, String tag) {
        Calendar cal = Calendar.getInstance();

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date_ = null;

        // An empty value, "0000-00-00", or a string that fails to parse all fall back to today's
        // date as the picker's starting point.
        if (TextUtils.isEmpty(date) || date.equals("0000-00-00")) {
            date_ = null;
        } else {
            try {
                date_ = new Date(dateFormat.parse(date).getTime());
            } catch (ParseException e) {
                // A parse failure only prints the stack trace; date_ stays null, so today's date
                // is used.
                e.printStackTrace();
            }
        }

        if (date_ == null) {
            date_ = new Date();
        }

        cal.setTime(date_);

        DatePickerDialog dpd = new DatePickerDialog(context, this, cal
                .get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        // The tag travels on the picker itself and is read back in onDateSet.
        dpd.getDatePicker().setTag(tag);

        dpd.show();
    }

    public static class Special{
        String product_special_id = "-1";
        public String customer_group_id = "";
        String priority = "";
        String price = "";
        String date_start = "";
        String date_end = "";

        @Override
        public boolean equals(Object obj) {
            // Two Specials are equal when all six string fields match.
            Special specialObj = (Special)obj;
            return this.product_special_id.equals(specialObj.product_special_id) &&
                    this.customer_group_id.equals(specialObj.customer_group_id) &&
                    this.priority.equals(specialObj.priority) &&
                    this.price.equals(specialObj.price) &&
                    this.date_start.equals(specialObj.date_start) &&
                    this.date_end.equals(specialObj.date_end);
        }
    }
}
