/*
 * Presenter for editing a WooCommerce product. onProductFetched fills the form and the option
 * lists for type, status, stock status and backorders, and stores the current index into each
 * list. It also loads existing downloadable files into a map keyed by file id. UI setters update
 * those indexes, the file map and the sale dates, then re-evaluate the save button. On save,
 * buildProductJson reads the remaining fields back from the view and calls saveProduct.
 * uploadDownloads then hands the file map to the SectionCallbacks downloader, and only files with
 * a local URI are uploaded.
 */
package com.tordabex.products.edit.woocommerce;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.products.ProductModel;
import com.tordabex.products.edit.FileUploader;
import com.tordabex.products.edit.ImageItem;
import com.tordabex.products.edit.ImageSaver;
import com.tordabex.products.edit.JsonFetcher;
import com.tordabex.products.edit.JsonUploader;
import com.tordabex.products.edit.ProductEditPresenter4;
import com.tordabex.products.edit.ProductEditScreen;
import com.tordabex.products.edit.value.KeyValue;
import com.tordabex.products.edit.value.MediaItem;
import com.tordabex.util.DateUtils;
import com.tordabex.util.FileStorage;
import com.tordabex.util.HtmlHelper;

import com.tordabex.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductEditBase extends ProductEditPresenter4
        implements SectionCallbacks.DownloadListener, EditDataSource {

    /**
     * Receives the downloadable file map on each submit and uploads new local files.
     */
    private SectionCallbacks downloader;

    /**
     * Each option list is replaced wholesale by parseOptions on every fetch, and the matching
     * index field points into it. buildProductJson reads get(index) from these lists, so they must
     * be filled by a fetch before saving.
     */
    private List<KeyValue> productTypes = new ArrayList<>();
    private List<KeyValue> statuses = new ArrayList<>();
    private List<KeyValue> stockStatuses = new ArrayList<>();
    private List<KeyValue> backorderOptions = new ArrayList<>();

    /**
     * Keyed by file id, covering both server files from applyDownloads and local files from
     * addFileFromUri. TreeMap keeps iteration in id order and rejects a null key.
     */
    private Map<String, MediaItem> downloadableFiles = new TreeMap<>();

    /**
     * Set by selectFile and used as the map key in addFileFromUri. selectFile must run first, or
     * the put into the TreeMap receives a null key.
     */
    private String selectedFileId;
    private int productTypeIndex = 0;
    private int statusIndex = 0;
    private int stockStatusIndex = 0;
    private int backorderIndex = 0;

    /**
     * Epoch milliseconds. 0 means unset; applySaleFrom also yields 0 when the server omits the
     * date.
     */
    private long saleDateFromMillis;
    private long saleDateToMillis;

    public ProductEditBase(ProductEditScreen view,
                           ProductModel product,
                           JsonFetcher fetcher,
                           ImageSaver imageSaver,
                           JsonUploader jsonUploader,
                           FileUploader fileUploader,
                           SectionCallbacks downloader) {
        super(view, product, fetcher, imageSaver, jsonUploader, fileUploader);

        this.downloader = downloader;
    }

    //region EditDataSource interface

    @Override
    public int getProductTypeIndex() {
        return productTypeIndex;
    }

    @Override
    public int getStatusIndex() {
        return statusIndex;
    }

    @Override
    public int getStockStatusIndex() {
        return stockStatusIndex;
    }

    @Override
    public int getBackorderIndex() {
        return backorderIndex;
    }

    @Override
    public long getDateFrom() {
        return saleDateFromMillis;
    }

    @Override
    public long getDateTo() {
        return saleDateToMillis;
    }

    //endregion

    //region Input

    @Override
    public void setSoldIndividually(boolean sold) {
        // The value is not stored; buildProductJson reads it back from view.isSoldIndividually().
        view.enableSaveButton(); // Refresh.
    }

    @Override
    public void setVirtual(boolean virtual) {
        if (virtual) {
            ((ProductEditView) view).showDownloadFields();
        } else {
            ((ProductEditView) view).hideDownloadFields();
        }
        view.enableSaveButton(); // Refresh.
    }

    @Override
    public void setDownloadable(boolean downloadable) {
        // The downloadable flag toggles the stock quantity and backorder rows through
        // updateStockRowsVisibility.
        updateStockRowsVisibility(downloadable);
        view.enableSaveButton(); // Refresh.
    }

    @Override
    public void setManageStock(boolean manageStock) {
        // Only refreshes the save button; the flag is read back from view.isManageStock() when
        // saving.
        view.enableSaveButton(); // Refresh.
    }

    @Override
    public void setCommentsOpen(boolean open) {
        view.enableSaveButton(); // Refresh.
    }

    @Override
    public void setProductType(int position) {
        // Re-selecting the current position does nothing: the layout is not recomputed and the
        // form is not marked as changed.
        if (position == productTypeIndex) {
            return;
        }

        productTypeIndex = position;
        updateTypeVisibility();

        view.enableSaveButton(); // Refresh.
    }

    @Override
    public void setStatus(int position) {
        if (position == statusIndex) {
            return;
        }

        statusIndex = position;
        view.enableSaveButton(); // Refresh.
    }

    @Override
    public void setStockStatus(int position) {
        if (position == stockStatusIndex) {
            return;
        }

        stockStatusIndex = position;
        view.enableSaveButton(); // Refresh.
    }

    @Override
    public void setBackorderStatus(int position) {
        if (position == backorderIndex) {
            return;
        }

        backorderIndex = position;
        view.enableSaveButton(); // Refresh.
    }

    @Override
    public void addEmptyFile() {
        // The id is "new_" followed by the current epoch milliseconds. The row exists only in the
        // view until addFileFromUri puts an entry under this id into downloadableFiles.
        String id = "new_" + String.valueOf(System.currentTimeMillis());
        ((ProductEditView) view).addDownloadableFile(id, "", "");

        view.enableSaveButton(); // Refresh.
    }

    @Override
    public void selectFile(String id) {
        // Remembered for 'addFileFromUri'.

        selectedFileId = id;
        ((ProductEditView) view).setSelectedFile(id);
    }

    @Override
    public void removeFile(String id) {
        ((ProductEditView) view).removeDownloadableFile(id);
        // Dropping the entry keeps it out of both serializeDownloads and the upload; an absent id
        // is a no-op.
        downloadableFiles.remove(id);

        view.enableSaveButton(); // Refresh.
    }

    @Override
    public void addFileFromUri(Uri data) {
        // The size check runs before any query or copy, so an oversized pick leaves no temp file.
        if (isFileTooLarge(data)) {
            view.showErrorResource(R.string.file_exceeds_maximum_allowed_on_server);
            return;
        }

        // Copy the picked content into a temporary file.

        Cursor cursor = null;
        String filename = null;

        try {
            cursor = MainApp.getInstance().getContentResolver().query(data, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                // The display name is used only as the prefix of the temp file name.
                int nameIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                filename = cursor.getString(nameIndex);
            } else {
                // Returning here still runs the finally block, so the cursor is closed.
                view.showErrorResource(R.string.something_went_wrong);
                return;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        File temp;

        try {
            // The prefix becomes the display name plus "_", for example "photo.png_".
            // createTempFile then appends random digits and the extension, and places the file in
            // the default temp directory.
            temp = File.createTempFile(String.valueOf(filename + "_"), "." + FileStorage.getExtension(data));
            try (InputStream inputStream = MainApp.getInstance().getContentResolver().openInputStream(data)) {

                if (inputStream == null) {
                    view.showErrorResource(R.string.something_went_wrong);
                    return;
                }

                try (FileOutputStream fileOutputStream = new FileOutputStream(temp)) {
                    // Copies in 8 KB chunks until read returns -1 at end of stream.
                    byte[] buf = new byte[8192];
                    int bytesRead;

                    while ((bytesRead = inputStream.read(buf)) != -1) {
                        fileOutputStream.write(buf, 0, bytesRead);
                    }
                }
            }

        } catch (IOException e) {
            Logger.error(e);
            view.showErrorResource(R.string.something_went_wrong);
            return;
        }

        Uri fileUri = Uri.fromFile(temp);
        // The entry takes its name from the row's current name field and carries the local file
        // URI that the upload path needs. put replaces any existing entry with the same id, such
        // as a server file whose content is being swapped.
        downloadableFiles.put(selectedFileId,
                new MediaItem(((ProductEditView) view).getFileName(selectedFileId), fileUri));

        ((ProductEditView) view).setFileStatusMessage(selectedFileId,
                view.getActivity2().getString(R.string.file_url_will_be_generated_after_saving));
        ((ProductEditView) view).setFileReady(selectedFileId);

        view.enableSaveButton(); // Refresh.
    }

    @Override
    public void setFileName(String id, String name) {
        // Only entries already in the map are updated. A row with no attached file keeps its name
        // in the view, and addFileFromUri reads it from there.
        if (downloadableFiles.get(id) != null) {
            downloadableFiles.get(id).setTitle(name);
        }

        Logger.debug("onDownloadableFileNameChanged");
    }

    @Override
    public void setFileUrl(String id, String url) {
        if (downloadableFiles.get(id) != null) {
            // The URL is kept in the item's label, which serializeDownloads writes out as "file".
            downloadableFiles.get(id).setLabel(url);
        }
    }

    @Override
    public void setDateFrom(int y, int m, int d) {
        Calendar calendar = Calendar.getInstance();
        // Calendar months are zero-based, so month 0 is January. Hour, minute and second keep the
        // current time of day from getInstance.
        calendar.set(y, m, d);
        saleDateFromMillis = calendar.getTimeInMillis();
    }

    @Override
    public void setDateTo(int y, int m, int d) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(y, m, d);
        saleDateToMillis = calendar.getTimeInMillis();
    }

    @Override
    public void onCancel() {
        ((ProductEditView) view).refreshView();

        super.onCancel();
    }

    //endregion

    //region UI

    @Override
    public List<KeyValue> getProductTypes() {
        return productTypes;
    }

    @Override
    public List<KeyValue> getStatuses() {
        return statuses;
    }

    @Override
    public List<KeyValue> getStockStatuses() {
        return stockStatuses;
    }

    @Override
    public List<KeyValue> cleanupRemovedImages() {
        // Supplies the backorder option list, the counterpart of getBackorderIndex.
        return backorderOptions;
    }

    //endregion

    //region Network callbacks

    @Override
    public void onFetchFailed() {
        // Clears files from an earlier load so a later save or upload does not carry stale
        // entries.
        downloadableFiles.clear();

        super.onFetchFailed();
    }

    @Override
    public void onProductFetched(JSONObject data) {
        super.onProductFetched(data);

        // An error response returns before view.onSaveClicked at the end of this method; a
        // JSONException does not.
        if (data == null || data.has("error")) {
            if (data == null) {
                Logger.error("ProductEditFragmentPresenterWoocommerce.onFinishDataLoading -> data = null");
            } else {
                Logger.error("ProductEditFragmentPresenterWoocommerce.onFinishDataLoading -> data.error = "
                        + data.optString("error"));
            }
            return;
        }

        try {
            // The symbol may arrive as an HTML entity; fromHtml turns it into the character, e.g.
            // "&euro;" becomes "€".
            String currSymb = HtmlHelper.fromHtml(data.optString("currency_symbol")).toString();

            String productType = "";
            String downloadableFlag = "";
            String status = "";
            String stockStatus = "";
            String backorders = "";

            ProductEditView productEditView = ProductEditView.class.cast(this.view);
            productEditView.setRegularPriceCurrency(currSymb);
            productEditView.setSalePriceCurrency(currSymb);

            // Without a "product" object, all current values stay "". No option key then matches,
            // and every index falls back to 0, the first option.
            if (data.has("product")) {
                JSONObject product = data.getJSONObject("product");

                productType = product.optString("product_type");
                downloadableFlag = product.optString("downloadable");
                status = product.optString("status");
                stockStatus = product.optString("stock_status");
                backorders = product.optString("backorders");

                if (product.has("main_image")) {
                    applyMainImage(product.getJSONObject("main_image"));
                } else {
                    view.showEditor();
                }

                // The images array is read from the top-level data. If it is missing, the
                // JSONException skips everything below it, including the option lists.
                applyImages(data.getJSONArray("images"));
                applyManageStock(product.optString("manage_stock"));
                applyDownloads(product);

                //region Settings

                productEditView.setVirtualFlag("yes".equals(product.optString("virtual")));
                productEditView.setDownloadableFlag("yes".equals(downloadableFlag));
                productEditView.setSoldIndividuallyFlag("yes".equals(product.optString("sold_individually")));

                //endregion

                //region Pricing

                view.showError(product.optString("name"));
                // Server dates are in seconds; optLong returns 0 when the field is absent.
                applySaleFrom(product.optLong("sale_price_dates_from"));
                applySaleTo(product.optLong("sale_price_dates_to"));
                productEditView.setRegularPrice(product.optString("regular_price"));
                productEditView.setSalePrice(product.optString("sale_price"));
                productEditView.setProductUrl(product.optString("product_url"));
                productEditView.setButtonText(product.optString("button_text"));
                productEditView.setSku(product.optString("sku"));
                // A missing stock value shows as "0".
                productEditView.setStockQuantity(String.valueOf(product.optInt("stock")));
                productEditView.setDescription(product.optString("description"));
                productEditView.setShortDescription(product.optString("description_short"));
                productEditView.setPurchaseNote(product.optString("purchase_note"));
                productEditView.setMenuOrder(product.optString("menu_order"));

                //endregion

                //region Discussion

                productEditView.setCommentsOpenFlag("open".equals(product.optString("comment_status")));

                //endregion
            }

            //region Options

            JSONObject productTypesJson = data.getJSONObject("product_types");
            applyProductTypes(productTypesJson, productType);

            JSONObject statusesJson = data.getJSONObject("product_statuses");
            applyProductStatuses(statusesJson, status);

            JSONObject stockStatusesJson = data.getJSONObject("product_stock_statuses");
            applyStockStatuses(stockStatusesJson, stockStatus);

            JSONObject backordersJson = data.getJSONObject("backorder_options");
            applyBackorders(backordersJson, backorders);

            //endregion

            if ("yes".equals(downloadableFlag) && "simple".equals(productType)) {
                productEditView.showDownloadFields();
            } else {
                productEditView.hideDownloadFields();
            }
        } catch (JSONException e) {
            Logger.error(e);
        }

        view.onSaveClicked();
    }

    //endregion

    //region Push product

    @Override
    protected void submitProduct() {
        // The file upload starts right after saveProduct returns. Only files with a local URI go
        // through the downloader; the rest travel inside the product JSON.
        buildProductJson();
        uploadDownloads();
    }

    protected void buildProductJson() {
        // Compose JSON to save.

        JSONObject productData = new JSONObject();

        try {
            ProductEditView view = (ProductEditView) this.view;

            productData.put("product_id", product.getProduct_id());
            productData.put("name", this.view.getDescription());
            productData.put("description", view.getDescription3());
            productData.put("description_short", view.getShortDescription());

            // Assumes the option lists are filled. On an empty list, get throws
            // IndexOutOfBoundsException, which the JSONException catch below does not handle.
            productData.put("status", statuses.get(statusIndex).getName());
            productData.put("comment_status", view.isCommentsOpen() ? "open" : "closed");
            productData.put("menu_order", view.getMenuOrder());

            productData.put("sku", view.getSku());
            productData.put("regular_price", view.getRegularPrice());
            productData.put("sale_price", view.getSalePrice());

            // Sent in seconds, or "" when the stored millis is below 1 or the view's date text is
            // blank. For example, 86400000 ms becomes "86400".
            String from = saleDateFromMillis < 1 || TextUtils.isEmpty(view.getSaleDateFrom()) ?
                    "" : String.valueOf(saleDateFromMillis / 1000L);
            productData.put("sale_price_dates_from", from);

            String to = saleDateToMillis < 1 || TextUtils.isEmpty(view.getSaleDateTo()) ?
                    "" : String.valueOf(saleDateToMillis / 1000L);
            productData.put("sale_price_dates_to", to);

            productData.put("manage_stock", view.isManageStock() ? "yes" : "no");

            productData.put("stock", view.getStockQuantity());
            productData.put("backorders", backorderOptions.get(backorderIndex).getName());
            productData.put("stock_status", stockStatuses.get(stockStatusIndex).getName());

            productData.put("sold_individually", view.isSoldIndividually() ? "yes" : "no");
            productData.put("purchase_note", view.getPurchaseNote());
            productData.put("product_url", view.getProductUrl());
            productData.put("button_text", view.getButtonText());
            productData.put("virtual", view.isVirtual() ? "yes" : "no");
            productData.put("downloadable", view.isDownloadable() ? "yes" : "no");

            productData.put("product_type", productTypes.get(productTypeIndex).getName());

            String tmp = view.getDownloadExpiry();
            // A blank field is sent as "-1"; applyDownloads maps "-1" back to blank when loading.
            productData.put("download_expiry", TextUtils.isEmpty(tmp) ? "-1" : tmp);
            tmp = view.getDownloadLimit();
            productData.put("download_limit", TextUtils.isEmpty(tmp) ? "-1" : tmp);

            productData.put("downloadable_files", serializeDownloads());
            productData.put("deleted_images", joinViewIds());
            productData.put("deleted_main_image", changed ? 1 : 0);
        } catch (JSONException e) {
            Logger.error(e);
            return;
        }

        // An id below 1, for example 0, means the product has not been saved yet, so saveProduct
        // creates it.
        boolean create = product.getProduct_id() < 1;
        saveProduct(productData, create);
    }

    @Override
    protected void onFormReady() {
        ProductEditView view = (ProductEditView) this.view;

        this.view.showError("");

        // Passing "no" also hides the stock quantity and backorder rows.
        applyManageStock("no");

        //region Pricing

        view.setDownloadLimit("");
        view.setDownloadExpiry("");
        view.setVirtualFlag(false);
        view.setDownloadableFlag(false);
        view.setSoldIndividuallyFlag(false);
        view.setRegularPrice("");
        view.setSalePrice("");
        view.setSaleDateFrom("");
        view.setSaleDateTo("");
        view.setProductUrl("");
        view.setButtonText("");
        view.setSku("");
        view.setStockQuantity("0");
        view.setDescription("");
        view.setShortDescription("");
        view.setPurchaseNote("");
        view.setMenuOrder("0");

        //endregion

        //region Discussion

        view.setCommentsOpenFlag(true);

        //endregion

        view.hideDownloadFields();
    }

    @Override
    protected void deleteImages() {
        // With no images there is nothing to show or send.
        if (images.isEmpty()) return;

        for (ImageItem item : images) {
            view.showData(item);
        }

        imageRemover.uploadImageFiles(view.getActivity2(), product.getProduct_id(), images, this);
    }

    //endregion

    //region Downloadable files upload

    protected void uploadDownloads() {
        // Passes the live map; OptionsSection copies it before its task iterates.
        downloader.download(view.getActivity2(), product.getProduct_id(), downloadableFiles, this);
    }

    //endregion

    //region Helpers

    private static List<KeyValue> parseOptions(JSONObject json, String current, int[] position) {
        List<KeyValue> entries = new ArrayList<>();

        if (json == null) return entries;

        Iterator<String> keys = json.keys();

        for (int i = 0; keys.hasNext(); i++) {
            String key = keys.next();

            entries.add(new KeyValue(key, json.optString(key)));
            if (key.equals(current)) {
                position[0] = i;
            }
        }

        return entries;
    }

    private void applyProductTypes(JSONObject json, String current) {
        int[] position = new int[1];
        productTypes = parseOptions(json, current, position);
        // The index is set before updateTypeVisibility, which reads the list at that index.
        productTypeIndex = position[0];

        updateTypeVisibility();
        ((ProductEditView) view).setProductTypeSelection(productTypeIndex);
    }

    private void applyProductStatuses(JSONObject json, String current) {
        int[] position = new int[1];
        statuses = parseOptions(json, current, position);
        statusIndex = position[0];
        ((ProductEditView) view).setStatusSelection(statusIndex);
    }

    private void applyStockStatuses(JSONObject json, String current) {
        int[] position = new int[1];
        stockStatuses = parseOptions(json, current, position);
        stockStatusIndex = position[0];

        ((ProductEditView) view).setStockStatusSelection(stockStatusIndex);
    }

    private void applyBackorders(JSONObject json, String current) {
        int[] position = new int[1];
        backorderOptions = parseOptions(json, current, position);
        backorderIndex = position[0];
        ((ProductEditView) view).setBackorderSelection(backorderIndex);
    }

    private void applyMainImage(JSONObject json) {
        // optString gives "" when image_url is absent.
        loadImageUrl(json.optString("image_url"));
    }

    private void applyImages(JSONArray json) {
        try {
            int n = json.length();

            for (int i = 0; i < n; i++) {
                // A malformed entry ends the loop there; images already shown stay.
                JSONObject obj = json.getJSONObject(i);
                String url = obj.getString("image_url");
                int id = obj.getInt("id_image");

                showImageWithId(url, id);
            }
        } catch (JSONException e) {
            Logger.error(e);
        }
    }

    private void applyManageStock(String manageStock) {
        boolean stockFlag = "yes".equals(manageStock);
        ((ProductEditView) view).setManageStockFlag(stockFlag);

        updateStockRowsVisibility(stockFlag);
    }

    /**
     * Limit and expiry are applied before the file list, so they remain set even if
     * downloadable_files is missing or malformed.
     */
    private void applyDownloads(JSONObject product) {
        ProductEditView view = (ProductEditView) this.view;

        String tmp = product.optString("download_limit");
        view.setDownloadLimit("-1".equals(tmp) ? "" : tmp);
        tmp = product.optString("download_expiry");
        view.setDownloadExpiry("-1".equals(tmp) ? "" : tmp);

        try {
            // This local variable shadows the field, hence this.downloadableFiles below.
            JSONObject downloadableFiles = product.getJSONObject("downloadable_files");

            Iterator<String> keys = downloadableFiles.keys();
            JSONObject entry;

            while (keys.hasNext()) {
                entry = downloadableFiles.getJSONObject(keys.next());

                String id = entry.getString("id");
                String name = entry.getString("name");
                String file = entry.getString("file");
                String previousHash = entry.optString("previous_hash");
                view.addDownloadableFile(id, name, file);
                // Entries added before a JSON error stay in both the view and the map.
                this.downloadableFiles.put(id, new MediaItem(id, name, file, previousHash));
            }
        } catch (JSONException e) {
            Logger.error(e);
        }
    }

    private void applySaleFrom(long timestamp) {
        // Seconds to milliseconds, for example 86400 becomes 86400000; 0 stays 0, meaning unset.
        saleDateFromMillis = timestamp * 1000;
        ((ProductEditView) view).setSaleDateFrom(DateUtils.formatTimestamp(timestamp));
    }

    private void applySaleTo(long timestamp) {
        saleDateToMillis = timestamp * 1000;
        ((ProductEditView) view).setSaleDateTo(DateUtils.formatTimestamp(timestamp));
    }

    //endregion

    //region Visibility adjustments

    private void updateTypeVisibility() {
        // Returns early before options load, so get(productTypeIndex) cannot run on an empty list.
        if (productTypes.isEmpty()) return;

        String type = productTypes.get(productTypeIndex).getName();

        ProductEditView view = (ProductEditView) this.view;

        // Each block decides one group of controls by type. For example, "grouped" hides price,
        // virtual, download and external controls and the manage-stock and sold-individually rows,
        // and shows the simple and stock fields.
        if ("simple".equals(type)) {
            view.showPriceFields();
            view.showVirtualCheckBox();

            // Download fields reappear for a simple product only when the downloadable box is
            // already checked.
            if (view.isDownloadable()) {
                view.showDownloadFields();
            }
        } else {
            view.hidePriceFields();

            view.hideVirtualCheckBox();
            view.hideDownloadFields();
        }

        if ("external".equals(type)) {
            view.showDownloadableCheckBox();
            view.showExternalButton();
        } else {
            view.hideDownloadableCheckBox();
            view.hideExternalButton();
        }

        if ("simple".equals(type) || "grouped".equals(type)) {
            view.showSimpleFields();
        } else {
            view.hideSimpleFields();
        }

        if ("simple".equals(type) || "variable".equals(type)) {
            view.showManageStockRow();
            view.showSoldIndividuallyRow();
        } else {
            view.hideManageStockRow();
            view.hideSoldIndividuallyRow();
        }

        if ("simple".equals(type) || "external".equals(type)) {
            view.hideStockFields();
        } else {
            view.showStockFields();
        }

        if ("external".equals(type)) {
            view.showExternalLinkFields();
        } else {
            view.hideExternalLinkFields();
        }
    }

    private void updateStockRowsVisibility(boolean show) {
        ProductEditView view = (ProductEditView) this.view;

        if (show) {
            view.showStockQuantityRow();
            view.showBackordersRow();
        } else {
            view.hideBackordersRow();
            view.hideStockQuantityRow();
        }
    }

    //endregion

    //region DownloadListener

    @Override
    public void onDownloadStarted(MediaItem file) {

    }

    @Override
    public void onDownloadFinished(MediaItem file) {

    }

    //endregion

    private String serializeDownloads() {
        JSONArray json = new JSONArray();
        MediaItem media;

        for (Map.Entry<String, MediaItem> entry : downloadableFiles.entrySet()) {
            media = entry.getValue();

            if (media.getImageUri() == null) {
                try {
                    JSONObject file = new JSONObject();
                    file.put("id", media.getSource());
                    file.put("name", media.getTitle());
                    file.put("file", media.getLabel());
                    file.put("previous_hash", media.getThumbnail());
                    json.put(file);
                } catch (JSONException e) {
                    Logger.error(e);
                }
            }
        }

        return json.toString();
    }

}
