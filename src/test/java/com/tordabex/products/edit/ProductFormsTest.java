/*
 * Drives three product edit forms end to end. For each form, show restarts the store server with
 * the cart named by the storeserver.cart system property, starts the paid app, binds a
 * ProductModel that carries only the product id, and pushes the form onto the one-pane screen. It
 * then waits until the form's name field is filled. Each test reads the loaded values, types and
 * selects new ones, saves from the toolbar and expects the "Done" toast. It then refreshes and
 * asserts that the reloaded fields equal what was typed. The @After hook clears owned billing
 * products, so no purchase is carried into the next test.
 */
package com.tordabex.products.edit;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;
import com.android.vending.billing.BillingService;
import com.tordabex.OnePaneActivity;
import com.tordabex.StoreTestCase;
import com.tordabex.base.detail.DetailFragment;
import com.tordabex.products.ProductModel;
import com.tordabex.products.SpinnerItem;
import com.tordabex.products.edit.form.ProductEditOpenCartFragment;
import com.tordabex.products.edit.woocommerce.ProductEditFragmentWoocommerce;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import storeserver.StoreServer;

import static com.tordabex.products.edit.ProductEditTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The other edit forms of the code: the older form (modules below 57), the OpenCart form and the WooCommerce form,
 * each shown in the one-pane screen as the product details show the edit form, against the server in that cart's shape.
 */
public class ProductFormsTest extends StoreTestCase {

    /**
     * JUnit runs this after every test, whether it passed or failed, so each test starts with no
     * owned products.
     */
    @After
    public void unpaid() {
        BillingService.clearOwnedProducts();
    }

    /** The server restarted with the edit data of the given cart, the app started and connected, the form shown for a product. */
    private static View show(String cart, DetailFragment form, long productId, int nameId) throws Exception {
        // The shared server is stopped and started again so that the new instance comes up with
        // the cart named here. The property is cleared right after start, so it does not stay set
        // for later tests.
        server.stop();
        System.setProperty("storeserver.cart", cart);
        // The new instance replaces the shared server field, so the helpers that follow talk to
        // it.
        server = StoreServer.start(0);
        System.clearProperty("storeserver.cart");
        OnePaneActivity screen = paidApp();
        // Only the id is set on the model. That is why the wait below watches the name field, not
        // the bind, to know that the product's data has arrived.
        ProductModel product = new ProductModel();
        product.setProduct_id(productId);
        form.bindItem(product);
        screen.showFragment("productEditFragment", form);
        settle(100);
        // nameId differs per form (product_name in the older form, productName in the others), so
        // the caller passes the field whose non-empty text marks the load as done.
        waitUntil(() -> text(form.getView(), nameId).length() > 0);
        return form.getView();
    }

    /**
     * The cast relies on the form's views living in the OnePaneActivity, which pickImage is given.
     */
    private static OnePaneActivity screen(View root) {
        return (OnePaneActivity) root.getContext();
    }

    @Test
    public void olderFormSaves() throws Exception {
        // Product 8 from the prestashop data, shown in the older form. It loads demo_8 as its
        // reference, and its SKU row is hidden in this form.
        View root = show("prestashop", new ProductEditFragment(), 8, R.id.product_name);
        assertEquals("demo_8", text(root, R.id.reference));
        assertEquals(View.GONE, root.findViewById(R.id.row_sku).getVisibility());
        type(root, R.id.product_name, "Silent mouse");
        type(root, R.id.reference, "demo_8o");
        type(root, R.id.quantity, "33");
        type(root, R.id.price_tax_excluded, "22.5");
        type(root, R.id.description_short_value, "<p>Old form.</p>");
        select(root, R.id.taxes_spinner, 3);
        settle(100);
        // The save is judged by its toast. refresh_list then reloads the form, so the assertions
        // below read what the server stored, not what was left in the fields.
        toolbar(root, R.id.action_save);
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        toolbar(root, R.id.refresh_list);
        assertEquals("Silent mouse", text(root, R.id.product_name));
        assertEquals("demo_8o", text(root, R.id.reference));
        assertEquals("33", text(root, R.id.quantity));
        // The price comes back with six decimals, so 22.5 typed is read back as 22.500000.
        assertEquals("22.500000", text(root, R.id.price_tax_excluded));
        assertEquals("<p>Old form.</p>", text(root, R.id.description_short_value));
        // The tax spinner must reload on the same position, 3, that was selected before the save.
        assertEquals(3, ((Spinner) root.findViewById(R.id.taxes_spinner)).getSelectedItemPosition());
    }

