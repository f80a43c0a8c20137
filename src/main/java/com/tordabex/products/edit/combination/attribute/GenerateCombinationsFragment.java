/*
 * Screen for choosing attribute values before generating product combinations: it lists groups and
 * values through AttributeAdapter and sends row clicks back into that adapter. onCreate builds a
 * CombinationPresenter bound to this view. onViewCreated then gives it the product and the
 * combination model, which restoreCombinationModel must already have set, and only then builds the
 * adapter. The presenter calls back through the CombinationView methods to refresh rows, enable
 * the generate menu item, or ask whether to drop a selection. Generating starts in
 * onGenerateClicked, which may first show a warning dialog.
 */
package com.tordabex.products.edit.combination.attribute;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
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
import com.tordabex.base.list.ListFragment;
import com.tordabex.products.edit.combination.OnItemClickListener;
import com.tordabex.products.edit.combination.model.CombinationPresenterParcelableObject;
import com.tordabex.products.edit.combination.model.CombinationNode;
import com.tordabex.util.VersionUtils;

import java.util.List;

public class GenerateCombinationsFragment extends ListFragment implements CombinationView {
    private AttributeAdapter adapter;
    /**
     * Set only by restoreCombinationModel. It is dereferenced in onViewCreated and
     * onGenerateClicked, so it must be set before the view is created.
     */
    private com.tordabex.products.edit.combination.adapter.CombinationPresenter combinationModel;

    /**
     * Assigned in onCreateOptionsMenu. setGenerateEnabled uses it, so the presenter must not call
     * that before the menu exists.
     */
    private MenuItem generateMenuItem;

    // click listener for groups and attribute values
    OnItemClickListener clickListener = (view, position) -> {

        switch (view.getId()) {
            case R.id.attributeGroupItem:
                adapter.toggleGroup(position);
                break;
            case R.id.attributeValueViewItem:
                adapter.selectValue(position);
                break;
        }
    };

