/*
 * Loads abandoned carts page by page for a list screen and reports totals and state changes to its
 * view. loadData builds a request from the date range, search text, sort criterion and next page
 * number. It then runs an AsyncTask that shows loading or a null placeholder row, fetches in the
 * background and hands the response to handleResult. Failed responses roll the page counter back
 * through dropFailedPage; successful ones update the cart count and total sum and append parsed
 * carts to the list returned by formatDateRange. onStop restores the sort order that loadData
 * depends on.
 */
package com.tordabex.abandoned_carts.list;

import android.content.res.Resources;
import android.os.AsyncTask;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.abandoned_carts.AbandonedCartModel;
import com.tordabex.base.list.DateFilterPresenter;
import com.tordabex.connection.QueryParams;
import com.tordabex.connection.ServerConnection;
import com.tordabex.connection.ServerSelection;
import com.tordabex.model.FilterCriteria;
import com.tordabex.util.ConnectionErrorHandler;
import com.tordabex.util.VersionUtils;
import com.google.gson.Gson;
import timber.log.Timber;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CartListFragment extends DateFilterPresenter
{
	private ArrayList<AbandonedCartModel> carts;

	CartListFragment(AbandonedCartsView view)
	{
		super(view);
	}


	@Override
	public void loadData()
	{
		// No request is made while isUpToDate reports true.
		if (isUpToDate()) return;

		QueryParams params = new QueryParams();
		params.put("call_function", "get_abandoned_carts_list");
		params.put("show", String.valueOf(25)); // show 25 per page
		params.put("carts_from", fromDateText); // start date
		params.put("carts_to", toDateText); // end date

		// check search data
		if (searchText!=null && searchText.length()>0) {
			params.put("search_carts", searchText);
		}

		// A missing sort criterion is restored from preferences, or set to cart id, before its key
		// and direction are read.
		if (selectedFilter==null) onStop();  // if selected filter is null set default selection
		params.put("sort_by", selectedFilter.getKey());
		if (selectedFilter.isAscending()) {
			params.put("order_by", "asc");
		} else {
			params.put("order_by", "desc");
		}

		// The page counter advances before the request is built, so the first load sends page 1.
		loadedPages++;
		params.put("page", String.valueOf(loadedPages));

		task = new AsyncTask<QueryParams, Void, ServerSelection>()
		{
			@Override
			protected ServerSelection doInBackground(QueryParams... params)
			{
				return fetchCarts(params);
			}


			@Override
			protected void onPreExecute()
			{
				view2.onDataLoaded();
				if (loadedPages==1) {
					view2.showLoading();
				}
				view2.hideEmpty();

				// Later pages get a trailing null entry that the list shows as a loading row.
				if (carts.size()>0 && loadedPages>1) {
					carts.add(null);
					view2.updateCounts();
				}
			}


			@Override
			protected void onPostExecute(ServerSelection result)
			{
				handleResult(result);
			}


			@Override
			protected void onCancelled()
			{
				// Uses the loading flag to choose between showing the empty state and only
				// clearing the flag.
				if (!loading) {
					view.hideLoading();
					view.showEmpty();
				} else loading = false;
			}


			protected ServerSelection fetchCarts(QueryParams... params)
			{
				ServerConnection serverConn = new ServerConnection();
				serverConn.setStore(MainApp.getInstance().getCurrentConnection());
				serverConn.replaceParams(params[0]);
				return serverConn.execute();
			}


			protected void handleResult(ServerSelection response)
			{
				view2.hideLoading();
				if (response==null) {
					// Each failure path drops the placeholder and steps the page counter back.
					dropFailedPage();
					view.showEmpty();
					return;
				} else if (response.hasError()) {
					view.showToast(ConnectionErrorHandler.getInstance().getErrorMessage(response.errorId));
					dropFailedPage();
					view.showEmpty();
					return;
				}
				JSONObject json = response.json;
				if (json == null) {
					dropFailedPage();
					view.showEmpty();
					return;
				}

				if (isCancelled() ||  ((AbandonedCartsFragment)view2).getActivity()==null || !view2.isViewActive()) {
					return;
				}

				if (carts.size()>0 && loadedPages>1 && carts.get(carts.size()-1)==null) {
					carts.remove(carts.size()-1); // remove progress item
					view2.showList();
				}

				view.hideEmpty();
				applySummary(json);
				appendCarts(json);
			}
		};
		task.execute(params);
	}

	/**
	 * Example: a failed third page leaves loadedPages at 2, so the next loadData asks for page 3
	 * again.
	 */
	private void dropFailedPage() {
		if (carts.size()>0 && loadedPages>1 && carts.get(carts.size()-1)==null) {
			carts.remove(carts.size()-1);
			view2.showList();
		}
		loadedPages--;
	}


	ArrayList<AbandonedCartModel> formatDateRange()
	{
		// Creates the cart list on first use, so later calls return the same instance.
		if (carts==null) {
			carts = new ArrayList<>();
		}
		return carts;
	}


	private void applySummary(JSONObject object)
	{
		if (object==null) return;
		// Missing summary values fall back to a count of 0 and a total of 0.00.
		itemCount = VersionUtils.toInt(object.optString("abandoned_carts_count", "0"));
		((AbandonedCartsView)view2).setCartsCount(object.optString("abandoned_carts_count", "0"));
		((AbandonedCartsView)view2).setTotalsSum(object.optString("abandoned_carts_total", "0.00"));
	}


	private void appendCarts(JSONObject object)
	{
		if (object==null && loadedPages==1) { // no response from server - show empty screen
			view2.showEmpty();
			return;
		}
		// append carts
		JSONArray arr = object.optJSONArray("abandoned_carts");
		// Entries that fail JSON parsing are logged and skipped.
		if (arr!=null && arr.length()>0) {
			Gson gson = new Gson();
			for (int i = 0; i<arr.length(); i++) {
				try {
					JSONObject jObject = arr.getJSONObject(i);
					AbandonedCartModel item = gson.fromJson(jObject.toString(), AbandonedCartModel.class);
					carts.add(item);

				} catch (JSONException e) {
					Timber.e(e);
				}
			}
			view2.hideList();
			// When the app is in two-pane mode, the selected cart opens as soon as data arrives.
			if (MainApp.getInstance().isTwoPane()) {
				view2.reload();
			}
		}
		// An empty array on the first page shows the empty state; on later pages the list is left
		// as it is.
		if (loadedPages==1 && arr!=null && arr.length()==0) {
			view2.showEmpty();
		}
	}


	@Override
	public void onStart()
	{
		// create sorting criteria for current view
		Resources rs = MainApp.getInstance().getResources();
		// The second argument of each criterion is the sort key sent as sort_by.
		items.add(new FilterCriteria(rs.getString(R.string.strcln_cart_id), "id"));
		items.add(new FilterCriteria(rs.getString(R.string.customer_name), "name"));
		items.add(new FilterCriteria(rs.getString(R.string.cart_total), "total"));
		items.add(new FilterCriteria(rs.getString(R.string.products_quantity), "qty"));
	}


	@Override
	public void refresh()
	{
		((AbandonedCartsView)view2).setCartsCount("0");
		((AbandonedCartsView)view2).setTotalsSum("0.00");
		// Clears the shared cart list, so the adapter shows no rows after hideList.
		carts.clear();
		view2.hideList();
	}


	@Override
	public void onStop()
	{
		if (MainApp.getInstance().getCurrentConnection()==null) return;
		// restore selected criteria from preferences
		selectedFilter = getPreferences().loadSortOrder(fragmentKey);
		// Without a saved order the default is sorting by cart id, and it is saved so later loads
		// reuse it.
		if (selectedFilter==null) {
			selectedFilter = new FilterCriteria(MainApp.getInstance().getResources().getString(R.string.strcln_cart_id), "id");
			getPreferences().saveSortOrder(fragmentKey, selectedFilter);
		}
	}
}