    @Test
    public void openCartFormSavesFieldsSpecialsAndImages() throws Exception {
        // Product 1 from the opencart data. It loads an empty jan field, shipping set to yes, one
        // main image and a gallery that holds only image 2.
        View root = show("opencart", new ProductEditOpenCartFragment(), 1, R.id.productName);
        assertEquals("TS-HB", text(root, R.id.model));
        assertEquals("demo_1", text(root, R.id.sku));
        assertEquals("4006381333931", text(root, R.id.ean));
        assertEquals("036000291452", text(root, R.id.upc));
        assertEquals("", text(root, R.id.jan));
        assertTrue(((RadioButton) root.findViewById(R.id.shipping_yes)).isChecked());
        ViewGroup main = root.findViewById(R.id.imageMainList), gallery = root.findViewById(R.id.imageList);
        assertEquals(1, main.getChildCount());
        assertEquals("2", ids(gallery));

        // An empty name is refused with a toast. The name is then typed again so the real save
        // below can go through.
        type(root, R.id.productName, "");
        toolbar(root, R.id.action_save);
        assertEquals("The product name cannot be empty", ShadowToast.getTextOfLatestToast());

        type(root, R.id.productName, "Hummingbird tee");
        type(root, R.id.model, "TS-HB2");
        type(root, R.id.price_tax_excluded, "25.9");
        type(root, R.id.quantity, "50");
        type(root, R.id.minimum_quantity, "3");
        type(root, R.id.sku, "demo_1s");
        type(root, R.id.jan, "4900000000001");
        type(root, R.id.isbn, "9780306406157");
        type(root, R.id.description_value, "<p>Tee.</p>");
        ((RadioButton) root.findViewById(R.id.shipping_no)).setChecked(true);
        ((RadioButton) root.findViewById(R.id.subtrack_stock_no)).setChecked(true);
        ((CompoundButton) root.findViewById(R.id.enable_product)).setChecked(false);
        // Spinner positions chosen here are checked after the reload by the labels they stand for,
        // not by position.
        select(root, R.id.manufacturer, 3);
        select(root, R.id.tax_class, 2);
        select(root, R.id.out_of_stock_status, 2);
        // two new specials, the second closed: the first keeps its place in what is sent
        root.findViewById(R.id.add_special).performClick();
        root.findViewById(R.id.add_special).performClick();
        settle(100);
        ((ViewGroup) root.findViewById(R.id.conteiner_special)).getChildAt(1).findViewById(R.id.btn_close).performClick();
        ViewGroup special = (ViewGroup) ((ViewGroup) root.findViewById(R.id.conteiner_special)).getChildAt(0);
        type(special, R.id.price, "19.99");
        type(special, R.id.priority, "1");
        // a new main image, a new gallery image, and gallery image 2 deleted
        root.findViewById(R.id.imageMainAdd).performClick();
        popup(R.id.choose_from_library);
        pickImage(screen(root), 0xff1565c0);
        // a gallery image over the server's limit: the app asks, then sends it compressed
        root.findViewById(R.id.imageAdd).performClick();
        popup(R.id.choose_from_library);
        pickImage(screen(root), 0);
        // The question appears as the latest dialog. Its positive button accepts sending the image
        // compressed.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The image is larger than the server allows. It will be compressed before it is sent.",
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the work started by the accepted dialog, so the new gallery image is in place
        // before image 2 is removed.
        awaitBackgroundTasks();
        // The gallery view for image 2 is found by view id 2. Its popup menu offers delete.
        root.findViewById(2).performClick();
        popup(R.id.delete);
        // After the delete, the gallery holds only the newly picked image, which is shown with id
        // -1 while it is not yet on the server.
        assertEquals("-1", ids(gallery));
        toolbar(root, R.id.action_save);
        assertEquals("Done", ShadowToast.getTextOfLatestToast());

        // the images go up on their own threads: reloaded until the new main image is the cover
        retry(() -> {
            toolbar(root, R.id.refresh_list);
                // Each pass refreshes from the server. The loop stops once the gallery ids begin
                // with 1 followed by another id.
                return ids(gallery).startsWith("1 ");
        });
        assertEquals("Hummingbird tee", text(root, R.id.productName));
        assertEquals("TS-HB2", text(root, R.id.model));
        // Unlike the older form, the OpenCart price comes back exactly as typed, 25.9, without
        // extra decimals.
        assertEquals("25.9", text(root, R.id.price_tax_excluded));
        assertEquals("50", text(root, R.id.quantity));
        assertEquals("3", text(root, R.id.minimum_quantity));
        assertEquals("demo_1s", text(root, R.id.sku));
        assertEquals("4900000000001", text(root, R.id.jan));
        assertEquals("9780306406157", text(root, R.id.isbn));
        assertEquals("<p>Tee.</p>", text(root, R.id.description_value));
        assertTrue(((RadioButton) root.findViewById(R.id.shipping_no)).isChecked());
        assertTrue(((RadioButton) root.findViewById(R.id.subtrack_stock_no)).isChecked());
        assertFalse(((CompoundButton) root.findViewById(R.id.enable_product)).isChecked());
        // Manufacturer position 3 must reload as Studio Design, tax class 2 as Reduced rate (10%),
        // and stock status 2 as Out Of Stock.
        assertEquals("Studio Design", ((SpinnerItem) ((Spinner) root.findViewById(R.id.manufacturer)).getSelectedItem()).getLabel());
        assertEquals("Reduced rate (10%)", ((SpinnerItem) ((Spinner) root.findViewById(R.id.tax_class)).getSelectedItem()).getLabel());
        assertEquals("Out Of Stock", ((SpinnerItem) ((Spinner) root.findViewById(R.id.out_of_stock_status)).getSelectedItem()).getLabel());
        special = (ViewGroup) ((ViewGroup) root.findViewById(R.id.conteiner_special)).getChildAt(0);
        // Only one special exists after the reload, because the closed one was never part of the
        // save.
        assertEquals(1, ((ViewGroup) root.findViewById(R.id.conteiner_special)).getChildCount());
        assertEquals("19.99", text(special, R.id.price));
        assertEquals("1", text(special, R.id.priority));
        // the old cover 1 is a gallery image beside the new one
        assertEquals(1, main.getChildCount());
        // Two gallery entries are expected: the old cover 1 and the new gallery image. Image 2 is
        // not among them.
        assertEquals(2, ids(gallery).split(" ").length);
    }

