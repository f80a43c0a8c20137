/*
 * RecyclerView adapter that shows each ProductModel of an order as a pickup card and marks the
 * fully picked ones. Binding stores the product as the row's view tag and fills in the name,
 * remaining quantity, reference, warehouse and optional thumbnail. It then resets the editor and
 * background, because holders are recycled. A getQtyTake string of "0" means nothing is left to
 * pick, and the static helpers use that rule to colour rows, blink a highlight and report whether
 * all products are picked. The products list is shared with callers: replaceItems and clearItems
 * change it in place, while setItems swaps the reference.
 */
package com.tordabex.adapters;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.products.ProductModel;
import com.tordabex.util.ImageLoader;
import com.tordabex.util.VersionUtils;
import com.koushikdutta.async.future.FutureCallback;

import java.util.ArrayList;
import java.util.List;

public class ProductsListAdapter extends RecyclerView.Adapter {
    /**
     * Package-visible so subclasses can use the activity and the list for the keyboard, toasts,
     * fragment lookup and the all-picked check.
     */
    Activity activity;
    ArrayList<ProductModel> products;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // createHolder ignores viewType and always returns a PickupViewHolder, so this cast holds.
        bindItem((PickupViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public ProductsListAdapter(Activity activity, ArrayList<ProductModel> products) {
        this.activity = activity;
        this.products = products;
    }

    /**
     * When blink is true, the picked-up colour flashes (see blinkBackground) instead of being set
     * at once.
     */
    public static void setPickedUpBackground(PickupViewHolder holder, boolean blink) {
        if (!blink) {
            holder.detailsContainer.setBackgroundColor(
                    ContextCompat.getColor(holder.itemView.getContext(), R.color.order_item_picked_up_completely));
        } else {
            blinkBackground(holder.detailsContainer, R.color.order_item_picked_up_completely);
        }
    }

    /**
     * Only rows with a currently laid-out holder are touched. Other rows that still have a
     * quantity lose their colour, while fully picked ones keep theirs. The row at position is
     * cleared whatever its quantity and then blinks in the partly picked colour.
     */
    public static void highlightPartlyPicked(RecyclerView listView, int size, int position) {
        PickupViewHolder viewHolder = (PickupViewHolder) listView.findViewHolderForLayoutPosition(position);
        for (int i = 0; i < size; i++) {
            final PickupViewHolder holder = (PickupViewHolder) listView.findViewHolderForLayoutPosition(i);
            if (holder == null) {
                continue;
            }
            if (i != position) {
                if (!"0".equals(((ProductModel) holder.itemView.getTag()).getQtyTake())) {
                    holder.detailsContainer.setBackgroundColor(
                            ContextCompat.getColor(listView.getContext(), R.color.transparent));
                }
            } else {
                holder.detailsContainer
                        .setBackgroundColor(ContextCompat.getColor(listView.getContext(), R.color.transparent));
            }
        }
        blinkBackground(viewHolder.detailsContainer, R.color.order_item_picked_up_partly);
    }

    public static boolean allPicked(List<ProductModel> products) {
        return allPickedThen(products, null);
    }

    /**
     * Stops at the first product whose quantity is not exactly the string "0". An empty list
     * counts as all picked, and the listener is called only on a true result. For example,
     * quantities "0","2" return false without calling it, while "0","0" call it and return true.
     */
    public static boolean allPickedThen(List<ProductModel> products, @Nullable OnAllPickedListener onAllPickedListener) {
        for (ProductModel product : products) {
            if (!"0".equals(product.getQtyTake())) {
                return false;
            }
        }
        if (onAllPickedListener != null) {
            onAllPickedListener.onAllPicked();
        }
        return true;
    }

    public PickupViewHolder createHolder(ViewGroup parent, int viewType) {
        // Every row uses the same card. Inflating against parent without attaching lets
        // RecyclerView add the row itself.
        View row = LayoutInflater.from(activity).inflate(com.VirtueMart.MobileAssistant.R.layout.products_list_pickup_card, parent, false);
        return new PickupViewHolder(row);
    }

    public void bindItem(PickupViewHolder holder, int position) {
        ProductModel product = products.get(position);
        // The tag is how the listeners and the static helpers find this row's product later.
        holder.itemView.setTag(product);
        bindProduct(holder, product);
    }

    @Override
    public int getItemCount() {
        if (products == null) return 0;
        return products.size();
    }

    /**
     * Keeps the caller's list object itself, so later in-place changes by replaceItems or
     * clearItems also reach the caller.
     */
    public void setItems(ArrayList<ProductModel> products) {
        this.products = products;
        notifyDataSetChanged();
    }

    /**
     * Copies into the current list instead of replacing it, so anyone holding that list sees the
     * new contents.
     */
    public void replaceItems(ArrayList<ProductModel> products) {
        this.products.clear();
        this.products.addAll(products);
        notifyDataSetChanged();
    }

    /**
     * Removes index 0 size times, then sends one range-removed notice for positions 0 to size-1
     * instead of a full refresh. An empty list sends nothing.
     */
    public void clearItems() {
        int size = this.products.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                this.products.remove(0);
            }
            notifyItemRangeRemoved(0, size);
        }
    }

    public ArrayList<ProductModel> getItems() {
        return products;
    }

