package com.tordabex.products.barcode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.ParentActivity;
import com.tordabex.base.BaseView;
import com.tordabex.base.list.DateFilterPresenter;
import com.tordabex.base.list.ListFragment;
import com.tordabex.products.ProductModel;
import com.tordabex.products.list.ProductListAdapter;
import com.tordabex.products.scanner.BarcodeScannerActivity;
import com.tordabex.widgets.DividerDecoration;

import java.util.ArrayList;

/**
 * Products found by barcode. The first showing opens the scanner; the products it found come back
 * through the host activity (ParentActivity hands the result to this fragment) and are listed
 * under the ones scanned before. Tapping a row opens its details, the scan item scans again.
 */
public class BarcodeSearchFragment extends ListFragment {

    /**
     * Request code of the scanner, checked again in onActivityResult.
     */
    private static final int REQUEST_SCAN = 1001;

    private ArrayList<ProductModel> products = new ArrayList<>();
    private ProductListAdapter productsAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_products_searched_by_barcode, container, false);
        super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        presenter = new ScannedProductsPresenter(this);

        recyclerView.setHasFixedSize(false);
        recyclerView.addItemDecoration(new DividerDecoration(getActivity(), 1));
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        productsAdapter = new ProductListAdapter(getActivity(), products, false);
        recyclerView.setAdapter(productsAdapter);

        super.onViewCreated(view, savedInstanceState);
        dateView.setVisibility(View.GONE);

        if (!MainApp.getInstance().isTwoPane()) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_products_searched_by_barcode);
        }
        ((ParentActivity) getActivity()).navigationView.setCheckedItem(R.id.item_products);

        // A retained fragment keeps its list, so only a new, empty screen starts scanning.
        if (products.isEmpty()) {
            showEmpty();
            startScanner();
        } else {
            hideEmpty();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            ((ParentActivity) getActivity()).navigationView.setCheckedItem(R.id.item_products);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Items are inflated into the toolbar's own menu, cleared first so repeated calls do not
        // duplicate them. Only the scan item is offered here.
        Menu toolbarMenu = toolbar.getMenu();
        toolbarMenu.clear();
        inflater.inflate(R.menu.top_menu, toolbarMenu);
        for (int i = 0; i < toolbarMenu.size(); i++) {
            toolbarMenu.getItem(i).setVisible(false);
        }
        MenuItem scan = toolbarMenu.findItem(R.id.action_scan_barcode);
        scan.setVisible(true);
        scan.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                startScanner();
                return true;
            }
        });

        super.onCreateOptionsMenu(toolbarMenu, inflater);
    }

    /**
     * Started from the activity, so the result reaches ParentActivity, which passes it on here.
     */
    private void startScanner() {
        Intent intent = new Intent(getActivity(), BarcodeScannerActivity.class);
        getActivity().startActivityForResult(intent, REQUEST_SCAN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_SCAN) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        ArrayList<ProductModel> found = data.getParcelableArrayListExtra("barcode");
        if (found != null) {
            // A barcode already listed from an earlier scan is not added twice.
            for (ProductModel product : found) {
                if (indexOfBarcode(product.getBarcode()) == -1) {
                    products.add(product);
                }
            }
        }
        presenter.load();
    }

    private int indexOfBarcode(String barcode) {
        for (int i = 0; i < products.size(); i++) {
            if (products.get(i).getBarcode().equals(barcode)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void reload() {
        // In two panes the selected product, or the first one, is shown beside the list.
        if (productsAdapter.getItemCount() > 0) {
            productsAdapter.showSelectedDetails();
        }
    }

    @Override
    public void updateCounts() {
        productsAdapter.notifyItemInserted(products.size() - 1);
    }

    @Override
    public void showList() {
        productsAdapter.notifyItemRemoved(products.size());
    }

    @Override
    public void hideList() {
        productsAdapter.notifyDataSetChanged();
    }

    /**
     * The list is filled by the scanner rather than by a request, so loading only shows what is
     * there: the rows, or the empty state.
     */
    private static class ScannedProductsPresenter extends DateFilterPresenter {

        private BarcodeSearchFragment fragment;

        ScannedProductsPresenter(BaseView view) {
            super(view);
            fragment = (BarcodeSearchFragment) view;
        }

        @Override
        public void loadData() {
            view2.hideList();
            if (fragment.products.isEmpty()) {
                view2.showEmpty();
            } else {
                view2.hideEmpty();
                if (MainApp.getInstance().isTwoPane()) {
                    view2.reload();
                }
            }
        }

        @Override
        public void refresh() {
        }
    }
}
