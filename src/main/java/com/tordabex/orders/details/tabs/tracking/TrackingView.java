package com.tordabex.orders.details.tabs.tracking;

import com.tordabex.products.SpinnerItem;

/**
 * The view contract of the tracking tab that TrackingPresenterImpl drives: the status options of
 * the edit dialog, its loaders and the save progress.
 */
interface TrackingView {
    void setStatusOptions(SpinnerItem[] options);

    void selectCurrentStatus();

    void showStatusLoader();

    void hideStatusLoader();

    void showStatusRefresh();

    void hideStatusRefresh();

    void showProgress();

    void hideProgress();

    void dismissEditDialog();

    void showToast(String msg);
}
