/*
 * Shows one product's combinations in a list and wires it to a CombinationPresenter and a
 * CombinationAdapter. The product must be set before the view is created, either through
 * setProductObject or from the saved state read in onCreate, because onViewCreated hands it to the
 * presenter and reads it to decide between loading pages and opening the combination generator
 * straight away. Row taps go through combinationClickListener to the adapter or the presenter. The
 * presenter then calls back through the CombinationView methods to update rows, the count label
 * and the toolbar save item, whose enabled state follows the presenter's hasChanges flag.
 */
package com.tordabex.products.edit.combination.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.OnePaneActivity;
import com.tordabex.TwoPaneActivity;
import com.tordabex.base.list.ListFragment;
import com.tordabex.products.edit.combination.OnItemClickListener;
import com.tordabex.products.edit.combination.attribute.GenerateCombinationsFragment;
import com.tordabex.products.edit.combination.model.CombinationPresenterParcelableObject;
import com.tordabex.products.edit.presta.model.ProductObjectForCombinations;
import com.tordabex.widgets.DividerDecoration;
import com.daimajia.swipe.util.Attributes;
import com.cyrilor.util.KeyboardUtils;

public class CombinationFragment extends ListFragment implements CombinationView {
    private CombinationAdapter adapter;
    private FloatingActionButton addButton;
    private MenuItem saveMenuItem;
    private TextView combinationsCountView;
    private ProductObjectForCombinations product;

    /**
     * Routes taps by view id: the row container opens the combination through the adapter, while
     * the default and delete areas send the matching server request through the presenter; any
     * other id is ignored.
     */
    private OnItemClickListener combinationClickListener = (v, position) -> {
        switch (v.getId()) {
            case R.id.itemCombinationContainer:
                adapter.openCombination(position);
                break;
            case R.id.defaultCombinationLayout:
                ((CombinationPresenter)presenter).setDefaultCombination(position);
                break;
            case R.id.deleteCombinationLayout:
                ((CombinationPresenter)presenter).deleteCombination(position);
                break;
        }
    };

