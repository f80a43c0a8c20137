/*
 * Runs the app's order screens against the test store server, starting from MainActivity each
 * time. openOrders() connects and opens the order list for the whole period; openDetails() opens
 * its top row; small helpers click dialogs, popups and menus and read texts off the views. Tests
 * change the store's data in place through storeData(), and the server answers later requests from
 * that changed data. Because every step is asynchronous, checks wait with waitUntil, settle or a
 * looper idle rather than asserting at once.
 */
package com.tordabex.orders;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.tordabex.MainActivity;
import com.tordabex.MainApp;
import com.tordabex.OnePaneActivity;
import com.tordabex.StoreTestCase;
import com.tordabex.activity.barcode.OrderProductsListPickupBarcodeScannerActivity;
import com.tordabex.orders.details.OrderDetailsFragment;
import com.tordabex.orders.list.AbandonedOrdersFragment;
import com.tordabex.tracking.Carrier;
import com.tordabex.tracking.CarrierSpinner;
import com.tordabex.tracking.CarrierUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import storeserver.StoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The order jobs from the app's start: list, details, status change, tracking, PDF and product pickup. */
public class OrdersTest extends StoreTestCase {

    /**
     * Set by openOrders(). It is kept so that a test can recreate, pause or resume the activity.
     */
    private ActivityController<OnePaneActivity> screen;
    /**
     * The activity being driven. It is replaced after screen.recreate() because recreation yields
     * a new instance.
     */
    private OnePaneActivity app;

    /** Each job starts on the data of the store's file. */
    @Before
    public void restartServer() throws Exception {
        // A new server is started on port 0, meaning any free port, so changes that one test makes
        // through storeData() never reach the next. URLs that tests check are built from
        // server.port() for this reason.
        server.stop();
        server = StoreServer.start(0);
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void orderListFiltersByDatesAndStatusesSearchesAndSorts() throws Exception {
        AbandonedOrdersFragment list = openOrders();
        // The list shows the newest order first.
        assertEquals(Arrays.asList(12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1), ids(list));
        assertEquals("12", text(list.getView(), R.id.tvAbandonedCartsCount));
        assertEquals("$858.40", text(list.getView(), R.id.tvAbandonedCartsTotalsSum));

        // a status push for order 12 updates its row, then a push for a new order fetches the whole list again
        JsonArray orders = storeData().getAsJsonArray("orders");
        // Index 11 is the twelfth entry, order 12. Setting status "F" on it is shown as
        // "Completed" in the list's top row.
        JsonObject order12 = orders.get(11).getAsJsonObject();
        order12.addProperty("status", "F");
        RecyclerView rows = list.getView().findViewById(R.id.main_view);
        push("order_changed", 12);
        waitUntil(() -> "Completed".equals(text(rows.getChildAt(0), R.id.ord_status)));
        // Order 12 gets "S" back before it is copied, so the new order 13 starts out as "Shipped".
        order12.addProperty("status", "S");
        JsonObject order13 = order12.deepCopy();
        order13.addProperty("id", 13);
        orders.add(order13);
        push("new_order", 13);
        // The new-order push makes the list fetch everything again, so the count changes from 12
        // to 13.
        waitUntil(() -> rows.getAdapter().getItemCount() != 12);
        assertEquals(13, rows.getAdapter().getItemCount());
        // Order 13 leaves the data again, so later fetches return the original 12.
        orders.remove(order13);

        // a custom range around the first three orders (placed 43 to 32 days ago in the store's data)
        list.getView().findViewById(R.id.spinner_date).performClick();
        // Item 11 of the period list opens the custom range dialog. Item 10, as in openOrders(),
        // is the whole period.
        choose(11);
        AlertDialog range = latestDialog();
        // Counted from today, -45 to -31 days surrounds the first three orders, which were placed
        // 43 to 32 days ago.
        setDate(range.findViewById(R.id.start_date), -45);
        setDate(range.findViewById(R.id.end_date), -31);
        range.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> ids(list).equals(Arrays.asList(3, 2, 1)));
        list.getView().findViewById(R.id.spinner_date).performClick();
        choose(10);
        waitUntil(() -> ids(list).size() == 12);

        // the status filter with only "Shipped" ticked
        Toolbar toolbar = list.getView().findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_filter, 0);
        // The dialog fills its list from the store asynchronously and is ready when it shows all 8
        // statuses.
        waitUntil(() -> latestDialog().findViewById(R.id.statuses_list) != null
                && ((ListView) latestDialog().findViewById(R.id.statuses_list)).getCount() == 8);
        AlertDialog filter = latestDialog();
        ListView statuses = filter.findViewById(R.id.statuses_list);
        // Every status starts ticked, so clicking each row except index 5 leaves only "Shipped".
        for (int i = 0; i < statuses.getCount(); i++) {
            if (i != 5) {
                statuses.performItemClick(statuses.getChildAt(i), i, i);
            }
        }
        filter.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Orders 12, 5 and 2 are the shipped ones, and the count label shows 3.
        waitUntil(() -> ids(list).equals(Arrays.asList(12, 5, 2)));
        assertEquals("3", text(list.getView(), R.id.tvAbandonedCartsCount));

