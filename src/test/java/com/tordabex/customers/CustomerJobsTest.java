/*
 * Drives the app from launch in Robolectric, through the drawer, the date-list dialog, toolbar
 * actions, the search view and the sort and filter dialogs, then checks the texts and counts that
 * the customer screens show. Each static helper acts on the UI and then calls settle, so the next
 * lookup sees the reloaded views. top finds the screen currently shown from the last tag in the
 * activity's fragmentStack. The dashboard tests import these helpers statically. One test grants a
 * billing product, and unpaid clears it after every test.
 */
package com.tordabex.customers;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;
import com.android.vending.billing.BillingService;
import com.tordabex.MainApp;
import com.tordabex.OnePaneActivity;
import com.tordabex.StoreTestCase;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Customers list and details, and find_customer where the product form offers it, from the app's start. */
public class CustomerJobsTest extends StoreTestCase {

    /**
     * Runs after every test, so the product_edit ownership granted in
     * findCustomerFillsTheCustomerOfASpecificPrice does not carry over to later tests.
     */
    @After
    public void unpaid() {
        BillingService.clearOwnedProducts();
    }

    /**
     * Takes the last tag in fragmentStack, which is the screen pushed most recently. An empty
     * stack makes get(-1) throw, and a tag with no fragment behind it gives a
     * NullPointerException.
     */
    public static View top(OnePaneActivity screen) {
        String tag = screen.fragmentStack.get(screen.fragmentStack.size() - 1);
        return screen.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /**
     * The cast fails with ClassCastException if the id names a view that is not a TextView, and a
     * missing id gives a NullPointerException.
     */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Opens a screen from the drawer and picks an entry of its date list (10: whole period). */
    public static View open(OnePaneActivity screen, int item, int period) throws InterruptedException {
        ((NavigationView) screen.findViewById(R.id.drawer_menu)).getMenu().performIdentifierAction(item, 0);
        // The pause lets the new fragment attach before period looks it up through top.
        settle(300);
        return period(screen, period);
    }

    /**
     * The spinner tap opens an AlertDialog, and the entry at index period is clicked, with period
     * passed as both position and id. The top view is looked up again after the wait instead of
     * reusing an earlier reference.
     */
    public static View period(OnePaneActivity screen, int period) throws InterruptedException {
        top(screen).findViewById(R.id.spinner_date).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, period, period);
        // The 1500 ms wait gives the screen time to reload its data for the new range before
        // callers read it.
        settle(1500);
        return top(screen);
    }

    public static void menu(View root, int item) throws InterruptedException {
        ((Toolbar) root.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
        settle(1500);
    }

    /**
     * The search action is expanded first so its SearchView is shown before the query is typed.
     */
    public static SearchView search(View root, String query) throws InterruptedException {
        Toolbar toolbar = root.findViewById(R.id.toolbar);
        toolbar.getMenu().findItem(R.id.action_search).expandActionView();
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // Passing true submits the query instead of only setting its text.
        search.setQuery(query, true);
        settle(1500);
        return search;
    }

    /** The close button empties the query, a second tap closes the search. */
    public static void closeSearch(SearchView search) throws InterruptedException {
        search.findViewById(android.support.design.R.id.search_close_btn).performClick();
        search.findViewById(android.support.design.R.id.search_close_btn).performClick();
        settle(1500);
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, so only
     * positions currently on screen can be read here.
     */
    public static String row(View root, int position, int id) {
        RecyclerView list = root.findViewById(R.id.main_view);
        return text(list.findViewHolderForAdapterPosition(position).itemView, id);
    }

    public static int scrollToEnd(View root) throws InterruptedException {
        RecyclerView list = root.findViewById(R.id.main_view);
        // Twelve scrolls of 400 px each, 4800 px in all, with a short wait after each so the next
        // page load can start.
        for (int i = 0; i < 12; i++) {
            list.scrollBy(0, 400);
            settle(100);
        }
        settle(1500);
        // The item count is read after the final wait. In the customers test this is 26, the first
        // page of 25 plus the one row loaded on scrolling.
        return list.getAdapter().getItemCount();
    }

    /** The sort dialog of a list: the row of a sort key and its ascending choice. */
    public static void sortAscending(View root, int key) throws InterruptedException {
        menu(root, R.id.action_sorting);
        // The sort dialog's list has one row per sort key, and the ascending control of the row at
        // index key is clicked.
        ListView keys = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        keys.getAdapter().getView(key, null, keys).findViewById(R.id.sort_ascending).performClick();
        settle(1500);
    }

    public static Intent startedIntent(OnePaneActivity screen) {
        // getNextStartedActivity consumes the recorded intent, so consecutive calls return
        // consecutive starts. A chooser wraps the real intent in EXTRA_INTENT, and unwrapping it
        // lets callers check the action and extras either way.
        Intent started = shadowOf(screen).getNextStartedActivity();
        return started.getAction().equals(Intent.ACTION_CHOOSER) ? started.getParcelableExtra(Intent.EXTRA_INTENT) : started;
    }

    public static void applyWithOrdersOnly(View root, boolean checked) throws InterruptedException {
        // Opens the filter dialog, sets the with-orders-only box and confirms with the positive
        // button.
        menu(root, R.id.action_filter);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.with_orders_only)).setChecked(checked);
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        settle(1500);
    }

