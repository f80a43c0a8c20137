/*
 * Lets the user pick a new status for one order from the store's status list and sends it to the
 * server for the current connection. openStatusDialog builds the dialog straight from the
 * StoreStatusDao cache when SettingsHelper reports the check key as dated today. Otherwise
 * LoadStatusesTask fetches the list, onStatusesLoaded stamps the key, saveStatuses replaces the
 * cached rows and showStatusDialog builds the dialog from the database. Apply stores the picked
 * row in selectedStatus and runs ChangeStatusTask, whose handleResponse updates the order and
 * passes it to the open order and customer fragments. The isBusy, progressDialog and dialog fields
 * are shared by these steps and by both background tasks.
 */
package com.tordabex.orders;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.OnePaneActivity;
import com.tordabex.ParentActivity;
import com.tordabex.TwoPaneActivity;
import com.tordabex.base.OrderCallback;
import com.tordabex.connection.QueryParams;
import com.tordabex.connection.ServerConnection;
import com.tordabex.connection.ServerSelection;
import com.tordabex.database.StoreStatusDao;
import com.tordabex.preferences.PreferenceController;
import com.tordabex.util.ConnectionErrorHandler;
import com.tordabex.util.SettingsHelper;
import com.tordabex.util.VersionUtils;
import com.tordabex.products.SpinnerItem;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.tordabex.util.Logger;

public class OrderStatusChanger {

    Activity activity;
    OrderModel order;

    AlertDialog dialog;
    /**
     * Set by openStatusDialog and cleared when a dialog is shown or a load or change finishes or
     * is cancelled. Only openStatusDialog reads it, so Refresh and Apply are not held back by it.
     */
    boolean isBusy;
    Context context;
    /**
     * Replaced by each task's onPreExecute and dismissed by whichever later step finishes that
     * load or change.
     */
    ProgressDialog progressDialog;

    /**
     * The cached row picked on Apply, holding code and name. sendStatusChange and handleResponse
     * both read it, so it must be set before ChangeStatusTask starts.
     */
    ContentValues selectedStatus;

    public OrderStatusChanger(Context context, Activity activity, OrderModel order) {
        this.context = context;
        this.activity = activity;
        this.order = order;
    }

    /**
     * Returns at once while a load is running or the dialog is already open, so repeated taps do
     * not start a second fetch.
     */
    public void openStatusDialog() {

        if (isBusy) {
            return;
        } else if (dialog != null && dialog.isShowing()) {
            return;
        }else{
            isBusy = true;
        }
        SettingsHelper settingsHelper = SettingsHelper.getInstance();
        // Each connection id has its own check time, so one store's cached list does not stand in
        // for another's.
        String lastStatusesCheckKey = "last_statuses_check_"
                + MainApp.getInstance().getCurrentConnection().id;

        if (settingsHelper.isDateToday(lastStatusesCheckKey)) {
            showStatusDialog();
        } else {
            new LoadStatusesTask().execute();
        }
    }

    private void saveStatuses(JSONArray statuses) {
        Logger.logInfo("Add order statuses");

        // A null or empty list ends the flow here. The spinner is closed, isBusy is cleared, the
        // error goes to ConnectionErrorHandler and the cached rows stay untouched.
        if (statuses == null || statuses.length() <= 0) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            isBusy = false;
            new ConnectionErrorHandler(context, activity)
                    .handleErrorCode(1555565);
            Logger.logError("No store statuses found");
            return;
        }
        List<ContentValues> statusValues = new ArrayList<>();

        for (int i = 0; i < statuses.length(); i++) {

            // An entry lacking st_id or st_name is logged and skipped, so statusValues can end up
            // shorter than the server array, or even empty.
            try {
                JSONObject st = statuses.getJSONObject(i);
                ContentValues v = new ContentValues();
                v.put("conn_id", MainApp.getInstance().getCurrentConnection().id);
                v.put("code", st.getString("st_id"));
                v.put("name", st.getString("st_name"));
                statusValues.add(v);
            } catch (JSONException e) {
                Logger.logError(e);
            }
        }

