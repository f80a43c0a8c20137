/*
 * Lists a customer's orders with endless scrolling. bindData turns each response's
 * "customer_orders" array into OrderModel items and hands them to OrderListAdapter. A scroll
 * listener calls loadNextPage when the user nears the bottom while fewer items are loaded than
 * "c_orders_count". loadNextPage bumps page and runs LoadOrdersTask, which adds a null placeholder
 * row while requesting, removes it afterwards, and passes the response to setData. page, loading
 * and previousTotal form the paging state that reset() restores, and setCustomer must be called
 * before any page is requested.
 */
package com.tordabex.customers.details.tabs;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.base2.DataFragment;
import com.tordabex.connection.QueryParams;
import com.tordabex.connection.ServerConnection;
import com.tordabex.connection.ServerSelection;
import com.tordabex.customers.details.CustomerDetailsFragment;
import com.tordabex.customers.list.CustomerModel;
import com.tordabex.orders.OrderModel;
import com.tordabex.orders.list.OrderListAdapter;
import com.tordabex.util.ConnectionErrorHandler;
import com.tordabex.util.DebugLog;
import com.google.gson.Gson;
import com.tordabex.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrdersTab extends DataFragment {
    OrderListAdapter ordersAdapter;
    ArrayList<OrderModel> orders;
    LoadOrdersTask loadTask;
	/**
	 * This is the server-reported total read from "c_orders_count"; scrolling requests stop once
	 * the adapter holds at least this many items.
	 */
	private int totalOrdersCount;
	private CustomerModel customer;
	private int previousTotal = 0; // The total number of items in the dataset after the last load
	int visibleItemCount, totalItemCount, firstVisibleItem;
	private boolean loading = true; // True if we are still waiting for the last set of data to load.
	private int visibleThreshold = 5; // The minimum amount of items to have below your current scroll position before loading more.

	/**
	 * page starts at 1 and loadNextPage increments it before sending, so the first
	 * scroll-triggered request asks for page 2.
	 */
	int page = 1;

	LinearLayoutManager layoutManager;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getParentFragment() instanceof CustomerDetailsFragment) {
			((CustomerDetailsFragment) getParentFragment()).ordersTab = this;
		}
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.items_tab_fragment, container, false);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
	    layoutManager = new LinearLayoutManager(getActivity().getBaseContext());
	    recyclerView.setLayoutManager(layoutManager);

        recyclerView.setHasFixedSize(false);
	    // empty view
        emptyView = (TextView) rootView.findViewById(R.id.empty_view);

        orders = new ArrayList<>();
        ordersAdapter = new OrderListAdapter(activity, orders, true);
        recyclerView.setAdapter(ordersAdapter);

	    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
		    @Override
		    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			    // Only downward scrolls can trigger a load.
			    if (dy > 0) //check for scroll down
			    {

				    visibleItemCount = layoutManager.getChildCount();
				    totalItemCount = layoutManager.getItemCount();
				    firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

				    if (loading)
				    {
					    // While a load is pending, the flag clears only once the item count grows
					    // past the count recorded at the previous load, and that new count is then
					    // recorded.
					    if (totalItemCount > previousTotal)
					    {
						    loading = false;
						    previousTotal = totalItemCount;
						    DebugLog.log("Last Item Wow !");
					    }
				    }
				    // Example: 25 items, 6 visible and first visible position 15 give 25-6=19,
				    // which is at most 15+5=20, so a page is requested when c_orders_count exceeds
				    // 25.
				    if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold))
				    {
					    if(totalOrdersCount > totalItemCount) {
						    // End has been reached
						    DebugLog.log("end called");
						    loadNextPage();

						    // Setting loading right after the request blocks further requests
						    // until the item count grows again.
						    loading = true;
					    }
				    }
			    }
		    }
	    });

        return rootView;
    }

    @Override
    protected void bindData(Object data) {

	    JSONArray itemsData = null;
        if (((JSONObject) data).has("customer_orders")) {
            try {
                itemsData = ((JSONObject) data).getJSONArray("customer_orders");
            } catch (JSONException e) {
                Logger.logException(e);
            }
        }
	    // The total is updated even when the orders array is missing, and it becomes 0 if the key
	    // is absent.
	    totalOrdersCount = ((JSONObject) data).optInt("c_orders_count");

        if (itemsData == null) {
            setEmptyVisible(true);
            return;
        }
	    String customerName = "";
	    try {
		    // If user_info or full_name is missing, the error is printed and every order gets an
		    // empty customer name.
		    customerName = ((JSONObject) data).getJSONObject("user_info").getString("full_name");
	    } catch (JSONException e) {
		    e.printStackTrace();
	    }

        if (itemsData.length() > 0) {
            setEmptyVisible(false);
            Gson gson = new Gson();
            for (int i = 0; i < itemsData.length(); i++) {
                // An item that fails to parse as an object is logged and skipped, and the rest are
                // still added.
                try {
                    OrderModel orderModel = gson.fromJson(itemsData
                            .getJSONObject(i).toString(), OrderModel.class);
	                orderModel.setCustomer(customerName);
                    orders.add(orderModel);
                } catch (JSONException e) {
                    Logger.logException(e);
                }
            }

            if (orders != null) ordersAdapter.appendOrders(orders);
        } else {
            // An empty array turns on the empty view.
            setEmptyVisible(true);
        }
    }

    public void addOrder(OrderModel model) {
        if (ordersAdapter != null) {

            // The model is forwarded to updateOrder only when the adapter exists and already has
            // rows; otherwise it is dropped.
            if(ordersAdapter.getItemCount() > 0) {

                ordersAdapter.updateOrder(model);
            }
        }
    }

	/**
	 * Clear and reset the orders tab
	 * to initial state to reload the data
	 */
	public void reset() {
		// Restoring page 1, loading=true and a zero previous total lets the scroll listener's
		// growth check start over with fresh data.
		page = 1;
		loading = true;
        previousTotal = 0;

		if(ordersAdapter != null) {
			ordersAdapter.clearOrders();
		}

		if(emptyView != null) {
			emptyView.setVisibility(View.GONE);
		}
	}

	/**
	 * Load a new page of orders
	 */

	public void loadNextPage() {
		// Without a current connection, the error handler is invoked with this code and no request
		// is made.
		if (MainApp.getInstance().getCurrentConnection() == null) {
			new ConnectionErrorHandler(context, activity).handleErrorCode(1555561);
			return;
		}

		// A request starts only if none has run, the last one finished, or page is below 2, which
		// prevents overlapping requests.
		if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED  || page < 2) {
			// page is incremented before the parameters are built; showOrders decrements it again
			// when there is no usable response.
			page++;

			QueryParams parameters = new QueryParams();
			parameters.put("call_function", "get_customers_info");
			parameters.put("user_id", customer.getId_customer());
			// Each request asks for 25 orders on the given page, with "only_items" set to "1".
			parameters.put("show", String.valueOf(25));
			parameters.put("page", String.valueOf(page));
			parameters.put("only_items", "1");

			loadTask = new LoadOrdersTask();
			loadTask.execute(parameters);
		}
	}

	public void setCustomer(CustomerModel customer) {
		this.customer = customer;
	}

	private class LoadOrdersTask extends AsyncTask<QueryParams, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(QueryParams... parameters) {
			return requestOrders(parameters);
		}

		@Override
		protected void onPostExecute(JSONObject jsonObject) {
			showOrders(jsonObject);
		}

		@Override
		protected void onPreExecute() {
			// When orders already exist, a null row is appended as a loading placeholder; since
			// page was already incremented, the list size is what decides this.
			if(orders.size() > 0 && page > 1) {
				orders.add(null);
				ordersAdapter.notifyItemInserted(orders.size()-1);
			}
		}

		/**
		 * Runs on the background thread and uses only the first QueryParams passed in.
		 */
		protected JSONObject requestOrders(QueryParams... parameters) {
			ServerConnection request = new ServerConnection();
			request.setActivity(activity);
			request.setStore(MainApp.getInstance().getCurrentConnection());
			request.replaceParams(parameters[0]);
			request.setReportResult(true);

			ServerSelection response = request.execute();
			return response.json;
		}

		protected void showOrders(JSONObject response) {


			if (orders.size() > 0 && page > 1) {
				// The last row is removed only if it is the null placeholder, and
				// notifyItemRemoved gets its old index, which is the new size.
				if(orders.get(orders.size()-1) == null) {
					orders.remove(orders.size() - 1);
					ordersAdapter.notifyItemRemoved(orders.size());
				}
			}

			// If the fragment is detached or no JSON came back, page is rolled back and loading
			// cleared, so the next scroll retries the same page.
			if (getActivity() == null || response == null) {
				page--;
				loading = false;
				return;
			}

			setData(response);
		}
	}
}
