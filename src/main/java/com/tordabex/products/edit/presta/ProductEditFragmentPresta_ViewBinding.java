/*
 * Finds the product edit widgets in an inflated view tree, stores them in fields of a
 * ProductEditFragmentPresta, and forwards their events to that fragment's handler methods. The
 * events are checked changes, text changes, spinner selections and debounced clicks. The
 * constructor must run first: it lets the base binding attach its own views, then looks up each id
 * here and attaches listeners. unbind undoes this in the same order: it nulls the fragment's
 * fields, removes each listener from the exact view and instance stored here, and then lets the
 * base class clean up. The stored target reference is the only state that marks whether the
 * bindings are still live.
 */
package com.tordabex.products.edit.presta;

import android.support.annotation.UiThread;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.products.edit.MyBaseEditFragment_ViewBinding;

/**
 * One instance serves one fragment and one view tree; the fields below exist only so unbind can
 * reach the same views and listener objects later.
 */
public class ProductEditFragmentPresta_ViewBinding extends MyBaseEditFragment_ViewBinding {
  /**
   * Non-null from the constructor until unbind; unbind sets it to null and uses that as the
   * already-cleared check.
   */
  private ProductEditFragmentPresta target;

  /**
   * Only views that get a listener are stored here. Views that are bound to a fragment field only
   * (images list, friendly URL, manufacturer, the containers) need no detaching, so they are not
   * kept.
   */
  private View enableProductView;
  private View referenceView;
  /**
   * Kept because removeTextChangedListener only removes the very instance that was added; a new
   * anonymous watcher would not match.
   */
  private TextWatcher referenceTextWatcher;
  private View descriptionView;
  private TextWatcher descriptionTextWatcher;
  private View descriptionShortView;
  private TextWatcher descriptionShortTextWatcher;
  private View taxClassView;
  private View imageAddView;
  private View metaTitleView;
  private TextWatcher metaTitleTextWatcher;
  private View metaDescriptionView;
  private TextWatcher metaDescriptionTextWatcher;
  private View minimumQuantityView;
  private TextWatcher minimumQuantityTextWatcher;
  private View labelInStockView;
  private TextWatcher labelInStockTextWatcher;
  private View labelOutOfStockView;
  private TextWatcher labelOutOfStockTextWatcher;
  /**
   * The availability date view has both a click listener and a text watcher, so unbind has two
   * listeners to remove from it.
   */
  private View availabilityDateView;
  private TextWatcher availabilityDateTextWatcher;
  private View behaviorWhenOutOfStockView;
  private View costPriceView;
  private TextWatcher costPriceTextWatcher;
  private View btnOpenCombinationsView;
  private View applyToAllProductsView;
  private View radioSimpleProductView;
  private View radioProductWithCombinationView;
  private View addSpecificView;
  private View productNameView;
  private TextWatcher productNameTextWatcher;
  private View quantityView;
  private TextWatcher quantityTextWatcher;
  private View priceView;
  private TextWatcher priceTextWatcher;
  private View isbnView;
  private TextWatcher isbnTextWatcher;
  private View ean13OrJanView;
  private TextWatcher ean13OrJanTextWatcher;
  private View upcView;
  private TextWatcher upcTextWatcher;

