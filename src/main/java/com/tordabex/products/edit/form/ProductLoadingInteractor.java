/*
 * Fills a product edit form from a fetched JSON result and builds the JSON request that saves it.
 * onProductFetched reads the languages, then, when a module check passes, the lookup lists
 * (manufacturers, tax classes, stock statuses, customer groups), then the product fields,
 * per-language texts and images, and pushes them into the view. switchLanguage and
 * saveCurrentLanguage copy the view's current text into nameByLanguage and descriptionByLanguage,
 * keyed by language code, so edits survive language changes. submitProduct runs
 * cleanupRemovedImages, which assembles the request from the view and those maps and passes it to
 * productSaver.uploadProduct with this presenter as callback.
 */
package com.tordabex.products.edit.form;

import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.AppUpdateHelper;
import com.tordabex.MainApp;
import com.tordabex.model.Option;
import com.tordabex.products.ProductModel;
import com.tordabex.products.SpinnerItem;
import com.tordabex.products.model.OptionGroup;
import com.tordabex.products.edit.FileUploader;
import com.tordabex.products.edit.ImageSaver;
import com.tordabex.products.edit.JsonFetcher;
import com.tordabex.products.edit.JsonUploader;
import com.tordabex.products.edit.ProductEditPresenter4;
import com.tordabex.products.edit.ProductEditScreen;
import com.tordabex.util.ImageLoader;
import com.tordabex.views.SpecialTabOpenCartView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import timber.log.Timber;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on fields it does not declare (product, productSaver, imageRemover, viewIds,
 * maxUploadBytes), which it inherits from ProductEditPresenter4.
 */
public class ProductLoadingInteractor extends ProductEditPresenter4 {

    /**
     * Languages parsed from the "languages" object, in the order its keys iterate; the first entry
     * supplies the fallback code in cleanupRemovedImages and loadLanguages.
     */
    List<Option> languages;
    /**
     * Stays -1 until switchLanguage is first called; while it is negative, switchLanguage and
     * saveCurrentLanguage skip copying view text back into the maps.
     */
    private int currentLanguage = -1;
    /**
     * Maps a language code string to the name text. It is read from "product.name", or seeded for
     * every language on a new product, and sent as "name".
     */
    private JSONObject nameByLanguage;
    /**
     * Same shape as nameByLanguage, filled from view.getSku() and sent as "description".
     */
    private JSONObject descriptionByLanguage;
    /**
     * Set by switchLanguage, or defaulted to the first language's code in loadLanguages; used to
     * pick the customer group and stock status group.
     */
    private String currentLanguageCode;
    /**
     * One OptionGroup per key of "customer_group", each with its sorted items; addSpecial uses the
     * group whose code equals currentLanguageCode.
     */
    private List<OptionGroup> customerGroups;
    /**
     * Created lazily by getSpecials; each entry is serialized with Gson into "product_special".
     */
    private List<SpecialTabOpenCartView.Special> specials;
    private List<SpinnerItem> manufacturers;
    private List<SpinnerItem> taxClasses;
    /**
     * One group per key of "stock_statuses". cleanupRemovedImages reads only group 0, while the
     * view's options come from the group matching the language code.
     */
    private List<OptionGroup> stockStatuses;
    /**
     * A mutable copy of one group's items, refilled in place by switchLanguage so the view keeps
     * the same list instance.
     */
    private List<SpinnerItem> stockOptions;
    /**
     * Holds the module check made in onProductFetched; when false, the lookup lists are never
     * built and the extra fields are not sent.
     */
    private boolean featureEnabled;
    private ProductEditView view;
    /**
     * Sent as "date_available" unless onProductFetched or setDateAvailable replaces it.
     */
    private String dateAvailable = "0000-00-00";

    public ProductLoadingInteractor(ProductEditScreen view,
                                    ProductModel product,
                                    JsonFetcher productFetcher,
                                    ImageSaver productSaver,
                                    JsonUploader imageRemover,
                                    FileUploader uploader) {
        super(view, product, productFetcher, productSaver, imageRemover, uploader);
        languages = new ArrayList<Option>();
        // The screen passed in must also be a ProductEditView, or this cast throws
        // ClassCastException.
        this.view = (ProductEditView) view;
        // Runs after super, so the inherited imageRemover field ends up holding the FileUploader,
        // not the JsonUploader argument.
        this.imageRemover = uploader;
    }

