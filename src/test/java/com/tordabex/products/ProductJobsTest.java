/*
 * Tests the product list, a product's details, the thumbnails setting and the barcode scanner, and
 * holds static helpers that ProductAddTest also imports. The helpers find the top fragment through
 * OnePaneActivity's fragmentStack of tags, open the list from the drawer, read text views and
 * toolbars, and lay the list out tall enough for each row to exist as a child view. Each test
 * walks a screen step by step, waiting on something visible (a count, a toast, a dialog) before
 * acting again, since the app loads off the main thread. Scanner codes are fed in through
 * reflection on the camera view's callback.
 */
package com.tordabex.products;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.tordabex.MainApp;
import com.tordabex.OnePaneActivity;
import com.tordabex.StoreTestCase;
import com.tordabex.connection.ConnectionConfigActivity;
import com.tordabex.products.barcode.BarcodeSearchFragment;
import com.tordabex.products.details.ProductDetailsFragment;
import com.tordabex.products.list.ProductListFragment;
import com.tordabex.products.scanner.BarcodeScannerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The product jobs from the app's start: the list (search, sort, ordered products with their date range, grouping
 * and status filter, thumbnails), a product's details and the barcode lookup, against the store server on loopback.
 */
public class ProductJobsTest extends StoreTestCase {

    static Fragment top(OnePaneActivity screen) {
        // The last tag in fragmentStack names the fragment on top; an empty stack would make this
        // index -1 and throw.
        return screen.getSupportFragmentManager().findFragmentByTag(screen.fragmentStack.get(screen.fragmentStack.size() - 1));
    }

    /** The app started from MainActivity, with the products list opened from the drawer. */
    static OnePaneActivity openProducts() throws InterruptedException {
        OnePaneActivity screen = startApp();
        settle(300);
        ((NavigationView) screen.findViewById(R.id.drawer_menu)).getMenu().performIdentifierAction(R.id.item_products, 0);
        // A non-empty count label means the first load has answered, not just that the list
        // fragment is attached.
        waitUntil(() -> top(screen) instanceof ProductListFragment && text(top(screen), R.id.count).length() > 0);
        return screen;
    }

