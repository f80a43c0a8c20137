/*
 * Turns the server's JSON reply for a product into the shared ProductPresta and into the option
 * lists the edit screen offers. parseData fills the product only when "product" is present and its
 * "name" is an object keyed by language id. Language-keyed texts become ValueText lists, and seo
 * and availability texts become LangValue lists that are cleared before they are refilled. It then
 * reads images, the multistore flag, the upload limit, languages and tax groups, plus optional
 * countries, currencies, customer groups and manufacturers, each given an id "0" entry at index 0.
 * Only the image list crosses a Parcel.
 */
package com.tordabex.products.edit.presta.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.products.edit.model.ImageModel;
import com.tordabex.products.edit.model.ProductData;
import com.tordabex.products.edit.model.ValueText;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditObjectPresta extends ProductData implements Parcelable  {


	/**
	 * Set by parseData only when the reply has "countries"; null until then.
	 */
	@SerializedName("countries")
	protected List<Country> mCountries;

	@SerializedName("currencies")
	protected List<Currency> mCurrencies;

	/**
	 * One entry per language id, each with its own group list; getCustomerGroups picks the entry
	 * for the product's language.
	 */
	@SerializedName("customer_groups")
	protected List<CustomerGroups> mCustomerGroups;

	@SerializedName("manufacturers")
	protected List<Manufacturer> mManufacturers;

	public EditObjectPresta() {
		
	}
	
	/**
	 * Reads only the image list, mirroring writeToParcel; every other field keeps its initial
	 * value.
	 */
	protected EditObjectPresta(Parcel in) {
		
		mImages = in.createTypedArrayList(ImageModel.CREATOR);

	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		dest.writeTypedList(mImages);
	}
	
	@Override
	public void parseData (JSONObject result) {
		
		Gson g = new Gson();
		
		JSONObject product = result.optJSONObject("product");
		// A "name" sent as an array instead of an object keyed by language skips the whole product
		// block.
		if (product != null && product.optJSONArray("name") == null) {
			// optInt gives 0 when the id is missing or not numeric.
			mProduct.setId(product.optInt("id_product"));
		
			JSONObject name = product.optJSONObject("name");
			// Each key is a language id and its value the text, so {"1":"Mug","2":"Tasse"} gives
			// [("1","Mug"),("2","Tasse")]; description and short description below use the same
			// shape.
			Iterator<String> iterator = name.keys();
			List<ValueText> list_name = new ArrayList<>();
			
			while (iterator.hasNext()) {
				
				String tmp = iterator.next();
				String tmp_name = name.optString(tmp);
				list_name.add(new ValueText(tmp, tmp_name));
				
			} mProduct.setNameList(list_name);
			
			JSONObject description = product.optJSONObject("description");
			Iterator<String> iterator2 = description.keys();
			List<ValueText> list_desc = new ArrayList<>();
			
			while (iterator2.hasNext()) {
				
				String tmp = iterator2.next();
				String tmp_desc = description.optString(tmp);
				list_desc.add(new ValueText(tmp, tmp_desc));
				
			} mProduct.setDescriptionList(list_desc);
			
	
			JSONObject description_short = product.optJSONObject("description_short");
			Iterator<String> iterator3 = description_short.keys();
			List<ValueText> list_shortd = new ArrayList<>();
			
			while (iterator3.hasNext()) {
				
				String tmp = iterator3.next();
				String tmp_shortd = description_short.optString(tmp);
				list_shortd.add(new ValueText(tmp, tmp_shortd));
				
			} mProduct.setDescriptionShortList(list_shortd);
			mProduct.setStatus(product.optString("status"));
			mProduct.setReference(product.optString("reference"));
			// The reply's "ean" key fills the EAN13/JAN field.
			mProduct.setEan13OrJan(product.optString("ean"));
			mProduct.setUpc(product.optString("upc"));
			
			mProduct.setPriceTaxExcluded(product.optString("price_tax_excluded"));
			mProduct.setIdTaxRulesGroup(product.optString("id_tax_rules_group"));
			mProduct.setQuantity(product.optString("quantity"));
			mProduct.setIsbn(product.optString("isbn"));
			getProduct().setCostPriceTaxExcluded(product.optString("cost_price"));
			getProduct().setIdManufacturer(product.optString("id_manufacturer"));

			// The image list is reset only in this product branch; the "images" array read further
			// down appends to it.
			mImages = new ArrayList<>();

			if (product.has("priority_management")) {

				JSONArray  customerTypes  = product.optJSONArray("priority_management");
				List<String> customerTypes2 = new ArrayList<>();
				for (int i = 0; i < customerTypes.length(); i++) {
					customerTypes2.add(customerTypes.optString(i));
				}
				getProduct().setPriorityManagement(customerTypes2);

			} if (product.has("specific_price")) {


					try {
						// getJSONArray throws when the value is not an array, and the catch then
						// leaves the product's previous specific prices in place.
						JSONArray specificPrices = product.getJSONArray("specific_price");
						List<SpecificPrice> specificPrices2 = new ArrayList<>();
						int size = specificPrices.length();

						for (int i = 0; i < size; i++) {

							// Gson maps each object onto SpecificPrice through its field
							// annotations.
							specificPrices2.add(g.fromJson(specificPrices.optJSONObject(i).toString(), SpecificPrice.class));

						}

						getProduct().setSpecificPrices(specificPrices2);

					} catch (JSONException e) {
						e.printStackTrace();
					}

			} if (product.has("seo")) {

				JSONObject seo = product.optJSONObject("seo");
				JSONArray meta_title = seo.optJSONArray("meta_title");
				JSONArray meta_description = seo.optJSONArray("meta_description");
				JSONArray friendly_url = seo.optJSONArray("friendly_url");

				// Each list is cleared before refilling so a reload replaces its entries instead
				// of appending; each array item is a per-language object mapped to LangValue.
				getProduct().getMetaTitleFull().clear();
				for (int i = 0; i < meta_title.length(); i++) {

					getProduct().getMetaTitleFull().add(g.fromJson(String.valueOf(meta_title.optJSONObject(i)), LangValue.class));

				}
				getProduct().getMetaDescriptionFull().clear();
				for (int i = 0; i < meta_description.length(); i++) {

					getProduct().getMetaDescriptionFull().add(g.fromJson(String.valueOf(meta_description.optJSONObject(i)), LangValue.class));

				}
				getProduct().getFriendlyUrlFull().clear();
				for (int i = 0; i < friendly_url.length(); i++) {

					getProduct().getFriendlyUrlFull().add(g.fromJson(String.valueOf(friendly_url.optJSONObject(i)), LangValue.class));

				}

			} if (product.has("availability_preferences")) {

				JSONObject availabilityPreferences = product.optJSONObject("availability_preferences");

				JSONArray inStock = availabilityPreferences.optJSONArray("in_stock");
				JSONArray outOfStock = availabilityPreferences.optJSONArray("out_of_stock");

				// Same clear-then-fill for the in-stock and out-of-stock labels.
				getProduct().getInStockFull().clear();
				for (int i = 0; i < inStock.length(); i++) {

					getProduct().getInStockFull().add(g.fromJson(String.valueOf(inStock.optJSONObject(i)), LangValue.class));

				}
				getProduct().getOutOfStockFull().clear();
				for (int i = 0; i < outOfStock.length(); i++) {

					getProduct().getOutOfStockFull().add(g.fromJson(String.valueOf(outOfStock.optJSONObject(i)), LangValue.class));

				}

				// optLong gives 0 when the date is missing.
				getProduct().setAvailabilityDate(availabilityPreferences.optLong("availability_date"));

				getProduct().setAvailableForOrder(availabilityPreferences.optString("available_for_order"));
			}
			getProduct().setMinimumQuantity(product.optString("minimum_quantity"));
			getProduct().setHasCombination(product.optString("has_combinations"));

		} if (result.has("images")) {
		    JSONArray images = result.optJSONArray("images");
		    for (int i = 0; i < images.length(); i++) {
		        ImageModel image = g.fromJson(images.optJSONObject(i).toString(), ImageModel.class);
		        mImages.add(image);
		    }
		} 
		// optInt gives 0 for a missing key, so multistore counts as off and the upload limit as 0.
		mMultistoreEnabled = result.optInt("multistore_enabled");
		mMaxFileUploadInBytes = result.optInt("max_file_upload_in_bytes");

		// Keys are language ids and values their names, in the object's key order; the presenter
		// falls back to index 0 when the product has no language yet.
		JSONObject languages = result.optJSONObject("languages");
		Iterator<String> iterator = languages.keys();
		List<ValueText> langs = new ArrayList<>();
		while (iterator.hasNext()) {
			String id = iterator.next();
			String name = languages.optString(id);
			langs.add(new ValueText(id, name));
		}
		setLanguages(langs);
		JSONArray tax_rules_groups = result.optJSONArray("tax_rules_groups");
		List<ValueText> tax_groups = new ArrayList<>();
		// Entry "0" at index 0 stands for no tax, and the server's groups follow from index 1 in
		// server order.
		tax_groups.add(new ValueText("0", MainApp.getInstance().getResources().getString(R.string.no_tax)));
		for (int i = 0; i < tax_rules_groups.length(); i++) {
			try {
				// Each item is parsed again from its string form; a malformed item is logged and
				// skipped, and the rest still load.
				JSONObject obj = new JSONObject(tax_rules_groups.get(i).toString());
				tax_groups.add(new ValueText(obj.optString("id_tax_rules_group"), obj.optString("name")));
			} 
			catch (JSONException e) { e.printStackTrace(); }
		}
		setTaxRules(tax_groups);

		if (result.has("countries")) { 

			List<Country> countries = new ArrayList<>();
			// Entry "0" at index 0 stands for all countries; the new list replaces mCountries only
			// if the whole array parses.
			countries.add(new Country("0", MainApp.getInstance().getResources().getString(R.string.all_countries)));

			try {
				JSONArray countries2 = result.getJSONArray("countries");
				int size = countries2.length();

				for (int i = 0; i < size; i++) {

					countries.add(g.fromJson(countries2.optJSONObject(i).toString(), Country.class));

				}

				mCountries = countries;

			} catch (JSONException e) {
				e.printStackTrace();
			}

		} if (result.has("currencies")) {

			List<Currency> currencies = new ArrayList<>();
			// Same pattern for currencies, led by an all-currencies entry with id "0".
			currencies.add(new Currency("0", MainApp.getInstance().getResources().getString(R.string.all_currencies)));

			try {
				JSONArray currencies2 = result.getJSONArray("currencies");
				int size = currencies2.length();

				for (int i = 0; i < size; i++) {

					currencies.add(g.fromJson(currencies2.optJSONObject(i).toString(), Currency.class));

				}

				mCurrencies = currencies;

			} catch (JSONException e) {
				e.printStackTrace();
			}


		} if (result.has("customer_groups")) {

			try {

				JSONArray customerGroups = result.getJSONArray("customer_groups");

				List<CustomerGroups> customerGroups2 = new ArrayList<>();

				int size = customerGroups.length();

				for (int i = 0; i < size; i++) {

					customerGroups2.add(g.fromJson(customerGroups.optJSONObject(i).toString(), CustomerGroups.class));

				}

				mCustomerGroups = customerGroups2;

				size = mCustomerGroups.size();

				for (int i = 0; i < size; i++) {
					// Each language's group list gets an id "0" all-groups entry at index 0.
					mCustomerGroups.get(i).getCustomerGroups().add(0, new CustomerGroup("0", MainApp.getInstance().getResources().getString(R.string.all_groups)));
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		} if (result.has("manufacturers")) {

			try {

				JSONArray manufacturers = result.getJSONArray("manufacturers");

				List<Manufacturer> manufacturers2 = new ArrayList<>();

				int size = manufacturers.length();

				for (int i = 0; i < size; i++) {

					manufacturers2.add(g.fromJson(manufacturers.optJSONObject(i).toString(), Manufacturer.class));

				}

				mManufacturers = manufacturers2;

				// The "none" manufacturer with id "0" goes in front once the server's entries are
				// read.
				mManufacturers.add(0, new Manufacturer("0", MainApp.getInstance().getResources().getString(R.string.none)));

			}

			catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}

	public static final Parcelable.Creator<EditObjectPresta> CREATOR = new Creator() {
        public EditObjectPresta[] newArray(int size) {
            return new EditObjectPresta[size];
        }

        public EditObjectPresta createFromParcel(Parcel in) {
            return new EditObjectPresta(in);
        }
    };
	
	public List<Manufacturer> getManufacturers() {
		// Never returns null: an empty list is created and kept when no manufacturers were parsed.
		if (mManufacturers == null) mManufacturers = new ArrayList<>();
		return mManufacturers;
	}

	public List<CustomerGroup> getCustomerGroups () {

		// indexOf relies on CustomerGroups.equals comparing only the language id, so a throwaway
		// CustomerGroups(languageId) finds the entry for the current language.
		return mCustomerGroups.get(mCustomerGroups.indexOf(new CustomerGroups(getProduct().languageId))).getCustomerGroups();

	}

	public List<Currency> getCurrencies () {

		// null when the reply had no "currencies".
		return mCurrencies;

	}

	public List<Country> getCountries () {

		return mCountries;

	}

	@Override 
	public int describeContents() {
		return 0;
	}
	
	@Override
	public ProductPresta getProduct() {
		// Casts the inherited product; ProductPrestaEditPresenter sets a ProductPresta on this
		// model.
		return (ProductPresta)super.getProduct();
	}

}
