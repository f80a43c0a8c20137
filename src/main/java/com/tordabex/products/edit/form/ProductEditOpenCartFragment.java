/*
 * Drives the OpenCart product edit form: it binds the layout's views, creates a
 * GeneralTabPresenter in initViews, and implements the view interface so that presenter can fill
 * fields, read them back and show lists. Each setter or getter is tied to one specific view, named
 * at the method, and that view is what counts rather than the method name. Edits are tracked by
 * shared listeners that all call presenter2.onRetry. clearImages2 and onSaveClicked attach them,
 * and showImageChooser and resetImages detach them, so values written while they are detached do
 * not trigger onRetry. Barcode buttons carry a request code through the camera permission request
 * and the scanner activity back to the presenter's updateField, and the date field round-trips
 * through a DatePickerDialog and the presenter's stored date.
 */
package com.tordabex.products.edit.form;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.AppUpdateHelper;
import com.tordabex.activity.barcode.SimpleBarcodeScannerActivity;
import com.tordabex.model.Option;
import com.tordabex.products.ProductModel;
import com.tordabex.products.SpinnerItem;
import com.tordabex.products.SpinnerItemAdapter;
import com.tordabex.products.model.OptionGroup;
import com.tordabex.products.edit.ProductEditFragment2;
import com.tordabex.products.edit.ImageCompressorImpl;
import com.tordabex.products.edit.ProductDataLoadingInteractor;
import com.tordabex.products.edit.ProductDataSavingInteractor;
import com.tordabex.products.edit.ProductImageDeleter;
import com.tordabex.util.DateUtils;
import com.tordabex.util.DebugLog;
import com.tordabex.views.ColorChangeLinearContainer;
import com.tordabex.views.ColorChangeListener;
import com.tordabex.views.SpecialTabOpenCartView;
import com.cyrilor.util.KeyboardUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Fragment with edit product form for OpenCart
 */
