/*
 * Backs the widget settings screen with two background loads run on AsyncTask's thread pool.
 * start() reads the saved stores from StoreDao, puts a placeholder entry with id 0 in front of
 * them, and hands the list to the view as spinner items, closing the screen when no real store
 * exists. loadStats() sends the given query to the store set through setConnection(), which must
 * be called first, and shows the order, customer and sales counts. When the server returns no
 * JSON, the last counts cached in a private file are shown instead, and a successfully parsed
 * response is written back to that cache.
 */
package com.tordabex.app_widget.preferences;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.connection.ConnectionItem;
import com.tordabex.connection.QueryParams;
import com.tordabex.connection.ServerConfig;
import com.tordabex.connection.ServerConnection;
import com.tordabex.connection.ServerSelection;
import com.tordabex.database.StoreDao;
import com.tordabex.util.ErrorMessageMapper;
import com.tordabex.util.FileStorage;
import com.tordabex.util.VersionUtils;
import com.tordabex.products.SpinnerItem;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import com.tordabex.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

class WidgetEditPresenterImpl implements WidgetEditPresenter {
	private StoreDao storeDao;
	/**
	 * widgetId and connectionId only serve to build the cache file name
	 * widget_last_data_<widgetId>_<connectionId>, which AppWidgetUpdateTask reads and writes under
	 * the same scheme.
	 */
	private int widgetId;
	private int connectionId;

	private ServerConfig serverConfig;
	/**
	 * The view is also cast to Context for resources, file access and the DAO, so the
	 * implementation passed in must be a Context or these casts throw ClassCastException.
	 */
	private WidgetEditView connectionOrder;

	WidgetEditPresenterImpl(WidgetEditView connectionOrder, int widgetId, int connectionId) {
		this.connectionOrder = connectionOrder;
		this.storeDao = new StoreDao((Context) connectionOrder);
		storeDao.close();
		this.widgetId = widgetId;
		this.connectionId = connectionId;
	}

	@Override
	public void start() {
		new AsyncTask<Void, Void, SpinnerItem[]>() {
			@Override
			protected SpinnerItem[] doInBackground(Void... args) {
				return loadConnectionItems(args);
			}

			@Override
			protected void onPostExecute(SpinnerItem[] result) {
				showConnections(result);
			}

			@Override
			protected void onPreExecute() {
				connectionOrder.setLoading(true);
			}

			protected SpinnerItem[] loadConnectionItems(Void... params) {
				List<ConnectionItem> store = new ArrayList<>();
				String noConnectionStr = ((Context) connectionOrder).getString(R.string.widget_spinner_msg_no_connection_selected);
				// Id 0 marks the "no connection selected" entry and sits at index 0, so the
				// spinner always starts with it; real stores follow in the order the DAO returns
				// them.
				store.add(new ConnectionItem(0, noConnectionStr));
				store.addAll(storeDao.loadStores());

				int count = store.size();
				SpinnerItem[] items = new SpinnerItem[count];
				for (int i = 0; i < count; i++) {
					items[i] = new SpinnerItem(String.valueOf(store.get(i).getId()), store.get(i).getName());
				}

				return items;
			}

			protected void showConnections(SpinnerItem[] result) {
				super.onPostExecute(result);
				connectionOrder.setLoading(false);
				// A length of 1 means only the placeholder was added because the DAO returned no
				// stores, so there is nothing to configure and the screen is closed.
				if (result.length <= 1) {
					connectionOrder.showToast(R.string.wg_err_no_connection);
					connectionOrder.close();
					return;
				}
				connectionOrder.showConnections(result);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	@Override
	public void loadStats(QueryParams params) {
		new AsyncTask<QueryParams, Void, ServerSelection>() {
			@Override
			protected ServerSelection doInBackground(QueryParams... args) {
				return fetchStats(args);
			}

			@Override
			protected void onPostExecute(ServerSelection result) {
				onStatsLoaded(result);
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				connectionOrder.setUpdating(true);
			}

			protected ServerSelection fetchStats(QueryParams... params) {
				ServerConnection sc = new ServerConnection();
				// Only the first QueryParams passed to executeOnExecutor is used.
				sc.replaceParams(params[0]);
				sc.setStore(serverConfig);
				return sc.execute();
			}

			protected void onStatsLoaded(ServerSelection result) {
				super.onPostExecute(result);
				connectionOrder.setUpdating(false);

				JSONObject orderListJson = result.json;
				// A null json means the request produced no usable response; fall back to the
				// cached copy, and show nothing if the cache is empty or cannot be parsed.
				if (orderListJson == null) {
					String lastWidgetData = FileStorage.readString((Context) WidgetEditPresenterImpl.this.connectionOrder, "widget_last_data_" + widgetId + "_" + connectionId);
					if (!TextUtils.isEmpty(lastWidgetData)) {
						try {
							orderListJson = new JSONObject(lastWidgetData);
						} catch (JSONException e) {
							Logger.error(e);
						}
					}
				}
				if (orderListJson != null) {

					try {
						// getString throws JSONException when any of the three keys is missing, in
						// which case the stats are not shown and the cache is not rewritten.
						connectionOrder.showStats(
								VersionUtils.parseCount(orderListJson.getString("count_orders")),
								VersionUtils.parseCount(orderListJson.getString("count_customers")),
								VersionUtils.parseCount(orderListJson.getString("total_sales"))
						);
						OutputStreamWriter outputStreamWriter= new OutputStreamWriter(((Context) WidgetEditPresenterImpl.this.connectionOrder).openFileOutput("widget_last_data_" + widgetId + "_" + connectionId, Context.MODE_PRIVATE));
						outputStreamWriter.write(orderListJson.toString());
						outputStreamWriter.close();
					} catch (JSONException | IOException e) {
						Logger.error(e);
					}

				}
				// A non-zero errorId is reported as an error even when cached stats were
				// displayed above.
				if (result.errorId != 0) {
					WidgetEditPresenterImpl.this.connectionOrder.showError(ErrorMessageMapper.getErrorMessageRes(result.errorId));
				}

			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}

	@Override
	public void setConnection(ServerConfig config) {
		this.serverConfig = config;
	}


}
