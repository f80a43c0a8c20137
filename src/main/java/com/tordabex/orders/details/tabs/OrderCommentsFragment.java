/*
 * Shows an order's admin comments as a list in a tab. bindData reads "order_info" and then its
 * "admin_comments" array from the response, and passes the array to an OrderHistoryAdapter. The
 * empty view is shown when either key is missing or the array is empty. On creation the fragment
 * registers itself as the parent OrderDetailsFragment's historyTab. clearList resets the recycler
 * to an adapter over an empty array.
 */
package com.tordabex.orders.details.tabs;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.base2.DataFragment;
import com.tordabex.orders.details.OrderDetailsFragment;

import com.tordabex.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Comments/History Tab Fragment.
 */
public class OrderCommentsFragment extends DataFragment {

    ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Registering with the parent lets the details screen reach this tab. Under any other
        // parent, nothing is registered.
        if (getParentFragment() instanceof OrderDetailsFragment)
            ((OrderDetailsFragment) getParentFragment()).historyTab = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.items_tab_fragment, container, false);
        emptyView = (TextView) rootView.findViewById(R.id.empty_view);
        return rootView;
    }

    public void clearList() {
        if (listView != null)
            listView.removeAllViews();
        if (rootView != null) {
            // The recycler is looked up on each call instead of being kept in a field. An adapter
            // over an empty array empties the list and leaves the layout manager as it is.
            RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
            if (recyclerView != null)
                recyclerView.setAdapter(new OrderHistoryAdapter(context, new JSONArray()));
        }
    }

    @Override
    protected void bindData(Object response) {
        JSONObject json = (JSONObject) response;

        JSONObject object = null;
        try {
            // getJSONObject throws when the key is missing or is not an object. The exception is
            // logged, object stays null, and the method takes the empty-view branch below.
            object = json.getJSONObject("order_info");
        } catch (JSONException e) {
            Logger.error(e);
        }

        if (object == null) {
            showEmptyView(true);
            return;
        } else
            showEmptyView(false);

        JSONArray items = null;
        if (object.has("admin_comments")) {
            try {
                // A missing or non-array "admin_comments" leaves items null, so the branch below
                // shows the empty view.
                items = object.getJSONArray("admin_comments");
            } catch (JSONException e) {
                Logger.error(e);
            }
        }

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        // A new layout manager is set on every bind, and it replaces the one from the previous
        // bind.
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity().getBaseContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setHasFixedSize(true);

        if (items != null && items.length() > 0) {
            showEmptyView(false);
            OrderHistoryAdapter mAdapter = new OrderHistoryAdapter(context, items);
            recyclerView.setAdapter(mAdapter);
        } else {
            showEmptyView(true);
        }
    }

}
