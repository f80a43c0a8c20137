/*
 * Extends the date-filter view contract with switches for showing product status and product
 * images.
 */
package com.tordabex.products.list;

import com.tordabex.base.list.DateFilterView;

public interface ProductListView extends DateFilterView {
	void setStatusVisible(boolean visible);

	void setImagesVisible(boolean visible);
}
