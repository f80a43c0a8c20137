/*
 * Drives the product edit form opened from a product's details. Static helpers start a paid app,
 * open the first row's details and then the form, type into fields, run toolbar actions, click
 * popup menu items and feed a generated image through the chooser. Every save is checked by going
 * back and reopening the form, which loads the product again. The image test repeats that reopen
 * until the upload shows, since it completes on the app's own threads. After each test the owned
 * purchases are cleared, which the unpaid test relies on.
 */
package com.tordabex.products.edit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;
import com.android.vending.billing.BillingService;
import com.tordabex.OnePaneActivity;
import com.tordabex.StoreTestCase;
import com.tordabex.products.edit.presta.model.Country;
import com.tordabex.products.edit.presta.model.Currency;
import com.tordabex.products.edit.presta.model.CustomerGroup;
import com.tordabex.products.edit.presta.model.Manufacturer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Product edit in the PrestaShop form that the product details open (the server's default cart), and the unpaid path. */
public class ProductEditTest extends StoreTestCase {

    @After
    public void unpaid() {
        // Owned purchases are static BillingService state, so clearing them keeps a paid test from
        // leaving the next one paid.
        BillingService.clearOwnedProducts();
    }

    /** With the purchase (set paid by the test), the app started and connected. */
    static OnePaneActivity paidApp() throws InterruptedException {
        // The purchase and the storage write permission are both in place before the app starts.
        BillingService.setOwnedProduct("product_edit");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        connect();
        return startApp();
    }

    /** The products list from the drawer, then the details of its first row (the newest product, id 8). */
    static Fragment openDetails(OnePaneActivity screen) throws InterruptedException {
        ((NavigationView) screen.findViewById(R.id.drawer_menu)).getMenu().performIdentifierAction(R.id.item_products, 0);
        settle(100);
        // The list is found by its "productsFragment" tag; the wait needs an adapter with more
        // than one item and at least one laid-out child before the first row is clicked.
        RecyclerView rows = screen.getSupportFragmentManager().findFragmentByTag("productsFragment").getView().findViewById(R.id.main_view);
        waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 1 && rows.getChildCount() > 0);
        rows.getChildAt(0).findViewById(R.id.card_item_layout).performClick();
        settle(300);
        // The lookup gives null if the details fragment has not been added after the wait.
        return screen.getSupportFragmentManager().findFragmentByTag("productDetailsFragment");
    }

    /** The edit action of the details' toolbar; returns the edit form's view once it is filled. */
    static View edit(OnePaneActivity screen) throws InterruptedException {
        Fragment details = screen.getSupportFragmentManager().findFragmentByTag("productDetailsFragment");
        ((Toolbar) details.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_edit_product, 0);
        settle(100);
        Fragment edit = screen.getSupportFragmentManager().findFragmentByTag("productEditFragment");
        // A non-empty product name means the form has loaded the product.
        waitUntil(() -> text(edit.getView(), R.id.productName).length() > 0);
        return edit.getView();
    }

    /** Back to the details, and the edit form opened again. */
    static View reopen(OnePaneActivity screen) throws InterruptedException {
        // Back from the form returns to the details, whose edit action opens a form that loads the
        // product again.
        screen.onBackPressed();
        settle(200);
        return edit(screen);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void type(View root, int id, String value) {
        ((TextView) root.findViewById(id)).setText(value);
    }

    static void select(View root, int id, int position) {
        ((Spinner) root.findViewById(id)).setSelection(position);
    }

    static void toolbar(View root, int action) throws InterruptedException {
        ((Toolbar) root.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(action, 0);
        // Each toolbar action waits a full second, enough for a save to reach the server before
        // the test goes on.
        settle(1000);
    }

    /** Clicks an item of the popup menu shown last. */
    static void popup(int itemId) throws InterruptedException {
        // The popup's ListView is found by walking its content view, and each item whose id
        // matches is clicked; with no match nothing is clicked.
        ListView list = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(null, i, i);
            }
        }
        settle(100);
    }

    private static ListView findList(View view) {
        // Depth-first search of the view tree, returning the first ListView found or null when
        // there is none.
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }

    /** An image picked in the chooser the screen opened last: a PNG file of the given colour, or of noise (over 8 MB) for 0. */
    static void pickImage(OnePaneActivity screen, int color) throws Exception {
        File file = File.createTempFile("picked", ".png");
        // Colour 0 asks for a 1600 by 1600 bitmap of noise, any other colour for a flat 64 by 48
        // one.
        Bitmap bitmap = Bitmap.createBitmap(color == 0 ? 1600 : 64, color == 0 ? 1600 : 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        java.util.Random noise = new java.util.Random(1);
        for (int y = 0; color == 0 && y < bitmap.getHeight(); y++) {
            int[] row = new int[bitmap.getWidth()];
            // Each pixel is a random value with its alpha forced opaque, and the fixed seed 1
            // makes the same file every run; random pixels leave PNG compression little to remove.
            for (int x = 0; x < row.length; x++) row[x] = noise.nextInt() | 0xff000000;
            bitmap.setPixels(row, 0, row.length, 0, y, row.length, 1);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The screen must have started a chooser; the file's uri goes back as its result, and the
        // wait lets the app finish handling the image.
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        awaitBackgroundTasks();
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /** Tries the check (which reloads what it looks at) until it holds, for what the app sends on its own threads. */
    static void retry(Check check) throws Exception {
        // The loop has 60 seconds and no pause between tries, so each check has to do its own
        // reload.
        long end = System.currentTimeMillis() + 60000;
        while (!check.holds()) {
            assertTrue("not seen after reloads", System.currentTimeMillis() < end);
        }
    }

    /** The ids of the image views of a list (-1: an image added here, not yet saved). */
    static String ids(ViewGroup list) {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only visible image views count, and their ids are joined by spaces, for example "7
            // -1" after adding one image to image 7.
            if (list.getChildAt(i).getVisibility() == View.VISIBLE) ids.append(' ').append(list.getChildAt(i).getId());
        }
        return ids.toString().trim();
    }

    @Test
    public void prestaFormSavesFieldsAndSpecificPrices() throws Exception {
        OnePaneActivity screen = paidApp();
        openDetails(screen);
        View root = edit(screen);
        assertEquals("Wireless mouse", text(root, R.id.productName));
        // The price comes back with six decimals, so 24.5 shows as "24.500000".
        assertEquals("24.500000", text(root, R.id.price));

        type(root, R.id.productName, "");
        toolbar(root, R.id.action_save);
        assertEquals("The product name cannot be empty", ShadowToast.getTextOfLatestToast());

        type(root, R.id.productName, "Silent wireless mouse");
        type(root, R.id.price, "26.5");
        // The field gets a lone decimal point first, then the real value of 13, which is read back
        // as "13.000000".
        type(root, R.id.costPrice, "."); // a cost price begun with its decimal point
        type(root, R.id.costPrice, "13");
        type(root, R.id.quantity, "44");
        type(root, R.id.reference, "demo_8b");
        type(root, R.id.description_short, "<p>Quiet clicks.</p>");
        type(root, R.id.description, "<p>Silent optical mouse.</p>");
        type(root, R.id.metaTitle, "Silent mouse");
        ((CompoundButton) root.findViewById(R.id.enable_product)).setChecked(false);
        select(root, R.id.manufacturer, 1);
        select(root, R.id.tax_class, 2);
        // The short wait lets the spinner selections take effect before the save.
        settle(100);
        toolbar(root, R.id.action_save);
        assertEquals("Done", ShadowToast.getTextOfLatestToast());

        root = reopen(screen);
        assertEquals("Silent wireless mouse", text(root, R.id.productName));
        assertEquals("26.500000", text(root, R.id.price));
        assertEquals("13.000000", text(root, R.id.costPrice));
        assertEquals("44", text(root, R.id.quantity));
        assertEquals("demo_8b", text(root, R.id.reference));
        assertEquals("<p>Quiet clicks.</p>", text(root, R.id.description_short));
        assertEquals("<p>Silent optical mouse.</p>", text(root, R.id.description));
        assertEquals("Silent mouse", text(root, R.id.metaTitle));
        assertFalse(((CompoundButton) root.findViewById(R.id.enable_product)).isChecked());
        assertEquals("Studio Design", ((Manufacturer) ((Spinner) root.findViewById(R.id.manufacturer)).getSelectedItem()).getValue());
        assertEquals(2, ((Spinner) root.findViewById(R.id.tax_class)).getSelectedItemPosition());

        // a specific price: the dialog lists "all" and the store's currencies, countries and groups
        root.findViewById(R.id.addSpecific).performClick();
        settle(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Spinner currencies = dialog.findViewById(R.id.spinnerCurrncies);
        Spinner countries = dialog.findViewById(R.id.spinnerCountries);
        Spinner groups = dialog.findViewById(R.id.spinnerGroups);
        // Each spinner includes the "all" entry, so these counts are 3 currencies, 6 countries and
        // 4 groups from the store.
        assertEquals(4, currencies.getCount());
        assertEquals(7, countries.getCount());
        assertEquals(5, groups.getCount());
        currencies.setSelection(2);
        countries.setSelection(3);
        groups.setSelection(4);
        // Without a discount the dialog refuses to close and shows its message.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(100);
        assertEquals("Fill in the discount, and the product price unless the initial price is kept.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        type(dialog.getWindow().getDecorView(), R.id.discount, "5");
        type(dialog.getWindow().getDecorView(), R.id.productPrice, "20");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(100);
        assertFalse(dialog.isShowing());
        // The new specific price is sent to the store only by this save.
        toolbar(root, R.id.action_save);

        root = reopen(screen);
        ViewGroup prices = root.findViewById(R.id.specificPriceContainer);
        assertEquals(2, prices.getChildCount()); // header and the price
        View row = prices.getChildAt(1);
        assertEquals("20.00", text(row, R.id.price));
        // The discount row shows " - " before it and two decimals, so 5 becomes " - 5.00".
        assertEquals(" - 5.00", text(row, R.id.discount));
        // a saved price opens read-only, without its save button
        row.findViewById(R.id.item_specific_price).performClick();
        settle(100);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Euro", ((Currency) ((Spinner) dialog.findViewById(R.id.spinnerCurrncies)).getSelectedItem()).getName());
        assertEquals("France", ((Country) ((Spinner) dialog.findViewById(R.id.spinnerCountries)).getSelectedItem()).getName());
        assertEquals("Wholesale", ((CustomerGroup) ((Spinner) dialog.findViewById(R.id.spinnerGroups)).getSelectedItem()).getName());
        assertFalse(dialog.findViewById(R.id.discount).isEnabled());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        dialog.dismiss();
        // Removing the price and saving leaves the container without even its header row on
        // reopening.
        row.findViewById(R.id.iconRemove).performClick();
        toolbar(root, R.id.action_save);

        root = reopen(screen);
        assertEquals(0, ((ViewGroup) root.findViewById(R.id.specificPriceContainer)).getChildCount());
    }

    @Test
    public void prestaImagesAreUploadedAndDeleted() throws Exception {
        OnePaneActivity screen = paidApp();
        openDetails(screen);
        View root = edit(screen);
        // The product starts with a single image, whose view id is 7.
        assertEquals("7", ids(root.findViewById(R.id.images_list)));

        root.findViewById(R.id.imageAdd).performClick();
        popup(R.id.choose_from_library);
        pickImage(screen, 0xff2e7d32);
        // The picked image shows as -1 until the save uploads it.
        assertEquals("7 -1", ids(root.findViewById(R.id.images_list)));
        toolbar(root, R.id.action_save);

        View[] shown = new View[1];
        // The one-element array keeps the last reopened view, which the lambda cannot assign to a
        // local; each try reopens the form until two image ids are shown.
        retry(() -> ids((shown[0] = reopen(screen)).findViewById(R.id.images_list)).split(" ").length == 2);
        root = shown[0];
        String added = ids(root.findViewById(R.id.images_list)).split(" ")[1];
        // Image views carry the image id as their view id, so view 7 is the original image,
        // deleted through its popup.
        root.findViewById(7).performClick();
        popup(R.id.delete);
        toolbar(root, R.id.action_save);

        root = reopen(screen);
        // Only the uploaded image is left after the delete is saved.
        assertEquals(added, ids(root.findViewById(R.id.images_list)));
    }

    @Test
    public void unpaidEditStartsThePurchaseInstead() throws Exception {
        // No purchase is set here, so the edit action goes to billing, which cancels; no edit
        // fragment is added and the details stay visible.
        connect();
        OnePaneActivity screen = startApp();
        Fragment details = openDetails(screen);
        ((Toolbar) details.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_edit_product, 0);
        settle(300);
        assertEquals("The purchase was cancelled", ShadowToast.getTextOfLatestToast());
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("productEditFragment"));
        assertTrue(details.isVisible());
    }
}
