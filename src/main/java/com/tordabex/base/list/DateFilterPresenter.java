/*
 * Base presenter for list screens filtered by a date range and by the current store connection. It
 * keeps the chosen date filter index and its from/to texts, stores them through
 * PreferenceController, and pushes labels and the store name to a DateFilterView. load() resets
 * paging and hands fetching to the subclass's loadData(), and checkLoadMore() calls loadData()
 * again for later pages as the list scrolls. onStoreChanged() and reloadIfChanged() call load()
 * after a store switch or when order-status or customer settings change. restoreDateFilter() reads
 * the saved choice back, where index 11 is a custom range stored as millisecond bounds.
 */
package com.tordabex.base.list;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.AppUpdateHelper;
import com.tordabex.MainApp;
import com.tordabex.base.BasePresenter;
import com.tordabex.base.BaseView;
import com.tordabex.customers.list.CustomerListFragment;
import com.tordabex.dashboard.DashboardFragment;
import com.tordabex.dashboard.DateRangeDialogFragment.DateRangeListener;
import com.tordabex.model.FilterCriteria;
import com.tordabex.orders.list.AbandonedOrdersFragment;
import com.tordabex.preferences.PreferenceController;
import com.tordabex.products.list.ProductListFragment;
import com.tordabex.util.SettingsHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

public abstract class DateFilterPresenter extends BasePresenter implements DateRangeListener {
    protected ArrayList<FilterCriteria> items = new ArrayList<>();
    /**
     * Index into the dashboard_spinner array; 11 means a custom range, and any other index is
     * turned into texts by SettingsHelper.getDateRangeByType.
     */
    protected int dateFilter = 0;
    protected String fromDateText;
    protected String toDateText;
    protected FilterCriteria selectedFilter;
    protected boolean xFlag;
    protected boolean yFlag;
    private String lastFilterValue;
    private long dateFromMillis;
    private long dateToMillis;
    protected String searchText = "";
    protected String lastCriteria = "";
    protected int itemCount;
    /**
     * Item count recorded when the list last grew; checkLoadMore compares against it to notice
     * that a requested page has arrived.
     */
    private int baseCount = 0;
    /**
     * True right after load() or after a page request; checkLoadMore sets it false once the item
     * count passes baseCount, which allows the next request.
     */
    private boolean canTriggerLoad = true;
    protected int loadedPages = 0;
    /**
     * The same view given to super, cast so the date-filter callbacks can be used; the constructor
     * throws ClassCastException if the view does not implement DateFilterView.
     */
    protected DateFilterView view2;
    private String[] spinnerItems;
    protected String fragmentKey = "abandonedCartFragment";
    protected PreferenceController preferences;


    public DateFilterPresenter(BaseView view) {
        super(view);
        view2 = (DateFilterView) view;
        getCombinations();

        onStop();
    }

    public void onStart() {
    }

    public void onStop() {
    }