    @Override
    @Nullable
    public Activity getHostActivity() {
        // Returns null once the fragment is detached; the load task checks this before it hands a
        // response to the presenter.
        return super.getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState!= null) {
            // Restores the product written under the same key by onSaveInstanceState, so a
            // recreated fragment has it even if setProductObject is not called again.
            product = savedInstanceState.getParcelable("productObjectForCombinations");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_presta_product_combination, container, false);
        addButton = (FloatingActionButton) rootView.findViewById(R.id.floatingBtnCreateProductCombination);
        combinationsCountView = (TextView) rootView.findViewById(R.id.combinationsCount);
        // The presenter is created here, before super.onCreateView runs and before onViewCreated
        // gives it the product.
        presenter = new CombinationPresenter(this);
        super.onCreateView(inflater, container, savedInstanceState);
        KeyboardUtils.setupTouchListeners(rootView);
        return rootView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        dateView.setVisibility(View.GONE);
        addButton.setVisibility(View.VISIBLE);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setHasFixedSize(false);
        recyclerView.addItemDecoration(new DividerDecoration(activity, LinearLayoutManager.VERTICAL));
        recyclerView.setLayoutManager(layoutManager);
        ((CombinationPresenter)presenter).setProduct(product);
        adapter = new CombinationAdapter(presenter, activity, combinationClickListener);
        recyclerView.setAdapter(adapter);
        // Single mode lets only one swiped row stay open at a time.
        adapter.setMode(Attributes.Mode.Single);
        super.onViewCreated(view, savedInstanceState);
        // In one-pane mode, the toolbar becomes the action bar and the activity must be an
        // OnePaneActivity. In two-pane mode, the title is shown inside the layout instead.
        if (!MainApp.getInstance().isTwoPane()) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) activity).getSupportActionBar()
                    .setTitle(activity.getApplicationContext().getResources()
                            .getString(R.string.product_combinations));
            ((OnePaneActivity)activity).drawerToggle2.setDrawerIndicatorEnabled(false);
        } else {
            final TextView title = (TextView)rootView.findViewById(R.id.title_list_fragment_sw600);
            title.setText(R.string.product_combinations);
            title.setVisibility(View.VISIBLE);
        }
        addButton.setOnClickListener(v -> {
            showGenerateCombinations();
        });
        // A product flagged as having no combinations skips the request: the list shows empty, the
        // count reads 0 and the generator opens at once. This line needs product to be non-null.
        if(!product.getProduct().isHasCombination()){
            showEmpty();
            setCombinationsCount("0");
            showGenerateCombinations();
        }else {
            presenter.loadData();
        }
    }

    public void showGenerateCombinations(){
        // Two-pane mode opens the generator in a TwoPaneActivity details pane; otherwise it is
        // pushed onto the OnePaneActivity. Both wrap the same presenter.
        if(MainApp.getInstance().isTwoPane()){
            ((TwoPaneActivity)activity).openDetails(888,
                    new CombinationPresenterParcelableObject((CombinationPresenter)presenter));
        } else {
            GenerateCombinationsFragment addFragment = new GenerateCombinationsFragment();
            addFragment.restoreCombinationModel(new CombinationPresenterParcelableObject(
                    (CombinationPresenter)presenter));
            ((OnePaneActivity)activity).showFragment("GenerateNewProductCombinationsFragment",
                    addFragment);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if(!hidden) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            // When the fragment is shown again, reloadIfChanged runs only if onStoreChanged
            // returns false; with no current connection the method returns before the title is set
            // again.
            if (!presenter.onStoreChanged()) {
                presenter.reloadIfChanged();
            }
            if (MainApp.getInstance().getCurrentConnection() == null) return;
            if(!MainApp.getInstance().isTwoPane()) {
                ((AppCompatActivity) activity).getSupportActionBar().setTitle(activity
                        .getApplicationContext().getResources().
                        getString(R.string.product_combinations));
                ((OnePaneActivity) activity).drawerToggle2.setDrawerIndicatorEnabled(false);
            }
         }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Menu toolbarMenu = toolbar.getMenu();
        // The toolbar menu is cleared and refilled from the shared top menu on each call, so the
        // list-only actions are hidden again and saveMenuItem is captured afresh.
        toolbarMenu.clear();
        inflater.inflate(R.menu.top_menu, toolbarMenu);
        MenuItem item;
        item = toolbarMenu.findItem(R.id.action_search);
        if (item != null) item.setVisible(false);
        item = toolbarMenu.findItem(R.id.action_filter);
        if (item != null) item.setVisible(false);
        item = toolbarMenu.findItem(R.id.action_sorting);
        if (item != null) item.setVisible(false);
        item = toolbarMenu.findItem(R.id.action_refresh);
        if (item != null) item.setVisible(false);

        saveMenuItem = toolbarMenu.findItem(R.id.action_save);
        if (saveMenuItem != null) {
            saveMenuItem.setVisible(true);
            saveMenuItem.setOnMenuItemClickListener(v -> {
                ((CombinationPresenter)presenter).saveCombinations();
                return true;
            });
            // Reading hasChanges from the presenter keeps a rebuilt menu in step with unsaved
            // quantity edits.
            saveMenuItem.setEnabled(((CombinationPresenter)presenter).hasChanges);
        }

        super.onCreateOptionsMenu(toolbarMenu, inflater);
    }

    @Override
    public CombinationAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void notifyCombinationChanged(int position) {
        adapter.notifyItemChanged(position);
    }

    @Override
    public void updateCounts() {
        // Used for the loading footer: the load task appends a null item first, so the last index
        // is the footer's; with 25 loaded rows this notifies an insert at index 25.
        adapter.notifyItemInserted(((CombinationPresenter)presenter)
                .getCombinations().size() - 1);
    }

    @Override
    public void showList() {
        // the loading footer was the last row, so its index equals the new size
        adapter.notifyItemRemoved(((CombinationPresenter)presenter).
                getCombinations().size());
    }

    @Override
    public void setCombinationsCount(String count) {
        // The count string is passed into the combinations_count format resource.
        combinationsCountView.setText(context.getString(R.string.combinations_count, count));
    }

    @Override
    public void setSaveEnabled(boolean enabled) {
        // Writes to the item captured in onCreateOptionsMenu.
        saveMenuItem.setEnabled(enabled);
    }

    @Override
    public void notifyCombinationRemoved(int position) {
        adapter.notifyItemRemoved(position);
    }

    @Override
    public void onDataLoaded() {
        // Stops the pull-to-refresh spinner; the load task calls this before each page request.
        refreshLayout.setRefreshing(false);
    }

    public void setProductObject(Object object){
         this.product = (ProductObjectForCombinations)object;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("productObjectForCombinations", product);
    }

    @Override
    public void showRefreshDialog() {
        // The presenter's load shows this when unsaved edits exist: refresh drops the edits, while
        // the negative button or cancelling keeps them.
        new AlertDialog.Builder(context)
                .setTitle(R.string.refresh_without_save)
                .setMessage(R.string.msg_refresh_without_save_for_combinations)
                .setPositiveButton(R.string.btn_refresh, (dialog, which) -> {
                    ((CombinationPresenter)presenter).hasChanges = false;
                    // hasChanges was cleared just above, so this load passes the presenter's
                    // unsaved-changes check instead of opening this dialog again.
                    presenter.load();
                })
                .setNegativeButton(R.string.negative_button, (dialog, which)
                        -> dialog.dismiss())
                .setOnCancelListener(DialogInterface::cancel)
                .create()
                .show();
    }

    @Override
    public void reload() {    }
    @Override
    public void hideList() {  }
}
