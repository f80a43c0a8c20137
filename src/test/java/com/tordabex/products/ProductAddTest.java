/*
 * Exercises the products list through Robolectric for two jobs that add products to the store:
 * adding from the list's add button, and loading the list's next page. The add test taps the
 * button once unpaid and expects the billing stub's cancellation toast. It then marks
 * "product_edit" as owned, opens a fresh app and fills the ProductEditFragmentPresta form twice.
 * After each save it goes back, refreshes the list and checks the count and the newest rows. The
 * paging test posts twenty products through ProductApi, refreshes, and scrolls a laid-out
 * RecyclerView to its end until every product is in the adapter.
 */
package com.tordabex.products;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.VirtueMart.MobileAssistant.R;
import com.android.vending.billing.BillingService;
import com.tordabex.OnePaneActivity;
import com.tordabex.ProductApi;
import com.tordabex.StoreTestCase;
import com.tordabex.products.edit.presta.ProductEditFragmentPresta;
import com.tordabex.products.list.ProductListFragment;
import com.tordabex.products.list.ProductsPresenter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static com.tordabex.products.ProductJobsTest.names;
import static com.tordabex.products.ProductJobsTest.openProducts;
import static com.tordabex.products.ProductJobsTest.text;
import static com.tordabex.products.ProductJobsTest.toolbar;
import static com.tordabex.products.ProductJobsTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Adding a product from the products list (behind the product-edit purchase), and the list's next page; both add
 * products to the store, so they have a server of their own.
 */
public class ProductAddTest extends StoreTestCase {

    @After
    public void unpaid() {
        // Owned purchases are static BillingService state, so without clearing them the paid state
        // of one test would carry into the next.
        BillingService.clearOwnedProducts();
    }

    @Test
    public void addAProductFromTheList() throws Exception {
        connect();
        OnePaneActivity screen = openProducts();
        // unpaid, the add button starts the purchase, which the store answers as cancelled
        top(screen).getView().findViewById(R.id.fab).performClick();
        // The cancelled purchase opens no form, so the list fragment must still be on top
        // afterwards.
        settle(300);
        assertEquals("The purchase was cancelled", ShadowToast.getTextOfLatestToast());
        assertTrue(top(screen) instanceof ProductListFragment);

        BillingService.setOwnedProduct("product_edit");
        // The paid run uses an app started after the purchase is owned.
        OnePaneActivity paid = openProducts();
        Fragment list = top(paid);
        // This count from the label is the baseline: the two saves below must raise it to count +
        // 1 and then count + 2.
        int count = Integer.parseInt(text(list, R.id.count));
        list.getView().findViewById(R.id.fab).performClick();
        // Waiting for tax_class to be shown, not only for the fragment type, ensures the form is
        // filled in before its fields are typed into.
        waitUntil(() -> top(paid) instanceof ProductEditFragmentPresta && ((View) top(paid).getView().findViewById(R.id.tax_class)).isShown());
        View form = top(paid).getView();
        // An empty product id label marks the form as a new product, not an edit of an existing
        // one.
        assertEquals("", text(top(paid), R.id.productIdValue));
        ((EditText) form.findViewById(R.id.productName)).setText("Desk lamp");
        ((EditText) form.findViewById(R.id.reference)).setText("demo_lamp");
        ((EditText) form.findViewById(R.id.price)).setText("19.9");
        ((EditText) form.findViewById(R.id.quantity)).setText("5");
        toolbar(top(paid)).getMenu().performIdentifierAction(R.id.action_save, 0);
        // The "Done" toast is the sign that the save went through; the wait fails if it never
        // shows.
        waitUntil(() -> "Done".equals(ShadowToast.getTextOfLatestToast()));

        paid.onBackPressed();
        settle(300);
        assertTrue(top(paid) instanceof ProductListFragment);
        // list still refers to the list fragment found before the form opened, so its toolbar and
        // count label are the ones read after going back.
        toolbar(list).getMenu().performIdentifierAction(R.id.action_refresh, 0);
        waitUntil(() -> text(list, R.id.count).equals(String.valueOf(count + 1)));
        assertEquals("Desk lamp", names(list).get(0));
        // The newest product heads the list, and the typed "19.9" is shown with two decimals as
        // "$19.90".
        assertEquals("Price: $19.90", ProductJobsTest.rowText(ProductJobsTest.rows(list).get(0), R.id.product_price));

        // a second tap opens an empty form again, and its save adds a second product
        list.getView().findViewById(R.id.fab).performClick();
        waitUntil(() -> top(paid) instanceof ProductEditFragmentPresta && ((View) top(paid).getView().findViewById(R.id.tax_class)).isShown());
        View second = top(paid).getView();
        assertEquals("", text(top(paid), R.id.productIdValue));
        // The second form is blank: nothing of "Desk lamp" is carried over from the first add.
        assertEquals("", ((EditText) second.findViewById(R.id.productName)).getText().toString());
        ((EditText) second.findViewById(R.id.productName)).setText("Watering can");
        ((EditText) second.findViewById(R.id.reference)).setText("demo_can");
        // Clearing the toasts removes the earlier "Done", so the wait below can only pass on this
        // save's own toast rather than at once.
        ShadowToast.reset();
        toolbar(top(paid)).getMenu().performIdentifierAction(R.id.action_save, 0);
        waitUntil(() -> "Done".equals(ShadowToast.getTextOfLatestToast()));
        paid.onBackPressed();
        settle(300);
        toolbar(list).getMenu().performIdentifierAction(R.id.action_refresh, 0);
        waitUntil(() -> text(list, R.id.count).equals(String.valueOf(count + 2)));
        // Newest first: the second product sits above the first one added.
        assertEquals("Watering can", names(list).get(0));
        assertEquals("Desk lamp", names(list).get(1));
    }

    @Test
    public void theNextPageWhenTheListIsScrolledDown() throws Exception {
        connect();
        OnePaneActivity screen = openProducts();
        // Twenty products go straight through the API with the screen as context, and each reply
        // must carry a product_id.
        for (int i = 0; i < 20; i++) {
            JSONObject product = new JSONObject().put("name", "Pencil " + i).put("reference", "pencil_" + i);
            assertTrue(ProductApi.getInstance().addProduct(screen, product).has("product_id"));
        }
        Fragment list = top(screen);
        toolbar(list).getMenu().performIdentifierAction(R.id.action_refresh, 0);
        // The count must reach at least 28 once the twenty additions are counted.
        waitUntil(() -> Integer.parseInt(text(list, R.id.count)) >= 28);
        int count = Integer.parseInt(text(list, R.id.count));
        RecyclerView view = list.getView().findViewById(R.id.main_view);
        // After the refresh the adapter holds only the first page, 25 rows, of the larger total.
        assertEquals(25, view.getAdapter().getItemCount());
        // A RecyclerView lays out and scrolls only once measured; a 600 by 1200 viewport plus a
        // 100000 pixel scroll carries it past the last loaded row, which brings in the next page.
        view.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 600, 1200);
        view.scrollBy(0, 100000);
        // Paging is complete when the adapter's item count equals the count label, for example 28
        // rows for a count of 28.
        waitUntil(() -> view.getAdapter().getItemCount() == count);
        // The last product held by the presenter is the oldest in the store.
        assertEquals("Hummingbird printed t-shirt",
                ((ProductsPresenter) ((ProductListFragment) list).getPresenter()).getProducts().get(count - 1).getProduct_name());
    }
}
