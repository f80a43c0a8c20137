/*
 * Applies a scanned code and quantity to each matching product in a pick list and refreshes its
 * row in a RecyclerView. For each match it reduces the quantity to take. A row that is fully on
 * screen is updated at once; otherwise the list scrolls to it, and a one-shot scroll listener
 * updates it once the row is laid out. updateItemView shows the remaining quantity, then either
 * marks the row picked and checks whether the whole list is done, or highlights it as partly
 * picked.
 */
package com.tordabex.util;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.tordabex.adapters.ProductsListAdapter;
import com.tordabex.products.ProductModel;

import java.util.List;

/**
 * Scans product and also scrolls to it if it is out of visible items list
 */
public class ProductScanner {

    /**
     * code is compared exactly with six identifiers. Every matching product, not only the first,
     * has qty taken off, and no match changes nothing. The list must use a LinearLayoutManager
     * because of the cast below.
     */
    public static void scanProduct(final RecyclerView recyclerView, final List<ProductModel> productModels,
                                   String code, int qty, ProductsListAdapter.OnAllPickedListener listener) {
        // save this for final access in listener
        final List<ProductModel> products = productModels;
        final int count = products.size();

        for (int i = 0; i < count; i++) {
            final ProductModel model = productModels.get(i);
            // match of codes
            if (code.equals(model.getSku()) ||
                    code.equals(model.getModel()) ||
                    code.equals(model.getEan13()) ||
                    code.equals(model.getEan()) ||
                    code.equals(model.getUpc()) ||
                    code.equals(model.getIsbn())) {
                model.reduceQtyTake(qty);

                final LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                final int pos = i;

                // Only completely visible rows are updated in place; a row that is partly on
                // screen still goes through the scroll path.
                if (manager.findFirstCompletelyVisibleItemPosition() <= pos
                        &&
                        manager.findLastCompletelyVisibleItemPosition() >= pos
                        ) {
                    // position visible - just updating
                    updateItemView(recyclerView, products, model, pos, count, listener);
                } else {
                    class ScrollToPositionListener extends RecyclerView.OnScrollListener {

                        private int position;
                        private ProductModel product;

                        ScrollToPositionListener(int pos, ProductModel model) {
                            position = pos;
                            product = model;
                        }

                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);

                            // Runs on the first scroll event where the row is laid out, then
                            // removes itself, so one scan updates the row once.
                            if (recyclerView.findViewHolderForLayoutPosition(position) == null) {
                                return;
                            }
                            updateItemView(recyclerView, products, product, position, count, listener);
                            recyclerView.removeOnScrollListener(this);
                        }
                    }
                    final ScrollToPositionListener listener_ = new ScrollToPositionListener(pos, model);

                    // The listener is registered before scrolling starts so it receives the scroll
                    // events of this move.
                    recyclerView.addOnScrollListener(listener_);
                    recyclerView.smoothScrollToPosition(pos);
                }
            }
        }
    }

    private static void updateItemView(RecyclerView recyclerView, List<ProductModel> products,
                                       ProductModel model, int pos, int count, ProductsListAdapter.OnAllPickedListener listener) {
        // Callers reach this only when the row is fully visible or its view holder has just been
        // found, so holder exists for pos.
        ProductsListAdapter.PickupViewHolder holder = (ProductsListAdapter.PickupViewHolder)
                recyclerView.findViewHolderForLayoutPosition(pos);
        holder.getLeftToFindValue().setText(model.getQtyTake());

        // Only the exact text "0" counts as fully picked; any other value gets the partly-picked
        // highlight.
        if ("0".equals(model.getQtyTake())) {
            // mark product picked up when its qty to take is "0"
            ProductsListAdapter.setPickedUpBackground(holder, true);
            holder.editQtyContainer.setVisibility(View.GONE);

            ProductsListAdapter.allPickedThen(products, listener);
        } else {
            ProductsListAdapter.highlightPartlyPicked(recyclerView, count, pos);
        }
    }
}