    /**
     * Returns true only while an inherited task is still unfinished, at least one page is loaded
     * and position matches the current connection id; otherwise it records that id, cancels a
     * running task, sets loading and returns false.
     */
    public boolean isUpToDate() {
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED && loadedPages > 0
                && MainApp.getInstance().getCurrentConnection() != null
                && position == MainApp.getInstance().getCurrentConnection().id) {
            return true;
        }
        if (MainApp.getInstance().getCurrentConnection() != null) {
            this.position = MainApp.getInstance().getCurrentConnection().id;
        }
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            task.cancel(true);
            this.loading = true;
        }
        return false;
    }

    @Override
    public void load() {
        if (MainApp.getInstance().getCurrentConnection() == null) {
            return;
        }
        // Snapshot that reloadIfChanged compares with the connection's orderStatuses.
        lastFilterValue = MainApp.getInstance().getCurrentConnection().orderStatuses;
        // Paging state is reset so checkLoadMore starts again from the first page.
        loadedPages = 0;
        canTriggerLoad = true;
        baseCount = 0;
        refresh();
        // The store title is pushed only when the connection id differs from the recorded
        // position.
        if (position != MainApp.getInstance().getCurrentConnection().id) {
            position = MainApp.getInstance().getCurrentConnection().id;

            view2.setStoreName(MainApp.getInstance().getCurrentConnection().storeTitle);
        }
        loadData();
    }

    public abstract void loadData();

    @Override
    public void onDateRangeSet(long dateFrom, long dateTo) {
        dateFromMillis = dateFrom;
        dateToMillis = dateTo;

        // The texts are formatted before the zero check, so a zero bound still updates them (to
        // the epoch date) but nothing is saved or loaded.
        fromDateText = DateFormat.format("MM/dd/yyyy", new Date(dateFrom)).toString();
        toDateText = DateFormat.format("MM/dd/yyyy", new Date(dateTo)).toString();

        if (dateFrom == 0 || dateTo == 0) {
            return;
        }
        // 11 marks the custom range, matching selectDateFilter and restoreDateFilter.
        dateFilter = 11;
        getPreferences().putInt("date_filter", dateFilter);
        view2.setDateLabel(formatDateRange());
        getPreferences().putLong("date_filter_from", dateFrom);
        getPreferences().putLong("date_filter_to", dateTo);
        load();
    }

    void refreshData() {
        load();
    }

    public void selectFilter(FilterCriteria filter) {
        if (filter == null) {
            return;
        }
        // selectedFilter must already be set; an equal value and id means nothing changed, so no
        // reload happens.
        if (selectedFilter.getValue().equals(filter.getValue()) && selectedFilter.getId() == filter.getId())
            return;

        selectedFilter.setId(filter.getId());
        selectedFilter.setValue(filter.getValue());
        selectedFilter.setTitle(filter.getTitle());
        load();
        view2.onFilterChanged();
    }

    /*
    * Notifies the view (which opens the sort dialog) when the connector module supports sorting
    * (5005), otherwise asks for a module update.
    * */
    public void requestWritePermission() {
        if (MainApp.getInstance().getCurrentConnection() == null) {
            return;
        }
        AppUpdateHelper upd = AppUpdateHelper.getInstance();
        // The else branch leaves the sort dialog to the view; the update branch needs view2 to be
        // a Fragment.
        if (!upd.isModuleSupported(5005)) {
            upd.showUpdateRequiredDialog(((Fragment) view2).getActivity(), MainApp.getInstance(), 5005);
        } else {
            view2.onPermissionGranted();
        }
    }

    String[] getSpinnerItems() {
        if (spinnerItems == null) {
            // Loaded once and cached; it needs view2 to be a ListFragment attached to an activity.
            spinnerItems = ((ListFragment) view2).getActivity().getResources().getStringArray(R.array.dashboard_spinner);
        }
        return spinnerItems;
    }

    public void setSearchText(String text) {
        this.searchText = text;
    }

    void reloadView() {
        view2.updateSpinner();
    }

    void selectDateFilter(int index) {
        // Reselecting the same preset only shows the hint; 11 always passes so the range picker
        // can reopen.
        if (this.dateFilter == index && index != 11) { // except custom range
            view2.showHint();
            return;
        }

        if (index == 11) {
            // dateFilter is left unchanged here; the picker reports back through onDateRangeSet,
            // which sets 11, saves the range and loads.
            view2.setDateRange(dateFromMillis, dateToMillis);
        } else {
            this.dateFilter = index;
            getPreferences().putInt("date_filter", dateFilter);
            HashMap<String, String> filter = SettingsHelper.getInstance().getDateRangeByType(this.dateFilter, null);
            if (filter != null) {
                fromDateText = filter.get("date_from");
                toDateText = filter.get("date_to");
            }
        }
        // Reads spinnerItems directly, so getSpinnerItems (restoreDateFilter calls it) must have
        // run earlier; no load happens here.
        view2.setDateLabel(spinnerItems[index]);
        view2.showHint();
    }

    /**
     * Example: after load() with baseCount 0, a first call with count 20 sets baseCount 20 and
     * disarms the trigger; later, with threshold 5 (10 after the margin), count 20 and
     * getDateFilter 12, 20-12=8 ≤ 10, so loadData runs if itemCount is above 20.
     */
    void checkLoadMore(int visibleItemCount) {
        if (visibleItemCount > 0) {
            int loadThreshold = view2.getLoadThreshold();
            int dateFilter = view2.getDateFilter();
            int count = view2.getItemCount();
            if (canTriggerLoad && count > baseCount) {
                canTriggerLoad = false;
                baseCount = count;
            }

            if (!canTriggerLoad) {
                // Five extra items of margin so the next page is requested before the end is
                // reached.
                loadThreshold = loadThreshold + 5;
                if (count - dateFilter <= loadThreshold) {
                    // loads the next page only while more items are available
                    if (itemCount > count) {
                        loadData();
                        // Re-armed so the arrival of this page is detected on a later call.
                        canTriggerLoad = true;
                    }
                }
            }
        }
    }

    public void restoreDateFilter() {
        // Reads through the shared instance rather than the lazily made controller of
        // getPreferences().
        PreferenceController preferences = PreferenceController.getInstance();
        dateFilter = preferences.getInt("date_filter");
        // -1 is mapped to index 0, the first spinner entry.
        if (dateFilter == -1) {
            dateFilter = 0;
        }

        // A custom range is rebuilt from the stored millisecond bounds instead of SettingsHelper.
        if (dateFilter == 11) {
            dateFromMillis = preferences.getLong("date_filter_from");
            dateToMillis = preferences.getLong("date_filter_to");

            fromDateText = DateFormat.format("MM/dd/yyyy", new Date(dateFromMillis)).toString();
            toDateText = DateFormat.format("MM/dd/yyyy", new Date(dateToMillis)).toString();
            view2.setDateLabel(formatDateRange());
        } else {
            HashMap<String, String> filter = SettingsHelper.getInstance().getDateRangeByType(this.dateFilter, null);
            if (filter != null) {
                fromDateText = filter.get("date_from");
                toDateText = filter.get("date_to");
            }
            String[] items = getSpinnerItems();
            view2.setDateLabel(items[this.dateFilter]);
        }
    }

    /**
     * Formats both bounds as "d MMM yyyy" in the default locale and joins them with an em dash
     * padded by two spaces on each side.
     */
    private String formatDateRange() {
        String raw = "d MMM yyyy";
        SimpleDateFormat df = new SimpleDateFormat(raw, Locale.getDefault());
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(dateFromMillis);
        String start = df.format(calendar.getTime());
        calendar.setTimeInMillis(dateToMillis);
        String end = df.format(calendar.getTime());
        return start + "  \u2014  " + end;
    }

    /**
     * Only pushes the current store title to the view, when a connection exists.
     */
    private void getCombinations() {
        if (MainApp.getInstance().getCurrentConnection() != null) {
            view2.setStoreName(MainApp.getInstance().getCurrentConnection().storeTitle);
        }
    }

    public void refresh2() {
        load();
    }

    public void showProgress() {
        view2.refreshList();
    }

    /**
     * Returns true when the connection id differs from position, after reloading and recording the
     * new id.
     */
    public boolean onStoreChanged() {
        if (MainApp.getInstance().getCurrentConnection() != null
                && MainApp.getInstance().getCurrentConnection().id != position) {
            load();
            position = MainApp.getInstance().getCurrentConnection().id;
            return true;
        }
        return false;
    }

    /*
    * Checks if user has changed criteria. If so reloads it.
    * */
    public void reloadIfChanged() {
        if (MainApp.getInstance().getCurrentConnection() == null) {
            return;
        }
        // The branches are checked in order and at most one load runs; the first compares
        // lastCriteria with orderStatuses only when a current filter exists.
        if (MainApp.getInstance().getCurrentFilter() != null
                && !lastCriteria.equals(MainApp.getInstance().getCurrentConnection().orderStatuses)) {
            load();
        } else if (lastFilterValue != null && MainApp.getInstance().getCurrentConnection() !=  null
                && !lastFilterValue.equals(MainApp.getInstance().getCurrentConnection().orderStatuses)) {
            load();
        } else if (((view2 instanceof CustomerListFragment) || (view2 instanceof DashboardFragment))
                &&  (MainApp.getInstance().getCurrentConnection().showCustomerWithoutOrders != (xFlag ? 1 : 0)
                || MainApp.getInstance().getCurrentConnection().showNotRegisteredCustomers != (yFlag ? 1 : 0))) {
            load();
        } else if (((view2 instanceof ProductListFragment) || (view2 instanceof AbandonedOrdersFragment))
                && MainApp.getInstance().getCurrentConnection().showCustomerWithoutOrders != (xFlag ? 1 : 0)) {
            load();
        }
    }

    public void showCriteriaHint() {
        if (MainApp.getInstance().getCurrentConnection() == null) {
            return;
        }
        // An orderStatuses of "-1" triggers the hint; the field must be non-null here.
        if (MainApp.getInstance().getCurrentConnection().orderStatuses.equals("-1")) {
            view2.showSnackbar(MainApp.getInstance().getString(R.string.choose_some_criteria_in_filter));
        }
    }

    public String getSearchText() {
        return searchText;
    }

    ArrayList<FilterCriteria> getItems() {
        return items;
    }

    /**
     * Created lazily on first use, bound to the application instance.
     */
    public PreferenceController getPreferences() {
        if (preferences == null) {
            preferences = new PreferenceController(MainApp.getInstance());
        }
        return preferences;
    }
}
