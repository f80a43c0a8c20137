/*
 * Presenter contract that adds nothing beyond receiving JSON results.
 */
package com.tordabex.products.edit.combination.adapter;

import com.tordabex.products.edit.combination.OnJsonResultListener;

public interface CombinationPresenterContract extends OnJsonResultListener {

}