    /**
     * Each run paints one colour and posts a new runnable with the other colour 400 ms later,
     * carrying the counter forward. Runs with counts 0 to 4 paint highlight, transparent,
     * highlight, transparent, highlight, and count 5 stops. The view therefore ends in the
     * highlight colour about two seconds after the call.
     */
    private static void blinkBackground(View view, final int backgroundColorId) {
        class BlinkRunnable implements Runnable {
            private int count = 0;
            private View target;
            private int colorId;

            BlinkRunnable(View target, int colorId) {
                this.target = target;
                this.colorId = colorId;
            }

            /**
             * Hands the already incremented counter to the next run; the other constructor starts
             * the counter at 0.
             */
            private BlinkRunnable(View target, int colorId, int count) {
                this.target = target;
                this.colorId = colorId;
                this.count = count;
            }

            @Override public void run() {
                if (count++ > 4) return;
                target.setBackgroundColor(ContextCompat.getColor(target.getContext(), colorId));
                // alternate between the highlight colour and transparent
                target.postDelayed(new BlinkRunnable(target,
                        colorId == R.color.transparent ? backgroundColorId : R.color.transparent, count), 400L);
            }
        }
        view.postDelayed(new BlinkRunnable(view, backgroundColorId), 400L);
    }

    /**
     * Empty or null strings hide their section, so a recycled row does not show the previous
     * product's reference or warehouse.
     */
    private static void bindReferenceAndWarehouse(PickupViewHolder holder, String sku, String warehouse) {
        if (!TextUtils.isEmpty(sku)) {
            holder.referenceValue.setText(sku);
            holder.referenceTitle.setVisibility(View.VISIBLE);
            holder.referenceValue.setVisibility(View.VISIBLE);
        } else {
            holder.referenceTitle.setVisibility(View.GONE);
            holder.referenceValue.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(warehouse)) {
            holder.warehouseContainer.setVisibility(View.VISIBLE);
            holder.warehouseName.setText(warehouse);
        } else {
            holder.warehouseContainer.setVisibility(View.GONE);
        }
    }

    private void bindProduct(final PickupViewHolder holder, final ProductModel product) {
        holder.productName.setText(VersionUtils.formatProductName(product.getProduct_name()));
        holder.leftToFindValue.setText(product.getQtyTake());
        bindReferenceAndWarehouse(holder, product.getSku(), product.getWarehouseName());
        // Thumbnails show only when the current connection's showProductThumb is 1. A missing
        // image URL shows the placeholder and hides the progress bar. Otherwise ImageLoader fills
        // the image, and the callback hides the progress bar whether or not an exception was
        // passed.
        if (MainApp.getInstance().getCurrentConnection().showProductThumb == 1) {
            holder.imageLayout.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(product.getProduct_image())) {
                holder.progressBar.setVisibility(View.GONE);
                holder.productImage.setImageResource(R.drawable.ic_image_holder);
            } else {
                ImageLoader.load(activity, product.getProduct_image(), holder.progressBar, holder.productImage,
                        new FutureCallback<ImageView>() {
                            @Override public void onCompleted(Exception e, ImageView imageView) {
                                holder.progressBar.setVisibility(View.GONE);
                            }
                        });
            }
        } else {
            holder.imageLayout.setVisibility(View.GONE);
        }
        // Every row starts with a closed, empty editor, so a recycled holder drops the input of its
        // previous product. Fully picked rows get the picked-up colour. Other rows are reset to
        // transparent so a recycled holder drops the colour of its previous product.
        holder.editQtyContainer.setVisibility(View.GONE);
        holder.qtyTakenValue.setText("");
        if ("0".equals(product.getQtyTake())) {
            setPickedUpBackground(holder, false);
        } else {
            holder.detailsContainer
                    .setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.transparent));
        }
    }

    public interface OnAllPickedListener {
        void onAllPicked();
    }

    /**
     * Inner class with a private constructor, so holders are created only through this adapter's
     * createHolder. Its fields are package-visible for the edit adapter and the static helpers.
     */
    public class PickupViewHolder extends RecyclerView.ViewHolder {
        View imageLayout;
        View detailsContainer;
        ImageView productImage;
        ProgressBar progressBar;
        TextView productName;
        TextView referenceValue;
        TextView leftToFindValue;
        public View editQtyContainer;
        TextView fromWarehouseTitle;
        TextView warehouseName;
        EditText qtyTakenValue;
        Button applyButton;
        View itemLayout;
        View warehouseContainer;
        TextView referenceTitle;
        private PickupViewHolder(View view) {
            super(view);
            itemLayout = view.findViewById(R.id.card_item_layout);
            imageLayout = view.findViewById(R.id.product_image_layout);
            detailsContainer = view.findViewById(R.id.product_details_container);
            productImage = (ImageView) view.findViewById(R.id.product_image);
            progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

            //hide or show section "From Warehouse"
            warehouseContainer = view.findViewById(R.id.warehouse_container);
            warehouseName = (TextView) view.findViewById(R.id.warehouse_name);

            productName = (TextView) view.findViewById(R.id.product_name);
            referenceValue = (TextView) view.findViewById(R.id.reference_value);
            leftToFindValue = (TextView) view.findViewById(R.id.left_to_find_value);

            // expandable view
            editQtyContainer = view.findViewById(R.id.edit_qty_taken_container);
            qtyTakenValue = (EditText) view.findViewById(R.id.qty_taken_value);
            applyButton = (Button) view.findViewById(R.id.qty_taken_apply_btn);

            //strings
            referenceTitle = (TextView) view.findViewById(R.id.reference_title);
            fromWarehouseTitle = (TextView) view.findViewById(R.id.from_warehouse_title);
        }

        public TextView getLeftToFindValue() {
            return leftToFindValue;
        }
    }
}
