/*
 * Drives the add-product screen from a blank ProductModel through the shared ProductEditBase flow.
 * It overrides three steps: gallery opening, upload response handling and the downloads step.
 */
package com.tordabex.products.add.woocommerce;

import com.tordabex.products.ProductModel;
import com.tordabex.products.edit.FileUploader;
import com.tordabex.products.edit.ImageSaver;
import com.tordabex.products.edit.JsonFetcher;
import com.tordabex.products.edit.JsonUploader;
import com.tordabex.products.edit.ProductEditScreen;
import com.tordabex.products.edit.woocommerce.ProductEditBase;
import com.tordabex.products.edit.woocommerce.SectionCallbacks;

import org.json.JSONObject;

class EmptyProductPresenter extends ProductEditBase {

    /**
     * Each presenter gets its own new ProductModel, so every field starts at its declared default.
     */
    EmptyProductPresenter(ProductEditScreen view, JsonFetcher jsonFetcher, ImageSaver imageSaver,
                                  JsonUploader jsonUploader, FileUploader fileUploader, SectionCallbacks sectionCallbacks) {
        super(view,
                new ProductModel(),
                jsonFetcher,
                imageSaver,
                jsonUploader,
                fileUploader, sectionCallbacks);
    }

    /**
     * The form is marked ready right after super.onGalleryOpened(), with no product data loaded
     * first.
     */
    @Override
    public void onGalleryOpened() {
        super.onGalleryOpened();
        onFormReady();
    }

    /**
     * Unlike CreateProductPresenter, a positive product_id also triggers view.resetForm() before
     * images are deleted and cleared. A zero or missing id leaves the form and images untouched,
     * and loadProductData still runs every time.
     */
    @Override
    public void onProductUploaded(JSONObject response) {
        super.onProductUploaded(response);
        if (response != null && response.has("product_id")) {
            long productId = response.optLong("product_id");
            product.setProduct_id(productId);
            if (productId > 0) {
                view.resetForm();
                deleteImages();
                images.clear();
            }
        }
        loadProductData();
    }

    /**
     * Closes instead of sending the downloadable files section.
     */
    @Override
    protected void uploadDownloads() {
        view.close();
    }
}
