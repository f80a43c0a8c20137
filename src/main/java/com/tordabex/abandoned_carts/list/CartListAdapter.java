/*
 * Binds a list of abandoned carts to card rows, where a null entry stands for a loading row at the
 * end. Tapping a card marks it selected and opens its details, either in the two-pane activity's
 * detail area or as a new fragment in the single-pane activity. openSelected opens the current or
 * first cart without a tap. The constructor keeps the list reference it receives, so entries added
 * to that list elsewhere appear once the adapter is notified.
 */
package com.tordabex.abandoned_carts.list;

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
import com.tordabex.abandoned_carts.AbandonedCartModel;
import com.tordabex.abandoned_carts.details.AbandonedCartDetailsFragment;
import com.tordabex.base.detail.DetailFragment;
import com.tordabex.util.DateUtils;
import com.tordabex.util.VersionUtils;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import java.util.ArrayList;
import java.util.List;

class CartListAdapter extends RecyclerSwipeAdapter<RecyclerView.ViewHolder>
{
	private List<AbandonedCartModel> carts;
	/**
	 * -1 means no card is selected yet.
	 */
	private int selectedPosition = -1;
	private Activity activity;

	private final int TYPE_ITEM = 1;
	private final int TYPE_PROGRESS = 0;


	CartListAdapter(Activity activity, ArrayList<AbandonedCartModel> carts)
	{
		this.carts = carts;
		this.activity = activity;
	}


	@Override
	public int getItemViewType(int position)
	{
		// Null entries get the progress layout, and any other entry gets the cart card layout.
		return this.carts.get(position)!=null ? TYPE_ITEM : TYPE_PROGRESS;
	}


	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		RecyclerView.ViewHolder vh;
		if (viewType == TYPE_ITEM) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_list_item, parent, false);
			vh = new CartViewHolder(view);
		} else {
			View stub = LayoutInflater.from(parent.getContext()).inflate(R.layout.progressbar_item, parent, false);
			vh = new ProgressViewHolder(stub);
		}

		return vh;
	}


	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
	{
		if (holder instanceof ProgressViewHolder) {
			((ProgressViewHolder)holder).progressBar.setIndeterminate(true);
			return;
		}
		// Holders that are not progress holders are cart holders, matching the two view types from
		// getItemViewType.
		final AbandonedCartModel cart = carts.get(position);
		final CartViewHolder viewHolder = (CartViewHolder)holder;
		bindCart(viewHolder, cart);

		viewHolder.cardLayout.setSelected(selectedPosition==position);
		viewHolder.cardLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Refreshes both the previously selected row and the newly selected row, so only
				// one card keeps the selected state.
				if (selectedPosition != position) {
					viewHolder.cardLayout.setSelected(true);
					notifyItemChanged(selectedPosition);
					notifyItemChanged(position);
					selectedPosition = position;
				}
				int[] coord = new int[2];
				viewHolder.customerName.getLocationOnScreen(coord);

				openCart(cart);
			}
		});

		// Registers the row with the swipe library's item manager, so its open or closed state
		// follows the position.
		mItemManger.bind(viewHolder.itemView, position);
		viewHolder.itemView.setTag(cart);
	}


	@Override
	public int getItemCount()
	{
		return carts!=null ? carts.size() : 0;
	}


	private void bindCart(CartViewHolder holder, AbandonedCartModel model)
	{
		holder.customerName.setText(model.getCustomer());
		// The status field of the shared order row layout is hidden for carts.
		holder.status.setVisibility(View.GONE);
		holder.total.setText(model.getCart_total());

		holder.dateAdded.setText(DateUtils.formatDateTime(model.getDate_add()));

		// Labels are built as HTML so the value after each label shows in bold, for example the
		// label followed by <b>3</b> for three products.
		String cartCount = MainApp.getInstance().getResources().getString(R.string.strcln_products)+ " <b>";
		cartCount += model.getCart_count_products() + "</b>";
		holder.productCount.setText(VersionUtils.fromHtml(cartCount));

		// The shop name is shown only when the current connection shows store names (showStoreName 1).
		if (MainApp.getInstance().getCurrentConnection().showStoreName==1) {
			holder.shopName.setVisibility(View.VISIBLE);
			String shopName = MainApp.getInstance().getResources().getString(R.string.str_shop);
			shopName += ": <b>" + model.getShop_name() + "</b>";
			holder.shopName.setText(VersionUtils.fromHtml(shopName));
		} else {
			holder.shopName.setVisibility(View.GONE);
		}

		String cartId = model.getId_cart();
		String orderId = MainApp.getInstance().getResources().getString(R.string.strcln_cart_id);
		orderId += "<b>" + cartId + "</b>";
		holder.orderId.setText(VersionUtils.fromHtml(orderId));
	}


	public void openSelected()
	{
		// With nothing selected, the first cart is opened; a null progress row at the chosen
		// position opens nothing.
		if (carts.size()>0 && carts.size()>selectedPosition) {
			if (selectedPosition==-1) selectedPosition = 0;
			AbandonedCartModel cart = carts.get(selectedPosition);
			if (cart != null) openCart(cart);
		}
	}


	private void openCart(AbandonedCartModel cart)
	{
		// In two-pane mode the activity must be a TwoPaneActivity; otherwise it must be a
		// OnePaneActivity, or the cast throws.
		if (MainApp.getInstance().isTwoPane()) {
			((TwoPaneActivity)activity).openDetails(44, cart);
			return;
		}
		// In single-pane mode the cart is bound to a new details fragment, which the activity
		// shows under a fixed tag.
		DetailFragment fragment = new AbandonedCartDetailsFragment();
		fragment.bindItem(cart);
		((OnePaneActivity)activity).showFragment("abandonedOrderDetailFragment", fragment);
	}


	@Override
	public int getSwipeLayoutResourceId(int position)
	{
		// Names the SwipeLayout inside each row; the holder disables swiping on it.
		return R.id.swipe;
	}


	private class CartViewHolder extends RecyclerView.ViewHolder
	{
		TextView customerName;
		TextView total;

		TextView dateAdded;
		TextView productCount;

		TextView orderId;
		TextView shopName;
		TextView status;

		LinearLayout cardLayout;
		SwipeLayout swipeLayout;


		CartViewHolder(View view)
		{
			super(view);
			cardLayout = (LinearLayout)view.findViewById(R.id.card_item_layout);
			swipeLayout = (SwipeLayout)view.findViewById(R.id.swipe);
			swipeLayout.setSwipeEnabled(false);
			customerName = (TextView)view.findViewById(R.id.customer_name);
			total = (TextView)view.findViewById(R.id.total_paid);
			status = (TextView)view.findViewById(R.id.ord_status);
			dateAdded = (TextView)view.findViewById(R.id.date_add);
			productCount = (TextView)view.findViewById(R.id.count_prods);
			orderId = (TextView)view.findViewById(R.id.id_order);
			shopName = (TextView)view.findViewById(R.id.shop_name);
		}
	}

	private static class ProgressViewHolder extends RecyclerView.ViewHolder
	{
		public ProgressBar progressBar;


		private ProgressViewHolder(View v)
		{
			super(v);
			progressBar = (ProgressBar)v.findViewById(R.id.progressBar1);
		}

	}
}
