/*
 * Loads one abandoned cart's details from the store server and pushes them into an
 * AbandonedCartDetailsView. setCart is the entry point: it reloads when the cart id changes, or
 * when the active connection differs from the one recorded at the last load. load cancels any
 * running task, clears the view through refresh, and runs an AsyncTask that requests
 * "get_abandoned_cart_details". On success, the reply's "cart_info" replaces the cart, and the
 * header, contact rows and "cart_products" list are bound in that order. task, position,
 * customerId and view are inherited from DetailPresenter.
 */
package com.tordabex.abandoned_carts.details;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.tordabex.MainApp;
import com.tordabex.abandoned_carts.AbandonedCartModel;
import com.tordabex.base.detail.DetailPresenter;
import com.tordabex.connection.QueryParams;
import com.tordabex.connection.ServerConnection;
import com.tordabex.connection.ServerSelection;
import com.tordabex.products.ProductModel;
import com.tordabex.util.ConnectionErrorHandler;
import com.tordabex.util.DateUtils;
import com.tordabex.util.VersionUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// This class is used to get data from server, and to bind data to view.
class AbandonedCartDetailsPresenter extends DetailPresenter {
    /**
     * Set by setCart and then replaced by the server's copy in parseCart. It must be non-null when
     * load runs, because its id is read to build the request.
     */
    private AbandonedCartModel cart;

    AbandonedCartDetailsPresenter(AbandonedCartDetailsView view) {
        super(view);
    }

    @Override
    public void load() {
        // cancel(true) also interrupts the background request. The old task's onCancelled runs
        // later on the main thread and sees that task has been replaced, so it leaves the view
        // alone.
        if(task!=null && task.getStatus()== AsyncTask.Status.RUNNING) {
            task.cancel(true);
        }
        QueryParams params = new QueryParams();
        params.put("call_function", "get_abandoned_cart_details");
        // "show" and "page" are always sent as 25 and 1, so this class only ever requests the
        // first page.
        params.put("cart_id", String.valueOf(cart.getCardId()));
        params.put("show", String.valueOf(25));
        params.put("page", "1");

        if(task != null) task.cancel(true);

        // Records which connection this load used. setCart compares this value to decide whether a
        // switch of store needs a reload.
        position = MainApp.getInstance().getCurrentConnection().id;
        task = new AsyncTask<QueryParams, Void, ServerSelection>() {
            @Override
            protected ServerSelection doInBackground(QueryParams... params) {
                return request(params);
            }

            // Runs on the main thread before the request starts. It clears the previous cart's
            // contact data, then shows the loading state.
            protected void onPreExecute() {
                refresh();
                AbandonedCartDetailsPresenter.this.view.showLoading();
            }

            @Override
            protected void onCancelled() {
                // Only the task that is still current may change the view. A task cancelled
                // because a newer load replaced it returns here.
                if (AbandonedCartDetailsPresenter.this.task != this) return;
                AbandonedCartDetailsPresenter.this.view.hideLoading();
                AbandonedCartDetailsPresenter.this.view.showEmpty();
            }

            protected ServerSelection request(QueryParams ... params){
                // A new connection is made for each request, bound to whichever store is current
                // when the background work runs.
                ServerConnection connection = new ServerConnection();
                connection.setStore(MainApp.getInstance().getCurrentConnection());
                connection.setRequestParams(params[0]);
                return connection.execute();
            }

            @Override
            protected void onPostExecute(ServerSelection result) {
                handleResult(result);
            }

            // parseCart must run before bindCartInfo, because it replaces cart with the server's
            // copy. hasError() being true is treated as an error and reported using result.errorId.
            protected void handleResult(ServerSelection result) {
                view.hideLoading();
                // A null result, an error result (which also shows the message for errorId), and a
                // result without JSON all end in the empty state. Only a result with JSON binds
                // any data.
                if (result == null) {
                    view.showEmpty();
                } else if (result.hasError()) {
                    view.showToast(ConnectionErrorHandler.getInstance().getErrorMessage(result.errorId));
                    view.showEmpty();
                } else if (result.json == null) {
                    view.showEmpty();
                } else {
                    view.hideEmpty();
                    parseCart(result.json);
                    bindCartInfo();
                    bindProducts(result.json);
                }
            }
        };

        task.execute(params);
    }

    /**
     * Example: if the previous cart had id 12 and the new one also has 12 on the same connection,
     * nothing reloads, though the field is still replaced. A new id such as 15 binds the header at
     * once and loads. The same id after the connection switched loads without rebinding the header
     * first; the header is rebound when the result arrives.
     */
    void setCart(AbandonedCartModel cart) {
        AbandonedCartModel prevCart = this.cart;
        this.cart = cart;

        /*
        reload when another cart is set or the current connection has changed
        */
        if(prevCart == null || prevCart.getCardId() != this.cart.getCardId()){
            bindHeader();
            load();
        } else if(position != MainApp.getInstance().getCurrentConnection().id) {
            load();
        }
    }

