/*
 * Shared base for the order item tabs. It inflates a RecyclerView list and, in bindData, turns a
 * JSONArray of order items into ProductModel objects with Gson. The objects are appended to the
 * shared products list, and then the subclass's onProductsLoaded hook runs. The current order
 * survives recreation through the saved-state bundle under the key "item", the same key onCreate
 * reads back.
 */
package com.tordabex.orders.details.tabs;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.base2.DataFragment;
import com.tordabex.orders.OrderModel;
import com.tordabex.products.ProductModel;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;

import com.tordabex.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Order Items Fragment
 */
public abstract class OrderItemsBaseFragment extends DataFragment {

    protected OrderModel order;
    protected LinearLayoutManager layoutManager;
    /**
     * List who contain all object to display
     */
    protected ArrayList<ProductModel> products = new ArrayList<>();
    protected RecyclerView recycler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the order saved by onSaveInstanceState. On a fresh start, order stays null
            // until setOrder is called.
            order = (OrderModel) savedInstanceState.getParcelable("item");
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.items_tab_fragment, container, false);
        recycler = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        // recycler and layoutManager exist once this returns. Subclasses call super first and then
        // attach their adapters to recycler.
        layoutManager = new LinearLayoutManager(getActivity().getBaseContext());
        recycler.setLayoutManager(layoutManager);

        emptyView = (TextView) rootView.findViewById(R.id.empty_view);
        return rootView;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("item", order);
    }

    public void setOrder(OrderModel order) {
        this.order = order;
    }

    @Override
    protected void bindData(Object data) {
        JSONArray items = (JSONArray) data;
        int size = items.length();
        // An empty array only shows the empty view. Existing products are kept, and
        // onProductsLoaded is not called.
        if (size <= 0) {
            showEmptyView(true);
            return;
        } else {
            showEmptyView(false);
        }

        Gson g = new Gson();
        // Parsed products are appended to the existing list, so each bind adds to earlier results
        // instead of replacing them.
        for (int i = 0; i < size; i++) {
            String jsonString = null;
            // An entry that is not an object, or that Gson cannot parse, is logged and skipped.
            // The remaining entries are still processed.
            try {
                jsonString = items.getJSONObject(i).toString();
                ProductModel product = null;
                try {
                    product = g.fromJson(jsonString, ProductModel.class);
                    // The quantity to take starts equal to the ordered product quantity.
                    product.setQtyTake(product.getProduct_quantity());
                } catch (JsonSyntaxException e) {
                    Logger.error(e);
                }
                if (product != null)
                    products.add(product);
            } catch (JSONException e1) {
                Logger.error(e1);
            }
        }
        onProductsLoaded();
    }

    protected abstract void onProductsLoaded();
}
