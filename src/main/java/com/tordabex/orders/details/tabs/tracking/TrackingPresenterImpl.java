/*
 * Drives the order tracking tab by running background tasks and passing their results to the view
 * on the main thread. loadCarriers fills the status options with items from WidgetItemHelper.
 * saveTrackingNumber sends the tracking number and, only when asked and only if that call has no
 * error, a status change, then reports the outcome in toasts. loadOrderStatuses fetches statuses
 * from the store server, records the check time per connection, replaces the stored statuses for
 * that connection and then calls loadCarriers so the options reflect the new data. The view must
 * be an OrderTrackingFragment, because its context and activity are obtained by casting it.
 */
package com.tordabex.orders.details.tabs.tracking;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.ProductApi;
import com.tordabex.connection.QueryParams;
import com.tordabex.connection.ServerConnection;
import com.tordabex.connection.ServerSelection;
import com.tordabex.database.StoreStatusDao;
import com.tordabex.util.ConnectionErrorHandler;
import com.tordabex.util.VersionUtils;
import com.tordabex.util.WidgetItemHelper;
import com.tordabex.preferences.PreferenceController;
import com.tordabex.products.SpinnerItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import com.tordabex.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TrackingPresenterImpl implements TrackingPresenter {

    /**
     * Besides receiving UI calls, the view is cast to OrderTrackingFragment to reach its context
     * and activity, so any other TrackingView implementation fails with a ClassCastException.
     */
    private TrackingView view;
    private Context context;
    private Resources resources;

    /**
     * The fragment must already have a context here, because its resources are looked up once and
     * reused for every later message.
     */
    TrackingPresenterImpl(TrackingView view) {
        this.view = view;
        this.context = ((OrderTrackingFragment) this.view).getContext();
        this.resources = this.context.getResources();
    }

    @Override
    public void loadCarriers() {
        new AsyncTask<Void, Void, SpinnerItem[]>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // onPreExecute runs on the main thread before doInBackground, so the loader is
                // visible for the whole load.
                view.showStatusLoader();
            }

            protected SpinnerItem[] loadItems(Void... voids){
                return WidgetItemHelper.loadWidgetItems(((OrderTrackingFragment)view).getContext());
            }

            protected void showCarriers(SpinnerItem[] result) {
                super.onPostExecute(result);

                view.setStatusOptions(result);
                // Selection must come after setStatusOptions, since the current status can only be
                // selected once the options exist.
                view.selectCurrentStatus();
                view.hideStatusLoader();
            }

            @Override
            protected void onPostExecute(SpinnerItem[] result) {
                showCarriers(result);
            }

            @Override
            protected SpinnerItem[] doInBackground(Void... voids) {
                return loadItems(voids);
            }
        }.execute();
    }

    @Override
    public void saveTrackingNumber(String orderId, String trackingNumber, String revertStatus, boolean sendNotification, boolean revertOrderStatus) {
        new AsyncTask<Void, Void, ArrayList<ServerSelection>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                view.showProgress();
            }

            // Index 0 always holds the tracking update. A second entry is added only when
            // revertOrderStatus is true and the update has no error, for example one result when
            // the update fails and two when it succeeds with revert requested.
            protected ArrayList<ServerSelection> saveInBackground(Void... voids) {
                ArrayList<ServerSelection> results = new ArrayList<>();
                // Runs on the worker thread, so this call may block on the network without
                // freezing the UI.
                results.add(ProductApi.getInstance().updateTrackNumber(orderId, trackingNumber, ((OrderTrackingFragment)view).getActivity(), sendNotification));
                if (revertOrderStatus && !results.get(0).hasError()) {
                    results.add(ProductApi.getInstance().changeOrderStatus(orderId, revertStatus, ((OrderTrackingFragment)view).getActivity()));
                }

                return results;
            }

            protected void showSaveResult(ArrayList<ServerSelection> result) {
                // Only this step checks for a missing view; other callbacks use it directly.
                if (view == null) { return; }

                view.hideProgress();
                // The dialog is closed before any outcome is shown, so it is also closed on the
                // silent exit and on the error exits below.
                view.dismissEditDialog();

                // this result code ends the handling without a message
                if (result.get(0).errorId == 1555578) {
                    return;
                } else {
                    // A missing response body gets the generic try-again message, and nothing else
                    // is parsed.
                    if (result.get(0).json == null) {
                        view.showToast(resources.getString(R.string.err_saving_tracking_number_try));
                        return;
                    }
                }

                try {
                    // The flag is compared as text: org.json's getString coerces a boolean true to
                    // "true", so either form counts as success.
                    if (result.get(0).json.has("success") && result.get(0).json.getString("success").equals("true")) {
                        view.showToast(resources.getString(R.string.saving_tracking_number_success));
                    } else if (result.get(0).json.has("error") && result.get(0).json.getString("error").length() > 0) {
                        // The server's error text is shown verbatim when it is non-empty.
                        view.showToast(result.get(0).json.getString("error"));
                    } else {
                        view.showToast(resources.getString(R.string.err_saving_tracking_number));
                    }

                    // Checked independently of the outcome above, so a second toast can follow the
                    // first.
                    if (result.get(0).json.has("mail_sent_error") && result.get(0).json.getString("mail_sent_error").length() > 0) {
                        String errorCode = result.get(0).json.getString("mail_sent_error");

                        String errorDescription = resources.getString(R.string.email_sending_error) + " " + errorCode;

                        // For example, code "206" shows the email error text, then " 206: ", then
                        // the SMTP-settings hint. Codes other than 205–208 show only the prefix
                        // and the code.
                        switch (errorCode) {
                            case "205":
                                errorDescription += ": " + resources.getString(R.string.err_invalid_server_port) + " "
                                        + resources.getString(R.string.err_check_smtp_settings);
                                break;
                            case "206":
                                errorDescription += ": " + resources.getString(R.string.err_check_smtp_settings);
                                break;
                            case "207":
                                errorDescription += ": " + resources.getString(R.string.unknown_php_mail_error);
                                break;
                            case "208":
                                errorDescription += ": " + resources.getString(R.string.err_check_smtp_settings);
                                break;
                        }
                        view.showToast(errorDescription);
                    }
                } catch (JSONException e) {
                    // A parse failure is only logged, and any toast not yet shown is skipped.
                    Logger.error(e);
                }
            }

            @Override
            protected void onPostExecute(ArrayList<ServerSelection> result) {
                showSaveResult(result);
            }


            @Override
            protected ArrayList<ServerSelection> doInBackground(Void... voids) {
                return saveInBackground(voids);
            }
        }.execute();
    }

    @Override
    public void loadOrderStatuses() {
        new AsyncTask<Void, Void, JSONArray>() {

            @Override
            protected void onPreExecute() {
                view.showStatusLoader();
                // Hiding the refresh control while the load runs stops the user from starting
                // another one until a result arrives.
                view.hideStatusRefresh();
            }

            protected JSONArray fetchOrderStatuses(Void... params) {
                QueryParams queryParams = new QueryParams();
                // The server picks its handler from call_function, so this name selects the status
                // list request.
                queryParams.put("call_function", "get_orders_statuses");

                ServerConnection conn = new ServerConnection();
                conn.setActivity(((OrderTrackingFragment)view).getActivity());
                conn.setStore(MainApp.getInstance().getCurrentConnection());
                conn.replaceParams(queryParams);
                conn.setReportResult(true);

                // Runs synchronously on the worker thread. The conversion result may be null,
                // which saveOrderStatuses treats the same as an empty list.
                return VersionUtils.toJsonArray(conn.execute());
            }

            protected void saveOrderStatuses(JSONArray jsonStatuses) {
                // The check time is stored per connection id only when the fetch returned statuses.
                Calendar calendar = Calendar.getInstance();
                Date now = new Date();
                calendar.setTime(now);
                // The Calendar only wraps the current Date, so this is the current epoch time in
                // milliseconds.
                long currentTime = calendar.getTimeInMillis();

                int currentConnectionId = MainApp.getInstance().getCurrentConnection().id;
                PreferenceController controller = new PreferenceController(context);

                // A null array and an empty array both take the error branch, leaving the stored
                // time and statuses unchanged.
                if (jsonStatuses != null && jsonStatuses.length() > 0) {
                    // The key is per connection, e.g. connection id 3 gives
                    // "last_statuses_check_3".
                    controller.remove("last_statuses_check_" + currentConnectionId);
                    controller.putLong("last_statuses_check_" + currentConnectionId, currentTime);
                    List<ContentValues> valuesList = new ArrayList<>();
                    for (int i = 0; i < jsonStatuses.length(); i++) {
                        // A malformed entry is logged and skipped, and the remaining entries are
                        // still saved.
                        try {
                            JSONObject jsonStatus = jsonStatuses.getJSONObject(i);

                            ContentValues valuesForDB = new ContentValues();
                            valuesForDB.put("conn_id", currentConnectionId);
                            valuesForDB.put("code", jsonStatus.getString("st_id"));
                            valuesForDB.put("name", jsonStatus.getString("st_name"));
                            valuesList.add(valuesForDB);
                        } catch (JSONException e) {
                            Logger.error(e);
                        }
                    }

                    StoreStatusDao statusDao = new StoreStatusDao(context);
                    // Database work runs in a nested background task. Deleting before saving
                    // replaces this connection's statuses instead of merging them. loadCarriers
                    // runs only after both finish, so it reads the new data.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            statusDao.deleteStoreStatuses(currentConnectionId);
                            statusDao.saveStoreStatuses(valuesList);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void unused) {
                            loadCarriers();
                        }
                    }.execute();

                    // This runs right after the nested task starts, not after it finishes, and
                    // loadCarriers shows the loader again when it begins.
                    view.hideStatusLoader();
                    view.showStatusRefresh();
                } else {
                    // no statuses received: let the common handler report it
                    ConnectionErrorHandler errorHandler = new ConnectionErrorHandler(context, ((OrderTrackingFragment)view).getActivity());
                    errorHandler.handleErrorCode(1555565);

                    // Both branches end with the loader hidden and refresh shown, so the user can
                    // retry.
                    view.hideStatusLoader();
                    view.showStatusRefresh();
                }
            }

            @Override
            protected void onPostExecute(JSONArray jsonStatuses) {
                saveOrderStatuses(jsonStatuses);
            }

            @Override
            protected JSONArray doInBackground(Void... params) {
                return fetchOrderStatuses(params);
            }
        }.execute();
    }
}
