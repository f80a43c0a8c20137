/*
 * Edits a single product combination on a detail screen, with the form logic handed to a
 * GenerateCombinationsPresenter that reads and writes every field through the CombinationEditView
 * getters and setters. bindItem stores the combination, its list position, its images and the
 * CombinationPresenter that owns the list. onCreate passes that CombinationPresenter to the new
 * presenter, and onViewCreated gives the presenter the combination and images before populateView
 * runs. Text watchers on the fields call the presenter's enableSubmit, the apply menu item calls
 * saveCombination, and submitCombination returns the edited combination to the
 * CombinationPresenter with the stored position.
 */
package com.tordabex.products.edit.combination.generate;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.OnePaneActivity;
import com.tordabex.base.detail.DetailFragment;
import com.tordabex.products.edit.combination.adapter.CombinationPresenter;
import com.tordabex.products.edit.combination.model.Combination;
import com.tordabex.products.edit.combination.model.CombinationItemParcelableObject;
import com.tordabex.products.edit.model.ImageModel;
import com.tordabex.util.DateUtils;
import com.tordabex.util.VersionUtils;
import com.tordabex.widgets.ClearableEditText;
import com.cyrilor.util.KeyboardUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CombinationEditFragment extends DetailFragment implements DatePickerDialog.OnDateSetListener, CombinationEditView {
    /**
     * Images offered for this combination, taken from the bound item; the image strip's adapter
     * and the presenter both get this same list in onViewCreated.
     */
    private List<ImageModel> images;
    /**
     * Whatever its type name says, this is the RecyclerView adapter for the image strip;
     * notifyImageChanged redraws one of its rows.
     */
    private CombinationEditPresenter imageAdapter;
    private MenuItem applyMenuItem;
    private ScrollView mainContainer;
    private ProgressBar loadingSpinner;
    private CheckBox defaultCheckBox;
    private ClearableEditText combinationQuantityField;
    private AppCompatEditText availabilityDateField;
    private ClearableEditText minimumQuantityField;
    private ClearableEditText referenceField;
    private ClearableEditText costPriceField;
    private ClearableEditText impactOnPriceField;
    private ClearableEditText impactOnPricePerUnitField;
    private ClearableEditText impactOnWeightField;
    private ClearableEditText isbnField;
    private ClearableEditText ean13Field;
    private ClearableEditText upcField;
    private RecyclerView imagesRecyclerView;
    private TextView noImagesView;
    private TextInputLayout minimumQuantityLayout;
    private TextInputLayout costPriceLayout;
    private TextInputLayout impactOnPriceLayout;
    private TextInputLayout impactOnPricePerUnitLayout;
    private TextInputLayout impactOnWeightLayout;
    private TextInputLayout isbnLayout;
    /**
     * Combination being edited; set by bindItem (a new empty Combination when the item is of
     * another type) or restored from saved state in onCreate.
     */
    private Combination combination;
    /**
     * Index of the combination in the owning list, handed back with it in submitCombination; it
     * stays 0 unless bindItem receives a CombinationItemParcelableObject.
     */
    private int position;
    /**
     * List-side CombinationPresenter taken from the bound item; onCreate passes it to the
     * presenter and submitCombination calls it, so it is null in both places if bindItem has not
     * supplied one.
     */
    private CombinationPresenter combinationPresenter;
    private TextView emptyView;

    @Override
    @Nullable
    public Activity hostActivity() {
        return super.getActivity();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the combination stored under the key "item" replaces whatever bindItem
        // set; position, images and combinationPresenter are not restored here.
        if (savedInstanceState != null) {
            combination = savedInstanceState.getParcelable("item");
        }
        // Keeps this fragment instance, and so the fields bindItem filled, across configuration
        // changes.
        setRetainInstance(true);
        // The inherited presenter field is set here to a GenerateCombinationsPresenter, and every
        // later cast in this class relies on that; it also receives the CombinationPresenter that
        // bindItem stored, which is null if bindItem has not run before onCreate.
        presenter = new GenerateCombinationsPresenter(this);
        GenerateCombinationsPresenter presenter = (GenerateCombinationsPresenter) this.presenter;
        presenter.setCombinationModel(combinationPresenter);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Each view is looked up once here; the getters and setters further down work on these
        // references.
        rootView = inflater.inflate(R.layout.fragment_edit_product_combination, container, false);
        toolbar = rootView.findViewById(R.id.toolbar);
        mainContainer = rootView.findViewById(R.id.main_container);
        emptyView = rootView.findViewById(R.id.empty_view);
        loadingSpinner = rootView.findViewById(R.id.loading_spinner);
        upcField = rootView.findViewById(R.id.upc);
        ean13Field = rootView.findViewById(R.id.ean13OrJan);
        isbnField = rootView.findViewById(R.id.isbn);
        impactOnWeightField = rootView.findViewById(R.id.impactOnWeight);
        impactOnPricePerUnitField = rootView.findViewById(R.id.impactOnPricePerUnitTaxExcl);
        impactOnPriceField = rootView.findViewById(R.id.impactOnPrice);
        costPriceField = rootView.findViewById(R.id.costPrice);
        referenceField = rootView.findViewById(R.id.reference);
        minimumQuantityField = rootView.findViewById(R.id.minimumQuantity);
        availabilityDateField = rootView.findViewById(R.id.availabilityDate);
        combinationQuantityField = rootView.findViewById(R.id.combinationQuantity);
        defaultCheckBox = rootView.findViewById(R.id.isDefaultCombinationCheckBox);
        imagesRecyclerView = rootView.findViewById(R.id.imagesRecyclerView);
        noImagesView = rootView.findViewById(R.id.noImages);
        minimumQuantityLayout = rootView.findViewById(R.id.minimumQuantityTextInputLayout);
        costPriceLayout = rootView.findViewById(R.id.costPriceTextInputLayout);
        impactOnPriceLayout = rootView.findViewById(R.id.impactOnPriceTextInputLayout);
        impactOnPricePerUnitLayout = rootView.findViewById(R.id.impactOnPricePerUniTextInputLayout);
        impactOnWeightLayout = rootView.findViewById(R.id.impactOnWeightTextInputLayout);
        isbnLayout = rootView.findViewById(R.id.isbnTextInputLayout);
        KeyboardUtils.setupTouchListeners(rootView);
        // The date picker opens seeded with the field's current text and tagged
        // "AVAILABILITY_DATE", which onDateSet matches to decide which field receives the picked
        // date.
        availabilityDateField.setOnClickListener(view -> showDatePicker(availabilityDateField.getText().toString(), "AVAILABILITY_DATE"));
        // A click listener rather than a checked-change listener, so only user taps reach
        // updateDefaultCombination and the setChecked call in setDefaultCombination does not.
        defaultCheckBox.setOnClickListener(v -> ((GenerateCombinationsPresenter) presenter).updateDefaultCombination());
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((AppCompatActivity) activity).setSupportActionBar(toolbar);
        // This cast assumes the host is an OnePaneActivity. The drawer indicator is left alone
        // while the app is in two-pane mode.
        if (!MainApp.getInstance().isTwoPane()) {
            ((OnePaneActivity) activity).drawerToggle2.setDrawerIndicatorEnabled(false);
        }
        // Images scroll in one horizontal row; setHasFixedSize(false) lets the strip change size
        // as its contents change.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        imagesRecyclerView.setLayoutManager(layoutManager);
        imagesRecyclerView.setHasFixedSize(false);
        // The adapter reads the images list held by this fragment and asks the presenter which
        // images are selected; the same list and the combination are then given to the presenter
        // before populateView runs.
        imageAdapter = new CombinationEditPresenter(images, (GenerateCombinationsPresenter) presenter);
        imagesRecyclerView.setAdapter(imageAdapter);
        // The ISBN field is shown only when VersionUtils.compareVersions places the current
        // connection's cart version at or above "1.7"; otherwise GONE removes it from the layout.
        if (VersionUtils.compareVersions(MainApp.getInstance().getCurrentConnection().getCartVersion(), "1.7") >= 0) {
            isbnLayout.setVisibility(View.VISIBLE);
        } else {
            isbnLayout.setVisibility(View.GONE);
        }
        ((GenerateCombinationsPresenter) presenter).setCombination(combination);
        ((GenerateCombinationsPresenter) presenter).setImages(images);
        ((GenerateCombinationsPresenter) presenter).populateView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Items go into the toolbar's own menu, not the menu passed in; clearing it first keeps
        // repeated calls from adding a second apply item.
        Menu toolbarMenu = toolbar.getMenu();
        toolbarMenu.clear();
        inflater.inflate(R.menu.menu_combination, toolbarMenu);
        // setSubmitEnabled uses this reference, so it only works once this method has run.
        applyMenuItem = toolbarMenu.findItem(R.id.action_apply);
        applyMenuItem.setOnMenuItemClickListener(item -> {
            ((GenerateCombinationsPresenter) presenter).saveCombination();
            // Returning true marks the click as handled so it is not passed on.
            return true;
        });
    }

    /**
     * Receives an item or updates it
     * @param item The item to bind
     */
    @Override
    public void bindItem(Object item) {
        // Only a CombinationItemParcelableObject carries all four values; any other item yields a
        // new empty Combination and leaves position, images and combinationPresenter as they were.
        if(item instanceof CombinationItemParcelableObject) {
            CombinationItemParcelableObject combinationItemParcelableObject = (CombinationItemParcelableObject) item;
            this.combination = combinationItemParcelableObject.getCombination();
            this.position = combinationItemParcelableObject.getPosition();
            this.images = combinationItemParcelableObject.getImages();
            this.combinationPresenter = combinationItemParcelableObject.getNodeType();
        } else {
            combination = new Combination();
        }
        // Before onCreate there is no presenter yet, so only the fields are stored and
        // onViewCreated hands them over; after that the presenter gets the new combination and
        // load runs again.
        if (presenter != null) {
            ((GenerateCombinationsPresenter) presenter).setCombination(combination);
            presenter.load();
        }
    }

    @Override
    public void bindListeners() {
        // Whole-number fields get LeadingZeroWatcher, decimal fields get DecimalWatcher together
        // with their layouts for the error text, and the remaining fields share textWatcher, which
        // only enables submit.
        combinationQuantityField.addTextChangedListener(new LeadingZeroWatcher(combinationQuantityField));
        minimumQuantityField.addTextChangedListener(new LeadingZeroWatcher(minimumQuantityField));
        costPriceField.addTextChangedListener(new DecimalWatcher(costPriceLayout, costPriceField));
        impactOnPriceField.addTextChangedListener(new DecimalWatcher(impactOnPriceLayout, impactOnPriceField));
        impactOnPricePerUnitField.addTextChangedListener(new DecimalWatcher(impactOnPricePerUnitLayout, impactOnPricePerUnitField));
        impactOnWeightField.addTextChangedListener(new DecimalWatcher(impactOnWeightLayout, impactOnWeightField));
        isbnField.addTextChangedListener(textWatcher);
        ean13Field.addTextChangedListener(textWatcher);
        upcField.addTextChangedListener(textWatcher);
        referenceField.addTextChangedListener(textWatcher);
        availabilityDateField.addTextChangedListener(textWatcher);
    }

    @Override
    public void goBack() {
        // getActivity returns null once the fragment is detached, in which case nothing happens.
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void setNoImagesVisible(boolean isVisible) {
        if(isVisible) {
            noImagesView.setVisibility(View.VISIBLE);
        } else {
            noImagesView.setVisibility(View.GONE);
        }
    }

    @Override
    public void notifyImageChanged(int index) {
        imageAdapter.notifyItemChanged(index);
    }

    @Override
    public void setLoading(boolean isLoading) {
        if(isLoading) {
            loadingSpinner.setVisibility(View.VISIBLE);
        } else {
            loadingSpinner.setVisibility(View.GONE);
        }
    }

    @Override
    public void setContentVisible(boolean isVisible) {
        if(isVisible) {
            mainContainer.setVisibility(View.VISIBLE);
        } else {
            mainContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void setEmptyViewVisible(boolean isVisible) {
        if(isVisible) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setTitle(String title) {
        // In single-pane mode the toolbar itself shows the plain title.
        if (!MainApp.getInstance().isTwoPane()) {
            toolbar.setTitle(title);
        } else {
            // A two-pane app uses a separate title view and formats the text with title_edit.
            TextView toolbarTitle = rootView.findViewById(R.id.title_product_combination);
            toolbarTitle.setText(getResources().getString(R.string.title_edit, title));
        }
    }

    @Override
    public void setSubmitEnabled(boolean isEnabled) {
        applyMenuItem.setEnabled(isEnabled);
    }

    @Override
    public void submitCombination() {
        // Hands the same Combination object, together with the position stored by bindItem, back
        // to the owning CombinationPresenter.
        this.combinationPresenter.updateCombination(combination, position);
    }

    @Override
    public void setDefaultCombination(boolean isSelected) {
        defaultCheckBox.setChecked(isSelected);
    }

    @Override
    public String getCombinationQuantity() {
        // Getters return the field text exactly as typed, untrimmed, and an empty string for a
        // blank field; the presenter gets and sets every value as a String.
        return combinationQuantityField.getText().toString();
    }

    @Override
    public void setCombinationQuantity(String s) {
        combinationQuantityField.setText(s);
    }


    @Override
    public String getAvailabilityDate() {
        // This text is also what showDatePicker tries to parse when the field is tapped.
        return availabilityDateField.getText().toString();
    }

    @Override
    public void setAvailabilityDate(String dateString) {
        availabilityDateField.setText(dateString);
    }

    @Override
    public String getMinimumQuantity() {
        return minimumQuantityField.getText().toString();
    }

    @Override
    public void setMinimumQuantity(String s) {
        minimumQuantityField.setText(s);
    }

    @Override
    public String getReference() {
        return referenceField.getText().toString();
    }

    @Override
    public void setReference(String optString) {
        referenceField.setText(optString);
    }

    @Override
    public String getImpactOnPrice() {
        return impactOnPriceField.getText().toString();
    }

    @Override
    public void setImpactOnPrice(String optString) {
        impactOnPriceField.setText(optString);
    }

    @Override
    public String getImpactOnPricePerUnit() {
        return impactOnPricePerUnitField.getText().toString();
    }

    @Override
    public void setImpactOnPricePerUnit(String optString) {
        impactOnPricePerUnitField.setText(optString);
    }

    @Override
    public String getImpactOnWeight() {
        return impactOnWeightField.getText().toString();
    }

    @Override
    public void setImpactOnWeight(String optString) {
        impactOnWeightField.setText(optString);
    }

    @Override
    public String getIsbn() {
        return isbnField.getText().toString();
    }

    @Override
    public void setIsbn(String optString) {
        this.isbnField.setText(optString);
    }

    @Override
    public String getEan13() {
        return ean13Field.getText().toString();
    }

    @Override
    public void setEan13(String optString) {
        ean13Field.setText(optString);
    }

    @Override
    public String getUpc() {
        return upcField.getText().toString();
    }

    @Override
    public void setUpc(String optString) {
        upcField.setText(optString);
    }

    @Override
    public String getCostPrice() {
        return costPriceField.getText().toString();
    }

    @Override
    public void setCostPrice(String optString) {
        costPriceField.setText(optString);
    }

    private void showDatePicker(String dateString, String target) {
        // The picker opens on the date in the field when it parses, and on today otherwise; the
        // Calendar from DateUtils.parseToCalendar only serves as a holder, since setTime below
        // replaces its time in every case.
        Date date = null;
        Calendar calendar = DateUtils.parseToCalendar(dateString);
        if (!TextUtils.isEmpty(dateString)) {
            try {
                // The Date(String) constructor throws on text it cannot read; the exception is
                // printed and date stays null, so an empty or unreadable field opens the picker on
                // today.
                date = new Date(dateString);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (date == null) {
            date = new Date();
        }
        calendar.setTime(date);
        // DatePickerDialog takes the zero-based month straight from Calendar.MONTH, so no
        // adjustment is needed here or in onDateSet.
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        // The target tag travels with the dialog's picker so onDateSet can tell which field to
        // fill.
        dialog.getDatePicker().setTag(target);
        dialog.show();
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        String target = (String) datePicker.getTag();
        Calendar calendar = Calendar.getInstance();
        // Hour and minute are set to zero, but seconds and milliseconds keep the current clock
        // values from Calendar.getInstance; DateUtils.formatDate then turns the result into the
        // field text.
        calendar.set(year, month, day, 0, 0);
        String dateString = DateUtils.formatDate(calendar.getTime());
        // Only the "AVAILABILITY_DATE" target is handled; any other tag is ignored.
        if (target.equals("AVAILABILITY_DATE")){
            availabilityDateField.setText(dateString);
        }
    }

    @Override
    public void setMinimumQuantityError(boolean isError) {
        if(isError) {
            minimumQuantityLayout.setErrorEnabled(true);
            // context is inherited from the base fragment; the error stays on the layout until a
            // LeadingZeroWatcher clears it.
            minimumQuantityLayout.setError(context.getString(R.string.msg_error_quantity_for_sale));
        } else {
            minimumQuantityLayout.setErrorEnabled(false);
        }
    }

    /**
     * Shared by the ISBN, EAN-13, UPC, reference and date fields; any change asks the presenter to
     * enable submit, with no checks on the text.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            ((GenerateCombinationsPresenter) presenter).enableSubmit();
        }

        @Override
        public void afterTextChanged(Editable editable) {}
    };

    /**
     * Clears the minimum quantity error and strips a leading zero from whole-number input.
     */
    private class LeadingZeroWatcher implements TextWatcher {
        private EditText input;

        public LeadingZeroWatcher(EditText input) {
            this.input = input;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Runs for both whole-number fields, so editing the combination quantity also clears
            // the minimum quantity error.
            setMinimumQuantityError(false);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            ((GenerateCombinationsPresenter) presenter).enableSubmit();
        }

        @Override
        public void afterTextChanged(Editable s) {
            String temp = s.toString();
            // One leading zero is removed per pass, but setText fires this watcher again, so "007"
            // becomes "07" and then "7"; a lone "0" is kept because its length is 1.
            if (s.length() > 1 && s.toString().startsWith("0")) {
                input.setText(temp.substring(1));
                // setText moves the cursor to the start, so it is put back at the end of the new
                // text.
                input.setSelection(input.getText().length());
            }
        }
    }


    /**
     * Shows an error for decimal input that starts with a bare point or reads "0.".
     */
    private class DecimalWatcher implements TextWatcher {
        EditText input;
        TextInputLayout layout;

        DecimalWatcher(TextInputLayout layout, EditText input) {
            this.layout = layout;
            this.input = input;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reads the field rather than s and trims it, so " .5" is flagged as well.
            String text = input.getText().toString().trim();
            // For example ".5" and "0." show the error, while "0.5", "1.", "0" and "" pass; while
            // the error shows, enableSubmit is not called, so the submit state is left as it was.
            if (text.startsWith(".") || text.equals("0.")) {
                layout.setErrorEnabled(true);
                layout.setError(context.getString(R.string.msg_error_decimal_input));
            } else {
                ((GenerateCombinationsPresenter) presenter).enableSubmit();
                layout.setErrorEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
