/*
 * Loads one customer's details from the current store connection in an AsyncTask and pushes the
 * results into a CustomerDetailsView. setCustomer decides whether to reload. load cancels a
 * running task, records the connection id in position, and builds the query. The task then fills
 * the header from the cached model and clears the tabs before the request. After the request it
 * routes null, error or empty replies to the empty state. applyCustomerInfo copies the returned
 * user fields back into the CustomerModel and refreshes the header from it.
 */
package com.tordabex.customers.details;

import android.os.AsyncTask;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.base.detail.DetailPresenter;
import com.tordabex.base.detail.DetailView;
import com.tordabex.connection.QueryParams;
import com.tordabex.connection.ServerConnection;
import com.tordabex.connection.ServerSelection;
import com.tordabex.customers.list.CustomerModel;
import com.tordabex.util.ConnectionErrorHandler;

import org.json.JSONObject;

class CustomerDetailsPresenter extends DetailPresenter {

    private CustomerModel customer;

    CustomerDetailsPresenter(DetailView view) {
        super(view);
    }

    void setCustomer(CustomerModel customer){
        CustomerModel old = this.customer;
        this.customer = customer;
        // Reloads when there was no previous customer or the id changed. The comparison calls
        // getId_customer on both customers.
        if(old == null || !old.getId_customer().equals(customer.getId_customer()))
            load();

        // Also reloads after the user switches store connection. Because load records the current
        // id in position, this check is false right after the first branch fires, so one call
        // starts at most one load.
        if(position != MainApp.getInstance().getCurrentConnection().id)
            load();
    }

    @Override
    public void load() {
        // Cancelling the running request lets its onCancelled see that task has been replaced and
        // leave the view alone.
        if(task != null && task.getStatus() == AsyncTask.Status.RUNNING)
            task.cancel(true);

        position = MainApp.getInstance().getCurrentConnection().id;

        QueryParams params = new QueryParams();
        params.put("call_function", "get_customers_info");
        params.put("user_id", customer.getId_customer());
        // Unregistered customers are looked up by e-mail
        if(customer.getId_customer().equals("-1"))
            params.put("email", customer.getEmail());
        // Requests the first page with a page size of 25.
        params.put("show", String.valueOf(25));
        params.put("page", "1");

        task = new AsyncTask() {

            @Override
            protected void onPreExecute() {
                ((CustomerDetailsView)view).setCustomerName(customer.getName());
                ((CustomerDetailsView)view).setTitle(customer.getId_customer().equals("-1") ?
                        MainApp.getInstance().getResources().getString(R.string.not_registered) : customer.getId_customer());
                ((CustomerDetailsView)view).setDate(customer.getDate_add());
                ((CustomerDetailsView)view).setDate(customer.getDate_add());
                // Clears the total, the email row and the tabs before the spinner, so stale data
                // from an earlier customer is not shown during the load.
                refresh();

                view.showLoading();
            }

            @Override
            protected ServerSelection doInBackground(Object[] queryParams) {
                return loadCustomerInfo((QueryParams[])queryParams);
            }

            protected ServerSelection loadCustomerInfo(QueryParams... params) {
                ServerConnection connection = new ServerConnection();
                connection.setStore(MainApp.getInstance().getCurrentConnection());
                connection.replaceParams(params[0]);
                return connection.execute();
            }

            @Override
            protected void onCancelled() {
                // A superseded task returns early, so it cannot hide the spinner or blank the view
                // for the newer request.
                if (task != this)
                    return;
                view.hideLoading();
                view.showEmpty();
            }

            @Override
            protected void onPostExecute(Object response) {
                deliverResult((ServerSelection) response);
            }

            protected void deliverResult(ServerSelection selection) {
                view.hideLoading();
                if (selection == null) {
                    view.showEmpty();
                    return;
                }

                // hasError marks an error response; its errorId selects the message shown in the
                // toast.
                if(selection.hasError()){
                    view.showToast(ConnectionErrorHandler.getInstance().getErrorMessage(selection.errorId));
                    view.showEmpty();
                } else {
                    if (selection.json == null) {
                        view.showEmpty();
                    } else {
                        view.hideEmpty();
                        applyCustomerInfo(selection.json);

                    }
                }
            }

        }.execute(new QueryParams[]{params});
    }

    void onEmailClick() {
        ((CustomerDetailsView)view).sendEmail(customer.getEmail());
    }

    @Override
    public void refresh() {
        ((CustomerDetailsView)view).setTotal("-.--");
        ((CustomerDetailsView)view).setEmail("");
        ((CustomerDetailsView)view).hideEmailRow();
        ((CustomerDetailsView)view).refreshOrders();
        ((CustomerDetailsView)view).refreshProfile();
        ((CustomerDetailsView)view).refreshMessages();
        ((CustomerDetailsView)view).refreshAddresses();
    }

    private void applyCustomerInfo(JSONObject json){

        ((CustomerDetailsView)view).showBillingInfo(json);
        ((CustomerDetailsView)view).showAddresses(json);

        // optString yields "" for missing keys, so a user_info without "email" overwrites the
        // cached email with an empty string.
        JSONObject user_info = json.optJSONObject("user_info");
        if (user_info != null) {
            customer.setFull_name(user_info.optString("full_name"));
            customer.setDate_add(user_info.optString("date_add"));
            customer.setEmail(user_info.optString("email"));
        }

        ((CustomerDetailsView)view).setCustomerName(customer.getName());
        ((CustomerDetailsView)view).setDate(customer.getDate_add());
        ((CustomerDetailsView)view).setEmail(customer.getEmail());
        ((CustomerDetailsView)view).setTotal(json.optString("sum_ords"));
        ((CustomerDetailsView)view).showEmailRow();
    }
}