    @Override
    public void submitProduct() {
        // The request is built first because it reads joinViewIds(); clearing viewIds before that
        // would drop the deleted image ids from the request.
        cleanupRemovedImages();
        viewIds.clear();
        deleteImages();
    }

    /**
     * Returns without uploading when there is no current connection. A JSONException inside the
     * main block is logged, and the upload still runs with whatever fields were put before the
     * failure.
     */
    public void cleanupRemovedImages() {
        if (MainApp.getInstance().getCurrentConnection() == null) return;

        JSONObject jsonRequest = new JSONObject();

        try {
            // A product id of 0 or less means a new product, so no "product_id" key is sent.
            if (product.getProduct_id() > 0)
                jsonRequest.put("product_id", product.getProduct_id());

            // The first language code is the fallback key when the view has no item at
            // currentLanguage. With no languages there is no fallback key.
            String keyCode = languages.isEmpty() ? null : String.valueOf(languages.get(0).getCode());

            // When the view returns an item for currentLanguage, its code replaces the fallback,
            // so the text in the view is stored under the language being edited.
            if (view.getImageAt(currentLanguage) != null)
                keyCode = String.valueOf(view.getImageAt(currentLanguage).getCode());

            try {
                if (keyCode != null) {
                    nameByLanguage.put(keyCode, view.getDescription());
                    descriptionByLanguage.put(keyCode, view.getSku());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Sends 1 or 0 from view.isImageLoading().
            jsonRequest.put("status", view.isImageLoading() ? 1 : 0);
            jsonRequest.put("name", nameByLanguage);
            jsonRequest.put("description", descriptionByLanguage);
            jsonRequest.put("price_tax_excluded", view.getDescription2());
            jsonRequest.put("deleted_images", joinViewIds());
            // The key is put only when isPublished is true; otherwise it is absent rather than 0.
            if (view.isPublished())
                jsonRequest.put("delete_main_image", 1);

            jsonRequest.put("ean", view.getPrice());
            jsonRequest.put("model", view.getSalePrice());
            jsonRequest.put("upc", view.getWeight());
            jsonRequest.put("isbn", view.getSlug());
            jsonRequest.put("quantity", view.getMetaTitle());
            jsonRequest.put("sku", view.getMetaDescription());
            jsonRequest.put("jan", view.getMetaKeywords());
            jsonRequest.put("mpn", view.getCategory());
            jsonRequest.put("location", view.getBrand());

            // These fields are sent only when the lookup lists were built in onProductFetched
            // under the same flag.
            if (featureEnabled) {
                jsonRequest.put("minimum", view.getTaxClass());
                // view.getTabPosition() indexes group 0's items; for example, position 2 sends the
                // code of the third item. An out-of-range position throws
                // IndexOutOfBoundsException, which the JSONException handler does not catch.
                if (stockStatuses.size() > 0)
                    jsonRequest.put("stock_status_id", stockStatuses.get(0).getItems().get(view.getTabPosition()).getCode());
                // Both lists always hold at least the "0" entry added in onProductFetched, so
                // these size checks pass whenever the lists were built.
                if (taxClasses.size() > 0)
                    jsonRequest.put("tax_class_id", taxClasses.get(view.getTaxClassPosition()).getCode());
                if (manufacturers.size() > 0)
                    jsonRequest.put("manufacturer_id", manufacturers.get(view.getStockStatus()).getCode());
                jsonRequest.put("date_available", dateAvailable);
                // Shipping and subtract are sent as the strings "1" or "0", unlike status, which
                // is sent as an int.
                jsonRequest.put("shipping", String.valueOf(view.isEnabled() ? 1 : 0));
                jsonRequest.put("subtract", String.valueOf(view.isStockManaged() ? 1 : 0));

                Gson gson = new Gson();
                JSONArray array = new JSONArray();
                // Each special is turned into JSON text by Gson and parsed back into a JSONObject,
                // so it nests as an object and not as a quoted string.
                for (int i = 0; i < getSpecials().size(); i++) {
                    array.put(new JSONObject(gson.toJson(getSpecials().get(i))));
                }
                jsonRequest.put("product_special", array);
            }

        } catch (JSONException e) {
            Timber.e(e);
        }

        // a product without an id yet is sent as a new one
        productSaver.uploadProduct(view.getActivity2(), jsonRequest, product.getProduct_id() < 1, this);
    }

    @Override
    protected void onFormReady() {
        // Runs on form ready and from onCancel, dropping any specials that were added or loaded.
        getSpecials().clear();
        view.refreshVariants();
    }

    @Override
    public void onProductFetched(JSONObject result) {
        // super runs first. A null result then shows the empty state and returns before
        // nameByLanguage and descriptionByLanguage are assigned.
        super.onProductFetched(result);
        view.hideLoading2();
        view.showLoading2();
        view.resetImages();

        if (result == null) {
            view.showEmpty();
            return;
        }

        // Must run before any languages.get(...) below.
        loadLanguages(result);

        // optInt yields 0 when the key is missing.
        maxUploadBytes = result.optInt("max_file_upload_in_bytes");
        view.hideEmpty();
        view.onReload();

        featureEnabled = AppUpdateHelper.getInstance().isModuleSupported(5010);
        if (featureEnabled) {
            manufacturers = new ArrayList<>();
            // The "0" entry is added before sorting, so where it lands depends on SpinnerItem's
            // ordering.
            manufacturers.add(new SpinnerItem("0", MainApp.getInstance().getResources().getString(R.string.none)));
            JSONObject attributes = result.optJSONObject("manufacturers");
            if (attributes != null) {
                Iterator<String> it = attributes.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    String value = attributes.optString(key);
                    manufacturers.add(new SpinnerItem(key, value));
                }
                Collections.sort(manufacturers);
                // The view gets the list only when the "manufacturers" object exists; otherwise
                // the list holds just the "0" entry.
                view.showAttributes(manufacturers);
            }
            taxClasses = new ArrayList<>();
            taxClasses.add(new SpinnerItem("0", MainApp.getInstance().getResources().getString(R.string.none)));
            JSONObject taxAttributes = result.optJSONObject("tax_classes");
            if (taxAttributes != null) {
                Iterator<String> it = taxAttributes.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    String value = taxAttributes.optString(key);
                    taxClasses.add(new SpinnerItem(key, value));
                }
                Collections.sort(taxClasses);
                view.setExtraAttributes(taxClasses);
            }
            stockStatuses = new ArrayList<>();
            JSONObject toppingAttributes = result.optJSONObject("stock_statuses");
            // Each key maps to an object of item code to label; every inner list is sorted and
            // wrapped as a group under that key.
            if (toppingAttributes != null) {
                Iterator<String> it = toppingAttributes.keys();
                while (it.hasNext()) {
                    List<SpinnerItem> list = new ArrayList<>();
                    String key = it.next();
                    JSONObject attrs = toppingAttributes.optJSONObject(key);
                    Iterator<String> itr = attrs.keys();
                    while (itr.hasNext()) {
                        String key2 = itr.next();
                        String value = attrs.optString(key2);
                        list.add(new SpinnerItem(key2, value));
                    }

                    Collections.sort(list);
                    stockStatuses.add(new OptionGroup(key, list));
                }

                // Picks the group whose code equals the language at view.getVariantCount();
                // indexOfGroup falls back to group 0 when nothing matches. The copy lets
                // switchLanguage refill stockOptions without changing the group itself.
                String language = String.valueOf(languages.get(view.getVariantCount()).getCode());
                stockOptions = new ArrayList<>(stockStatuses.get(indexOfGroup(language, stockStatuses)).getItems());
                view.setAttributes(stockOptions);
            }

            customerGroups = new ArrayList<>();
            JSONObject groupAttributes = result.optJSONObject("customer_group");
            if (groupAttributes != null) {
                Iterator<String> it = groupAttributes.keys();
                while (it.hasNext()) {
                    List<SpinnerItem> list = new ArrayList<>();
                    String key = it.next();
                    JSONObject attrs = groupAttributes.optJSONObject(key);
                    Iterator<String> itr = attrs.keys();
                    while (itr.hasNext()) {
                        String key2 = itr.next();
                        String value = attrs.optString(key2);
                        list.add(new SpinnerItem(key2, value));
                    }
                    Collections.sort(list);
                    customerGroups.add(new OptionGroup(key, list));
                }
            }

        }

        try {
            if (result.has("product")) {
                JSONObject product = result.getJSONObject("product");

                if (featureEnabled) {
                    // Creates the list if needed; parsed specials are appended to whatever it
                    // already holds.
                    getSpecials();
                    JSONArray array = product.optJSONArray("product_special");
                    Gson gson = new Gson();
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            // Each array element is converted to text and parsed by Gson into a
                            // Special.
                            SpecialTabOpenCartView.Special special = gson.fromJson(array.get(i).toString(), SpecialTabOpenCartView.Special.class);
                            getSpecials().add(special);
                        }

                        view.setVariants(customerGroups, String.valueOf(languages.get(view.getVariantCount()).getCode()), getSpecials());
                    }
                }

                // getJSONObject throws when "name" or "description" is missing. The catch below
                // then skips the remaining fields and the images.
                nameByLanguage = product.getJSONObject("name");
                descriptionByLanguage = product.getJSONObject("description");

                view.setPublished(product.optInt("status") == 1);
                view.setTabPosition(view.isImageLoading() ? R.string.str_yes : R.string.str_no);

                // optDouble returns NaN for a missing key, which String.valueOf shows as "NaN".
                view.setWeight(String.valueOf(product.optDouble("price_tax_excluded")));
                view.setSlug(product.optString("isbn"));
                view.setPrice(product.optString("model"));
                view.setTaxClass(product.optString("upc"));
                view.setBrandName(product.optString("ean"));
                view.setMetaKeywords(product.optString("sku"));
                view.setMetaDescription(product.optString("jan"));
                view.setDescription(product.optString("mpn"));
                view.setCategory(product.optString("location"));
                view.setMetaTitle(product.optString("quantity"));
                view.setNotes(product.optString("minimum"));
                view.setBarcode(product.optString("date_available"));
                // optString gives "" when the key is missing, so a later save sends an empty date
                // rather than the default.
                dateAvailable = product.optString("date_available");

                if (product.optInt("shipping") == 1)
                    view.showProgress();
                else
                    view.hideProgress();

                if (product.optInt("subtract") == 1)
                    view.showImagePicker2();
                else
                    view.showSpecials();

                if (featureEnabled) {
                    // indexOfOption returns 0 for an unknown id, so it selects the first sorted
                    // entry.
                    view.setStockQuantity(indexOfOption(product.optString("manufacturer_id"), manufacturers));
                    view.setDisplayOrder(indexOfOption(product.optString("tax_class_id"), taxClasses));
                    // stockStatuses is empty when "stock_statuses" was absent; the guard avoids
                    // get(0) on it.
                    if (!stockStatuses.isEmpty())
                        view.setStockStatus(indexOfOption(product.optString("stock_status_id"), stockStatuses.get(0).getItems()));
                }

                // Shows the name and description stored for the language at
                // view.getVariantCount(); a missing code shows "".
                view.showError(nameByLanguage.optString(String.valueOf(languages.get(view.getVariantCount()).getCode())));
                view.setTaxRate(descriptionByLanguage.optString(String.valueOf(languages.get(view.getVariantCount()).getCode())));

                loadImages(result);

            } else {

                // For a new product, every language starts with the view's current text, and the
                // inherited product field is replaced with a fresh ProductModel.
                nameByLanguage = new JSONObject();
                descriptionByLanguage = new JSONObject();

                for (int i = 0; i < languages.size(); i++) {
                    nameByLanguage.put(String.valueOf(languages.get(i).getCode()), view.getDescription());
                    descriptionByLanguage.put(String.valueOf(languages.get(i).getCode()), view.getSku());
                }

                product = new ProductModel();
            }

        } catch (JSONException e) {
            Timber.e(e);
        }

        // Runs on both paths, and also after a logged JSONException.
        view.clearImages2();
        view.onSaveClicked();
    }

    /**
     * Saves the view's text under the outgoing language, skipped on the first call while
     * currentLanguage is -1, then shows the incoming language's text. For example, moving from
     * code 1 to code 2 stores the edits under "1" and shows the "2" entries, or "" where there are
     * none.
     */
    void switchLanguage(int position) {
        if (currentLanguage >= 0) {
            currentLanguageCode = String.valueOf(view.getImageAt(currentLanguage).getCode());
            try {
                nameByLanguage.put(currentLanguageCode, view.getDescription());
                descriptionByLanguage.put(currentLanguageCode, view.getSku());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        currentLanguage = position;
        currentLanguageCode = String.valueOf(view.getImageAt(currentLanguage).getCode());
        view.showImageChooser();
        view.showError(nameByLanguage.optString(currentLanguageCode));
        view.setTaxRate(descriptionByLanguage.optString(currentLanguageCode));
        // stockStatuses is non-empty only if the block that also created stockOptions ran, so
        // stockOptions is set here.
        if (featureEnabled && !stockStatuses.isEmpty()) {
            stockOptions.clear();
            stockOptions.addAll(stockStatuses.get(indexOfGroup(currentLanguageCode, stockStatuses)).getItems());
            view.setAttributes(stockOptions);
        }
        view.setExtraSpecialName(currentLanguageCode);
        view.clearImages2();
        view.notifyLanguageDataChanged();
    }

    private void loadLanguages(JSONObject data) {
        // Without a "languages" key, the previous list is kept unchanged.
        if (!data.has("languages")) return;

        try {
            JSONObject langs = data.getJSONObject("languages");
            Iterator<String> it = langs.keys();

            languages.clear();

            while (it.hasNext()) {
                String key = it.next();
                Option option = new Option();
                // Keys must be integer strings; a NumberFormatException is not caught here.
                option.setCode(Integer.parseInt(key));
                option.setLabel(langs.getString(key));
                languages.add(option);
            }

            // With more than one language the view offers a choice. With one or none,
            // saveCurrentLanguage runs, which does nothing while currentLanguage is -1.
            if (languages.size() > 1) {
                view.showOptions(languages.toArray());
            } else {
                saveCurrentLanguage();
            }

            // An empty "languages" object leaves no code to choose.
            if (currentLanguageCode == null && !languages.isEmpty()) currentLanguageCode = String.valueOf(languages.get(0).getCode());

        } catch (JSONException e) {
            Timber.e(e);
        }
    }

    /**
     * Copies the view text into both maps under the current language's code, then shows the stored
     * values again.
     */
    private void saveCurrentLanguage() {
        if (currentLanguage >= 0) {
            String code = String.valueOf(view.getImageAt(currentLanguage).getCode());
            try {
                nameByLanguage.put(code, view.getDescription());
                descriptionByLanguage.put(code, view.getSku());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            view.showError(nameByLanguage.optString(code));
            view.setTaxRate(descriptionByLanguage.optString(code));
        }
    }

    /**
     * Linear search on code with equals. It returns 0 both for a miss and for an empty list, so
     * callers cannot tell a miss from a match at index 0.
     */
    private int indexOfOption(String key, List<SpinnerItem> items) {
        int count = items.size();
        for (int i = 0; i < count; i++) {
            if (items.get(i).getCode().equals(key))
                return i;
        }
        return 0;
    }

    /**
     * Same search and same fallback to 0 as indexOfOption, over groups.
     */
    private int indexOfGroup(String key, List<OptionGroup> items) {
        int count = items.size();
        for (int i = 0; i < count; i++) {
            if (items.get(i).getCode().equals(key))
                return i;
        }
        return 0;
    }

    /**
     * A JSONException in the main-image block is logged, and the gallery images are still
     * attempted.
     */
    private void loadImages(JSONObject result) {
        try {
            JSONObject product = result.getJSONObject("product");
            String uri = product.optString("main_image");
            ImageView imageView = createImageView();
            showMainImage(imageView, uri);
            showPlaceholder(createImageView(), result.optString("image_placeholder"), TextUtils.isEmpty(uri));
        } catch (JSONException e) {
            Timber.e(e);
        }

        if (!result.has("images")) return;

        try {
            JSONArray array = result.getJSONArray("images");
            final int count = array.length();

            for (int i = 0; i < count; i++) {
                JSONObject json = array.getJSONObject(i);

                ImageView imageView = createImageView();
                // Each view carries the server's image id; getInt throws on a missing "id_image",
                // which stops the remaining images.
                imageView.setId(json.getInt("id_image"));

                view.removeImageView(imageView);
                view.markImageDeleted(imageView);

                ImageLoader.loadImage(view.getActivity2().getApplication(), json.getString("image_url"), null, imageView, null);
            }
        } catch (JSONException e) {
            Timber.e(e);
        }
    }

    /************************************************************
     * Main image
     ************************************************************/

    private void showMainImage(ImageView imageView, String uri) {
        // With an empty uri no view call is made at all.
        if (!TextUtils.isEmpty(uri)) {
            ImageLoader.loadImage(view.getActivity2().getApplication(), uri, null, imageView, null);
            view.setImageView(imageView, !TextUtils.isEmpty(uri));
            view.hideImage(imageView);
            view.openGallery();
        }
    }

    /**
     * Loads a non-empty uri into view.getImageView(), not into the ImageView argument, then calls
     * setImageView on it with false.
     */
    private void showPlaceholder(ImageView imageView, String uri, boolean visibility) {
        if (!TextUtils.isEmpty(uri))
            ImageLoader.loadImage(view.getActivity2().getApplication(), uri, null, view.getImageView(), null);
        view.setImageView(view.getImageView(), false);
    }

    /**
     * Builds a 100dp square view with 4dp side margins and a border background.
     */
    private ImageView createImageView() {
        int width = ImageLoader.dpToPx(100, view.getActivity2().getResources());
        int margin = ImageLoader.dpToPx(4, view.getActivity2().getResources());

        ImageView imageView = new ImageView(view.getActivity2().getApplication());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
        params.setMargins(margin, 0, margin, 0);
        imageView.setLayoutParams(params);

        // View.setBackground exists only from API 16, so older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16)
            imageView.setBackground(ContextCompat.getDrawable(view.getActivity2().getApplication(), R.drawable.image_border));
        else {
            imageView.setBackgroundDrawable(ContextCompat.getDrawable(view.getActivity2().getApplication(), R.drawable.image_border));
        }

        return imageView;
    }

    /**
     * Ids 5 to 8 each route the text to one setter; any other id is ignored.
     */
    public void updateField(String text, int id) {
        switch (id) {
            case 5:
                view.setBrandName(text);
                break;
            case 6:
                view.setTaxClass(text);
                break;
            case 7:
                view.setSlug(text);
                break;
            case 8:
                view.setMetaDescription(text);
                break;
        }
    }

    /**
     * The new special takes the first item code of the customer group matching
     * currentLanguageCode. With no matching group it returns without adding. It needs
     * customerGroups built by onProductFetched, and the matching group must have at least one
     * item.
     */
    public void addSpecial() {
        SpecialTabOpenCartView.Special special = new SpecialTabOpenCartView.Special();

        List<SpinnerItem> groupOptions = getCustomerGroupOptions(currentLanguageCode);
        if (groupOptions == null)
            return;
        special.customer_group_id = groupOptions.get(0).getCode();

        getSpecials().add(special);
        view.showVariants(customerGroups, currentLanguageCode, getSpecials());
    }

    /**
     * Lazily creates the list so callers never see null.
     */
    private List<SpecialTabOpenCartView.Special> getSpecials() {
        if (specials == null)
            specials = new ArrayList<>();

        return specials;
    }

    @Override
    public void onCancel() {
        super.onCancel();
        onFormReady();
    }

    /**
     * Returns null when no group code equals the key.
     */
    private List<SpinnerItem> getCustomerGroupOptions(String key) {
        for (int i = 0; i < customerGroups.size(); i++) {
            if (customerGroups.get(i).getCode().equals(key))
                return customerGroups.get(i).getItems();
        }
        return null;
    }

    /**
     * The value is sent as "date_available" on the next save, unless onProductFetched overwrites
     * it first.
     */
    public void setDateAvailable(String date) {
        dateAvailable = date;
    }

    public String getDateAvailable() {
        return dateAvailable;
    }
}
