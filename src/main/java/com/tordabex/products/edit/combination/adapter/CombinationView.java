/*
 * Callbacks the combination presenter and its tasks use, beyond DateFilterView, to update rows,
 * the count label, the save item and the refresh confirmation.
 */
package com.tordabex.products.edit.combination.adapter;

import android.app.Activity;

import com.tordabex.base.list.DateFilterView;

public interface CombinationView extends DateFilterView {
    void setCombinationsCount(String count);
    void setSaveEnabled(boolean enabled);
    void notifyCombinationChanged(int position);
    void notifyCombinationRemoved(int position);
    Activity getHostActivity();
    CombinationAdapter getAdapter();
    void showRefreshDialog();
}