  /**
   * Runs on the main thread because it installs listeners on views and may trigger view callbacks.
   */
  @UiThread
  public ProductEditFragmentPresta_ViewBinding(final ProductEditFragmentPresta target, View source) {
    // The base binding is done first. If one of its required views is missing, it throws and none
    // of the bindings below are made.
    super(target, source);

    // Stored so unbind can clear the fragment's fields after the constructor has returned.
    this.target = target;

    // One local is reused for each lookup in turn; its value is copied into the matching stored
    // field before the next lookup overwrites it.
    View view;
    // findRequiredView throws if source has no view with this id. The description string names the
    // field and method and only feeds that error message.
    view = butterknife.internal.Utils.findRequiredView(source, R.id.enable_product, "field 'enableProduct' and method 'changeEnableProduct'");
    // castView throws if the found view is not a SwitchCompat, so the layout must use that widget
    // type for this id.
    target.enableProduct = butterknife.internal.Utils.castView(view, R.id.enable_product, "field 'enableProduct'", SwitchCompat.class);
    enableProductView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        target.changeEnableProduct();
      }
    });
    view = butterknife.internal.Utils.findRequiredView(source, R.id.reference, "field 'mReference' and method 'changeReference'");
    target.mReference = butterknife.internal.Utils.castView(view, R.id.reference, "field 'mReference'", TextView.class);
    referenceView = view;
    // Only onTextChanged forwards anything; the other two callbacks are empty, as the TextWatcher
    // interface requires all three.
    referenceTextWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      // Called once per edit, including setText from code. Typing "AB" calls changeReference
      // twice, and filling the field while loading a product calls it as well.
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.changeReference();
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(referenceTextWatcher);
    view = butterknife.internal.Utils.findRequiredView(source, R.id.description, "field 'mDescription' and method 'changeDescription'");
    target.mDescription = butterknife.internal.Utils.castView(view, R.id.description, "field 'mDescription'", TextView.class);
    descriptionView = view;
    descriptionTextWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.changeDescription();
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(descriptionTextWatcher);
    view = butterknife.internal.Utils.findRequiredView(source, R.id.description_short, "field 'mDescriptionShort' and method 'changeDescriptionShort'");
    target.mDescriptionShort = butterknife.internal.Utils.castView(view, R.id.description_short, "field 'mDescriptionShort'", TextView.class);
    descriptionShortView = view;
    descriptionShortTextWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.changeDescriptionShort();
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(descriptionShortTextWatcher);
    // The tax class spinner's selection goes to chageLanguageSpinnerSelectedItem (name as it
    // stands). Position and id are dropped, so the handler must query mTaxClassesSpinner for the
    // current item.
    view = butterknife.internal.Utils.findRequiredView(source, R.id.tax_class, "field 'mTaxClassesSpinner' and method 'chageLanguageSpinnerSelectedItem'");
    target.mTaxClassesSpinner = butterknife.internal.Utils.castView(view, R.id.tax_class, "field 'mTaxClassesSpinner'", Spinner.class);
    taxClassView = view;
    ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
        // Android can also report a selection that was made in code, such as setSelection or the
        // first selection after an adapter is set, so this may run without user input.
        target.chageLanguageSpinnerSelectedItem();
      }

      // Clearing the selection is ignored; the target is not told.
      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
    // findRequiredViewAsType does the lookup and the cast in one step. Because there is no
    // listener, nothing is stored for unbind.
    target.mImagesList = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.images_list, "field 'mImagesList'", LinearLayout.class);
    view = butterknife.internal.Utils.findRequiredView(source, R.id.imageAdd, "field 'mAddImage' and method 'clickAddImage'");
    target.mAddImage = butterknife.internal.Utils.castView(view, R.id.imageAdd, "field 'mAddImage'", ImageButton.class);
    imageAddView = view;
    // The debouncing listener ignores a click that arrives before it has re-enabled itself on the
    // main thread, so a quick double tap reaches clickAddImage only once.
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickAddImage();
      }
    });
    // The meta title text is forwarded on every change, in the same way as the reference field
    // above.
    view = butterknife.internal.Utils.findRequiredView(source, R.id.metaTitle, "field 'mMetaTitle' and method 'changeMetaTitle'");
    target.mMetaTitle = butterknife.internal.Utils.castView(view, R.id.metaTitle, "field 'mMetaTitle'", TextView.class);
    metaTitleView = view;
    metaTitleTextWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.changeMetaTitle();
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(metaTitleTextWatcher);
    view = butterknife.internal.Utils.findRequiredView(source, R.id.metaDescription, "field 'mMetaDescription' and method 'changeMetaDescription'");
    target.mMetaDescription = butterknife.internal.Utils.castView(view, R.id.metaDescription, "field 'mMetaDescription'", TextView.class);
    metaDescriptionView = view;
    metaDescriptionTextWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.changeMetaDescription();
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(metaDescriptionTextWatcher);
    // The friendly URL field gets no watcher; edits to it are not reported to the fragment by this
    // class.
    target.mFriendlyURL = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.friendlyURL, "field 'mFriendlyURL'", EditText.class);
    // The handler name changeMinimum_quantity is used exactly as declared on the fragment.
    view = butterknife.internal.Utils.findRequiredView(source, R.id.minimumQuantity, "field 'minimumQuantity' and method 'changeMinimum_quantity'");
    target.minimumQuantity = butterknife.internal.Utils.castView(view, R.id.minimumQuantity, "field 'minimumQuantity'", EditText.class);
    minimumQuantityView = view;
    minimumQuantityTextWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.changeMinimum_quantity();
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(minimumQuantityTextWatcher);
    // The in-stock label is bound to a field and a text handler; changeLabelInstock is used as
    // declared.
    view = butterknife.internal.Utils.findRequiredView(source, R.id.labelInStock, "field 'labelInStock' and method 'changeLabelInstock'");
    target.labelInStock = butterknife.internal.Utils.castView(view, R.id.labelInStock, "field 'labelInStock'", EditText.class);
    labelInStockView = view;
    labelInStockTextWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.changeLabelInstock();
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(labelInStockTextWatcher);
    // The out-of-stock label follows the same pattern: one field, and one handler called on each
    // text change.
    view = butterknife.internal.Utils.findRequiredView(source, R.id.labelOutOfStock, "field 'labelOutOfStock' and method 'changeLabelOutOfStock'");
    target.labelOutOfStock = butterknife.internal.Utils.castView(view, R.id.labelOutOfStock, "field 'labelOutOfStock'", EditText.class);
    labelOutOfStockView = view;
    labelOutOfStockTextWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.changeLabelOutOfStock();
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(labelOutOfStockTextWatcher);
    // One id is bound to a field and three methods: a click handler and two text handlers.
    view = butterknife.internal.Utils.findRequiredView(source, R.id.availabilityDate, "field 'availabilityDate', method 'clickAvailiabilityDate', method 'changeAvailiabilityDate', and method 'changeAvailabilityDate'");
    target.availabilityDate = butterknife.internal.Utils.castView(view, R.id.availabilityDate, "field 'availabilityDate'", EditText.class);
    availabilityDateView = view;
    // A tap calls clickAvailiabilityDate, but only a change to the text runs the two change
    // handlers below.
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickAvailiabilityDate();
      }
    });
    availabilityDateTextWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every text change calls both handlers in this fixed order, first changeAvailiabilityDate
        // and then changeAvailabilityDate. Each must exist on the fragment under its exact name.
        target.changeAvailiabilityDate();
        target.changeAvailabilityDate();
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(availabilityDateTextWatcher);
    // The out-of-stock behaviour spinner reports each selection to selectBehaviour without the
    // position, like the tax class spinner.
    view = butterknife.internal.Utils.findRequiredView(source, R.id.behaviorWhenOutOfStock, "field 'behaviorWhenOutOfStock' and method 'selectBehaviour'");
    target.behaviorWhenOutOfStock = butterknife.internal.Utils.castView(view, R.id.behaviorWhenOutOfStock, "field 'behaviorWhenOutOfStock'", Spinner.class);
    behaviorWhenOutOfStockView = view;
    ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
        target.selectBehaviour();
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
    // Cost price is a TextView field here, not an EditText, although it gets a text watcher like
    // the other inputs.
    view = butterknife.internal.Utils.findRequiredView(source, R.id.costPrice, "field 'costPrice' and method 'changeCostPrice'");
    target.costPrice = butterknife.internal.Utils.castView(view, R.id.costPrice, "field 'costPrice'", TextView.class);
    costPriceView = view;
    costPriceTextWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.changeCostPrice();
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(costPriceTextWatcher);
    // The manufacturer spinner is bound as a field only; changes to its selection are not
    // forwarded by this class.
    target.manufacturerSpinner = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.manufacturer, "field 'manufacturerSpinner'", Spinner.class);
    target.mPriorityContainer = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.priorityContainer, "field 'mPriorityContainer'", LinearLayout.class);
    // The combinations button opens combinations through a debounced click, so repeated taps
    // collapse into one call.
    view = butterknife.internal.Utils.findRequiredView(source, R.id.btnOpenCombinations, "field 'btnOpenCombinations' and method 'openCombinations'");
    target.btnOpenCombinations = butterknife.internal.Utils.castView(view, R.id.btnOpenCombinations, "field 'btnOpenCombinations'", Button.class);
    btnOpenCombinationsView = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.openCombinations();
      }
    });
    // The layout id and fragment field are spelled appllyToAllProducts, while the stored view
    // field is applyToAllProductsView. Both spellings must stay in step with the layout and the
    // fragment.
    view = butterknife.internal.Utils.findRequiredView(source, R.id.appllyToAllProducts, "field 'appllyToAllProducts' and method 'changeApplyToAllProducts'");
    target.appllyToAllProducts = butterknife.internal.Utils.castView(view, R.id.appllyToAllProducts, "field 'appllyToAllProducts'", CheckBox.class);
    applyToAllProductsView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        target.changeApplyToAllProducts();
      }
    });
    target.mSpecificPriceContainer = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.specificPriceContainer, "field 'mSpecificPriceContainer'", LinearLayout.class);
    // Bound as a plain View without a cast, so any widget type is accepted for this id.
    target.mCombinationCollapseContainer = butterknife.internal.Utils.findRequiredView(source, R.id.combinationCollapseContainer, "field 'mCombinationCollapseContainer'");
    // Neither radio button is stored on the fragment. Both route to onRadioButtonClicked, which
    // receives the tapped button and must tell the two apart itself.
    view = butterknife.internal.Utils.findRequiredView(source, R.id.radioSimpleProduct, "method 'onRadioButtonClicked'");
    radioSimpleProductView = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // castParam casts the clicked view to RadioButton and throws if it is another type; v is
        // the view the listener was set on.
        target.onRadioButtonClicked(butterknife.internal.Utils.castParam(v, "doClick", 0, "onRadioButtonClicked", 0, RadioButton.class));
      }
    });
    view = butterknife.internal.Utils.findRequiredView(source, R.id.radioProductWithCombination, "method 'onRadioButtonClicked'");
    radioProductWithCombinationView = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onRadioButtonClicked(butterknife.internal.Utils.castParam(v, "doClick", 0, "onRadioButtonClicked", 0, RadioButton.class));
      }
    });
    view = butterknife.internal.Utils.findRequiredView(source, R.id.addSpecific, "method 'clickAddSpecific'");
    addSpecificView = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickAddSpecific();
      }
    });
    // From here to the end, the ids are bound to handler methods only; no fragment field is
    // assigned for them in this class.
    view = butterknife.internal.Utils.findRequiredView(source, R.id.productName, "method 'changeName'");
    productNameView = view;
    productNameTextWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Fires on every edit, so changeName also runs when the name is filled in from code.
        target.changeName();
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(productNameTextWatcher);
    // The quantity text is forwarded to changeQuantity on every change.
    view = butterknife.internal.Utils.findRequiredView(source, R.id.quantity, "method 'changeQuantity'");
    quantityView = view;
    quantityTextWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.changeQuantity();
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(quantityTextWatcher);
    // The price text is forwarded to changePrice on every change.
    view = butterknife.internal.Utils.findRequiredView(source, R.id.price, "method 'changePrice'");
    priceView = view;
    priceTextWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.changePrice();
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(priceTextWatcher);
    // The ISBN text is forwarded to changeIsbn on every change.
    view = butterknife.internal.Utils.findRequiredView(source, R.id.isbn, "method 'changeIsbn'");
    isbnView = view;
    isbnTextWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.changeIsbn();
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(isbnTextWatcher);
    // The EAN-13 or JAN text is forwarded to changeEan13OrJan on every change.
    view = butterknife.internal.Utils.findRequiredView(source, R.id.ean13_or_jan, "method 'changeEan13OrJan'");
    ean13OrJanView = view;
    ean13OrJanTextWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.changeEan13OrJan();
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(ean13OrJanTextWatcher);
    // The UPC text is forwarded to changeUpc on every change.
    view = butterknife.internal.Utils.findRequiredView(source, R.id.upc, "method 'changeUpc'");
    upcView = view;
    upcTextWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.changeUpc();
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(upcTextWatcher);
  }

  /**
   * It must be called once, after the constructor; a second call throws.
   */
  @Override
  public void unbind() {
    ProductEditFragmentPresta target = this.target;
    // A null target means unbind already ran, so this throws IllegalStateException instead of
    // clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the rest of the work, so any later call hits the check above.
    this.target = null;

    // Nulling the fragment's fields releases its hold on the views. Fragment code that touches
    // these fields after this point gets a NullPointerException.
    target.enableProduct = null;
    target.mReference = null;
    target.mDescription = null;
    target.mDescriptionShort = null;
    target.mTaxClassesSpinner = null;
    target.mImagesList = null;
    target.mAddImage = null;
    target.mMetaTitle = null;
    target.mMetaDescription = null;
    target.mFriendlyURL = null;
    target.minimumQuantity = null;
    target.labelInStock = null;
    target.labelOutOfStock = null;
    target.availabilityDate = null;
    target.behaviorWhenOutOfStock = null;
    target.costPrice = null;
    target.manufacturerSpinner = null;
    target.mPriorityContainer = null;
    target.btnOpenCombinations = null;
    target.appllyToAllProducts = null;
    target.mSpecificPriceContainer = null;
    target.mCombinationCollapseContainer = null;

    ((CompoundButton) enableProductView).setOnCheckedChangeListener(null);
    enableProductView = null;
    ((TextView) referenceView).removeTextChangedListener(referenceTextWatcher);
    referenceTextWatcher = null;
    referenceView = null;
    ((TextView) descriptionView).removeTextChangedListener(descriptionTextWatcher);
    descriptionTextWatcher = null;
    descriptionView = null;
    ((TextView) descriptionShortView).removeTextChangedListener(descriptionShortTextWatcher);
    descriptionShortTextWatcher = null;
    descriptionShortView = null;
    ((AdapterView<?>) taxClassView).setOnItemSelectedListener(null);
    taxClassView = null;
    imageAddView.setOnClickListener(null);
    imageAddView = null;
    ((TextView) metaTitleView).removeTextChangedListener(metaTitleTextWatcher);
    metaTitleTextWatcher = null;
    metaTitleView = null;
    ((TextView) metaDescriptionView).removeTextChangedListener(metaDescriptionTextWatcher);
    metaDescriptionTextWatcher = null;
    metaDescriptionView = null;
    ((TextView) minimumQuantityView).removeTextChangedListener(minimumQuantityTextWatcher);
    minimumQuantityTextWatcher = null;
    minimumQuantityView = null;
    ((TextView) labelInStockView).removeTextChangedListener(labelInStockTextWatcher);
    labelInStockTextWatcher = null;
    labelInStockView = null;
    ((TextView) labelOutOfStockView).removeTextChangedListener(labelOutOfStockTextWatcher);
    labelOutOfStockTextWatcher = null;
    labelOutOfStockView = null;
    // The availability date view had two listeners, so both the click listener and the text
    // watcher are removed.
    availabilityDateView.setOnClickListener(null);
    ((TextView) availabilityDateView).removeTextChangedListener(availabilityDateTextWatcher);
    availabilityDateTextWatcher = null;
    availabilityDateView = null;
    ((AdapterView<?>) behaviorWhenOutOfStockView).setOnItemSelectedListener(null);
    behaviorWhenOutOfStockView = null;
    ((TextView) costPriceView).removeTextChangedListener(costPriceTextWatcher);
    costPriceTextWatcher = null;
    costPriceView = null;
    btnOpenCombinationsView.setOnClickListener(null);
    btnOpenCombinationsView = null;
    ((CompoundButton) applyToAllProductsView).setOnCheckedChangeListener(null);
    applyToAllProductsView = null;
    // The radio buttons had only click listeners, so clearing the click listener is enough.
    radioSimpleProductView.setOnClickListener(null);
    radioSimpleProductView = null;
    radioProductWithCombinationView.setOnClickListener(null);
    radioProductWithCombinationView = null;
    addSpecificView.setOnClickListener(null);
    addSpecificView = null;
    ((TextView) productNameView).removeTextChangedListener(productNameTextWatcher);
    productNameTextWatcher = null;
    productNameView = null;
    ((TextView) quantityView).removeTextChangedListener(quantityTextWatcher);
    quantityTextWatcher = null;
    quantityView = null;
    ((TextView) priceView).removeTextChangedListener(priceTextWatcher);
    priceTextWatcher = null;
    priceView = null;
    ((TextView) isbnView).removeTextChangedListener(isbnTextWatcher);
    isbnTextWatcher = null;
    isbnView = null;
    ((TextView) ean13OrJanView).removeTextChangedListener(ean13OrJanTextWatcher);
    ean13OrJanTextWatcher = null;
    ean13OrJanView = null;
    ((TextView) upcView).removeTextChangedListener(upcTextWatcher);
    upcTextWatcher = null;
    upcView = null;

    // The base binding is cleared last, mirroring the constructor, where it was bound first.
    super.unbind();
  }
}
