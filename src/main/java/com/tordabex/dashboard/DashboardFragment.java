/*
 * Shows a store dashboard made of four summary counters that open the customers, orders or
 * products screens, a two-line chart of order values and customer counts, a column of order-status
 * cards and a set of server-settings cards. The fragment hands itself to a DashboardPresenter as
 * its DashboardView, and that interface's setters and hide methods fill or clear each section.
 * Every view those methods touch is looked up in onCreateView, so they rely on it having run
 * first. Navigation branches on MainApp's two-pane flag: TwoPaneActivity picks screens by index
 * and OnePaneActivity by tag. A tapped status card first stores its code as MainApp's current
 * filter, then opens the orders screen.
 */
package com.tordabex.dashboard;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.OnePaneActivity;
import com.tordabex.ParentActivity;
import com.tordabex.ServerSettings;
import com.tordabex.TwoPaneActivity;
import com.tordabex.base.list.ListFragment;
import com.tordabex.util.SettingsHelper;
import com.tordabex.util.VersionUtils;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides the DashboardView callbacks, it handles taps on the counter rows and chart gestures,
 * which reset the highlight and the zoom.
 */
public class DashboardFragment extends ListFragment implements View.OnClickListener,
        DashboardView, OnChartGestureListener {

    /**
     * Holds two data sets: order values on the right axis and customer counts on the left axis.
     */
    private LineChart chart;
    /**
     * Container that setAverageStats rebuilds with one card per server-settings entry.
     */
    private LinearLayout averageLayout;
    /**
     * Container that setOrderStatuses rebuilds with one card per order status.
     */
    private LinearLayout statusTotalsLayout;
    private TextView revenueText;
    private TextView ordersText;
    private TextView customersText;
    private TextView productsText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // rootView is assigned before the superclass call, so it is already set when the
        // superclass runs.
        rootView = inflater.inflate(R.layout.dashboard_fragment, container, false);

        connectionNameView = (TextView) rootView.findViewById(R.id.connection_name);
        revenueText = (TextView) rootView.findViewById(R.id.tvTotalRevenue);
        ordersText = (TextView) rootView.findViewById(R.id.tvOrdersNumber);
        customersText = (TextView) rootView.findViewById(R.id.tvCustomersNumber);
        productsText = (TextView) rootView.findViewById(R.id.tvProductsNumber);

        // The clickable row around each counter, not the number itself, carries the listener.
        // onClick tells the rows apart by these ids.
        rootView.findViewById(R.id.tvTotalRevenue_layout).setOnClickListener(this);
        rootView.findViewById(R.id.tvOrdersNumber_layout).setOnClickListener(this);
        rootView.findViewById(R.id.tvCustomersNumber_layout).setOnClickListener(this);
        rootView.findViewById(R.id.tvProductsNumber_layout).setOnClickListener(this);

        chart = (LineChart) rootView.findViewById(R.id.chart1);

        averageLayout = (LinearLayout) rootView.findViewById(R.id.average_layout);

        statusTotalsLayout = (LinearLayout) rootView.findViewById(R.id.totals_by_status_view);

        super.onCreateView(inflater, container, savedInstanceState);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The presenter is created here rather than in onCreateView, and its date filter is
        // restored before the superclass finishes view setup. onHiddenChanged relies on this field
        // being set.
        presenter = new DashboardPresenter(this);
        presenter.restoreDateFilter();

        super.onViewCreated(view, savedInstanceState);

        // In two-pane mode the title view shows the current connection's store title.
        if (MainApp.getInstance().isTwoPane() && MainApp.getInstance().getCurrentConnection() != null) {
            TextView connectionNameTextView = (TextView) rootView.findViewById(R.id.dashboard_connection_title);
            connectionNameTextView.setText(MainApp.getInstance().getCurrentConnection().storeTitle);
        }

        // The action bar title is set only when the app is not in two-pane mode.
        if (!MainApp.getInstance().isTwoPane()) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.title_dashboard));
        }

        ((ParentActivity) getActivity()).navigationView.setCheckedItem(R.id.item_dashboard);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            ((ParentActivity) getActivity()).navigationView.setCheckedItem(R.id.item_dashboard);
            // onStoreChanged is tried first. reloadIfChanged runs only when onStoreChanged returns
            // false, so a single show never triggers both paths.
            if (!presenter.onStoreChanged()) {
                presenter.reloadIfChanged();
            }
            // In two-pane mode the title view shows the current connection's store title. This is
            // repeated here so the title is refreshed each time the fragment is shown again.
            if (MainApp.getInstance().isTwoPane() && MainApp.getInstance().getCurrentConnection() != null) {
                TextView connectionNameTextView = (TextView) rootView.findViewById(R.id.dashboard_connection_title);
                connectionNameTextView.setText(MainApp.getInstance().getCurrentConnection().storeTitle);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Works on the toolbar's own menu rather than the menu passed in. Clearing it first keeps
        // repeated calls from stacking duplicate items.
        Menu topMenu = toolbar.getMenu();

        topMenu.clear();
        inflater.inflate(R.menu.top_menu, topMenu);

        // Only the filter action is shown. The ordered-products, sorting, search and barcode
        // actions from the shared top menu are hidden, and each lookup is null-checked.
        filterItem = topMenu.findItem(R.id.action_filter);
        if (filterItem != null) {
            filterItem.setVisible(true);
        }

        MenuItem orderedProductsItem = topMenu.findItem(R.id.action_ordered_products);
        if (orderedProductsItem != null) {
            orderedProductsItem.setVisible(false);
        }

        MenuItem sortingItem = topMenu.findItem(R.id.action_sorting);
        if (sortingItem != null) {
            sortingItem.setVisible(false);
        }

        MenuItem searchItem = topMenu.findItem(R.id.action_search);
        if (searchItem != null) {
            searchItem.setVisible(false);
        }

        MenuItem barcodeItem = topMenu.findItem(R.id.action_scan_barcode);
        if (barcodeItem != null) {
            barcodeItem.setVisible(false);
        }

        super.onCreateOptionsMenu(topMenu, inflater);

        // Returns true for every item, including unlisted ones, so any item click counts as
        // handled here.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_filter:
                        // The filter action calls the presenter's showProgress and the refresh
                        // action calls refresh2.
                        presenter.showProgress();
                        break;
                    case R.id.action_refresh:
                        presenter.refresh2();
                        break;
                }
                return true;
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Two-pane mode runs inside TwoPaneActivity and picks screens by index; otherwise
        // OnePaneActivity picks them by tag. Revenue and orders both open the orders screen.
        if (MainApp.getInstance().isTwoPane()) {
            switch (v.getId()) {
                case R.id.tvCustomersNumber_layout:
                    ((TwoPaneActivity) getActivity()).showFragment(2);
                    break;
                case R.id.tvOrdersNumber_layout:
                case R.id.tvTotalRevenue_layout:
                    ((TwoPaneActivity) getActivity()).showFragment(1);
                    break;
                case R.id.tvProductsNumber_layout:
                    ((TwoPaneActivity) getActivity()).showFragment(5);
                    break;
            }
        } else {
            switch (v.getId()) {
                case R.id.tvCustomersNumber_layout:
                    ((OnePaneActivity) getActivity()).showFragment("customersFragment", null);
                    break;
                case R.id.tvOrdersNumber_layout:
                case R.id.tvTotalRevenue_layout:
                    ((OnePaneActivity) getActivity()).showFragment("ordersFragment", null);
                    break;
                case R.id.tvProductsNumber_layout:
                    ((OnePaneActivity) getActivity()).setFragmentPending(true);
                    ((OnePaneActivity) getActivity()).showFragment("productsFragment", null);
                    break;
            }
        }
    }

    /**
     * Makes the orders screen open filtered by the given status code. For example, with the filter
     * at null or "A", tapping status "B" turns navigation on. Tapping "B" again while "B" is
     * stored leaves the navigation flag untouched, and the stored filter is overwritten either
     * way.
     */
    private void filterByStatus(String statusCode) {

        if (MainApp.getInstance().getCurrentFilter() == null ||
                (MainApp.getInstance().getCurrentFilter() != null &&
                        !MainApp.getInstance().getCurrentFilter().equals(statusCode))) {
            MainApp.getInstance().setNavigationEnabled(true);
        }

        MainApp.getInstance().setCurrentFilter(statusCode);

        if (MainApp.getInstance().isTwoPane()) {
            ((TwoPaneActivity) getActivity()).showFragment(1);
        } else {
            ((OnePaneActivity) getActivity()).showFragment("ordersFragment", null);
        }
    }

    @Override
    public void setGraphData(JSONObject statsData) {

        // A null payload leaves whatever the chart already shows.
        if (statsData == null) {
            return;
        }

        JSONArray graphData = null;
        JSONArray customersGraphData = null;
        float orderValue;
        long timestamp;
        float customerValue;
        // The left/right names follow the data, not the axes. maxLeftValue tracks order values,
        // which sit on the right axis, and maxRightValue tracks customer counts, which sit on the
        // left axis.
        float maxLeftValue = 0;
        float maxRightValue = 0;
        int dividerLeft = 10;
        int dividerRight = 10;
        // Stays empty when the payload has neither currency key. The right-axis labels then end in
        // a space with no sign.
        String currencySign = "";

        int saleLineColor = ContextCompat.getColor(getActivity(), R.color.char_customers_line);
        int avgSaleLineColorColor = ContextCompat.getColor(getActivity(), R.color.char_orders_line);

        chart.setOnChartGestureListener(this);
        chart.setDescription("");
        chart.setNoDataTextDescription(getActivity().getResources().getString(R.string.no_data_for_the_chart));
        chart.setDrawGridBackground(false);

        // enable touch gestures
        chart.setTouchEnabled(true);

        // enable scaling and dragging
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        
        // if disabled, scaling can be done on x- and y-axis separately
        chart.setPinchZoom(false);
        chart.setBackgroundColor(Color.TRANSPARENT);

        chart.setDragDecelerationFrictionCoef(0.9f);
        chart.setHighlightPerDragEnabled(true);
        chart.setSelected(true);
        chart.setExtraBottomOffset(15f);

        MyMarkerView mv = new MyMarkerView(getActivity(), R.layout.custom_marker_view);

        // set the marker to the chart
        chart.setMarkerView(mv);

        chart.getLegend().setEnabled(false);

        ArrayList<Entry> chartValues = new ArrayList<>();

        ArrayList<Entry> avgSaleLineValues = new ArrayList<>();

        // One label per point. It is added at index i so it lines up with the entries' x index i.
        ArrayList<String> xAxisVAlues = new ArrayList<>();

        try {
            graphData = statsData.getJSONArray("orders");
            customersGraphData = statsData.getJSONArray("customers");

            // When both keys are present, currency_symbol is read last and wins.
            if (statsData.has("currency_sign")) {
                currencySign = statsData.getString("currency_sign");
            }
            if (statsData.has("currency_symbol")) {
                currencySign = statsData.getString("currency_symbol");
            }

            // calculate maximum values of both graphs
            maxLeftValue = 0;
            maxRightValue = 0;
            // The loop runs over the orders array and reads the customers array at the same index.
            // If the customers array is shorter, its get throws JSONException, the outer catch
            // ends the loop, and only the points built so far are charted.
            int size = graphData.length();
            SimpleDateFormat formatter = new SimpleDateFormat("MMM dd");
            for (int i = 0; i < size; i++) {
                // Each element is an array whose index 1 holds the value and index 0 the
                // timestamp.
                JSONArray tmpArr = (JSONArray) graphData.get(i);
                String tmpString = tmpArr.get(1).toString();

                // Commas become dots and any text from the first parenthesis on is dropped. For
                // example, "12,5 (3)" becomes "12.5 (3)", then "12.5", which parses to 12.5.
                tmpString = tmpString.replaceAll(",", ".");
                String[] tmpValues = tmpString.split(" \\(");
                if (tmpValues.length > 1) {
                    if (tmpValues[0] != null) {
                        tmpString = tmpValues[0];
                    }
                }

                // The second split catches a parenthesis with no space before it, such as "40(2)",
                // which becomes "40".
                tmpValues = tmpString.split("\\(");
                if (tmpValues.length > 1) {
                    if (tmpValues[0] != null) {
                        tmpString = tmpValues[0];
                    }
                }

                try {
                    // A value that still fails to parse is logged and charted as 0 rather than
                    // skipping the point.
                    orderValue = Float.valueOf(tmpString);
                } catch (NumberFormatException ex) {
                    orderValue = 0;
                    timber.log.Timber.e(ex);
                }

                // Entry(value, i) places the point at x index i.
                chartValues.add(new Entry(orderValue, i));
                if (orderValue > maxLeftValue) {
                    maxLeftValue = orderValue;
                }

                JSONArray customerArr = (JSONArray) customersGraphData.get(i);

                try {
                    tmpString = customerArr.get(1).toString();
                    tmpString = tmpString.replaceAll(",", ".");
                    customerValue = Float.valueOf(tmpString);
                } catch (NumberFormatException | JSONException ex) {
                    customerValue = 0;
                    timber.log.Timber.e(ex);
                }

                avgSaleLineValues.add(new Entry(customerValue, i));
                if (customerValue > maxRightValue) {
                    maxRightValue = customerValue;
                }

                timestamp = 0;
                try {
                    tmpString = tmpArr.get(0).toString();
                    // The timestamp is parsed as a double and then truncated, so both
                    // "1500000000000" and "1.5E12" work. It is treated as milliseconds. On failure
                    // it stays 0 and the point still gets a label.
                    timestamp = Double.valueOf(tmpString).longValue();
                } catch (NumberFormatException ex) {
                    timber.log.Timber.e(ex);
                }
                Date date = new Date(timestamp);
                xAxisVAlues.add(i, formatter.format(date));
            }
        } catch (JSONException e) {
            timber.log.Timber.e(e);
        }

        // Pads the top of each axis by half a power of ten one digit shorter than the maximum. For
        // example, 4567 has four digits, so the divider becomes 1000 and the axis max becomes
        // 5067. A max of 45 gets 50, and a max of 7 (no loop pass) gets 12.
        int dividerLength = String.valueOf((int) maxLeftValue).length();
        dividerLength -= 2;
        for (int i = 0; i < dividerLength; i++) {
            dividerLeft = dividerLeft * 10;
        }

        // A zero maximum is left unpadded, so an all-zero series keeps a 0 to 0 axis.
        if (maxLeftValue > 0) {
            maxLeftValue += dividerLeft / 2;
        }

        dividerLength = String.valueOf((int) maxRightValue).length();
        dividerLength -= 2;
        for (int i = 0; i < dividerLength; i++) {
            dividerRight = dividerRight * 10;
        }

        if (maxRightValue > 0) {
            maxRightValue += dividerRight / 2;
        }

        // modify the x axis
        XAxis xAxis = chart.getXAxis();
        xAxis.setTextSize(12f);
        xAxis.setTextColor(Color.GRAY);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(true);
        xAxis.setSpaceBetweenLabels(3);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawLabels(true);
        xAxis.setAvoidFirstLastClipping(true);


        // modify the left axis
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setTextColor(saleLineColor);
        // The left axis carries customer counts, so it is capped by the customer maximum and
        // labelled as whole numbers.
        leftAxis.setAxisMaxValue(maxRightValue);
        leftAxis.setAxisMinValue(0);
        leftAxis.setStartAtZero(true);
        leftAxis.setDrawGridLines(false);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setAxisLineColor(saleLineColor);
        leftAxis.setValueFormatter(new PlainValueFormatter());

        // Despite the name, this data set holds the customer counts, drawn on the left axis in the
        // customers line colour.
        LineDataSet salesDataSet = new LineDataSet(avgSaleLineValues, "");
        salesDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        salesDataSet.setValueTextSize(0f);
        salesDataSet.setLineWidth(1f);
        salesDataSet.setColor(saleLineColor);
        salesDataSet.setFillColor(saleLineColor);
        salesDataSet.setDrawCircles(false);
        salesDataSet.setFillAlpha(100);
        salesDataSet.setDrawCubic(true);
        salesDataSet.setDrawFilled(true);
        salesDataSet.setDrawCircleHole(false);
        salesDataSet.setDrawHighlightIndicators(true);
        salesDataSet.setHighlightEnabled(true);
        salesDataSet.setDrawHorizontalHighlightIndicator(true);

        // modify the right axis
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setTextColor(avgSaleLineColorColor);
        // The right axis carries order values, so it is capped by the order maximum, draws the
        // dashed grid and uses the currency labels.
        rightAxis.setAxisMaxValue(maxLeftValue);
        rightAxis.setAxisMinValue(0);
        rightAxis.setDrawGridLines(true);
        rightAxis.setGridColor(Color.LTGRAY);
        rightAxis.setStartAtZero(true);
        rightAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        rightAxis.setAxisLineColor(avgSaleLineColorColor);
        rightAxis.enableGridDashedLine(10.0f, 10.0f, 0);
        rightAxis.setValueFormatter(new CurrencyValueFormatter(currencySign));

        // Despite the name, this data set holds the order values.
        LineDataSet avgSaleDataSet = new LineDataSet(chartValues, "");

        avgSaleDataSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
        avgSaleDataSet.setColor(avgSaleLineColorColor);
        avgSaleDataSet.setLineWidth(1f);
        avgSaleDataSet.setFillAlpha(100);
        avgSaleDataSet.setDrawCircles(false);
        avgSaleDataSet.setFillColor(avgSaleLineColorColor);
        avgSaleDataSet.setDrawCircleHole(false);
        avgSaleDataSet.setDrawFilled(true);
        avgSaleDataSet.setDrawCubic(true);
        avgSaleDataSet.setDrawHighlightIndicators(true);
        avgSaleDataSet.setHighlightEnabled(true);
        avgSaleDataSet.setDrawVerticalHighlightIndicator(true);

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        // The orders set is added first, so it is drawn beneath the customers set.
        dataSets.add(avgSaleDataSet);
        dataSets.add(salesDataSet);

        LineData data = new LineData(xAxisVAlues, dataSets);
        data.setValueTextColor(Color.LTGRAY);
        // A text size of 0 hides per-point value labels. The marker view shows values on highlight
        // instead.
        data.setValueTextSize(0f);

        chart.setData(data);
        chart.animateX(1300, Easing.EasingOption.EaseInOutQuart);

    }

    @Override
    public void setAverageStats(List<ServerSettings> serverSettings) {

        // An empty list returns before clearing, so the cards from an earlier call stay on screen.
        if (serverSettings.size() <= 0) {
            return;
        }

        averageLayout.removeAllViews();
        averageLayout.setVisibility(View.VISIBLE);

        for (int i = 0; i < serverSettings.size(); i++) {
            final ServerSettings item = serverSettings.get(i);
            // Each entry becomes one card showing its URL as the title and its version as the
            // value. Secure entries get the sales colour on the value.
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.info_card_item, null);

            TextView name = (TextView) view.findViewById(android.support.v4.R.id.title);
            TextView value = (TextView) view.findViewById(R.id.value);

            name.setText(item.getUrl());
            value.setText(item.getVersion());

            if (item.isSecure()) {
                value.setTextColor(ContextCompat.getColor(getActivity(), R.color.sales_color));
            }
            averageLayout.addView(view);
        }
    }

    /**
     * Removes the cards but leaves the container visible.
     */
    @Override
    public void hideAverageStats() {
        averageLayout.removeAllViews();
    }

    @Override
    public void hideOrderStatuses() {
        statusTotalsLayout.removeAllViews();
    }

    @Override
    public void hideGraphs() {
        chart.clear();
    }

    /**
     * Rebuilds the status cards from scratch on every call. A tapped card opens the orders screen
     * filtered by that card's status code.
     */
    @Override
    public void setOrderStatuses(List<OrderStatusTotalModel> statusTotals) {

        statusTotalsLayout.removeAllViews();
        for (int i = 0; i < statusTotals.size(); i++) {
            // each card needs its own params, the margins differ for the first one
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (i == 0) {
                // Only the first card has a top margin. Each later card gets its spacing from the
                // previous card's bottom margin, so gaps stay 6 throughout.
                params.setMargins(6, 6, 6, 6);
            } else {
                params.setMargins(6, 0, 6, 6);
            }
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.status_totals_item, null, false);

            CardView card = (CardView) view.findViewById(R.id.card_item_view);
            TextView name = (TextView) view.findViewById(R.id.name);
            TextView total = (TextView) view.findViewById(R.id.total);
            TextView count = (TextView) view.findViewById(R.id.count);

            // The 0 default marks a status with no stored colour, and the text then keeps the
            // layout's colour.
            int statusColor = SettingsHelper.getColor(statusTotals.get(i).getCode(), 0);

            if (statusColor != 0) {
                name.setTextColor(statusColor);
                total.setTextColor(statusColor);
            }

            name.setText(statusTotals.get(i).getName());
            total.setText(statusTotals.get(i).getTotal());
            count.setText(statusTotals.get(i).getCount());

            // Copied into a final local so each card's listener keeps its own status code rather
            // than reading the list later.
            final String orderStatusCode = statusTotals.get(i).getCode();

            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    filterByStatus(orderStatusCode);
                }
            });

            statusTotalsLayout.addView(view, params);
        }
    }

    @Override
    public void updateCounts() {
    }

    @Override
    public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {}

    @Override
    public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
        // After a drag, zoom or other gesture the highlight and marker are cleared. After a single
        // tap they stay, so a tapped point keeps its marker.
        if (lastPerformedGesture != ChartTouchListener.ChartGesture.SINGLE_TAP) {
            chart.highlightValues(null);
        }
    }

    @Override
    public void onChartLongPressed(MotionEvent me) {}

    @Override
    public void onChartDoubleTapped(MotionEvent me) {
        if (chart != null) {
            // A double tap resets any zoom and pan back to the full chart.
            chart.fitScreen();
        }
    }

    @Override
    public void onChartSingleTapped(MotionEvent me) {}

    @Override
    public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {}

    @Override
    public void onChartScale(MotionEvent me, float scaleX, float scaleY) {}

    @Override
    public void onChartTranslate(MotionEvent me, float dX, float dY) {}

    /**
     * Truncates toward zero with no grouping, so 12.9 is shown as "12". Used for customer counts.
     */
    public class PlainValueFormatter implements YAxisValueFormatter {
        @Override
        public String getFormattedValue(float v, YAxis axis) {
            return String.valueOf((int) v);
        }
    }

    /**
     * Formats order values with digit grouping and exactly two decimals, followed by a space and
     * the currency sign. For example, 1234.5 with "$" gives "1,234.50 $", using the default
     * locale's separators.
     */
    public class CurrencyValueFormatter implements YAxisValueFormatter{

        private DecimalFormat mFormat;

        String currencySign;

        public CurrencyValueFormatter(String currency) {
            // format values with two decimal digits
            mFormat = new DecimalFormat("###,###,###,##0.00");
            this.currencySign = currency;
        }

        @Override
        public String getFormattedValue(float value, YAxis yAxis) {
            return mFormat.format(value) + " " + currencySign;
        }
    }

    @Override
    public void setTotalSales(String revenue) {
        // All four counters pass the raw string through VersionUtils.formatText before display.
        revenueText.setText(VersionUtils.formatText(revenue));
    }

    @Override
    public void setOrderCount(String orders) {
        ordersText.setText(VersionUtils.formatText(orders));
    }

    @Override
    public void setCustomerCount(String customers) {
        customersText.setText(VersionUtils.formatText(customers));
    }

    @Override
    public void setProductCount(String products) {
        productsText.setText(VersionUtils.formatText(products));
    }

    /**
     * The three list callbacks below do nothing on the dashboard.
     */
    @Override
    public void showList() {}

    @Override
    public void reload() {}

    @Override
    public void hideList() {}
}
