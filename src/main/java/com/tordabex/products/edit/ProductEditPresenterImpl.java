/*
 * Runs a product edit screen: it asks the loader to fetch a product, fills the view from the
 * returned JSON, and keeps per-language name and description JSON in step with the visible fields
 * until it builds a save request from the visible rows. Picked or captured images pass a size
 * check and go to the image saver, whose onSaveStarted and onImageSaved callbacks add views and
 * record ImageItem entries in the images list. Server images the user removes are tracked only by
 * id in deletedImageIds. onDestroy sends the product JSON, hands the images list to the file
 * uploader and then clears both lists. Nearly every method uses the shared screen field, which
 * reloadData sets to null, after which onProductFetched and onProductUploaded return early.
 */
package com.tordabex.products.edit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.model.Choice;
import com.tordabex.model.Option;
import com.tordabex.util.DebugLog;
import com.tordabex.util.ImageLoader;
import com.cyrilor.util.KeyboardUtils;
import timber.log.Timber;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the callback for all four collaborators: each of them receives this presenter as the
 * last argument of the call that starts its work.
 */
class ProductEditPresenterImpl implements ImageSaver.Callback,
        JsonFetcher.Callback,
        JsonUploader.Callback,
        FileUploader.Callback,
        ProductEditPresenter {

    private ProductEditView2 screen;
    private JsonFetcher productLoader;
    private ImageSaver bitmapUploader;
    private JsonUploader productSaver;
    /**
     * Receives the images list through uploadImages in deleteRemovedImages.
     */
    private FileUploader imageDeleter;

    /**
     * Language-keyed maps of the product's texts, keyed by the language code as a string;
     * onProductFetched fills them, and applyLanguage and updateJsonFromFields write the field
     * values back before a save.
     */
    private JSONObject nameJson;
    private JSONObject descriptionJson;
    /**
     * Stays null until a fetched product has description_short, and onDestroy adds it to the
     * request only when it is non-null.
     */
    private JSONObject shortDescriptionJson;

    /**
     * Set by onImageCaptured and cleared by onPermissionResult; retryPendingUpload passes it to
     * handleImage when the view is created or destroyed.
     */
    private Uri pendingUri;
    /**
     * Upload limit from the fetch response; 0, which optInt also returns for a missing key, turns
     * off the size check in isOversized.
     */
    private int maxFileUploadBytes = 0;
    /**
     * Index into the screen's language list of the language whose text is currently in the fields;
     * -1 means none has been chosen, and updateJsonFromFields and applyLanguage each handle that
     * case separately.
     */
    private int languageIndex = -1;
    /**
     * Index into the Choice array given to setTaxRates, where 0 is the no-tax entry; onDestroy
     * sends the code of the choice at this index.
     */
    private int taxRuleGroupIndex = 0;
    /**
     * onResume checks this together with a current connection id of -1 to show a save confirmation
     * instead of saving right away.
     */
    private boolean multistoreEnabled = false;
    private boolean imageRemoved = false;

    /**
     * Ids of server images the user hid, sent as one comma-separated string under deleted_images.
     */
    private List<Integer> deletedImageIds = new ArrayList<>();
    /**
     * ImageItem entries from the image saver, in the order their saves finished.
     */
    private List<ImageItem> images = new ArrayList<>();
    // Id for the next saved image
    private int nextImageId = 0;

    /**
     * Only stores the view and the collaborators; nothing is fetched until refreshList runs.
     */
    ProductEditPresenterImpl(ProductEditView2 screen,
                          JsonFetcher productLoader,
                          ImageSaver bitmapUploader,
                          JsonUploader productSaver,
                          FileUploader imageDeleter) {
        this.screen = screen;
        this.productLoader = productLoader;
        this.bitmapUploader = bitmapUploader;
        this.productSaver = productSaver;
        this.imageDeleter = imageDeleter;
    }

    @Override
    public void refreshList() {
        // Passes this presenter as the callback, so the fetched product is handled by its callback
        // methods such as onProductFetched.
        productLoader.fetchProduct(screen.getActivityHost(), screen.getProductId(), this);
    }

    @Override
    public void reloadData() {
        // Once this runs, onProductFetched and onProductUploaded return early, while most other
        // methods use screen directly and so must not be called afterwards.
        screen = null;
    }

    @Override
    public void onTextChanged(String value) {
        // A null value leaves the field unchanged.
        if (value != null)
            screen.setEan(value);
    }

    @Override
    public void onIsbnChanged(String value) {
        if (value != null)
            screen.setIsbn(value);
    }

    @Override
    public void onCodeChanged(String value) {
        if (value != null)
            screen.setUpc(value);
    }

    @Override
    public void onPriceChanged(String value) {
        // Writes the value into the JAN field; null is ignored.
        if (value != null)
            screen.setJan(value);
    }

    @Override
    public void onViewCreated() {
        // Retries a captured image still held in pendingUri, without compression; the save menu is
        // enabled whether or not there was one.
        retryPendingUpload(false);
        screen.enableSaveMenu();
    }

    @Override
    public void onViewDestroyed() {
        // Same retry as onViewCreated, but with compression on.
        retryPendingUpload(true);
        screen.enableSaveMenu();
    }

    @Override
    public void prepareCameraOutput(Uri uri) {
        // Camera images take the uncompressed path, while onGalleryImagePicked passes true for
        // compression.
        handleImage(uri, false);
    }

    @Override
    public void onGalleryImagePicked(Uri image) {
        handleImage(image, true);
    }

    @Override
    public void onLanguageSelected(int position) {
        // Selecting the current position again does nothing, so saving is not enabled.
        if (position == taxRuleGroupIndex) {
            return;
        }
        // The position is stored in taxRuleGroupIndex, which onDestroy uses to pick the tax code
        // for the request.
        taxRuleGroupIndex = position;
        screen.enableSaveMenu();
    }


    @Override
    public void setSelectedOption(int i, Option option) {
        // applyLanguage must run before languageIndex changes, because it first stores the fields
        // under the language at the old index and then loads the new option's text.
        applyLanguage(option);
        languageIndex = i;
        screen.notifyLanguageChanged();
    }

    @Override
    public void onImageListChanged() {
        screen.enableSaveMenu();
    }

    @Override
    public void onEanScanRequested() {
        screen.requestEanScan();
    }

    @Override
    public void onUpcScanRequested() {
        screen.requestUpcScan();
    }

    @Override
    public void onIsbnScanRequested() {
        screen.requestIsbnScan();
    }

    @Override
    public void onJanScanRequested() {
        screen.requestJanScan();
    }

    @Override
    public void onUploadFinished() {
        screen.enableSaveMenu();
    }

    @Override
    public void addImageFromUri(Uri uri, boolean compress) {
        try {
            // Decodes the whole image through the content resolver; an IOException shows a generic
            // error and nothing is saved.
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(MainApp.getInstance().getContentResolver(), uri);
            // Each new image gets the next id in sequence.
            bitmapUploader.saveImage(bitmap, uri, screen.getProductId(), nextImageId++, maxFileUploadBytes, compress, this);
            screen.enableSaveMenu();
        } catch (IOException e) {
            Timber.e(e);
            screen.showErrorResource(R.string.something_went_wrong);
        }
    }

    @Override
    public void onPermissionResult(boolean permissionGranted) {
        // Clears any earlier capture before a new one is requested, so retryPendingUpload won't
        // send the old uri again.
        pendingUri = null;
        screen.requestCaptureImage(permissionGranted);
    }

    @Override
    public void onStoragePermissionResult(boolean permissionGranted) {
        screen.requestPickImage(permissionGranted);
    }

    @Override
    public void deleteImage(View v) {
        // Views built from server images carry id_image as their view id, while views for newly
        // saved images keep the default id of -1 and hold their ImageItem in the tag. A
        // non-negative id therefore marks a server image to delete on save.
        if (v.getId() > -1) {
            deletedImageIds.add(v.getId());
            v.setVisibility(View.GONE);

            screen.enableSaveMenu();
            return;
        }
        // A view with a negative id and no tag has nothing in the images list, so it is only
        // hidden.
        ImageItem image = (ImageItem) v.getTag();
        if (image == null) {
            v.setVisibility(View.GONE);
            screen.enableSaveMenu();
            return;
        }

        // Matches on ImageItem id rather than on the reference and removes only the first match;
        // breaking right after remove stops the for-each before it touches the changed list.
        for (ImageItem currentImage : images) {
            if (currentImage.getId() == image.getId()) {
                images.remove(currentImage);
                break;
            }
        }

        v.setVisibility(View.GONE);
        screen.enableSaveMenu();
    }

    @Override
    public void onImageClicked(View v) {
        // The flag is set before deleteImage, which enables saving.
        imageRemoved = true;
        deleteImage(v);
        // Afterwards the main image area shows the placeholder instead of the image list.
        screen.hideMainImageList();
        screen.showMainImagePlaceholder();
    }

    @Override
    public void onResume() {
        KeyboardUtils.hideKeyboard(screen.getActivityHost(), screen.getWindowToken());
        // With multistore on and a current connection whose id is -1, the user is asked to
        // confirm; otherwise onDestroy builds and sends the save request at once.
        if (multistoreEnabled && MainApp.getInstance().getCurrentConnection() != null
                && MainApp.getInstance().getCurrentConnection().id == -1) {
            screen.showSaveConfirmation();
            return;
        }
        onDestroy();
    }

    @Override
    public void onPause() {
        KeyboardUtils.hideKeyboard(screen.getActivityHost(), screen.getWindowToken());

        // Clears every image view, both lists and the tax index and disables saving, then
        // refetches the product so the screen is rebuilt from the server's data.
        screen.removeMainImageViews();
        screen.removeImageViews();
        screen.removePlaceholderViews();
        screen.disableSaveMenu();
        images.clear();
        deletedImageIds.clear();
        // Reset to the no-tax entry; populateTaxGroups sets it again only if a group id matches
        // the product's id_tax_rules_group.
        taxRuleGroupIndex = 0;
        refreshList();
    }

    @Override
    public void onDestroy() {
        // With no current connection nothing is sent and both image lists are kept.
        if (MainApp.getInstance().getCurrentConnection() == null) {
            return;
        }
        // Copies the visible name and description fields into the JSON maps first, so the request
        // carries the latest edits for the current language.
        updateJsonFromFields();

        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("product_id", screen.getProductId());
            requestJson.put("status", screen.isProductEnabled() ? 1 : 0);
            requestJson.put("name", nameJson);
            requestJson.put("description", descriptionJson);
            requestJson.put("price_tax_excluded", screen.getPriceTaxExcluded());
            // An empty string when nothing was removed; for removed ids 12 and 15 it is "12,15".
            requestJson.put("deleted_images", buildDeletedImageIds());

            if (screen.isTaxesRowVisible()) {
                // Index 0 is the no-tax choice, built with code -1.
                requestJson.put("id_tax_rules_group", screen.getTaxRateAt(taxRuleGroupIndex).getCode());
            }

            if (shortDescriptionJson != null) {
                requestJson.put("description_short", shortDescriptionJson);
            }
            // Each optional field is sent only when its row is visible, and onProductFetched shows
            // a row only when the fetched product had that key.
            if (screen.isEanRowVisible()) {
                requestJson.put("ean", screen.getEan());
            }
            if (screen.isModelRowVisible()) {
                requestJson.put("model", screen.getModel());
            }
            if (screen.isUpcRowVisible()) {
                requestJson.put("upc", screen.getUpc());
            }
            if (screen.isReferenceRowVisible()) {
                requestJson.put("reference", screen.getReference());
            }
            if (screen.isIsbnRowVisible()) {
                requestJson.put("isbn", screen.getIsbn());
            }
            if (screen.isQuantityRowVisible()) {
                requestJson.put("quantity", screen.getQuantity());
            }
            if (screen.isSkuRowVisible()) {
                requestJson.put("sku", screen.getSku());
            }
            if (screen.isJanRowVisible()) {
                requestJson.put("jan", screen.getJan());
            }
            if (screen.isMpnRowVisible()) {
                requestJson.put("mpn", screen.getMpn());
            }
            if (screen.isLocationRowVisible()) {
                requestJson.put("location", screen.getLocation());
            }

        } catch (JSONException e) {
            Timber.e(e);
        }

        // The third argument is true for product ids below 1.
        productSaver.uploadProduct(screen.getActivityHost(), requestJson, screen.getProductId() < 1, this);
        deleteRemovedImages();

        // Both lists are emptied after the product upload and the image upload have been started,
        // so the next save starts with empty lists.
        deletedImageIds.clear();
        images.clear();
    }

    @Override
    public void onImageCaptured(Uri uri) {
        // Only stores the uri; retryPendingUpload handles it the next time the view is created or
        // destroyed.
        this.pendingUri = uri;
    }

    @Override
    public int getLanguageIndex() {
        return languageIndex;
    }

    @Override
    public int getTaxRuleGroupIndex() {
        return taxRuleGroupIndex;
    }

    @Override
    public void onFetchFailed() {
        // Resets the language index and returns the screen to its loading state, with both sets of
        // text watchers removed.
        languageIndex = -1;
        screen.removeTextWatchers();
        screen.hideContent();
        screen.showProgressBar();
        screen.hideLanguages();
        screen.hideMainImageList();
        screen.removeMainTextWatchers();
    }

    @Override
    public void onProductFetched(JSONObject responseJson) {
        // Returns when reloadData has dropped the view before the response arrived.
        if (screen == null) {
            return;
        }
        screen.hideProgressBar();

        // A null response shows the empty state and leaves the stored JSON as it was.
        if (responseJson == null) {
            screen.showEmpty();
            return;
        }

        // optInt returns 0 for missing keys, which means no upload limit and multistore off.
        maxFileUploadBytes = responseJson.optInt("max_file_upload_in_bytes");
        multistoreEnabled = responseJson.optInt("multistore_enabled") == 1;
        // Text watchers are removed while fields are filled in code and added back at the end.
        screen.removeTextWatchers();
        screen.showContent();

        try {
            final JSONObject productJson = responseJson.getJSONObject("product");
            if (responseJson.has("currency")) {
                responseJson.getJSONObject("currency");
            }
            // name and description are required; if either is missing the rest of the fill is
            // skipped, but the save menu and watchers are still enabled after the catch.
            nameJson = productJson.getJSONObject("name");
            descriptionJson = productJson.getJSONObject("description");

            screen.setProductEnabled(productJson.optInt("status") == 1);
            screen.setEnableText(screen.isProductEnabled() ? R.string.str_yes : R.string.str_no);

            if (productJson.has("description_short")) {
                screen.showShortDescriptionRow();
                shortDescriptionJson = productJson.getJSONObject("description_short");
            }
            screen.setPriceTaxExcludedTitle(screen.getActivityHost().getString(R.string.str_price));
            screen.setPriceTaxExcludedValue(String.valueOf(productJson.optString("price_tax_excluded")));
            screen.setEanTitle(R.string.ean);

            // Each optional row is shown only when the product has that key, and onDestroy later
            // sends only the fields whose rows are visible.
            if (productJson.has("reference")) {
                screen.showReferenceRow();
                screen.setReference(productJson.getString("reference"));
            }
            if (productJson.has("isbn")) {
                screen.showIsbnRow();
                screen.setIsbn(productJson.getString("isbn"));
            }
            if (productJson.has("model")) {
                screen.showModelRow();
                screen.setModelValue(productJson.getString("model"));
            }
            if (productJson.has("upc")) {
                screen.showUpcRow();
                screen.setUpc(productJson.getString("upc"));
            }
            if (productJson.has("ean")) {
                screen.showEanRow();
                screen.setEan(productJson.getString("ean"));
            }
            if (productJson.has("sku")) {
                screen.showSkuRow();
                screen.setSku(productJson.getString("sku"));
            }
            if (productJson.has("jan")) {
                screen.showJanRow();
                screen.setJan(productJson.getString("jan"));
            }
            if (productJson.has("mpn")) {
                screen.showMpnRow();
                screen.setMpn(productJson.getString("mpn"));
            }
            if (productJson.has("location")) {
                screen.showLocationRow();
                screen.setLocation(productJson.getString("location"));
            }
            if (productJson.has("quantity")) {
                screen.showQuantityRow();
                screen.setQuantity(productJson.getString("quantity"));
            }

            // These run after nameJson and descriptionJson are set, because populateLanguages may
            // call applyLanguage, which reads them.
            populateTaxGroups(responseJson, productJson.optInt("id_tax_rules_group"));
            populateLanguages(responseJson);
            populateImages(responseJson);

        } catch (JSONException e) {
            Timber.e(e);
        }

        screen.enableSaveMenu();
        screen.addTextWatchers();
    }

    @Override
    public void onSaveStarted(boolean isMainImage) {
        // Other images only show a progress indicator.
        if (!isMainImage) {
            screen.showAddImageProgress();
            return;
        }

        // For a main image, the current main image views and the placeholder are cleared first.
        screen.removeMainImageViews();
        screen.hideMainImagePlaceholder();
        screen.showAddMainImageProgress();
        // Drops each entry marked isNewImage from images, deleting the local file of those already
        // uploaded, before onImageSaved adds the new main image.
        removeDeletedImages();
    }

    @Override
    public void onImageSaved(ImageItem productImage, boolean isMainImage) {
        // Hides the progress that onSaveStarted showed for this kind of image.
        if (isMainImage)
            screen.hideAddMainImageProgress();
        else
            screen.hideAddImageProgress();

        // A null item means the save failed; the progress indicator is already hidden, so only an
        // error is shown.
        if (productImage == null) {
            screen.showErrorResource(R.string.something_went_wrong);
            return;
        }
        ImageView imageView = createImageView();
        // The thumbnail is decoded downsampled from the item's uri, and the tag keeps the item so
        // deleteImage can find it later.
        imageView.setImageBitmap(decodeSampledBitmap(productImage.getUri()));
        imageView.setTag(productImage);

        if (isMainImage) {
            screen.hideMainImagePlaceholder();
            screen.showMainImageList();
            // A main image gets the main image menu with true; other images get the regular image
            // menu.
            screen.bindMainImageMenu(imageView, true);
            screen.addMainImageView(imageView);
        } else {
            screen.bindImageMenu(imageView);
            screen.addImageView(imageView);
        }

        // Added last, so a failed save leaves images unchanged.
        images.add(productImage);
    }

    @Override
    public void onProductUploaded(JSONObject responseJson) {
        // Same early return as in onProductFetched.
        if (screen == null) {
            return;
        }
        screen.showContent();
        screen.hideProgressBar();

        // A null response only re-enables the save menu.
        if (responseJson == null) {
            screen.enableSaveMenu();
            return;
        }

        // success shows the completed message through the error display; error shows its message
        // if it is non-empty and re-enables saving; a response with neither key leaves the save
        // menu as it was.
        if (responseJson.has("success")) {
            screen.showErrorResource(R.string.msg_operation_completed);
        } else if (responseJson.has("error")) {
            String message = responseJson.optString("error");
            if (!message.isEmpty()) {
                screen.showToast(message);
            }
            screen.enableSaveMenu();
        }
    }

    @Override
    public void onImageUploaded(ImageItem productImage) {
        screen.clearImageClickListener(productImage);
    }

    @Override
    public void onImageFileUploaded(ImageItem productImage, File file) {
        // The local file is deleted only when it is given and the item reports it as uploaded;
        // delete errors are logged, not thrown.
        if (file == null || !productImage.isUploaded()) {
            return;
        }
        try {
            if (file.delete()) {
                DebugLog.log("File was deleted - " + file.getPath());
            }
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    @Override
    public void onUploadFailed() {
        // Leaves the screen in its loading state with saving disabled.
        screen.showProgressBar();
        screen.hideContent();
        screen.disableSaveMenu();
    }

    private void retryPendingUpload(boolean compress) {
        // Nothing to do unless a captured image is waiting.
        if (pendingUri == null) {
            return;
        }
        handleImage(pendingUri, compress);
    }

    private void handleImage(Uri uri, boolean compress) {
        // Oversized images go to a dialog that is given the uri and the compress flag; others are
        // added at once.
        if (isOversized(uri)) {
            screen.showLargeImageDialog(uri, compress);
        } else {
            addImageFromUri(uri, compress);
        }
    }

    private boolean isOversized(Uri uri) {
        // With no limit (0) the file isn't measured; with a limit of 2000000 bytes, a 3000000-byte
        // file counts as oversized.
        return maxFileUploadBytes > 0
                && new File(ImageLoader.getPathFromUri(uri)).length() > maxFileUploadBytes;
    }

    private void updateJsonFromFields() {
        try {
            String currentCode;
            // The unset -1 falls back to the first key of nameJson, in the order names() returns
            // them.
            if (languageIndex >= 0) {
                currentCode = String.valueOf(screen.getLanguageAt(languageIndex).getCode());
            } else {
                currentCode = nameJson.names().getString(0);
            }
            nameJson.put(currentCode, screen.getProductName());
            descriptionJson.put(currentCode, screen.getDescription());
            // The short description is written only when its row is visible.
            if (screen.isShortDescriptionVisible()) {
                shortDescriptionJson.put(currentCode, screen.getDescriptionShort());
            }
        } catch (JSONException e) {
            Timber.e(e);
        }
    }

    private String buildDeletedImageIds() {
        // first is cleared after the first id, so only later ids get a leading comma; ids are
        // joined with no spaces.
        StringBuilder builder = new StringBuilder("");
        boolean first = true;
        for (Integer id : deletedImageIds) {
            if (!first)
                builder.append(",");
            builder.append(id);
            first = false;
        }

        return builder.toString();
    }

    private void deleteRemovedImages() {
        // Skips the uploader call when no image was saved in this session.
        if (images.isEmpty()) {
            return;
        }
        imageDeleter.uploadImages(screen.getActivityHost(),
                screen.getProductId(),
                images,
                this);
    }

    private void populateTaxGroups(JSONObject response, int groupId) {
        if (!response.has("tax_rules_groups")) {
            return;
        }
        // The row is shown as soon as the key exists, even if parsing then fails and no rates are
        // set.
        screen.showTaxesRow();
        Choice[] rates;
        try {
            JSONArray rulesArray = response.getJSONArray("tax_rules_groups");
            int count = rulesArray.length();
            // One extra slot: index 0 holds the no-tax choice, so the group at array index i sits
            // at i + 1; groups with ids 3 and 7 and a product group of 7 give the choices no tax,
            // 3 and 7, with taxRuleGroupIndex 2.
            rates = new Choice[count + 1];
            rates[0] = new Choice(-1, screen.getActivityHost().getString(R.string.no_tax));

            for (int i = 0; i < count; i++) {
                JSONObject ruleJson = rulesArray.getJSONObject(i);
                int rateId = ruleJson.getInt("id_tax_rules_group");
                rates[i + 1] = new Choice(rateId, ruleJson.getString("name"));
                // When no id matches, taxRuleGroupIndex keeps its earlier value.
                if (rateId == groupId) {
                    taxRuleGroupIndex = i + 1;
                }
            }
        } catch (JSONException e) {
            Timber.e(e);
            // On a parse error the screen is given no rates.
            return;
        }
        screen.setTaxRates(rates, taxRuleGroupIndex);
    }

    private void populateLanguages(JSONObject responseJson) {
        if (!responseJson.has("languages")) {
            return;
        }
        try {
            JSONObject languages = responseJson.getJSONObject("languages");
            Iterator<String> keys = languages.keys();
            List<Option> options = new ArrayList<>();

            while (keys.hasNext()) {
                // Each key is parsed as an integer language code, and its value becomes the label.
                String key = keys.next();
                Option option = new Option();
                option.setCode(Integer.parseInt(key));
                option.setLabel(languages.getString(key));
                options.add(option);
            }

            // With several languages the view gets a list to choose from; with one, its text goes
            // straight into the fields through applyLanguage and languageIndex stays unchanged.
            if (options.size() > 1) {
                screen.setLanguages(options.toArray());
            } else {
                applyLanguage(options.get(0));
            }
        } catch (JSONException e) {
            Timber.e(e);
        }
    }

    private void populateImages(JSONObject responseJson) {
        // Main image and placeholder views are created only while the main image area is visible.
        if (screen.isMainImageVisible()) {
            try {
                JSONObject productJson = responseJson.getJSONObject("product");
                String mainImageUrl = productJson.optString("main_image");

                loadMainImage(createImageView(), mainImageUrl);
                // The placeholder is shown when the product has no main_image URL and hidden
                // otherwise.
                loadPlaceholder(createImageView(),
                        responseJson.optString("image_placeholder"),
                        TextUtils.isEmpty(mainImageUrl));

            } catch (JSONException e) {
                Timber.e(e);
            }
        }

        if (!responseJson.has("images")) {
            return;
        }
        JSONArray imagesArray;
        try {
            imagesArray = responseJson.getJSONArray("images");
            int count = imagesArray.length();
            for (int i = 0; i < count; i++) {
                JSONObject imageJson = imagesArray.getJSONObject(i);
                ImageView imageView = createImageView();
                // The server's id_image becomes the view id, which deleteImage uses to tell server
                // images from newly saved ones.
                imageView.setId(imageJson.getInt("id_image"));
                screen.addImageView(imageView);
                screen.bindImageMenu(imageView);

                ImageLoader.load(screen.getActivityHost().getApplication(),
                        imageJson.getString("image_url"),
                        null,
                        imageView,
                        null);
            }
        } catch (JSONException e) {
            Timber.e(e);
        }
    }

    private void loadMainImage(ImageView imageView, String url) {
        // With an empty URL the main image list is hidden and the new view is not added.
        if (!TextUtils.isEmpty(url)) {
            ImageLoader.load(screen.getActivityHost().getApplication(), url, null, imageView, null);
            // The URL is non-empty in this branch, so the menu is bound with true.
            screen.bindMainImageMenu(imageView, !TextUtils.isEmpty(url));
            screen.addMainImageView(imageView);
            screen.showMainImageList();
        } else {
            screen.hideMainImageList();
        }
    }

    private void loadPlaceholder(ImageView imageView, String url, boolean clearMainImage) {
        // The placeholder view is bound and added even without a URL, just with no image loaded
        // into it.
        if (!TextUtils.isEmpty(url)) {
            ImageLoader.load(screen.getActivityHost().getApplication(), url, null, imageView, null);
        }
        screen.bindMainImageMenu(imageView, false);
        screen.addPlaceholderView(imageView);
        if (clearMainImage) {
            screen.showMainImagePlaceholder();
            return;
        }
        screen.hideMainImagePlaceholder();
    }

    private void applyLanguage(Option option) {
        // Main text watchers are removed while the text is swapped and added back at the end.
        screen.removeMainTextWatchers();
        // When a language is already shown, its field values are stored under its code before the
        // new option's text replaces them.
        if (languageIndex >= 0) {
            int currentLang = screen.getLanguageAt(languageIndex).getCode();
            try {
                nameJson.put(String.valueOf(currentLang), screen.getProductName());
                descriptionJson.put(String.valueOf(currentLang), screen.getDescription());
                if (screen.isShortDescriptionVisible()) {
                    shortDescriptionJson.put(String.valueOf(currentLang), screen.getDescriptionShort());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // optString returns an empty string for a code missing from the JSON, which clears the
        // field.
        screen.setProductName(nameJson.optString(String.valueOf(option.getCode())));
        screen.setDescription(descriptionJson.optString(String.valueOf(option.getCode())));
        if (screen.isShortDescriptionVisible()) {
            screen.setDescriptionShort(shortDescriptionJson.optString(String.valueOf(option.getCode())));
        }

        if (option != null) {
            screen.setProductName(nameJson.optString(String.valueOf(option.getCode())));
            screen.setDescription(descriptionJson.optString(String.valueOf(option.getCode())));
        }
        screen.addMainTextWatchers();
    }

    private ImageView createImageView() {
        // 100dp square thumbnails with 4dp side margins, converted to pixels with the current
        // resources.
        int imageSize = ImageLoader.dpToPx(100, this.screen.getActivityHost().getResources());
        int imageMargin = ImageLoader.dpToPx(4, this.screen.getActivityHost().getResources());

        ImageView imageView = new ImageView(this.screen.getActivityHost().getApplication());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageSize, imageSize);
        params.setMargins(imageMargin, 0, imageMargin, 0);
        imageView.setLayoutParams(params);
        
        // setBackground exists from API 16; earlier versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            imageView.setBackground(ContextCompat.getDrawable(this.screen.getActivityHost().getApplication(), R.drawable.image_border));
        } else {
            imageView.setBackgroundDrawable(ContextCompat.getDrawable(this.screen.getActivityHost().getApplication(), R.drawable.image_border));
        }

        return imageView;
    }

    private Bitmap decodeSampledBitmap(Uri path) {
        InputStream input;
        try {
            input = screen.getActivityHost().getContentResolver().openInputStream(path);
        } catch (FileNotFoundException e) {
            Timber.e(e);
            return null;
        }

        // The first pass reads only the size; the stream is then reopened because the first one
        // has been consumed, and the second pass decodes with the computed sample size.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(input, null, options);
        closeStream(input);

        options.inSampleSize = calculateSampleSize(options);
        options.inJustDecodeBounds = false;
        try {
            InputStream second = screen.getActivityHost().getContentResolver().openInputStream(path);
            try {
                return BitmapFactory.decodeStream(second, null, options);
            } finally {
                closeStream(second);
            }
        } catch (FileNotFoundException e) {
            Timber.e(e);
            return null;
        }
    }

    private void closeStream(InputStream stream) {
        // Null streams are ignored, and close errors are only logged.
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            Timber.e(e);
        }
    }

    private int calculateSampleSize(BitmapFactory.Options options) {
        // The target size is 100 scaled by xdpi over 160, so an xdpi of 320 gives 200 pixels.
        final float screenWidth = screen.getActivityHost().getResources().getDisplayMetrics().xdpi;
        final int size = Math.round(screenWidth * 100.0f / 160.0f);

        final int width = options.outHeight;
        final int height = options.outWidth;
        int inSampleSize = 1;

        // The sample size doubles while both half sizes divided by it still exceed the target; for
        // a 1600 by 1200 image and a target of 200, the halves 800 and 600 give 2, then 4, and
        // stop because 200 is not above 200, returning 4.
        if (width > size || height > size) {
            final int halfHeight = width / 2;
            final int halfWidth = height / 2;

            while ((halfHeight / inSampleSize) > size && (halfWidth / inSampleSize) > size) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    private void removeDeletedImages() {
        // Removes only entries marked isNewImage, deleting the local file first for those already
        // uploaded; removing through the iterator keeps the loop valid.
        Iterator<ImageItem> iterator = images.iterator();
        while (iterator.hasNext()) {
            ImageItem current = iterator.next();
            if (!current.isNewImage()) {
                continue;
            }
            if (current.isUploaded()) {
                try {
                    // Delete errors are logged and the entry is removed anyway.
                    new File(ImageLoader.getPathFromUri(current.getUri())).delete();
                } catch (Exception e) {
                    Timber.e(e);
                }
            }
            iterator.remove();
        }
    }
}