    /**
     * Uses the current cart, which after a successful load is the server's copy with contact
     * fields filled.
     */
    void callPhone() {
        ((AbandonedCartDetailsView)view).callPhone(cart.getPhone());
    }

    void sendEmail() {
        ((AbandonedCartDetailsView)view).sendEmail(cart.getEmail());
    }

    /**
     * Clears the product list and the contact values and hides the contact section, so the
     * previous cart's data does not show while loading. The header is not cleared.
     */
    @Override
    public void refresh() {
        ((AbandonedCartDetailsView)view).reloadProducts();

        ((AbandonedCartDetailsView)view).setPhone("");
        ((AbandonedCartDetailsView)view).setEmail("");
        ((AbandonedCartDetailsView)view).setRegistered("");
        ((AbandonedCartDetailsView)view).setCustomer("");
        ((AbandonedCartDetailsView)view).setPhone("");

        ((AbandonedCartDetailsView)view).hideContactDetails();
    }

    /**
     * If "cart_info" is missing, the error is logged and the old cart is kept. customerId becomes
     * 0 when "id_customer" is absent, because optInt is used.
     */
    private void parseCart(JSONObject json) {
        JSONObject cartInfoJson = null;
        try {
            cartInfoJson = json.getJSONObject("cart_info");
            customerId = cartInfoJson.optInt("id_customer");
        } catch (JSONException e) {
            timber.log.Timber.e(e);
        }
        if (cartInfoJson == null) return;
        Gson gson = new Gson();
        // Replaces the whole cart object. Keys missing from "cart_info" leave their fields null,
        // which bindCartInfo treats as absent.
        cart = gson.fromJson(cartInfoJson.toString(), AbandonedCartModel.class);
    }

    private void bindCartInfo() {
        bindHeader();

        // check if data for contact fields exist
        if (cart.getAccount_registered() == null && cart.getPhone() == null
                && cart.getEmail() == null) {
            ((AbandonedCartDetailsView)view).hideContactDetails();
        } else {
            ((AbandonedCartDetailsView)view).showContactDetails();
            ((AbandonedCartDetailsView)view).setEmail(cart.getEmail());
            ((AbandonedCartDetailsView)view).setRegistered(cart.getAccount_registered());
            ((AbandonedCartDetailsView)view).setCustomer(cart.getCustomer());

            if (TextUtils.isEmpty(cart.getPhone())) {
                ((AbandonedCartDetailsView)view).hidePhone();
            } else {
                ((AbandonedCartDetailsView)view).showPhone();
            }

            if (TextUtils.isEmpty(cart.getAccount_registered())) {
                ((AbandonedCartDetailsView)view).hideRegistered();
            } else {
                ((AbandonedCartDetailsView)view).showRegistered();
            }

            if (TextUtils.isEmpty(cart.getEmail())) {
                ((AbandonedCartDetailsView)view).hideEmail();
            } else {
                ((AbandonedCartDetailsView)view).showEmail();
            }

            ((AbandonedCartDetailsView)view).setPhone(cart.getPhone());
        }
    }

    /**
     * A missing "cart_products" array still calls showProducts with an empty list. The count comes
     * from "cart_products_count", or 0 if it is absent.
     */
    private void bindProducts(JSONObject json) {
        JSONArray productsResponse = null;

        try {
            productsResponse = json.getJSONArray("cart_products");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Gson gson = new Gson();
        List<ProductModel> products = new ArrayList<>();
        if (productsResponse != null) {
            // Each product is parsed on its own, so a malformed entry is logged and skipped
            // without dropping the rest.
            for (int i = 0, length = productsResponse.length(); i < length; i++) {
                ProductModel product;
                try {
                    String productJson = productsResponse.getJSONObject(i).toString();
                    product = gson.fromJson(productJson, ProductModel.class);
                    if (product != null) products.add(product);
                } catch (JSONException | NumberFormatException | JsonSyntaxException e) {
                    timber.log.Timber.e(e);
                }
            }
        }

        ((AbandonedCartDetailsView)view).showProducts(products, json.optInt("cart_products_count"));
    }

    /**
     * Each header value is set only when it is non-null, so a missing value leaves the text
     * already shown. The total and customer are rendered as HTML.
     */
    private void bindHeader() {
        if(cart == null) return;

        if (cart.getDate_add() != null) {
            ((AbandonedCartDetailsView) view).setDate(DateUtils.formatDateTime(cart.getDate_add()));
        }

        if (cart.getCart_total() != null) {
            ((AbandonedCartDetailsView) view).setTotalText(VersionUtils.fromHtml(cart.getCart_total()));
        }

        if (cart.getCustomer() != null) {
            ((AbandonedCartDetailsView) view).setSpannedText(VersionUtils.fromHtml(cart.getCustomer()));
        }

        if (cart.getId_cart() != null) {
            ((AbandonedCartDetailsView) view).setTitle(cart.getId_cart());
        }
    }
}
