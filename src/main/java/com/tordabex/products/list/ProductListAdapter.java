/*
 * RecyclerView adapter over a list of products in which null entries stand for a loading row and
 * non-null entries for a product row. bindProduct fills each product row from the model and from
 * the current store's settings, such as whether to show the shop name and the thumbnail. The
 * selected position is shared by binding, clicks, clearSelection, clearProducts and
 * showSelectedDetails. Clicking a row, or calling showSelectedDetails, opens details either in the
 * two-pane activity or as a fragment in the one-pane activity.
 */
package com.tordabex.products.list;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.OnePaneActivity;
import com.tordabex.ParentActivity;
import com.tordabex.TwoPaneActivity;
import com.tordabex.products.ProductModel;
import com.tordabex.products.details.ProductDetailsFragment;
import com.tordabex.util.ImageLoader;
import com.tordabex.util.VersionUtils;
import com.koushikdutta.async.future.FutureCallback;

import java.util.ArrayList;
import java.util.List;

public class ProductListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Held by reference: clearProducts removes from this same list, while addProducts swaps in a
	 * new one.
	 */
	private List<ProductModel> products;
	/**
	 * Captured from the first bound quantity text view, so that fields created in code match the
	 * layout's text color.
	 */
	private ColorStateList textColors;
	private Activity activity;
	private boolean cardLayout;
	/**
	 * Index of the highlighted row, where -1 means none.
	 */
	private int selectedPosition = -1;
	/**
	 * When false, the status row shows status_title as a label. When true, it shows the plain
	 * caption plus the published or unpublished text.
	 */
	private boolean showStatusDetails;
	private final int typeItem = 1;
	private final int typeProgress = 0;

	public ProductListAdapter(Activity activity, List<ProductModel> products, boolean cardLayout) {
		this.products = products;
		this.activity = activity;
		this.cardLayout = cardLayout;
	}

	public void setShowStatusDetails(boolean showStatusDetails) {
		this.showStatusDetails = showStatusDetails;
	}

	@Override
	public int getItemViewType(int position) {
		// A null entry is rendered as a progress row.
		return products.get(position) != null ? typeItem : typeProgress;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int typeView) {

		RecyclerView.ViewHolder viewHolder = null;
		if (typeView == typeItem) {
			View view = null;
			// The layout choice is fixed at construction, and every product row uses it.
			if (cardLayout) {
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_list_item_card, parent, false);
			} else {
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_list_item, parent, false);
			}
			viewHolder = new ProductViewHolder(view);
		} else {
			View progressView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.progressbar_item, parent, false);
			viewHolder = new ProgressViewHolder(progressView);
		}
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
		if (holder instanceof ProgressViewHolder) {
			((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
			return;
		}

		final ProductModel item  = products.get(position);
		final ProductViewHolder viewHolder = (ProductViewHolder) holder;

		bindProduct(viewHolder, item);

		// Holders are recycled, so the highlight is reapplied on every bind from selectedPosition.
		viewHolder.itemLayout.setSelected(selectedPosition == position);

		viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The previously selected row is re-bound so that it drops its highlight, then
				// this position becomes the selection. The item and position used here are the
				// ones captured at bind time.
				if (selectedPosition != position) {
					((ProductViewHolder) holder).itemLayout.setSelected(true);
					notifyItemChanged(selectedPosition);
					selectedPosition = position;
				}
				int[] location = new int[2];
				((ProductViewHolder) holder).nameText.getLocationOnScreen(location);

				DisplayMetrics metrics = new DisplayMetrics();
				activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

				openProductDetails(item);
			}
		});

		// Each row view carries its product as a tag.
		viewHolder.itemView.setTag(item);

	}

	@Override
	public int getItemCount() {
		// A null list gives zero rows instead of throwing.
		return products != null ? products.size() : 0;
	}

	/**
	 * Replaces the whole list reference rather than appending, and reports only the last index as
	 * inserted. Example: a list of 20 reports position 19.
	 */
	public void addProducts(ArrayList<ProductModel> newProducts) {
		products = newProducts;
		notifyItemInserted(products.size() - 1);
	}

	/**
	 * The old row is re-bound so its highlight is removed.
	 */
	void clearSelection() {
		int oldSelection = selectedPosition;
		selectedPosition = -1;
		notifyItemChanged(oldSelection);
	}

	private void bindProduct(ProductViewHolder viewHolder, ProductModel product) {
		if(textColors==null){
			textColors = viewHolder.qtyText.getTextColors();
		}

		viewHolder.nameText.setText(VersionUtils.formatText(product.getProduct_name()));	
		
		viewHolder.idText.setText(VersionUtils.formatText(MainApp.getInstance().getResources().getString(R.string.strcln_product_id)+" <b>"+product.getStrProduct_id()+"</b>"));
		viewHolder.qtyText.setText(VersionUtils.formatText(MainApp.getInstance().getResources().getString(R.string.strcln_qty)+" <b>"+product.getQuantity()+"</b>"));

		// Additional fields are rebuilt from scratch on each bind, because a recycled holder still
		// contains the previous product's views.
		viewHolder.additionalFields.removeAllViews();
		TextView tmp = createFieldView();
		tmp.setText(Html.fromHtml(activity.getResources().getString(R.string.strcln_sku)+" <b>"+product.getSku()+"</b>"));
		viewHolder.additionalFields.addView(tmp);
		
		String status = null;
		// Example: with showStatusDetails false and status_title "Active", the label reads
		// "Status: Active", and an empty title hides the label.
		if (!showStatusDetails) {
			status = getStatusText(product);
			if (status != null && !status.isEmpty()) {
				viewHolder.statusLabel.setVisibility(View.VISIBLE);
				viewHolder.statusLabel.setText(Html.fromHtml(MainApp.getInstance().getResources().getString(R.string.strcln_status)+" <b>"+status+"</b>"));
			} else {
				viewHolder.statusLabel.setVisibility(View.GONE);
			}
		} else {
			viewHolder.statusLabel.setVisibility(View.VISIBLE);
			viewHolder.statusText.setVisibility(View.VISIBLE);
			viewHolder.statusLabel.setText(MainApp.getInstance().getResources().getString(R.string.strcln_status));
		}

		// Only a status code equal to "1" counts as published. A null or any other value is shown
		// as unpublished in the fail color.
		if("1".equals(product.getStatus_code())) {
			viewHolder.statusText.setText(" "+MainApp.getInstance().getResources().getString(R.string.published));
			viewHolder.statusText.setTextColor(MainApp.getInstance().getResources().getColor(R.color.succes));
		} else {
			viewHolder.statusText.setText(" "+MainApp.getInstance().getResources().getString(R.string.unpublished));
			viewHolder.statusText.setTextColor(MainApp.getInstance().getResources().getColor(R.color.fail));
		}

		// The stock row appears only for a non-empty stock title, and the order id row below
		// follows the same rule.
		if (product.getStock_title() != null && !product.getStock_title().isEmpty()) {
			viewHolder.stockText.setVisibility(View.VISIBLE);
			String stock = MainApp.getInstance().getResources().getString(R.string.strcln_stock_availability);
			viewHolder.stockText.setText(Html.fromHtml(stock+" <b>"+product.getStock_title()+"</b>"));
		} else {
			viewHolder.stockText.setVisibility(View.GONE);
		}

		if (product.getOrder_id() != null && !product.getOrder_id().isEmpty()) {
			viewHolder.orderIdText.setVisibility(View.VISIBLE);
			viewHolder.orderIdText.setText(Html.fromHtml(MainApp.getInstance().getResources().getString(R.string.strcln_order_id)+"<b>"+product.getOrder_id()+"</b>"));
		} else {
			viewHolder.orderIdText.setVisibility(View.GONE);
		}

			viewHolder.priceText.setText(Html.fromHtml(MainApp.getInstance().getResources().getString(R.string.strcln_price)+" <b>"+VersionUtils.formatText(product.getPrice()+"</b>")));

		// The type row is hidden on every bind.
		viewHolder.typeText.setVisibility(View.GONE);

		// The shop line needs a store, its show_store_name setting (showStoreName) equal to 1, and a non-null shop name.
		if(MainApp.getInstance().getCurrentConnection() == null || MainApp.getInstance().getCurrentConnection().showStoreName != 1 || product.getShop_name() == null) {
			viewHolder.shopText.setVisibility(View.GONE);
		} else {
			viewHolder.shopText.setVisibility(View.VISIBLE);
			viewHolder.shopText.setText(VersionUtils.formatText(MainApp.getInstance().getResources().getString(R.string.str_shop)+": <b>"+product.getShop_name()+"</b>"));
		}
	
		// The thumbnail is loaded only when the current store's showProductThumb is 1. Otherwise
		// the image area is hidden and no load starts.
		if(MainApp.getInstance().getCurrentConnection() != null && MainApp.getInstance().getCurrentConnection().showProductThumb == 1){
			viewHolder.imageLayout.setVisibility(View.VISIBLE);
			loadProductImage(product.getProduct_image(), viewHolder.productImage, viewHolder.imageSpinner);
		} else {
			viewHolder.imageLayout.setVisibility(View.GONE);
		}
		viewHolder.variationsLayout.removeAllViews();
		bindVariations(viewHolder.variationsLayout, product);
	}

	private void bindVariations(LinearLayout variationsLayout, ProductModel product) {
	}

	/**
	 * Builds a text view on the application context, aligned to the start and given the captured
	 * text colors when they are known. View-start alignment is applied only on API 17 and above.
	 */
	private TextView createFieldView() {
		TextView v = new TextView(MainApp.getInstance());
		v.setGravity(Gravity.START);
		if(textColors != null) {
			v.setTextColor(textColors);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			v.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
		}
		return v;
	}

	/**
	 * Returns status_title, or null when it is null or empty, so the caller can hide the status
	 * label.
	 */
	private String getStatusText(ProductModel product) {
		if (product.getStatus_title() != null && !product.getStatus_title().isEmpty()) {
			return product.getStatus_title();
		}
		return null;
	}

	/**
	 * Holder for loading rows, which only spin.
	 */
	private static class ProgressViewHolder extends RecyclerView.ViewHolder {
		public ProgressBar progressBar;

		ProgressViewHolder(View v) {
			super(v);
			progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
		}
	}

	/**
	 * Holder that caches every sub-view of a product row once, so binding does no lookups.
	 */
	private class ProductViewHolder extends RecyclerView.ViewHolder {
		View itemLayout;
		LinearLayout additionalFields;
		TextView nameText;
		TextView idText;
		TextView qtyText;
		TextView skuText;
		TextView statusLabel;
		TextView priceText;
		TextView shopText;
		TextView typeText;
		TextView orderIdText;
		RelativeLayout imageLayout;
		ImageView productImage;
		ProgressBar imageSpinner;
		TextView statusText;
		TextView stockText;
		LinearLayout variationsLayout;

		ProductViewHolder(View view) {
			super(view);
			itemLayout = view.findViewById(R.id.card_item_layout);
			additionalFields = (LinearLayout) view.findViewById(R.id.additional_fields_layout);
			imageLayout = (RelativeLayout) view.findViewById(R.id.product_image_layout);
			productImage = (ImageView) view.findViewById(R.id.product_image);
			imageSpinner = (ProgressBar) view.findViewById(R.id.loading_spinner);
			nameText = (TextView) view.findViewById(R.id.product_name);
			shopText = (TextView) view.findViewById(R.id.shop_name);
			skuText = (TextView) view.findViewById(R.id.product_sku);
			qtyText = (TextView) view.findViewById(R.id.product_qty);
			idText = (TextView) view.findViewById(R.id.product_id);
			priceText = (TextView) view.findViewById(R.id.product_price);
			statusLabel = (TextView) view.findViewById(R.id.product_status);
			statusText = (TextView) view.findViewById(R.id.product_status_value);
			stockText = (TextView) view.findViewById(R.id.product_stock);
			orderIdText = (TextView) view.findViewById(R.id.order_id);
			typeText = (TextView) view.findViewById(R.id.product_type);
			variationsLayout = (LinearLayout) view.findViewById(R.id.product_variation_layout);
		}
	}

	/**
	 * A null URL shows the placeholder and hides the spinner. Otherwise ImageLoader is given the
	 * spinner, and the callback hides it once loading finishes, whatever the outcome.
	 */
	private void loadProductImage(String imageURL, final ImageView productImage, final ProgressBar spinner) {
		if(imageURL == null) {
			spinner.setVisibility(View.GONE);
			productImage.setImageResource(R.drawable.ic_image_holder);
		} else {
			ImageLoader.load(MainApp.getInstance(), imageURL, spinner, productImage, new FutureCallback<ImageView>() {
				@Override
				public void onCompleted(Exception e, ImageView view) {
					spinner.setVisibility(View.GONE);
				}
			});
		}
	}

	/**
	 * Removes entries from the front one by one, so the caller's list object is emptied as well,
	 * then sends one range-removed notice. An empty list sends nothing. The selection is reset
	 * without re-binding any row.
	 */
	public void clearProducts() {
		selectedPosition = -1;

		int size = products.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                products.remove(0);
            }
            notifyItemRangeRemoved(0, size);
        }
	}

    /**
     * Example: with 3 products, a selection of 3 returns without opening anything, while a
     * selection of -1 becomes 0 and opens the first product. A null progress entry is never
     * opened.
     */
    public void showSelectedDetails() {
        int topPosition = products.size();
        if (topPosition < 1 || topPosition <= selectedPosition) {
            return;
        }

        if (selectedPosition == -1) {
            selectedPosition = 0;
        }

        if (products.get(selectedPosition) != null)
            openProductDetails(products.get(selectedPosition));
    }

	/**
	 * The request code depends on the current dashboard tag, and unknown tags give 33. The
	 * activity must be a TwoPaneActivity when the app is in two-pane mode and a OnePaneActivity otherwise,
	 * or the cast throws.
	 */
	private void openProductDetails(ProductModel product) {
		int requestCode;
		switch (ParentActivity.dashboardFragmentTag) {
			case "ordersFragment":
				requestCode = 111;
				break;
			case "customersFragment":
				requestCode = 444;
				break;
			case "abandonedCartFragment":
				requestCode = 333;
				break;
			default:
				requestCode = 33;
				break;
		}

		// Only the two-pane path passes the request code. The one-pane path shows a new details
		// fragment under the tag "productDetailsFragment".
		if(MainApp.getInstance().isTwoPane()) {
			((TwoPaneActivity)activity).openDetails(requestCode, product);
		} else {
			ProductDetailsFragment details = new ProductDetailsFragment();
			details.setProduct(product);
			((OnePaneActivity)activity).showFragment("productDetailsFragment", details);
		}
	}
}
