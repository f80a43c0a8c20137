/*
 * Shows an editable form for one product and hands every user action to a presenter created in
 * onCreate, while the presenter drives the form back through the view methods it implements.
 * Requests go out as image captures, gallery picks and barcode scans, each guarded by a runtime
 * permission check, and come back through onRequestPermissionsResult and onActivityResult as small
 * integer request codes. The two callbacks use separate code sets, so codes 1 to 4 mean different
 * actions in each. Each collapsible form section stores its expanded state in preferences, keyed
 * by section and current connection id. The product itself is kept across recreation under the
 * "item" key.
 */
package com.tordabex.products.edit;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.activity.barcode.SimpleBarcodeScannerActivity;
import com.tordabex.base.detail.DetailFragment;
import com.tordabex.model.Choice;
import com.tordabex.model.Option;
import com.tordabex.preferences.PreferenceController;
import com.tordabex.products.ProductModel;
import com.tordabex.util.DebugLog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Acts as the view for ProductEditPresenterImpl. Methods the presenter calls only change or read
 * widgets, and widget events go back to the presenter. Most view methods use fields set in
 * onCreateView, so they are only valid once the view exists.
 */
public class ProductEditFragment extends DetailFragment implements ProductEditView2 {

    /**
     * Root of the inflated layout. onCreateView, setupSection and onViewCreated look up views
     * beneath it.
     */
    private View rootView;
    private View productContainer;
    private View shortDescriptionContainer;
    private View mainImageContainer;
    private View progressBar;
    private TextView enableProductText;
    private TextView eanTitle;
    private EditText productNameInput;
    private EditText descriptionInput;
    private EditText descriptionShortInput;
    private TextView priceTaxExcludedTitle;
    private EditText priceTaxExcludedInput;
    private EditText referenceInput;
    private EditText quantityInput;

    private EditText isbnInput;
    private EditText modelInput;
    private EditText eanInput;
    private EditText upcInput;
    private EditText janInput;
    private EditText skuInput;
    private EditText mpnInput;
    private EditText locationInput;
    /**
     * Container for the non-main product images. The presenter fills it through addImageView and
     * clears it through removeImageViews.
     */
    private LinearLayout imagesList;
    /**
     * Container for the main image view, kept apart from imagesList so each has its own add,
     * remove and menu handling.
     */
    private LinearLayout imageMainList;
    private View addImageProgressBar;
    private View addMainImageProgressBar;
    private Spinner taxesSpinner;
    private Spinner languagesSpinner;
    private MenuItem saveMenuItem;

    /**
     * Body views of the five collapsible sections. setupSection maps each section key to one of
     * these views, and title clicks switch it between VISIBLE and GONE.
     */
    private View mainSectionData;
    private View priceSectionData;
    private View imagesSectionData;
    private View descriptionSectionData;
    private View additionalSectionData;

    /**
     * Product being edited. It is set by bindItem or restored in onCreate, and must be non-null
     * before getProductId or onViewCreated reads its id.
     */
    private ProductModel product;
    private View quantityRow;
    private View referenceRow;
    private View isbnRow;
    private View modelRow;
    private View eanRow;
    private View upcRow;
    private View skuRow;
    private View janRow;
    private View mpnRow;
    private View locationRow;
    private View taxesRow;
    /**
     * Switch for the product's enabled state. Its change listener is swapped over time:
     * bindEnableSwitch sets a label listener, addTextWatchers replaces it, and removeTextWatchers
     * clears it.
     */
    private SwitchCompat enableProductSwitch;
    /**
     * Created in setLanguages, so notifyLanguageChanged must not run before the languages are set.
     */
    private LanguageAdapter languageAdapter;
    /**
     * Built once in onCreate. Because the fragment retains its instance, the same presenter
     * survives configuration changes.
     */
    private ProductEditPresenter presenter;
    /**
     * Holds placeholder image views shown in place of the main image. Hiding it makes it
     * INVISIBLE, so it still keeps its layout space.
     */
    private LinearLayout imageMainPlaceholderContainer;

    /**
     * Spinner adapter for tax rate choices that shows each Choice label. It is static and keeps an
     * explicit fragment reference, which it needs to reach the presenter and a context.
     */
    private static class TaxRateAdapter extends ArrayAdapter<Choice> {

        private Choice[] rates;
        private ProductEditFragment fragment;

        /**
         * Calls fragment.getContext(), so the fragment must be attached when setTaxRates builds
         * this adapter.
         */
        private TaxRateAdapter(ProductEditFragment fragment, Choice[] options) {
            super(fragment.getContext(), android.R.layout.simple_spinner_dropdown_item, options);
            rates = options;
            this.fragment = fragment;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            bindView(position, view);
            return view;
        }

        @Override
        public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View view = super.getDropDownView(position, convertView, parent);
            bindView(position, view);
            // In the drop-down list, highlights the row whose position matches the presenter's
            // getTaxRuleGroupIndex.
            if (position == fragment.presenter.getTaxRuleGroupIndex()) {
                view.findViewById(android.R.id.text1).setBackgroundColor(ContextCompat.getColor(fragment.getContext(), R.color.selected_item));
            } else {
                // Resetting the other rows to transparent is needed because convertView rows are
                // reused. Without it, a recycled row could keep the highlight from another
                // position.
                view.findViewById(android.R.id.text1).setBackgroundColor(ContextCompat.getColor(fragment.getContext(), R.color.transparent));
            }
            return view;
        }