        // Deleting before saving replaces this connection's cached list instead of appending to
        // it. If every entry was skipped, the cache ends up empty and showStatusDialog reports the
        // missing statuses.
        StoreStatusDao dao = new StoreStatusDao(context);
        dao.deleteStoreStatuses(MainApp.getInstance().getCurrentConnection().id);
        dao.saveStoreStatuses(statusValues);

        showStatusDialog();
    }

    /**
     * Statuses are always read back from the database rather than from the fetched array, so the
     * cached path and the fetch path build the same dialog.
     */
    private void showStatusDialog() {
        Logger.logInfo("Create change order status dialog");

        final StoreStatusDao dao = new StoreStatusDao(context);

        final List<ContentValues> statusValues = dao.getStoreStatuses(MainApp.getInstance()
                .getCurrentConnection().id);
        if (statusValues == null || statusValues.size() <= 0) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            isBusy = false;
            new ConnectionErrorHandler(context, activity)
                    .handleErrorCode(1555565);
            Logger.logError("No store statuses found");
            return;
        }
        // Create spinner items
        int selectedPosition = -1;
        // items and statusValues share indexes, which lets Apply map the checked list row back to
        // its cached row.
        SpinnerItem[] items = new SpinnerItem[statusValues.size()];
        String[] labels = new String[statusValues.size()];

        for (int i = 0; i < statusValues.size(); i++) {
            ContentValues v = statusValues.get(i);
            String name = v.get("name").toString();
            labels[i] = name;
            items[i] = new SpinnerItem(v.get("code").toString(), name);

            // Pre-selects the row whose code equals the order's status code, which itself falls
            // back to ord_status_code. With no match selectedPosition stays -1 and no row starts
            // checked; if two rows share a code, the later one wins.
            if (order.getStatus_code() != null
                    && order.getStatus_code().equals(v.get("code").toString())) {
                selectedPosition = i;
            }
        }

        // Create and show dialog
        if (dialog != null && dialog.isShowing()) {
            // Refresh runs this method again while the dialog is open, so the old dialog is
            // cancelled before a new one replaces the field.
            dialog.cancel();
        }

        LayoutInflater factory = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        final String dialogTitle = context.getResources()
                .getString(R.string.change_status);

        builder.setTitle(dialogTitle);

            builder.setTitle(R.string.str_orders_statuses);

        // Given a null listener here because the button only exists after show. The real handler
        // is attached below, and a listener set directly on the button keeps the dialog open when
        // tapped.
        builder.setNeutralButton("Refresh", null);

        final SingleChoiceStatusAdapter adapter =new SingleChoiceStatusAdapter(
                context, R.layout.my_select_dialog_singlechoice, items,
                selectedPosition
        );
        // No click listener is passed here; row taps are handled by the OnItemClickListener set on
        // the ListView below.
        builder.setAdapter(adapter, null);

        builder.setPositiveButton(
                context.getResources().getString(R.string.btn_apply),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        AlertDialog dlg = (AlertDialog) dialog;
                        ListView lv = dlg.getListView();

                        // With no checked row, Apply only closes the dialog. Otherwise the row
                        // index picks the ContentValues at the same index in statusValues.
                        int selectedPos = lv.getCheckedItemPosition();

                        if (selectedPos < 0) {
                            return;
                        }
                        selectedStatus = statusValues.get(selectedPos);

                        applySelectedStatus();
                    }
                });

        dialog = builder.create();
        ListView listView = dialog.getListView();
        // Single choice mode is what makes getCheckedItemPosition in the Apply handler return the
        // tapped row.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int
                    position, long id) {
                // Keeps the adapter's selectedPosition in step with the tap, so redrawn rows
                // re-check the new row rather than the order's original status.
                adapter.setSelectedPosition(position);
                adapter.notifyDataSetChanged();
            }
        });

        // Hide keyboard
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        dialog.setCanceledOnTouchOutside(true);

        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                Logger.logError(e);
            }
        }
        // Cleared before show, so a BadTokenException from show does not block a later
        // openStatusDialog call.
        isBusy = false;

        try {
            dialog.show();
        } catch (WindowManager.BadTokenException ex) {
            Logger.logError(ex);
        }

        Button button = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceController prefs = new PreferenceController(context);
                // Clearing the stored check time makes the next openStatusDialog fetch again as
                // well, unless this refresh succeeds and stamps a new time.
                String key = "last_statuses_check_"
                        + MainApp.getInstance().getCurrentConnection().id;
                prefs.remove(key);

                new LoadStatusesTask().execute();
            }

        });
    }

    /**
     * Draws each status row with the layout passed in, coloured by its code, and keeps the
     * ListView's checked row at selectedPosition.
     */
    public class SingleChoiceStatusAdapter extends ArrayAdapter<SpinnerItem> {

        private SpinnerItem[] statuses;
        int layoutResId, selectedPosition=-1;

        public SingleChoiceStatusAdapter(Context context, int textViewResourceId,
                                         SpinnerItem[] statuses, int selectedPosition) {
            super(context, textViewResourceId, statuses);
            this.statuses = statuses;
            this.layoutResId = textViewResourceId;
            this.selectedPosition = selectedPosition;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return createItemView(position, convertView, parent, true);
        }

        @Override
        public View getView(int position, View convertView,
                            ViewGroup parent) {
            return createItemView(position, convertView, parent, false);
        }

        @Override
        public int getCount() {
            return statuses != null ? statuses.length : 0;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        public void setSelectedPosition(int position) {
            this.selectedPosition = position;
        }

        public View createItemView(int position, View convertView, ViewGroup parent,
                                   boolean isDropdown) {
            View view;

            if (convertView == null) {
                LayoutInflater inflater = ((LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                view = inflater.inflate(layoutResId, null);
            } else {
                view = convertView;
            }

            // Re-applies the check on the ListView parent each time a row is drawn, so the
            // selected row stays checked as views are recycled. At -1 there is nothing to check.
            if(selectedPosition > -1){
				((ListView) parent).setItemChecked(selectedPosition, true);
			}

            SpinnerItem item = statuses[position];

            TextView text = (TextView) view.findViewById(android.R.id.text1);

            text.setText(item.getLabel());
            // Colour comes from SettingsHelper.getColor for the status code, with Color.BLACK
            // passed as the default.
            text.setTextColor(SettingsHelper.getColor(item.getCode(), Color.BLACK));

            return view;
        }
    }

    /**
     * Always sends notify 0 and an empty comment.
     */
    private void applySelectedStatus() {

        sendStatusChange(0, "");
    }

    private void sendStatusChange(int notify, String message) {
        Logger.logInfo("Change order status request");
        try {
            // If encoding throws, the message is logged and the unencoded text is sent instead.
            message = URLEncoder.encode(message, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.logError(e);
        }
        String statusCode = selectedStatus.get("code").toString();

        QueryParams params = new QueryParams();
        // order_id is the raw id_order string and new_status is the code from selectedStatus.
        params.put("call_function", "set_order_action");
        params.put("order_id", order.getId_order());
        params.put("new_status", statusCode);
        params.put("action", "change_status");
        params.put("notify_customer", String.valueOf(notify));
        params.put("change_order_status_comment", message);

        new ChangeStatusTask().execute(params);
    }

    private class ChangeStatusTask extends AsyncTask<QueryParams, String, ServerSelection> {
        @Override
        protected void onPreExecute() {
            // Each run creates a new ProgressDialog and stores it in the shared field, replacing
            // any earlier one.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getResources().getString(R.string.wg_loading));
            progressDialog.show();
        }

        @Override
        protected ServerSelection doInBackground(QueryParams... params) {
            return sendRequest(params);
        }

        @Override
        protected void onPostExecute(ServerSelection selection) {
            handleResponse(selection);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            isBusy = false;
        }

        protected ServerSelection sendRequest(QueryParams... params) {
            ServerConnection serverConnection = new ServerConnection();
            serverConnection.setActivity(activity);
            serverConnection.setStore(MainApp.getInstance().getCurrentConnection());
            serverConnection.replaceParams(params[0]);
            // The change request calls disableRetry, which the status fetch does not.
            serverConnection.disableRetry();
            serverConnection.setReportResult(true);

            return serverConnection.execute();
        }

        protected void handleResponse(ServerSelection selection) {

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Cleared before any result check, so every outcome, including the early return below,
            // lets the dialog open again.
            isBusy = false;

            // This error id ends handling with no toast and no change to the order.
            if (selection.errorId == 1555578) {
                return;
            }

            // The in-memory order takes the selected code and name only when the server reports
            // success.
            String sCode = selectedStatus.get("code").toString();
            String oStatus = selectedStatus.get("name").toString();

            // A null json body shows the generic operation error toast and leaves the order
            // unchanged.
            if (selection.json != null) {
                try {
                    // Only the presence of the success key counts, not its value. With neither
                    // success nor error, nothing is shown; an empty error text also shows nothing.
                    if (selection.json.has("success")) {
                        Logger.logInfo("Change order status success");
                        // A non-empty status_code makes getStatus_code return the new code from
                        // now on, so reopening the dialog pre-selects it.
                        order.setStatus_code(sCode);
                        order.setOrd_status(oStatus);

                        OrderCallback fragment = null;

                        // The activity is cast to the single-pane or two-pane type to match
                        // MainApp's mode. Each fragment found by tag is given the updated order
                        // through onOrderSelected.
                        if (!MainApp.getInstance().isTwoPane()) {
                            fragment = (OrderCallback) ((OnePaneActivity) activity)
                                    .getSupportFragmentManager().findFragmentByTag
                                            ("OrderDetailsFragment");
                        } else {
                            fragment = (OrderCallback) ((TwoPaneActivity) activity)
                                    .getSupportFragmentManager().findFragmentByTag
                                            ("OrderDetailsFragment");
                        }

                        if (fragment != null) {
                            fragment.onOrderSelected(order);
                        }

                        FragmentManager fManager = MainApp.getInstance().getFragmentManager();
                        if (fManager != null) {
                            fragment = (OrderCallback) fManager
                                    .findFragmentByTag("ordersFragment");
                            if (fragment != null) {
                                fragment.onOrderSelected(order);
                            }
                        }

                        // This lookup goes through context rather than activity, so context must
                        // be an AppCompatActivity here.
                        fragment = (OrderCallback) ((AppCompatActivity) context)
                                .getSupportFragmentManager()
                                .findFragmentByTag("CustomerDetailsFrahment");

                        if (fragment != null) {
                            fragment.onOrderSelected(order);
                        }

                        ((ParentActivity) activity).showToast(
                                context.getResources()
                                        .getString(R.string.msg_operation_completed));

                    } else if (selection.json.has("error")) {
                        String msg = selection.json.getString("error");
                        if (!msg.isEmpty()) {
                            ((ParentActivity) activity).showToast(msg);
                        }
                    }
                } catch (JSONException e) {
                    Logger.logError(e);
                }
            } else {
                ((ParentActivity) activity).showToast(
                        context.getResources()
                                .getString(R.string.err_operation_error));
            }
        }
    }

    private class LoadStatusesTask extends AsyncTask<Void, String, JSONArray> {
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getResources().getString(R.string.wg_loading));
            progressDialog.show();
        }

        @Override
        protected JSONArray doInBackground(Void... params) {
            return fetchStatuses(params);
        }

        @Override
        protected void onPostExecute(JSONArray statuses) {
            onStatusesLoaded(statuses);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            isBusy = false;
        }

        protected JSONArray fetchStatuses(Void... params) {

            QueryParams queryParams = new QueryParams();
            queryParams.put("call_function", "get_orders_statuses");

            ServerConnection connection = new ServerConnection();
            connection.setActivity(activity);
            connection.setStore(
                    MainApp
                            .getInstance()
                            .getCurrentConnection()
            );
            connection.replaceParams(queryParams);
            // VersionUtils.toJsonArray turns the response into the array that onStatusesLoaded and
            // saveStatuses test for null or empty.
            connection.setReportResult(true);

            ServerSelection response = connection.execute();
            JSONArray result=  VersionUtils.toJsonArray(response);
            return result;
        }

        protected void onStatusesLoaded(JSONArray statuses) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            long now = cal.getTimeInMillis();

            PreferenceController prefs = new PreferenceController(context);
            String key = "last_statuses_check_"
                    + MainApp.getInstance().getCurrentConnection().id;
            // The check time is stored only when the fetch returned statuses.
            if (statuses != null && statuses.length() > 0) {
                prefs.putLong(key, now);
            }

            // Runs even for a null or empty result, since saveStatuses is the step that reports
            // the failure and clears isBusy.
            saveStatuses(statuses);
        }
    }
}
