/*
 * Binds a list of orders into RecyclerView rows with swipe support; a null entry is drawn as a
 * loading row. It tracks one selected row by position, plus a pending order id that, when above
 * zero, selects the row holding that order as it is bound. Tapping a row, or calling
 * selectPendingOrder, opens that order's details: in a side pane in two-pane mode, or as a new
 * fragment in one-pane mode. Each row's change-status button opens an OrderStatusChanger, and
 * updateOrder copies a changed status into the matching row.
 */
package com.tordabex.orders.list;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.OnePaneActivity;
import com.tordabex.ParentActivity;
import com.tordabex.TwoPaneActivity;
import com.tordabex.orders.OrderModel;
import com.tordabex.orders.OrderStatusChanger;
import com.tordabex.orders.details.OrderDetailsFragment;
import com.tordabex.util.DateUtils;
import com.tordabex.util.SettingsHelper;
import com.tordabex.util.VersionUtils;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import java.util.ArrayList;
import java.util.List;

public class OrderListAdapter extends RecyclerSwipeAdapter<RecyclerView.ViewHolder> {
    private List<OrderModel> orders;
    private Activity activity;
    /**
     * When true, rows use the card layout; otherwise they use the plain layout.
     */
    private boolean cardMode;

    private final int cardViewType = 1;
    private final int progressViewType = 0;
    /**
     * -1 means no row is selected. clearOrders resets it to -1.
     */
    private int selectedPosition = -1;
    /**
     * 0 means no pending order. A row tap clears it, and selectPendingOrder acts only while it is
     * 0.
     */
    private int pendingOrderId = 0;
    private PopupMenu.OnMenuItemClickListener menuItemClickListener;

