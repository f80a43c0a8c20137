/*
 * Declares the contract between the WooCommerce product edit form and its presenter. The UI reads
 * selected option indexes and sale dates, reports checkbox, spinner, file and date changes through
 * setters, and gets the option lists to show in pickers.
 */
package com.tordabex.products.edit.woocommerce;

import android.net.Uri;

import com.tordabex.products.edit.value.KeyValue;

import java.util.List;

public interface EditDataSource {

    //region Getters

    int getProductTypeIndex();
    int getStatusIndex();
    int getStockStatusIndex();
    int getBackorderIndex();
    /**
     * Sale dates are epoch milliseconds; 0 means no date, which buildProductJson in
     * ProductEditBase sends as an empty string.
     */
    long getDateFrom();
    long getDateTo();

    //endregion

    //region Setters

    void setSoldIndividually(boolean checked);
    void setVirtual(boolean checked);
    void setDownloadable(boolean checked);
    void setManageStock(boolean checked);
    void setCommentsOpen(boolean checked);
    void setProductType(int position);
    void setStatus(int position);
    void setStockStatus(int position);
    void setBackorderStatus(int position);
    void addEmptyFile();
    void selectFile(String id);
    void removeFile(String id);
    void addFileFromUri(Uri data);
    void setFileName(String id, String fileName);
    void setFileUrl(String id, String fileUrl);

    void setDateFrom(int year, int month, int day);
    void setDateTo(int year, int month, int day);

    //endregion

    //region UI helpers

    List<KeyValue> cleanupRemovedImages();
    List<KeyValue> getProductTypes();
    List<KeyValue> getStatuses();
    List<KeyValue> getStockStatuses();

    //endregion

}
