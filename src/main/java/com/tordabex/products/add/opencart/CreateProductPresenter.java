/*
 * Handles product creation on top of GeneralTabPresenter. Submitting only cleans up removed
 * images. When an upload response arrives, the product_id it returns is stored on the product,
 * local images are discarded for a positive id, and the data is reloaded.
 */
package com.tordabex.products.add.opencart;

import com.tordabex.products.edit.FileUploader;
import com.tordabex.products.edit.ImageSaver;
import com.tordabex.products.edit.JsonFetcher;
import com.tordabex.products.edit.JsonUploader;
import com.tordabex.products.edit.ProductEditScreen;
import com.tordabex.products.edit.form.GeneralTabPresenter;
import com.tordabex.products.edit.woocommerce.SectionCallbacks;

import org.json.JSONObject;

public class CreateProductPresenter extends GeneralTabPresenter {

    CreateProductPresenter(ProductEditScreen view, JsonFetcher jsonFetcher, ImageSaver imageSaver,
                                  JsonUploader jsonUploader, FileUploader fileUploader, SectionCallbacks sectionCallbacks) {
        super(view,
                null,
                jsonFetcher,
                imageSaver,
                jsonUploader,
                fileUploader);
    }

    /**
     * Replaces the inherited submit without calling super, so only cleanupRemovedImages runs.
     */
    @Override
    public void submitProduct() {
        cleanupRemovedImages();
    }

    /**
     * Example: {"product_id": 15} sets id 15, then deletes and clears images; {"product_id": 0}, a
     * non-numeric value (optLong gives 0) or a missing key skips the image steps. loadProductData
     * runs in every case, including a null response.
     */
    @Override
    public void onProductUploaded(JSONObject response) {
        super.onProductUploaded(response);
        if (response != null && response.has("product_id")) {
            long productId = response.optLong("product_id");
            product.setProduct_id(productId);
            if (productId > 0) {
                deleteImages();
                images.clear();
            }
        }
        loadProductData();
    }
}