    @Test
    public void wooCommerceFormSavesFieldsAndMainImage() throws Exception {
        // Product 8 from the woocommerce data. Its regular price label includes a currency sign,
        // its manage-stock and reviews boxes load checked, and its gallery loads empty.
        View root = show("woocommerce", new ProductEditFragmentWoocommerce(), 8, R.id.productName);
        assertEquals("24.50", text(root, R.id.regularPriceValue));
        assertEquals("Regular price ($)", text(root, R.id.regularPriceLabel));
        assertTrue(((CheckBox) root.findViewById(R.id.manageStockValue)).isChecked());
        assertTrue(((CheckBox) root.findViewById(R.id.enableReviewsValue)).isChecked());
        ViewGroup main = root.findViewById(R.id.imageMainList), gallery = root.findViewById(R.id.imageList);
        assertEquals(1, main.getChildCount());
        assertEquals("", ids(gallery));

        // a grouped product has neither the manage-stock nor the sold-individually row; back to simple, both return
        select(root, R.id.productType, 1);
        // settle gives the type spinner's selection handling time to run before the row
        // visibilities are read.
        settle(100);
        assertEquals(View.GONE, root.findViewById(R.id.manageStockRow).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.soldIndividuallyRow).getVisibility());
        select(root, R.id.productType, 0);
        settle(100);
        assertEquals(View.VISIBLE, root.findViewById(R.id.manageStockRow).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.soldIndividuallyRow).getVisibility());

        type(root, R.id.productName, "Silent mouse");
        type(root, R.id.regularPriceValue, "25.90");
        type(root, R.id.salePriceValue, "19.90");
        type(root, R.id.skuValue, "demo_8w");
        type(root, R.id.stockQuantityValue, "12");
        type(root, R.id.description, "<p>Silent.</p>");
        type(root, R.id.shortDescription, "<p>Quiet.</p>");
        ((CheckBox) root.findViewById(R.id.soldIndividuallyValue)).setChecked(true);
        ((CheckBox) root.findViewById(R.id.enableReviewsValue)).setChecked(false);
        select(root, R.id.statusValue, 2);
        select(root, R.id.allowBackordersSpinner, 1);
        // Only the main image is replaced from the library. Nothing is done to the gallery, so the
        // only gallery change comes from the old cover moving there.
        root.findViewById(R.id.imageMainAdd).performClick();
        popup(R.id.choose_from_library);
        pickImage(screen(root), 0xff6a1b9a);
        // Lets the picked image settle into the form before the save is triggered.
        settle(100);
        toolbar(root, R.id.action_save);
        assertEquals("Done", ShadowToast.getTextOfLatestToast());

        // reloaded until the new main image is the cover and the old one, 7, a gallery image
        retry(() -> {
            toolbar(root, R.id.refresh_list);
            // The loop ends only when the gallery holds exactly the id 7 and nothing else.
            return ids(gallery).equals("7");
        });
        assertEquals("Silent mouse", text(root, R.id.productName));
        assertEquals("25.90", text(root, R.id.regularPriceValue));
        assertEquals("19.90", text(root, R.id.salePriceValue));
        assertEquals("demo_8w", text(root, R.id.skuValue));
        assertEquals("12", text(root, R.id.stockQuantityValue));
        assertEquals("<p>Silent.</p>", text(root, R.id.description));
        assertEquals("<p>Quiet.</p>", text(root, R.id.shortDescription));
        assertTrue(((CheckBox) root.findViewById(R.id.soldIndividuallyValue)).isChecked());
        assertFalse(((CheckBox) root.findViewById(R.id.enableReviewsValue)).isChecked());
        // Status position 2 and backorders position 1 must survive the save and the reload.
        assertEquals(2, ((Spinner) root.findViewById(R.id.statusValue)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) root.findViewById(R.id.allowBackordersSpinner)).getSelectedItemPosition());
        assertEquals(1, main.getChildCount());
    }
}
