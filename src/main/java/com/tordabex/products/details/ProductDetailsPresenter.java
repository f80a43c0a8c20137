/*
 * Loads one product's details from the store server and hands them to a product detail view in two
 * requests. The first request (get_products_info) sets the name, info rows and image list, and
 * only after it succeeds does the second request (get_products_descr) fetch the descriptions.
 * setProduct starts a load only when the product id changes, and load cancels any earlier info and
 * description tasks before starting a new one. The info result fills the images list, which the
 * fragment then reads through getImages. cancelTask stops the description task before handing off
 * to the base class.
 */
package com.tordabex.products.details;

import android.content.res.Resources;
import android.os.AsyncTask;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.ServerSettings;
import com.tordabex.base.detail.DetailPresenter;
import com.tordabex.base.detail.DetailView;
import com.tordabex.connection.QueryParams;
import com.tordabex.connection.ServerConnection;
import com.tordabex.connection.ServerSelection;
import com.tordabex.products.DisplayText;
import com.tordabex.products.ProductModel;
import com.tordabex.util.ConnectionErrorHandler;
import timber.log.Timber;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ProductDetailsPresenter extends DetailPresenter {

	/**
	 * Current product. Its id is sent with both requests, so it must be set and non-null before
	 * load or loadDescription runs.
	 */
	private ProductModel product;
	/**
	 * Image entries for the gallery, created lazily by getImages. The info task's onPreExecute
	 * calls getImages().clear(), so the list exists by the time loadImages appends to it directly.
	 */
	private List<DisplayText> images;
	/**
	 * The base view cast once to ProductDetailsView to reach product-specific calls. The
	 * constructor throws ClassCastException for any other view type.
	 */
	private ProductDetailsView view5;
	/**
	 * Kept apart from the inherited info task so the description request can be cancelled on its
	 * own, for example when a new product loads.
	 */
	private AsyncTask<QueryParams, Void, JSONObject> descriptionTask;

	ProductDetailsPresenter(DetailView view) {
		super(view);
		this.view5 = (ProductDetailsView) view;
	}

	/**
	 * Example: an old id of 5 and a new id of 5 stores the new object without reloading, while a
	 * new id of 7 starts load.
	 */
	public void setProduct(ProductModel product) {
		ProductModel oldProduct = this.product;
		this.product = product;
		if (oldProduct == null || oldProduct.getProduct_id() != product.getProduct_id()) {
			this.load();
		}
	}

	/**
	 * Callers always get the same list instance, which is filled and cleared in place rather than
	 * replaced.
	 */
	public List<DisplayText> getImages() {
		if (images == null) {
			images = new ArrayList<>();
		}
		return images;
	}

	@Override
	public void load() {
		// An earlier info request that is still pending or running is cancelled, so its result
		// cannot replace the details of the product being loaded now.
		if ((task != null && task.getStatus() != AsyncTask.Status.FINISHED)) {
			task.cancel(true);
		}

		if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
			task.cancel(true);
		}

		// The description request belongs to the previous product's info result, so it is dropped
		// as well.
		if (descriptionTask != null) {
			descriptionTask.cancel(true);
		}

		QueryParams params = new QueryParams();
		params.put("call_function", "get_products_info");
		params.put("product_id", String.valueOf(product.getProduct_id()));
		// onPreExecute resets the view on the UI thread, doInBackground runs the request off it,
		// and onPostExecute passes the ServerSelection to handleResult.
		task = new AsyncTask<QueryParams, Void, ServerSelection>() {
			@Override
			protected void onPreExecute() {
				// The view is cleared and set to loading before the request, so the previous
				// product's data is not visible while the new one loads.
				view5.setProductId(String.valueOf(product.getProduct_id()));
				view5.clearDetails();
				view5.clearDescriptions();
				view5.clearImages();
				view5.hideDescriptionPanel();
				view5.showLoading();
				getImages().clear();
			}

			@Override
			protected ServerSelection doInBackground(QueryParams... params) {
				// A new connection is built for each request, using whatever store the app has
				// current when the task runs.
				ServerConnection connection = new ServerConnection();
				connection.setStore(MainApp.getInstance().getCurrentConnection());
				connection.replaceParams(params[0]);
				return connection.execute();
			}

			@Override
			protected void onPostExecute(ServerSelection result) {
				handleResult(result);
			}

			@Override
			protected void onCancelled() {
				// By the time onCancelled runs, load has already assigned the replacement task, so
				// a superseded task returns without touching the view.
				if (task != this)
					return;
				view.hideLoading();
				view.showEmpty();
			}

			// Three outcomes lead to the empty state: no result; hasError() true, where errorId
			// is turned into a toast message; or a result without a JSON body.
			protected void handleResult(ServerSelection result) {
				view.hideLoading();
				if (result == null) {
					view.showEmpty();
				} else if (result.hasError()) {
					view.showToast(ConnectionErrorHandler.getInstance().getErrorMessage(result.errorId));
					view.showEmpty();
				} else {
					if (result.json == null) {
						view.showEmpty();
						return;
					}

					// optString gives an empty string for a missing name instead of throwing.
					view5.setProductName(result.json.optString("name"));
					view5.hideLoading();
					view5.showInfoPanel();
					view5.showDescriptionPanel();
					((ProductDetailsView) view).showInfo(buildInfoItems(result.json));
					// Descriptions are requested only after a successful info result, so a failed
					// or empty info load never fetches them.
					loadDescription();
					loadImages(result.json);
				}
			}
		};
		task.execute(params);
	}

	@Override
	public void refresh() {

	}

	/**
	 * Cancels any pending description request, then fetches descriptions for the current product.
	 * doInBackground returns only the JSON body, or null when there is no selection, and a null
	 * body leaves the descriptions cleared.
	 */
	public void loadDescription() {
		QueryParams param = new QueryParams();
		param.put("call_function", "get_products_descr");
		param.put("product_id", String.valueOf(product.getProduct_id()));

		if (descriptionTask != null) {
			descriptionTask.cancel(true);
		}
		descriptionTask = new AsyncTask<QueryParams, Void, JSONObject>() {

			@Override
			protected void onPreExecute() {
				// Loading is shown again for the second request, and handleDescription hides it
				// whether or not a body arrived.
				view.showLoading();
				view5.clearDescriptions();
			}

			@Override
			protected JSONObject doInBackground(QueryParams... param) {
				ServerConnection connection = new ServerConnection();
				connection.setStore(MainApp.getInstance().getCurrentConnection());
				connection.replaceParams(param[0]);
				ServerSelection selection = connection.execute();
				return selection != null ? selection.json : null;
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
			}

			@Override
			protected void onPostExecute(JSONObject result) {
				handleDescription(result);
			}

			protected void handleDescription(JSONObject result) {
				view.hideLoading();
				if (result != null) {
					showDescriptions(result);
				}
			}
		};

		descriptionTask.execute(param);
	}


	/**
	 * Each description reaches the view only when its key is present, and a present but empty
	 * value passes an empty string. Example: {"short_descr":"<p>x</p>"} shows only the short
	 * description and never calls showFullDescription.
	 */
	private void showDescriptions(JSONObject json) {
		String shortDescr = "";
		String descr = "";
		if (json.has("short_descr")) {
			try {
				// A JSONException here is logged and leaves shortDescr empty, so an empty HTML
				// text is still passed to the view.
				if (json.getString("short_descr").length() > 0) {
					shortDescr = json.getString("short_descr");
				}
			} catch (JSONException e) {
				Timber.e(e);
			}

			if (view == null)
				return;
			// The content is passed with the text/html type and UTF-8 encoding.
			view5.showShortDescription("", shortDescr, "text/html", "UTF-8",
					"");
		}

		if (json.has("descr")) {
			try {
				if (json.getString("descr").length() > 0) {
					descr = json.getString("descr");
				}
			} catch (JSONException e) {
				Timber.e(e);
			}

			if (view == null)
				return;
			view5.showFullDescription("", descr, "text/html", "UTF-8", "");
		}
	}

	/**
	 * Handles two response shapes. An "images" array of objects maps small to code and large to
	 * label. Otherwise, a single id_image / id_image_large pair becomes one entry. Example:
	 * [{small:"a.jpg",large:"A.jpg"},{small:"",large:"B.jpg"}] gives two entries, and the second
	 * has only a label.
	 */
	private void loadImages(JSONObject result) {
		try {
			// A present but empty "images" value takes the single-image branch. A non-array value
			// makes getJSONArray throw, and the catch logs it.
			if (result.has("images") && !result.getString("images").isEmpty()) {
				JSONArray imgsArr = result.getJSONArray("images");
				for (int i = 0; i < imgsArr.length(); i++) {
					JSONObject obj_imgs = imgsArr.getJSONObject(i);
					DisplayText imgDtls = new DisplayText();
					if (obj_imgs.has("small") && !obj_imgs.getString("small").isEmpty())
						imgDtls.setCode(obj_imgs.getString("small"));

					if (obj_imgs.has("large") && !obj_imgs.getString("large").isEmpty())
						imgDtls.setLabel(obj_imgs.getString("large"));

					images.add(imgDtls);
				}
			} else {
				DisplayText imgDtls = new DisplayText();
				if (result.has("id_image") && !result.getString("id_image").isEmpty())
					imgDtls.setCode(result.getString("id_image"));

				if (result.has("id_image_large") && !result.getString("id_image_large").isEmpty())
					imgDtls.setLabel(result.getString("id_image_large"));
				images.add(imgDtls);
			}

		} catch (JSONException e) {
			Timber.e(e);
		}

		// Guarantees at least one entry, for example when the array was empty or parsing failed on
		// its first element, so the gallery always has something to show.
		if (images.size() <= 0) {
			DisplayText imgDtls = new DisplayText();
			images.add(imgDtls);
		}
		((ProductDetailsFragment) view).showImages();
	}


	/**
	 * create items for info panel
	 */
	private List<ServerSettings> buildInfoItems(JSONObject result) {
		// Rows are appended in a fixed order. A JSONException stops at the failing key and returns
		// the rows built so far, and a null result gives an empty list.
		List<ServerSettings> items = new ArrayList<ServerSettings>();
		if (result == null)
			return items;

		try {

			ServerSettings product_detail;
			Resources res = MainApp.getInstance().getResources();
			String shopName = null;


			if (result.has("shop_name"))
				shopName = result.getString("shop_name");

			// store_group_name overrides shop_name when both are present, so only one Shop row is
			// produced.
			if (result.has("store_group_name"))
				shopName = result.getString("store_group_name");

			if (shopName != null)
			{
				product_detail = new ServerSettings(res.getString(R.string.str_shop), shopName);
				items.add(product_detail);
			}

			if (result.has("model"))
			{
				product_detail = new ServerSettings(res.getString(R.string.strcln_model), result.getString("model"));
				items.add(product_detail);
			}

			if (result.has("sku"))
			{
				product_detail = new ServerSettings(res.getString(R.string.strcln_sku), result.getString("sku"));
				items.add(product_detail);
			}

			if (result.has("ean13"))
			{
				product_detail = new ServerSettings(res.getString(R.string.strcln_ean13), result.getString("ean13"));
				items.add(product_detail);
			}

			if (result.has("ean"))
			{
				product_detail = new ServerSettings(res.getString(R.string.strcln_ean), result.getString("ean"));
				items.add(product_detail);
			}

			if (result.has("upc"))
			{
				product_detail = new ServerSettings(res.getString(R.string.strcln_upc), result
						.getString("upc"));
				items.add(product_detail);
			}

			if (result.has("manufacturer_name"))
			{
				product_detail = new ServerSettings(res
						.getString(R.string.strcln_manufacturer),
						result.getString("manufacturer_name"));
				items.add(product_detail);
			}

			if (result.has("wholesale_price"))
			{
				product_detail = new ServerSettings(res
						.getString(R.string.strcln_wholesale_price),
						result.getString("wholesale_price"));
				items.add(product_detail);
			}

			if (result.has("price")) {
				product_detail = new ServerSettings(res.getString(R.string.cost_price), result.getString("price"));
				items.add(product_detail);
			}

			if (result.has("quantity"))

			{
				product_detail = new ServerSettings(res.getString(R.string.strcln_quantity), result.getString("quantity"));
				items.add(product_detail);
			}

			if (result.has("type_id"))
			{
				product_detail = new ServerSettings(res.getString(R.string.strcln_type), result
						.getString("type_id"));
				items.add(product_detail);
			}

			// If both type_id and product_type are present, two rows share the Type label.
			if (result.has("product_type"))
			{
				product_detail = new ServerSettings(res.getString(R.string.strcln_type), result
						.getString("product_type"));
				items.add(product_detail);
			}

			// Status keys are read in rising priority: active, forsale, status_code. A raw "0" or
			// "1" becomes the unpublished or published text, and status_title or status_label then
			// replaces it outright. Example: status_code "1" with status_label "Enabled" shows
			// "Enabled".
			String status = null;

			if (result.has("active"))
				status = result.getString("active");

			if (result.has("forsale"))
				status = result.getString("forsale");

			if (result.has("status_code"))
				status = result.getString("status_code");

			if (status != null && status.equals("0"))
				status = res.getString(R.string.unpublished);
			else if (status != null && status.equals("1"))
				status = res.getString(R.string.published);

			if (result.has("status_title"))
				status = result.getString("status_title");

			if (result.has("status_label"))
				status = result.getString("status_label");

			if (status != null)
			{
				product_detail = new ServerSettings(res.getString(R.string.strcln_status), status);
				items.add(product_detail);
			}

			String stock = null;

			// stock_title overrides stock_label when both are present.
			if (result.has("stock_label"))
				stock = result.getString("stock_label");

			if (result.has("stock_title"))
				stock = result.getString("stock_title");

			if (stock != null)
			{
				product_detail = new ServerSettings(res.getString(R.string.strcln_stock_availability), stock);
				items.add(product_detail);
			}

			if (result.has("total_ordered"))
			{
				product_detail = new ServerSettings(res.getString(R.string.strcln_total_ordered), result.getString("total_ordered"));
				items.add(product_detail);
			}

		} catch (JSONException e)
		{
			Timber.e(e);
		}

		return items;
	}

	/**
	 * The description task is cancelled here because the base class's cancelTask only knows its
	 * own task.
	 */
	@Override
	public void cancelTask()
	{
		if (descriptionTask != null) {
			descriptionTask.cancel(true);
		}
		super.cancelTask();
	}

}
