package com.tordabex.products.details;

import com.tordabex.ServerSettings;
import com.tordabex.base.detail.DetailView;

import java.util.List;

/**
 * The product details screen as ProductDetailsPresenter drives it: a header with name and id, the
 * info rows, the images and the two descriptions.
 */
interface ProductDetailsView extends DetailView {

	void setProductId(String productId);

	void setProductName(String name);

	/**
	 * Removes the info rows and hides their panel.
	 */
	void clearDetails();

	/**
	 * Blanks both description texts, so a new request never shows the previous text.
	 */
	void clearDescriptions();

	void clearImages();

	/**
	 * Hides the description panel.
	 */
	void hideDescriptionPanel();

	void showInfoPanel();

	void showDescriptionPanel();

	void showInfo(List<ServerSettings> items);

	/**
	 * The arguments are those of WebView.loadDataWithBaseURL.
	 */
	void showShortDescription(String baseUrl, String data, String mimeType, String encoding, String historyUrl);

	void showFullDescription(String baseUrl, String data, String mimeType, String encoding, String historyUrl);
}
