/*
 * Tests the home-screen widget end to end. The app is started and a widget is created through
 * Robolectric's AppWidgetManager shadow, extended here so that partial updates reach the hosted
 * view. The widget is configured in its settings screen, and its figures are compared with what
 * the store server returns to a request built as the widget's. The test then follows its click
 * targets, its edit screen, an unreachable store and a scheduled update. One widget id and one
 * hosted view are kept throughout, so each step starts from the state the previous one left.
 */
package com.tordabex.app_widget;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.Spinner;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.MainActivity;
import com.tordabex.StoreTestCase;
import com.tordabex.app_widget.preferences.WidgetEditPreference;
import com.tordabex.connection.ServerConfig;
import com.tordabex.database.StoreDao;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = WidgetTest.PartialUpdates.class)
public class WidgetTest extends StoreTestCase {

    /** The home screen's part, which Robolectric leaves out: a partial update changes the views it names. */
    @Implements(AppWidgetManager.class)
    public static class PartialUpdates extends ShadowAppWidgetManager {
        /**
         * Reapplying the partial views onto the widget's hosted view is posted to the main looper,
         * so the change shows once the looper idles, as waitUntil makes it.
         */
        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            new Handler(Looper.getMainLooper()).post(
                    () -> views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId)));
        }
    }

    /** The store server's own figures for this year's orders of the given statuses, asked for as the widget asks. */
    private static JSONObject serverFigures(ServerConfig connection, String statuses) throws Exception {
        // Period 6 is the one the test picks in the settings screen, which the widget shows as
        // "This year". Its from and to dates bound the request.
        Map<String, String> range = new DateRangeCalculator().getPeriodDates(6, RuntimeEnvironment.getApplication(), null);
        // Only the two dates are URL-encoded; the statuses, session key and currency go into the
        // query as they are.
        URL url = new URL("http://127.0.0.1:" + server.port() + "/index.php?call_function=get_store_stats&data_for_widget=1"
                + "&statuses=" + statuses + "&key=" + connection.sessionKey + "&currency_code=" + connection.currency
                + "&stats_from=" + URLEncoder.encode(range.get("date_from"), "UTF-8")
                + "&stats_to=" + URLEncoder.encode(range.get("date_to"), "UTF-8"));
        try (Scanner in = new Scanner(url.openStream(), "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body as one token.
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void widgetShowsTheChosenStoresFiguresAndOpensTheApp() throws Exception {
        startApp();
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int widgetId = shadowOf(manager).createWidget(MobileAssistantWidget.class, R.layout.widget_layout);
        View widget = shadowOf(manager).getViewFor(widgetId);
        // not configured yet: no connection of its own
        waitUntil(() -> text(widget, R.id.date_period).equals(app.getString(R.string.no_find_connection_store)));

        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setComponent(new ComponentName(app, WidgetEditPreference.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // with no connection yet the settings screen says so and closes
        WidgetEditPreference early = Robolectric.buildActivity(WidgetEditPreference.class, configure).setup().get();
        // The screen finishes itself; its toast then says why.
        waitUntil(early::isFinishing);
        assertEquals(app.getString(R.string.wg_err_no_connection), ShadowToast.getTextOfLatestToast());

        ServerConfig connection = connect();
        WidgetEditPreference settings = Robolectric.buildActivity(WidgetEditPreference.class, configure).setup().get();
        Spinner connections = settings.findViewById(R.id.spinnerConn);
        // Two entries appear once the one saved connection is loaded, and adding is still disabled
        // at this point.
        waitUntil(() -> connections.getCount() == 2);
        assertFalse(settings.findViewById(R.id.add_widget).isEnabled());
        connections.setSelection(1);
        ((Spinner) settings.findViewById(R.id.date_period)).setSelection(6);
        settings.findViewById(R.id.btnFilterOrders).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment statusDialog = (DialogFragment) settings.getSupportFragmentManager()
                .findFragmentByTag("WidgetOrdersStatusesDialog");
        ListView statuses = statusDialog.getDialog().findViewById(R.id.statuses_list);
        // All eight statuses must be loaded before the clicks, or the item click would land on an
        // empty list.
        waitUntil(() -> statuses.getAdapter() != null && statuses.getAdapter().getCount() == 8);
        // all off, then Pending only
        statusDialog.getDialog().findViewById(R.id.check_all).performClick();
        statuses.performItemClick(null, 0, 0);
        ((AlertDialog) statusDialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With only the first status checked, the filter button names it and adding becomes
        // enabled.
        assertEquals("Pending", ((Button) settings.findViewById(R.id.btnFilterOrders)).getText().toString());
        assertTrue(settings.findViewById(R.id.add_widget).isEnabled());
        settings.findViewById(R.id.add_widget).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals(widgetId, shadowOf(settings).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        // the figures the store computes for this year's pending orders
        JSONObject figures = serverFigures(connection, "P");
        String orders = figures.getString("count_orders");
        // An empty count means the widget's own request is still running.
        waitUntil(() -> text(widget, R.id.count_orders).length() > 0);
        assertEquals("Demo Store", text(widget, R.id.config_name));
        assertEquals("This year", text(widget, R.id.date_period));
        assertEquals(orders, text(widget, R.id.count_orders));
        assertEquals(figures.getString("count_customers"), text(widget, R.id.count_customers));
        assertEquals(figures.getString("total_sales"), text(widget, R.id.total_sales));

        widget.findViewById(R.id.count_customers).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The click's intent is read from the application, since the widget has no activity to
        // start it from.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("open_customersFragment", open.getStringExtra("open_list"));
        // The intent carries the widget's connection id, so the app opens that store's customers.
        assertEquals(connection.id, open.getIntExtra("open_connection_id", 0));

        // the widget's settings button opens the edit screen on its saved choices, with a preview
        widget.findViewById(R.id.settingsWidgetImageButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent editing = shadowOf(app).getNextStartedActivity();
        // The edit screen is built from the intent the settings button started, and it is read
        // through its decor view.
        View edit = Robolectric.buildActivity(WidgetEditPreference.class, editing).setup().get().getWindow().getDecorView();
        // The preview is ready once it shows the same order count as the widget.
        waitUntil(() -> text(edit, R.id.count_orders).equals(orders));
        assertEquals(1, ((Spinner) edit.findViewById(R.id.spinnerConn)).getSelectedItemPosition());
        assertEquals("This year", text(edit, R.id.selected_period));
        assertEquals("Pending", text(edit, R.id.btnFilterOrders));

        // a store that cannot be reached: the last figures stay, under the app's message
        StoreDao dao = new StoreDao(app);
        ServerConfig stored = dao.getStore(connection.id);
        String address = stored.serverAddress;
        // Binding port 0 takes a free port, which is closed again at the end of the try, so
        // requests to it find nothing listening.
        try (ServerSocket closed = new ServerSocket(0)) {
            stored.serverAddress = "http://127.0.0.1:" + closed.getLocalPort();
        }
        dao.updateStore(stored);
        widget.findViewById(R.id.updateWidgetImageButton).performClick();
        // The period line changes once the manual update has failed.
        waitUntil(() -> !text(widget, R.id.date_period).equals("This year"));
        assertEquals(app.getString(R.string.conn_error_no_response), text(widget, R.id.date_period));
        // The previous counts stay while the error message replaces the period.
        assertEquals(orders, text(widget, R.id.count_orders));

        // the scheduled update brings the period back once the store answers
        stored.serverAddress = address;
        dao.updateStore(stored);
        // setPackage confines the broadcast to the app, whose receiver updates the listed widget
        // id.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId}));
        waitUntil(() -> text(widget, R.id.date_period).equals("This year"));

        // there, another store with no filter of its own shows its figures for every status
        ServerConfig other = connect();
        View again = Robolectric.buildActivity(WidgetEditPreference.class, editing).setup().get().getWindow().getDecorView();
        // The edit screen first opens on the widget's saved choices, showing the first store's
        // pending count.
        waitUntil(() -> text(again, R.id.count_orders).equals(orders));
        ((Spinner) again.findViewById(R.id.spinnerConn)).setSelection(2);
        // An empty status list asks the server for every status, which the new store must show, as
        // it has no filter of its own.
        String all = serverFigures(other, "").getString("count_orders");
        waitUntil(() -> text(again, R.id.count_orders).equals(all));
        assertEquals(app.getString(R.string.wg_all), text(again, R.id.btnFilterOrders));
    }
}