    @Test
    public void listSearchesFiltersSortsPagesAndRefreshes() throws Exception {
        connect();
        OnePaneActivity screen = startApp();
        View root = open(screen, R.id.item_customers, 10);
        // customers with orders only, newest first
        assertEquals("7", text(root, R.id.customers_count));
        assertEquals("Sofia Rossi", row(root, 0, R.id.customer_name));

        // The lowercase query still finds "Maria Schmidt", so the search is checked to ignore
        // case.
        SearchView search = search(root, "schmidt");
        assertEquals("1", text(root, R.id.customers_count));
        assertEquals("Maria Schmidt", row(root, 0, R.id.customer_name));
        assertEquals("Orders: 2", row(root, 0, R.id.total_orders));
        // A second query on the still-open search matches nothing, so the list gives way to the
        // empty label.
        search.setQuery("nobody", true);
        settle(1500);
        assertEquals(View.VISIBLE, root.findViewById(R.id.empty).getVisibility());
        assertEquals("No data to show", text(root, R.id.empty));
        // After closing, the count returns to 7, so the search narrows the list only while it is
        // open.
        closeSearch(search);
        assertEquals("7", text(root, R.id.customers_count));

        // with the customers without orders: 26, of which a page of 25 and the next one on scrolling
        applyWithOrdersOnly(root, false);
        assertEquals("26", text(root, R.id.customers_count));
        assertEquals(25, ((RecyclerView) root.findViewById(R.id.main_view)).getAdapter().getItemCount());
        assertEquals(26, scrollToEnd(root));

        // Sorting ascending by the key in row 1 of the sort dialog puts Amelia Jones first.
        sortAscending(root, 1);
        assertEquals("Amelia Jones", row(root, 0, R.id.customer_name));
        // A refresh reloads from the first page, giving 25 rows again, while the chosen sort order
        // is kept.
        menu(root, R.id.action_refresh);
        assertEquals(25, ((RecyclerView) root.findViewById(R.id.main_view)).getAdapter().getItemCount());
        assertEquals("Amelia Jones", row(root, 0, R.id.customer_name));

        // no status chosen elsewhere and no "with orders only": the code sets its default back and says so
        MainApp.getInstance().getCurrentConnection().orderStatuses = "-1";
        // The count of 7 after this is the with-orders-only figure from the start of the test, so
        // the default filter lists only customers with orders.
        applyWithOrdersOnly(root, false);
        assertEquals(screen.getString(R.string.the_default_value_is_set), text(screen.getWindow().getDecorView(), android.support.design.R.id.snackbar_text));
        assertEquals("", MainApp.getInstance().getCurrentConnection().orderStatuses);
        assertEquals("7", text(root, R.id.customers_count));
    }