    static String text(Fragment f, int id) {
        // The view with this id must be a TextView, or the cast throws.
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    static Toolbar toolbar(Fragment f) {
        return f.getView().findViewById(R.id.toolbar);
    }

    /** The rows of the list on screen, laid out tall enough to hold them all: one view per row. */
    static List<View> rows(Fragment f) {
        View root = f.getView();
        // A RecyclerView creates child views only for rows that fit, so a 20000 pixel tall layout
        // makes the child count equal to the row count; rows beyond that height would be missing
        // from the result.
        root.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 600, 20000);
        RecyclerView list = root.findViewById(R.id.main_view);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    static List<String> names(Fragment f) {
        List<String> names = new ArrayList<>();
        for (View row : rows(f)) {
            names.add(((TextView) row.findViewById(R.id.product_name)).getText().toString());
        }
        return names;
    }

    static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Waits for a reload of the list to bring rows other than the given ones. */
    static void waitForChange(Fragment f, List<String> before) throws InterruptedException {
        // Since && binds tighter than ||, the wait ends when the names differ from before and are
        // non-empty, or when the empty view is shown; an unchanged list keeps it waiting.
        waitUntil(() -> !names(f).equals(before) && !names(f).isEmpty() || f.getView().findViewById(R.id.empty).isShown());
    }

    /** The order status filter of the list, opened from its menu, with the store's statuses loaded. */
    static AlertDialog statusFilter(Fragment list) throws InterruptedException {
        // The dialog seen before the tap is kept so the wait passes only on a newly shown one, and
        // 8 entries in its list mean the statuses have loaded.
        Dialog before = ShadowDialog.getLatestDialog();
        toolbar(list).getMenu().performIdentifierAction(R.id.action_filter, 0);
        waitUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing()
                && ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.statuses_list)).getCount() == 8);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void listSearchSortOrderedProductsGroupAndFilter() throws Exception {
        connect();
        OnePaneActivity screen = openProducts();
        Fragment list = top(screen);
        assertEquals("All products", text(list, R.id.type_products));
        // A fresh store shows 8 products, one row each.
        assertEquals("8", text(list, R.id.count));
        List<View> rows = rows(list);
        assertEquals(8, rows.size());
        // newest id first, with its thumbnail, price, stock and published state as the server has them
        assertEquals("Wireless mouse", rowText(rows.get(0), R.id.product_name));
        assertEquals("Price: $24.50", rowText(rows.get(0), R.id.product_price));
        // The status text begins with a space, as the row shows it after its label.
        assertEquals(" Published", rowText(rows.get(0), R.id.product_status_value));
        assertEquals(" Not published", rowText(rows.get(1), R.id.product_status_value));
        assertEquals(View.VISIBLE, rows.get(0).findViewById(R.id.product_image_layout).getVisibility());

        SearchView search = (SearchView) toolbar(list).getMenu().findItem(R.id.action_search).getActionView();
        List<String> before = names(list);
        // Passing true submits the query, which starts the search; the list then holds only the
        // three matching products.
        search.setQuery("mug", true);
        waitForChange(list, before);
        assertEquals(Arrays.asList("Customizable mug", "Pack mug and framed poster", "Mug The best is yet to come"), names(list));
        assertEquals("3", text(list, R.id.count));
        before = names(list);
        search.setQuery("", false);
        // Once the search closes with an empty query, the list goes back to all eight products.
        search.setIconified(true);
        search.setIconified(true);
        waitForChange(list, before);
        assertEquals(8, names(list).size());

        toolbar(list).getMenu().performIdentifierAction(R.id.action_sorting, 0);
        ListView sortKeys = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        // The adapter builds the row at position 1 directly, so its ascending button can be
        // clicked without opening the list on screen.
        View byName = sortKeys.getAdapter().getView(1, null, sortKeys);
        assertEquals("Product name", ((TextView) byName.findViewById(R.id.sort_title)).getText().toString());
        before = names(list);
        byName.findViewById(R.id.sort_ascending).performClick();
        waitForChange(list, before);
        // Ascending by name puts "Brown bear notebook" first and "Wireless mouse", newest by id
        // before, last of the eight.
        assertEquals("Brown bear notebook", names(list).get(0));
        assertEquals("Wireless mouse", names(list).get(7));

        // ordered products of the period chosen in the date list: every order line of the whole period
        ((SwitchCompat) toolbar(list).findViewById(R.id.switchForActionBar)).setChecked(true);
        settle(500);
        list.getView().findViewById(R.id.spinner_date).performClick();
        AlertDialog periods = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 10 of the period list is the "Whole period" entry asserted below, which gives
        // 20 order lines.
        shadowOf(periods.getListView()).performItemClick(10);
        waitUntil(() -> text(list, R.id.count).equals("20"));
        assertEquals("Ordered products", text(list, R.id.type_products));
        assertEquals("Whole period", text(list, R.id.spinner_date));
        assertTrue(rowText(rows(list).get(0), R.id.order_id).startsWith("Order ID"));

        toolbar(list).getMenu().performIdentifierAction(R.id.group_by_product, 0);
        // Grouping by product folds the 20 order lines into 7 products and hides each row's order
        // id.
        waitUntil(() -> text(list, R.id.count).equals("7"));
        assertEquals(View.GONE, rows(list).get(0).findViewById(R.id.order_id).getVisibility());

        // the status filter: only completed orders, then none at all, which the list refuses with its own message
        AlertDialog filter = statusFilter(list);
        ((CheckBox) filter.findViewById(R.id.check_all)).performClick();
        ListView statuses = filter.findViewById(R.id.statuses_list);
        shadowOf(statuses).performItemClick(6);
        filter.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> text(list, R.id.count).equals("2"));
        assertEquals(Arrays.asList("Mug The best is yet to come", "Hummingbird printed t-shirt"), names(list));
        assertEquals("F", MainApp.getInstance().getCurrentConnection().orderStatuses);

        filter = statusFilter(list);
        // Clicking item 6 again unchecks it, leaving no status at all.
        shadowOf((ListView) filter.findViewById(R.id.statuses_list)).performItemClick(6);
        filter.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(300);
        assertEquals(View.VISIBLE, list.getView().findViewById(R.id.empty).getVisibility());
        // The snackbar text is looked up from the root view, as the snackbar is not inside the
        // fragment's own view.
        assertEquals("Choose some order statuses in the filter",
                ((TextView) list.getView().getRootView().findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
    }

    @Test
    public void detailsOfARow() throws Exception {
        connect();
        OnePaneActivity screen = openProducts();
        // Row 7, the last of the eight newest-first rows, is the oldest product, whose details
        // show ID 1.
        rows(top(screen)).get(7).findViewById(R.id.card_item_layout).performClick();
        waitUntil(() -> top(screen) instanceof ProductDetailsFragment && text(top(screen), R.id.product_name).length() > 0);
        Fragment details = top(screen);
        assertEquals("Hummingbird printed t-shirt", text(details, R.id.product_name));
        assertEquals("ID: 1", text(details, R.id.product_id));
        ViewGroup info = details.getView().findViewById(R.id.info_container);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < info.getChildCount(); i++) {
            // Each info child pairs a label with a value, and containsAll lets the order and any
            // extra lines vary.
            lines.add(rowText(info.getChildAt(i), R.id.info_label) + " " + rowText(info.getChildAt(i), R.id.info_value));
        }
        assertTrue(lines.toString(), lines.containsAll(Arrays.asList("SKU: demo_1", "EAN-13: 4006381333931",
                "Manufacturer: Studio Design", "Quantity: 84", "Status: Published", "Total ordered: 6")));
        assertEquals(2, ((ViewGroup) details.getView().findViewById(R.id.images_container)).getChildCount());
        // The full description reaches its WebView later, so the test waits for non-empty loaded
        // data before checking the short one.
        waitUntil(() -> shadowOf((WebView) details.getView().findViewById(R.id.full_description)).getLastLoadDataWithBaseURL().data.length() > 0);
        assertEquals("<p>Pima cotton t-shirt with a hummingbird print.</p>",
                shadowOf((WebView) details.getView().findViewById(R.id.short_description)).getLastLoadDataWithBaseURL().data);
        screen.onBackPressed();
        assertTrue(top(screen) instanceof ProductListFragment);
    }

    @Test
    public void listWithoutThumbnailsAsTheConnectionSays() throws Exception {
        ConnectionConfigActivity config = fillConnection("demo1234");
        ((CheckBox) config.findViewById(R.id.show_product_thumbs)).setChecked(false);
        config.findViewById(R.id.connect_save).performClick();
        // The wait ends once a connection is current and the config screen is finishing.
        waitUntil(() -> MainApp.getInstance().getCurrentConnection() != null && config.isFinishing());
        OnePaneActivity screen = openProducts();
        for (View row : rows(top(screen))) {
            assertEquals(View.GONE, row.findViewById(R.id.product_image_layout).getVisibility());
        }
        // the store out of reach: the list says so and shows no rows
        MainApp.getInstance().getCurrentConnection().serverAddress = "http://127.0.0.1:1";
        toolbar(top(screen)).getMenu().performIdentifierAction(R.id.action_refresh, 0);
        waitUntil(() -> top(screen).getView().findViewById(R.id.empty).isShown());
        assertEquals("The store's server did not answer.", ShadowToast.getTextOfLatestToast());
        assertTrue(names(top(screen)).isEmpty());
    }

    /** Hands a code to the scanner screen as its camera view's decoder does: a result to the view's callback. */
    static void scan(BarcodeScannerActivity scanner, String code, boolean rewind) throws Exception {
        CompoundBarcodeView camera = scanner.findViewById(R.id.camera_area);
        // The decoder's result reaches the screen through the private callback field of
        // BarcodeView, read here by reflection.
        Field field = BarcodeView.class.getDeclaredField("callback");
        field.setAccessible(true);
        BarcodeCallback callback = (BarcodeCallback) field.get(camera.getBarcodeView());
        if (rewind) {
            // as if two seconds had passed since the last accepted scan
            Field delegate = callback.getClass().getDeclaredField("delegate");
            delegate.setAccessible(true);
            Object screenCallback = delegate.get(callback);
            Field last = screenCallback.getClass().getDeclaredField("lastScanTime");
            last.setAccessible(true);
            last.setLong(screenCallback, 0);
        }
        // Every code is reported as EAN_13 with no raw bytes or result points, whatever its
        // digits.
        callback.barcodeResult(new BarcodeResult(new Result(code, null, null, BarcodeFormat.EAN_13), null));
    }

    static List<String> scanned(BarcodeScannerActivity scanner) {
        ListView list = scanner.findViewById(R.id.list_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is built fresh from the adapter, so rows the list has not laid out are read
            // as well.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(rowText(row, R.id.barcode) + " " + rowText(row, R.id.name));
        }
        return rows;
    }

    @Test
    public void barcodeLookupFromTheList() throws Exception {
        connect();
        OnePaneActivity screen = openProducts();
        toolbar(top(screen)).getMenu().performIdentifierAction(R.id.action_scan_barcode, 0);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // Robolectric only records the permission request; the test grants CAMERA and delivers the
        // result itself with the same code 101.
        assertEquals(101, asked.requestCode);
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        screen.onRequestPermissionsResult(101, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        settle(300);
        Fragment search = top(screen);
        assertTrue(search instanceof BarcodeSearchFragment);
        assertEquals("Products found by barcode", toolbar(search).getTitle().toString());
        // The next activity started for a result must be the scanner, and its intent is reused to
        // build that screen.
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(BarcodeScannerActivity.class.getName(), started.intent.getComponent().getClassName());

        // setup() runs the scanner's creation through to resume, so its options menu exists before
        // the flash item is found.
        BarcodeScannerActivity scanner = Robolectric.buildActivity(BarcodeScannerActivity.class, started.intent).setup().get();
        MenuItem flash = shadowOf(scanner).getOptionsMenu().findItem(R.id.menu_flash);
        scanner.onOptionsItemSelected(flash);
        assertEquals("Flash on", flash.getTitle().toString());
        scan(scanner, "5901234123457", false);
        waitUntil(() -> scanned(scanner).get(0).endsWith("Mug The best is yet to come"));
        // within two seconds of the last scan the camera's codes are dropped; a code in the list only gets a message
        scan(scanner, "4000000000006", false);
        assertEquals(1, scanned(scanner).size());
        // The same code again, past the time limit, adds no row and only shows the message.
        scan(scanner, "5901234123457", true);
        assertEquals("This barcode is already in the list", ShadowToast.getTextOfLatestToast());
        scan(scanner, "4000000000006", true);
        // New codes go to the top of the list at index 0.
        waitUntil(() -> scanned(scanner).get(0).equals("4000000000006 Product not found"));
        // ISBN codes are looked up only by the module of cart version 1.7 and later; a row that failed is tried again
        MainApp.getInstance().getCurrentConnection().setCartVersion("1.6.1.24");
        scan(scanner, "9780306406157", true);
        waitUntil(() -> scanned(scanner).get(0).equals("9780306406157 Product not found"));
        MainApp.getInstance().getCurrentConnection().setCartVersion("1.7.6.0");
        ListView list = scanner.findViewById(R.id.list_view);
        list.getAdapter().getView(0, null, list).findViewById(R.id.refresh_image).performClick();
        waitUntil(() -> scanned(scanner).get(0).equals("9780306406157 Brown bear notebook"));
        // The working address is saved so it can be restored before the failed row is refreshed.
        String address = MainApp.getInstance().getCurrentConnection().serverAddress;
        MainApp.getInstance().getCurrentConnection().serverAddress = "http://127.0.0.1:1";
        scan(scanner, "012345678905", true);
        waitUntil(() -> scanned(scanner).get(0).equals("012345678905 No internet connection"));
        MainApp.getInstance().getCurrentConnection().serverAddress = address;
        list.getAdapter().getView(0, null, list).findViewById(R.id.refresh_image).performClick();
        waitUntil(() -> scanned(scanner).get(0).equals("012345678905 Wireless mouse"));
        // Index 2 is the not-found 4000000000006 row, between the ISBN row and the first code
        // scanned, so three rows remain.
        list.getAdapter().getView(2, null, list).findViewById(R.id.remove).performClick();
        assertEquals(Arrays.asList("012345678905 Wireless mouse", "9780306406157 Brown bear notebook",
                "5901234123457 Mug The best is yet to come"), scanned(scanner));

        // back on the list screen: the products found, and the details of one of them
        scanner.onBackPressed();
        ShadowActivity result = shadowOf(scanner);
        // Going back sets RESULT_OK; Robolectric does not pass the result on, so it is handed to
        // the list screen with the original request code.
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        screen.onActivityResult(started.requestCode, result.getResultCode(), result.getResultIntent());
        settle(200);
        // The barcode search fragment lists the products found, in the scanner's order, without
        // the removed row.
        assertEquals(Arrays.asList("Wireless mouse", "Brown bear notebook", "Mug The best is yet to come"), names(search));
        rows(search).get(1).findViewById(R.id.card_item_layout).performClick();
        waitUntil(() -> top(screen) instanceof ProductDetailsFragment && text(top(screen), R.id.product_name).length() > 0);
        // Row 1 is "Brown bear notebook", whose details show ID 4.
        assertEquals("ID: 4", text(top(screen), R.id.product_id));
    }
}
