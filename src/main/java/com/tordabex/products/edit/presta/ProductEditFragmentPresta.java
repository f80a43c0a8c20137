/*
 * Edits one product in a form that a ProductPrestaEditPresenter fills through the view methods and
 * reads back through the widget listeners. ButterKnife binds the widgets in onCreateView, and the
 * presenter is created in onViewCreated. The product is loaded by whichever of onViewCreated and
 * bindItem runs second, because both need the product and the presenter. Each text, check or
 * selection handler copies its widget's value into the object returned by
 * getPresenter().createImageView(), which all handlers share. Images, specific prices and priority
 * spinners are built as child views at run time, and the radio buttons switch between simple and
 * combination mode.
 */
package com.tordabex.products.edit.presta;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;
import butterknife.OnItemSelected;
import butterknife.OnTextChanged;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.AppUpdateHelper;
import com.tordabex.MainApp;
import com.tordabex.OnePaneActivity;
import com.tordabex.TwoPaneActivity;
import com.tordabex.adapters.SelectionSpinnerAdapter;
import com.tordabex.products.ProductModel;
import com.tordabex.products.edit.MyBaseEditFragment;
import com.tordabex.products.edit.combination.adapter.CombinationFragment;
import com.tordabex.products.edit.model.ImageModel;
import com.tordabex.products.edit.model.ValueText;
import com.tordabex.products.edit.presta.model.Manufacturer;
import com.tordabex.products.edit.presta.model.ProductObjectForCombinations;
import com.tordabex.products.edit.presta.model.SpecificPrice;
import com.tordabex.util.DateUtils;
import com.tordabex.util.ImageLoader;
import com.tordabex.util.VersionUtils;
import com.cyrilor.util.KeyboardUtils;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Acts as the SpecificPriceView for the presenter and as the target fragment of
 * SpecificPriceDialogFragment, which is opened with request code 1.
 */
public class ProductEditFragmentPresta extends MyBaseEditFragment implements SpecificPriceView {

    @BindView(R.id.description)
    protected TextView mDescription;

    @BindView(R.id.btnOpenCombinations)
    protected Button btnOpenCombinations;

    @BindView(R.id.labelInStock)
    protected EditText labelInStock;
    @BindView(R.id.labelOutOfStock)
    protected EditText labelOutOfStock;

    @BindView(R.id.appllyToAllProducts)
    protected CheckBox appllyToAllProducts;

    @BindView(R.id.reference)
    protected TextView mReference;

    @BindView(R.id.costPrice)
    protected TextView costPrice;

    @BindView(R.id.manufacturer)
    protected Spinner manufacturerSpinner;

    @BindView(R.id.friendlyURL)
    protected EditText mFriendlyURL;

    @BindView(R.id.enable_product)
    protected SwitchCompat enableProduct;

    @BindView(R.id.minimumQuantity)
    protected EditText minimumQuantity;

    @BindView(R.id.availabilityDate)
    protected EditText availabilityDate;

    @BindView(R.id.imageAdd)
    protected ImageButton mAddImage;

    @BindView(R.id.priorityContainer)
    protected LinearLayout mPriorityContainer;

    @BindView(R.id.behaviorWhenOutOfStock)
    protected Spinner behaviorWhenOutOfStock;

    @BindView(R.id.images_list)
    protected LinearLayout mImagesList;

    @BindView(R.id.metaTitle)
    protected TextView mMetaTitle;

    @BindView(R.id.metaDescription)
    protected TextView mMetaDescription;

    @BindView(R.id.description_short)
    protected TextView mDescriptionShort;

    @BindView(R.id.specificPriceContainer)
    LinearLayout mSpecificPriceContainer;

    @BindView(R.id.tax_class)
    protected Spinner mTaxClassesSpinner;

    @BindView(R.id.combinationCollapseContainer)
    View mCombinationCollapseContainer;

    /**
     * Same instance as the inherited presenter field, held with its concrete type. It stays null
     * until onViewCreated, which is why bindItem checks it.
     */
    com.tordabex.products.edit.presta.ProductPrestaEditPresenter presenter5;

