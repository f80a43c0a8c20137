/*
 * Fills a SpecificPriceView from a Presta product and writes the user's edits back into it. The
 * constructor puts an EditObjectPresta and a ProductPresta into the inherited productModel and
 * product fields and links them. onProductLoaded then copies every field into the view, and
 * onImageCountChanged re-reads only the per-language texts after the language id changes. Tax
 * selection, scanned identifiers and specific prices go straight into the product. Deleting
 * combinations is a server call made by DeleteCombinationsTask, which locks the combination
 * controls until its reply updates both view and product.
 */
package com.tordabex.products.edit.presta;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.connection.ServerConnection;
import com.tordabex.connection.QueryParams;
import com.tordabex.connection.ServerSelection;
import com.tordabex.products.edit.ProductEditPresenter2;
import com.tordabex.products.edit.model.ValueText;
import com.tordabex.products.edit.presta.model.EditObjectPresta;
import com.tordabex.products.edit.presta.model.ProductPresta;
import com.tordabex.products.edit.presta.model.SpecificPrice;

import java.util.List;

import org.json.JSONObject;

/**
 * Presenter for editing a product through EditObjectPresta. createImageView and getProductData
 * only cast the shared product and model to their Presta types.
 */
public class ProductPrestaEditPresenter extends ProductEditPresenter2 {

	/**
	 * The same view given to super, kept here with its SpecificPriceView type for the Presta-only
	 * view calls.
	 */
	private SpecificPriceView			  	view;
	/**
	 * Sent as the "all" parameter of the delete_product_combinations request.
	 */
	private static String ALL_FLAG =       "1";
	private boolean working;

	ProductPrestaEditPresenter(SpecificPriceView view) {
		super(view);
		productModel = new EditObjectPresta();
	
		product = new ProductPresta();

		// Attaches the product to the model and registers productListener; onImageCountChanged
		// detaches and re-registers this same listener.
		productModel.setProduct(product);
		product.setChangeListener(productListener);
		this.view = view;
	}

	@Override
	public void refresh() {
		// Clears both lists so a reload does not add to the entries left from the previous load.
		view.clearImages();
		view.clearSpecificPrices();
	}

	@Override
	public void onProductLoaded() {
	
		// The friendly URL watcher stays off while the fields below are filled and is switched
		// back on only after the last one.
		view.setFriendlyUrlWatcherEnabled(false);
		refresh();
		
		// With no language chosen yet, the model's first language is used, so the language list
		// must not be empty here.
		if (TextUtils.isEmpty(product.languageId))
			product.setLanguageId(productModel.getLanguages().get(0).getId());

		view.setProductEnabled(product.getStatus().equals("1"));
		view.setSaveEnabled(false);
		view.showProductName(product.getName());

		view.setReference(product.getReference());

		view.showQuantity(product.getQuantity());
		view.setSpecificPrices(createImageView().getSpecificPrices());
		view.showPrice(product.getPriceTaxExcluded());
		view.setDescription(product.getDescription());
		view.setDescriptionShort(product.getDescriptionShort());
		view.showIsbn(product.getIsbn());
		view.showEan13OrJan(product.getEan13OrJan());
		view.showUpc(product.getUpc());
		view.showLanguages(productModel.getLanguages());
		view.setTaxClasses(productModel.getTaxRules());
		view.setManufacturer(createImageView().getIdManufacturer());

		// The index counts the no-tax entry that parseData puts at position 0, so a group id of
		// "0" selects index 0; an id not in the list gives -1.
		view.setSelectedTaxClass(findTaxRuleIndex(product.getIdTaxRulesGroup(), productModel.getTaxRules()));
		view.addImages(productModel.getImages());

		view.setMetaTitle(createImageView().getMetaTitle());
		view.setMetaDescription(createImageView().getMetaDescription());
		view.setFriendlyUrl(createImageView().getFriendlyUrl());
		view.setMinimumQuantity(createImageView().getMinimumQuantity());

		view.setLabelInStock(createImageView().getInStock());
		view.setLabelOutOfStock(createImageView().getOutOfStock());

		view.showPriceId(createImageView().getAvailabilityDate());
		view.setBehaviorWhenOutOfStock(createImageView().getAvailableForOrder());	
		view.setCostPrice(createImageView().getCostPriceTaxExcluded());

		view.setPriorities(createImageView().getPriorityManagement());

		// Combination controls appear only for a product with a real id; ids -1 and 0 hide them.
		if (product.getId() != -1 && product.getId() != 0) {
			view.showCombinationContainer(true);
			view.setHasCombinations(createImageView().isHasCombination());
		} else {
			view.showCombinationContainer(false);
		}

		// requiresLogin is true only when the multistore flag equals exactly 1.
		if (productModel.getMultistoreEnabled() == 1)
			requiresLogin = true;
		else
			requiresLogin = false;
		
		view.setFriendlyUrlWatcherEnabled(true);
	}

	public void loadProduct(long productId) {
		product.setId(productId);
		load();
	}

	@Override
	public void onImageCountChanged(int index) {
		// The listener is detached while the language changes, so setLanguageId and the refreshed
		// texts do not reach productListener.
		view.setFriendlyUrlWatcherEnabled(false);
		product.setChangeListener(null);
		product.setLanguageId(productModel.getLanguages().get(index).getId());
		view.showProductName(product.getName());
		view.setDescription(product.getDescription());
		view.setDescriptionShort(product.getDescriptionShort());
		view.setMetaTitle(createImageView().getMetaTitle());
		view.setMetaDescription(createImageView().getMetaDescription());
		view.setFriendlyUrl(createImageView().getFriendlyUrl());
		view.setLabelInStock(createImageView().getInStock());
		view.setLabelOutOfStock(createImageView().getOutOfStock());
		product.setChangeListener(productListener);
		view.setFriendlyUrlWatcherEnabled(true);
	}

