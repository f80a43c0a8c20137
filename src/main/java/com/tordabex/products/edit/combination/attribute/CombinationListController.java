/*
 * Lets the attribute list UI read nodes by position and toggle groups or values, and also receives
 * the server's parsed JSON.
 */
package com.tordabex.products.edit.combination.attribute;

import com.tordabex.products.edit.combination.OnJsonResultListener;
import com.tordabex.products.edit.combination.model.CombinationNode;

import java.util.List;

public interface CombinationListController extends OnJsonResultListener {
    List<CombinationNode> getCombinations();

    CombinationNode getCombination(int i);

    void toggleGroup(int i);

    void toggleValue(int i);
}