    /**
     * The list is stored by reference, so changes made elsewhere appear here once the adapter is
     * notified.
     */
    public OrderListAdapter(Activity activity, List<OrderModel> orders, boolean cardMode) {
        this.orders = orders;
        this.activity = activity;
        this.cardMode = cardMode;
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry stands for the loading row
        return ((orders.get(position) != null)) ? cardViewType : progressViewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;

        if (viewType == cardViewType) {
            View orderView;
            if (cardMode) {
                orderView = LayoutInflater.from(activity).inflate(R.layout.order_list_item_card, parent, false);
            } else {
                orderView = LayoutInflater.from(activity).inflate(R.layout.order_list_item, parent, false);
            }
            viewHolder = new OrderViewHolder(orderView);
        } else {
            View loadingView = LayoutInflater.from(activity).inflate(R.layout.progressbar_item, parent, false);
            viewHolder = new ProgressHolder(loadingView);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ProgressHolder) {
            ProgressHolder loadingHolder = (ProgressHolder) holder;
            loadingHolder.progressBar.setIndeterminate(true);
        } else {
            final OrderModel order = orders.get(position);
            OrderViewHolder viewHolder = (OrderViewHolder) holder;

            bindOrderFields(viewHolder, order);

            // The listener is set again on each bind so that it captures this row's order.
            viewHolder.changeStatusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OrderStatusChanger orderStatusChanger = new OrderStatusChanger(activity, activity , order);
                    orderStatusChanger.openStatusDialog();
                }
            });

            //Select pending order
            if (pendingOrderId > 0 && order.getOrderId() == pendingOrderId) {
                // Once the pending order is bound, its position becomes the selection and the row
                // is highlighted below.
                selectedPosition = position;
            }

            //Highlight selected item
            boolean itemSelected = (selectedPosition == position);
            viewHolder.cardLayout.setSelected(itemSelected);

            viewHolder.cardLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A manual tap cancels any pending selection, which lets selectPendingOrder
                    // act again.
                    pendingOrderId = 0;

                    //Toggle selection state
                    if (selectedPosition != position) {
                        ((OrderViewHolder) holder).cardLayout.setSelected(true);
                        // Redraws the previously selected row to drop its highlight, and this row
                        // to show it. Tapping the row that is already selected only reopens its
                        // details.
                        notifyItemChanged(selectedPosition);
                        notifyItemChanged(position);
                        selectedPosition = position;
                    }

                    int[] location = new int[2];
                    ((OrderViewHolder) holder).customerName.getLocationOnScreen(location);
                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

                    showOrderDetails(order);
                }
            });

            // mItemManger tracks the swipe state of each position. The row's tag holds its order.
            mItemManger.bind(viewHolder.itemView, position);
            viewHolder.itemView.setTag(order);
        }
    }


    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return orders != null ? orders.size() : 0;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }


    /**
     * Holds the indeterminate progress bar of the loading row used for null entries.
     */
    public static class ProgressHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
        }
    }

    /**
     * Replaces the list reference and notifies only one insertion, at the last index. For example,
     * a new list of 21 notifies position 20; other differences from the old list are not
     * signalled.
     */
    public void appendOrders(ArrayList<OrderModel> orders) {
        this.orders = orders;
        notifyItemInserted(this.orders.size() - 1);
    }

    /**
     * Matches rows by order id and copies only the status code and name into that row's model,
     * then redraws that single row. It stops at the first match.
     */
    public void updateOrder(OrderModel orderModel) {
        int listSize = orders.size();
        if (listSize < 1)
            return;
        for (int i = 0; i < listSize; i++) {
            OrderModel item = orders.get(i);
            if (item.getOrderId() == orderModel.getOrderId()) {
                item.setStatus_code(orderModel.getStatus_code());
                item.setOrd_status(orderModel.getOrd_status());
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Totals, product count, shop and title are built as HTML strings with bold parts and rendered
     * through fromHtml.
     */
    private void bindOrderFields(final OrderViewHolder viewHolder, OrderModel order) {
        viewHolder.customerName.setText(order.getCustomer());
        viewHolder.ordStatus.setText(order.getOrd_status());

        int statusColor = SettingsHelper.getColor(order.getStatus_code(), Color.BLACK);
        viewHolder.ordStatus.setTextColor(statusColor);

        String totalPaid = order.getTotal_paid();
        viewHolder.totalPaid.setText(VersionUtils.fromHtml(totalPaid));

        String formattedDate = DateUtils.formatDateTime(order.getDate_add());
        viewHolder.dateAdded.setText(formattedDate);

        String count_prods = activity.getResources().getString(R.string.strcln_products) + " <b>" + order.getCount_prods() + "</b>";
        viewHolder.productsCount.setText(VersionUtils.fromHtml(count_prods));

        //Show shop name
        if (MainApp.getInstance().getCurrentConnection() != null && MainApp.getInstance().getCurrentConnection().showStoreName == 1 && order.getShop_name() != null) {
            viewHolder.shopName.setVisibility(View.VISIBLE);
            String shop = activity.getResources().getString(R.string.str_shop) + ": <b>" + order.getShop_name() + "</b>";
            viewHolder.shopName.setText(VersionUtils.fromHtml(shop));
        } else {
            viewHolder.shopName.setVisibility(View.GONE);
        }

        String strOrderId = order.getId_order();

        //Order number with id :  <b>#16</b> (<b>1002</b>)
        String orderTitle = activity.getResources().getString(R.string.strcln_order_id) + "<b>" + strOrderId + "</b>";

        // A non-empty order number switches the title to the number-and-id form.
        if (order.getOrder_number() != null && order.getOrder_number().length() > 0) {
            orderTitle = activity.getResources().getString(R.string.str_order_number) + " <b>" + order.getOrder_number() + "</b> (<b>" + strOrderId + "</b>)";
        }

        viewHolder.orderIdText.setText(VersionUtils.fromHtml(orderTitle));
    }

    /**
     * Empties the shared list in place by removing index 0 once per row, then sends one range
     * removal. For example, 12 rows notify removal of positions 0 to 11. The selection is reset
     * even when the list is already empty.
     */
    public void clearOrders() {
        selectedPosition = -1;
        int size = orders.size();
        if (size > 0) {
            for (int i = 0; i < size; i++)
                orders.remove(0);

            notifyItemRangeRemoved(0, size);
        }
    }

    /**
     * Acts only when no pending id is set and the selection is inside the list; it falls back to
     * the first row and opens that order's details. For example, a selection of -1 with 5 rows
     * selects row 0, while a selection of 7 with 5 rows does nothing. A null loading row at the
     * selection is skipped.
     */
    public void selectPendingOrder() {
        int listSize = orders.size();
        if (listSize < 1)
            return;
        if (listSize > selectedPosition && pendingOrderId == 0) {
            if (selectedPosition == -1) { //Select 1st item
                selectedPosition = 0;
            }
            if (this.orders.get(selectedPosition) != null)
                showOrderDetails(this.orders.get(selectedPosition));
        }
    }

    /**
     * In two-pane mode the activity must be a TwoPaneActivity, otherwise a OnePaneActivity; the
     * casts throw for any other activity. If toggling the drawer returns "OrderCustomerDetails",
     * no details are opened. The view type passed depends on whether the customers dashboard is
     * active.
     */
    private void showOrderDetails(OrderModel currentOrder) {
        if (MainApp.getInstance().isTwoPane()) {
            String fragTag = ((TwoPaneActivity)activity).toggleConnectionDrawer();

            if ("OrderCustomerDetails".equals(fragTag)) {
                return;
            }

            int viewType = ParentActivity.dashboardFragmentTag.equals("customersFragment") ? 222 : 11;
            ((TwoPaneActivity) activity).openDetails(viewType, currentOrder);

        } else {
            OrderDetailsFragment appDetailsFragment = new OrderDetailsFragment();
            // The order is bound before the fragment is shown under the "OrderDetailsFragment"
            // tag, the tag that OrderStatusDialog looks up.
            appDetailsFragment.bindItem((Object) currentOrder);
            ((OnePaneActivity) activity).showFragment("OrderDetailsFragment", appDetailsFragment);
        }
    }

    public void setMenuItemClickListener(PopupMenu.OnMenuItemClickListener onMenuItemClickListener) {
        this.menuItemClickListener = onMenuItemClickListener;
    }

    /**
     * Looks up all row views once per holder. Both the card layout and the plain layout must
     * provide these ids for binding to work.
     */
    public class OrderViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout cardLayout;
        TextView customerName;
        TextView ordStatus;
        TextView totalPaid;
        TextView dateAdded;
        TextView productsCount;
        TextView orderIdText;
        TextView shopName;
        SwipeLayout swipeLayout;
        ImageButton changeStatusButton;

        public OrderViewHolder(View view) {
            super(view);
            cardLayout = (LinearLayout) view.findViewById(R.id.card_item_layout);
            swipeLayout = (SwipeLayout) view.findViewById(R.id.swipe);
            changeStatusButton = (ImageButton) view.findViewById(R.id.change_status);

            customerName = (TextView) view.findViewById(R.id.customer_name);
            totalPaid = (TextView) view.findViewById(R.id.total_paid);
            ordStatus = (TextView) view.findViewById(R.id.ord_status);
            dateAdded = (TextView) view.findViewById(R.id.date_add);
            productsCount = (TextView) view.findViewById(R.id.count_prods);
            orderIdText = (TextView) view.findViewById(R.id.id_order);
            shopName = (TextView) view.findViewById(R.id.shop_name);

            // Customer name is hidden when listed from the customers screen
            if (ParentActivity.dashboardFragmentTag.equals("customersFragment")) {
                customerName.setVisibility(View.GONE);
            }
        }
    }
}
