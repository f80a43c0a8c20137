/*
 * Exercises the product combination screens from the app's start, with the product_edit purchase
 * owned. openCombinations travels from the drawer through the product list, the details screen and
 * ProductEditFragmentPresta to the combinations. Each test then acts only through views and
 * toolbar menus. Results are checked on screen through top and shows, which read the last tag on
 * the activity's fragmentStack. They are also checked on the store server through call and
 * combination, which query its index.php over HTTP with a login hash. Each test works on a
 * different product (1, 4 and 2), so the data one test changes is not read by another.
 */
package com.tordabex.products.edit.combination;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;
import com.android.vending.billing.BillingService;
import com.daimajia.swipe.SwipeLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tordabex.OnePaneActivity;
import com.tordabex.StoreTestCase;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The combination jobs from the app's start, behind the product-edit purchase (set paid by the test): list, generate,
 * edit and save, make default and delete, against the store server on loopback.
 */
public class CombinationJobsTest extends StoreTestCase {

    /**
     * Runs after every test and clears the purchase that openCombinations sets.
     */
    @After
    public void unpaid() {
        BillingService.clearOwnedProducts();
    }

    @Test
    public void listEditAndSave() throws Exception {
        // Product 1 has four combinations, and row 1 is the default one on load.
        OnePaneActivity screen = openCombinations("Hummingbird printed t-shirt");
        View list = top(screen).getView();
        RecyclerView rows = list.findViewById(R.id.main_view);
        assertEquals("Combinations: 4", text(list, R.id.combinationsCount));
        assertEquals(4, rows.getChildCount());
        assertEquals("Size - M, Color - White", text(rows.getChildAt(1), R.id.combinationNameTextView));
        assertEquals("30", text(rows.getChildAt(1), R.id.combinationQuantityEditText));
        assertTrue(rows.getChildAt(1).findViewById(R.id.defaultCombinationTextView).isShown());
        assertFalse(rows.getChildAt(0).findViewById(R.id.defaultCombinationTextView).isShown());
        // Save stays disabled until something changes. This screen hides the ordered-products and
        // barcode actions.
        assertFalse(menu(list, R.id.action_save).isEnabled());
        assertFalse(menu(list, R.id.action_ordered_products).isVisible() || menu(list, R.id.action_scan_barcode).isVisible());

        // the quantity typed in a row, and the other fields in the combination's own screen
        ((TextView) rows.getChildAt(0).findViewById(R.id.combinationQuantityEditText)).setText("25");
        // Typing a quantity directly in a row counts as a change, which enables save.
        assertTrue(menu(list, R.id.action_save).isEnabled());
        // Row 2 opens its own edit screen. The list's views, held in list and rows, are read again
        // after returning.
        rows.getChildAt(2).findViewById(R.id.itemCombinationContainer).performClick();
        waitUntil(() -> shows(screen, "CombinationEditFragment"));
        View edit = top(screen).getView();
        assertEquals("14", text(edit, R.id.combinationQuantity));
        assertEquals("demo_1_l_b", text(edit, R.id.reference));
        assertEquals("2.000000", text(edit, R.id.impactOnPrice));
        RecyclerView images = edit.findViewById(R.id.imagesRecyclerView);
        // The product has two images, and only the second is assigned to this combination when it
        // loads.
        assertEquals(2, images.getChildCount());
        assertFalse(images.getChildAt(0).findViewById(R.id.selected_icon).isShown());
        assertTrue(images.getChildAt(1).findViewById(R.id.selected_icon).isShown());

        // a minimum above the quantity, and a bare decimal point, are refused with the code's messages
        type(edit, R.id.minimumQuantity, "20");
        // 20 is above the quantity of 14 in the field, so the error appears on the minimum's
        // TextInputLayout.
        apply(edit);
        assertEquals(string(R.string.msg_error_quantity_for_sale), ((android.support.design.widget.TextInputLayout)
                edit.findViewById(R.id.minimumQuantityTextInputLayout)).getError().toString());
        type(edit, R.id.minimumQuantity, "2");
        // ".5" has no digit before the point and is refused with a snackbar. The screen stays on
        // the edit fragment.
        type(edit, R.id.impactOnPrice, ".5");
        apply(edit);
        assertEquals(string(R.string.msg_error_decimal_input), snackbar(screen));
        assertTrue(shows(screen, "CombinationEditFragment"));

        type(edit, R.id.impactOnPrice, "3.5");
        type(edit, R.id.combinationQuantity, "7");
        type(edit, R.id.reference, "demo_1_l_b2");
        // Tapping image 0 assigns it as well, and the checkbox makes this combination the default.
        images.getChildAt(0).findViewById(R.id.imageItem).performClick();
        edit.findViewById(R.id.isDefaultCombinationCheckBox).performClick();
        apply(edit);
        waitUntil(() -> shows(screen, "CombinationFragment"));
        // Apply returns to the list, where row 2 shows 7 and the default marker has moved from row
        // 1 to row 2. The server is only written by the save below.
        assertEquals("7", text(rows.getChildAt(2), R.id.combinationQuantityEditText));
        assertTrue(rows.getChildAt(2).findViewById(R.id.defaultCombinationTextView).isShown());
        assertFalse(rows.getChildAt(1).findViewById(R.id.defaultCombinationTextView).isShown());

        // a pull to refresh over unsaved changes asks first; staying keeps them
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(list.findViewById(R.id.swipeRefreshLayout),
                "mListener")).onRefresh();
        // onRefresh is called directly on the listener read by reflection from the
        // SwipeRefreshLayout, as a pull would. The negative button stays, and settle(1100) leaves
        // time for any reload to have shown.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle(1100);
        assertEquals("7", text(rows.getChildAt(2), R.id.combinationQuantityEditText));

