/*
 * Binds a shared list of CustomerModel rows to a RecyclerView. A null entry stands for a loading
 * row drawn with a progress bar, and every other entry becomes a customer card. The caller owns
 * the list and may change it outside the adapter, so the caller must send the matching notify
 * calls. Tapping a card moves the single selected position, redraws the previously selected row
 * and opens that customer's details, either in the two-pane details view or as a new fragment.
 * openSelectedCustomer repeats the opening step for the current selection without a tap.
 */
package com.tordabex.customers.list;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.OnePaneActivity;
import com.tordabex.TwoPaneActivity;
import com.tordabex.customers.details.CustomerDetailsFragment;
import com.tordabex.util.DateUtils;
import com.tordabex.util.VersionUtils;
import com.tordabex.widgets.ClickThrottle;

import java.util.List;

/**
 * Adapter for displaying multiple customers details in a list
 */
class CustomerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType: 1 selects the customer card layout and 0 the
     * progress row.
     */
    private final int itemViewType = 1;
    private Activity activity;
    private List<CustomerModel> customers;
    private final int progressViewType = 0;
    /**
     * Customer id whose row becomes selected when it is bound; 0 means none, and any tap resets it
     * to 0. While it is non-zero, openSelectedCustomer does nothing.
     */
    private int highlightCustomerId = 0;
    /**
     * Adapter position of the selected card, or -1 when nothing is selected; only this one row is
     * drawn as selected.
     */
    private int selectedPosition = -1;

    CustomerAdapter(Activity activity, List<CustomerModel> list) {
        this.activity = activity;
        this.customers = list;
    }

    @Override
    public int getItemViewType(int position) {
        // Null entries, such as the placeholder the presenter appends at the end while the next
        // page loads, map to the progress row type.
        return customers.get(position) != null ? itemViewType : progressViewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == itemViewType) {
            View view = LayoutInflater.from(activity)
                    .inflate(R.layout.customer_list_item, parent, false);
            holder = new CustomerViewHolder(view);
        } else {
            View view = LayoutInflater.from(activity)
                    .inflate(R.layout.progressbar_item, parent, false);
            holder = new ProgressViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The holder type, not the list entry, decides the branch, since onCreateViewHolder built
        // the holder from the entry's view type.
        if (holder instanceof ProgressViewHolder) {
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        } else {
            final CustomerModel customer = customers.get(position);
            CustomerViewHolder holderItem = (CustomerViewHolder) holder;
            fillViewHolder(holderItem, customer);

            // A new throttle is made on each bind and captured by this card's click listener;
            // clicks it reports as blocked are ignored.
            final ClickThrottle throttle = new ClickThrottle();
            // Binding the highlighted customer's row claims the selection, so the highlight is
            // kept through scrolling and rebinding.
            if (highlightCustomerId > 0) {
                if (customer.getCustomerId() == highlightCustomerId) {
                    selectedPosition = position;
                }
            }
            // The selected state is set on every bind, so a recycled holder does not keep the
            // state of the row it showed before.
            holderItem.cardLayout.setSelected(selectedPosition == position);
            holderItem.cardLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (throttle.isClickBlocked())
                        return;
                    highlightCustomerId = 0;
                    // Marks this card, then asks the old selected position to rebind so that it
                    // clears its own selected state, and only then stores the new position.
                    // Example: with card 3 selected, tapping card 5 selects 5 and rebinds 3.
                    if (selectedPosition != position) {
                        ((CustomerViewHolder) holder).cardLayout.setSelected(true);
                        CustomerAdapter.this.notifyItemChanged(selectedPosition);
                        selectedPosition = position;
                    }
                    int[] pos = new int[2];
                    ((CustomerViewHolder) holder).nameView.getLocationOnScreen(pos);
                    if (customer != null) {
                        openCustomerDetails(customer);
                    }
                }
            });
            // The row's view carries its customer as its tag.
            holder.itemView.setTag(customer);
        }
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty rather than failing.
        return customers != null ? customers.size() : 0;
    }

    /**
     * Fills one card from a customer. Labels come from string resources, and values are wrapped in
     * <b> tags that fromHtml renders bold, for example the id label followed by a bold 42.
     */
    void fillViewHolder(CustomerViewHolder holder, CustomerModel customer) {
        holder.idView.setText(VersionUtils.fromHtml(MainApp.getInstance().getResources().getString(R.string.strcln_customer_id)
                + "<b>" + customer.getId_customer() + "</b>"));
        holder.nameView.setText(customer.getName());
        holder.nameView.setText(customer.getName());
        holder.emailView.setText(customer.getEmail());
        holder.dateView.setText(VersionUtils.fromHtml(MainApp.getInstance().getResources().getString(R.string.strcln_registered)
                + " <b>" + DateUtils.formatStoredDate(customer.getDate_add()) + "</b>"));
        holder.ordersView.setText(customer.getTotal_orders());
        holder.ordersView.setText(VersionUtils.fromHtml(MainApp.getInstance().getResources().getString(R.string.strcln_orders)
                + "<b>" + customer.getTotal_orders() + "</b>"));
        // An id of "-1" marks a customer who is not registered: the not-registered label shows,
        // the id line hides, and the date line is labelled as the first order date instead of the
        // registration date.
        if (customer.getId_customer().equals("-1")) {
            holder.notRegisteredView.setVisibility(View.VISIBLE);
            holder.idView.setVisibility(View.GONE);
            holder.dateView.setText(VersionUtils.fromHtml(MainApp.getInstance().getResources().getString(R.string.first_order_date)
                    + " <b>" + DateUtils.formatStoredDate(customer.getDate_add()) + "</b>"));
        } else {
            // Both visibilities and the date text are set in each branch because a recycled holder
            // may still show the other branch's state.
            holder.notRegisteredView.setVisibility(View.GONE);
            holder.idView.setVisibility(View.VISIBLE);
            holder.cardLayout.setBackgroundResource(R.color.white);
            holder.dateView.setText(VersionUtils.fromHtml(MainApp.getInstance().getResources().getString(R.string.strcln_registered)
                    + " <b>" + DateUtils.formatStoredDate(customer.getDate_add()) + "</b>"));
        }
    }

    /**
     * Opens the selected customer without a tap, falling back to the first row when nothing is
     * selected. It does nothing when the list is empty, when the selection lies past the list end,
     * or while a highlight id is pending. A null progress entry at that position is skipped.
     */
    public void openSelectedCustomer() {
        if (customers.size() > 0 && customers.size() > selectedPosition && highlightCustomerId == 0) {
            if (selectedPosition == -1) {
                selectedPosition = 0;
            }
            CustomerModel customer = customers.get(selectedPosition);
            if (customer != null) {
                openCustomerDetails(customer);
            }
        }
    }

    /**
     * The activity must be a TwoPaneActivity when the app is in two-pane mode and a OnePaneActivity
     * otherwise, or the cast throws.
     */
    private void openCustomerDetails(CustomerModel customer) {
        if (MainApp.getInstance().isTwoPane()) {
            ((TwoPaneActivity) activity).openDetails(22, customer);
        } else {
            CustomerDetailsFragment fragment = new CustomerDetailsFragment();
            fragment.bindItem(customer);
            ((OnePaneActivity) activity).showFragment("CustomerDetailsFrahment", fragment);
        }
    }

    /**
     * Holder for displaying customer
     */
    public class CustomerViewHolder extends RecyclerView.ViewHolder {

        /**
         * Root of the card; its selected state shows the current selection, and its click listener
         * opens the details.
         */
        LinearLayout cardLayout;

        TextView idView;
        TextView nameView;
        TextView emailView;
        TextView dateView;
        TextView ordersView;
        View notRegisteredView; // SHOWS IF CUSTOMER NOT REGISTERED YET

        public CustomerViewHolder(View itemView) {
            super(itemView);
            cardLayout = itemView.findViewById(R.id.card_item_layout);

            idView = itemView.findViewById(R.id.id_customer);
            nameView = itemView.findViewById(R.id.customer_name);
            emailView = itemView.findViewById(R.id.email);
            dateView = itemView.findViewById(R.id.date_add);
            ordersView = itemView.findViewById(R.id.total_orders);

            notRegisteredView = itemView.findViewById(R.id.txt_not_registered);
        }
    }

    /**
     * Holder for displaying progressbar indicator when list is loading
     */
    public static class ProgressViewHolder extends RecyclerView.ViewHolder {

        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = v.findViewById(R.id.progressBar1);
        }
    }
}
