/*
 * Runs the screen that lists a product's attribute groups and picks values to generate
 * combinations from. loadData requests get_attributes for the product. onJsonResult parses the
 * groups with Gson into attributeGroups, appends a GroupNode per new group to the combinations
 * list shown by the view, and then recounts picks with restoreSelections. The list UI calls
 * toggleGroup and toggleValue. toggleValue keeps each group's picked ids and a running total, and
 * that total enables or disables the generate action. formatDateRange sends the picked ids to
 * generate_product_combinations, and on success the adapter-side presenter given to selectFilter
 * is refreshed with the reply. setProduct must come before loading, and selectFilter before
 * generating.
 */
package com.tordabex.products.edit.combination.attribute;

import android.os.AsyncTask;
import android.util.Log;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.base.BaseView;
import com.tordabex.base.list.DateFilterPresenter;
import com.tordabex.base.list.DateFilterView;
import com.tordabex.connection.QueryParams;
import com.tordabex.connection.ServerConnection;
import com.tordabex.connection.ServerSelection;
import com.tordabex.preferences.PreferenceController;
import com.tordabex.products.edit.combination.OnJsonResultListener;
import com.tordabex.products.edit.combination.model.AttributeGroup;
import com.tordabex.products.edit.combination.model.AttributeValue;
import com.tordabex.products.edit.combination.model.CombinationNode;
import com.tordabex.products.edit.combination.model.GroupNode;
import com.tordabex.products.edit.combination.model.ItemNode;
import com.tordabex.products.edit.combination.model.ListItemType;
import com.tordabex.products.edit.presta.model.ProductPresta;
import com.tordabex.util.ConnectionErrorHandler;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CombinationPresenter extends DateFilterPresenter implements CombinationListController {
    private CombinationView view;
    /**
     * Holds every group parsed across pages. It is the list LoadAttributesTask receives, which
     * appends a null placeholder to it while a later page loads.
     */
    private List<AttributeGroup> attributeGroups = new ArrayList<>();
    private ProductPresta product;
    private com.tordabex.products.edit.combination.adapter.CombinationPresenter fragment;
    /**
     * Created lazily by getCombinations. refresh and onJsonResult use it directly, so
     * getCombinations must have run first.
     */
    private List<CombinationNode> combinations;
    /**
     * Public so GenerateCombinationsTask can set it. While it is true, load asks the view to
     * confirm discarding instead of reloading.
     */
    public boolean hasSelection = false;
    /**
     * Total of picked values across all groups. It is kept in step with each group's selected
     * count, is reset by refresh() and is recounted by restoreSelections().
     */
    private int selectedCount = 0;


    public CombinationPresenter(BaseView view) {
        super(view);
        // Preferences are created only when a store connection exists.
        if (MainApp.getInstance().getCurrentConnection() != null) {
            preferences = new PreferenceController(MainApp.getInstance());
        }
        this.view = (CombinationView) view;
    }


    /**
     * The presenter stored here receives refresh and the JSON reply after a successful generation.
     */
    public void selectFilter(com.tordabex.products.edit.combination.adapter.CombinationPresenter fragment) {
        this.fragment = fragment;
    }


    @Override
    public void load() {
        // Unsaved picks would be lost by a reload, so the view asks first.
        if (hasSelection) {
            view.confirmDiscard();
        } else
            super.load();
    }

    @Override
    public void loadData() {
        if (isUpToDate() || product == null) {
            return;
        }

        QueryParams params = new QueryParams();
        params.put("call_function", "get_attributes");
        params.put("product_id", String.valueOf(product.getId()));
        // The page size is 25 groups. loadedPages goes to the task so it knows whether a next-page
        // placeholder is needed.
        params.put("show", String.valueOf(25));

        task = new LoadAttributesTask(view, this, attributeGroups, loadedPages);
        task.execute(params);
    }

    /**
     * Clears the node list, the parsed groups and the total, but leaves hasSelection and the
     * generate button as they were until restoreSelections or a toggle recalculates them.
     */
    @Override
    public void refresh() {
        combinations.clear();
        attributeGroups.clear();
        selectedCount = 0;
    }



    /*---Methods for processing server response---*/

    @Override
    public void onJsonResult(JSONObject jsonObject) {
        JSONArray attributeGroupArray = jsonObject.optJSONArray("attribute_groups");
        // A reply without the attribute_groups key is treated as no data.
        if (attributeGroupArray == null) {
            view2.showEmpty();
            return;
        }

        int groupCount = attributeGroupArray.length();

        // An empty first page shows the empty state. An empty later page keeps the current list
        // but still falls through to restoreSelections.
        if (loadedPages == 1 && groupCount == 0) {
            view2.showEmpty();
            return;
        } else {

            if (groupCount > 0) {
                AttributeGroup attributeGroup;
                Gson gson = new Gson();
                // Each group is read on its own, so an entry that throws JSONException is logged
                // and skipped while the rest are still added.
                for (int i = 0; i < groupCount; i++) {
                    try {
                        JSONObject jsonObj = attributeGroupArray.getJSONObject(i);
                        String jsonString = jsonObj.toString();
                        Log.d("jsonString -> ", jsonString);

                        attributeGroup = gson.fromJson(jsonString, AttributeGroup.class);
                        attributeGroups.add(attributeGroup);

                    } catch (JSONException e) {
                        timber.log.Timber.e(e);
                    }
                }

                // Appends nodes for the groups in attributeGroups not yet in combinations.
                buildCombinationItems();
                view2.hideList();
            }
        }

        // Runs even when no new groups arrived, so counts are always rebuilt from the values' used
        // flags; values the server already flags as used start out picked.
        restoreSelections();
    }

    /**
     * Sends the generate request, and does nothing when the data is up to date or no product is
     * set.
     */
    public void formatDateRange() {
        if (isUpToDate()) {
            return;
        }

        if (product == null) {
            return;
        }

        QueryParams params = new QueryParams();
        params.put("call_function", "generate_product_combinations");
        params.put("product_id", String.valueOf(product.getId()));
        // The data parameter carries the {"selected_attributes": [...]} object built by
        // toSelectedJson.
        params.put("data", toSelectedJson(combinations).toString());

        task = new GenerateCombinationsTask(view, this, fragment);
        task.execute(params);
    }



	/* --- === CombinationListController === ---*/

    @Override
    public List<CombinationNode> getCombinations() {
        if (combinations == null) {
            combinations = new ArrayList<>();
        }
        return combinations;
    }

    /**
     * Only flips the group row's selected flag; counts are not affected. The position must hold a
     * GroupNode, or the cast throws.
     */
    @Override
    public void toggleGroup(int position) {
        GroupNode combinationNode = (GroupNode) combinations.get(position);
        if (combinationNode.isSelected()) {
            combinationNode.setSelected(false);
        } else {
            combinationNode.setSelected(true);
        }
    }

    @Override
    public void toggleValue(int position) {
        // Flips the value's used flag, then finds the group row with the same group id and moves
        // its count, its id set and the total by one in the same direction. For example, a group
        // with 2 picks gets index 3 and the total rises by 1.
        ItemNode combinationNode = (ItemNode) combinations.get(position);
        if (combinationNode.getAttributeValue().isUsedByCombination()) {
            combinationNode.getAttributeValue().setUsedByCombination(false);
        } else
            combinationNode.getAttributeValue().setUsedByCombination(true);

        for (CombinationNode item : combinations) {
            if (item.getType() == ListItemType.GROUP) {
                GroupNode groupNode = (GroupNode) item;
                if (groupNode.getAttributeGroup().getAttributeGroupId() == combinationNode.getAttributeValue().getAttributeGroupId()) {
                    int selection = groupNode.getIndex();
                    // The id is boxed as Integer so that remove(id) calls List.remove(Object) and
                    // drops the id by value; with an int it would remove by index.
                    Integer id = combinationNode.getAttributeValue().getAttributeId();
                    if (combinationNode.getAttributeValue().isUsedByCombination()) {
                        selectedCount++;
                        selection++;
                        groupNode.setIndex(selection);
                        groupNode.getSelectedIndexes().add(id);
                    } else {
                        selectedCount--;
                        selection--;
                        groupNode.setIndex(selection);
                        groupNode.getSelectedIndexes().remove(id);
                    }
                }
            }
        }

        updateSelectionState();
    }

    @Override
    public CombinationNode getCombination(int position) {
        return combinations.get(position);
    }

    /**
     * Recounts from zero. Each value flagged as used raises its group's count and the total by
     * one.
     */
    private void restoreSelections() {
        selectedCount = 0;
        for (CombinationNode item : combinations) {
            if (item.getType() == ListItemType.GROUP) {
                GroupNode groupNode = (GroupNode) item;
                // Clearing first keeps repeated calls from adding the same ids twice.
                groupNode.getSelectedIndexes().clear();
                groupNode.setIndex(0);
                for (AttributeValue value : groupNode.getAttributeGroup().getAttributes()) {
                    int selection = groupNode.getIndex();
                    Integer id = value.getAttributeId();
                    if (value.isUsedByCombination()) {
                        groupNode.getSelectedIndexes().add(id);
                        selection++;
                        groupNode.setIndex(selection);
                        selectedCount++;
                    }
                }
            }
        }

        updateSelectionState();
    }

    public void setProduct(ProductPresta mProduct) {
        product = mProduct;
    }



    private JSONObject toSelectedJson(List<CombinationNode> combinations) {
        JSONObject json = new JSONObject();

        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                .create();
        List<AttributeGroup> selectedAttributes = new ArrayList<>();
        for (CombinationNode item : combinations) {
            if (item instanceof GroupNode) {
                GroupNode groupNode = (GroupNode) item;
                if (groupNode.getIndex() != 0) {
                    AttributeGroup selectedGroup = new AttributeGroup(groupNode.getAttributeGroup().getAttributeGroupId());
                    for (Integer id : groupNode.getSelectedIndexes()) {
                        selectedGroup.getAttributes().add(new AttributeValue(id));
                    }

                    selectedAttributes.add(selectedGroup);
                }
            }
        }


        try {
            json.put("selected_attributes", new JSONArray(gson.toJson(selectedAttributes)));
        } catch (JSONException e) {
            timber.log.Timber.e(e);
        }

        return json;
    }

    private void buildCombinationItems() {
        // combinations also holds the value rows of expanded groups, so only group rows are counted
        int built = 0;
        for (CombinationNode node : combinations) {
            if (node.getType() == ListItemType.GROUP)
                built++;
        }
        // Starts after the group rows already built, so only newly parsed groups are added; with
        // 25 built and 40 parsed, groups 25 to 39 are appended.
        for (int i = built; i < attributeGroups.size(); i++) {
            AttributeGroup attributeGroup = attributeGroups.get(i);
            GroupNode groupNode = new GroupNode(false, attributeGroup);
            combinations.add(groupNode);

            for (AttributeValue item : attributeGroup.getAttributes()) {
                ItemNode itemNode = new ItemNode(false, item);
                // Value nodes go into their group's item list, not straight into combinations.
                groupNode.getItems().add(itemNode);
            }
        }

        view.showCombinations(combinations);
    }

    /**
     * Derives hasSelection and the generate button from the running total alone.
     */
    private void updateSelectionState() {
        if (selectedCount > 0) {
            hasSelection = true;
            view.setGenerateEnabled(true);
        } else {
            hasSelection = false;
            view.setGenerateEnabled(false);
        }
    }


    // *************************** < -- LoadAttributesTask -- > *************

    private static class LoadAttributesTask extends AsyncTask<QueryParams, Void, ServerSelection> {

        private DateFilterView view;
        private OnJsonResultListener presenter;
        private List<AttributeGroup> groups;
        private int page;

        /**
         * groups is the presenter's own attributeGroups list, so the null placeholder added before
         * the request is seen by the list while the request runs.
         */
        public LoadAttributesTask(DateFilterView view, OnJsonResultListener presenter, List<AttributeGroup> groups, int page) {
            this.view = view;
            this.presenter = presenter;
            this.groups = groups;
            this.page = page;
        }


        @Override
        protected void onPreExecute() {
            // Marks data as loaded and shows the loading state before the request starts.
            view.onDataLoaded();
            view.showLoading();
            view.hideEmpty();

            // a null entry stands for the loading row of the next page
            if (groups.size() > 0 && page > 1) {
                groups.add(null);
                view.updateCounts();
            }
        }

        @Override
        protected ServerSelection doInBackground(QueryParams... params) {
            return doRequest(params);
        }


        /**
         * Only the first QueryParams is used, and it replaces the connection's parameters.
         */
        protected ServerSelection doRequest(QueryParams... params) {
            ServerConnection connection = new ServerConnection();
            connection.setStore(MainApp.getInstance().getCurrentConnection());
            connection.replaceParams(params[0]);
            connection.setReportResult(true);
            return connection.execute();
        }


        @Override
        protected void onPostExecute(ServerSelection result) {
            handleResponse(result);
        }

        protected void handleResponse(ServerSelection result) {
            view.hideLoading();

            // The placeholder is removed only if it is still the last element, just as it was
            // added in onPreExecute.
            if (groups.size() > 0 && page > 1) {
                if (groups.get(groups.size() - 1) == null) {
                    groups.remove(groups.size() - 1);
                    view.showList();
                }
            }

            // A missing result, a server error or a reply without JSON each end with the empty
            // state; an error also shows a toast with the message for its errorId.
            if (result == null) {
                view.showEmpty();
                return;
            }
            if (result.hasError()) {
                view.showToast(ConnectionErrorHandler.getInstance()
                        .getErrorMessage(result.errorId));
                view.showEmpty();
                return;
            }
            if (result.json == null) {
                view.showEmpty();
                return;
            }

            // assign server result
            if (!isCancelled() &&
                    ((GenerateCombinationsFragment) view).getActivity() != null &&
                    view.isViewActive()) {

                // Reached only when the task was not cancelled and the host fragment is still
                // attached and active, so parsing never updates a detached screen.
                view.hideEmpty();
                presenter.onJsonResult(result.json);

            }
        }
    }


    // *************************** < -- GenerateCombinationsTask -- > *************

    private static class GenerateCombinationsTask extends AsyncTask<QueryParams, Void, ServerSelection> {

        private CombinationView view;
        private CombinationPresenter presenter;
        private com.tordabex.products.edit.combination.adapter.CombinationPresenter fragment;


        /**
         * The view must implement CombinationView, or the cast throws.
         */
        GenerateCombinationsTask(DateFilterView view, CombinationPresenter presenter, com.tordabex.products.edit.combination.adapter.CombinationPresenter fragment) {
            this.view = (CombinationView) view;
            this.presenter = presenter;
            this.fragment = fragment;
        }

        @Override
        protected void onPreExecute() {
            // The generate action is disabled while the request runs, so it cannot be sent twice.
            view.showSummary();
            view.setGenerateEnabled(false);
            view.hideEmptyState();
        }

        @Override
        protected ServerSelection doInBackground(QueryParams... params) {
            return doRequest(params);
        }

        protected ServerSelection doRequest(QueryParams... params) {

            ServerConnection connection = new ServerConnection();
            connection.setStore(MainApp.getInstance().getCurrentConnection());
            connection.replaceParams(params[0]);
            // Retries are turned off for this request.
            connection.disableRetry();
            return connection.execute();
        }

        @Override
        protected void onPostExecute(ServerSelection result) {
            handleResponse(result);
        }

        protected void handleResponse(ServerSelection result) {
            // Progress is hidden and the empty-state view restored before the outcome is checked.
            view.hideSummary();
            view.showEmptyState();

            // assign server result
            if (result.json == null) {
                // A reply without JSON shows an error and re-enables generation, with hasSelection
                // set so the picks count as unsaved.
                view.showSnackbar(view.getHostActivity().getResources().getString(R.string.err_operation_error));
                presenter.hasSelection = true;
                view.setGenerateEnabled(true);
            } else {
                // On success the adapter-side presenter is cleared and fed the same reply. In
                // two-pane mode hasSelection is cleared before load, because otherwise load would
                // ask confirmDiscard instead of reloading.
                if (result.json.optBoolean("success")) {
                    fragment.refresh();
                    fragment.onJsonResult(result.json);
                    if (!MainApp.getInstance().isTwoPane()) {
                        view.showToast(MainApp.getInstance().getResources().getString(R.string.msg_operation_completed));
                        view.hideAverageStats();
                    } else {
                        presenter.hasSelection = false;
                        view.showSnackbar(MainApp.getInstance().getResources().getString(R.string.msg_operation_completed));
                        presenter.load();
                    }
                } else {
                    // A failed reply re-enables generation only when it has an error key, and a
                    // non-empty message is shown in a snackbar.
                    if (result.json.has("error")) {
                        presenter.hasSelection = true;
                        view.setGenerateEnabled(true);
                        String error = result.json.optString("error");
                        if (!error.isEmpty())
                            view.showSnackbar(error);
                    }
                }
            }

        }

    }


}
