/*
 * Extends the pickup product list so a user can enter a taken quantity for a row and apply it.
 * Tapping a row opens or closes its quantity editor, and typing enables the apply button. The
 * button or the keyboard's enter/done action calls applyQty, which updates the row's ProductModel
 * (read from the view tag set by the parent bindItem) and rebinds the row. Once every product
 * reads "0", it notifies the pickup fragment. Listeners are reattached on each bind because
 * holders are recycled across products.
 */
package com.tordabex.adapters;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.orders.details2.OrderDetailsFragment;
import com.tordabex.products.ProductModel;
import com.cyrilor.util.KeyboardUtils;
import com.tordabex.util.Logger;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

public class PickupEditAdapter extends ProductsListAdapter {

    /**
     * Remembers the watcher attached to each quantity field so a rebind can remove it first. The
     * weak keys let entries vanish along with their views.
     */
    private final Map<TextView, TextWatcher> qtyWatchers = new WeakHashMap<TextView, TextWatcher>();

    public PickupEditAdapter(Activity activity, ArrayList<ProductModel> products) {
        super(activity, products);
    }

    @Override
    public void bindItem(final PickupViewHolder holder, int position) {
        // The parent runs first, so the row's tag holds the current product before these listeners
        // are set; they read that tag when an event fires.
        super.bindItem(holder, position);
        setupExpandToggle(holder);
        setupQtyWatcher(holder);
        setupApplyClick(holder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        bindItem((PickupViewHolder) holder, i);
    }

    private void setupExpandToggle(final PickupViewHolder holder) {
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //don't show if item already picked up
                if ("0".equals(((ProductModel) holder.itemView.getTag()).getQtyTake())) {
                    return;
                }
                // Opening focuses the field and shows the keyboard. Closing also clears typed
                // text, so a reopen starts empty.
                if (holder.editQtyContainer.getVisibility() != View.VISIBLE) {
                    holder.editQtyContainer.setVisibility(View.VISIBLE);
                    holder.qtyTakenValue.requestFocus();
                    KeyboardUtils.showKeyboard(activity, holder.qtyTakenValue);
                } else {
                    holder.editQtyContainer.setVisibility(View.GONE);
                    holder.qtyTakenValue.setText("");
                    KeyboardUtils.hideKeyboard(activity, holder.qtyTakenValue.getWindowToken());
                }
            }
        });
    }

    private void setupQtyWatcher(final PickupViewHolder holder) {
        // Without this removal, a recycled field would keep every watcher from its earlier binds.
        TextWatcher oldWatcher = qtyWatchers.remove(holder.qtyTakenValue);
        if (oldWatcher != null) {
            holder.qtyTakenValue.removeTextChangedListener(oldWatcher);
        }
        TextWatcher watcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override public void afterTextChanged(Editable s) {
                // Apply is enabled only while the field has text, so each setText("") after
                // applying or closing disables it again.
                holder.applyButton.setEnabled(s.length() > 0);
            }
        };
        holder.qtyTakenValue.addTextChangedListener(watcher);
        qtyWatchers.put(holder.qtyTakenValue, watcher);
        //apply on the enter key as well as on the IME "done" action
        holder.qtyTakenValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode())
                        || EditorInfo.IME_ACTION_DONE == actionId) {
                    applyQty(holder);
                }
                // Returning false leaves the action unconsumed, so default handling still runs.
                return false;
            }
        });
    }

    private void setupApplyClick(final PickupViewHolder holder) {
        holder.applyButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                applyQty(holder);
            }
        });
    }

    private void applyQty(final PickupViewHolder holder) {
        ProductModel product = ((ProductModel) holder.itemView.getTag());
        // An empty field applies nothing but still closes the editor below. Integer.parseInt
        // throws for text outside the int range, for example "3000000000". That case is logged and
        // shown as a toast, and the product is left unchanged.
        if (!holder.qtyTakenValue.getText().toString().isEmpty()) {
            try {
                product.reduceQtyTake(
                        Integer.parseInt(holder.qtyTakenValue.getText().toString()));
            } catch (NumberFormatException e) {
                Logger.logException(e);
                Toast.makeText(activity, R.string.products_list_pickup_too_large_number,
                        Toast.LENGTH_SHORT).show();
            }
        }
        holder.editQtyContainer.setVisibility(View.GONE);
        holder.qtyTakenValue.setText("");
        // Rebinds this row so the left-to-find count and the background reflect the new quantity.
        notifyItemChanged(holder.getAdapterPosition());
        KeyboardUtils.hideKeyboard(activity, holder.qtyTakenValue.getWindowToken());
        // The full scan runs only when this row has just reached "0". The fragment is looked up by
        // its tag, and the callback is skipped if no fragment is found.
        if ("0".equals(product.getQtyTake()) && allPicked(products)) {
            OrderDetailsFragment fragment = (OrderDetailsFragment) ((FragmentActivity) activity)
                    .getSupportFragmentManager().findFragmentByTag("order_products_list_pickup");
            if (fragment != null) {
                fragment.onAllPicked();
            }
        }
    }
}
