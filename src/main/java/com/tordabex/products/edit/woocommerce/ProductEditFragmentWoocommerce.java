/*
 * Binds a product edit screen's widgets to a presenter and acts as its passive view. The presenter
 * is built in initViews and kept in the inherited presenter2; it pushes values and visibility
 * through the set, show and hide methods and reads the form back through the getters and
 * is-methods. User edits flow the other way, through listeners that cast presenter2 to
 * EditDataSource and forward each change, with spinners sending their raw position. Downloadable
 * files appear as table rows built at runtime and found again by a local-id tag, and file picking
 * runs a permission check, a chooser and onActivityResult, all under request code 9.
 */
package com.tordabex.products.edit.woocommerce;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.products.edit.ImageCompressorImpl;
import com.tordabex.products.edit.ProductDataLoadingInteractor;
import com.tordabex.products.edit.ProductDataSavingInteractor;
import com.tordabex.products.edit.ProductEditFragment2;
import com.tordabex.products.edit.ProductImageDeleter;
import com.tordabex.products.edit.adapter.GroupListAdapter;
import com.tordabex.products.edit.adapter.ItemListAdapter;
import com.tordabex.products.edit.adapter.OptionListAdapter;
import com.tordabex.products.edit.adapter.SizeListAdapter;
import com.tordabex.util.DateUtils;
import com.tordabex.util.DebugLog;
import com.tordabex.widgets.ClearableEditText;

import java.util.Calendar;
import java.util.Date;

/**
 * Implements OnDateSetListener so both sale date fields can hand this fragment to
 * DatePickerDialog, and ProductEditView so the presenter can drive it. Every view field stays null
 * until onCreateView has run, so none of the set, get, show or hide methods may be called before
 * then.
 */
public class ProductEditFragmentWoocommerce extends ProductEditFragment2 implements DatePickerDialog.OnDateSetListener, ProductEditView {

    /**
     * Gets its adapter and listener only in setProductTypeSelection, unlike the other spinners,
     * whose listeners are attached in onSaveClicked.
     */
    private Spinner productTypeSpinner;
    private CheckBox virtualCheckBox;
    private CheckBox downloadableCheckBox;
    // Files
    private View downloadableFilesSection;
    /**
     * Collapsible content of the files section that toggleSection opens and closes, while
     * showDownloadFields and hideDownloadFields act on the enclosing downloadableFilesSection.
     */
    private View downloadableFilesSectionData;
    /**
     * The whole section that hidePriceFields removes, as opposed to generalSectionData, which only
     * the title toggle collapses.
     */
    private View generalSection;
    private View publishSectionData;
    private View generalSectionData;
    private View inventorySectionData;
    private View imageSectionData;
    private View descriptionSectionData;
    private View advancedSectionData;
    /**
     * Whole rows are shown and hidden as a unit, so a label never stays on screen without its
     * value.
     */
    private View productUrlRow;
    private View buttonTextRow;
    private View stockStatusRow;
    private View manageStockRow;
    private View allowBackordersRow;
    private View soldIndividuallyRow;
    private View purchaseNoteRow;
    private View stockQuantityRow;
    private Spinner statusSpinner;
    private EditText productUrlValue;
    private EditText buttonTextValue;
    private EditText regularPriceValue;
    private EditText salePriceValue;
    /**
     * Not found in onCreateView's lookup list; setupSalePriceDateFrom assigns it, and
     * setupSalePriceDateTo assigns the field below, so anything using them must run after those
     * setup calls.
     */
    private EditText salePriceDateFrom;
    private EditText salePriceDateTo;
    private EditText skuValue;
    private CheckBox manageStockValue;
    private EditText stockQuantityValue;
    private Spinner allowBackordersSpinner;
    private Spinner stockStatusSpinner;
    private CheckBox soldIndividuallyValue;
    // Description
    private EditText descriptionValue;
    private EditText shortDescriptionValue;
    private EditText purchaseNoteValue;
    private EditText menuOrderValue;
    // Downloadable Files
    private EditText downloadLimitValue;
    private EditText downloadExpiryValue;
    private CheckBox enableReviewsValue;
    /**
     * Holds the file rows built by addDownloadableFile, each tagged with its local id; refreshView
     * keeps the child at index 0 and drops the rest.
     */
    private TableLayout downloadableFilesContainer;

    /////// listeners

