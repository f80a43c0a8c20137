/*
 * Order products tab that shows the base class's products list through a PickupEditAdapter. It
 * registers itself as the products field of a details2 OrderDetailsFragment parent.
 */
package com.tordabex.orders.details.tabs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tordabex.adapters.PickupEditAdapter;
import com.tordabex.adapters.ProductsListAdapter;
import com.tordabex.orders.details2.OrderDetailsFragment;

/**
 * Order Products Fragment
 */
public class OrderProductsFragment extends OrderItemsBaseFragment {

    private ProductsListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getParentFragment() instanceof OrderDetailsFragment)
            ((OrderDetailsFragment) getParentFragment()).products = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // The adapter is built from the base class's products list, the list that bindData appends
        // to.
        adapter = new PickupEditAdapter(activity, products);
        recycler.setAdapter(adapter);
        return v;
    }

    public void refresh() {
        // Does nothing before onCreateView has created the adapter.
        if (adapter != null)
            adapter.clearItems();
    }

    public ProductsListAdapter getAdapter() {
        return adapter;
    }

    @Override
    protected void onProductsLoaded() {
        // If bindData runs before onCreateView, an adapter is created here, and onCreateView later
        // replaces it. Otherwise the loaded list is passed to the existing adapter.
        if (adapter == null)
            adapter = new PickupEditAdapter(activity, products);
        else
            adapter.setItems(products);
    }
}
