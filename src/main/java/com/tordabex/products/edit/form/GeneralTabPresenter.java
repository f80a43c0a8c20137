package com.tordabex.products.edit.form;

import com.tordabex.products.ProductModel;
import com.tordabex.products.edit.FileUploader;
import com.tordabex.products.edit.ImageSaver;
import com.tordabex.products.edit.JsonFetcher;
import com.tordabex.products.edit.JsonUploader;
import com.tordabex.products.edit.ProductEditScreen;

/**
 * Presenter of the OpenCart product form (the general tab). The work is that of
 * ProductLoadingInteractor: languages, specials, options and the save request.
 */
public class GeneralTabPresenter extends ProductLoadingInteractor {

    public GeneralTabPresenter(ProductEditScreen view,
                               ProductModel product,
                               JsonFetcher productFetcher,
                               ImageSaver productSaver,
                               JsonUploader imageRemover,
                               FileUploader uploader) {
        super(view, product, productFetcher, productSaver, imageRemover, uploader);
    }
}
