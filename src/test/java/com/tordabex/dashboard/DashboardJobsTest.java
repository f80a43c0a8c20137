/*
 * Checks the dashboard's totals, its daily chart and marker, and its per-status totals for the
 * whole period and for a picked range, using CustomerJobsTest's static helpers. dataDay moves
 * fixed days of the sample data to the dates the server now gives them, so a picked range covers
 * the intended data. pickRange chooses entry 11 of the date list and fills the two DatePickers of
 * the dialog that opens. The second test turns off with-orders-only on the customers screen,
 * selects all statuses on the dashboard, and checks that the default filter is restored both in
 * memory and in the database.
 */
package com.tordabex.dashboard;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;

import com.VirtueMart.MobileAssistant.R;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.highlight.Highlight;
import com.tordabex.MainApp;
import com.tordabex.OnePaneActivity;
import com.tordabex.StoreTestCase;
import com.tordabex.database.StoreDao;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Locale;

import static com.tordabex.customers.CustomerJobsTest.applyWithOrdersOnly;
import static com.tordabex.customers.CustomerJobsTest.menu;
import static com.tordabex.customers.CustomerJobsTest.open;
import static com.tordabex.customers.CustomerJobsTest.period;
import static com.tordabex.customers.CustomerJobsTest.text;
import static com.tordabex.customers.CustomerJobsTest.top;
import static org.junit.Assert.assertEquals;

/** The dashboard's figures, chart and status totals for a preset or a picked range, from the app's start. */
public class DashboardJobsTest extends StoreTestCase {

    /** A day of store.json's data (written for 16 Dec 2026) as the server shows it today. */
    public static LocalDate dataDay(int month, int day) {
        // Shifts the date by the number of days between 16 Dec 2026 and today. For example, if
        // today were 20 Dec 2026, the offset is 4 days and dataDay(11, 1) gives 5 Nov 2026.
        return LocalDate.of(2026, month, day).plusDays(ChronoUnit.DAYS.between(LocalDate.of(2026, 12, 16), LocalDate.now()));
    }