        /**
         * Writes the label of rates[position] into the standard text1 view, replacing whatever
         * text the base adapter put there.
         */
        private void bindView(int position, @NonNull View view) {
            Choice option = rates[position];
            TextView text = (TextView) view.findViewById(android.R.id.text1);
            text.setText(option.getLabel());
        }
    }

    /**
     * One watcher instance is shared by all text inputs, which lets the add and remove methods
     * detach it by reference. While it is attached, every character change, including text set
     * through the setters below, calls presenter.onImageListChanged.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            presenter.onImageListChanged();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Attached in setTaxRates and cleared in removeTextWatchers. Each tax spinner selection passes
     * the position to presenter.onLanguageSelected.
     */
    private AdapterView.OnItemSelectedListener taxSelectionListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            presenter.onLanguageSelected(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Installed by addTextWatchers. Each toggle of the enable switch calls
     * presenter.onUploadFinished.
     */
    private CompoundButton.OnCheckedChangeListener enableSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            presenter.onUploadFinished();
        }
    };

    /**
     * Restores the product saved by onSaveInstanceState under "item", then builds the presenter
     * with its loading, compressing, saving and image-deleting collaborators.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // savedInstanceState is null on a first launch, so product stays whatever bindItem
            // set.
            product = (ProductModel) savedInstanceState.getParcelable("item");
        }
        // With a retained instance, onCreate is not run again on configuration changes, so the
        // presenter and product persist while only the views are rebuilt.
        setRetainInstance(true);
        presenter = new ProductEditPresenterImpl(this, new ProductDataLoadingInteractor(), new ImageCompressorImpl(), new ProductDataSavingInteractor(), new ProductImageDeleter());
    }

    /**
     * Inflates the layout, caches every view the view methods use, and wires the buttons. Here
     * attachToRoot is false because the fragment framework attaches the returned view itself.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_product_edit, container, false);
        // emptyView and toolbar are not declared in this class. These lines assign fields
        // inherited from DetailFragment.
        emptyView = (TextView) rootView.findViewById(R.id.empty_view);
        productContainer = rootView.findViewById(R.id.product_container);
        shortDescriptionContainer = rootView.findViewById(R.id.description_short_container);
        mainImageContainer = rootView.findViewById(R.id.image_main_container);
        progressBar = rootView.findViewById(R.id.progress_bar);
        quantityRow = rootView.findViewById(R.id.row_quantity);
        referenceRow = rootView.findViewById(R.id.row_reference);
        isbnRow = rootView.findViewById(R.id.row_isbn);
        modelRow = rootView.findViewById(R.id.row_model);
        eanRow = rootView.findViewById(R.id.row_ean);
        upcRow = rootView.findViewById(R.id.row_upc);
        skuRow = rootView.findViewById(R.id.row_sku);
        janRow = rootView.findViewById(R.id.row_jan);
        mpnRow = rootView.findViewById(R.id.row_mpn);
        locationRow = rootView.findViewById(R.id.row_location);
        taxesRow = rootView.findViewById(R.id.row_taxes);
        mainSectionData = rootView.findViewById(R.id.main_section_data);
        priceSectionData = rootView.findViewById(R.id.price_section_data);
        imagesSectionData = rootView.findViewById(R.id.images_section_data);
        descriptionSectionData = rootView.findViewById(R.id.description_section_data);
        additionalSectionData = rootView.findViewById(R.id.additional_section_data);
        addImageProgressBar = rootView.findViewById(R.id.add_image_progress_bar);
        addMainImageProgressBar = rootView.findViewById(R.id.add_main_image_progress_bar);
        enableProductText = (TextView) rootView.findViewById(R.id.enable_product_text);
        eanTitle = (TextView) rootView.findViewById(R.id.ean_title);
        priceTaxExcludedTitle = (TextView) rootView.findViewById(R.id.price_tax_excluded_title);
        productNameInput = (EditText) rootView.findViewById(R.id.product_name);
        descriptionShortInput = (EditText) rootView.findViewById(R.id.description_short_value);
        descriptionInput = (EditText) rootView.findViewById(R.id.description_value);
        referenceInput = (EditText) rootView.findViewById(R.id.reference);
        quantityInput = (EditText) rootView.findViewById(R.id.quantity);
        isbnInput = (EditText) rootView.findViewById(R.id.isbn);
        modelInput = (EditText) rootView.findViewById(R.id.model);
        eanInput = (EditText) rootView.findViewById(R.id.ean);
        upcInput = (EditText) rootView.findViewById(R.id.upc);
        janInput = (EditText) rootView.findViewById(R.id.jan);
        skuInput = (EditText) rootView.findViewById(R.id.sku);
        mpnInput = (EditText) rootView.findViewById(R.id.mpn);
        locationInput = (EditText) rootView.findViewById(R.id.location);
        priceTaxExcludedInput = (EditText) rootView.findViewById(R.id.price_tax_excluded);
        taxesSpinner = (Spinner) rootView.findViewById(R.id.taxes_spinner);
        imagesList = (LinearLayout) rootView.findViewById(R.id.images_list);
        imageMainList = (LinearLayout) rootView.findViewById(R.id.image_main_list);
        imageMainPlaceholderContainer = (LinearLayout) rootView.findViewById(R.id.image_main_placeholder_container);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        languagesSpinner = (Spinner) rootView.findViewById(R.id.languages_spinner);
        // Each scan button only notifies the presenter. The presenter is expected to call back
        // into the matching requestXxxScan method, which handles permissions.
        rootView.findViewById(R.id.scan_ean).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onEanScanRequested();
            }
        });
        rootView.findViewById(R.id.scan_isbn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onIsbnScanRequested();
            }
        });
        rootView.findViewById(R.id.scan_upc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onUpcScanRequested();
            }
        });
        rootView.findViewById(R.id.scan_jan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onJanScanRequested();
            }
        });
        // Menu for adding a non-main image. Take photo calls presenter.onPermissionResult(false)
        // and choose from library calls onStoragePermissionResult(false). The false marks a
        // non-main image, while bindMainImageMenu passes true.
        rootView.findViewById(R.id.add_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                PopupMenu popup = new PopupMenu(getContext(), v);
                popup.getMenuInflater().inflate(R.menu.menu_add_image, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.take_photo:
                                presenter.onPermissionResult(false);
                                break;
                            case R.id.choose_from_library:
                                presenter.onStoragePermissionResult(false);
                                break;
                        }
                        return true;
                    }
                });
                popup.show();
            }
        });

        // Both calls must come after the lookups above. bindEnableSwitch needs enableProductText,
        // and setupSection reads the section views and rootView.
        bindEnableSwitch();
        bindSections();

        return rootView;
    }

    /**
     * Runs after the host activity is created, and hides the action bar title so the toolbar
     * content stands alone.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onHiddenChanged here only forwards to the superclass, so this runs DetailFragment's
        // handling for a visible fragment.
        onHiddenChanged(false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("");
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    /**
     * Shows the product id in the optional title view, then asks the presenter to load the product
     * data.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // title_id may be absent from this layout, in which case the product null check below is
        // skipped.
        TextView title = (TextView) rootView.findViewById(R.id.title_id);
        if (title != null) {
            if (product == null) {
                // With no product to show, backs out to the previous screen and skips refreshList.
                getActivity().onBackPressed(); // show previous fragment if we cannot show to required product
                return;
            }
            title.setText(String.valueOf(product.getProduct_id()));
        }
        // Reached when the title exists with a product, or when there is no title view at all.
        presenter.refreshList();
    }

    /**
     * Adds nothing to the superclass behaviour. It is also called directly from onActivityCreated.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    /**
     * Builds the options menu and stores the save item, which enableSaveMenu and disableSaveMenu
     * toggle later.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears items that other fragments or the activity added, so only details_menu entries
        // appear.
        menu.clear();
        inflater.inflate(R.menu.details_menu, menu);
        saveMenuItem = menu.findItem(R.id.action_save);
        // Save starts disabled, and only the presenter's enableSaveMenu turns it on.
        saveMenuItem.setEnabled(false);
        saveMenuItem.setVisible(true);
        // The toolbar gets its own listener that mirrors onOptionsItemSelected: save calls
        // presenter.onResume and refresh calls presenter.onPause. Clicks made directly on the
        // toolbar reach the presenter through this listener.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_save:
                        presenter.onResume();
                        return true;
                    case R.id.refresh_list:
                        presenter.onPause();
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * Handles save and refresh the same way as the toolbar listener. Any other item, such as the
     * home button, falls through to a back press and is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                presenter.onResume();
                return true;
            case R.id.refresh_list:
                presenter.onPause();
                return true;
        }
        getActivity().onBackPressed();
        return true;
    }

    /**
     * Notifies the presenter through reloadData after the fragment is destroyed, which with a
     * retained instance happens only at final teardown.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.reloadData();
    }

    /**
     * Routes results by activity request code: 1 and 2 are camera captures (non-main, main), 3 and
     * 4 are gallery picks (non-main, main), and 5 to 8 are barcode scans for EAN, UPC, JAN and
     * ISBN. Scans return their text in the "barcode" extra.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.log("ProductEditFragment.onActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode + ", data is null = " + (data == null));
        // Cancelled or failed results are dropped before any routing.
        if (resultCode != Activity.RESULT_OK) return;
        switch (requestCode) {
            // Camera results carry no data to read here. The output URI was already given to the
            // presenter in launchCamera, so cases 1 and 2 only call onViewCreated or
            // onViewDestroyed.
            case 1:
                presenter.onViewCreated();
                break;
            case 2:
                presenter.onViewDestroyed();
                break;
            // Gallery picks return the chosen content URI in data.getData(). Code 3 goes to
            // prepareCameraOutput and code 4 to onGalleryImagePicked.
            case 3:
                if (data != null) {
                    presenter.prepareCameraOutput(data.getData());
                }
                break;
            case 4:
                if (data != null) {
                    presenter.onGalleryImagePicked(data.getData());
                }
                break;
            // Scan results map by code: 5 (EAN) to onTextChanged, 6 (UPC) to onCodeChanged, 7
            // (JAN) to onPriceChanged, and 8 (ISBN) to onIsbnChanged.
            case 5:
                if (data != null) {
                    presenter.onTextChanged(data.getStringExtra("barcode"));
                }
                break;
            case 6:
                if (data != null) {
                    presenter.onCodeChanged(data.getStringExtra("barcode"));
                }
                break;
            case 7:
                if (data != null) {
                    presenter.onPriceChanged(data.getStringExtra("barcode"));
                }
                break;
            case 8:
                if (data != null) {
                    presenter.onIsbnChanged(data.getStringExtra("barcode"));
                }
                break;
        }
    }

    /**
     * Continues the action behind a permission request once it is granted. Permission codes differ
     * from activity codes: 1 and 2 open the picker (non-main, main), 3 and 4 open the camera
     * (non-main, main), and 5 to 8 start the scanner with the same code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty result array (an interrupted request) or a denied first permission ends
        // handling silently.
        if (grantResults.length < 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) return;
        switch (requestCode) {
            // Picker requests ask only for storage, so the check on grantResults[0] above covers
            // them.
            case 1:
                launchImagePicker(false);
                break;
            case 2:
                launchImagePicker(true);
                break;
            // Camera requests ask for CAMERA then WRITE_EXTERNAL_STORAGE, so index 1 is the
            // storage result and both must be granted before launching.
            case 3:
                if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    launchCamera(false);
                }
                break;
            case 4:
                if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    launchCamera(true);
                }
                break;
            // Scanner requests ask for the camera only, so checking the first result is enough.
            case 5:
                launchBarcodeScanner(5);
                break;
            case 6:
                launchBarcodeScanner(6);
                break;
            case 7:
                launchBarcodeScanner(7);
                break;
            case 8:
                launchBarcodeScanner(8);
                break;
        }
    }

    @Override
    public void hideContent() {
        productContainer.setVisibility(View.GONE);
    }

    @Override
    public void showContent() {
        productContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Checks progressBar for null, so this is safe to call before onCreateView has run.
     */
    @Override
    public void hideProgressBar() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void showProgressBar() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideAddMainImageProgress() {
        addMainImageProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void showAddMainImageProgress() {
        addMainImageProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideAddImageProgress() {
        addImageProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void showAddImageProgress() {
        addImageProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideMainImageList() {
        imageMainList.setVisibility(View.GONE);
    }

    @Override
    public void showMainImageList() {
        imageMainList.setVisibility(View.VISIBLE);
    }

    /**
     * Uses INVISIBLE instead of GONE, so the placeholder area keeps its size while hidden.
     */
    @Override
    public void hideMainImagePlaceholder() {
        imageMainPlaceholderContainer.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showMainImagePlaceholder() {
        imageMainPlaceholderContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the language spinner. setLanguages makes it visible again.
     */
    @Override
    public void hideLanguages() {
        languagesSpinner.setVisibility(View.GONE);
    }

    /**
     * The show...Row methods only make a row visible, and nothing in this class hides rows again.
     * The matching is...Visible methods read that state back.
     */
    @Override
    public void showShortDescriptionRow() {
        shortDescriptionContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void showReferenceRow() {
        referenceRow.setVisibility(View.VISIBLE);
    }

    @Override
    public void showIsbnRow() {
        isbnRow.setVisibility(View.VISIBLE);
    }

    @Override
    public void showModelRow() {
        modelRow.setVisibility(View.VISIBLE);
    }

    @Override
    public void showUpcRow() {
        upcRow.setVisibility(View.VISIBLE);
    }

    @Override
    public void showEanRow() {
        eanRow.setVisibility(View.VISIBLE);
    }

    @Override
    public void showSkuRow() {
        skuRow.setVisibility(View.VISIBLE);
    }

    @Override
    public void showJanRow() {
        janRow.setVisibility(View.VISIBLE);
    }

    @Override
    public void showMpnRow() {
        mpnRow.setVisibility(View.VISIBLE);
    }

    @Override
    public void showLocationRow() {
        locationRow.setVisibility(View.VISIBLE);
    }

    @Override
    public void showQuantityRow() {
        quantityRow.setVisibility(View.VISIBLE);
    }

    @Override
    public void showTaxesRow() {
        taxesRow.setVisibility(View.VISIBLE);
    }

    /**
     * saveMenuItem is assigned in onCreateOptionsMenu, so both save toggles need the menu to exist
     * first.
     */
    @Override
    public void enableSaveMenu() {
        saveMenuItem.setEnabled(true);
    }

    @Override
    public void disableSaveMenu() {
        saveMenuItem.setEnabled(false);
    }

    @Override
    public void removeImageViews() {
        imagesList.removeAllViews();
    }

    @Override
    public void removeMainImageViews() {
        imageMainList.removeAllViews();
    }

    @Override
    public void removePlaceholderViews() {
        imageMainPlaceholderContainer.removeAllViews();
    }

    /**
     * If addTextWatchers has run, a change in checked state here also reaches enableSwitchListener
     * and the presenter.
     */
    @Override
    public void setProductEnabled(boolean state) {
        enableProductSwitch.setChecked(state);
    }

    /**
     * Takes a string resource id rather than text.
     */
    @Override
    public void setEnableText(int got) {
        enableProductText.setText(got);
    }

    @Override
    public void setPriceTaxExcludedTitle(String text) {
        priceTaxExcludedTitle.setText(text);
    }

    @Override
    public void setEanTitle(int got) {
        eanTitle.setText(got);
    }

    /**
     * Casts to ProductModel, so any other type passed in raises a ClassCastException.
     */
    @Override
    public void bindItem(Object item) {
        product = (ProductModel) item;
    }

    /**
     * setEan, setUpc, setIsbn and setJan fill inputs from scan results. While the shared watcher
     * is attached, each also triggers it.
     */
    @Override
    public void setEan(@NonNull String barcode) {
        eanInput.setText(barcode);
    }

    @Override
    public void setUpc(@NonNull String barcode) {
        upcInput.setText(barcode);
    }

    @Override
    public void setIsbn(@NonNull String isbn) {
        isbnInput.setText(isbn);
    }

    @Override
    public void setJan(@NonNull String price) {
        janInput.setText(price);
    }

    /**
     * Lets the presenter reach the host activity. It returns null when the fragment is detached.
     */
    @Override
    public Activity getActivityHost() {
        return getActivity();
    }

    /**
     * Returns the window token through the name input. Any attached view gives the same window's
     * token, and it is null before attachment.
     */
    @Override
    public IBinder getWindowToken() {
        return productNameInput.getWindowToken();
    }

    /**
     * Requires a bound or restored product, otherwise this throws.
     */
    @Override
    public long getProductId() {
        return product.getProduct_id();
    }

    /**
     * Attaches the shared watcher to the secondary inputs and installs enableSwitchListener. That
     * listener replaces the yes/no label listener from bindEnableSwitch, so from then on the label
     * changes only through setEnableText.
     */
    @Override
    public void addTextWatchers() {
        referenceInput.addTextChangedListener(textWatcher);
        quantityInput.addTextChangedListener(textWatcher);
        priceTaxExcludedInput.addTextChangedListener(textWatcher);
        isbnInput.addTextChangedListener(textWatcher);
        eanInput.addTextChangedListener(textWatcher);
        upcInput.addTextChangedListener(textWatcher);
        modelInput.addTextChangedListener(textWatcher);
        skuInput.addTextChangedListener(textWatcher);
        janInput.addTextChangedListener(textWatcher);
        mpnInput.addTextChangedListener(textWatcher);
        locationInput.addTextChangedListener(textWatcher);
        enableProductSwitch.setOnCheckedChangeListener(enableSwitchListener);
    }

    /**
     * Covers the name and description inputs apart from the other fields, so the presenter can
     * attach or detach them separately.
     */
    @Override
    public void addMainTextWatchers() {
        productNameInput.addTextChangedListener(textWatcher);
        descriptionShortInput.addTextChangedListener(textWatcher);
        descriptionInput.addTextChangedListener(textWatcher);
    }

    @Override
    public void notifyLanguageChanged() {
        languageAdapter.notifyDataSetChanged();
    }

    /**
     * Reverses addTextWatchers. It also clears the switch and tax spinner listeners, so setting
     * values afterwards does not reach the presenter. setTaxRates reattaches the tax listener.
     */
    @Override
    public void removeTextWatchers() {
        referenceInput.removeTextChangedListener(textWatcher);
        quantityInput.removeTextChangedListener(textWatcher);
        priceTaxExcludedInput.removeTextChangedListener(textWatcher);
        isbnInput.removeTextChangedListener(textWatcher);
        eanInput.removeTextChangedListener(textWatcher);
        upcInput.removeTextChangedListener(textWatcher);
        modelInput.removeTextChangedListener(textWatcher);
        skuInput.removeTextChangedListener(textWatcher);
        janInput.removeTextChangedListener(textWatcher);
        mpnInput.removeTextChangedListener(textWatcher);
        locationInput.removeTextChangedListener(textWatcher);
        enableProductSwitch.setOnCheckedChangeListener(null);
        taxesSpinner.setOnItemSelectedListener(null);
    }

    @Override
    public void removeMainTextWatchers() {
        productNameInput.removeTextChangedListener(textWatcher);
        descriptionShortInput.removeTextChangedListener(textWatcher);
        descriptionInput.removeTextChangedListener(textWatcher);
    }

    /**
     * Anchors the popup to the clicked image. Delete passes the clicked view to
     * presenter.deleteImage, and any other menu item is consumed with no action.
     */
    @Override
    public void bindImageMenu(final ImageView imageView) {
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                PopupMenu popup = new PopupMenu(getContext(), imageView);
                popup.getMenuInflater().inflate(R.menu.menu_edit_image, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.delete:
                                presenter.deleteImage(v);
                                break;
                        }
                        return true;
                    }
                });
                popup.show();
            }
        });
    }

    /**
     * Searches only imagesList by tag, so main-image views are not found here. An unknown tag does
     * nothing.
     */
    @Override
    public void clearImageClickListener(Object tag) {
        View image = imagesList.findViewWithTag(tag);
        if (image != null) {
            image.setOnClickListener(null);
        }
    }

    /**
     * Reuses the add-image menu for the main image and shows its delete entry only when canDelete
     * is true. Photo and library pass true to mark the main image, and delete calls
     * presenter.onImageClicked.
     */
    @Override
    public void bindMainImageMenu(final ImageView imageView, final boolean canDelete) {
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                PopupMenu popup = new PopupMenu(getContext(), imageView);
                popup.getMenuInflater().inflate(R.menu.menu_add_image, popup.getMenu());
                MenuItem item = popup.getMenu().findItem(R.id.delete);
                item.setVisible(canDelete);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.take_photo:
                                presenter.onPermissionResult(true);
                                break;
                            case R.id.choose_from_library:
                                presenter.onStoragePermissionResult(true);
                                break;
                            case R.id.delete:
                                presenter.onImageClicked(v);
                                break;
                        }
                        return true;
                    }
                });
                popup.show();
            }
        });
    }

    /**
     * Asks the user to confirm adding an image the dialog reports as larger than the server
     * allows. Continue adds it through the presenter, and the negative button drops it. The dialog
     * cannot be cancelled, so one of the two buttons must be pressed.
     */
    @Override
    public void showLargeImageDialog(final Uri data, final boolean isMainImage) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.processing_image)
                .setMessage(R.string.image_larger_allowed_on_server)
                .setPositiveButton(R.string.continue_str, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        presenter.addImageFromUri(data, isMainImage);
                    }
                })
                .setNegativeButton(R.string.negative_button, null)
                .setCancelable(false)
                .show();
    }

    /**
     * Confirming save calls presenter.onDestroy. The negative button just closes the dialog.
     */
    @Override
    public void showSaveConfirmation() {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.product_saving_confirmation_title)
                .setMessage(R.string.product_saving_confirmation_message)
                .setPositiveButton(R.string.btn_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        presenter.onDestroy();
                    }
                })
                .setNegativeButton(R.string.negative_button, null)
                .show();
    }

    /**
     * Chooses the rationale text from which permissions are missing, checked in order: both,
     * camera only, storage only. For example, with the camera granted and storage denied, only the
     * third branch matches and sets the storage title and message.
     */
    @Override
    public void requestCaptureImage(boolean isMainImage) {
        int noPermissionsTitle = 0;
        int noPermissionsMessage = 0;
        if (ContextCompat.checkSelfPermission(getActivity().getApplication()
                , Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity().getApplication()
                , Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            noPermissionsTitle = R.string.permission_camera_and_storage_title;
            noPermissionsMessage = R.string.permission_camera_and_storage_message;
        } else if (ContextCompat.checkSelfPermission(getActivity().getApplication()
                , Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            noPermissionsTitle = R.string.permission_camera_allow_on_qr_code_title;
            noPermissionsMessage = R.string.permission_camera_allow_on_capture_image_message;
        } else if (ContextCompat.checkSelfPermission(getActivity().getApplication()
                , Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            noPermissionsTitle = R.string.permission_write_external_storage_title;
            noPermissionsMessage = R.string.permission_write_external_storage_on_image_message;
        }

        // A title of 0 means both checks passed, so the camera launches at once.
        if (noPermissionsTitle == 0) { // No permissions request is required
            launchCamera(isMainImage);
            return;
        }

        // Both permissions are requested even if one is already granted, so
        // onRequestPermissionsResult can read them at fixed indexes 0 and 1. Code 4 marks the main
        // image and 3 any other.
        String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        int permissionRequestCode = isMainImage ? 4 : 3;

        // Requests directly unless the system suggests a rationale for either permission, in which
        // case the dialog explains first and requests on agree.
        if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
                && !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            requestPermissions(permissions, permissionRequestCode);
        } else {
            showPermissionRationale(permissions, permissionRequestCode, noPermissionsTitle, noPermissionsMessage);
        }
    }

    /**
     * Opens the picker when storage is already granted, otherwise requests storage with code 2 for
     * the main image or 1 for others. A rationale dialog is shown first when the system suggests
     * one.
     */
    @Override
    public void requestPickImage(boolean isMainImage) {
        if (ContextCompat.checkSelfPermission(getActivity().getApplication()
                , Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            final int permissionRequestCode = isMainImage ? 2 : 1;
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showStorageRationale(permissionRequestCode);
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }

        } else {
            launchImagePicker(isMainImage);
        }
    }

    /**
     * The four requestXxxScan methods share one flow and differ only in code: EAN 5, UPC 6, JAN 7,
     * ISBN 8. Each code passes unchanged through the permission request and the scanner launch to
     * onActivityResult.
     */
    @Override
    public void requestEanScan() {
        if (ContextCompat.checkSelfPermission(getActivity().getApplication()
                , Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                showCameraRationale(5);
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 5);
            }

        } else {
            launchBarcodeScanner(5);
        }
    }

    @Override
    public void requestJanScan() {
        if (ContextCompat.checkSelfPermission(getActivity().getApplication()
                , Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                showCameraRationale(7);
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 7);
            }

        } else {
            launchBarcodeScanner(7);
        }
    }

    @Override
    public void requestUpcScan() {
        if (ContextCompat.checkSelfPermission(getActivity().getApplication()
                , Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                showCameraRationale(6);
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 6);
            }

        } else {
            launchBarcodeScanner(6);
        }
    }

    @Override
    public void requestIsbnScan() {
        if (ContextCompat.checkSelfPermission(getActivity().getApplication()
                , Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                showCameraRationale(8);
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 8);
            }

        } else {
            launchBarcodeScanner(8);
        }
    }

    /**
     * Appends to the end of the container. Clearing before refilling is done by the matching
     * remove methods.
     */
    @Override
    public void addMainImageView(ImageView view) {
        imageMainList.addView(view);
    }

    @Override
    public void addImageView(ImageView view) {
        imagesList.addView(view);
    }

    @Override
    public void addPlaceholderView(ImageView view) {
        imageMainPlaceholderContainer.addView(view);
    }

    /**
     * Reads the switch's current state rather than the product's stored value.
     */
    @Override
    public boolean isProductEnabled() {
        return enableProductSwitch.isChecked();
    }

    /**
     * The is...Visible methods report rows shown by the show methods, so the presenter can tell
     * which fields are in use.
     */
    @Override
    public boolean isTaxesRowVisible() {
        return taxesRow.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean isEanRowVisible() {
        return eanRow.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean isModelRowVisible() {
        return modelRow.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean isUpcRowVisible() {
        return upcRow.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean isReferenceRowVisible() {
        return referenceRow.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean isIsbnRowVisible() {
        return isbnRow.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean isQuantityRowVisible() {
        return quantityRow.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean isSkuRowVisible() {
        return skuRow.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean isJanRowVisible() {
        return janRow.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean isMpnRowVisible() {
        return mpnRow.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean isLocationRowVisible() {
        return locationRow.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean isShortDescriptionVisible() {
        return shortDescriptionContainer.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean isMainImageVisible() {
        return mainImageContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * The getters return raw input text, which may be an empty string. Any parsing or validation
     * is left to the caller.
     */
    @Override
    public String getProductName() {
        return productNameInput.getText().toString();
    }

    @Override
    public String getDescription() {
        return descriptionInput.getText().toString();
    }

    @Override
    public String getDescriptionShort() {
        return descriptionShortInput.getText().toString();
    }

    @Override
    public String getPriceTaxExcluded() {
        return priceTaxExcludedInput.getText().toString();
    }

    @Override
    public String getEan() {
        return eanInput.getText().toString();
    }

    @Override
    public String getModel() {
        return modelInput.getText().toString();
    }

    @Override
    public String getUpc() {
        return upcInput.getText().toString();
    }

    @Override
    public String getReference() {
        return referenceInput.getText().toString();
    }

    @Override
    public String getIsbn() {
        return isbnInput.getText().toString();
    }

    @Override
    public String getQuantity() {
        return quantityInput.getText().toString();
    }

    @Override
    public String getSku() {
        return skuInput.getText().toString();
    }

    @Override
    public String getJan() {
        return janInput.getText().toString();
    }

    @Override
    public String getMpn() {
        return mpnInput.getText().toString();
    }

    @Override
    public String getLocation() {
        return locationInput.getText().toString();
    }

    /**
     * Casts the spinner item, so the spinner must hold the Choice adapter set in setTaxRates. The
     * language getter relies on the Option adapter in the same way.
     */
    @Override
    public Choice getTaxRateAt(int position) {
        return (Choice) taxesSpinner.getItemAtPosition(position);
    }

    @Override
    public Option getLanguageAt(int position) {
        return (Option) languagesSpinner.getItemAtPosition(position);
    }

    /**
     * Unlike the other setters, this one skips the call when the view has not been created yet.
     */
    @Override
    public void setProductName(String value) {
        if (productNameInput != null) {
            productNameInput.setText(value);
        }
    }

    @Override
    public void setDescription(String value) {
        descriptionInput.setText(value);
    }

    @Override
    public void setDescriptionShort(String value) {
        descriptionShortInput.setText(value);
    }

    @Override
    public void setPriceTaxExcludedValue(String value) {
        priceTaxExcludedInput.setText(value);
    }

    @Override
    public void setReference(String value) {
        referenceInput.setText(value);
    }

    @Override
    public void setModelValue(String value) {
        modelInput.setText(value);
    }

    @Override
    public void setSku(String value) {
        skuInput.setText(value);
    }

    @Override
    public void setMpn(String value) {
        mpnInput.setText(value);
    }

    @Override
    public void setLocation(String value) {
        locationInput.setText(value);
    }

    @Override
    public void setQuantity(String value) {
        quantityInput.setText(value);
    }

    /**
     * Builds a new adapter each call and selects savedPosition before attaching the listener.
     */
    @Override
    public void setTaxRates(Choice[] taxes, int savedPosition) {
        TaxRateAdapter adapter = new TaxRateAdapter(this, taxes);
        taxesSpinner.setAdapter(adapter);
        // savedPosition must lie within taxes. The spinner ignores an out-of-range position and
        // keeps its previous selection.
        taxesSpinner.setSelection(savedPosition);
        taxesSpinner.setOnItemSelectedListener(taxSelectionListener);
    }

    /**
     * Shows the language spinner and fills it. The second setVisibility call makes it visible
     * whatever the number of options.
     */
    @Override
    public void setLanguages(Object[] languageOptions) {
        if (languageOptions.length > 1) {
            languagesSpinner.setVisibility(View.VISIBLE);
        }
        languagesSpinner.setVisibility(View.VISIBLE);

        // Copies into an Option[]. Arrays.copyOf throws ArrayStoreException if any element is not
        // an Option.
        languageAdapter = new LanguageAdapter(activity, Arrays.copyOf(languageOptions, languageOptions.length, Option[].class));
        languagesSpinner.setAdapter(languageAdapter);
        languagesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Passes both the index and the selected Option to the presenter.
                presenter.setSelectedOption(i, (Option) adapterView.getItemAtPosition(i));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Default switch listener that keeps the yes/no label in step with the switch until
     * addTextWatchers replaces it.
     */
    private void bindEnableSwitch() {
        enableProductSwitch = (SwitchCompat) rootView.findViewById(R.id.enable_product);
        enableProductSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                enableProductText.setText(isChecked ? R.string.str_yes : R.string.str_no);
            }
        });
    }

    /**
     * Section keys double as preference key prefixes, so renaming one loses the state already
     * saved for it.
     */
    private void bindSections() {
        setupSection("product_edit_section_main");
        setupSection("product_edit_section_price");
        setupSection("product_edit_section_images");
        setupSection("product_edit_section_description");
        setupSection("product_edit_section_additional");
    }

    /**
     * Finds the body, toggle icon and title for a section, restores the saved expanded state, then
     * wires the title click. An unknown key leaves view null, and the method exits after the
     * restore call.
     */
    private void setupSection(String sectionKey) {
        View view;
        int iconRes = 0;
        int titleRes = 0;
        switch (sectionKey) {
            case "product_edit_section_main":
                view = mainSectionData;
                iconRes = R.id.section_main_expand_collapse_icon;
                titleRes = R.id.main_section_title;
                break;
            case "product_edit_section_price":
                view = priceSectionData;
                iconRes = R.id.section_price_expand_collapse_icon;
                titleRes = R.id.price_section_title;
                break;
            case "product_edit_section_images":
                view = imagesSectionData;
                iconRes = R.id.section_image_expand_collapse_icon;
                titleRes = R.id.images_section_title;
                break;
            case "product_edit_section_description":
                view = descriptionSectionData;
                iconRes = R.id.section_description_expand_collapse_icon;
                titleRes = R.id.description_section_title;
                break;
            case "product_edit_section_additional":
                view = additionalSectionData;
                iconRes = R.id.section_additional_expand_collapse_icon;
                titleRes = R.id.additional_section_title;
                break;
            default:
                view = null;
        }
        // Runs before the icon is chosen, so the icon matches the restored visibility rather than
        // the layout default.
        restoreSectionState(sectionKey, view);

        ImageView toggle = (ImageView) rootView.findViewById(iconRes);
        // Without an icon view or body, no toggle is wired and the section keeps its current
        // state.
        if (toggle == null || view == null) {
            return;
        }
        // Collapse icon when the section is expanded, expand icon when it is hidden.
        toggle.setImageResource(view.getVisibility() == View.VISIBLE
                ? R.drawable.ic_collapse_grey600
                : R.drawable.ic_expand_grey600);

        bindSectionToggle(rootView.findViewById(titleRes), view, toggle, sectionKey);
    }

    /**
     * Each title click flips the body between VISIBLE and GONE, swaps the icon and saves the new
     * state under key plus "_" plus connection id. For example, the price section on connection id
     * 7 uses "product_edit_section_price_7".
     */
    private void bindSectionToggle(View title, final View data, final ImageView toggle, final String sectionKey) {
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceController preferences = PreferenceController.getInstance();
                if (data.getVisibility() == View.VISIBLE) {
                    data.setVisibility(View.GONE);
                    toggle.setImageResource(R.drawable.ic_expand_grey600);
                    preferences.putBoolean(sectionKey + "_" + MainApp.getInstance().getCurrentConnection().getId(), false);
                } else {
                    data.setVisibility(View.VISIBLE);
                    toggle.setImageResource(R.drawable.ic_collapse_grey600);
                    preferences.putBoolean(sectionKey + "_" + MainApp.getInstance().getCurrentConnection().getId(), true);
                }
            }
        });
    }

    /**
     * Applies the saved state only if a preference exists for this key. Otherwise the visibility
     * from the layout stays.
     */
    private void restoreSectionState(String sectionKey, View data) {
        // With no current connection there is no id to build the key from, so nothing is restored.
        if (data == null || MainApp.getInstance().getCurrentConnection() == null) return;
        PreferenceController preferenceController = PreferenceController.getInstance();
        // Appends the connection id in the same format bindSectionToggle writes, so each
        // connection keeps its own section layout.
        sectionKey += "_" + MainApp.getInstance().getCurrentConnection().getId();
        if (preferenceController.contains(sectionKey)) {
            data.setVisibility(preferenceController.getBoolean(sectionKey) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Creates the output URI, gives it to the presenter, then starts the camera with code 2 for
     * the main image or 1 for others. The presenter must get the URI now because the camera result
     * itself carries no data.
     */
    private void launchCamera(boolean isMainImage) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri imageUri = createImageUri();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // Called before the camera starts, so the presenter already holds the URI when
        // onActivityResult case 1 or 2 arrives.
        presenter.onImageCaptured(imageUri);
        if (isMainImage) {
            startActivityForResult(intent, 2);
        } else {
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Inserts an empty MediaStore image entry titled with the current local time in
     * yyyyMMdd_HHmmss form plus ".jpg". The returned content URI is where the camera writes.
     */
    private Uri createImageUri() {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = timeStamp + ".jpg";
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, imageFileName);

        return getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * ACTION_GET_CONTENT limited to image types, wrapped in a chooser. The result code is 4 for
     * the main image and 3 for others.
     */
    private void launchImagePicker(boolean isMainImage) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        if (isMainImage) {
            startActivityForResult(Intent.createChooser(intent, getString(R.string.select_image)), 4);
        } else {
            startActivityForResult(Intent.createChooser(intent, getString(R.string.select_image)), 3);
        }
    }

    /**
     * Explains the missing permissions and requests them only on agree. Disagree just closes the
     * dialog, so no result callback arrives.
     */
    private void showPermissionRationale(
            final String[] permissions, final int requestCode, int noPermissionsTitle, int noPermissionsMessage) {

        new AlertDialog.Builder(getActivity())
                .setTitle(noPermissionsTitle)
                .setMessage(noPermissionsMessage)
                .setPositiveButton(R.string.button_agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(permissions, requestCode);
                    }
                })
                .setNegativeButton(R.string.button_disagree, null)
                .show();
    }

    /**
     * Barcode variant of the rationale. It requests only the camera permission, using the scan's
     * request code.
     */
    private void showCameraRationale(final int requestCode) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.permission_camera_allow_on_qr_code_title)
                .setMessage(R.string.permission_camera_allow_on_barcode_message)
                .setPositiveButton(R.string.button_agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, requestCode);
                    }
                })
                .setNegativeButton(R.string.button_disagree, null)
                .show();
    }

    /**
     * Picker variant of the rationale. It requests only storage, with code 1 or 2 from
     * requestPickImage.
     */
    private void showStorageRationale(final int requestCode) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.permission_write_external_storage_title)
                .setMessage(R.string.permission_write_external_storage_on_image_message)
                .setPositiveButton(R.string.button_agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                    }
                })
                .setNegativeButton(R.string.button_disagree, null)
                .show();
    }

    /**
     * Starts the scanner activity for a result. The request code identifies which barcode field
     * the result belongs to.
     */
    private void launchBarcodeScanner(int requestCode) {
        Intent intent = new Intent(getContext().getApplicationContext(), SimpleBarcodeScannerActivity.class);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Saves the product under the same "item" key that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("item", product);
    }

    /**
     * Language spinner adapter. It is an inner class, so it reaches the presenter and the
     * inherited activity field directly.
     */
    private class LanguageAdapter extends ArrayAdapter<Option> {

        private Option[] languages;

        private LanguageAdapter(@NonNull Context context, Option[] options) {
            super(context, android.R.layout.simple_spinner_dropdown_item, options);
            languages = options;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            bindView(position, view);
            return view;
        }

        @Override
        public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View view = super.getDropDownView(position, convertView, parent);
            bindView(position, view);
            // Highlights the drop-down row at the presenter's getLanguageIndex.
            if (position == presenter.getLanguageIndex()) {
                view.findViewById(android.R.id.text1).setBackgroundColor(ContextCompat.getColor(activity, R.color.selected_item));
            }
            return view;
        }

        /**
         * Sets each row's text to the option label.
         */
        private void bindView(int position, @NonNull View view) {
            Option option = languages[position];
            TextView text = (TextView) view.findViewById(android.R.id.text1);
            text.setText(option.getLabel());
            // White text is applied only when the app is not in two-pane mode. Otherwise the layout's
            // default color stays.
            if (!MainApp.getInstance().isTwoPane()) {
                text.setTextColor(ContextCompat.getColor(activity, R.color.white));
            }
        }
    }

    /**
     * Both completion callbacks are deliberately empty.
     */
    @Override
    public void onRefreshComplete() {
        // do nothing
    }

    @Override
    public void onSaveComplete() {
        // do nothing
    }
}