        // search by customer, then close the search
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        search.setIconified(false);
        search.setQuery("schmidt", true);
        waitUntil(() -> ids(list).equals(Arrays.asList(2)));
        // Clearing the query and closing the search brings back the 3 shipped orders, because the
        // status filter stays in force.
        search.setQuery("", false);
        search.setIconified(true);
        waitUntil(() -> ids(list).size() == 3);

        // sort by total, ascending
        toolbar.getMenu().performIdentifierAction(R.id.action_sorting, 0);
        ListView sortKeys = latestDialog().findViewById(android.R.id.list);
        // The sort dialog is ready once its 4 key rows exist.
        waitUntil(() -> sortKeys.getChildCount() == 4);
        // Key index 2 sorts by total. Ascending gives 2, 12, 5.
        sortKeys.getChildAt(2).findViewById(R.id.sort_ascending).performClick();
        waitUntil(() -> ids(list).equals(Arrays.asList(2, 12, 5)));
    }

    @Test
    public void orderListLoadsTheNextPageAndAsksForCriteriaWhenNoStatusIsTicked() throws Exception {
        // the store grows past one page (25 orders)
        JsonArray orders = storeData().getAsJsonArray("orders");
        // Twenty copies of the first order with ids 100 to 119 bring the store to 32 orders,
        // beyond one page of 25.
        for (int i = 0; i < 20; i++) {
            JsonObject copy = orders.get(0).getAsJsonObject().deepCopy();
            copy.addProperty("id", 100 + i);
            orders.add(copy);
        }
        AbandonedOrdersFragment list = openOrders();
        RecyclerView rows = list.getView().findViewById(R.id.main_view);
        assertEquals(25, rows.getAdapter().getItemCount());
        // The count label shows the server's total of 32 while the adapter holds only the first
        // page of 25.
        assertEquals("32", text(list.getView(), R.id.tvAbandonedCartsCount));
        // Scrolling far past the end makes the list ask for the next page, which brings the
        // adapter to 32.
        rows.scrollBy(0, 100000);
        waitUntil(() -> rows.getAdapter().getItemCount() == 32);

        // the filter with no status ticked
        ((Toolbar) list.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_filter, 0);
        // The filter loads asynchronously and opens with "check all" ticked. One click then
        // unticks every status.
        waitUntil(() -> latestDialog().findViewById(R.id.check_all) != null
                && ((CheckBox) latestDialog().findViewById(R.id.check_all)).isChecked());
        latestDialog().findViewById(R.id.check_all).performClick();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With no status chosen the list shows a snackbar and does not fetch. A short settle lets
        // it appear.
        settle(300);
        assertEquals(app.getString(R.string.choose_some_criteria_in_filter), text(app.getWindow().getDecorView(), android.support.design.R.id.snackbar_text));
    }

    @Test
    public void orderDetailsShowTheTabsCallTheCustomerAndChangeTheStatus() throws Exception {
        AbandonedOrdersFragment list = openOrders();
        OrderDetailsFragment details = openDetails(list);
        View header = details.getView();
        assertEquals("Emma Johnson", text(header, R.id.customer_name));
        assertEquals("$90.70", text(header, R.id.total_value));
        assertEquals("Shipped", text(header, R.id.value_status));
        // This reads the first count badge found in the tab layout.
        assertEquals("3", text(details.getView().findViewById(R.id.tab_layout), R.id.count));
        assertEquals(3, recycler(details.productsTab).getAdapter().getItemCount());
        assertEquals(3, recycler(details.historyTab).getAdapter().getItemCount());
        assertEquals(1, recycler(details.trackingTab).getAdapter().getItemCount());

        // the phone and e-mail rows of the info tab call and write to the customer
        View phone = rowWithValue(details.mainInfoTab.getView(), "+44 20 7946 0958");
        // The permission is granted before the click, so the app starts ACTION_CALL itself rather
        // than asking for it.
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        phone.performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+44 20 7946 0958", call.getDataString());
        rowWithValue(details.mainInfoTab.getView(), "emma.johnson@example.com").performClick();
        Intent mail = shadowOf(app).getNextStartedActivity();
        // The mail intent may be a chooser that wraps the send intent in EXTRA_INTENT. Either form
        // is unwrapped to the intent that holds the address.
        Intent send = mail.hasExtra(Intent.EXTRA_INTENT) ? mail.getParcelableExtra(Intent.EXTRA_INTENT) : mail;
        assertEquals("emma.johnson@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // change the status to "Completed": the server keeps it, the details and the list show it
        header.findViewById(R.id.container_edit_status).performClick();
        // The status dialog lists the store's 8 statuses after they load.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && latestDialog().getListView() != null
                && latestDialog().getListView().getCount() == 8);
        AlertDialog statuses = latestDialog();
        // The current "Shipped" is checked at position 5. Position 6 is "Completed".
        assertEquals(5, statuses.getListView().getCheckedItemPosition());
        statuses.getListView().performItemClick(statuses.getListView().getChildAt(6), 6, 6);
        statuses.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> app.getString(R.string.msg_operation_completed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Completed", text(header, R.id.value_status));

        // the store drops "Denied" while the app still offers it from today's list: the server refuses it, the order stays "Completed"
        storeData().getAsJsonArray("statuses").remove(7);
        header.findViewById(R.id.container_edit_status).performClick();
        // The wait must skip the earlier dialog, which ShadowDialog can still report as the
        // latest.
        waitUntil(() -> ShadowDialog.getLatestDialog() != statuses && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && latestDialog().getListView().getCount() == 8);
        AlertDialog refused = latestDialog();
        // Position 7 is still offered from the app's list, but the server no longer knows its code
        // and answers with the error shown in the toast.
        refused.getListView().performItemClick(refused.getListView().getChildAt(7), 7, 7);
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "Unknown order status: D".equals(ShadowToast.getTextOfLatestToast()));
        // and again from the print dialog
        ((Toolbar) header.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(134343434, 0);
        // Idling opens the print dialog that the toolbar action shows.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog print = latestDialog();
        ((CheckBox) print.findViewById(R.id.order_status_change_checkbox)).setChecked(true);
        ((Spinner) print.findViewById(R.id.order_statuses_spinner)).setSelection(7);
        print.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the click, and the background tasks are awaited so the print request
        // finishes before the status is checked.
        shadowOf(Looper.getMainLooper()).idle();
        awaitBackgroundTasks();
        header.findViewById(R.id.container_edit_status).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != print && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && latestDialog().getListView() != null && latestDialog().getListView().getCount() == 8);
        // Position 6 is still checked: the print dialog's change to the dropped status was refused
        // as well.
        assertEquals(6, latestDialog().getListView().getCheckedItemPosition());
        latestDialog().dismiss();
        reload(details);
        // History holds the 3 original entries plus the one successful change. The refused changes
        // added nothing.
        waitUntil(() -> recycler(details.historyTab).getAdapter().getItemCount() == 4);
        app.onBackPressed();
        // Going back to the list must show order 12's new status in its top row.
        waitUntil(() -> "Completed".equals(text(((RecyclerView) list.getView().findViewById(R.id.main_view)).getChildAt(0), R.id.ord_status)));
    }

    @Test
    public void trackingNumberIsTrackedReplacedWithAStatusAndDeleted() throws Exception {
        OrderDetailsFragment details = openDetails(openOrders());
        RecyclerView tracking = recycler(details.trackingTab);
        assertEquals("RM123456785GB", text(tracking.getChildAt(0), R.id.track_number_value));
        assertEquals("Royal Mail", text(tracking.getChildAt(0), R.id.title_value));

        // the store's tracking page opens in the dialog
        trackingAction(tracking, R.id.track_this_number);
        WebView page = latestDialog().findViewById(R.id.dialog_tracking_wvTracking);
        // The store offers a tracking page for this number, so the dialog loads the server's
        // /track URL directly.
        assertEquals("http://127.0.0.1:" + server.port() + "/track/RM123456785GB", shadowOf(page).getLastLoadedUrl());
        latestDialog().dismiss();

        // The spinner of the edit dialog reports its selection with the selected row, as on a phone.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // The finally block clears the property, so other tests keep the default spinner behaviour
        // even if a wait fails.
        try {
            trackingAction(tracking, R.id.edit_track_number);
            // The dialog is ready once the spinner has preselected the order's current status,
            // "Shipped" at index 5.
            waitUntil(() -> ((Spinner) latestDialog().findViewById(R.id.order_statuses_spinner)).getSelectedItemPosition() == 5);
            AlertDialog edit = latestDialog();
            assertEquals("RM123456785GB", ((EditText) edit.findViewById(R.id.scan_result_number)).getText().toString());
            ((EditText) edit.findViewById(R.id.scan_result_number)).setText("");
            // An emptied number is refused with a toast, and nothing is sent to the store.
            edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitUntil(() -> "Empty tracking number".equals(ShadowToast.getTextOfLatestToast()));

            trackingAction(tracking, R.id.edit_track_number);
            waitUntil(() -> ((Spinner) latestDialog().findViewById(R.id.order_statuses_spinner)).getSelectedItemPosition() == 5);
            edit = latestDialog();
            ((EditText) edit.findViewById(R.id.scan_result_number)).setText("RM987654321GB");
            ((CheckBox) edit.findViewById(R.id.barcode_change_notify)).setChecked(true);
            ((CheckBox) edit.findViewById(R.id.check_box_status)).setChecked(true);
            ((Spinner) edit.findViewById(R.id.order_statuses_spinner)).setSelection(6);
            edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The save carries the new number, the notify flag and status index 6, "Completed".
            waitUntil(() -> app.getString(R.string.saving_tracking_number_success).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
        reload(details);
        // After reloading, the order shows the status set together with the number.
        waitUntil(() -> "Completed".equals(text(details.getView(), R.id.value_status)));
        RecyclerView shown = recycler(details.trackingTab);
        // The order still has one tracking row, now with the new number and the same carrier.
        assertEquals(1, shown.getAdapter().getItemCount());
        assertEquals("RM987654321GB", text(shown.getChildAt(0), R.id.track_number_value));
        assertEquals("Royal Mail", text(shown.getChildAt(0), R.id.title_value));

        trackingAction(shown, R.id.del_track_number);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Once the last number is deleted, the tab drops its adapter and shows the empty view.
        waitUntil(() -> recycler(details.trackingTab).getAdapter() == null
                && details.trackingTab.getView().findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aNumberWithoutTheStoresPageIsTrackedWithThePickedCarrier() throws Exception {
        AbandonedOrdersFragment list = openOrders();
        SearchView search = (SearchView) ((Toolbar) list.getView().findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        search.setIconified(false);
        // Searching "garcia" leaves only order 5. openDetails() opens the top row, so here it
        // opens order 5.
        search.setQuery("garcia", true);
        waitUntil(() -> ids(list).equals(Arrays.asList(5)));
        OrderDetailsFragment details = openDetails(list);
        RecyclerView tracking = recycler(details.trackingTab);
        assertEquals("SEUR5551203388", text(tracking.getChildAt(0), R.id.track_number_value));

        // SEUR has no tracking page in the store: the dialog asks for the carrier
        trackingAction(tracking, R.id.track_this_number);
        AlertDialog dialog = latestDialog();
        CarrierSpinner carriers = dialog.findViewById(R.id.dialog_tracking_spCarriers);
        // Without a store page for this number, the dialog shows a carrier picker.
        assertEquals(View.VISIBLE, carriers.getVisibility());
        carriers.performClick();
        // Idling opens the carrier list dialog. It is ready once all 16 carriers are listed.
        shadowOf(Looper.getMainLooper()).idle();
        ListView names = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_carrier_lvCarriers);
        waitUntil(() -> names.getAdapter() != null && names.getAdapter().getCount() == 16);
        // The carrier's position is searched by name, so the test does not depend on the list's
        // order.
        int dpd = 0;
        while (!"DPD".equals(((Carrier) names.getAdapter().getItem(dpd)).getName())) {
            dpd++;
        }
        // The list's item click listener is called directly, with no row view.
        names.performItemClick(null, dpd, dpd);
        WebView page = dialog.findViewById(R.id.dialog_tracking_wvTracking);
        // Choosing the carrier must load the URL that CarrierUtils builds for this number with the
        // arguments shown.
        waitUntil(() -> CarrierUtils.buildTrackingUrl(12, "SEUR5551203388", null).equals(shadowOf(page).getLastLoadedUrl()));
    }

    @Test
    public void orderPdfIsPrintedWithAStatusChangeAndDownloaded() throws Exception {
        ((Toolbar) openDetails(openOrders()).getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(134343434, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // the screen turns while the print dialog is open
        screen.recreate();
        // recreate() destroys the activity, so the new instance and its fragment must be fetched
        // again. Views held from before would belong to the old one.
        app = screen.get();
        shadowOf(Looper.getMainLooper()).idle();
        OrderDetailsFragment details = (OrderDetailsFragment) app.getSupportFragmentManager().findFragmentByTag("OrderDetailsFragment");
        Toolbar toolbar = details.getView().findViewById(R.id.toolbar);
        // The latest dialog after recreation is the print dialog as shown again by the new
        // activity.
        AlertDialog print = latestDialog();
        pickStatus(print, 6);
        print.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The PDF is written to the cache directory and named after the details title and the
        // order number.
        File file = new File(app.getCacheDir(), app.getString(R.string.title_order_details) + " #12.pdf");
        waitUntil(() -> "File upload complete".equals(ShadowToast.getTextOfLatestToast()) && file.length() > 0);
        // ISO-8859-1 maps each byte to one char, so binary PDF bytes read without decoding errors
        // and the text markers can be searched.
        String pdf = new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("Order #12"));
        waitUntil(() -> "Completed".equals(text(details.getView(), R.id.value_status)));

        // Storage permission is granted first, so the download action goes straight to
        // DownloadManager.
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        toolbar.getMenu().performIdentifierAction(143434343, 0);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        waitUntil(() -> downloads.getRequestCount() == 1);
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        // The request must save into the Download folder under the same file name.
        assertTrue(request.getDestination().getPath().endsWith("/Download/" + file.getName()));
        // The request URI is fetched to prove it serves the PDF: its first 4 bytes must be "%PDF".
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            byte[] start = new byte[4];
            assertEquals(4, in.read(start));
            assertEquals("%PDF", new String(start, "ISO-8859-1"));
        }
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void productsArePickedByTypedCodeByHandAndByScanThenTheStatusIsSet() throws Exception {
        OrderDetailsFragment details = openDetails(openOrders());
        // The floating button opens the pickup list for the order's 3 products.
        details.getView().findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment pickup = app.getSupportFragmentManager().findFragmentByTag("order_products_list_pickup");
        RecyclerView products = pickup.getView().findViewById(R.id.recycler_view);
        waitUntil(() -> products.getChildCount() == 3);
        assertEquals("Mountain fox sweater (Size - L)", text(products.getChildAt(0), R.id.product_name));

        ((EditText) pickup.getView().findViewById(R.id.barcode_text)).setText("012345678905");
        // The typed code matches the third product, so its count left to find drops from 1 to 0.
        pickup.getView().findViewById(R.id.search_by_typed_barcode).performClick();
        assertEquals(Arrays.asList("1", "1", "0"), leftToFind(products));

        // by hand: a number too large is refused with the app's message, then one is taken
        View sweater = products.getChildAt(0);
        sweater.findViewById(R.id.card_item_layout).performClick();
        ((EditText) sweater.findViewById(R.id.qty_taken_value)).setText("99999999999");
        // 99999999999 is above the int maximum of 2147483647, and the app refuses it with its
        // too-large message.
        sweater.findViewById(R.id.qty_taken_apply_btn).performClick();
        assertEquals(app.getString(R.string.products_list_pickup_too_large_number), ShadowToast.getTextOfLatestToast());
        sweater.findViewById(R.id.card_item_layout).performClick();
        ((EditText) sweater.findViewById(R.id.qty_taken_value)).setText("1");
        sweater.findViewById(R.id.qty_taken_apply_btn).performClick();
        // After taking one by hand the sweater has 0 left.
        settle(100);
        assertEquals(Arrays.asList("0", "1", "0"), leftToFind(products));

        // the scanner gets the list, takes the t-shirt by its EAN-13 and hands the list back
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        pickup.getView().findViewById(R.id.search_by_scanned_barcode).performClick();
        Intent scan = shadowOf(app).getNextStartedActivity();
        // The scanner is built from a parcelled copy of the intent, so the product list travels in
        // its extras the way it would between activities.
        OrderProductsListPickupBarcodeScannerActivity scanner =
                Robolectric.buildActivity(OrderProductsListPickupBarcodeScannerActivity.class, parcelled(scan)).setup().get();
        // The private callback is read by reflection so that a scan result can be fed in without a
        // camera.
        Field callback = OrderProductsListPickupBarcodeScannerActivity.class.getDeclaredField("barcodeCallback");
        callback.setAccessible(true);
        ((BarcodeCallback) callback.get(scanner)).barcodeResult(
                new BarcodeResult(new Result("4006381333931", null, null, BarcodeFormat.EAN_13), null));
        // A scan that takes a product ends the scanner, which sets the list it hands back as its
        // result.
        assertTrue(scanner.isFinishing());
        // The result is delivered between pause and resume, matching the lifecycle of an activity
        // that gets a result. The list is parcelled again on the way back.
        screen.pause();
        shadowOf(app).receiveResult(scan, Activity.RESULT_OK, parcelled(shadowOf(scanner).getResultIntent()));
        screen.resume();
        waitUntil(() -> leftToFind(products).equals(Arrays.asList("0", "0", "0")));

        // all picked: the finish dialog sets the new status
        AlertDialog done = (AlertDialog) ((DialogFragment) app.getSupportFragmentManager()
                .findFragmentByTag("fragment_products_list_pickup_finish")).getDialog();
        // When everything is picked the finish dialog appears, and index 6 sets "Completed".
        pickStatus(done, 6);
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "Completed".equals(text(details.getView(), R.id.value_status)));
        // After finishing, the pickup screen is gone and the details fragment is the top of the
        // activity's fragment stack.
        assertEquals("OrderDetailsFragment", app.fragmentStack.get(app.fragmentStack.size() - 1));
    }

    /** Connects, starts the app from MainActivity (keeping its screen's controller) and opens the orders of the whole period from the drawer. */
    private AbandonedOrdersFragment openOrders() throws InterruptedException {
        connect();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // OnePaneActivity is built from MainActivity's started intent, and its controller is kept
        // in the screen field.
        screen = Robolectric.buildActivity(OnePaneActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        app = screen.get();
        app.navigationView.getMenu().performIdentifierAction(R.id.item_orders, 0);
        // Idling commits the fragment transaction that the drawer item starts.
        shadowOf(Looper.getMainLooper()).idle();
        AbandonedOrdersFragment list = (AbandonedOrdersFragment) app.getSupportFragmentManager().findFragmentByTag("ordersFragment");
        list.getView().findViewById(R.id.spinner_date).performClick();
        choose(10);
        // More than 2 laid-out rows means the first fetch has arrived.
        waitUntil(() -> ((RecyclerView) list.getView().findViewById(R.id.main_view)).getChildCount() > 2);
        return list;
    }

    /** Opens the first order of the list (order 12). */
    private OrderDetailsFragment openDetails(AbandonedOrdersFragment list) throws InterruptedException {
        ((RecyclerView) list.getView().findViewById(R.id.main_view)).getChildAt(0).findViewById(R.id.card_item_layout).performClick();
        // Idling commits the details fragment.
        shadowOf(Looper.getMainLooper()).idle();
        OrderDetailsFragment details = (OrderDetailsFragment) app.getSupportFragmentManager().findFragmentByTag("OrderDetailsFragment");
        // The floating button becomes visible once the order has loaded, so waiting for it waits
        // for the data.
        waitUntil(() -> details.getView() != null && details.getView().findViewById(R.id.fab).getVisibility() == View.VISIBLE);
        return details;
    }

    /**
     * The refresh action fetches the order again, so changes made on the server become visible.
     */
    private void reload(OrderDetailsFragment details) {
        ((Toolbar) details.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh_list, 0);
    }

    /** A push about an order of the current store, as the push service hands it to the open screen. */
    private void push(String type, int orderId) {
        // The broadcast reaches the open screen directly with the same message format as a push,
        // but carries no store_url.
        app.sendBroadcast(new Intent("new.notif").putExtra("message", "{\"push_notif_type\":\"" + type + "\",\"order_id\":\""
                + orderId + "\",\"app_connection_id\":\"" + MainApp.getInstance().getCurrentConnection().id + "\"}"));
    }

    /** Ticks the status change of a print or pickup dialog, loads the store's statuses and picks one. */
    private static void pickStatus(AlertDialog dialog, int index) throws InterruptedException {
        ((CheckBox) dialog.findViewById(R.id.order_status_change_checkbox)).setChecked(true);
        // The refresh button loads the statuses, which are ready when the spinner holds all 8.
        dialog.findViewById(R.id.order_statuses_refresh_btn).performClick();
        Spinner statuses = dialog.findViewById(R.id.order_statuses_spinner);
        waitUntil(() -> statuses.getCount() == 8);
        statuses.setSelection(index);
    }

    private static void choose(int index) {
        // Clicks a row of the latest dialog's list and idles so the work the click posts runs
        // before the caller goes on.
        ListView items = latestDialog().getListView();
        items.performItemClick(items.getChildAt(index), index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Sets the picker to today plus the given number of days. Calendar.add rolls over months and
     * years, so -45 can land in an earlier month.
     */
    private static void setDate(DatePicker picker, int daysFromDataDay) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysFromDataDay);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
    }

    private static void trackingAction(RecyclerView tracking, int item) {
        // Clicking the first tracking row opens its popup menu. The chosen item is fed to the
        // popup's listener directly, and idling lets the action run.
        tracking.getChildAt(0).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View root, int viewId) {
        // Returns null for a null root or a missing view instead of throwing, so waitUntil
        // conditions can be polled before views exist. "Completed".equals(null) is simply false.
        View view = root == null ? null : root.findViewById(viewId);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    private static List<Integer> ids(AbandonedOrdersFragment list) {
        RecyclerView rows = list.getView().findViewById(R.id.main_view);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            String title = text(rows.getChildAt(i), R.id.id_order);
            // The order id sits between the last '(' and the final character of the title. For
            // example, a title ending "(12)" gives 12.
            ids.add(Integer.parseInt(title.substring(title.lastIndexOf('(') + 1, title.length() - 1)));
        }
        return ids;
    }

    private static List<String> leftToFind(RecyclerView products) {
        List<String> left = new ArrayList<>();
        for (int i = 0; i < products.getChildCount(); i++) {
            left.add(text(products.getChildAt(i), R.id.left_to_find_value));
        }
        return left;
    }

    private static RecyclerView recycler(Fragment tab) {
        return tab.getView().findViewById(R.id.recycler_view);
    }

    private static View rowWithValue(View card, String value) {
        ArrayList<View> found = new ArrayList<>();
        // The row's view holding the value is found by its text, and its parent, the whole row, is
        // returned to be clicked.
        card.findViewsWithText(found, value, View.FIND_VIEWS_WITH_TEXT);
        assertNotNull(found.get(0));
        return (View) found.get(0).getParent();
    }

    /** The intent as another activity gets it on a phone: through a parcel. */
    private static Intent parcelled(Intent intent) {
        // The intent is written to a parcel and read back from position 0, as when it passes
        // between processes. The parcel is then recycled.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The test's class loader lets parcelable extras be read back from the copy.
        copy.setExtrasClassLoader(OrdersTest.class.getClassLoader());
        return copy;
    }

    private static JsonObject storeData() throws Exception {
        // Reflection reaches the server's private data object. Changes made to it show up in the
        // server's later answers.
        Field data = StoreServer.class.getDeclaredField("data");
        data.setAccessible(true);
        return (JsonObject) data.get(server);
    }
}
