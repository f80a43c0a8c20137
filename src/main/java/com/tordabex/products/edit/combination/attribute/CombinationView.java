/*
 * Screen contract for the attribute picker: host activity for resources, the generate toggle,
 * showing nodes, and confirming before picks are discarded.
 */
package com.tordabex.products.edit.combination.attribute;

import android.app.Activity;

import com.tordabex.base.list.DateFilterView;
import com.tordabex.products.edit.combination.model.CombinationNode;

import java.util.List;

public interface CombinationView extends DateFilterView {
    Activity getHostActivity();

    void setGenerateEnabled(boolean isEnabled);

    void showCombinations(List<CombinationNode> list);

    void confirmDiscard();

    void hideAverageStats();
}