    @Test
    public void detailsShowOrdersAndAddressesAndCallOrMailTheCustomer() throws Exception {
        connect();
        OnePaneActivity screen = startApp();
        View list = open(screen, R.id.item_customers, 10);
        // The search narrows the list to one row, so child 0 is Maria Schmidt's card.
        search(list, "schmidt");
        ((RecyclerView) list.findViewById(R.id.main_view)).getChildAt(0).findViewById(R.id.card_item_layout).performClick();
        settle(1500);
        View root = top(screen);
        assertEquals("Maria Schmidt", text(root, R.id.customer_name));
        assertEquals("2", text(root, R.id.title_id));
        assertEquals("$136.40", text(root, R.id.total_value));
        assertEquals("maria.schmidt@example.com", text(root, R.id.value_email));

        // The two orders here match the "Orders: 2" shown in the list row.
        RecyclerView orders = root.findViewById(R.id.recycler_view);
        assertEquals(2, orders.getAdapter().getItemCount());
        assertEquals("Order number: MNCQWELTO (8)", text(orders.getChildAt(0), R.id.id_order));
        View billing = ((RecyclerView) root.findViewById(R.id.billing_list)).getChildAt(0);
        View shipping = ((RecyclerView) root.findViewById(R.id.shipping_list)).getChildAt(0);
        assertEquals("Friedrichstr. 41", text(billing, R.id.address1));
        assertEquals("Lindenweg 7", text(shipping, R.id.address1));

        // The email tap starts an ACTION_SEND intent, which startedIntent unwraps if it came
        // inside a chooser.
        root.findViewById(R.id.container_email).performClick();
        Intent mail = startedIntent(screen);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"maria.schmidt@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The permission is granted first, and the test then expects a direct ACTION_CALL whose
        // tel: URI carries the billing address's phone.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        billing.findViewById(R.id.phone).performClick();
        Intent call = startedIntent(screen);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+49 30 1234567", call.getDataString());

        // Opening an order pushes OrderDetailsFragment, and the back press pops it, leaving the
        // customer details tag on top.
        orders.getChildAt(0).findViewById(R.id.card_item_layout).performClick();
        settle(1500);
        assertEquals("OrderDetailsFragment", screen.fragmentStack.get(screen.fragmentStack.size() - 1));
        screen.onBackPressed();
        settle(300);
        assertEquals("CustomerDetailsFrahment", screen.fragmentStack.get(screen.fragmentStack.size() - 1));
    }

    @Test
    public void findCustomerFillsTheCustomerOfASpecificPrice() throws Exception {
        // Owning product_edit makes the edit action available on the product screen.
        BillingService.setOwnedProduct("product_edit");
        connect();
        OnePaneActivity screen = startApp();
        ((NavigationView) screen.findViewById(R.id.drawer_menu)).getMenu().performIdentifierAction(R.id.item_products, 0);
        settle(100);
        RecyclerView products = top(screen).findViewById(R.id.main_view);
        // Polls until the first load has produced rows, since its duration varies.
        waitUntil(() -> products.getChildCount() > 0);
        products.getChildAt(0).findViewById(R.id.card_item_layout).performClick();
        settle(300);
        menu(top(screen), R.id.action_edit_product);
        Fragment edit = screen.getSupportFragmentManager().findFragmentByTag("productEditFragment");
        edit.getView().findViewById(R.id.addSpecific).performClick();
        settle(300);
        Dialog dialog = ((DialogFragment) edit.getFragmentManager().findFragmentByTag("dialog")).getDialog();
        AutoCompleteTextView customer = dialog.findViewById(R.id.customer);
        // With two letters no adapter is set and no suggestions appear, while three letters start
        // a lookup.
        customer.setText("Sc");
        settle(500);
        assertEquals(null, customer.getAdapter());
        customer.setText("Sch");
        waitUntil(() -> customer.getAdapter() != null);
        assertEquals(1, customer.getAdapter().getCount());
        // Simulates picking suggestion 0: the item listener adds the customer as a row in
        // customerContainer and empties the field.
        customer.setText((String) customer.getAdapter().getItem(0));
        customer.getOnItemClickListener().onItemClick(null, null, 0, 0);
        LinearLayout chosen = dialog.findViewById(R.id.customerContainer);
        assertEquals("Maria Schmidt (maria.schmidt@example.com)", text(chosen.getChildAt(0), R.id.customerName));
        assertTrue(customer.getText().toString().isEmpty());
    }
}
