/*
 * Shows the products of one abandoned cart as a paged list that grows as the user scrolls down.
 * The scroll listener decides when to call loadNextPage, which builds a query for the cart held in
 * cart and runs a ProductsLoadTask. The task shows a null placeholder row while fetching;
 * showResult then removes it, and parseProducts turns the JSON into ProductModel items that
 * setData appends. The cart must be set through setCart or restored from saved state before the
 * first load.
 */
package com.tordabex.abandoned_carts.details.adapter;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.abandoned_carts.AbandonedCartModel;
import com.tordabex.abandoned_carts.details.AbandonedCartDetailsFragment;
import com.tordabex.base2.DataFragment;
import com.tordabex.connection.QueryParams;
import com.tordabex.connection.ServerConnection;
import com.tordabex.connection.ServerSelection;
import com.tordabex.products.ProductModel;
import com.tordabex.products.list.ProductListAdapter;
import com.tordabex.util.ConnectionErrorHandler;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import timber.log.Timber;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartDetailFragment extends DataFragment
{
	ProductListAdapter adapter;

	LinearLayoutManager manager;
	/**
	 * Last page number used; loadNextPage increments it before sending, so with page at 1 the
	 * request asks for page 2.
	 */
	int page = 1;
	int visibleItemCount;
	int totalItemCount;

	/**
	 * Stays true while a page is in flight and is cleared once the layout manager reports more
	 * items than previousTotal.
	 */
	private boolean loading = true;
	private AbandonedCartModel cart;
	ArrayList<ProductModel> products;
	ProductsLoadTask productsLoadTask;
	/**
	 * How many items from the end the user may reach before the next page is requested.
	 */
	private int visibleThreshold = 5;
	private int previousTotal = 0;

	int firstVisible;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Registers this fragment with the parent details fragment so the parent can reach it
		// through productsFragment.
		if (getParentFragment() instanceof AbandonedCartDetailsFragment) {
			((AbandonedCartDetailsFragment)getParentFragment()).productsFragment = this;
		}
		if (savedInstanceState!=null) {
			cart = savedInstanceState.getParcelable("item");
		}
		// The instance is retained across configuration changes, so fields such as cart and page
		// survive rotation.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.items_tab_fragment, container, false);

		RecyclerView recyclerView = (RecyclerView)v.findViewById(R.id.recycler_view);

		manager = new LinearLayoutManager(context);
		recyclerView.setLayoutManager(manager);
		recyclerView.setHasFixedSize(false);

		products = new ArrayList<>();

		adapter = new ProductListAdapter(activity, products, true);
		recyclerView.setAdapter(adapter);

		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
		{
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy)
			{

				// if down scrolling only
				if (dy>0) {

					visibleItemCount = manager.getChildCount();
					totalItemCount = manager.getItemCount();
					firstVisible = manager.findFirstVisibleItemPosition();

					if (loading) {

						// A grown item count means the previous page has arrived, so a new request
						// may be made.
						if ((totalItemCount)>previousTotal) {
							loading = false;
							previousTotal = totalItemCount;
						}
					}

					// Example: 25 items, 8 on screen, first visible 13: 25 - 8 = 17 is at most 13
					// + 5 = 18, so the next page is requested.
					if (!loading && ((totalItemCount-visibleItemCount)<=(firstVisible + visibleThreshold))) {
						loadNextPage();
						loading = true;

					}
				}

			}
		});

		return v;
	}


	/**
	 * Returns paging to its starting state, so the next scroll-triggered load begins again from
	 * the first page number and waits for fresh items.
	 */
	public void reset(){
		previousTotal = 0;
		page = 1;
		if (adapter!=null) adapter.clearProducts();
		loading = true;
	}

	public void loadNextPage()
	{
		if (MainApp.getInstance().getCurrentConnection()==null) {
			// no connection - report the error and stop
			ConnectionErrorHandler errorHandler = new ConnectionErrorHandler(context, activity);
			errorHandler.handleErrorCode(1555561);
			return;
		}
		// Skips a new request while an earlier task is still pending or running.
		if (productsLoadTask!=null && productsLoadTask.getStatus() != AsyncTask.Status.FINISHED && page>1) {
			return;
		}
		page++;

		QueryParams mParams = new QueryParams();
		mParams.put("call_function", "get_abandoned_cart_details");
		mParams.put("cart_id", cart.getId_cart());
		mParams.put("show", String.valueOf(25));
		mParams.put("page", String.valueOf(page));
		productsLoadTask = new ProductsLoadTask();
		productsLoadTask.execute(mParams);
	}

	public void setCart(AbandonedCartModel cart)
	{
		this.cart = cart;
	}


	private class ProductsLoadTask extends AsyncTask<QueryParams, Void, JSONObject>
	{

		@Override
		protected void onPreExecute()
		{
			// Appends a null entry that acts as the loading row at the end of the list while a
			// page is fetched.
			if (products.size()>0 && page>1) {
				products.add(null);
				adapter.notifyItemInserted(products.size()-1);
			}
		}


		@Override
		protected JSONObject doInBackground(QueryParams... params)
		{
			return fetchCartProducts(params);
		}


		@Override
		protected void onPostExecute(JSONObject result)
		{
			showResult(result);
		}


		protected JSONObject fetchCartProducts(QueryParams... params)
		{
			// Runs on the background thread. The configuration returned by the server replaces the
			// app's current connection before the JSON is handed back.
			ServerConnection serverConn = new ServerConnection();
			serverConn.setActivity(activity);
			serverConn.setStore(MainApp.getInstance().getCurrentConnection());
			serverConn.replaceParams(params[0]);
			serverConn.setReportResult(true);
			ServerSelection response = serverConn.execute();
			MainApp.getInstance().setConnection(response.config);
			return response.json;
		}


		protected void showResult(JSONObject result)
		{
			// The placeholder is removed before the detached and null-result checks, so it does
			// not stay on screen after a failed load.
			if (products.size()>0 && page>1 && products.get(products.size()-1)==null) {
				products.remove(products.size()-1); // remove progress item
				adapter.notifyItemRemoved(products.size());
			}
			Timber.d("OrdersListFragment - result: " + result);

			if (getActivity()==null || result==null) {
				return;
			}

			parseProducts(result);
			Timber.d("result: " + result);
		}
	}

	@Override
	public void setData(Object object)
	{
		ArrayList<ProductModel> result = (ArrayList<ProductModel>)object;
		for (int i = 0; i<result.size(); i++) {
			products.add(result.get(i));
			adapter.addProducts((ArrayList<ProductModel>)products);
		}
	}


	public void parseProducts(JSONObject response)
	{
		// A response without cart_products leaves the list untouched. Entries that fail to parse
		// are logged and skipped, while the rest are still added.
		if (!response.has("cart_products")) return;
		try {
			JSONArray products = response.getJSONArray("cart_products");
			ArrayList<ProductModel> items = new ArrayList<>();
			Gson gson = new Gson();
			if (products.length()>0 && products!=null) {
				int count = products.length();
				for (int i = 0; i<count; i++) {
					try {
						JSONObject jObject = products.getJSONObject(i);
						ProductModel item = gson.fromJson(jObject.toString(), ProductModel.class);
						if (item != null) {
							items.add(item);
						}
					} catch (JSONException | NumberFormatException | JsonSyntaxException e) {
						Timber.e(e);
					}
				}
			}

			setData(items);

		} catch (JSONException e) {
			Timber.e(e);
		}
	}


	@Override
	public void bindItem(Object item)
	{
		// Takes a raw JSON array of products and appends each parsed, non-null entry to the shown
		// list.
		JSONArray products = (JSONArray)item;
		Gson gson = new Gson();
		int count = products.length();
		for (int i = 0; i<count; i++) {
			try {
				ProductModel prod = gson.fromJson(products.getJSONObject(i).toString(), ProductModel.class);
				if (prod!=null) {
					this.products.add(prod);
					adapter.addProducts((ArrayList<ProductModel>)this.products);
				}
			} catch (JSONException | NumberFormatException | JsonSyntaxException e) {
				Timber.e(e);
			}
		}
	}


	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saved under the same key that onCreate reads back.
		outState.putParcelable("item", cart);
	}
}
