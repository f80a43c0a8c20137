/*
 * Base for list screens: a subclass inflates rootView and creates a DateFilterPresenter, and this
 * class wires the shared views to that presenter, covering date label taps, scroll paging, pull to
 * refresh, search, a sort dialog and date dialogs. The order status filter dialog reports back
 * through onActivityResult, which normalises the chosen statuses, writes them to MainApp's current
 * connection and to StoreDao, asks the presenter to reload if needed and updates the filter icon.
 * Because filter state lives on the shared connection, every list screen reads the same values.
 */
package com.tordabex.base.list;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.AppUpdateHelper;
import com.tordabex.MainApp;
import com.tordabex.OnePaneActivity;
import com.tordabex.base.BaseFragment;
import com.tordabex.connection.OrderStatusDialog;
import com.tordabex.customers.list.CustomerListFragment;
import com.tordabex.dashboard.DashboardFragment;
import com.tordabex.dashboard.DateRangeDialogFragment;
import com.tordabex.database.StoreDao;
import com.tordabex.sorting.SortAdapter;
import com.tordabex.orders.list.AbandonedOrdersFragment;
import com.tordabex.products.list.ProductListFragment;
import com.tordabex.util.ConnectionErrorHandler;

import com.tordabex.util.Logger;
import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.lang.reflect.Field;

public abstract class ListFragment extends BaseFragment implements DateFilterView, AbstractListFragmentView {

    protected RecyclerView recyclerView;

    protected TextView dateView;

    /**
     * Not assigned here; subclasses must set it before getDateFilter, getItemCount or
     * getLoadThreshold is called.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Required in every list layout, since onViewCreated configures it without a null check.
     */
    protected SwipeRefreshLayout refreshLayout;

    protected ProgressBar progressSpinner;

    protected TextView connectionNameView;

    /**
     * Rebuilt on each onPermissionGranted call and closed by onFilterChanged.
     */
    protected AlertDialog sortDialog;

    protected AutoCompleteTextView searchText;

    protected SearchView searchView;

    /**
     * Assigned by subclasses; updateFilterIcon does nothing while it is null.
     */
    protected MenuItem filterItem;

    protected DateFilterPresenter presenter;

    /**
     * The status dialog sends its result back with this code, and onActivityResult ignores every
     * other code.
     */
    protected final int REQUEST_FILTER = 123;