    @Override
    @Nullable
    public Activity getHostActivity() {
        return super.getActivity();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is made here, before any view exists, so onViewCreated can configure it.
        presenter = new CombinationPresenter(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_generate_combinations, container, false);
        super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    public void onViewCreated(View rootView, @Nullable Bundle savedInstanceState) {
        // The date filter row from the list base is not used on this screen.
        dateView.setVisibility(View.GONE);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(layoutManager);

        ((CombinationPresenter) presenter).setProduct(combinationModel.getProduct().getProduct());
        ((CombinationPresenter) presenter).selectFilter(combinationModel);

        // The presenter is configured before this, because the AttributeAdapter constructor copies
        // its getCombinations result at the moment it is built.
        adapter = new AttributeAdapter(presenter, clickListener);
        recyclerView.setAdapter(adapter);
        presenter.restoreDateFilter();
        super.onViewCreated(rootView, savedInstanceState);

        // Despite its name, this is true when the app is not in two-pane mode.
        boolean dualPane = !MainApp.getInstance().isTwoPane();

        // One-pane app: the activity's action bar gets the title and the drawer indicator is
        // turned off. Two-pane app: the fragment's own title text shows it.
        if (dualPane) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            CharSequence title = getActivity().getApplicationContext().getResources().getString(R.string.title_generate_new_combinations);
            actionBar.setTitle(title);
            ((OnePaneActivity) getActivity()).drawerToggle2.setDrawerIndicatorEnabled(false);
        } else {
            TextView titleTextView = (TextView) this.rootView.findViewById(R.id.title_list_fragment_sw600);
            titleTextView.setText(R.string.title_generate_new_combinations);
            titleTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Runs only when the fragment becomes visible. Without a current connection nothing is
        // reloaded.
        if (!hidden) {
            if (MainApp.getInstance().getCurrentConnection() == null) {
                return;
            }

            // reloadIfChanged runs only when onStoreChanged returns false.
            if (!presenter.onStoreChanged()) {
                presenter.reloadIfChanged();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The toolbar's own menu is used in place of the menu passed in. It is cleared first, so
        // repeated calls do not stack duplicate items.
        Menu menu_ = toolbar.getMenu();
        menu_.clear();
        inflater.inflate(R.menu.top_menu, menu_);

        MenuItem searchItem = menu_.findItem(R.id.action_search);
        if (searchItem != null) {
            searchItem.setVisible(false);
        }
        MenuItem filterItem = menu_.findItem(R.id.action_filter);
        if (searchItem != null) {
            filterItem.setVisible(false);
        }
        MenuItem sortingItem = menu_.findItem(R.id.action_sorting);
        if (searchItem != null) {
            sortingItem.setVisible(false);
        }
        MenuItem refreshItem = menu_.findItem(R.id.action_refresh);
        if (refreshItem != null) {
            refreshItem.setVisible(false);
        }
        MenuItem saveItem = menu_.findItem(R.id.action_save);
        if (saveItem != null) {
            saveItem.setVisible(false);
        }
        // Generate is the only action this screen adds. Tapping it runs onGenerateClicked and
        // consumes the click.
        generateMenuItem = menu_.findItem(R.id.generateCombinations);

        if (saveItem != null) {
            generateMenuItem.setVisible(true);
            generateMenuItem.setOnMenuItemClickListener(item -> {
                onGenerateClicked();
                return true;
            });
        }

        super.onCreateOptionsMenu(menu_, inflater);
    }

    @Override
    public void hideAverageStats() {
        // In one-pane mode this leaves the screen through the back action. In two-pane mode it
        // does nothing.
        if (!MainApp.getInstance().isTwoPane()) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onDataLoaded() {
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void hideList() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void updateCounts() {
        // Notifies an insert at the current last index, so with 5 combinations row 4 is animated
        // in.
        adapter.notifyItemInserted(((CombinationPresenter) presenter).getCombinations().size() - 1);
    }

    @Override
    public void showList() {
        // Notifies a removal at the index equal to the current size minus one.
        adapter.notifyItemRemoved(((CombinationPresenter) presenter).getCombinations().size() - 1);
    }

    @Override
    public void reload() {

    }

    @Override
    public void showCombinations(List<CombinationNode> items) {
        // Hands the adapter a whole new row list, which redraws everything.
        adapter.setItems(items);
    }

    @Override
    public void setGenerateEnabled(boolean enabled) {
        generateMenuItem.setEnabled(enabled);
    }

    public void restoreCombinationModel(Object data) {
        // data must be a CombinationPresenterParcelableObject, or the cast throws
        // ClassCastException.
        combinationModel = ((CombinationPresenterParcelableObject) data).getNodeType();
    }

    /**
     * Refresh clears the presenter's hasSelection flag, disables generate and reloads, which drops
     * the current picks. Cancel sets hasSelection back to true and keeps them.
     */
    @Override
    public void confirmDiscard() {
        new AlertDialog.Builder(context)
                .setTitle(R.string.refresh_without_generate)
                .setMessage(R.string.msg_refresh_without_generate_new_combinations)
                .setPositiveButton(R.string.btn_refresh, (dialog, which) -> {
                    ((CombinationPresenter) presenter).hasSelection = false;

                    setGenerateEnabled(false);
                    presenter.load();
                })
                .setNegativeButton(R.string.negative_button, (dialog, which) -> {
                    ((CombinationPresenter) presenter).hasSelection = true;

                    dialog.dismiss();
                })
                .setOnCancelListener(DialogInterface::cancel)
                .create()
                .show();
    }

    /**
     * The warning is shown only when compareVersions reports the cart version below 1.7 and above
     * 1.6, and the product already has combinations. Otherwise the code goes straight to
     * formatDateRange, the same call the warning's confirm button makes.
     */
    private void onGenerateClicked() {
        // versions between 1.6 and 1.7 replace existing combinations, so warn first
        if (VersionUtils.compareVersions(MainApp.getInstance().getCurrentConnection().getCartVersion(), "1.7") == -1
                && VersionUtils.compareVersions(MainApp.getInstance().getCurrentConnection().getCartVersion(), "1.6") == 1
                && combinationModel.getProduct().getProduct().isHasCombination()) {
            showRegenerateWarning();
        } else {
            ((CombinationPresenter) presenter).formatDateRange();
        }
    }

    /**
     * Only the confirm button goes on to generate. Cancel and back just close the dialog.
     */
    private void showRegenerateWarning() {
        new AlertDialog.Builder(context)
                .setTitle(R.string.warning_title_regenerate_combinations)
                .setMessage(R.string.warning_msg_regenerate_combinations)
                .setPositiveButton(R.string.warning_btn_regenerate_combinations, (dialog, which) -> {
                    ((CombinationPresenter) presenter).formatDateRange();
                })
                .setNegativeButton(R.string.negative_button, (dialog, which) -> {
                    dialog.dismiss();
                })
                .setOnCancelListener(DialogInterface::cancel)
                .create()
                .show();
    }
}
