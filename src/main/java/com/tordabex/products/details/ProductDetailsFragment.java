/*
 * Shows one product on a detail screen. ProductDetailsPresenter is created once the view exists
 * and fills the header, info rows, images and descriptions through the ProductDetailsView methods
 * here. A product given earlier through setProduct or bindItem, or restored in onCreate, waits in
 * a field and is passed on in onViewCreated. The toolbar's edit action opens the edit form only
 * when BillingHelper reports the feature bought; otherwise it sets up billing, launches the
 * purchase and opens the form once the purchase succeeds.
 */
package com.tordabex.products.details;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.OnePaneActivity;
import com.tordabex.ServerSettings;
import com.tordabex.TwoPaneActivity;
import com.tordabex.base.detail.DetailFragment;
import com.tordabex.in_app_billing.BillingHelper;
import com.tordabex.in_app_billing.BillingResult;
import com.tordabex.in_app_billing.Purchase;
import com.tordabex.products.DisplayText;
import com.tordabex.products.ProductModel;
import com.tordabex.products.edit.ProductEditFragment;
import com.tordabex.products.edit.presta.ProductEditFragmentPresta;
import com.bumptech.glide.Glide;
import timber.log.Timber;

import java.util.List;

/**
 * Detail screen for one product, filled by ProductDetailsPresenter through ProductDetailsView. The
 * edit action is sold in the app: without the purchase it starts the purchase flow (request code
 * 1008, which ParentActivity hands back to getBillingHelper()). The product survives recreation
 * under the "item" key.
 */
public class ProductDetailsFragment extends DetailFragment implements ProductDetailsView {

	/**
	 * The shown product, or null until bound or restored; while it is null the edit action does
	 * nothing.
	 */
	private ProductModel product;
	private TextView nameText;
	private TextView idText;
	private View infoPanel;
	private LinearLayout infoContainer;
	private LinearLayout imagesContainer;
	private View descriptionPanel;
	private WebView shortDescriptionView;
	private WebView fullDescriptionView;
	/**
	 * Created in onCreateView, so getBillingHelper returns null before the view is first inflated.
	 */
	private BillingHelper billingHelper;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			product = savedInstanceState.getParcelable("item");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A new helper is built on each view inflation, from the application context; the purchase
		// flow later gets the activity itself.
		billingHelper = new BillingHelper(getActivity().getApplicationContext());
		rootView = inflater.inflate(R.layout.fragment_product_details, container, false);
		nameText = (TextView) rootView.findViewById(R.id.product_name);
		idText = (TextView) rootView.findViewById(R.id.product_id);
		infoPanel = rootView.findViewById(R.id.info_panel);
		infoContainer = (LinearLayout) rootView.findViewById(R.id.info_container);
		imagesContainer = (LinearLayout) rootView.findViewById(R.id.images_container);
		descriptionPanel = rootView.findViewById(R.id.description_panel);
		shortDescriptionView = (WebView) rootView.findViewById(R.id.short_description);
		fullDescriptionView = (WebView) rootView.findViewById(R.id.full_description);

		// The superclass step runs after rootView and the field views are assigned, and its return
		// value is discarded in favour of rootView.
		super.onCreateView(inflater, container, savedInstanceState);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		// The presenter exists only from this point on. A new presenter has no previous product, so
		// setProduct starts the first load.
		presenter = new ProductDetailsPresenter(this);
		// Non-null here when the product was restored in onCreate or set through setProduct before
		// the view existed.
		if (product != null) {
			((ProductDetailsPresenter) presenter).setProduct(product);
		}

