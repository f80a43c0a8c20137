/*
 * Loads pages of products from the current store connection on an AsyncTask and appends them to a
 * list that the fragment's adapter shares. The ordered flag picks between a plain product search
 * and an ordered-products search that adds a date range, order statuses and optional grouping by
 * product id. The group-by-product choice is saved per store group, and the sort criterion is
 * loaded per mode by onStop, which loadData and setGroupBy also call. Paging works through
 * loadedPages and a null marker row appended while a later page loads. On success the marker is
 * removed, and on failure dropFailedPage undoes both.
 */
package com.tordabex.products.list;

import android.content.res.Resources;
import android.os.AsyncTask;

import com.tordabex.util.Logger;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.AppUpdateHelper;
import com.tordabex.base.list.DateFilterPresenter;
import com.tordabex.base.list.DateFilterView;
import com.tordabex.connection.ServerConnection;
import com.tordabex.connection.QueryParams;
import com.tordabex.connection.ServerSelection;
import com.tordabex.model.FilterCriteria;
import com.tordabex.preferences.PreferenceController;
import com.tordabex.products.ProductModel;
import com.tordabex.util.ConnectionErrorHandler;
import com.tordabex.util.Func;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductsPresenter extends DateFilterPresenter {

    /**
     * The same object passed to the base constructor, held here as a ProductListView.
     */
    private ProductListView view;
    private List<ProductModel> products;
    /**
     * Read from the per-store-group preference when a connection exists; otherwise it stays true.
     */
    private boolean groupByProduct = true;
    /**
     * false requests search_products, and true requests search_products_ordered with dates and
     * statuses.
     */
    private boolean ordered = false;

    ProductsPresenter(DateFilterView dateView) {
        super(dateView);
        this.view = (ProductListView) dateView;

        if (MainApp.getInstance().getCurrentConnection() != null) {
            PreferenceController prefs = new PreferenceController(MainApp.getInstance());
            // The key includes the store group. Example: store group 3 uses "group_by_products_3".
            groupByProduct = prefs.getBoolean("group_by_products_" + MainApp.getInstance().getCurrentConnection().storeGroupId);
        }

    }

    // Intentionally does nothing.
    void clearFilter() {
    }

    boolean formatDateRange() {
        return groupByProduct;
    }

    /**
     * Shows or hides the ordered-only controls, updates the add button and dashboard tag, stores
     * the mode, saves the unchanged groupByProduct value and starts a new load.
     */
    void applyGroupBy(boolean isOrdered) {
        if (isOrdered) {
            ((ProductListFragment)view2).showProgress();
            ((ProductListFragment)view2).showGroupByProduct();
            ((ProductListFragment)view2).showFilter();
        } else {
            ((ProductListFragment)view2).hideProgress();
            ((ProductListFragment)view2).hideGroupByProduct();
            ((ProductListFragment)view2).hideFilter();
        }

        ((ProductListFragment) view2).updateOrderedState(isOrdered);
        ordered = isOrdered;
        PreferenceController prefs = new PreferenceController(MainApp.getInstance());
        if (MainApp.getInstance().getCurrentConnection() != null) {
            prefs.putBoolean("group_by_products_" + MainApp.getInstance().getCurrentConnection().storeGroupId, groupByProduct);
        }

        load();
    }

    boolean getCombinations() {
        return ordered;
    }


    @Override
    public void onStart() {
        Resources res = MainApp.getInstance().getResources();
        items.add(new FilterCriteria(res.getString(R.string.str_product_id), "id"));
        items.add(new FilterCriteria(res.getString(R.string.str_product_name), "name"));
        items.add(new FilterCriteria(res.getString(R.string.product_quantity), "qty"));
        if (ordered) {
            items.add(new FilterCriteria(res.getString(R.string.total_ordered), "total"));
        } else {
            items.add(new FilterCriteria(res.getString(R.string.product_price), "price"));
            items.add(new FilterCriteria(res.getString(R.string.product_status), "status"));
        }
    }

    @Override
    public void onStop() {
        if (MainApp.getInstance().getCurrentConnection() == null) {
            return;
        }
        String tag = "productsFragment";
        if (ordered) {
            tag = "productsFragment_ordered";
        }
        PreferenceController preferenceController = new PreferenceController(MainApp.getInstance());
        selectedFilter = preferenceController.loadSortOrder(tag);
        if (selectedFilter == null) {
            selectedFilter = new FilterCriteria(MainApp.getInstance().getString(R.string.str_product_id), "id");
            preferenceController.saveSortOrder(tag, selectedFilter);
        }
    }

    @Override
    public void loadData() {
        if (isUpToDate()) {
            return;
        }

        // A setting of 1 becomes true, and any other value becomes false.
        yFlag = MainApp.getInstance().getCurrentConnection().showNotRegisteredCustomers == 1 ? true : false;
        xFlag = MainApp.getInstance().getCurrentConnection().showCustomerWithoutOrders == 1 ? true : false;
        // orderStatuses is a criteria string in which "-1" means no status has been chosen.
        lastCriteria = MainApp.getInstance().getCurrentConnection().orderStatuses;
        QueryParams params = new QueryParams();
        if (ordered) {
            params.put("call_function", "search_products_ordered");
            params.put("products_from", fromDateText);
            params.put("products_to", toDateText);
            // This check runs before loadedPages is incremented, so an aborted request uses up no
            // page number.
            if (lastCriteria.equals("-1")) {
                view.showEmpty();
                view.showSnackbar(MainApp.getInstance().getString(R.string.choose_some_criteria_in_filter));
                return;
            }
            if (!AppUpdateHelper.getInstance().isModuleSupported(5011) && lastCriteria != null && !lastCriteria.isEmpty()) {
                params.put("statuses", lastCriteria);
            } else {
                params.put("statuses", lastCriteria);
            }
            if (groupByProduct) {
                // Grouping by product id is sent only in ordered mode.
                params.put("group_by_product_id", "1");
            }
        } else {
            params.put("call_function", "search_products");
        }

        // Requests 25 products per page.
        params.put("show", String.valueOf(25));

        if ((searchText != null) && (searchText.length() > 0)) {
            params.put("val", searchText);
            // The search text is matched against product id, SKU and name.
            params.put("params", "pr_id|pr_sku|pr_name");
        }

        if (MainApp.getInstance().getCurrentConnection().showProductThumb != 1) {
            params.put("without_thumbnails", "1");
        }

        // The connection was already dereferenced above, so onStop gets past its null check and
        // leaves selectedFilter non-null for the lines below.
        if (selectedFilter == null) {
            onStop();
        }

        params.put("sort_by", selectedFilter.getKey());

        if (selectedFilter.isAscending()) {
            params.put("order_by", "asc");
        } else {
            params.put("order_by", "desc");
        }

        // Pre-incremented, so the first request asks for page 1. Example: after two successful
        // loads the next request is page 3.
        loadedPages++;
        params.put("page", String.valueOf(loadedPages));

        task = new AsyncTask<QueryParams, Void, ServerSelection>() {
            @Override
            protected void onPreExecute() {
                view2.onDataLoaded();
                // The full loading indicator appears only for the first page.
                if (loadedPages == 1) {
                    view2.showLoading();
                }
                view2.hideEmpty();

                // When a later page loads, a null entry is appended as a marker for the pending
                // page, and the adapter is told about the insert.
                if (products.size() > 0 && loadedPages > 1) {
                    products.add(null);
                    view2.updateCounts();
                }
            }

            @Override
            protected ServerSelection doInBackground(QueryParams... params) {
                ServerConnection connection = new ServerConnection();
                connection.setStore(MainApp.getInstance().getCurrentConnection());
                connection.replaceParams(params[0]);
                connection.setReportResult(true);
                return connection.execute();
            }

            @Override
            protected void onPostExecute(ServerSelection result) {
                onResult(result);
            }

            @Override
            protected void onCancelled() {
                // loading marks a deliberate cancel (isUpToDate). The flag is reset and the UI is left
                // alone. Any other cancellation shows no results.
                if (!loading) {
                    view2.hideLoading();
                    view2.showEmpty();
                } else {
                    loading = false;
                }
            }

            // A null result, an error result or a missing json body each drop the failed page.
            // Products are added only when the task was not cancelled, the fragment is attached
            // and its view is active.
            protected void onResult(ServerSelection result) {
                view2.hideLoading();
                if (result == null) {
                    dropFailedPage();
                    view2.showEmpty();
                } else {
                    // When hasError() is true, the result is treated as an error, and errorId is
                    // the key passed to ConnectionErrorHandler.
                    if (result.hasError()) {
                        view2.showToast(ConnectionErrorHandler.getInstance().getErrorMessage(result.errorId));
                        dropFailedPage();
                        view2.showEmpty();
                        return;
                    } else {
                        if (result.json == null) {
                            dropFailedPage();
                            view2.showEmpty();
                            return;
                        } else {
                            if (!isCancelled()) {
                                if ((((ProductListFragment) view2).getActivity()) != null) {
                                    if (view2.isViewActive()) {
                                        if (products.size() > 0 && loadedPages > 1) {
                                            // Removes the marker row added in onPreExecute before
                                            // the new page is appended.
                                            if (products.get(products.size() - 1) == null) {
                                                products.remove(products.size() - 1);
                                                view2.showList();
                                            }
                                        }
                                        view2.hideEmpty();
                                        // The count and title are set before the rows are
                                        // appended.
                                        applyProductsCount(result.json);
                                        addProducts(result.json);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        };
        task.execute(new QueryParams[]{params});
    }

    // Removes a trailing loading placeholder and steps the page counter back after a failed load.
    private void dropFailedPage() {
        // Only a trailing null marker is removed, and only when a later page was being loaded.
        if (products.size() > 0 && loadedPages > 1 && products.get(products.size() - 1) == null) {
            products.remove(products.size() - 1);
            view2.showList();
        }
        // Steps the counter back so the next load asks for the same page again. Example: if page 3
        // fails, loadedPages returns to 2 and the retry requests page 3.
        loadedPages--;
    }

    private void applyProductsCount(JSONObject json) {
        if (json == null) {
            return;
        }

        // A missing products_count is read as "0".
        itemCount = Func.parseCount(json.optString("products_count", "0"));
        ((ProductListFragment) view2).setCount(String.valueOf(itemCount));
        if (ordered) {
            ((ProductListFragment) view2).setTypeText(((ProductListFragment) view2).getContext().getResources().getString(R.string.ordered_products));
        } else {
            ((ProductListFragment) view2).setTypeText(((ProductListFragment) view2).getContext().getResources().getString(R.string.all_products));
        }
    }

    private void addProducts(JSONObject json) {
        // Each element is converted with Gson. An element that fails to parse is logged and
        // skipped, and the rest are still added. An empty page shows the empty state only when it
        // is the first page.
        if (json == null && loadedPages == 1) {
            view2.showEmpty();
            return;
        }

        JSONArray jsonProducts = json.optJSONArray("products");
        if ((jsonProducts != null) && (jsonProducts.length() > 0)) {
            Gson gson = new Gson();
            for (int i = 0; i < jsonProducts.length(); i++) {
                try {
                    JSONObject jsonProduct = jsonProducts.getJSONObject(i);
                    ProductModel product = gson.fromJson(jsonProduct.toString(), ProductModel.class);
                    if (groupByProduct) {
                        product.setOrder_id(null);
                    }
                    products.add(product);
                } catch (JSONException | JsonSyntaxException | NumberFormatException e) {
                    Logger.logException(e);
                }
            }
            view2.hideList();
            if (MainApp.getInstance().isTwoPane()) {
                view2.reload();
            }
        } else {
            if (loadedPages == 1) {
                view2.showEmpty();
            }
        }
    }

    public List<ProductModel> getProducts() {

        if (products == null) {
            products = new ArrayList<>();
        }

        return products;
    }

    @Override
    public void refresh() {
        ((ProductListFragment) view2).setCount("0");
        ((ProductListFragment) view2).setTypeText("");
        // The list is cleared in place so the adapter keeps the same reference.
        products.clear();
        view2.hideList();
    }

    void setGroupBy(boolean groupBy) {
        // The choice is kept in memory even without a connection, but it is saved and reloaded
        // only when a connection exists. If module 5004 is unsupported, the preference is still
        // saved, but only the update dialog is shown and no reload runs.
        groupByProduct = groupBy;
        if (MainApp.getInstance().getCurrentConnection() == null) {
            return;
        }
        PreferenceController prefs = new PreferenceController(MainApp.getInstance());
        prefs.putBoolean("group_by_products_" + MainApp.getInstance().getCurrentConnection().storeGroupId, groupByProduct);
        AppUpdateHelper appUpdateHelper = AppUpdateHelper.getInstance();
        if (!appUpdateHelper.isModuleSupported(5004)) {
            appUpdateHelper.showUpdateRequiredDialog(((ProductListFragment)view2).getActivity(), MainApp.getInstance(),
                    5004);
        } else {
            // The sort criterion is reloaded before the menu check marks are updated and a new
            // load starts.
            onStop();
            view.setImagesVisible(groupBy);
            load();
        }
    }

    public void setOrdered(boolean ordered) {
        this.ordered = ordered;

        // Checking the switch can fire its listener, which calls applyGroupBy and starts a load.
        view.setStatusVisible(this.ordered);
    }
}
