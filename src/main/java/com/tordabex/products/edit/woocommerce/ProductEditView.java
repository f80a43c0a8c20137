/*
 * Declares the WooCommerce edit screen's operations that ProductEditBase needs. They cover show
 * and hide calls for type-dependent sections, setters that fill fields from fetched data, getters
 * read back when building the save JSON, and per-file calls keyed by the same string ids used in
 * the presenter's downloadable file map.
 */
package com.tordabex.products.edit.woocommerce;

public interface ProductEditView {

    void hideVirtualCheckBox();

    void showDownloadFields();
    void hideDownloadFields();
    void showDownloadableCheckBox();
    void hideDownloadableCheckBox();
    void showExternalButton();
    void hideExternalButton();

    void showSimpleFields();
    void hideSimpleFields();

    void hideManageStockRow();
    void showSoldIndividuallyRow();

    void showBackordersRow();
    void hideBackordersRow();

    void showStockQuantityRow();
    void hideStockQuantityRow();

    void showManageStockRow();
    void hideSoldIndividuallyRow();

    void hideExternalLinkFields();
    void showExternalLinkFields();

    void hideStockFields();
    void showStockFields();

    /**
     * Gets a status line for a file row, for example the notice set after a local file is
     * attached.
     */
    void setFileStatusMessage(String id, String msg);

    /**
     * The id is the key the presenter also uses in its file map, either a server id or a "new_" id
     * from addEmptyFile.
     */
    void addDownloadableFile(String id, String name, String file);

    /**
     * The position is an index into the matching option list held by ProductEditBase.
     */
    void setProductTypeSelection(int position);

    void refreshView();

    void setRegularPrice(String regularPrice);

    void setStatusSelection(int position);

    String getDescription3();

    void setSalePrice(String salePrice);

    void setStockStatusSelection(int position);

    String getShortDescription();

    void setSaleDateFrom(String string);

    void setBackorderSelection(int position);

    void setProductUrl(String productUrl);

    String getMenuOrder();

    void setSaleDateTo(String string);

    void setCommentsOpenFlag(boolean go);

    void setVirtualFlag(boolean go);

    String getSku();

    /**
     * A blank text stands for the server value "-1".
     */
    void setDownloadLimit(String string);

    void setDownloadableFlag(boolean go);

    String getRegularPrice();

    void setDownloadExpiry(String string);

    void setManageStockFlag(boolean go);

    String getSalePrice();

    void setButtonText(String string);

    void setSoldIndividuallyFlag(boolean go);

    /**
     * buildProductJson sends no from-date when this text is blank, even if a date was stored.
     */
    String getSaleDateFrom();

    void setSku(String string);

    String getSaleDateTo();

    void setStockQuantity(String string);

    String getStockQuantity();

    void setDescription(String string);

    String getPurchaseNote();

    void setShortDescription(String string);

    String getProductUrl();

    void setPurchaseNote(String string);

    String getButtonText();

    void setMenuOrder(String string);

    String getDownloadLimit();

    void setRegularPriceCurrency(String string);

    String getDownloadExpiry();

    void setSalePriceCurrency(String string);

    boolean isCommentsOpen();

    void setFileReady(String id);

    boolean isManageStock();

    /**
     * Read when a local file is attached, to name the new entry.
     */
    String getFileName(String id);

    boolean isSoldIndividually();

    void removeDownloadableFile(String id);

    boolean isVirtual();

    void setSelectedFile(String id);

    boolean isDownloadable();

    void showPriceFields();
    void hidePriceFields();

    void showVirtualCheckBox();
}
