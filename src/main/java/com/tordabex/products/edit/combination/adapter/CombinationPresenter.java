/*
 * Holds a product's combinations list and talks to the store server through four AsyncTask
 * subclasses: paged loading, changing the default combination, saving edited quantities and
 * deleting one combination. Each task builds a ServerConnection for the current store in the
 * background, then updates the shared combinations list and the CombinationView on the main
 * thread. Quantity edits mark a combination selected and set hasChanges. Saving sends only the
 * selected combinations, and load asks the view for confirmation while hasChanges is true. A
 * successful save clears the list and the paging counters and refills them from the save reply.
 */
package com.tordabex.products.edit.combination.adapter;

import android.os.AsyncTask;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.base.list.DateFilterPresenter;
import com.tordabex.base.list.DateFilterView;
import com.tordabex.connection.QueryParams;
import com.tordabex.connection.ServerConnection;
import com.tordabex.connection.ServerSelection;
import com.tordabex.preferences.PreferenceController;
import com.tordabex.products.edit.combination.OnJsonResultListener;
import com.tordabex.products.edit.combination.model.Combination;
import com.tordabex.products.edit.combination.model.DeleteCombinationModel;
import com.tordabex.products.edit.presta.model.ProductObjectForCombinations;
import com.tordabex.util.ConnectionErrorHandler;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.tordabex.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CombinationPresenter extends DateFilterPresenter implements CombinationPresenterContract{
    /**
     * Sent as the "all" parameter with each delete request, alongside a single combination id.
     */
    private static String allFlag = "0";
    private ProductObjectForCombinations product;
    /**
     * Created lazily by getCombinations; the load and delete tasks receive this same list object
     * and add or remove items in it directly.
     */
    private List<Combination> combinations;
    /**
     * Set by quantity and combination edits and cleared when a load response is parsed; the
     * fragment reads it for the save item and clears it before a forced reload.
     */
    public boolean hasChanges = false;
    protected CombinationView combinationView;

    CombinationPresenter(DateFilterView view) {
        super(view);
        // Preferences are only created when a store connection exists.
        if (MainApp.getInstance().getCurrentConnection() != null) {
            this.preferences = new PreferenceController(MainApp.getInstance());
        }
        combinationView = (CombinationView) view;
    }

    @Override
    public void load() {
        // With unsaved edits the view is asked to confirm first; its positive button clears
        // hasChanges and calls load again.
        if(hasChanges){
            combinationView.showRefreshDialog();
        }else {
            super.load();
        }
    }

    @Override
    public void refresh() {
        // Resets paging so the next loadData asks for page 1 again, and empties the list in place
        // so every holder of the list sees it cleared.
        itemCount = 0;
        loadedPages = 0;
        combinations.clear();
    }

    /**
     * Loads data to the attached view.
     */
    @Override
    public void loadData() {
        if (isUpToDate()) return;

        // Without the product and both of its parts there is no product id to send, so nothing is
        // requested.
        if (product == null || product.getProduct() == null || product.getProductModel() == null) {
            return;
        }

        QueryParams params = new QueryParams();
        params.put("call_function", "get_product_combinations");
        params.put("product_id", product.getProductModel().getStrProduct_id());
        // Each page holds 25 combinations.
        params.put("show", String.valueOf(25));

        // The counter is raised before the request, so the first call sends page 1 and the next
        // one page 2; the task gets the same number to decide whether to add a loading footer.
        loadedPages++;

        params.put("page", String.valueOf(loadedPages));
        task = new LoadCombinationsTask(view2, this, combinations, loadedPages);
        task.execute(params);
    }

    @Override
    public void onJsonResult(JSONObject json) {
        // A missing response on the first page shows the empty state; on later pages it is ignored
        // and the rows already loaded stay.
        if (json == null && loadedPages == 1) {
            view2.showEmpty();
            return;
        }
        if (json == null) return;
        // A parsed response is taken as the server's current state, so earlier edits no longer
        // count as unsaved.
        hasChanges = false;
        combinationView.hideEmpty();
        // The total comes from "combinations_count" and defaults to 0; a non-numeric value makes
        // parseInt throw NumberFormatException.
        itemCount = Integer.parseInt(json.optString("combinations_count", "0"));
        combinationView.setCombinationsCount(json.optString("combinations_count", "0"));
        JSONArray array = json.optJSONArray("combinations");
        if(array == null){
            combinationView.showEmpty();
            return;
        }
        final int length = array.length();
        // An empty array shows the empty state only when loadedPages is 1; at any other page count
        // the list is left as it is.
        if (loadedPages == 1 && length == 0) {
            combinationView.showEmpty();
            return;
        }
        if (length > 0) {
            final Gson gson = new Gson();
            for (int i = 0; i < length; i++) {
                // Each item is parsed on its own, so an item that fails is logged and skipped
                // while the rest are still added.
                try {
                    final JSONObject object = array.getJSONObject(i);
                    String combinationJson = object.toString();
                    Logger.debug("Combination json -> "+combinationJson);
                    Combination combination = gson.fromJson(combinationJson, Combination.class);
                    combinations.add(combination);
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
            combinationView.getAdapter().notifyDataSetChanged();
        }
        // Any loaded item marks the product as having combinations, which the fragment checks in
        // onViewCreated.
        if(combinations.size() != 0){
            product.getProduct().setHasCombination("1");
        }
    }

    public List<Combination> getCombinations() {
        if(combinations == null){
            combinations = new ArrayList<>();
        }
        return combinations;
    }

    /**
     * The replacement's own modified flag decides whether saving includes it. The save button is
     * only enabled here when the app is in two-pane mode.
     */
    public void updateCombination(Combination combination, int position){
        combinations.set(position, combination);
        hasChanges = true;
        combinationView.notifyCombinationChanged(position);
        if(MainApp.getInstance().isTwoPane())
            combinationView.setSaveEnabled(hasChanges);
    }

    public ProductObjectForCombinations getProduct() {
        return product;
    }

    public CombinationView getView() {
        return combinationView;
    }

    public void setProduct(ProductObjectForCombinations product){
        this.product = product;
    }

    public void setDefaultCombination(int position){
        // Only the combination's id is sent; the list changes once the server confirms, through
        // markDefaultCombination.
        Combination combination = combinations.get(position);
        QueryParams params = new QueryParams();
        params.put("call_function", "change_default_combination");
        params.put("product_id", product.getProductModel().getStrProduct_id());
        params.put("combination_id", String.valueOf(combination.getCombinationId()));

        task = new ChangeDefaultTask(combination.getCombinationId(), view2, this, position);
        task.execute(params);
    }

    public void markDefaultCombination(long id){
        // Items whose id matches get 1 and all others get 0, so with id 7 only combination 7 stays
        // default; if no id matches, every item ends at 0. One full adapter refresh follows.
        for(Combination combination: combinations){
            if(combination.getCombinationId() == id){
                combination.setDefaultOn(1);
                continue;
            }
            combination.setDefaultOn(0);
        }
        combinationView.getAdapter().notifyDataSetChanged();
    }

    public void updateCombinationQuantity(String value, int position){
        // An emptied input field counts as quantity 0; any other non-numeric text makes parseInt
        // throw NumberFormatException.
        if (value.equals("")) {
            value = "0";
        }
        Combination combination = combinations.get(position);
        // Entering the current quantity again returns early, so the item is not marked selected
        // and the save item keeps its state.
        if(combination.getQuantity() == Integer.parseInt(value))
        {
            return;
        }
        combination.setQuantity(Integer.parseInt(value));
        // getModifiedCombinations uses this flag to pick the items to save.
        combination.setSelected(true);
        hasChanges = true;
        combinationView.setSaveEnabled(true);
    }

    public void saveCombinations(){
        // Without a current store connection nothing is sent.
        if (MainApp.getInstance().getCurrentConnection() == null) {
            return;
        }

        QueryParams params = new QueryParams();
        params.put("call_function", "save_product_combinations");
        params.put("product_id", product.getProductModel().getStrProduct_id());
        params.put("data", buildSaveJson().toString());

        task = new SaveCombinationsTask(view2, this);
        task.execute(params);
    }

    private List<Combination> getModifiedCombinations(){
         List<Combination> list = new ArrayList<>();
         for(Combination combination: combinations){
             if(combination.isSelected()){
                 list.add(combination);
             }
         }
        return list;
    }

    private JSONObject buildSaveJson(){
        try {
            // Only fields marked with Gson's @Expose are written for each combination.
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

            JSONArray jsonArray = new JSONArray();
            for(Combination combination: getModifiedCombinations()){
                JSONObject object = new JSONObject(gson.toJson(combination));
                jsonArray.put(object);
            }

            JSONObject json = new JSONObject();
            // The data parameter has the form {"combinations":[...]}, with one entry per selected
            // combination; if none is selected the array is empty.
            json.put("combinations", jsonArray);
            return json;
        } catch (JSONException e) {
            Logger.error(e);
        }
        // On a JSONException the error is logged and an empty object is sent as data.
        return new JSONObject();
    }

    public void deleteCombination(int position){
        if (MainApp.getInstance().getCurrentConnection() == null) {
            return;
        }

        // The row stays in the list until the server confirms; DeleteCombinationTask then removes
        // it by position.
        Combination combination = combinations.get(position);

        QueryParams params = new QueryParams();
        params.put("call_function", "delete_product_combinations");
        params.put("product_id", this.product.getProductModel().getStrProduct_id());
        params.put("all", this.allFlag);
        params.put("data", buildDeleteJson(combination.getCombinationId()));

        task = new DeleteCombinationTask(view2, this, combinations, position);
        task.execute(params);
    }

    private String buildDeleteJson(long id){
        Gson gson = new Gson();
        // Wraps the id in a one-element array inside DeleteCombinationModel and serializes it with
        // Gson.
        return gson.toJson(new DeleteCombinationModel(new long[]{id}));
    }

    /**
     * Runs one page request; combinations is the presenter's own list, and page decides whether a
     * null footer row is shown while the request runs.
     */
    private static class LoadCombinationsTask extends AsyncTask<QueryParams, Void, ServerSelection> {
        private final DateFilterView view;
        private final OnJsonResultListener adapter;
        private final List<Combination> combinations;
        private final int page;

        LoadCombinationsTask(DateFilterView view, OnJsonResultListener adapter,
                             List<Combination> combinations, int page) {
            this.view = view;
            this.adapter = adapter;
            this.combinations = combinations;
            this.page = page;
        }

        @Override
        protected void onPreExecute() {
            ((CombinationFragment)view).setCombinationsCount("0");
            view.onDataLoaded();
            view.showLoading();
            view.hideEmpty();
            // From page 2 on, a null item is appended as a loading footer and its insertion is
            // announced; with 25 rows it goes to index 25.
            if (combinations.size() > 0 && page > 1) {
               combinations.add(null);
               view.updateCounts();
            }
        }

        @Override
        protected ServerSelection doInBackground(QueryParams... params) {
            return executeRequest(params);
        }

        @Override
        protected void onPostExecute(ServerSelection selection) {
            handleResponse(selection);
        }

        protected ServerSelection executeRequest(QueryParams... params) {
            final ServerConnection connection = new ServerConnection();
            connection.setStore(MainApp.getInstance().getCurrentConnection());
            connection.replaceParams(params[0]);
            connection.setReportResult(true);
            return connection.execute();
        }

        protected void handleResponse(ServerSelection selection) {
            ((CombinationView)view).setSaveEnabled(false);
            view.hideLoading();

            // No selection and a selection without JSON both drop the footer and show the empty
            // state.
            if (selection == null) {
                removeLoadingFooter();
                view.showEmpty();
            } else if (selection.hasError()) {
                removeLoadingFooter();
                // A server-side failure reports the message for selection.errorId and shows the
                // empty state.
                view.showToast(ConnectionErrorHandler.getInstance().getErrorMessage(selection.errorId));
                view.showEmpty();
            } else if (selection.json == null) {
                removeLoadingFooter();
                view.showEmpty();
            } else if (!isCancelled() && ((CombinationView)view).getHostActivity() != null) {
                if (view.isViewActive()) {
                    // The footer is removed before parsing so new items append after the real
                    // rows; showList then notifies the removal at the new size, for example 25.
                    if (combinations.size() > 0 && page > 1 && combinations.get(combinations.size() - 1) == null) {
                        combinations.remove(combinations.size() - 1);
                        view.showList();
                    }
                    view.hideEmpty();
                    adapter.onJsonResult(selection.json);
                }
            }
        }

        private void removeLoadingFooter() {
            // Uses the same footer check as the success path, but refreshes the whole adapter
            // instead of one row.
            if (combinations.size() > 0 && page > 1 && combinations.get(combinations.size() - 1) == null) {
                combinations.remove(combinations.size() - 1);
                ((CombinationView)view).getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Posts the default change; the combination id is kept to mark the new default, and the
     * position is kept to redraw that row if the change fails.
     */
    private static class ChangeDefaultTask extends AsyncTask<QueryParams, Void, ServerSelection> {
        private final CombinationView view;
        private CombinationPresenter presenter;
        private long combinationId;
        private int position;
        ChangeDefaultTask(long combinationId, DateFilterView view, CombinationPresenter presenter, int position) {
            this.combinationId = combinationId;
            this.view = (CombinationView) view;
            this.presenter = presenter;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected ServerSelection doInBackground(QueryParams... params) {
            return executeRequest(params);
        }

        @Override
        protected void onPostExecute(ServerSelection selection) {
            handleResponse(selection);
        }

        protected ServerSelection executeRequest(QueryParams... params) {
            final ServerConnection connection = new ServerConnection();
            connection.setStore(MainApp.getInstance().getCurrentConnection());
            connection.replaceParams(params[0]);
            // Like the save and delete tasks, this write request uses POST with retries disabled.
            connection.disableRetry();
            connection.setRequestMethod("POST");
            return connection.execute();
        }

        protected void handleResponse(ServerSelection selection) {
            // A reply without JSON rebinds the row and shows a generic error message.
            if (selection.json == null) {
                view.notifyCombinationChanged(position);
                view.showSnackbar(view.getHostActivity().getResources().getString(R.string.err_operation_error));
            } else if (selection.json.optBoolean("success")) {
               presenter.markDefaultCombination(combinationId);
            } else if (selection.json.optBoolean("false")) {
               view.notifyCombinationChanged(position);
            } else {
                // The error is shown only when the "error" text is non-empty; without an "error"
                // key nothing changes on screen.
                if (selection.json.has("error")) {
                    final String error = selection.json.optString("error");
                    if (!error.isEmpty()) {
                        view.notifyCombinationChanged(position);
                        view.showSnackbar(error);
                    }
                }
            }
        }

    }

    /**
     * Sends the selected combinations and, on success, rebuilds the list from the server's reply.
     */
    private static class SaveCombinationsTask extends AsyncTask<QueryParams, Void, ServerSelection> {
        private final CombinationView view;
        private CombinationPresenter presenter;
        SaveCombinationsTask(DateFilterView view, CombinationPresenter presenter) {
            this.view = (CombinationView) view;
            this.presenter = presenter;
        }

        @Override
        protected void onPreExecute() {
            // Save is disabled while the request runs, so the menu item cannot send it again;
            // handleResponse switches the summary and empty-state views back.
            view.setSaveEnabled(false);
            view.showSummary();
            view.hideEmptyState();
        }

        @Override
        protected ServerSelection doInBackground(QueryParams... params) {
            return executeRequest(params);
        }

        @Override
        protected void onPostExecute(ServerSelection selection) {
            handleResponse(selection);
        }

        protected ServerSelection executeRequest(QueryParams... params) {
            final ServerConnection connection = new ServerConnection();
            connection.setStore(MainApp.getInstance().getCurrentConnection());
            connection.replaceParams(params[0]);
            connection.disableRetry();
            connection.setRequestMethod("POST");
            return connection.execute();
        }

        protected void handleResponse(ServerSelection selection) {
            view.hideSummary();
            view.showEmptyState();
            if (selection.json == null) {
                view.showSnackbar(view.getHostActivity().getResources().getString(R.string.err_operation_error));
                // Save is enabled again so the user can retry.
                view.setSaveEnabled(true);
            } else if (selection.json.optBoolean("success")) {
                view.showSnackbar(MainApp.getInstance().getResources().getString(R.string.msg_operation_completed));
                // refresh empties the list and resets paging, then onJsonResult parses the reply's
                // "combinations" and "combinations_count" into it, which also clears hasChanges.
                presenter.refresh();
                presenter.onJsonResult(selection.json);
            } else {
                // Save is enabled again only when the reply carries an "error" key; a failed reply
                // without one leaves it disabled.
                if (selection.json.has("error")) {
                    view.setSaveEnabled(true);
                    final String error = selection.json.optString("error");
                    if (!error.isEmpty()) {
                        view.showSnackbar(error);
                    }
                }
            }
        }

    }

    /**
     * Deletes one combination and, on success, removes it locally and updates the count and the
     * default mark.
     */
    private static class DeleteCombinationTask extends AsyncTask<QueryParams, Void, ServerSelection> {
        private final CombinationView view;
        private List<Combination> combinations;
        private int position;
        private CombinationPresenter presenter;
        DeleteCombinationTask(DateFilterView view, CombinationPresenter presenter,
                             List<Combination> combinations, int position) {
            this.view = (CombinationView) view;
            this.combinations = combinations;
            this.position = position;
            this.presenter = presenter;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected ServerSelection doInBackground(QueryParams... params) {
            return executeRequest(params);
        }

        @Override
        protected void onPostExecute(ServerSelection selection) {
            handleResponse(selection);
        }

        protected ServerSelection executeRequest(QueryParams... params) {
            final ServerConnection connection = new ServerConnection();
            connection.setStore(MainApp.getInstance().getCurrentConnection());
            connection.replaceParams(params[0]);
            connection.disableRetry();
            connection.setRequestMethod("POST");
            return connection.execute();
        }

        protected void handleResponse(ServerSelection selection) {
            if (selection.json == null) {
                view.notifyCombinationChanged(position);
                view.showSnackbar(view.getHostActivity().getResources().getString(R.string.err_operation_error));
            } else if (selection.json.optBoolean("success")) {
                view.showSnackbar(MainApp.getInstance().getResources().getString(R.string.msg_operation_completed));
                // The adapter is told about the removal just before the item leaves the list at
                // the same position.
                view.notifyCombinationRemoved(position);
                combinations.remove(position);
                try {
                    // The count and the new default come from the reply. A missing key throws
                    // JSONException, which is logged; since the count is read first, a missing
                    // "combinations_count" keeps the old itemCount and skips the default update.
                    presenter.itemCount = selection.json.getInt("combinations_count");
                    // An empty default_combination_id leaves the default marks unchanged.
                    if(!selection.json.getString("default_combination_id").
                            equals("")){
                        presenter.markDefaultCombination(selection.json.getLong(
                                "default_combination_id"));
                    }
                } catch (JSONException e) {
                    Logger.error(e);
                }
                // When the server reports none left, the empty state shows and the product is
                // flagged as having no combinations, so the fragment opens the generator the next
                // time its view is created.
                if(presenter.itemCount  == 0){
                    view.showEmpty();
                    presenter.product.getProduct().setHasCombination("0");
                }
                view.setCombinationsCount(String.valueOf(presenter.itemCount));
            } else if (selection.json.optBoolean("false")) {
               view.notifyCombinationChanged(position);
            } else {
                if (selection.json.has("error")) {
                    final String error = selection.json.optString("error");
                    // The row is rebound whenever an "error" key is present, even with empty text;
                    // only non-empty text is shown.
                    view.notifyCombinationChanged(position);
                    if (!error.isEmpty()) {
                        view.showSnackbar(error);
                    }
                }
            }
        }
    }
}
