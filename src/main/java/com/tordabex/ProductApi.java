/*
 * Builds and runs server requests for product search, product editing, image and file uploads, and
 * order actions against MainApp's current connection. Each method fills a QueryParams with a
 * call_function name and its arguments, then configures a new ServerConnection with the activity
 * and the current store and executes it. Most methods return the response JSON or the
 * ServerSelection unchanged; only searchProducts interprets the response, turning the first
 * product into a ProductModel. A lazily created singleton with no state of its own fronts these
 * calls.
 */
package com.tordabex;

import android.app.Activity;

import com.tordabex.connection.QueryParams;
import com.tordabex.connection.ServerConnection;
import com.tordabex.connection.ServerSelection;
import com.tordabex.products.ProductModel;
import com.tordabex.products.edit.ImageItem;
import com.tordabex.util.VersionUtils;
import com.google.gson.Gson;
import com.tordabex.util.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductApi {

	private static ProductApi instance = null;

	private ProductApi(){}

	public static ProductApi getInstance(){
		if (instance == null) {
			instance = new ProductApi();
		}
		return instance;
	}

	/**
	 * Asks for at most 25 matches; with an empty code, no val or params are sent, so the server
	 * gets an unfiltered search.
	 */
	public ProductModel searchProducts(Activity activity, String code) {
		QueryParams params = new QueryParams();
		params.put("call_function", "search_products");
		params.put("show", String.valueOf(25));
		if (!code.isEmpty()) {
			params.put("val", code);

			// 1.7 supports isbn validation
			int authTokenVersion = VersionUtils.compareVersions(MainApp.getInstance().getCurrentConnection().getCartVersion(), "1.7");
			// A non-negative comparison with "1.7" adds isbn to the searched fields; older carts
			// search only ean13 and upc.
			if (authTokenVersion >= 0) {
				params.put("params", "ean13|upc|isbn");
			} else {
				params.put("params", "ean13|upc");
			}
		}
		// Thumbnails are excluded unless the connection's showProductThumb is exactly 1.
		boolean isImage = 1 == MainApp.getInstance().getCurrentConnection().showProductThumb;
		if (!isImage) {
			params.put("without_thumbnails", "1");
		}
		
		ServerConnection connection = new ServerConnection();
		connection.setActivity(activity);
		connection.setStore(MainApp.getInstance().getCurrentConnection());
		connection.replaceParams(params);
		connection.setReportResult(true);
		ServerSelection selection = connection.execute();
		// On a connection error, a placeholder model carrying the code and the name "No
		// connection" is returned.
		if (selection.hasError()) {
			ProductModel model = new ProductModel(code);
			model.setName("No connection");
			return model;
		}
		// The config that comes back replaces the current connection before the response is read.
		MainApp.getInstance().setConnection(selection.config);
		JSONObject response = selection.json;

		JSONArray products = null;
        try {
            // A missing "products" key or a malformed array leaves products null, which yields the
            // "Not found" placeholder below.
            if (response.has("products")) {
                products = response.getJSONArray("products");
            }
        } catch (JSONException e) {
	        Logger.logError(e);
        }
		ProductModel model = new ProductModel(code);
		model.setName("Not found");
		// Only the first product is used: Gson maps its JSON onto ProductModel, and the searched
		// code is set as its barcode.
		if (products != null && products.length() > 0) {
            Gson gson = new Gson();
            try {
                JSONObject jsonObject = products.getJSONObject(0);
                String s = jsonObject.toString();
                model = gson.fromJson(s,ProductModel.class);
                model.setBarcode(code);
            } catch (JSONException e) {
	            Logger.logError(e);
            }
		}
		return model;

	}

	public JSONObject getProductToEdit(Activity activity, long productId) {
		QueryParams params = new QueryParams();
		params.put("call_function", "get_product_to_edit");
		params.put("product_id", String.valueOf(productId));
		
		ServerConnection connection = new ServerConnection();
		connection.setActivity(activity);
		connection.setStore(MainApp.getInstance().getCurrentConnection());
		connection.replaceParams(params);
		connection.setReportResult(true);
		// No error check is made here; the caller receives whatever JSON the selection carries.
		return connection.execute().json;
	}

	public JSONObject getDataForNewProduct(Activity activity) {
		QueryParams params = new QueryParams();
		params.put("call_function", "get_data_for_new_product");
		
		ServerConnection connection = new ServerConnection();
		connection.setActivity(activity);
		connection.setStore(MainApp.getInstance().getCurrentConnection());
		connection.replaceParams(params);
		connection.setReportResult(true);
		return connection.execute().json;
	}

	public JSONObject updateProduct(Activity activity, JSONObject productData) {
		QueryParams params = new QueryParams();
		params.put("call_function", "update_product");
        String product = productData.toString();
		params.put("product", product);
		
		ServerConnection connection = new ServerConnection();
		connection.setActivity(activity);
		connection.setStore(MainApp.getInstance().getCurrentConnection());
		connection.replaceParams(params);
		connection.setReportResult(true);
		// The product JSON goes in the "product" parameter of a POST request.
		connection.setRequestMethod("POST");
		return connection.execute().json;
	}

	public JSONObject addProduct(Activity activity, JSONObject productData) {
		QueryParams params = new QueryParams();
		params.put("call_function", "add_product");
		params.put("product", productData.toString());
		
		ServerConnection connection = new ServerConnection();
		connection.setActivity(activity);
		connection.setStore(MainApp.getInstance().getCurrentConnection());
		connection.replaceParams(params);
		connection.setReportResult(true);
		connection.setRequestMethod("POST");
		// This is the only call here that disables retry.
		connection.disableRetry();
		JSONObject obj = connection.execute().json;
		return obj;
	}

	/**
	 * Uploads the image as the multipart part "image", with product_id, plus main_image=1 when the
	 * item is new; the result is neither reported nor returned.
	 */
	public void updateProductImage(Activity activity, long productId, ImageItem img, File file) {
		JSONObject productData = new JSONObject();
		
		ServerConnection connection = new ServerConnection();
		connection.setActivity(activity);
		connection.setStore(MainApp.getInstance().getCurrentConnection());
		
		QueryParams params = new QueryParams();
		params.put("call_function", "update_product");

		try {
			productData.put("product_id", productId);
			if (img.isNewImage()) {
				productData.put("main_image", 1);
			}
			Map<String, File> files = new HashMap<>();
			files.put("image", file);
			connection.setRequestMethod("MULTIPART");
			connection.setUploadFiles(files);
		} catch (JSONException jsex) {
			Logger.logError(jsex);
		}

        // Running out of memory while serializing is logged, and the upload is abandoned without
        // executing.
        try {
            params.put("product", productData.toString());
        } catch (OutOfMemoryError outOfMemoryError) {
	        Logger.logError(outOfMemoryError);
	        return;
        }
		connection.replaceParams(params);
		connection.setReportResult(false);
		connection.execute();
	}

	/**
	 * Uploads a downloadable file as the multipart part "file", tagged with file_name and
	 * downloadable_file=1; like the image upload, the result is dropped.
	 */
	public void updateProductFile(Activity activity, long productId, String fileName, File file) {
		JSONObject productData = new JSONObject();
		
		ServerConnection connection = new ServerConnection();
		connection.setActivity(activity);
		connection.setStore(MainApp.getInstance().getCurrentConnection());
		
		QueryParams params = new QueryParams();
		params.put("call_function", "update_product");

		try {
			productData.put("product_id", productId);
			productData.put("file_name", fileName);
			productData.put("downloadable_file", 1);
			Map<String, File> files = new HashMap<>();
			files.put("file", file);
			connection.setRequestMethod("MULTIPART");
			connection.setUploadFiles(files);
		} catch (JSONException jsex) {
			Logger.logError(jsex);
		}

        try {
            params.put("product", productData.toString());
        } catch (OutOfMemoryError outOfMemoryError) {
	        Logger.logError(outOfMemoryError);
	        return;
        }
		connection.replaceParams(params);
		connection.setReportResult(false);
		connection.execute();
	}

	public ServerSelection updateTrackNumber(String orderId, String trackingNo, Activity act, boolean isTest) {
		QueryParams params = new QueryParams();
		params.put("call_function", "set_order_action");
		params.put("action", "update_track_number");
		params.put("order_id", orderId);
		params.put("tracking_number", trackingNo);
		// When isTest is true, is_mail=1 is sent; otherwise the flag is omitted.
		if (isTest) {
			params.put("is_mail", "1");
		}

		ServerConnection connection = new ServerConnection(act);
		connection.setStore(MainApp.getInstance().getCurrentConnection());
        connection.replaceParams(params);
		connection.setReportResult(true);
		return connection.execute();
	}

	public ServerSelection changeOrderStatus(String orderId, String status, Activity act) {
		QueryParams params = new QueryParams();
		params.put("call_function", "set_order_action");

		params.put("order_id", orderId);
		params.put("new_status", status);
		params.put("action", "change_status");
		// The customer is never notified, and the status comment is always sent empty.
		params.put("notify_customer", "0");
		params.put("change_order_status_comment", "");
		
		ServerConnection connection = new ServerConnection();
		connection.setActivity(act);
		connection.setStore(MainApp.getInstance().getCurrentConnection());
		connection.replaceParams(params);
		connection.setReportResult(true);
		return connection.execute();
	}

}
