/*
 * Callbacks a list screen implements so DateFilterPresenter can set labels, the store name, the
 * list and hints, and read back the item count, the value checkLoadMore subtracts from it, and the
 * load threshold used for paging.
 */
package com.tordabex.base.list;

import com.tordabex.base.BaseView;

public interface DateFilterView extends BaseView {
    void showEmptyState();

    void hideEmptyState();

    void reload();

    void setDateRange(long dateFrom, long dateTo);

    void onDataLoaded();

    void updateCounts();

    void showList();

    void hideList();

    void setDateLabel(String text);

    void refreshList();

    void setStoreName(String name);

    void onPermissionGranted();

    void onFilterChanged();

    void updateSpinner();

    void showHint();

    int getDateFilter();

    int getItemCount();

    int getLoadThreshold();

    void showSummary();

    void hideSummary();
}
