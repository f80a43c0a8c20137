/*
 * Turns the inherited product edit form into a create-product screen. It installs a
 * CreateProductPresenter in place of the parent's presenter and, once the parent has built the
 * view, shows the dialog again.
 */
package com.tordabex.products.add.opencart;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tordabex.products.edit.ImageCompressorImpl;
import com.tordabex.products.edit.ProductDataLoadingInteractor;
import com.tordabex.products.edit.ProductDataSavingInteractor;
import com.tordabex.products.edit.ProductImageDeleter;
import com.tordabex.products.edit.form.ProductEditOpenCartFragment;
import com.tordabex.products.edit.woocommerce.OptionsSection;

public class CreateProductFragment extends ProductEditOpenCartFragment {

    /**
     * Assigns presenter2 here; the presenter gets this fragment as its screen and, in positional
     * order, the loading interactor as fetcher, the compressor as image saver, the saving
     * interactor as uploader and the image deleter as file uploader.
     */
    @Override
    protected void initViews() {
        presenter2 = new CreateProductPresenter(
                this, new ProductDataLoadingInteractor(), new ImageCompressorImpl(), new ProductDataSavingInteractor(),
                new ProductImageDeleter(), new OptionsSection());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The View returned by super is discarded and the inherited rootView is returned, so the
     * parent must set rootView; showDialogAgain runs only after the parent's setup.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        showDialogAgain();
        return rootView;
    }
}