        assertTrue(menu(list, R.id.action_save).isEnabled());
        ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_save, 0);
        // The snackbar with the operation-completed message marks the end of the save.
        waitUntil(() -> string(R.string.msg_operation_completed).equals(snackbar(screen)));
        // Combination 3 holds every field set in its edit screen. Its images_assigned lists image
        // 2 before image 1.
        JsonObject stored = combination(1, 3);
        assertEquals("7", stored.get("quantity").getAsString());
        assertEquals("2", stored.get("minimal_quantity").getAsString());
        assertEquals("3.5", stored.get("impact_on_price").getAsString());
        assertEquals("demo_1_l_b2", stored.get("reference").getAsString());
        assertEquals("[{\"id_image\":\"2\"},{\"id_image\":\"1\"}]", stored.get("images_assigned").toString());
        assertEquals(1, stored.get("default_on").getAsInt());
        // The former default, combination 2, is cleared. Combination 1 holds the 25 typed in its
        // row, and combination 4 keeps its untouched 20.
        assertEquals(0, combination(1, 2).get("default_on").getAsInt());
        assertEquals(25, combination(1, 1).get("quantity").getAsInt());
        assertEquals(20, combination(1, 4).get("quantity").getAsInt());
        // After a successful save there is nothing unsaved, so save is disabled again.
        assertFalse(menu(list, R.id.action_save).isEnabled());
    }

    @Test
    public void generateFromChosenValues() throws Exception {
        // a product without combinations goes straight on to the generator
        OnePaneActivity screen = openCombinations("Brown bear notebook");
        // Product 4 has no combinations, so openCombinations ends in the generator.
        assertTrue(shows(screen, "GenerateCombinationsFragment"));
        View generator = top(screen).getView();
        RecyclerView rows = generator.findViewById(R.id.main_view);
        // Two collapsed group rows, Size and Color, are shown. Generate stays disabled while
        // nothing is chosen.
        waitUntil(() -> rows.getChildCount() == 2);
        assertEquals("Size", text(rows.getChildAt(0), R.id.groupNameTextView));
        assertEquals("Color", text(rows.getChildAt(1), R.id.groupNameTextView));
        assertFalse(menu(generator, R.id.generateCombinations).isEnabled());

        rows.getChildAt(0).findViewById(R.id.attributeGroupItem).performClick();
        settle(100);
        // Expanding Size inserts its four values below it, so the list grows from 2 rows to 6 and
        // XL sits at index 4.
        assertEquals(6, rows.getChildCount());
        assertEquals("XL", text(rows.getChildAt(4), R.id.attributeValueTextView));
        // Rows 1 and 2 are tapped once. Row 3 is tapped twice and ends unchecked, which leaves a
        // group count of 2.
        rows.getChildAt(1).findViewById(R.id.attributeValueViewItem).performClick();
        rows.getChildAt(2).findViewById(R.id.attributeValueViewItem).performClick();
        rows.getChildAt(3).findViewById(R.id.attributeValueViewItem).performClick();
        rows.getChildAt(3).findViewById(R.id.attributeValueViewItem).performClick();
        settle(100);
        assertEquals("2", text(rows.getChildAt(0), R.id.countOfSelectedAttributesInGroup));
        assertTrue(((android.widget.CheckBox) rows.getChildAt(2).findViewById(R.id.selected_attribute)).isChecked());
        assertFalse(((android.widget.CheckBox) rows.getChildAt(3).findViewById(R.id.selected_attribute)).isChecked());
        assertTrue(menu(generator, R.id.generateCombinations).isEnabled());

        // a pull to refresh over chosen values asks first; staying keeps them
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(generator.findViewById(R.id.swipeRefreshLayout),
                "mListener")).onRefresh();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.msg_refresh_without_generate_new_combinations),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle(1100);
        assertEquals("2", text(rows.getChildAt(0), R.id.countOfSelectedAttributesInGroup));

        ((Toolbar) generator.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.generateCombinations, 0);
        // Generating opens the list with one combination per chosen size, S and M. The server's
        // count for product 4 is expected to agree.
        waitUntil(() -> shows(screen, "CombinationFragment"));
        View list = top(screen).getView();
        RecyclerView combinations = list.findViewById(R.id.main_view);
        waitUntil(() -> combinations.getChildCount() == 2);
        assertEquals("Combinations: 2", text(list, R.id.combinationsCount));
        assertEquals("Size - S", text(combinations.getChildAt(0), R.id.combinationNameTextView));
        assertEquals("Size - M", text(combinations.getChildAt(1), R.id.combinationNameTextView));
        assertEquals(2, call("call_function=get_product_combinations&product_id=4").get("combinations_count").getAsInt());
    }

    @Test
    public void defaultAndDelete() throws Exception {
        // Product 2 has three combinations.
        OnePaneActivity screen = openCombinations("Mountain fox sweater");
        View list = top(screen).getView();
        RecyclerView rows = list.findViewById(R.id.main_view);
        assertEquals(3, rows.getChildCount());
        // The default action on row 0 makes combination 5 the default on the server and leaves
        // combination 6 with default_on set to 0.
        swipe(rows.getChildAt(0), R.id.defaultCombinationLayout);
        waitUntil(() -> rows.getChildAt(0).findViewById(R.id.defaultCombinationTextView).isShown());
        assertFalse(rows.getChildAt(1).findViewById(R.id.defaultCombinationTextView).isShown());
        assertEquals(1, combination(2, 5).get("default_on").getAsInt());
        assertEquals(0, combination(2, 6).get("default_on").getAsInt());

        // Deleting row 1 removes combination 6. The adapter drops to two items, and Size - L moves
        // up to row 1.
        swipe(rows.getChildAt(1), R.id.deleteCombinationLayout);
        waitUntil(() -> rows.getAdapter().getItemCount() == 2);
        assertEquals("Combinations: 2", text(list, R.id.combinationsCount));
        assertEquals("Size - L", text(rows.getChildAt(1), R.id.combinationNameTextView));
        assertEquals(null, combination(2, 6));

        // a combination that another client has deleted meanwhile: the server's refusal is shown
        call("call_function=delete_product_combinations&product_id=2&all=0&data=" + URLEncoder.encode("{\"combinations\":[7]}", "UTF-8"));
        swipe(rows.getChildAt(1), R.id.defaultCombinationLayout);
        // After the refusal the screen is unchanged: row 0 is still the default, and row 1's
        // default action is still shown.
        waitUntil(() -> "Combination not found".equals(snackbar(screen)));
        assertTrue(rows.getChildAt(0).findViewById(R.id.defaultCombinationTextView).isShown());
        assertTrue(rows.getChildAt(1).findViewById(R.id.defaultCombinationLayout).isShown());

        // back in the product form, a simple product has its combinations deleted, all at once
        screen.onBackPressed();
        // Back leaves the combinations and returns to the product form.
        waitUntil(() -> shows(screen, "ProductEditFragmentPresta"));
        View form = top(screen).getView();
        // Switching to a simple product asks first. The positive button accepts, after which the
        // combinations button hides and the server counts 0 combinations.
        form.findViewById(R.id.radioSimpleProduct).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !form.findViewById(R.id.btnOpenCombinations).isShown());
        assertEquals(0, call("call_function=get_product_combinations&product_id=2").get("combinations_count").getAsInt());
    }

    // ------------------------------------------------------------------ helpers

    static OnePaneActivity openCombinations(String product) throws Exception {
        // Connects and marks product_edit as owned before the app starts, so the app starts
        // already holding the purchase.
        connect();
        BillingService.setOwnedProduct("product_edit");
        OnePaneActivity screen = startApp();
        ((NavigationView) screen.findViewById(R.id.drawer_menu)).getMenu().performIdentifierAction(R.id.item_products, 0);
        // Waits until the product list is on top and has bound at least one row.
        waitUntil(() -> shows(screen, "ProductListFragment") && ((RecyclerView) top(screen).getView().findViewById(R.id.main_view)).getChildCount() > 0);
        RecyclerView products = top(screen).getView().findViewById(R.id.main_view);
        // RecyclerView binds only rows near the screen, so each position is scrolled into view and
        // settled before its view holder is read. The first row whose name matches is opened.
        for (int i = 0; i < products.getAdapter().getItemCount(); i++) {
            products.scrollToPosition(i);
            settle(30);
            View row = products.findViewHolderForAdapterPosition(i).itemView;
            if (text(row, R.id.product_name).equals(product)) {
                row.findViewById(R.id.card_item_layout).performClick();
                break;
            }
        }
        waitUntil(() -> shows(screen, "ProductDetailsFragment"));
        ((Toolbar) top(screen).getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_edit_product, 0);
        // Waits until the form is on top and its name field has loaded.
        waitUntil(() -> shows(screen, "ProductEditFragmentPresta") && text(top(screen).getView(), R.id.productName).length() > 0);
        View form = top(screen).getView();
        // When the combinations button is hidden, the product is switched to the with-combinations
        // type, which shows the button.
        if (!form.findViewById(R.id.btnOpenCombinations).isShown()) {
            form.findViewById(R.id.radioProductWithCombination).performClick();
            settle(100);
        }
        form.findViewById(R.id.btnOpenCombinations).performClick();
        // Either screen may come up: the list for a product with combinations, or the generator
        // for one without.
        waitUntil(() -> shows(screen, "CombinationFragment") || shows(screen, "GenerateCombinationsFragment"));
        // Gives the screen that came up time to bind its rows before the caller reads them.
        settle(300);
        return screen;
    }

    static Fragment top(OnePaneActivity screen) {
        // The last tag on fragmentStack names the fragment on top.
        return screen.getSupportFragmentManager().findFragmentByTag(screen.fragmentStack.get(screen.fragmentStack.size() - 1));
    }

    static boolean shows(OnePaneActivity screen, String name) {
        Fragment f = top(screen);
        // Compares simple class names and also requires a view, so a fragment whose view is not
        // yet created counts as not shown.
        return f != null && f.getView() != null && f.getClass().getSimpleName().equals(name);
    }

    static String text(View root, int id) {
        // The cast expects the view with this id to be a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void type(View root, int id, String value) {
        ((TextView) root.findViewById(id)).setText(value);
    }

    static MenuItem menu(View root, int id) {
        // Reads the item from the toolbar inside the given view, so each screen's own menu is
        // used.
        return ((Toolbar) root.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Opens the row's swipe layout and taps the action it reveals. */
    static void swipe(View row, int action) {
        ((SwipeLayout) row.findViewById(R.id.swipe)).open(false);
        // open(false) opens the row without animation, so the revealed action can be clicked at
        // once.
        row.findViewById(action).performClick();
    }

    static void apply(View edit) throws InterruptedException {
        ((Toolbar) edit.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_apply, 0);
        // Gives the apply time to take effect before the caller checks the result.
        settle(100);
    }

    static String string(int id) {
        // Resolves the message from the app's resources, so comparisons use the same text the app
        // shows.
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }

    static String snackbar(OnePaneActivity screen) {
        // findViewById returns null when no snackbar is in the window, and the helper then returns
        // null.
        TextView text = screen.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** A call to the store server as another client of the store makes it. */
    static JsonObject call(String query) throws Exception {
        // The hash is the MD5 of the login followed by the MD5 of the password.
        String hash = md5("admin" + md5("demo1234"));
        // Requests go over loopback to the port of the server currently running, with the query
        // appended after the hash.
        URL url = new URL("http://127.0.0.1:" + server.port() + "/index.php?hash=" + hash + "&" + query);
        // The reader is closed by try-with-resources. The response must be a JSON object, or
        // getAsJsonObject throws.
        try (InputStreamReader in = new InputStreamReader(url.openStream(), "UTF-8")) {
            return new JsonParser().parse(in).getAsJsonObject();
        }
    }

    /** The combination as the server now holds it. */
    static JsonObject combination(int product, int id) throws Exception {
        // Scans the product's combinations for a matching combination_id and returns null when
        // none matches, as happens after a delete.
        for (com.google.gson.JsonElement e : call("call_function=get_product_combinations&product_id=" + product).getAsJsonArray("combinations")) {
            if (e.getAsJsonObject().get("combination_id").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    static String md5(String s) throws Exception {
        // BigInteger with signum 1 keeps the digest positive, and %032x pads it to 32 hex digits,
        // so leading zero bytes are not lost.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
    }
}