    /**
     * Date filter choice dialog, created by the first updateSpinner call and reused after that.
     */
    protected Dialog statusDialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // As in the detail base, rootView must be inflated by the subclass first; ids missing from
        // a layout leave their fields null.
        recyclerView = (RecyclerView) rootView.findViewById(R.id.main_view);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        emptyView = (TextView) rootView.findViewById(R.id.empty);
        progressBar = (SmoothProgressBar) rootView.findViewById(R.id.progress_bar);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        dateView = (TextView) rootView.findViewById(R.id.spinner_date);
        connectionNameView = (TextView) rootView.findViewById(R.id.connection_name);
        progressSpinner = (ProgressBar) rootView.findViewById(R.id.loading_spinner);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        // The drawer toggle cast assumes a OnePaneActivity host whenever the app is not in two-pane mode.
        if (!MainApp.getInstance().isTwoPane()) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
            ((OnePaneActivity)getActivity()).drawerToggle2.setDrawerIndicatorEnabled(true);
            ((OnePaneActivity) getActivity()).drawerToggle2.syncState();
        }

        if (dateView != null) {
            dateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenter.reloadView();
                }
            });
        }

        if (recyclerView != null) {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // Each scroll hands the presenter its vertical delta (positive while moving
                    // down the list) so the presenter can decide whether to load more.
                    presenter.checkLoadMore(dy);
                }
            });
        }

        refreshLayout.setColorSchemeResources(R.color.color_primary);
        // The pull distance is given in pixels.
        refreshLayout.setDistanceToTriggerSync(250);
        refreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        presenter.refreshData();
                        // The refresh spinner is cleared after a fixed 1000 ms, whether or not the
                        // reload has finished.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                refreshLayout.setRefreshing(false);
                            }
                        }, 1000);

                    }
                }
        );

    }

    @Override
    public void onPermissionGranted(){
        // The presenter's item list is emptied before onStart runs, and the adapter is then built
        // over that same list object.
        if(presenter.getItems() != null) presenter.getItems().clear();
        presenter.onStart();
        SortAdapter adapter = new SortAdapter(getActivity(), R.layout.sorting_dialog_item,
                presenter.getItems(), this, getTag(), presenter);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View listLayout = View.inflate(getActivity(), R.layout.listview_dialog, null);

        ListView listView = (ListView) listLayout.findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        // Disabling the ListView turns off list-level item clicks; the adapter receives this
        // fragment, its tag and the presenter so it can act on choices.
        listView.setEnabled(false);
        builder.setView(listLayout);
        builder.setTitle(getActivity().getResources().getString(R.string.action_sort_by));
        builder.setCancelable(true);

        sortDialog = builder.create();
        sortDialog.show();
    }

    @Override
    public void onFilterChanged(){
        try{
            // sortDialog is null until the first sort dialog is built; the resulting exception is
            // only logged.
            sortDialog.dismiss();
        }catch (Exception e){
            Logger.logError(e);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The search item is read from the toolbar's own menu, so the toolbar must already carry a
        // menu containing action_search.
        MenuItem item = toolbar.getMenu().findItem(R.id.action_search);
        searchView = (SearchView) item.getActionView();
        ImageView searchButton = (ImageView) searchView.findViewById(android.support.design.R.id.search_button);
        searchButton.setImageResource(R.drawable.action_search);
        hideAverageStats();
        updateFilterIcon();
    }

    @Override
    public void refreshList() {
        // With no current connection, ConnectionErrorHandler gets a fixed code and no dialog is
        // opened.
        if (MainApp.getInstance().getCurrentConnection() == null) {
            new ConnectionErrorHandler(getActivity(), getActivity())
                    .handleErrorCode(1555561);
            return;
        }

        FragmentManager fm = getFragmentManager();
        // Looking the dialog up by tag means repeated taps show the existing one instead of adding
        // another copy.
        Fragment statusFragment = fm.findFragmentByTag("OrdersStatusesDialog");
        FragmentTransaction ft = fm.beginTransaction();

        if (statusFragment == null) {
            OrderStatusDialog orderStatusDialog = new OrderStatusDialog();
            orderStatusDialog.connectionConfig = MainApp.getInstance().getCurrentConnection();
            // Targeting this fragment with REQUEST_FILTER routes the dialog's result to
            // onActivityResult below.
            orderStatusDialog.setTargetFragment(ListFragment.this, REQUEST_FILTER);

            orderStatusDialog.useGlobalStatuses = true;
            // The connection stores these switches as ints, and only the value 1 counts as on.
            orderStatusDialog.setWithOrdersOnly(MainApp.getInstance().getCurrentConnection().showCustomerWithoutOrders == 1);
            orderStatusDialog.setNotRegistered(MainApp.getInstance().getCurrentConnection().showNotRegisteredCustomers == 1);
            ft.add(orderStatusDialog, "OrdersStatusesDialog");
        } else {
            ft.show(statusFragment);
        }

        ft.commit();
    }

    @Override
    public void setDateLabel(String label) {
        // The check runs before setText, so it compares against the previous label; setting the
        // same text again does not trigger a load.
        if(dateView != null && !dateView.getText().equals(label)){
            presenter.load();
        }
        if (dateView != null) dateView.setText(label);

    }

    @Override
    public void updateSpinner() {
        if (statusDialog == null) {
            // Built once, so presenter.getSpinnerItems is read only on the first call; later calls
            // show the same dialog again.
            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getActivity(),
                    android.R.layout.simple_spinner_dropdown_item, android.R.id.text1, presenter.getSpinnerItems());
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // -1 leaves no entry preselected.
            builder.setSingleChoiceItems(spinnerAdapter, -1,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the tapped row's index in the spinner item list.
                            presenter.selectDateFilter(which);
                        }
                    });
            statusDialog = builder.create();
        }
        statusDialog.show();
    }

    @Override
    public void showHint() {
        try{
            // statusDialog is null until updateSpinner has run once; the resulting exception is
            // only logged.
            statusDialog.dismiss();
        }catch (Exception e){
            Logger.logError(e);
        }

    }

    @Override
    public void onDataLoaded() {

    }

    @Override
    public void setStoreName(String name) {
        if (connectionNameView != null) connectionNameView.setText(name);

    }

    @Override
    public int getDateFilter() {
        // Returns the number of child views the layout manager has attached, which is roughly the
        // rows on screen.
        return layoutManager.getChildCount();
    }

    @Override
    public int getItemCount() {
        // Total number of adapter items known to the layout manager.
        return layoutManager.getItemCount();
    }

    @Override
    public int getLoadThreshold() {
        // Adapter index of the first visible row, or RecyclerView.NO_POSITION (-1) when none is
        // visible.
        return layoutManager.findFirstVisibleItemPosition();
    }

    /**
     * Sets up the toolbar search view: closing it with a non-empty query clears the query and
     * reloads, submitting stores the query and loads, and typing alone does nothing. Text colours
     * depend on pane mode, and a query the presenter still holds is shown again.
     */
    private void hideAverageStats() {
        if (searchView == null) {
            return;
        }
        searchView.setIconifiedByDefault(true);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                if (!TextUtils.isEmpty(presenter.getSearchText())){
                    presenter.setSearchText("");
                    presenter.load();
                }
                // Returning false lets SearchView carry out its default close behaviour.
                return false;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                presenter.setSearchText(query);
                presenter.load();
                // Returning false leaves SearchView's default submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        searchText = (AutoCompleteTextView) searchView.findViewById(android.support.design.R.id.search_src_text);
        if (MainApp.getInstance().isTwoPane()) {
            searchText.setHintTextColor(MainApp.getInstance().getResources().getColor(R.color.layout_background));
            searchText.setTextColor(MainApp.getInstance().getResources().getColor(R.color.solid_black));
        } else {
            searchText.setHintTextColor(MainApp.getInstance().getResources().getColor(R.color.hint_color));
            searchText.setTextColor(MainApp.getInstance().getResources().getColor(R.color.white));
        }
        try {
            // Sets TextView's private cursor drawable field to 0 through reflection, which makes
            // the cursor follow the text colour; if the field is absent, the error is only logged.
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchText, 0);
        } catch (Exception e) {
            Logger.logError(e);
        }
        // The view is expanded first so that the restored query is visible in the text field.
        if (!TextUtils.isEmpty(presenter.getSearchText())) {
            searchView.setIconified(false);
            searchText.setText(presenter.getSearchText());
        }
    }

    protected void updateFilterIcon() {
        // Returning early here also keeps hasActiveFilter from reading a missing connection.
        if (MainApp.getInstance().getCurrentConnection() == null) {
            return;
        }
        if (filterItem == null) {
            return;
        }
        boolean hasFilter = false;
        // && binds tighter than ||, so the result is (filter set and abandoned orders screen) or a
        // non-empty order status string; for example, statuses "-1" on any screen counts as
        // filtered.
        if (MainApp.getInstance().getCurrentFilter() != null && this instanceof AbandonedOrdersFragment
                || hasActiveFilter()) {
            hasFilter = true;
        }
        AppUpdateHelper.getInstance().isModuleSupported(5011);
        // On the customer list the connection switch decides: 1 gives the filtered icon and 0 the
        // plain one, overriding the check above; other values keep the earlier result.
        if (this instanceof CustomerListFragment
                && MainApp.getInstance().getCurrentConnection().showCustomerWithoutOrders == 1) {
            hasFilter = true;
        } else if(this instanceof CustomerListFragment
                && MainApp.getInstance().getCurrentConnection().showCustomerWithoutOrders == 0){
            hasFilter = false;
        }
        if (hasFilter) {
            filterItem.setIcon(MainApp.getInstance().getResources().getDrawable(R.drawable.ic_action_filtered));
        } else {
            filterItem.setIcon(MainApp.getInstance().getResources().getDrawable(R.drawable.ic_action_filter));
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Restoring the filter, the icon and the action bar happens only when the fragment is
        // shown, while the one-pane block below runs on both hide and show.
        if (!hidden) {
            presenter.restoreDateFilter();
            updateFilterIcon();
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        }
        if (!MainApp.getInstance().isTwoPane()) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
            ((OnePaneActivity) getActivity()).drawerToggle2.setDrawerIndicatorEnabled(true);
        }
    }


    @Override
    public void setDateRange(long dateFrom, long dateTo) {
        // Uses the activity's fragment manager and reuses any dialog under the tag, refreshing its
        // dates before showing it.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        DateRangeDialogFragment dateRangeDialog =
                (DateRangeDialogFragment) fm.findFragmentByTag("DateRangeDialog");
        FragmentTransaction ft = fm.beginTransaction();
        if (dateRangeDialog == null) {
            dateRangeDialog = new DateRangeDialogFragment();
            dateRangeDialog.setInitialDates(dateFrom, dateTo);
            // The listener is set only when the dialog is created; a reused dialog keeps the
            // listener it was given earlier.
            dateRangeDialog.setDateRangeListener(presenter);
            ft.add(dateRangeDialog, "DateRangeDialog");
        } else {
            dateRangeDialog.setInitialDates(dateFrom, dateTo);
            ft.show(dateRangeDialog);
        }
        ft.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored.
        if (REQUEST_FILTER != requestCode) {
            return;
        }
        String statuses = "";
        // statuses stays "" when the extra is absent.
        if (data.getExtras().containsKey("ordersStatuses")) {
            statuses = data.getStringExtra("ordersStatuses");
        }
        // When the module is supported, "-1" and "" swap ("-1" becomes "", "" becomes "-1"), other
        // lists pass through, and both customer switches are read from boolean extras that default
        // to false, which maps to 0. Without support, only "-1" is turned into "".
        if (AppUpdateHelper.getInstance().isModuleSupported(5011)) {
            if (statuses.equals("-1")) {
                statuses = "";
            } else if (statuses.equals("")) {
                statuses = "-1";
            }
            int notRegistered = data.getBooleanExtra("notRegisteredCustomer", false) ? 1 : 0;
            MainApp.getInstance().getCurrentConnection().showNotRegisteredCustomers = notRegistered;
            int withOrders = data.getBooleanExtra("customerWithOrders", false) ? 1 : 0;
            MainApp.getInstance().getCurrentConnection().showCustomerWithoutOrders = withOrders;
        } else if(statuses.equals("-1")){
            statuses = "";
        }
        // The old value is compared before it is overwritten, so navigation is re-enabled only
        // when the status list actually changes.
        if (!MainApp.getInstance().getCurrentConnection().orderStatuses.equals(statuses)) {
            MainApp.getInstance().setNavigationEnabled(true);
        }
        MainApp.getInstance().getCurrentConnection().orderStatuses = statuses;
        // On the customer list or dashboard, statuses "-1" together with showCustomerWithoutOrders
        // 0 resets to the defaults ("" and both switches 1) and tells the user. On products or
        // abandoned orders, "-1" is kept and the user is prompted to choose criteria.
        if((this instanceof CustomerListFragment || this instanceof DashboardFragment) &&
                MainApp.getInstance().getCurrentConnection().orderStatuses.equals("-1") &&
                MainApp.getInstance().getCurrentConnection().showCustomerWithoutOrders == 0){
            showSnackbar(getContext().getResources().getString(R.string.the_default_value_is_set));
            MainApp.getInstance().getCurrentConnection().orderStatuses = "";
            MainApp.getInstance().getCurrentConnection().showNotRegisteredCustomers = 1;
            MainApp.getInstance().getCurrentConnection().showCustomerWithoutOrders = 1;
        } else if((this instanceof ProductListFragment || this instanceof AbandonedOrdersFragment )&&
                MainApp.getInstance().getCurrentConnection().orderStatuses.equals("-1")){
            showSnackbar(getContext().getResources().getString(R.string.choose_some_criteria_in_filter));
        }
        // persists the updated connection details
        ContentValues connectionValues = new ContentValues();
        connectionValues.put("order_statuses", MainApp.getInstance().getCurrentConnection().orderStatuses);
        connectionValues.put("show_not_registered_customers", MainApp.getInstance().getCurrentConnection().showNotRegisteredCustomers);
        connectionValues.put("show_customer_without_orders", MainApp.getInstance().getCurrentConnection().showCustomerWithoutOrders);
        // Runs after any reset above, so the stored row matches the in-memory connection, keyed by
        // its id.
        StoreDao dao = new StoreDao(getContext());
        dao.updateValues(connectionValues, MainApp.getInstance().getCurrentConnection().id);
        // The presenter decides whether the new settings require a reload.
        presenter.reloadIfChanged();

        updateFilterIcon();
    }

    public DateFilterPresenter getPresenter() {
        return presenter;
    }

    public boolean hasActiveFilter() {
        // Any non-empty string counts, including "-1"; it needs a current connection to exist.
        return !TextUtils.isEmpty(MainApp.getInstance().getCurrentConnection().orderStatuses);
    }

    @Override
    public void onStop() {
        super.onStop();
        // presenter may be null when a subclass never assigned it.
        if(presenter != null){
            presenter.cancelTask();
        }
    }

    @Override
    public void showSummary() {
        // The layout must provide R.id.loading_spinner, because it is used here without a null
        // check.
        progressSpinner.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideSummary() {
        progressSpinner.setVisibility(View.GONE);
    }

    @Override
    public void showEmptyState() {
        // Only the RecyclerView is toggled here; emptyView is handled by showEmpty and hideEmpty.
        if (recyclerView != null) recyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideEmptyState() {
        if (recyclerView != null) recyclerView.setVisibility(View.GONE);
    }
}
