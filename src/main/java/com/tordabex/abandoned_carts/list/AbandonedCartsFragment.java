/*
 * Shows the abandoned-carts list inside a shared list fragment and acts as the view its presenter
 * drives. onCreateView inflates the layout and keeps the totals and count labels. onViewCreated
 * builds the presenter first, then the adapter over the presenter's formatDateRange() list, and
 * then restores the date filter. The presenter reports back through the AbandonedCartsView
 * methods, which stop the refresh spinner, fill the two labels and tell the adapter about changes
 * to that same list. The toolbar menu is rebuilt here, and its refresh and sorting items call back
 * into the presenter.
 */
package com.tordabex.abandoned_carts.list;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.ParentActivity;
import com.tordabex.base.list.ListFragment;
import com.tordabex.widgets.DividerDecoration;
import com.daimajia.swipe.util.Attributes;

public class AbandonedCartsFragment extends ListFragment implements AbandonedCartsView {

    /**
     * Built over the presenter's formatDateRange() list, so adapter positions are indexes into
     * that list.
     */
    private CartListAdapter adapter;

    private TextView totalsSumView;
    private TextView cartsCountView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // rootView and connectionNameView are assigned before super.onCreateView runs. The value
        // super returns is not used, and this layout's root is returned instead.
        rootView = inflater.inflate(R.layout.fragment_list_orders_abandoned, container, false);
        connectionNameView = (TextView) rootView.findViewById(R.id.connection_name);

        totalsSumView = (TextView) rootView.findViewById(R.id.tvAbandonedCartsTotalsSum);
        cartsCountView = (TextView) rootView.findViewById(R.id.tvAbandonedCartsCount);

        super.onCreateView(inflater, container, savedInstanceState);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The presenter is created first because the adapter is built from its formatDateRange()
        // list. restoreDateFilter runs only after the adapter is attached.
        presenter = new CartListFragment(this);

        recyclerView.setHasFixedSize(false);
        recyclerView.addItemDecoration(new DividerDecoration(getActivity(), 1));
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        adapter = new CartListAdapter(getActivity(), ((CartListFragment) presenter).formatDateRange());

        recyclerView.setAdapter(adapter);
        // Single mode keeps at most one swipe row open at a time.
        adapter.setMode(Attributes.Mode.Single);
        presenter.restoreDateFilter();

        super.onViewCreated(view, savedInstanceState);

        // The title is set only when the app is not in two-pane mode. The action bar is not null-checked, so
        // the hosting activity must provide one.
        if(!MainApp.getInstance().isTwoPane()) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setTitle(getString(R.string.title_abandoned_carts));
        }

        ((ParentActivity) getActivity()).navigationView.setCheckedItem(R.id.item_abandoned_cart);
        ((TextView) rootView.findViewById(R.id.bottom_title)).setText(context.getResources().getString(R.string.strcln_abandoned_carts));
    }

    /**
     * The fragment is shown and hidden rather than recreated. On becoming visible it rebinds,
     * rechecks its navigation item and refreshes stats. In two-pane mode it also reopens the
     * selected item.
     */
    @Override
    public void onHiddenChanged(boolean _hidden) {
        super.onHiddenChanged(_hidden);

        if (!_hidden) {
            presenter.restoreDateFilter();
            ((ParentActivity) getActivity()).navigationView.setCheckedItem(R.id.item_abandoned_cart);
            presenter.onStoreChanged();
            if (MainApp.getInstance().isTwoPane()) adapter.openSelected();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Items go into the toolbar's own menu, not the menu passed in. Clearing it first keeps
        // repeated calls from adding a second copy of top_menu.
        Menu toolbar_menu = toolbar.getMenu();
        toolbar_menu.clear();
        inflater.inflate(R.menu.top_menu, toolbar_menu);
        filterItem = toolbar_menu.findItem(R.id.action_filter);

        if (filterItem != null) {
            // Filter, ordered products and barcode scan are hidden, while sorting and search are
            // shown. Each lookup is null-checked, so if top_menu lacks one of these ids, that step
            // is skipped.
            filterItem.setVisible(false);
        }

        MenuItem orderedProducts = toolbar_menu.findItem(R.id.action_ordered_products);

        if (orderedProducts != null) {
            orderedProducts.setVisible(false);
        }

        MenuItem itemSorting = toolbar_menu.findItem(R.id.action_sorting);

        if (itemSorting != null) {
            itemSorting.setVisible(true);
        }

        MenuItem searchItem = toolbar_menu.findItem(R.id.action_search);

        if (searchItem != null) {
            searchItem.setVisible(true);

            SearchView searchView = (SearchView) searchItem.getActionView();
            if (searchView != null) {
                // The search field is found by the support design library's search_src_text id so
                // this screen can set its own hint and a 15sp text size.
                AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) searchView.findViewById(android.support.design.R.id.search_src_text);
                if (autoCompleteTextView != null) {
                    autoCompleteTextView.setHint(getResources().getString(R.string.hnt_abandoned_cart_search_value));
                    autoCompleteTextView.setTextSize(15.0f);
                }
            }
        }

        MenuItem scan = toolbar_menu.findItem(R.id.action_scan_barcode);

        if (scan != null) {
            scan.setVisible(false);
        }

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Only refresh and sorting are consumed here. Any other id returns false, leaving
                // the click unhandled by this listener.
                switch (item.getItemId()) {
                    case R.id.action_refresh:
                        presenter.refresh2();
                        return true;
                    case R.id.action_sorting:
                        presenter.requestWritePermission();
                        return true;
                }

                return false;
            }
        });

        // The superclass receives the toolbar menu, not the framework-supplied one.
        super.onCreateOptionsMenu(toolbar_menu, inflater);
    }

    @Override
    public void reload() {
        // Opens the selected cart only when there is something to open. With a null or empty
        // adapter, reload does nothing.
        if (adapter != null && adapter.getItemCount() > 0) {
            adapter.openSelected();
        }
    }

    @Override
    public void onDataLoaded() {
        // Ends the pull-to-refresh indicator once the presenter has finished loading.
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void updateCounts() {
        // Announces one row added at the end. With formatDateRange() now holding 5 entries,
        // position 4 is reported inserted.
        adapter.notifyItemInserted(((CartListFragment) presenter).formatDateRange().size() - 1);
    }

    @Override
    public void showList() {
        // Reports a removal at position size, the slot just after the last remaining entry. With 4
        // entries left, position 4 is reported removed.
        adapter.notifyItemRemoved(((CartListFragment) presenter).formatDateRange().size());
    }

    @Override
    public void setTotalsSum(String totalsSum) { totalsSumView.setText(totalsSum); }

    @Override
    public void setCartsCount(String count) { cartsCountView.setText(count); }

    @Override
    public void hideList() {
        // Rebinds every row rather than a single position.
        adapter.notifyDataSetChanged();
    }
}