public class ProductEditOpenCartFragment
    extends ProductEditFragment2
    implements DatePickerDialog.OnDateSetListener, ProductEditView {

  private EditText modelEdit;
  private EditText quantityEdit;
  private EditText priceTaxExcludedEdit;
  private EditText descriptionEdit;
  private EditText isbnEdit;
  private EditText eanEdit;
  private EditText upcEdit;
  private EditText janEdit;
  private EditText skuEdit;
  private EditText mpnEdit;
  private EditText locationEdit;
  private EditText dateEdit;
  private ColorChangeLinearContainer specialsContainer;
  private Button addSpecialButton;

  private RadioButton shippingYesButton;
  private RadioButton shippingNoButton;
  private RadioButton subtractStockYesButton;
  private RadioButton subtractStockNoButton;

  private TextView enableProductText;
  private SwitchCompat enableProductSwitch;

  private Spinner languagesSpinner;
  private Spinner manufacturerSpinner;
  private Spinner outOfStockSpinner;
  private Spinner taxClassSpinner;

  private EditText minimumQuantityEdit;

  private ImageButton scanEanButton;
  private ImageButton scanIsbnButton;
  private ImageButton scanJanButton;
  private ImageButton scanUpcButton;
  /**
   * Last positions set through setStockQuantity, setStockStatus and setDisplayOrder.
   * spinnerListener compares selections against them, and nothing else in this class updates them.
   */
  private int manufacturerPosition;
  private int outOfStockPosition;
  private int taxClassPosition;

  @Override protected int getLayoutResId() {
    return R.layout.fragment_product_edit_opencart;
  }

  @Override protected void setupToolbarAndData() {
    //ignored
  }

  @Override protected void initViews() {

    // Every cast of presenter2 to GeneralTabPresenter in this class depends on this assignment
    // having run before those listeners fire.
    presenter2 =
        new GeneralTabPresenter(this, product, new ProductDataLoadingInteractor(),
            new ImageCompressorImpl(), new ProductDataSavingInteractor(),
            new ProductImageDeleter());
  }

  @Nullable @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    // All lookups below read rootView after this call, so it must stay first.
    super.onCreateView(inflater, container, savedInstanceState);

    modelEdit = (EditText) rootView.findViewById(R.id.model);
    quantityEdit = (EditText) rootView.findViewById(R.id.quantity);
    priceTaxExcludedEdit = (EditText) rootView.findViewById(R.id.price_tax_excluded);
    descriptionEdit = (EditText) rootView.findViewById(R.id.description_value);
    isbnEdit = (EditText) rootView.findViewById(R.id.isbn);
    eanEdit = (EditText) rootView.findViewById(R.id.ean);
    upcEdit = (EditText) rootView.findViewById(R.id.upc);
    janEdit = (EditText) rootView.findViewById(R.id.jan);
    skuEdit = (EditText) rootView.findViewById(R.id.sku);
    mpnEdit = (EditText) rootView.findViewById(R.id.mpn);
    locationEdit = (EditText) rootView.findViewById(R.id.location);
    dateEdit = (EditText) rootView.findViewById(R.id.date);
    specialsContainer =
        (ColorChangeLinearContainer) rootView.findViewById(R.id.conteiner_special);
    addSpecialButton = (Button) rootView.findViewById(R.id.add_special);
    // Delegates to the presenter; no special view is added here.
    addSpecialButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        ((GeneralTabPresenter) presenter2).addSpecial();
      }
    });
    shippingYesButton = (RadioButton) rootView.findViewById(R.id.shipping_yes);
    shippingNoButton = (RadioButton) rootView.findViewById(R.id.shipping_no);
    subtractStockYesButton = (RadioButton) rootView.findViewById(R.id.subtrack_stock_yes);
    subtractStockNoButton = (RadioButton) rootView.findViewById(R.id.subtrack_stock_no);
    minimumQuantityEdit = (EditText) rootView.findViewById(R.id.minimum_quantity);

    manufacturerSpinner = (Spinner) rootView.findViewById(R.id.manufacturer);
    outOfStockSpinner = (Spinner) rootView.findViewById(R.id.out_of_stock_status);
    taxClassSpinner = (Spinner) rootView.findViewById(R.id.tax_class);

    enableProductText = (TextView) rootView.findViewById(R.id.enable_product_text);
    languagesSpinner = (Spinner) rootView.findViewById(R.id.languages_spinner);
    enableProductSwitch = (SwitchCompat) rootView.findViewById(R.id.enable_product);

    scanEanButton = (ImageButton) rootView.findViewById(R.id.scan_ean);
    scanIsbnButton = (ImageButton) rootView.findViewById(R.id.scan_isbn);
    scanJanButton = (ImageButton) rootView.findViewById(R.id.scan_jan);
    scanUpcButton = (ImageButton) rootView.findViewById(R.id.scan_upc);

    // When the module check fails, the date, out-of-stock, tax, minimum quantity, shipping, stock
    // subtraction and manufacturer rows and the specials section are hidden. Their views are still
    // looked up and listened to, so setters and getters keep working on the hidden fields.
    if (!AppUpdateHelper.getInstance().isModuleSupported(5010)) {
      rootView.findViewById(R.id.row_date).setVisibility(View.GONE);
      rootView.findViewById(R.id.row_out_of_stock_status).setVisibility(View.GONE);
      rootView.findViewById(R.id.row_taxes).setVisibility(View.GONE);
      rootView.findViewById(R.id.row_minimum_quantity).setVisibility(View.GONE);
      rootView.findViewById(R.id.row_requires_shipping).setVisibility(View.GONE);
      rootView.findViewById(R.id.row_subtrack_stock).setVisibility(View.GONE);
      rootView.findViewById(R.id.row_manufacturer).setVisibility(View.GONE);
      rootView.findViewById(R.id.spesial_section).setVisibility(View.GONE);
    }

    KeyboardUtils.setupTouchListeners(rootView);
    return rootView;
  }

  @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // The title view may be absent. Only when it is present does a null product make the fragment
    // back out, and it then returns before the date listeners are attached.
    TextView tabTitle = (TextView) rootView.findViewById(R.id.title_id);
    if (tabTitle != null) {
      if (product == null) {
        getActivity().onBackPressed();
        return;
      }
      tabTitle.setText(String.valueOf(product.getProduct_id()));
    }

    // The picker opens both on click and on gaining focus, so moving focus onto the field without
    // a click also shows it.
    dateEdit.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        showDatePicker();
      }
    });

    dateEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override public void onFocusChange(View view, boolean focused) {
        if (focused) {
          showDatePicker();
        }
      }
    });
  }

  @Override public boolean isImageLoading() {
    return enableProductSwitch.isChecked();
  }

  /**
   * Writes into the price (tax excluded) field, which getDescription2 reads back.
   */
  @Override public void setWeight(String weight) {
    priceTaxExcludedEdit.setText(weight);
  }

  /**
   * Fills the model field, read back by getSalePrice.
   */
  @Override public void setPrice(String price) {
    modelEdit.setText(price);
  }

  /**
   * Fills the MPN field, read back by getCategory.
   */
  @Override public void setDescription(String description) {
    mpnEdit.setText(description);
  }

  /**
   * Fills the location field; getBrand returns the same text.
   */
  @Override public void setCategory(String value) {
    locationEdit.setText(value);
  }

  @Override public String getBrand() {
    return locationEdit.getText().toString();
  }

  /**
   * Fills the quantity field, read back by getMetaTitle.
   */
  @Override public void setMetaTitle(String value) {
    quantityEdit.setText(value);
  }

  @Override public void showOptions(Object[] options) {
    if (languageAdapter == null) {
      languagesSpinner.setVisibility(View.VISIBLE);
      // The typed copy throws ArrayStoreException if any element is not an Option.
      languageAdapter =
          new LanguageAdapter(activity, Arrays.copyOf(options, options.length, Option[].class));
      languageAdapter.setDropDownViewResource(R.layout.item_spinner_language_checked);
      languagesSpinner.setAdapter(languageAdapter);
      languagesSpinner.setSelected(false);
      languagesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long l) {
          ((GeneralTabPresenter) presenter2).switchLanguage(position);
        }

        @Override public void onNothingSelected(AdapterView<?> adapterView) {
          //do nothing
        }
      });
    } else {
      // Later calls only refresh the adapter, which keeps the array copied on the first call; the
      // options passed now are not read.
      languageAdapter.notifyDataSetChanged();
    }
  }

  private LanguageAdapter languageAdapter;

  /**
   * Reads through the language spinner's adapter, so the position must lie within the language
   * list.
   */
  @Override public Option getImageAt(int position) {
    return (Option) languagesSpinner.getItemAtPosition(position);
  }

  /**
   * Returns the description field, which setTaxRate also writes.
   */
  @Override public String getSku() {
    return descriptionEdit.getText().toString();
  }

  @Override public void setTaxRate(String value) {
    descriptionEdit.setText(value);
  }

  /**
   * Attaches change tracking for the name, description and specials container. TextView keeps a
   * list of watchers, so calling this twice without showImageChooser in between makes each edit
   * call onRetry twice.
   */
  @Override public void clearImages2() {
    nameEditText.addTextChangedListener(textWatcher);
    descriptionEdit.addTextChangedListener(textWatcher);
    specialsContainer.setChangeListener(specialChangeListener);
  }

  /**
   * Reverses clearImages2, so name, description and specials can change without calling onRetry.
   */
  @Override public void showImageChooser() {
    nameEditText.removeTextChangedListener(textWatcher);
    descriptionEdit.removeTextChangedListener(textWatcher);
    specialsContainer.setChangeListener(null);
  }

  /**
   * Attaches tracking to the remaining fields, the switch, the radio buttons, the spinners and the
   * scan buttons. resetImages removes all of these except the scan listeners. Repeated calls add
   * the text watcher again.
   */
  @Override public void onSaveClicked() {
    quantityEdit.addTextChangedListener(textWatcher);
    priceTaxExcludedEdit.addTextChangedListener(textWatcher);
    isbnEdit.addTextChangedListener(textWatcher);
    eanEdit.addTextChangedListener(textWatcher);
    upcEdit.addTextChangedListener(textWatcher);
    modelEdit.addTextChangedListener(textWatcher);
    skuEdit.addTextChangedListener(textWatcher);
    janEdit.addTextChangedListener(textWatcher);
    mpnEdit.addTextChangedListener(textWatcher);
    locationEdit.addTextChangedListener(textWatcher);
    minimumQuantityEdit.addTextChangedListener(textWatcher);
    dateEdit.addTextChangedListener(textWatcher);
    enableProductSwitch.setOnCheckedChangeListener(enableCheckListener);
    shippingYesButton.setOnCheckedChangeListener(radioCheckListener);
    subtractStockYesButton.setOnCheckedChangeListener(radioCheckListener);
    manufacturerSpinner.setSelected(false);
    outOfStockSpinner.setSelected(false);
    taxClassSpinner.setSelected(false);
    manufacturerSpinner.setOnItemSelectedListener(spinnerListener);
    outOfStockSpinner.setOnItemSelectedListener(spinnerListener);
    taxClassSpinner.setOnItemSelectedListener(spinnerListener);
    scanEanButton.setOnClickListener(scanClickListener);
    scanIsbnButton.setOnClickListener(scanClickListener);
    scanJanButton.setOnClickListener(scanClickListener);
    scanUpcButton.setOnClickListener(scanClickListener);
  }

  /**
   * Adds the image to mainImageList, which makes isPublished return false from then on.
   */
  @Override public void hideImage(ImageView imageView) {
    mainImageList.addView(imageView);
  }

  @Override public String getDescription2() {
    return priceTaxExcludedEdit.getText().toString();
  }

  /**
   * True only while mainImageList has no children.
   */
  @Override public boolean isPublished() {
    return mainImageList.getChildCount() == 0;
  }

  /**
   * Reads the EAN field, written by setBrandName.
   */
  @Override public String getPrice() {
    return eanEdit.getText().toString();
  }

  @Override public String getSalePrice() {
    return modelEdit.getText().toString();
  }

  /**
   * Reads the UPC field, written by setTaxClass.
   */
  @Override public String getWeight() {
    return upcEdit.getText().toString();
  }

  /**
   * Reads the ISBN field, written by setSlug.
   */
  @Override public String getSlug() {
    return isbnEdit.getText().toString();
  }

  @Override public String getMetaTitle() {
    return quantityEdit.getText().toString();
  }

  /**
   * Reads the SKU field, written by setMetaKeywords.
   */
  @Override public String getMetaDescription() {
    return skuEdit.getText().toString();
  }

  /**
   * Reads the JAN field, written by setMetaDescription.
   */
  @Override public String getMetaKeywords() {
    return janEdit.getText().toString();
  }

  @Override public String getCategory() {
    return mpnEdit.getText().toString();
  }

  /**
   * languageAdapter is null until showOptions has run, so this must not be called before it.
   */
  @Override public void notifyLanguageDataChanged() {
    languageAdapter.notifyDataSetChanged();
  }

  @Override public ImageView getImageView() {
    return mainAddImageView;
  }

  /**
   * Only the formatted form is shown here; showDatePicker reads the raw value from the presenter,
   * not from this field.
   */
  @Override public void setBarcode(String date) {
    dateEdit.setText(DateUtils.formatStoredDate(date));
  }

  /**
   * Checks shipping yes. isEnabled reads the same button and hideProgress checks shipping no.
   * While radioCheckListener is attached, a change here calls onRetry.
   */
  @Override public void showProgress() {
    shippingYesButton.setChecked(true);
  }

  @Override public boolean isEnabled() {
    return shippingYesButton.isChecked();
  }

  @Override public void hideProgress() {
    shippingNoButton.setChecked(true);
  }

  /**
   * Checks subtract-stock yes. isStockManaged reads it and showSpecials checks the no button.
   */
  @Override public void showImagePicker2() {
    subtractStockYesButton.setChecked(true);
  }

  @Override public boolean isStockManaged() {
    return subtractStockYesButton.isChecked();
  }

  @Override public void showSpecials() {
    subtractStockNoButton.setChecked(true);
  }

  /**
   * Fills the minimum quantity field, read back by getTaxClass.
   */
  @Override public void setNotes(String value) {
    minimumQuantityEdit.setText(value);
  }

  @Override public String getTaxClass() {
    return minimumQuantityEdit.getText().toString();
  }

  SpinnerItemAdapter manufacturerAdapter;

  /**
   * Builds a new manufacturer adapter on every call, unlike setAttributes.
   */
  @Override public void showAttributes(List<SpinnerItem> attributes) {
    manufacturerAdapter = new SpinnerItemAdapter(attributes, manufacturerSpinner);
    manufacturerSpinner.setAdapter(manufacturerAdapter);
  }

  SpinnerItemAdapter taxClassAdapter;

  /**
   * Builds a new tax class adapter on every call.
   */
  @Override public void setExtraAttributes(List<SpinnerItem> taxes) {
    taxClassAdapter = new SpinnerItemAdapter(taxes, taxClassSpinner);
    taxClassSpinner.setAdapter(taxClassAdapter);
  }

  SpinnerItemAdapter outOfStockAdapter;

  /**
   * Only the first list reaches the spinner. Later calls refresh that adapter and ignore the new
   * argument.
   */
  @Override public void setAttributes(List<SpinnerItem> attributes) {
    if (outOfStockAdapter == null) {
      outOfStockAdapter = new SpinnerItemAdapter(attributes, outOfStockSpinner);
      outOfStockSpinner.setAdapter(outOfStockAdapter);
    } else {
      outOfStockAdapter.notifyDataSetChanged();
    }
  }

  /**
   * The position is stored before selecting, so spinnerListener skips a selection event at that
   * position. Example: after setStockQuantity(2), a manufacturer selection of 2 skips onRetry,
   * while a pick of 4 calls it.
   */
  @Override public void setStockQuantity(int position) {
    manufacturerPosition = position;
    manufacturerSpinner.setSelection(position);
  }

  @Override public void setStockStatus(int position) {
    outOfStockPosition = position;
    outOfStockSpinner.setSelection(position);
  }

  @Override public void setDisplayOrder(int position) {
    taxClassPosition = position;
    taxClassSpinner.setSelection(position);
  }

  /**
   * Reads the manufacturer spinner. -1 (nothing selected) becomes 0, so an empty spinner and its
   * first entry give the same result.
   */
  @Override public int getStockStatus() {
    if (manufacturerSpinner.getSelectedItemPosition() < 0) return 0;
    return manufacturerSpinner.getSelectedItemPosition();
  }

  /**
   * Reads the out-of-stock spinner, with the same -1 to 0 mapping.
   */
  @Override public int getTabPosition() {
    if (outOfStockSpinner.getSelectedItemPosition() < 0) return 0;

    return outOfStockSpinner.getSelectedItemPosition();
  }

  /**
   * Reads the tax class spinner, with the same -1 to 0 mapping.
   */
  @Override public int getTaxClassPosition() {
    if (taxClassSpinner.getSelectedItemPosition() < 0) return 0;

    return taxClassSpinner.getSelectedItemPosition();
  }

  /**
   * Detaches every change listener that clearImages2 and onSaveClicked attach; the scan buttons
   * keep their click listener.
   */
  @Override public void resetImages() {
    nameEditText.removeTextChangedListener(textWatcher);
    descriptionEdit.removeTextChangedListener(textWatcher);
    quantityEdit.removeTextChangedListener(textWatcher);
    priceTaxExcludedEdit.removeTextChangedListener(textWatcher);
    isbnEdit.removeTextChangedListener(textWatcher);
    eanEdit.removeTextChangedListener(textWatcher);
    upcEdit.removeTextChangedListener(textWatcher);
    modelEdit.removeTextChangedListener(textWatcher);
    skuEdit.removeTextChangedListener(textWatcher);
    janEdit.removeTextChangedListener(textWatcher);
    mpnEdit.removeTextChangedListener(textWatcher);
    locationEdit.removeTextChangedListener(textWatcher);
    minimumQuantityEdit.removeTextChangedListener(textWatcher);
    dateEdit.removeTextChangedListener(textWatcher);

    enableProductSwitch.setOnCheckedChangeListener(null);
    shippingYesButton.setOnCheckedChangeListener(null);
    subtractStockYesButton.setOnCheckedChangeListener(null);
    manufacturerSpinner.setOnItemSelectedListener(null);
    outOfStockSpinner.setOnItemSelectedListener(null);
    taxClassSpinner.setOnItemSelectedListener(null);
    specialsContainer.setChangeListener(null);
  }

  /**
   * Returns the selected language index, with -1 mapped to 0.
   */
  @Override public int getVariantCount() {
    if (languagesSpinner.getSelectedItemPosition() == -1) {
      return 0;
    }
    return languagesSpinner.getSelectedItemPosition();
  }

  /**
   * While enableCheckListener is attached, a change of state here also calls onRetry and sets the
   * yes/no label; otherwise only setTabPosition sets that label.
   */
  @Override public void setPublished(boolean isPublished) {
    enableProductSwitch.setChecked(isPublished);
  }

  /**
   * Takes a string resource id for the label next to the switch.
   */
  @Override public void setTabPosition(int resourceId) {
    enableProductText.setText(resourceId);
  }

  /**
   * Any item that is not a ProductModel throws ClassCastException.
   */
  @Override public void bindItem(Object item) {
    product = (ProductModel) item;
  }

  /**
   * Fills the EAN field.
   */
  @Override public void setBrandName(@NonNull String brandName) {
    eanEdit.setText(brandName);
  }

  /**
   * Fills the ISBN field.
   */
  @Override public void setSlug(String slug) {
    isbnEdit.setText(slug);
  }

  /**
   * Fills the UPC field.
   */
  @Override public void setTaxClass(@NonNull String tax) {
    upcEdit.setText(tax);
  }

  /**
   * Fills the JAN field.
   */
  @Override public void setMetaDescription(@NonNull String metaDescription) {
    janEdit.setText(metaDescription);
  }

  /**
   * Fills the SKU field.
   */
  @Override public void setMetaKeywords(@NonNull String metaKeywords) {
    skuEdit.setText(metaKeywords);
  }

  /**
   * DatePicker months are zero-based, so i1 is raised by one. Parts are not zero padded: month
   * index 2 and day 7 give year-3-7. The presenter stores that raw string and the field shows its
   * formatted form.
   */
  @Override public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
    String date = i + "-" + String.valueOf(i1 + 1) + "-" + i2;
    ((GeneralTabPresenter) presenter2).setDateAvailable(date);
    dateEdit.setText(DateUtils.formatStoredDate(date));
  }

  /**
   * Opens on the presenter's stored date. Empty, "0000-00-00" or unparsable values fall back to
   * today. The pattern uses the default locale and time zone and also accepts the unpadded form
   * written by onDateSet.
   */
  private void showDatePicker() {
    Calendar calendar = Calendar.getInstance();
    Date chosenDate;
    String date = ((GeneralTabPresenter) presenter2).getDateAvailable();
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

    if (!TextUtils.isEmpty(date) && !date.equals("0000-00-00")) {
      try {
        chosenDate = new Date(format.parse(date).getTime());
      } catch (ParseException e) {
        e.printStackTrace();
        chosenDate = new Date();
      }
    } else {
      chosenDate = new Date();
    }

    calendar.setTime(chosenDate);
    // Calendar.MONTH is already zero-based as the dialog expects, so no adjustment is made here,
    // unlike onDateSet.
    new DatePickerDialog(getActivity(), this, calendar.get(Calendar.YEAR),
        calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
  }

  /**
   * One watcher is shared by every text field, so a change in any of them calls onRetry with no
   * check of which field changed.
   */
  protected TextWatcher textWatcher = new TextWatcher() {

    @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
      //do nothing
    }

    @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
      presenter2.onRetry();
    }

    @Override public void afterTextChanged(Editable editable) {
      //do nothing
    }
  };

  /**
   * Besides calling onRetry, keeps the label next to the switch in step with its state.
   */
  private CompoundButton.OnCheckedChangeListener enableCheckListener =
      new CompoundButton.OnCheckedChangeListener() {
        @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          presenter2.onRetry();
          if (isChecked) {
            enableProductText.setText(R.string.str_yes);
          } else {
            enableProductText.setText(R.string.str_no);
          }
        }
      };

  /**
   * Set on the specials container by clearImages2 and cleared again in showImageChooser and
   * resetImages.
   */
  ColorChangeListener specialChangeListener = new ColorChangeListener() {
    @Override public void onChange() {
      presenter2.onRetry();
    }
  };

  /**
   * Attached only to the two yes buttons; it fires whenever either of them becomes checked or
   * unchecked.
   */
  private CompoundButton.OnCheckedChangeListener radioCheckListener =
      new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
          presenter2.onRetry();
        }
      };

  private AdapterView.OnItemSelectedListener spinnerListener =
      new AdapterView.OnItemSelectedListener() {
        @Override public void onItemSelected(AdapterView<?> adapterView, View view, int position,
            long l) {
          // Each spinner is compared with its own stored position, and a match returns without
          // onRetry. The stored value never follows user picks, so returning to the originally set
          // entry does not call onRetry. Ids outside the three cases always reach onRetry.
          switch (adapterView.getId()) {
            case R.id.manufacturer:
              if (manufacturerPosition == position) return;
              break;
            case R.id.out_of_stock_status:
              if (outOfStockPosition == position) return;
              break;
            case R.id.tax_class:
              if (taxClassPosition == position) return;
          }
          presenter2.onRetry();
        }

        @Override public void onNothingSelected(AdapterView<?> adapterView) {
          //do nothing
        }
      };

  // the request code tells which field receives the scanned barcode
  private View.OnClickListener scanClickListener = new View.OnClickListener() {
    // UPC uses 6, EAN 5, JAN 8 and ISBN 7. After a permission grant these codes fall to the
    // default branch of onRequestPermissionsResult, and after a scan they reach onActivityResult.
    @Override public void onClick(View v) {
      switch (v.getId()) {
        case R.id.scan_upc:
          startBarcodeScan(6);
          break;
        case R.id.scan_ean:
          startBarcodeScan(5);
          break;
        case R.id.scan_jan:
          startBarcodeScan(8);
          break;
        case R.id.scan_isbn:
          startBarcodeScan(7);
          break;
      }
    }
  };

  /**
   * Without camera permission it either shows the rationale or requests permission directly, both
   * with the same code. With permission it starts the scanner at once.
   */
  public void startBarcodeScan(int requestCode) {
    if (ContextCompat.checkSelfPermission(getActivity().getApplication(),
        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
        // The rationale path passes the same request code, so the scan started after the
        // rationale dialog is routed to the field of the scan button that was pressed.
        showCameraRationale(requestCode);
      } else {
        requestPermissions(new String[] { Manifest.permission.CAMERA }, requestCode);
      }
    } else {
      Intent intent = new Intent(getContext().getApplicationContext(),
          SimpleBarcodeScannerActivity.class);
      startActivityForResult(intent, requestCode);
    }
  }

  /**
   * Adds one view, for the last special only, so the list must not be empty; the whole list still
   * goes to the view's constructor. Unlike setVariants, it calls onRetry.
   */
  @Override public void showVariants(List<OptionGroup> optionGroups, String extraSpecialName,
      List<SpecialTabOpenCartView.Special> specials) {

    LinearLayout.LayoutParams layoutParams =
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);

    SpecialTabOpenCartView specialView =
        new SpecialTabOpenCartView(getActivity(), specials);

    specialView.setSpecial(optionGroups, extraSpecialName,
        specials.get(specials.size() - 1));
    specialView.setLayoutParams(layoutParams);
    specialsContainer.addView(specialView);
    presenter2.onRetry();
  }

  /**
   * Adds one view per special without clearing the container; refreshVariants removes existing
   * views. An empty list adds nothing.
   */
  @Override public void setVariants(List<OptionGroup> optionGroups, String extraSpecialName,
      List<SpecialTabOpenCartView.Special> specials) {
    LinearLayout.LayoutParams layoutParams =
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);

    int size = specials.size();

    for (int i = 0; i < size; i++) {
      SpecialTabOpenCartView specialView =
          new SpecialTabOpenCartView(getActivity(), specials);
      specialView.setSpecial(optionGroups, extraSpecialName, specials.get(i));
      specialView.setLayoutParams(layoutParams);
      specialsContainer.addView(specialView);
    }
  }

  /**
   * Every child must be a SpecialTabOpenCartView, or the cast throws.
   */
  @Override public void setExtraSpecialName(String extraSpecialName) {
    for (int i = 0; i < specialsContainer.getChildCount(); i++) {
      ((SpecialTabOpenCartView) specialsContainer.getChildAt(i)).setSelectedGroupId(
          extraSpecialName);
    }
  }

  @Override public void refreshVariants() {
    specialsContainer.removeAllViews();
  }

  /**
   * Agree requests the permission with the caller's code; disagree only closes the dialog, so no
   * scan starts.
   */
  private void showCameraRationale(final int requestCode) {
    new AlertDialog.Builder(getActivity()).setTitle(
        R.string.permission_camera_allow_on_qr_code_title)
        .setMessage(R.string.permission_camera_allow_on_barcode_message)
        .setPositiveButton(R.string.button_agree, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialogInterface, int i) {
            requestPermissions(new String[] { Manifest.permission.CAMERA }, requestCode);
          }
        }).setNegativeButton(R.string.button_disagree, null).show();
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Cancelled scans and results without data change nothing; otherwise the barcode extra and the
    // request code go to the presenter.
    if (resultCode != Activity.RESULT_OK || data == null) {
      return;
    }
    ((GeneralTabPresenter) presenter2).updateField(data.getStringExtra("barcode"), requestCode);
  }

  @Override public void onRequestPermissionsResult(int requestCode,
      @NonNull String[] permissions, @NonNull int[] grantResults) {
    DebugLog.log(
        "ProductEditFragmentWoocommerce.onRequestPermissionsResult(); requestCode = "
            + requestCode);
    // An empty result array or a denied first permission ends the call before any branch runs.
    if (grantResults.length < 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
      return;
    }

    // 1-2: camera for a photo, 3-4: gallery, any other code: barcode scan for a field
    switch (requestCode) {
      case 1:
        takePhoto(false);
        break;
      case 2:
        takePhoto(true);
        break;
      case 3:
        // Cases 3 and 4 also read a second grant result, so those requests must carry at least two
        // permissions.
        if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {
          pickImage(false);
        }
        break;
      case 4:
        if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {
          pickImage(true);
        }
        break;
      // Scan codes from startBarcodeScan land here and start the scanner with the same code, so
      // onActivityResult receives it unchanged.
      default:
        Intent intent = new Intent(getContext().getApplicationContext(),
            SimpleBarcodeScannerActivity.class);
        startActivityForResult(intent, requestCode);
        break;
    }
  }

  /**
   * Keeps the stock ArrayAdapter views and only replaces their text with each Option's label, in
   * both the closed spinner and the drop-down.
   */
  private class LanguageAdapter extends ArrayAdapter<Option> {

    private Option[] languages;

    private LanguageAdapter(@NonNull Context context, Option[] languages) {
      super(context, R.layout.item_spinner_languages, languages);
      this.languages = languages;
    }

    @NonNull @Override public View getView(int position, @Nullable View convertView,
        @NonNull ViewGroup parent) {
      View view = super.getView(position, convertView, parent);
      bindView(position, view);
      return view;
    }

    @Override public View getDropDownView(int position, @Nullable View convertView,
        @NonNull ViewGroup parent) {
      View view = super.getDropDownView(position, convertView, parent);
      bindView(position, view);
      return view;
    }

    /**
     * Reads from its own array, the one also given to super, so positions match. Both item layouts
     * must contain a TextView with this id.
     */
    private void bindView(int position, @NonNull View view) {
      Option language = languages[position];
      TextView name = (TextView) view.findViewById(android.support.v4.R.id.text);
      name.setText(language.getLabel());
    }
  }
}