    /** Picks "Custom range…" in the date list and the two days in its dialog. */
    public static View pickRange(OnePaneActivity screen, LocalDate first, LocalDate last) throws InterruptedException {
        // Entry 11 of the date list opens the dialog that is looked up by its DateRangeDialog tag.
        period(screen, 11);
        // The pickers are given getMonthValue() - 1 because DatePicker counts months from 0 to 11.
        Dialog range = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("DateRangeDialog")).getDialog();
        ((DatePicker) range.findViewById(R.id.start_date)).updateDate(first.getYear(), first.getMonthValue() - 1, first.getDayOfMonth());
        ((DatePicker) range.findViewById(R.id.end_date)).updateDate(last.getYear(), last.getMonthValue() - 1, last.getDayOfMonth());
        ((AlertDialog) range).getButton(Dialog.BUTTON_POSITIVE).performClick();
        settle(1500);
        return top(screen);
    }

    @Test
    public void figuresFollowThePresetOrPickedRangeWithChartMarkerAndStatusTotals() throws Exception {
        connect();
        OnePaneActivity screen = startApp();
        View root = open(screen, R.id.item_dashboard, 10);
        assertEquals("Whole period", text(root, R.id.spinner_date));
        assertEquals("$858.40", text(root, R.id.tvTotalRevenue));
        assertEquals("12", text(root, R.id.tvOrdersNumber));
        assertEquals("7", text(root, R.id.tvCustomersNumber));
        assertEquals("39", text(root, R.id.tvProductsNumber));
        // Eight status rows, the same count the status dialog lists in the second test.
        assertEquals(8, ((ViewGroup) root.findViewById(R.id.totals_by_status_view)).getChildCount());

        // November of the data
        LocalDate first = dataDay(11, 1);
        root = pickRange(screen, first, dataDay(11, 30));
        DateTimeFormatter label = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.getDefault());
        // The label shows both days in the "d MMM yyyy" format, joined by two spaces, an em dash
        // and two spaces.
        assertEquals(label.format(first) + "  \u2014  " + label.format(dataDay(11, 30)), text(root, R.id.spinner_date));
        assertEquals("$513.00", text(root, R.id.tvTotalRevenue));
        assertEquals("7", text(root, R.id.tvOrdersNumber));
        assertEquals("6", text(root, R.id.tvCustomersNumber));
        assertEquals("28", text(root, R.id.tvProductsNumber));
        assertEquals(View.GONE, root.findViewById(R.id.empty).getVisibility());
        ViewGroup averages = root.findViewById(R.id.average_layout);
        assertEquals("Average sales per week", text(averages.getChildAt(0), android.support.v4.R.id.title));

        // a point a day, sales and new customers; the marker shows the picked day's sales
        LineChart chart = root.findViewById(R.id.chart1);
        // There is one x value per day: 30 for 1 to 30 November inclusive, and index 20 is the
        // 21st day of the range.
        assertEquals(30, chart.getData().getXVals().size());
        assertEquals(DateTimeFormatter.ofPattern("MMM dd", Locale.getDefault()).format(first.plusDays(20)), chart.getData().getXVals().get(20));
        // Highlight(20, 0) marks x index 20 of dataset 0. Drawing onto a bitmap lets the chart
        // place the marker and fill its text, which is then read through the private markerView
        // field.
        chart.highlightValues(new Highlight[]{new Highlight(20, 0)});
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));
        View marker = ReflectionHelpers.getField(chart, "markerView");
        assertEquals("214.8", text(marker, R.id.tvContent));

        // a status total opens the orders of that status
        ViewGroup totals = root.findViewById(R.id.totals_by_status_view);
        assertEquals("Confirmed by shopper", text(totals.getChildAt(0), R.id.name));
        assertEquals("$54.50", text(totals.getChildAt(0), R.id.total));
        // Tapping the first status card sets the current filter to "U" and makes ordersFragment
        // the first tag in the stack.
        totals.getChildAt(0).findViewById(R.id.card_item_view).performClick();
        settle(300);
        assertEquals("U", MainApp.getInstance().getCurrentFilter());
        assertEquals("ordersFragment", screen.fragmentStack.get(0));
        RecyclerView orders = top(screen).findViewById(R.id.main_view);
        // Polls until the orders list shows the single order of that status.
        waitUntil(() -> orders.getAdapter().getItemCount() == 1);
    }

    @Test
    public void noStatusAndNoCustomersWithOrdersFallBackToTheDefaultFilter() throws Exception {
        connect();
        OnePaneActivity screen = startApp();
        // With-orders-only is turned off on the customers screen first, so the dashboard counts
        // all 26 customers.
        applyWithOrdersOnly(open(screen, R.id.item_customers, 10), false);
        ((NavigationView) screen.findViewById(R.id.drawer_menu)).getMenu().performIdentifierAction(R.id.item_dashboard, 0);
        settle(1500);
        View root = top(screen);
        assertEquals("26", text(root, R.id.tvCustomersNumber));

        menu(root, R.id.action_filter);
        Dialog statuses = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("OrdersStatusesDialog")).getDialog();
        ListView list = statuses.findViewById(R.id.statuses_list);
        // check_all is tapped only once all eight statuses are in the list.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 8);
        statuses.findViewById(R.id.check_all).performClick();
        ((AlertDialog) statuses).getButton(Dialog.BUTTON_POSITIVE).performClick();
        settle(1500);
        assertEquals(screen.getString(R.string.the_default_value_is_set),
                text(screen.getWindow().getDecorView(), android.support.design.R.id.snackbar_text));
        assertEquals("", MainApp.getInstance().getCurrentConnection().orderStatuses);
        // the default is also what the app reads back from its database on the next start
        assertEquals("", new StoreDao(screen).getStore(MainApp.getInstance().getCurrentConnection().id).orderStatuses);
        // The counts return to 7 customers, the with-orders-only figure, and 12 orders, the same
        // as in the first test.
        assertEquals("7", text(root, R.id.tvCustomersNumber));
        assertEquals("12", text(root, R.id.tvOrdersNumber));
    }
}