		// The presenter is assigned before the superclass step runs.
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The items go into the fragment's own toolbar menu, not the menu passed in, and their
		// clicks go to the listener below.
		Menu toolbarMenu = toolbar.getMenu();
		// Cleared first so that repeated calls do not stack duplicate items.
		toolbarMenu.clear();
		inflater.inflate(R.menu.product_details_menu, toolbarMenu);

		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				switch (menuItem.getItemId()) {
					case R.id.action_edit_product:
						editProduct();
						return true;
					// Every item other than edit triggers a reload.
					default:
						reload();
						return true;
				}
			}
		});
	}

	/**
	 * Keeps the product until the presenter exists. Setting the same product id again does not
	 * reload.
	 */
	public void setProduct(ProductModel product) {
		this.product = product;
		// Before onViewCreated there is no presenter, so only the field is kept and onViewCreated
		// passes it on.
		if (presenter != null) {
			((ProductDetailsPresenter) presenter).setProduct(product);
		}
	}

	@Override
	public void bindItem(Object item) {
		// The item must be a ProductModel; any other type throws ClassCastException.
		setProduct((ProductModel) item);
	}

	public void reload() {
		// Before the presenter exists a reload request does nothing.
		if (presenter != null) {
			presenter.load();
		}
	}

	public BillingHelper getBillingHelper() {
		return billingHelper;
	}

	/**
	 * Product edit is open only once it is paid for; otherwise the purchase flow starts.
	 */
	private void editProduct() {
		if (product == null) {
			return;
		}
		if (BillingHelper.hasProductEdit()) {
			openProductEdit();
		} else {
			startPurchase();
		}
	}

	private void openProductEdit() {
		// In two-pane mode the activity opens detail type 8 with the product; otherwise the form
		// is chosen here by module version. Each branch casts the host activity to the matching
		// activity type.
		if (MainApp.getInstance().isTwoPane()) {
			((TwoPaneActivity) getActivity()).openDetails(8, product);
		} else {
			// The same choice as the two-pane screen makes: module versions below 57 get the older
			// form.
			DetailFragment editFragment;
			if (MainApp.getInstance().getCurrentConnection().moduleVersion < 57) {
				editFragment = new ProductEditFragment();
			} else {
				editFragment = new ProductEditFragmentPresta();
			}
			// The product is bound before showFragment hands the fragment to the activity.
			editFragment.bindItem(product);
			((OnePaneActivity) getActivity()).showFragment("productEditFragment", editFragment);
		}
	}

	private void startPurchase() {
		try {
			// Setup is asynchronous, and the purchase is launched only from the callback after
			// setup succeeds. On failure the result is logged and its message shown as a toast,
			// and no purchase starts.
			billingHelper.startSetup(new BillingHelper.SetupListener() {
				@Override
				public void onSetupFinished(BillingResult result) {
					if (!result.isSuccess()) {
						Timber.e("Problem setting up in-app billing: " + result);
						showToast(result.getMessage());
						return;
					}
					launchPurchase();
				}
			});
		} catch (IllegalStateException e) {
			// The helper was already set up by an earlier purchase.
			launchPurchase();
		}
	}

	private void launchPurchase() {
		try {
			// The result comes back to purchaseListener once the host activity passes the billing
			// result on; the extra payload string is empty.
			billingHelper.launchPurchaseFlow(getActivity(), BillingHelper.getProductEditSku(), BillingHelper.ITEM_TYPE_INAPP,
					1008, purchaseListener, "");
		} catch (BillingHelper.AsyncInProgressException e) {
			// If another billing operation is still running, the launch is only logged and the tap
			// has no visible effect.
			Timber.e(e);
		}
	}

	/**
	 * A failed or cancelled purchase shows its message. On success the thank-you text is shown
	 * through the base class's error display, and the edit form opens without asking
	 * hasProductEdit again.
	 */
	private BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener() {
		@Override
		public void onPurchaseFinished(BillingResult result, Purchase info) {
			if (result.isFailure()) {
				showToast(result.getMessage());
				return;
			}
			showErrorResource(R.string.msg_thank_you_for_purchase);
			openProductEdit();
		}
	};

	@Override
	public void setProductId(String productId) {
		// The id is formatted into the product_id_label string resource.
		idText.setText(getString(R.string.product_id_label, productId));
	}

	@Override
	public void setProductName(String name) {
		nameText.setText(name);
	}

	@Override
	public void clearDetails() {
		infoContainer.removeAllViews();
		infoPanel.setVisibility(View.GONE);
	}

	@Override
	public void clearDescriptions() {
		// An empty page replaces any earlier HTML in both views.
		shortDescriptionView.loadDataWithBaseURL("", "", "text/html", "UTF-8", "");
		fullDescriptionView.loadDataWithBaseURL("", "", "text/html", "UTF-8", "");
	}

	@Override
	public void clearImages() {
		imagesContainer.removeAllViews();
	}

	@Override
	public void hideDescriptionPanel() {
		descriptionPanel.setVisibility(View.GONE);
	}

	@Override
	public void showInfoPanel() {
		infoPanel.setVisibility(View.VISIBLE);
	}

	@Override
	public void showDescriptionPanel() {
		descriptionPanel.setVisibility(View.VISIBLE);
	}

	@Override
	public void showInfo(List<ServerSettings> items) {
		infoContainer.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// Each ServerSettings entry becomes one row, with its url as the label and its version as
		// the value. An empty list leaves the container empty and does not change the panel's
		// visibility.
		for (ServerSettings item : items) {
			View row = inflater.inflate(R.layout.product_info_item, infoContainer, false);
			((TextView) row.findViewById(R.id.info_label)).setText(item.getUrl());
			((TextView) row.findViewById(R.id.info_value)).setText(item.getVersion());
			infoContainer.addView(row);
		}
	}

	@Override
	public void showShortDescription(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		shortDescriptionView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
	}

	@Override
	public void showFullDescription(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		fullDescriptionView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
	}

	/**
	 * One image view per entry of the presenter's list, showing the small image. An entry without
	 * one shows the placeholder.
	 */
	void showImages() {
		imagesContainer.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// The list is read from the presenter, so this must only run once the presenter exists;
		// with a null presenter the call throws NullPointerException.
		for (DisplayText image : ((ProductDetailsPresenter) presenter).getImages()) {
			ImageView imageView = (ImageView) inflater.inflate(R.layout.product_image_item, imagesContainer, false);
			if (image.getCode() == null) {
				imageView.setImageResource(R.drawable.ic_image_holder);
			} else {
				// Glide also shows the placeholder while the image at this address is loading.
				Glide.with(getActivity()).load(image.getCode()).placeholder(R.drawable.ic_image_holder).into(imageView);
			}
			imagesContainer.addView(imageView);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under the same "item" key that onCreate reads back; a null product is saved as
		// null.
		outState.putParcelable("item", product);
	}
}