    private CompoundButton.OnCheckedChangeListener downloadableListener = new CompoundButton.OnCheckedChangeListener() {
        // Fires for user taps and also for setChecked calls such as setDownloadableFlag while
        // attached, but only when the state actually changes, so a value pushed by the presenter
        // can echo back through setDownloadable.
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            ((EditDataSource) presenter2).setDownloadable(isChecked);
        }
    };

    /**
     * This listener changes no rows itself; any change to which stock rows show has to come back
     * through the show and hide methods.
     */
    private CompoundButton.OnCheckedChangeListener manageStockListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            ((EditDataSource) presenter2).setManageStock(isChecked);
        }
    };

    private CompoundButton.OnCheckedChangeListener soldIndividuallyListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            ((EditDataSource) presenter2).setSoldIndividually(isChecked);
        }
    };

    /**
     * The reviews checkbox maps to the presenter's comments-open flag, the same flag pushed by
     * setCommentsOpenFlag and read by isCommentsOpen.
     */
    private CompoundButton.OnCheckedChangeListener enableReviewsListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            ((EditDataSource) presenter2).setCommentsOpen(isChecked);
        }
    };

    /**
     * Spinner listeners pass the adapter position rather than a value, so the item order in the
     * adapter built from the presenter must match what setBackorderStatus expects, with 0 for the
     * first item.
     */
    private AdapterView.OnItemSelectedListener allowBackordersListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            ((EditDataSource) presenter2).setBackorderStatus(position);
        }

        // Losing the selection leaves the presenter's last value as it was.
        public void onNothingSelected(AdapterView<?> adapterView) {}
    };

    /**
     * Sends the status position, which lines up with the items of the ItemListAdapter that
     * setStatusSelection installs.
     */
    private AdapterView.OnItemSelectedListener statusListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            ((EditDataSource) presenter2).setStatus(position);
        }

        public void onNothingSelected(AdapterView<?> adapterView) {}
    };

    /**
     * Sends the stock status position, matching the GroupListAdapter order set in
     * setStockStatusSelection.
     */
    private AdapterView.OnItemSelectedListener stockStatusListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            ((EditDataSource) presenter2).setStockStatus(position);
        }

        public void onNothingSelected(AdapterView<?> adapterView) {}
    };

    /**
     * Lets the superclass inflate first, since every lookup below reads the inherited rootView;
     * the returned view v is passed through unchanged. The three setup calls come after the
     * lookups, and the sale date fields are found inside them rather than here.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        productTypeSpinner = (Spinner) rootView.findViewById(R.id.productType);

        virtualCheckBox = (CheckBox) rootView.findViewById(R.id.virtual);
        downloadableCheckBox = (CheckBox) rootView.findViewById(R.id.downloadable);
        // Files
        downloadableFilesSection = rootView.findViewById(R.id.downloadableFilesSection);
        downloadableFilesSectionData = rootView.findViewById(R.id.downloadableFilesSectionData);
        generalSection = rootView.findViewById(R.id.generalSection);
        publishSectionData = rootView.findViewById(R.id.publishSectionData);
        generalSectionData = rootView.findViewById(R.id.generalSectionData);
        inventorySectionData = rootView.findViewById(R.id.inventorySectionData);
        imageSectionData = rootView.findViewById(R.id.imageSectionData);
        descriptionSectionData = rootView.findViewById(R.id.descriptionSectionData);
        advancedSectionData = rootView.findViewById(R.id.advancedSectionData);
        productUrlRow = rootView.findViewById(R.id.productUrlRow);
        buttonTextRow = rootView.findViewById(R.id.buttonTextRow);
        stockStatusRow = rootView.findViewById(R.id.stockStatusRow);
        manageStockRow = rootView.findViewById(R.id.manageStockRow);
        allowBackordersRow = rootView.findViewById(R.id.allowBackordersRow);
        soldIndividuallyRow = rootView.findViewById(R.id.soldIndividuallyRow);
        purchaseNoteRow = rootView.findViewById(R.id.purchaseNoteRow);
        stockQuantityRow = rootView.findViewById(R.id.stockQuantityRow);
        statusSpinner = (Spinner) rootView.findViewById(R.id.statusValue);
        productUrlValue = (EditText) rootView.findViewById(R.id.productUrlValue);
        buttonTextValue = (EditText) rootView.findViewById(R.id.buttonTextValue);
        regularPriceValue = (EditText) rootView.findViewById(R.id.regularPriceValue);
        salePriceValue = (EditText) rootView.findViewById(R.id.salePriceValue);
        skuValue = (EditText) rootView.findViewById(R.id.skuValue);
        manageStockValue = (CheckBox) rootView.findViewById(R.id.manageStockValue);
        stockQuantityValue = (EditText) rootView.findViewById(R.id.stockQuantityValue);
        allowBackordersSpinner = (Spinner) rootView.findViewById(R.id.allowBackordersSpinner);
        stockStatusSpinner = (Spinner) rootView.findViewById(R.id.stockStatusSpinner);
        soldIndividuallyValue = (CheckBox) rootView.findViewById(R.id.soldIndividuallyValue);
        descriptionValue = (EditText) rootView.findViewById(R.id.description);
        shortDescriptionValue = (EditText) rootView.findViewById(R.id.shortDescription);
        purchaseNoteValue = (EditText) rootView.findViewById(R.id.purchaseNoteValue);
        menuOrderValue = (EditText) rootView.findViewById(R.id.menuOrderValue);
        downloadLimitValue = (EditText) rootView.findViewById(R.id.downloadLimitValue);
        downloadExpiryValue = (EditText) rootView.findViewById(R.id.downloadExpiryValue);
        enableReviewsValue = (CheckBox) rootView.findViewById(R.id.enableReviewsValue);
        downloadableFilesContainer = (TableLayout) rootView.findViewById(R.id.downloadableFilesContainer);

        // Let the "add downloadable file" button add a new file row
        setupAddFileButton();
        // Set the behavior for Sale Price Date From EditText, include datePicker dialog
        setupSalePriceDateFrom();
        // Set the behavior for Sale Price Date To EditText, include datePicker dialog
        setupSalePriceDateTo();

        return v;
    }

    /**
     * Super runs first so the inherited image flows see every result, including cancelled ones;
     * only after that are non-OK results dropped here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // A cancelled picker returns RESULT_CANCELED and stops here, so the presenter never hears
        // about a file that was not chosen.
        if (resultCode != Activity.RESULT_OK) return;

        switch (requestCode) {
            // Code 9 is the one openFilePicker starts with. Only the content Uri is passed on, not
            // the local id of the row whose upload button was tapped, so matching the Uri to a row
            // is left to addFileFromUri.
            case 9: {
                // A null intent means no data came back, so nothing is added.
                if (resultData != null) {
                    Uri uri = resultData.getData();
                    ((EditDataSource) presenter2).addFileFromUri(uri);
                }
                break;
            }
        }
    }

    /**
     * Super is not called, so every permission request code this fragment uses must be handled
     * here. Codes 1 and 2 call pickImage with false and true, codes 3 and 4 call takePhoto with
     * false and true, and code 9 reopens the file picker.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // All arrays grantResults and permissions have the same size. grantResults[i] is the grant status for permissions[i].
        DebugLog.log("ProductEditFragmentWoocommerce.onRequestPermissionsResult(); requestCode = " + requestCode);
        // An empty result array, which Android sends when the request was interrupted, or a denied
        // first permission ends the call here; codes 1, 2 and 9 check only that first entry.
        if (grantResults.length < 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {return;}
        switch (requestCode) {
            case 1:
                pickImage(false);
                break;
            case 2:
                pickImage(true);
                break;
            case 3:
                // Codes 3 and 4 also read index 1, so those requests must have asked for at least
                // two permissions; the photo is taken only when both the first and second were
                // granted.
                if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {takePhoto(false);}
                break;
            case 4:
                if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {takePhoto(true);}
                break;
            // Code 9 matches the permission request in setSelectedFile. Once storage access
            // is granted, the picker opens with no further tap.
            case 9:
                openFilePicker();
            default:
                break;
        }
    }

    /**
     * DatePicker months are zero-based, so the display string adds one while the presenter gets
     * the raw value. For example, year Y, monthOfYear 2 and day 5 build "Y-3-5" for
     * DateUtils.formatStoredDate but call setDateFrom(Y, 2, 5).
     */
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        String dateString = DateUtils.formatStoredDate(String.valueOf(year) + "-" + String.valueOf(monthOfYear + 1) + "-" + String.valueOf(dayOfMonth));
        // The target field is chosen by focus, the same test showDatePicker used when opening. If
        // neither date field holds focus when the dialog returns, the chosen date is dropped.
        if (salePriceDateFrom.hasFocus()) {
            // setText also runs any text watchers on the field, such as nameTextWatcher once
            // onSaveClicked has attached it.
            salePriceDateFrom.setText(dateString);
            ((EditDataSource) presenter2).setDateFrom(year, monthOfYear, dayOfMonth);
        } else if (salePriceDateTo.hasFocus()) {
            salePriceDateTo.setText(dateString);
            ((EditDataSource) presenter2).setDateTo(year, monthOfYear, dayOfMonth);
        }
    }

    /**
     * Each collaborator is a fresh instance, so calling this again replaces the presenter and
     * everything it held. Listeners cast presenter2 to EditDataSource, so whatever is assigned
     * here must implement that interface or the first forwarded change throws ClassCastException.
     */
    @Override
    protected void initViews() {
        presenter2 = new ProductEditBase(this, product, new ProductDataLoadingInteractor(), new ImageCompressorImpl(), new ProductDataSavingInteractor(), new ProductImageDeleter(), new OptionsSection());
    }

    /**
     * Layout the superclass inflates; it must contain every id looked up in onCreateView, or
     * findViewById returns null and the first use of that field fails.
     */
    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_product_edit_woocommerce;
    }

    /**
     * Each call ties one collapsible block to its title and its expand or collapse icon, under a
     * separate key string per section.
     */
    @Override
    protected void setupToolbarAndData() {
        // Hide/Show section content when corresponding section's title is clicked
        toggleSection("product_edit_section_downloadable_files", downloadableFilesSectionData, R.id.downloadableFilesSectionTitle, R.id.sectionDownloadableFilesExpandCollapseIcon);
        toggleSection("product_edit_section_publish", publishSectionData, R.id.publishSectionTitle, R.id.sectionPublishExpandCollapseIcon);
        toggleSection("product_edit_section_general", generalSectionData, R.id.generalSectionTitle, R.id.sectionGeneralExpandCollapseIcon);
        toggleSection("product_edit_section_inventory", inventorySectionData, R.id.inventorySectionTitle, R.id.sectionInventoryExpandCollapseIcon);
        toggleSection("product_edit_section_images", imageSectionData, R.id.imagesSectionTitle, R.id.sectionImagesExpandCollapseIcon);
        toggleSection("product_edit_section_description", descriptionSectionData, R.id.descriptionSectionTitle, R.id.sectionDescriptionExpandCollapseIcon);
        toggleSection("product_edit_section_advanced", advancedSectionData, R.id.advancedSectionTitle, R.id.sectionAdvancedExpandCollapseIcon);
    }

    /**
     * A new adapter is built from the presenter on every call, which resets the spinner before
     * setSelection restores value. The listener is attached before the selection is set, so once
     * the spinner lays out it can report value back through setProductType; value is a position in
     * that adapter.
     */
    @Override
    public void setProductTypeSelection(int value) {
        productTypeSpinner.setAdapter(new SizeListAdapter((EditDataSource) presenter2));
        productTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((EditDataSource) presenter2).setProductType(position);
            }

            public void onNothingSelected(AdapterView<?> parent) {}
        });
        productTypeSpinner.setSelection(value);
    }

    /**
     * No listener is set here; the status spinner forwards changes only after onSaveClicked has
     * attached statusListener.
     */
    @Override
    public void setStatusSelection(int position) {
        statusSpinner.setAdapter(new ItemListAdapter((EditDataSource) presenter2));
        statusSpinner.setSelection(position);
    }

    /**
     * Same pattern as setStatusSelection, with the stock status spinner's own adapter;
     * setBackorderSelection below does the same for backorders.
     */
    @Override
    public void setStockStatusSelection(int position) {
        stockStatusSpinner.setAdapter(new GroupListAdapter((EditDataSource) presenter2));
        stockStatusSpinner.setSelection(position);
    }

    @Override
    public void setBackorderSelection(int position) {
        allowBackordersSpinner.setAdapter(new OptionListAdapter((EditDataSource) presenter2));
        allowBackordersSpinner.setSelection(position);
    }

    /**
     * setChecked notifies an attached listener only on a real change, so pushing the flag after
     * onSaveClicked can send it back through setVirtual.
     */
    @Override
    public void setVirtualFlag(boolean isVirtual) {virtualCheckBox.setChecked(isVirtual);}

    @Override
    public void setDownloadableFlag(boolean isDownloadable) {downloadableCheckBox.setChecked(isDownloadable);}

    @Override
    public void setManageStockFlag(boolean isManageStock) {manageStockValue.setChecked(isManageStock);}

    @Override
    public void setSoldIndividuallyFlag(boolean isSoldIndividually) {soldIndividuallyValue.setChecked(isSoldIndividually);}

    @Override
    public void setProductUrl(String value) {productUrlValue.setText(value);}

    @Override
    public void setRegularPrice(String value) {regularPriceValue.setText(value);}

    @Override
    public void setSalePrice(String value) {salePriceValue.setText(value);}

    /**
     * The string is shown as given. showDatePicker seeds the dialog from the presenter's stored
     * milliseconds, not from this text, and uses them only while this text is non-empty.
     */
    @Override
    public void setSaleDateFrom(String value) {salePriceDateFrom.setText(value);}

    @Override
    public void setSaleDateTo(String value) {salePriceDateTo.setText(value);}

    @Override
    public void setDownloadLimit(String value) {downloadLimitValue.setText(value);}

    @Override
    public void setDownloadExpiry(String value) {downloadExpiryValue.setText(value);}

    @Override
    public void setButtonText(String value) {buttonTextValue.setText(value);}

    @Override
    public void setSku(String value) {skuValue.setText(value);}

    @Override
    public void setStockQuantity(String value) {stockQuantityValue.setText(value);}

    @Override
    public void setDescription(String value) {descriptionValue.setText(value);}

    @Override
    public void setShortDescription(String value) {shortDescriptionValue.setText(value);}

    @Override
    public void setPurchaseNote(String value) {purchaseNoteValue.setText(value);}

    @Override
    public void setMenuOrder(String value) {menuOrderValue.setText(value);}

    /**
     * The label is rebuilt from the string resource each time, so repeated calls replace the
     * symbol rather than append it; a symbol of € gives the regular price text followed by " (€)".
     */
    @Override
    public void setRegularPriceCurrency(String currencySymbol) {
        TextView regularPriceLabel = (TextView) rootView.findViewById(R.id.regularPriceLabel);
        regularPriceLabel.setText(getResources().getString(R.string.regular_price) + " (" + currencySymbol + ")");
    }

    @Override
    public void setSalePriceCurrency(String currencySymbol) {
        TextView salePriceLabel = (TextView) rootView.findViewById(R.id.salePriceLabel);
        salePriceLabel.setText(getResources().getString(R.string.sale_price) + " (" + currencySymbol + ")");
    }

    @Override
    public void setCommentsOpenFlag(boolean isEnableReviews) {enableReviewsValue.setChecked(isEnableReviews);}

    /**
     * Finds the row by its localId tag, then the URL field by its fixed child tag, and writes url
     * into it. findViewWithTag returns null for an unknown id, so the row must still exist, and
     * the write runs the row's URL watcher, which sends the same text to setFileUrl.
     */
    @Override
    public void setFileStatusMessage(String localId, String url) {
        View tableRow = downloadableFilesContainer.findViewWithTag(localId);
        EditText downloadableFileUrl = (EditText) tableRow.findViewWithTag("downloadable_file_url");
        downloadableFileUrl.setText(url);
    }

    /**
     * Disabling the field stops further typing in it but keeps its text and watchers; nothing in
     * this class enables it again.
     */
    @Override
    public void setFileReady(String localId) {
        // Same lookup rule as setFileStatusMessage: the row with this tag must exist.
        View tableRow = downloadableFilesContainer.findViewWithTag(localId);
        View downloadableFileUrl = tableRow.findViewWithTag("downloadable_file_url");
        downloadableFileUrl.setEnabled(false);
    }

    /**
     * Builds a row of four children, in order name field, URL field, upload button and remove
     * button, and tags the row with localId so later lookups by id find it. Every listener
     * captures the final localId, so each row always reports on its own file.
     */
    @Override
    public void addDownloadableFile(final String localId, String fileName, String url) {
        TableRow tableRow = new TableRow(getActivity());
        // A weight sum of 1 with 0.5 on each text field gives the two fields equal shares of the
        // weighted width, while the buttons keep their natural size.
        tableRow.setWeightSum(1);
        tableRow.setTag(localId);

        final ClearableEditText downloadableFileName = new ClearableEditText(getActivity());
        TableRow.LayoutParams lp = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f);
        downloadableFileName.setLayoutParams(lp);
        downloadableFileName.setSingleLine(true);
        // Text is set before any watcher is added, so the initial name and URL are not sent back
        // through setFileName or setFileUrl.
        downloadableFileName.setText(fileName);
        downloadableFileName.setHint(R.string.str_name);
        // The fixed child tags let getFileName and the URL methods find these fields
        // within the row found by localId.
        downloadableFileName.setTag("downloadable_file_name");
        downloadableFileName.addTextChangedListener(nameTextWatcher);
        // Runs on every keystroke and forwards the whole current text, so the presenter holds the
        // latest name for this localId.
        downloadableFileName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ((EditDataSource) presenter2).setFileName(localId, s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        ClearableEditText downloadableFileUrl = new ClearableEditText(getActivity());
        lp = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f);
        downloadableFileUrl.setLayoutParams(lp);
        downloadableFileUrl.setSingleLine(true);
        downloadableFileUrl.setText(url);
        downloadableFileUrl.setHint(R.string.file_url);
        downloadableFileUrl.setTag("downloadable_file_url");
        downloadableFileUrl.addTextChangedListener(nameTextWatcher);
        downloadableFileUrl.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ((EditDataSource) presenter2).setFileUrl(localId, s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        ImageButton downloadableFileUploadButton = new ImageButton(getActivity());
        Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_upload_grey600);
        downloadableFileUploadButton.setImageDrawable(drawable);
        downloadableFileUploadButton.setOnClickListener(new View.OnClickListener() {
            // The click only tells the presenter; it does not open the picker itself, and the
            // permission check and chooser live in setSelectedFile.
            public void onClick(View v) {
                ((EditDataSource) presenter2).selectFile(localId);
            }
        });

        ImageButton downloadableFileRemoveButton = new ImageButton(getActivity());
        drawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_action_clear);
        downloadableFileRemoveButton.setImageDrawable(drawable);
        downloadableFileRemoveButton.setOnClickListener(new View.OnClickListener() {
            // The click changes no views; the row stays until removeDownloadableFile is called
            // with this localId.
            public void onClick(View v) {
                ((EditDataSource) presenter2).removeFile(localId);
            }
        });

        tableRow.addView(downloadableFileName);
        tableRow.addView(downloadableFileUrl);
        tableRow.addView(downloadableFileUploadButton);
        tableRow.addView(downloadableFileRemoveButton);
        // Appended at the end, so rows appear in the order addDownloadableFile is called.
        downloadableFilesContainer.addView(tableRow);
        // The container's width is known only after layout, so a one-shot listener waits for the
        // next global layout and caps the name field at a quarter of it; a 720 px container gives
        // a 180 px maximum.
        downloadableFilesContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                downloadableFileName.setMaxWidth((int) (downloadableFilesContainer.getWidth() * 0.25));
                // removeOnGlobalLayoutListener exists from API 16, and older releases only offer
                // removeGlobalOnLayoutListener. Removing the listener makes the width cap run once
                // per added row.
                if (Build.VERSION.SDK_INT >= 16) {
                    downloadableFilesContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    downloadableFilesContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    /**
     * Walks backwards from the last child to index 1, so removals never shift indices still to be
     * visited, and index 0 survives. With four children it removes 3, 2 and 1, and with one or
     * none the loop does not run.
     */
    @Override
    public void refreshView() {
        for (int i = downloadableFilesContainer.getChildCount() - 1; i > 0; i--) {
            downloadableFilesContainer.removeViewAt(i);
        }
    }

    /**
     * Reads the name field's live text rather than a cached value; an unknown id makes the row
     * lookup return null and the call throw NullPointerException.
     */
    @Override
    public String getFileName(String id) {
        View tableRow = downloadableFilesContainer.findViewWithTag(id);
        EditText downloadableFileName = (EditText) tableRow.findViewWithTag("downloadable_file_name");
        return downloadableFileName.getText().toString();
    }

    /**
     * The getters read live widget text, so an untouched field returns an empty string, never
     * null.
     */
    @Override
    public String getDescription3() {return descriptionValue.getText().toString();}

    @Override
    public String getShortDescription() {return shortDescriptionValue.getText().toString();}

    @Override
    public String getMenuOrder() {return menuOrderValue.getText().toString();}

    @Override
    public String getSku() {return skuValue.getText().toString();}

    @Override
    public String getRegularPrice() {return regularPriceValue.getText().toString();}

    @Override
    public String getSalePrice() {return salePriceValue.getText().toString();}

    /**
     * Returns the displayed string, as formatted in onDateSet or pushed by setSaleDateFrom, not
     * the milliseconds held by the presenter.
     */
    @Override
    public String getSaleDateFrom() {return salePriceDateFrom.getText().toString();}

    @Override
    public String getSaleDateTo() {return salePriceDateTo.getText().toString();}

    @Override
    public String getStockQuantity() {return stockQuantityValue.getText().toString();}

    @Override
    public String getPurchaseNote() {return purchaseNoteValue.getText().toString();}

    @Override
    public String getProductUrl() {return productUrlValue.getText().toString();}

    @Override
    public String getButtonText() {return buttonTextValue.getText().toString();}

    @Override
    public String getDownloadLimit() {return downloadLimitValue.getText().toString();}

    @Override
    public String getDownloadExpiry() {return downloadExpiryValue.getText().toString();}

    /**
     * The checkbox readers report the on-screen state, which can differ from the presenter's copy
     * while onDeleteClicked has the listeners detached.
     */
    @Override
    public boolean isCommentsOpen() {return enableReviewsValue.isChecked();}

    @Override
    public boolean isManageStock() {return manageStockValue.isChecked();}

    @Override
    public boolean isSoldIndividually() {return soldIndividuallyValue.isChecked();}

    @Override
    public boolean isVirtual() {return virtualCheckBox.isChecked();}

    @Override
    public boolean isDownloadable() {return downloadableCheckBox.isChecked();}

    /**
     * The hide methods use GONE rather than INVISIBLE, so hidden widgets take no space and the
     * views below them move up.
     */
    @Override
    public void showVirtualCheckBox() {virtualCheckBox.setVisibility(View.VISIBLE);}

    @Override
    public void hideVirtualCheckBox() {virtualCheckBox.setVisibility(View.GONE);}

    @Override
    public void showDownloadableCheckBox() {downloadableCheckBox.setVisibility(View.VISIBLE);}

    @Override
    public void hideDownloadableCheckBox() {downloadableCheckBox.setVisibility(View.GONE);}

    @Override
    public void showDownloadFields() {downloadableFilesSection.setVisibility(View.VISIBLE);}

    @Override
    public void hideDownloadFields() {downloadableFilesSection.setVisibility(View.GONE);}

    @Override
    public void showExternalLinkFields() {productUrlRow.setVisibility(View.VISIBLE);}

    @Override
    public void hideExternalLinkFields() {productUrlRow.setVisibility(View.GONE);}

    @Override
    public void showExternalButton() {buttonTextRow.setVisibility(View.VISIBLE);}

    @Override
    public void hideExternalButton() {buttonTextRow.setVisibility(View.GONE);}

    /**
     * Toggles only the stock status row; the manage stock, quantity, backorders and sold
     * individually rows each have their own pair below.
     */
    @Override
    public void showStockFields() {stockStatusRow.setVisibility(View.VISIBLE);}

    @Override
    public void hideStockFields() {stockStatusRow.setVisibility(View.GONE);}

    @Override
    public void showManageStockRow() {
        manageStockRow.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideManageStockRow() {
        manageStockRow.setVisibility(View.GONE);
    }

    @Override
    public void showStockQuantityRow() {stockQuantityRow.setVisibility(View.VISIBLE);}

    @Override
    public void hideStockQuantityRow() {stockQuantityRow.setVisibility(View.GONE);}

    @Override
    public void showBackordersRow() {allowBackordersRow.setVisibility(View.VISIBLE);}

    @Override
    public void hideBackordersRow() {allowBackordersRow.setVisibility(View.GONE);}

    @Override
    public void showSoldIndividuallyRow() {soldIndividuallyRow.setVisibility(View.VISIBLE);}

    @Override
    public void hideSoldIndividuallyRow() {soldIndividuallyRow.setVisibility(View.GONE);}

    /**
     * Only the purchase note row is affected by this pair.
     */
    @Override
    public void showSimpleFields() {purchaseNoteRow.setVisibility(View.VISIBLE);}

    @Override
    public void hideSimpleFields() {purchaseNoteRow.setVisibility(View.GONE);}

    /**
     * Acts on the whole general section view, title included, not only its collapsible content.
     */
    @Override
    public void showPriceFields() {generalSection.setVisibility(View.VISIBLE);}

    @Override
    public void hidePriceFields() {generalSection.setVisibility(View.GONE);}

    /**
     * Removes just the view tagged localId; the presenter's record of the file is left to the
     * presenter.
     */
    @Override
    public void removeDownloadableFile(String localId) {
        downloadableFilesContainer.removeView(downloadableFilesContainer.findViewWithTag(localId));
    }

    /**
     * Opens the picker at once when write storage access is already held. Otherwise it asks for
     * access under code 9, through the inherited explanation dialog when Android says a rationale
     * should be shown, and onRequestPermissionsResult opens the picker once access is granted,
     * while a denial leaves it closed.
     */
    @Override
    public void setSelectedFile(String id) {
        if ((ContextCompat.checkSelfPermission(getActivity().getApplication(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(R.string.permission_write_external_storage_title, R.string.permission_write_external_storage_on_add_downloadable_file_message, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 9);
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 9);
            }
        } else {openFilePicker();}
    }

    /////// Adding listeners

    @Override
    public void onSaveClicked() {
        // Runs the inherited save handling first, then attaches the shared nameTextWatcher to
        // every text field and the forwarding listeners to the checkboxes and spinners, all undone
        // by onDeleteClicked. Until this runs, checkbox and spinner changes are not forwarded to
        // the presenter.
        super.onSaveClicked();
        regularPriceValue.addTextChangedListener(nameTextWatcher);
        salePriceValue.addTextChangedListener(nameTextWatcher);
        salePriceDateFrom.addTextChangedListener(nameTextWatcher);
        salePriceDateTo.addTextChangedListener(nameTextWatcher);
        skuValue.addTextChangedListener(nameTextWatcher);
        stockQuantityValue.addTextChangedListener(nameTextWatcher);
        shortDescriptionValue.addTextChangedListener(nameTextWatcher);
        descriptionValue.addTextChangedListener(nameTextWatcher);
        purchaseNoteValue.addTextChangedListener(nameTextWatcher);
        menuOrderValue.addTextChangedListener(nameTextWatcher);
        downloadLimitValue.addTextChangedListener(nameTextWatcher);
        downloadExpiryValue.addTextChangedListener(nameTextWatcher);
        productUrlValue.addTextChangedListener(nameTextWatcher);
        buttonTextValue.addTextChangedListener(nameTextWatcher);
        // The virtual listener is a new anonymous object on each call, while the others reuse the
        // listener fields; setOnCheckedChangeListener replaces rather than adds, so only the
        // latest one is active.
        virtualCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ((EditDataSource) presenter2).setVirtual(isChecked);
            }
        });
        downloadableCheckBox.setOnCheckedChangeListener(downloadableListener);
        manageStockValue.setOnCheckedChangeListener(manageStockListener);
        soldIndividuallyValue.setOnCheckedChangeListener(soldIndividuallyListener);
        enableReviewsValue.setOnCheckedChangeListener(enableReviewsListener);
        // Attaching a spinner listener can trigger an onItemSelected for the current selection at
        // the next layout, which sends that position to the presenter.
        statusSpinner.setOnItemSelectedListener(statusListener);
        allowBackordersSpinner.setOnItemSelectedListener(allowBackordersListener);
        stockStatusSpinner.setOnItemSelectedListener(stockStatusListener);
    }

    @Override
    public void onDeleteClicked() {
        // Inherited delete handling runs first. Then every listener that onSaveClicked attached is
        // detached, so later widget changes, including ones the presenter pushes, no longer reach
        // it, while the per-row file watchers and buttons stay attached.
        super.onDeleteClicked();
        // Each removeTextChangedListener call takes out one registration of nameTextWatcher,
        // matching the single one onSaveClicked adds per field.
        regularPriceValue.removeTextChangedListener(nameTextWatcher);
        salePriceValue.removeTextChangedListener(nameTextWatcher);
        salePriceDateFrom.removeTextChangedListener(nameTextWatcher);
        salePriceDateTo.removeTextChangedListener(nameTextWatcher);
        skuValue.removeTextChangedListener(nameTextWatcher);
        stockQuantityValue.removeTextChangedListener(nameTextWatcher);
        shortDescriptionValue.removeTextChangedListener(nameTextWatcher);
        descriptionValue.removeTextChangedListener(nameTextWatcher);
        purchaseNoteValue.removeTextChangedListener(nameTextWatcher);
        menuOrderValue.removeTextChangedListener(nameTextWatcher);
        downloadLimitValue.removeTextChangedListener(nameTextWatcher);
        downloadExpiryValue.removeTextChangedListener(nameTextWatcher);
        productUrlValue.removeTextChangedListener(nameTextWatcher);
        buttonTextValue.removeTextChangedListener(nameTextWatcher);
        virtualCheckBox.setOnCheckedChangeListener(null);
        downloadableCheckBox.setOnCheckedChangeListener(null);
        manageStockValue.setOnCheckedChangeListener(null);
        soldIndividuallyValue.setOnCheckedChangeListener(null);
        enableReviewsValue.setOnCheckedChangeListener(null);
        statusSpinner.setOnItemSelectedListener(null);
        allowBackordersSpinner.setOnItemSelectedListener(null);
        stockStatusSpinner.setOnItemSelectedListener(null);
    }

    ///////Downloadable files

    private void setupAddFileButton() {
        // The click adds no row itself; rows are created only by addDownloadableFile.
        rootView.findViewById(R.id.addDownloadableFile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditDataSource) presenter2).addEmptyFile();
            }
        });
    }

    // Behavior for Sale Price Date From EditText
    private void setupSalePriceDateFrom() {
        // Assigned here rather than in onCreateView's lookup list, so this setup must run before
        // showDatePicker or onDateSet can touch the field.
        salePriceDateFrom = (EditText) rootView.findViewById(R.id.salePriceDateFrom);
        salePriceDateFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });
        // The focus listener covers the tap that moves focus into the field and the click listener
        // covers taps once it has focus, so either opens the picker. onDateSet relies on this
        // field still holding focus when the date comes back.
        salePriceDateFrom.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showDatePicker();
                }
            }
        });
    }

    // Behavior for Sale Price Date To EditText
    private void setupSalePriceDateTo() {
        salePriceDateTo = (EditText) rootView.findViewById(R.id.salePriceDateTo);
        salePriceDateTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {showDatePicker();}
        });
        salePriceDateTo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {showDatePicker();}
            }
        });
    }

    /**
     * Seeds the dialog from the focused field's stored value, read as milliseconds since the
     * epoch, but only when that value is positive and the field shows text; otherwise today's date
     * is used. The dialog reports back to onDateSet on this fragment.
     */
    private void showDatePicker() {
        Calendar cal = Calendar.getInstance(); // Use the current date as the default values
        if (salePriceDateFrom.hasFocus() && ((EditDataSource) presenter2).getDateFrom() > 0 && !TextUtils.isEmpty(salePriceDateFrom.getText())) { // For EditText "Sale Price Dates From"
            cal.setTime(new Date(((EditDataSource) presenter2).getDateFrom()));
        } else if (salePriceDateTo.hasFocus() && ((EditDataSource) presenter2).getDateTo() > 0 && !TextUtils.isEmpty(salePriceDateTo.getText())) { // For EditText "Sale Price Dates To"
            cal.setTime(new Date(((EditDataSource) presenter2).getDateTo()));
        }

        // Calendar.MONTH is zero-based like DatePicker, so it passes straight through without
        // adjustment.
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    private void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_file)), 9);
    }
}
