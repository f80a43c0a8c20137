/*
 * Runs the abandoned-cart jobs against the store server that StoreTestCase starts. Each test first
 * saves a connection with connect(), starts the app at its one-pane screen and opens the cart list
 * with open(). The first test checks the header count and total, paging to the end, a search and
 * its undo, a sort and a date range. The second opens a cart's details, tries its email and phone
 * actions and the link to its customer, then opens a guest's cart. The list helpers are shared
 * with the customer and dashboard tests.
 */
package com.tordabex.abandoned_carts;

import android.Manifest;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.OnePaneActivity;
import com.tordabex.StoreTestCase;

import org.junit.Test;

import static com.tordabex.customers.CustomerJobsTest.closeSearch;
import static com.tordabex.customers.CustomerJobsTest.open;
import static com.tordabex.customers.CustomerJobsTest.row;
import static com.tordabex.customers.CustomerJobsTest.scrollToEnd;
import static com.tordabex.customers.CustomerJobsTest.search;
import static com.tordabex.customers.CustomerJobsTest.sortAscending;
import static com.tordabex.customers.CustomerJobsTest.startedIntent;
import static com.tordabex.customers.CustomerJobsTest.text;
import static com.tordabex.customers.CustomerJobsTest.top;
import static com.tordabex.dashboard.DashboardJobsTest.dataDay;
import static com.tordabex.dashboard.DashboardJobsTest.pickRange;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Abandoned carts: the list and a cart's details, from the app's start. */
public class CartJobsTest extends StoreTestCase {

    @Test
    public void listSearchesFiltersByDateSortsAndPages() throws Exception {
        connect();
        OnePaneActivity screen = startApp();
        View root = open(screen, R.id.item_abandoned_cart, 10);
        assertEquals("26", text(root, R.id.tvAbandonedCartsCount));
        assertEquals("$1128.60", text(root, R.id.tvAbandonedCartsTotalsSum));
        assertEquals("Cart ID: 26", row(root, 0, R.id.id_order));
        // The rows reached by scrolling to the end must add up to the header's count of 26, so
        // paging leaves no cart out.
        assertEquals(26, scrollToEnd(root));

        SearchView search = search(root, "guest");
        assertEquals("1", text(root, R.id.tvAbandonedCartsCount));
        assertEquals("Guest", row(root, 0, R.id.customer_name));
        // Closing the search must bring back the full list, 26 carts again.
        closeSearch(search);
        assertEquals("26", text(root, R.id.tvAbandonedCartsCount));

        sortAscending(root, 2);
        assertEquals("Cart ID: 5", row(root, 0, R.id.id_order));
        assertEquals("$11.90", row(root, 0, R.id.total_paid));

        // The list view is read anew from what pickRange returns. In that range only 3 carts worth
        // $133.10 remain, and the adapter holds exactly those 3 rows.
        root = pickRange(screen, dataDay(12, 1), dataDay(12, 16));
        assertEquals("3", text(root, R.id.tvAbandonedCartsCount));
        assertEquals("$133.10", text(root, R.id.tvAbandonedCartsTotalsSum));
        assertEquals(3, ((RecyclerView) root.findViewById(R.id.main_view)).getAdapter().getItemCount());
    }

    @Test
    public void detailsShowTheProductsAndTheCustomer() throws Exception {
        connect();
        OnePaneActivity screen = startApp();
        View list = open(screen, R.id.item_abandoned_cart, 10);
        SearchView search = search(list, "schmidt");
        ((RecyclerView) list.findViewById(R.id.main_view)).getChildAt(0).findViewById(R.id.card_item_layout).performClick();
        // settle gives the details request time to come back before the screen's top view is read.
        settle(1500);
        View root = top(screen);
        assertEquals("1", text(root, R.id.title_id));
        assertEquals("Maria Schmidt", text(root, R.id.customer_name));
        assertEquals("$52.80", text(root, R.id.total_value));
        assertEquals("Yes", text(root, R.id.value_registered));
        assertEquals("2", text(root, R.id.count));
        RecyclerView products = root.findViewById(R.id.recycler_view);
        assertEquals(2, products.getAdapter().getItemCount());
        assertEquals("Today is a good day framed poster", text(products.getChildAt(0), R.id.product_name));
        assertEquals(" Published", text(products.getChildAt(0), R.id.product_status_value));

        root.findViewById(R.id.container_email).performClick();
        // The email action must start an intent addressed to the customer's address alone.
        assertArrayEquals(new String[]{"maria.schmidt@example.com"}, startedIntent(screen).getStringArrayExtra(Intent.EXTRA_EMAIL));
        // CALL_PHONE is granted first, so that the phone action starts its tel: intent.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        root.findViewById(R.id.container_phone).performClick();
        assertEquals("tel:+49 30 1234567", startedIntent(screen).getDataString());

        // the customer's name opens the customer
        root.findViewById(R.id.customer_name).performClick();
        settle(1500);
        // The fragment tag is compared as the app spells it.
        assertEquals("CustomerDetailsFrahment", screen.fragmentStack.get(screen.fragmentStack.size() - 1));
        assertEquals("maria.schmidt@example.com", text(top(screen), R.id.value_email));

        // a guest's cart: no phone, not registered, and no customer to open
        screen.onBackPressed();
        // Two back presses: the first leaves the customer's details, the second the cart's
        // details, back to the list whose search view is reused.
        screen.onBackPressed();
        settle(300);
        // Submitting the query reloads the list with the guest's cart as its first row.
        search.setQuery("guest", true);
        settle(1500);
        ((RecyclerView) list.findViewById(R.id.main_view)).getChildAt(0).findViewById(R.id.card_item_layout).performClick();
        settle(1500);
        root = top(screen);
        assertEquals("No", text(root, R.id.value_registered));
        assertEquals(View.GONE, root.findViewById(R.id.container_phone).getVisibility());
        root.findViewById(R.id.customer_name).performClick();
        settle(300);
        // The top fragment is still the cart's details, so clicking a guest's name pushes nothing.
        assertEquals("abandonedOrderDetailFragment", screen.fragmentStack.get(screen.fragmentStack.size() - 1));
    }
}
