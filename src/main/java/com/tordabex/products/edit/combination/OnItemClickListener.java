/*
 * Callback for a click on a list row, given the clicked view and its position.
 */
package com.tordabex.products.edit.combination;

import android.view.View;

public interface OnItemClickListener {

    void onItemClick(View view, int position);
}