    /**
     * Assigned only in two-pane mode and null otherwise.
     */
    TextView productIdTitleView;
    TextView productIdValueView;
    private SelectableValueAdapter taxClassAdapter;
    private ManufacturerSpinnerAdapter manufacturerAdapter;

    /**
     * Set by bindItem, which may run before or after onViewCreated. Its product id is what the
     * presenter loads.
     */
    ProductModel product;

    /**
     * Shared by all priority spinners. The spinner id is the index that setPriorities gave it, and
     * the position is turned into a priority key by showCameraRationale before it is stored under
     * that id.
     */
    AdapterView.OnItemSelectedListener priorityItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            getPresenter().createImageView().setPriorityManagement(parent.getId(), showCameraRationale(position));
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Casts to ProductModel, so any other argument type throws ClassCastException. When the
     * presenter does not exist yet, onViewCreated does the load instead, so the product is loaded
     * once in either order.
     */
    @Override
    public void bindItem(Object product) {
        this.product = (ProductModel) product;

        if (presenter5 != null) {
            presenter5.loadProduct(this.product.getProduct_id());
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout goes into the shared rootView field before the base call runs and before
        // ButterKnife binds the annotated fields and handlers to it.
        rootView = inflater.inflate(R.layout.fragment_product_edit_prestashop, container, false);
        super.onCreateView(inflater, container, savedInstanceState);
        // Every @BindView field stays null until this call, and the @OnClick, @OnTextChanged and
        // other handlers are attached here.
        ButterKnife.bind(this, rootView);

        // The product id views are looked up only in two-pane mode. showProductId touches them only
        // under the same check, since otherwise they stay null.
        if (MainApp.getInstance().isTwoPane()) {
            productIdTitleView = (TextView) rootView.findViewById(R.id.productIdTitle);
            productIdValueView = (TextView) rootView.findViewById(R.id.productIdValue);
        }

        KeyboardUtils.setupTouchListeners(rootView);

        return rootView;
    }

    /**
     * When module code 5012 is not supported, shows the update dialog and forces simple-product
     * mode, which also hides the combinations button and clears the presenter's working flag.
     */
    @OnClick
    protected void openCombinations() {
        if (!AppUpdateHelper.getInstance().isModuleSupported(5012)) {
            AppUpdateHelper.getInstance().showUpdateRequiredDialog(getActivity(), getContext(), 5012);
            setHasCombinations(false);
        } else
            openCombinationsScreen();
    }

    /**
     * Two-pane mode expects a TwoPaneActivity and otherwise a OnePaneActivity. A different host
     * activity fails the cast.
     */
    private void openCombinationsScreen() {
        // Both branches hand over a new ProductObjectForCombinations that bundles the edited
        // object, the list product and the presenter's product data.
        if (MainApp.getInstance().isTwoPane()) {
            ((TwoPaneActivity) activity).openDetails(666, new ProductObjectForCombinations(getPresenter().createImageView(), product, getPresenter().getProductData()));
        } else {
            // In one-pane mode the combination list is pushed as a fragment under the tag
            // "ProductCombinationListFragment".
            CombinationFragment combinationFragment = new CombinationFragment();
            combinationFragment.setProductObject(new ProductObjectForCombinations(getPresenter().createImageView(), product, getPresenter().getProductData()));
            ((OnePaneActivity) activity).showFragment("ProductCombinationListFragment", combinationFragment);
        }
    }

    /**
     * Only a click that leaves the button checked acts.
     */
    @OnClick
    public void onRadioButtonClicked(RadioButton radioButton) {

        boolean checked = radioButton.isChecked();

        switch (radioButton.getId()) {
            // Choosing combinations hides the quantity rows and marks the presenter as working.
            case R.id.radioProductWithCombination:
                if (checked) {
                    btnOpenCombinations.setVisibility(View.VISIBLE);
                    setQuantityRowsVisible(false);
                    getPresenter().setWorking(true);
                }
                break;
            case R.id.radioSimpleProduct:
                if (checked) {
                    // Switching back to simple asks first when the presenter is working and the
                    // edited object already has combinations. In that case the button and rows
                    // keep their current state, because only the dialog's answer goes to the
                    // presenter.
                    if (getPresenter().isWorking() && getPresenter().createImageView().isHasCombination()) {
                        showDeleteCombinationsDialog();
                    } else {
                        btnOpenCombinations.setVisibility(View.GONE);
                        setQuantityRowsVisible(true);
                    }
                }
                break;
        }
    }

    @Override
    public void showCombinationContainer(boolean show) {
        if (show) {
            mCombinationCollapseContainer.setVisibility(View.VISIBLE);
        } else {
            mCombinationCollapseContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the radio button in code as well as the widget state, so the presenter can restore the
     * mode. The working flag follows the chosen mode.
     */
    @Override
    public void setHasCombinations(boolean checked) {
        if (checked) {
            setQuantityRowsVisible(false);
            ((RadioButton) rootView.findViewById(R.id.radioProductWithCombination)).setChecked(true);
            btnOpenCombinations.setVisibility(View.VISIBLE);
            getPresenter().setWorking(true);
        } else {
            setQuantityRowsVisible(true);
            ((RadioButton) rootView.findViewById(R.id.radioSimpleProduct)).setChecked(true);
            btnOpenCombinations.setVisibility(View.GONE);
            getPresenter().setWorking(false);
        }
    }

    /**
     * Yes calls deleteCombinations(true), while No and cancelling, such as with the back key, call
     * deleteCombinations(false).
     */
    public void showDeleteCombinationsDialog() {
        new AlertDialog.Builder(context)
                .setMessage(R.string.delete_all_combinations_dialog_request)
                .setPositiveButton(R.string.positive_button, (dialog, which) -> getPresenter().deleteCombinations(true))
                .setNegativeButton(R.string.negative_button, (dialog, which) -> getPresenter().deleteCombinations(false))
                .setOnCancelListener(dialog -> getPresenter().deleteCombinations(false))
                .create()
                .show();
    }

    /**
     * The two radio buttons are looked up by id because they have no bound fields.
     */
    @Override
    public void setCombinationControlsEnabled(boolean enable) {
        rootView.findViewById(R.id.radioSimpleProduct).setEnabled(enable);
        rootView.findViewById(R.id.radioProductWithCombination).setEnabled(enable);
        btnOpenCombinations.setEnabled(enable);
    }

    /**
     * The target fragment lets the dialog call back into this fragment under request code 1.
     */
    @OnClick
    protected void clickAddSpecific() {
        SpecificPriceDialogFragment spec = new SpecificPriceDialogFragment();
        spec.setTargetFragment(this, 1);
        spec.show(getFragmentManager(), "dialog");
    }

    /**
     * The presenter is built only here, after ButterKnife has bound the views it will fill.
     */
    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        presenter = new com.tordabex.products.edit.presta.ProductPrestaEditPresenter(this);
        presenter5 = (com.tordabex.products.edit.presta.ProductPrestaEditPresenter) presenter;
        // Covers the case where bindItem ran before the view existed.
        if (product != null)
            presenter5.loadProduct(product.getProduct_id());
    }

    @Override
    public void setReference(String reference) {
        mReference.setText(reference);
    }

    /**
     * Results that are not RESULT_OK, and results with null data, are ignored. Otherwise the
     * "barcode" extra goes to the presenter together with the unchanged requestCode.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && data != null) {
            getPresenter().setIdentifier(data.getStringExtra("barcode"), requestCode);
        }
    }

    /**
     * The checkbox state is stored as 1 or 0.
     */
    @OnCheckedChanged
    protected void changeApplyToAllProducts() {
        getPresenter().createImageView().setApplyToAll(appllyToAllProducts.isChecked() ? 1 : 0);
    }

    @Override
    public void setDescription(String description) {
        mDescription.setText(description);
    }

    @Override
    public void setDescriptionShort(String descriptionShort) {
        mDescriptionShort.setText(descriptionShort);
    }

    /**
     * The adapter is created once, on the first call. Later calls only notify it, so the taxRate
     * argument is not read again, and the adapter keeps the list from the first call.
     */
    @Override
    public void setTaxClasses(List<ValueText> taxRate) {
        if (taxClassAdapter == null) {
            taxClassAdapter = new SelectableValueAdapter(taxRate, mTaxClassesSpinner);
            mTaxClassesSpinner.setAdapter(taxClassAdapter);
        } else
            taxClassAdapter.notifyDataSetChanged();
    }

    /**
     * The picker opens on the date parsed from the field's current text.
     */
    @OnClick
    protected void clickAvailiabilityDate() {
        showDatePicker(availabilityDate.getText().toString());
    }

    /**
     * Every edit of the date text, including text set by showPriceId, is parsed into a timestamp
     * on the edited object.
     */
    @OnTextChanged
    protected void changeAvailiabilityDate() {
        getPresenter().createImageView().setAvailabilityDate(DateUtils.parseToTimestamp(availabilityDate.getText().toString()));
    }

    /**
     * Sends the tax spinner's current position to the presenter.
     */
    @OnItemSelected
    protected void chageLanguageSpinnerSelectedItem() {
        presenter5.selectTaxRule(mTaxClassesSpinner.getSelectedItemPosition());
    }

    /**
     * Shows the add-image menu anchored on the add button. Each item is forwarded to a presenter
     * call, and returning true consumes the click.
     */
    @OnClick
    protected void clickAddImage() {
        PopupMenu popup = new PopupMenu(getContext(), mAddImage);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_add_image, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.choose_from_library:
                        presenter5.setInStockFlag(false);
                        break;
                    case R.id.take_photo:
                        presenter5.addCurrentImage(false);
                        break;
                }
                return true;
            }
        });
        popup.show();
    }

    /**
     * Passing false selects the position without animating the spinner.
     */
    @Override
    public void setSelectedTaxClass(int selectedTaxRatePosition) {
        mTaxClassesSpinner.setSelection(selectedTaxRatePosition, false);
    }

    /**
     * A null list does nothing, and each image is appended after the views already there, so
     * callers use clearImages to replace the set. The view id holds the image id parsed as an
     * integer, so an id that is not numeric throws NumberFormatException.
     */
    @Override
    public void addImages(List<ImageModel> images) {
        if (images == null) return;
        for (int i = 0; i < images.size(); i++) {
            ImageView image = createImageView();
            image.setId(Integer.valueOf(images.get(i).getImageId()));
            image.setOnClickListener(imageClickListener);
            ImageLoader.loadImage(getContext(), images.get(i).getImageUrl(), null, image, null);
            mImagesList.addView(image);
        }
    }

    @Override
    public void clearImages() {
        mImagesList.removeAllViews();
    }

    @Override
    public void clearSpecificPrices() {
        mSpecificPriceContainer.removeAllViews();
    }

    /**
     * Appends a row for each price, and showSpecificPrice adds the header row first when the
     * container is empty. Call clearSpecificPrices first to replace the rows rather than add to
     * them.
     */
    @Override
    public void setSpecificPrices(List<SpecificPrice> specificPrices) {
        for (SpecificPrice price : specificPrices) {
            showSpecificPrice(price);
        }
    }

    @OnTextChanged
    protected void changeName() {
        getPresenter().createImageView().setName(mProductName.getText().toString());
    }

    /**
     * Empty text is skipped and leaves the previous value. Other input is stored with six decimals
     * in US format, so "12.5" becomes "12.500000".
     */
    @OnTextChanged
    protected void changeCostPrice() {
        if (!costPrice.getText().toString().isEmpty()) {
            try {
                getPresenter().createImageView().setCostPriceTaxExcluded(String.format(Locale.US, "%.6f",Double.parseDouble(costPrice.getText().toString())));
            } catch (NumberFormatException ignored) {
                // Partial input such as "." or "-" is not a number yet.
            }
        }
    }

    /**
     * Product status is stored as the string "1" or "0".
     */
    @OnCheckedChanged
    protected void changeEnableProduct() {
        getPresenter().createImageView().setStatus(String.valueOf(mEnableProduct.isChecked() ? 1 : 0));
    }

    @OnTextChanged
    protected void changeReference() {
        getPresenter().createImageView().setReference(mReference.getText().toString());
    }

    @OnTextChanged
    protected void changeQuantity() {
        getPresenter().createImageView().setQuantity(mQuantity.getText().toString());
    }

    @OnTextChanged
    protected void changePrice() {
        getPresenter().createImageView().setPriceTaxExcluded(mPrice.getText().toString());
    }

    @OnTextChanged
    protected void changeDescription() {
        getPresenter().createImageView().setDescription(mDescription.getText().toString());
    }
    @OnTextChanged
    protected void changeDescriptionShort() {
        getPresenter().createImageView().setDescriptionShort(mDescriptionShort.getText().toString());
    }

    @OnTextChanged
    protected void changeIsbn() {
        getPresenter().createImageView().setIsbn(mIsbn.getText().toString());
    }
    @OnTextChanged
    protected void changeEan13OrJan() {
        getPresenter().createImageView().setEan13OrJan(mEan13OrJan.getText().toString());
    }

    @OnTextChanged
    protected void changeUpc() {getPresenter().createImageView().setUpc(mUpc.getText().toString());}
    @OnTextChanged
    protected void changeMetaDescription() {
        getPresenter().createImageView().setMetaDescription(mMetaDescription.getText().toString());
    }
    @OnTextChanged
    protected void changeMinimum_quantity() {getPresenter().createImageView().setMinimumQuantity(minimumQuantity.getText().toString());}
    @OnTextChanged
    protected void changeLabelInstock() {
        getPresenter().createImageView().setInStock(labelInStock.getText().toString());
    }

    @OnTextChanged
    protected void changeLabelOutOfStock() {
        getPresenter().createImageView().setOutOfStock(labelOutOfStock.getText().toString());
    }

    @OnTextChanged
    protected void changeAvailabilityDate() {
        getPresenter().createImageView().setAvailabilityDate(DateUtils.parseToTimestamp(availabilityDate.getText().toString()));
    }

    @OnTextChanged
    protected void changeMetaTitle() {
        getPresenter().createImageView().setMetaTitle(mMetaTitle.getText().toString());
    }

    /**
     * Lets the presenter stop friendlyUrlWatcher while it sets the URL text, so that text is not
     * checked character by character.
     */
    @Override
    public void setFriendlyUrlWatcherEnabled(boolean enable) {
        if (enable)
            mFriendlyURL.addTextChangedListener(friendlyUrlWatcher);
        else
            mFriendlyURL.removeTextChangedListener(friendlyUrlWatcher);
    }

    /**
     * The selected item id is stored as a string. setBehaviorWhenOutOfStock does the reverse and
     * turns the stored value back into a spinner position.
     */
    @OnItemSelected
    protected void selectBehaviour() {
        getPresenter().createImageView().setAvailableForOrder(String.valueOf(behaviorWhenOutOfStock.getSelectedItemId()));
    }

    /**
     * Kept in a field so the same instance can be removed and added again, both here and inside
     * the watcher.
     */
    private TextWatcher friendlyUrlWatcher = new ValidationFriendlyURLTextWatcher();

    // Rejects typed characters that are not allowed in a friendly URL by restoring the last valid value
    private class ValidationFriendlyURLTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        /**
         * Only the characters just inserted, text[start, start + count], are tested. A deletion
         * yields an empty string, which the pattern accepts, so deletions are always stored.
         * Typing "a" then " " accepts "a" and then rejects " ", so the field goes back to "a".
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Pattern pattern;
            String text = mFriendlyURL.getText().toString();
            String lastChar = text.substring(start, start + count);
            pattern = Pattern.compile("[A-Za-z0-9_-]*");

            if (pattern.matcher(lastChar).matches())
                getPresenter().createImageView().setFriendlyUrl(mFriendlyURL.getText().toString());
            else {
                // The watcher is detached while the text is restored. Otherwise setText would run
                // this method again inside itself.
                mFriendlyURL.removeTextChangedListener(friendlyUrlWatcher);
                mFriendlyURL.setText(getPresenter().createImageView().getFriendlyUrl());
                // Moves the cursor to the end after the restore, because setText would otherwise
                // leave it at the start.
                mFriendlyURL.setSelection(mFriendlyURL.getText().toString().length());
                mFriendlyURL.addTextChangedListener(friendlyUrlWatcher);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Attached to each image view. The menu's delete item passes the clicked view, whose id holds
     * the image id, to the presenter.
     */
    private View.OnClickListener imageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            PopupMenu popup = new PopupMenu(getContext(), view);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.menu_edit_image, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.delete:
                            presenter5.removeImageView(view);
                            break;
                    }
                    return true;
                }
            });
            popup.show();
        }
    };

    /**
     * Builds a 100dp square image view with 4dp side margins and a border. setBackground requires
     * API 16, so older devices use setBackgroundDrawable.
     */
    private ImageView createImageView() {

        int size = ImageLoader.dpToPx(100, getResources());
        int margin = ImageLoader.dpToPx(4, getResources());

        ImageView imageView = new ImageView(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.setMargins(margin, 0, margin, 0);
        imageView.setLayoutParams(params);


        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            imageView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.image_border));
        } else {
            imageView.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.image_border));
        }
        return imageView;
    }

    /**
     * Only hands the price to the presenter, and any row is drawn through showSpecificPrice.
     */
    public void addSpecificPrice(SpecificPrice sp) {
        presenter5.addSpecificPrice(sp);
    }

    @Override
    public void showSpecificPrice(SpecificPrice sp) {
        // The first row added to an empty container is a header that uses the same layout with its
        // remove icon hidden. The header stays even after every price row is removed.
        if (mSpecificPriceContainer.getChildCount() == 0) {
            View headerRow = getActivity().getLayoutInflater().inflate(R.layout.item_specific_price_presta, null, false);
            headerRow.findViewById(R.id.iconRemove).setVisibility(View.INVISIBLE);
            mSpecificPriceContainer.addView(headerRow);
        }

        // Clicking remove drops the price from the presenter and removes this row. Clicking the
        // row opens the dialog preset with this price.
        final View specificePriceItem = getActivity().getLayoutInflater().inflate(R.layout.item_specific_price_presta, null, false);
        specificePriceItem.findViewById(R.id.iconRemove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter5.removeSpecificPrice2(sp);
                mSpecificPriceContainer.removeView(specificePriceItem);
            }
        });
        specificePriceItem.findViewById(R.id.item_specific_price).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SpecificPriceDialogFragment spec = new SpecificPriceDialogFragment();
                spec.setSpecificPrice(sp);
                spec.setTargetFragment(ProductEditFragmentPresta.this, 1);
                spec.show(getFragmentManager(), "dialog");
            }
        });
        ((TextView) specificePriceItem.findViewById(R.id.availableFrom)).setText(
                DateUtils.formatTimestamp(sp.getDateFrom()));
        ((TextView) specificePriceItem.findViewById(R.id.price)).setText(sp.getPrice().equals("-1.000000") ? "" :
                String.format(Locale.US, "%.2f", Double.parseDouble(sp.getPrice())));
        // With reduction type "amount", a discount of "5" shows as " - 5.00". Any other type adds
        // a percent sign, giving " - 5.00 %".
        if (sp.getReductionType().equals("amount"))
            ((TextView) specificePriceItem.findViewById(R.id.discount)).setText(" - " + String.format(Locale.US, "%.2f",
                    Double.parseDouble(sp.getDiscount())));
        else
            ((TextView) specificePriceItem.findViewById(R.id.discount)).setText(" - " + String.format(Locale.US, "%.2f",
                    Double.parseDouble(sp.getDiscount()))+" %");
        mSpecificPriceContainer.addView(specificePriceItem);
    }

    @Override
    public void setMetaTitle(String metaTitle) {
        mMetaTitle.setText(metaTitle);
    }

    @Override
    public void setMetaDescription(String metaDescription) {
        mMetaDescription.setText(metaDescription);
    }

    @Override
    public void setFriendlyUrl(String friendlyUrl) {
        mFriendlyURL.setText(friendlyUrl);
    }

    @Override
    public void setMinimumQuantity(String minQty) {
        minimumQuantity.setText(minQty);
    }

    @Override
    public void setLabelInStock(String instockText) {
        labelInStock.setText(instockText);
    }

    @Override
    public void setLabelOutOfStock(String outofstockText) {
        labelOutOfStock.setText(outofstockText);
    }

    @Override
    public void showPriceId(long timestamp) {
        availabilityDate.setText(DateUtils.formatTimestamp(timestamp));
    }

    /**
     * Empty text selects the first entry. Any other value is parsed as the position, so text that
     * is not a number throws NumberFormatException.
     */
    @Override
    public void setBehaviorWhenOutOfStock(String outOfStock) {
        if (outOfStock.equals(""))
            behaviorWhenOutOfStock.setSelection(0);
        else
            behaviorWhenOutOfStock.setSelection(Integer.valueOf(outOfStock));
    }

    @Override
    public void setCostPrice(String costPrice) {
        this.costPrice.setText(costPrice);
    }

    /**
     * Builds a new adapter on each call from the presenter's manufacturer list. The selection uses
     * indexOf on a Manufacturer made from the given string, which gives -1 when no entry equals
     * it.
     */
    @Override
    public void setManufacturer(String manufacturer) {
        manufacturerAdapter = new ManufacturerSpinnerAdapter(getPresenter().getProductData().getManufacturers(), manufacturerSpinner);
        manufacturerSpinner.setAdapter(manufacturerAdapter);
        manufacturerSpinner.setSelection(getPresenter().getProductData().getManufacturers().indexOf(new Manufacturer(manufacturer)));

        // Attached after the initial selection. The position indexes the same list that backs the
        // adapter.
        manufacturerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                getPresenter().createImageView().setIdManufacturer(getPresenter().getProductData().getManufacturers().get(position).getIdManufavturer());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * @param priorityManagment priority to show
     */
    @SuppressLint("RestrictedApi")
    @Override
    public void setPriorities(List<String> priorityManagment) {
        // Rebuilds all spinners on each call.
        mPriorityContainer.removeAllViews();

        for (int i = 0; i < priorityManagment.size(); i++) {
            // "id_customer" gets no spinner. Each other key gets a spinner whose id is its index
            // in the list, so ["id_customer", "id_shop", "id_currency"] gives spinners with ids 1
            // and 2.
            if (!priorityManagment.get(i).equals("id_customer")) {
                String[] items = getResources().getStringArray(R.array.priorityManagment);

                AppCompatSpinner spinner = new AppCompatSpinner(getActivity());
                ArrayAdapter adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, items);
                spinner.setAdapter(adapter);
                spinner.setId(i);

                // Preselects the entry whose key from showCameraRationale equals this priority.
                // Entries from position 3 on all map to "id_group".
                for (int j = 0; j < items.length; j++) {
                    if (showCameraRationale(j).equals(priorityManagment.get(i)))
                        spinner.setSelection(j);
                }

                ColorStateList colorStateList = ContextCompat.getColorStateList(context, R.color.solid_black);
                spinner.setSupportBackgroundTintList(colorStateList);

                spinner.setOnItemSelectedListener(priorityItemSelectedListener);
                mPriorityContainer.addView(spinner);
            }
        }
    }

    @Override
    public void setProductEnabled(boolean enable) {
        enableProduct.setChecked(enable);
    }

    /**
     * Only in two-pane mode, where the id views exist. A positive id is shown as the value, and an
     * id of zero or less sets the title to the new-product text.
     */
    @Override
    public void showProductId() {
        if (MainApp.getInstance().isTwoPane()) {
            if (getPresenter().createImageView().getId() > 0)
                productIdValueView.setText(String.valueOf(getPresenter().createImageView().getId()));
            else
                productIdTitleView.setText((getActivity().getResources().getString(R.string.new_product)));
        }
    }

    public ProductPrestaEditPresenter getPresenter() {
        return presenter5;
    }

    /**
     * The chosen day is built at local midnight, converted from milliseconds to seconds, and
     * passed to showPriceId. The text change that follows writes it back to the edited object
     * through the date text handlers.
     */
    private void showDatePicker(String selectedDate) {
        Calendar c = DateUtils.parseToCalendar(selectedDate);
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar c = Calendar.getInstance();
                c.set(year, monthOfYear, dayOfMonth, 0, 0);
                long unixTime = c.getTime().getTime() / 1000;
                showPriceId(unixTime);
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

        datePickerDialog.show();
    }

    /**
     * Does nothing when the fragment is no longer attached to an activity.
     */
    @Override
    public void closeScreen() {
        if (getActivity() != null)
            getActivity().onBackPressed();
    }

    /**
     * Which rows toggle depends on how the connection's cart version compares with "1.7" and
     * "1.6". From 1.7 on, the whole quantity container is toggled.
     */
    public void setQuantityRowsVisible(boolean visible) {
        if (VersionUtils.compareVersions(MainApp.getInstance().getCurrentConnection().getCartVersion(), "1.7") >= 0) {
            if (visible)
                mProductQuantityContainer.setVisibility(View.VISIBLE);
            else
                mProductQuantityContainer.setVisibility(View.GONE);
        } else if (VersionUtils.compareVersions(MainApp.getInstance().getCurrentConnection().getCartVersion(), "1.7") == -1 &&
                VersionUtils.compareVersions(MainApp.getInstance().getCurrentConnection().getCartVersion(), "1.6") == 1) {
            if (visible) {
                mProductQuantityRow.setVisibility(View.VISIBLE);
                mMinimumQuantityRow.setVisibility(View.VISIBLE);
                mAvailabilityDateRow.setVisibility(View.VISIBLE);
                mBehaviorWhenOutOfStockRaw.setVisibility(View.VISIBLE);
            } else {
                mProductQuantityRow.setVisibility(View.GONE);
                mMinimumQuantityRow.setVisibility(View.GONE);
                mAvailabilityDateRow.setVisibility(View.GONE);
                mBehaviorWhenOutOfStockRaw.setVisibility(View.GONE);
            }
        } else {
            if (visible) {
                mProductQuantityRow.setVisibility(View.VISIBLE);
                mMinimumQuantityRow.setVisibility(View.VISIBLE);
                mAvailabilityDateRow.setVisibility(View.VISIBLE);
            } else {
                mProductQuantityRow.setVisibility(View.GONE);
                mMinimumQuantityRow.setVisibility(View.GONE);
                mAvailabilityDateRow.setVisibility(View.GONE);
            }
        }
    }

    // Maps a priority spinner position to its priority key
    private String showCameraRationale(int pos) {
        // Positions 3 and above all map to "id_group".
        switch (pos) {
            case 0:
                return "id_shop";
            case 1:
                return "id_currency";
            case 2:
                return "id_country";
            default:
                return "id_group";
        }
    }

    /**
     * Labels come from each Manufacturer's value, and the selected index is whatever position its
     * spinner currently holds.
     */
    public class ManufacturerSpinnerAdapter extends SelectionSpinnerAdapter<Manufacturer> {

        private List<Manufacturer> items;
        private Spinner spinner;

        public ManufacturerSpinnerAdapter(List<Manufacturer> items, Spinner spinner) {
            super(items);
            this.items = items;
            this.spinner = spinner;
        }

        @Override
        protected int getSelectedIndex() {
            return spinner.getSelectedItemPosition();
        }

        @Override
        protected String getLabel(int pos) {
            return items.get(pos).getValue();
        }
    }
}