	public void selectTaxRule(int pos) {
		// pos indexes the tax list including the no-tax entry at 0, so pos 0 sets group id "0".
		product.setIdTaxRulesGroup(productModel.getTaxRules().get(pos).getId());
	}

	public void addCurrentImage(boolean isChecked) {

		view.requestCaptureImagePermissions(isChecked);

	}

	public void setInStockFlag(boolean isChecked) {

		view.requestStoragePermissions(isChecked);

	}

	public ProductPresta createImageView() {
		return (ProductPresta) product;
	}

	/**
	 * Each known code updates the view and then the product; any other code is ignored, with
	 * nothing shown or stored.
	 */
	public void setIdentifier(String string, int identifierType) {
		// identifier type codes: 6 = UPC, 7 = ISBN, 9 = EAN13/JAN
		switch (identifierType) {
			case 7: 
				view.showIsbn(string);
				product.setIsbn(string);
				break;
			case 9: 
				view.showEan13OrJan(string);
				product.setEan13OrJan(string);
				break;
			case 6: 
				view.showUpc(string);
				product.setUpc(string);
				break;
		}
	}

	/**
	 * Linear search returning the first position whose id matches, or -1; ids ["0","3","5"] with
	 * "5" give 2.
	 */
	private int findTaxRuleIndex(String taxRuleId, List<ValueText> taxRules) {
		for (int i = 0; i < taxRules.size(); i++) {
			if (taxRules.get(i).getId().equals(taxRuleId))
				return i;
		}
		return -1;
	}

	public EditObjectPresta getProductData() {
		return (EditObjectPresta) productModel;
	}

	public void addSpecificPrice(SpecificPrice specificPrice2) {
		createImageView().setSpecificPrice(specificPrice2);
		view.showSpecificPrice(specificPrice2);
	}

	/**
	 * Removes the price from the product only; the view's list is not touched here.
	 */
	public void removeSpecificPrice2(SpecificPrice sp) {
		createImageView().removeSpecificPrice(sp);
	}

	/**
	 * Unchecking turns the switch back on without a request; checking with no combinations just
	 * turns it off; only a product that has combinations sends the server delete.
	 */
	public void deleteCombinations(boolean isChecked) {
		if (!isChecked) {
			view.setHasCombinations(true);
			return;
		}
		if (!createImageView().isHasCombination()) {
			view.setHasCombinations(false);
			return;
		}
		QueryParams queryParams = new QueryParams();
		queryParams.put("call_function", "delete_product_combinations");
		queryParams.put("product_id", String.valueOf(product.getId()));
		queryParams.put("all", ALL_FLAG);
		new DeleteCombinationsTask(this, view).execute(queryParams);
		
	}
	
	/**
	 * Static nested task holding explicit presenter and view references; the request runs in
	 * doInBackground and the reply is handled in onPostExecute.
	 */
	private static class DeleteCombinationsTask extends AsyncTask<QueryParams, Void, ServerSelection> {

		SpecificPriceView view;
		ProductPrestaEditPresenter presenter;

		public DeleteCombinationsTask(ProductPrestaEditPresenter presenter, SpecificPriceView view) {
			this.view = view;
			this.presenter = presenter;
		}

		@Override
		protected void onPreExecute() {
			// Combination controls stay disabled from here until handleResponse re-enables them.
			view.setCombinationControlsEnabled(false);
		}

		@Override
		protected ServerSelection doInBackground(QueryParams... params) {
			return sendRequest(params);
		}

		@Override
		protected void onPostExecute(ServerSelection result) {
			handleResponse(result);
		}

		protected ServerSelection sendRequest(QueryParams... queryParams) {
			ServerConnection serverConnection = new ServerConnection();
			serverConnection.setStore(MainApp.getInstance().getCurrentConnection());
			// Only the first QueryParams is sent, to the app's current connection.
			serverConnection.replaceParams(queryParams[0]);
			return serverConnection.execute();
		}

		/**
		 * A null json shows a generic error; "success" turns the switch off, sets the product's
		 * combination flag to "0" and closes the screen in two-pane mode; an "error" key shows its
		 * message if non-empty and turns the switch back on; a reply with neither key only
		 * re-enables the controls.
		 */
		protected void handleResponse(ServerSelection select) {
			view.setCombinationControlsEnabled(true);

			final JSONObject response = select.json;
			if (response == null) {
				view.showSnackbar(MainApp.getInstance().getResources().getString(R.string.err_operation_error));
				return;
			}

			if (response.optBoolean("success")) {
				view.setHasCombinations(false);
				presenter.createImageView().setHasCombination("0");

				if (MainApp.getInstance().isTwoPane())
				{
					view.closeScreen();
				}

			} else if (response.has("error")) {
				String error = response.optString("error");
				if (!error.isEmpty())
					view.showSnackbar(error);
				view.setHasCombinations(true);
			}
		}
	}

	public boolean isWorking() {
		return working;
	}

	public void setWorking(boolean working) {
		this.working = working;
	}
}
