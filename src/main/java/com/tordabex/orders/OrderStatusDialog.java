/*
 * Shows a dialog that prints an order's invoice and can also send a status change for that order
 * to the store server. Setup builds a status spinner from locally stored statuses, a refresh
 * button, and a checkbox whose state turns both controls on or off. The last chosen status code
 * and the checkbox state are kept in shared preferences for each connection. Refresh runs
 * LoadStatusesTask, which fetches the statuses, replaces the stored list for the current
 * connection and refills the spinner. Confirming prints the invoice and, when the box is ticked,
 * runs ChangeStatusTask; on success that task updates the order and passes it to the details
 * fragment.
 */
package com.tordabex.orders;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.ToastDialogFragment;
import com.tordabex.adapters.ItemSpinnerAdapter;
import com.tordabex.base.OrderCallback;
import com.tordabex.connection.ServerConnection;
import com.tordabex.connection.QueryParams;
import com.tordabex.connection.ServerSelection;
import com.tordabex.database.StoreStatusDao;
import com.tordabex.util.ConnectionErrorHandler;
import com.tordabex.util.ImageLoader;
import com.tordabex.util.OrderPdfManager;
import com.tordabex.util.SettingsHelper;
import com.tordabex.util.VersionUtils;
import com.tordabex.util.WidgetItemHelper;
import com.tordabex.preferences.PreferenceController;
import com.tordabex.products.SpinnerItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends ToastDialogFragment, whose showToast reports status-change errors. The order comes from
 * setOrder, or from the saved state after the dialog is recreated.
 */
public class OrderStatusDialog extends ToastDialogFragment {

    private Activity activity;
    private OrderModel order;
    /**
     * Scoped to the connection that is current when the dialog is created. It holds "status_code"
     * and "checkbox_change_order_status".
     */
    private SharedPreferences prefs;
    private View dialogView;
    private Spinner statusSpinner;
    private CheckBox statusCheckBox;
    private ImageButton refreshButton;
    private View loaderView;
    /**
     * Holds only the latest refresh, so that onDestroyView can cancel it. ChangeStatusTask
     * instances are not kept.
     */
    private LoadStatusesTask loadStatusesTask;

    /**
     * Setup order matters. prefs must exist before the spinner and checkbox read saved values.
     * setupCheckBox calls setControlsEnabled, which uses the spinner and the refresh button, so it
     * must run after setupSpinner and setupRefreshButton.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = getActivity();
        // A dialog recreated after a configuration change gets no setOrder; its order is restored.
        if (savedInstanceState != null) {
            order = savedInstanceState.getParcelable("order");
        }

        // The file name includes the connection id, e.g. connection 7 uses save_print_status_7.
        // Each store therefore remembers its own status choice and checkbox state.
        prefs = activity.getSharedPreferences("save_print_status_" + MainApp.getInstance().getCurrentConnection().getId(), Context.MODE_PRIVATE);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_print, null);
        // Shown in place of the refresh button while statuses are being fetched.
        loaderView = dialogView.findViewById(R.id.order_statuses_loader);

        setupSpinner();
        setupRefreshButton();
        setupCheckBox();

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.change_order_status_and_print_invoice)
                .setView(dialogView)
                .setPositiveButton(R.string.print, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        OrderStatusDialog.this.dismiss();

                        // Printing happens on every confirm. The status change is extra and runs
                        // only when the box is ticked and a status is selected.
                        OrderPdfManager.getInstance().print(order.getOrderId(), getActivity(), getActivity());

                        if (statusCheckBox.isChecked() && statusSpinner.getSelectedItem() != null) {
                            // The task reads the selected item in its constructor, so the status
                            // sent is the one chosen at confirm time.
                            new ChangeStatusTask().execute();

                            // Values are saved only on this path. Printing with the box unticked
                            // leaves the stored code and checkbox state as they were.
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("status_code", ((SpinnerItem)statusSpinner.getSelectedItem()).getCode())
                                    .putBoolean("checkbox_change_order_status", statusCheckBox.isChecked()).apply();
                        }
                    }
                })
                .setNegativeButton(R.string.negative_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        OrderStatusDialog.this.dismiss();
                    }
                })
                .create();
    }


    /**
     * Rebuilds the spinner from the statuses that WidgetItemHelper loads, then preselects one. It
     * uses the status code last saved for this connection, or the order's own status code when
     * none is saved. Runs at setup and again after a refresh stores new statuses.
     */
    private void populateStatuses() {
        SpinnerItem[] statuses = WidgetItemHelper.loadWidgetItems(getContext());

        ItemSpinnerAdapter adapter = new ItemSpinnerAdapter(getContext(), statuses);
        statusSpinner.setAdapter(adapter);

        String statusCode = prefs.getString("status_code", "");
        if (TextUtils.isEmpty(statusCode)) {
            statusCode = order.getStatus_code();
        }

        int selectIndex = WidgetItemHelper.indexOfCode(statusCode, statuses);
        statusSpinner.setSelection(selectIndex);
    }

    /**
     * The tap handler disables the controls before the fetch starts, so a second tap returns early
     * instead of starting another fetch. saveStatuses restores the controls from the checkbox
     * state when the fetch ends.
     */
    private void setupRefreshButton() {
        refreshButton = (ImageButton) dialogView.findViewById(R.id.order_statuses_refresh_btn);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!refreshButton.isClickable())
                    return;
                setControlsEnabled(false);

                loadStatusesTask = new LoadStatusesTask();
                loadStatusesTask.execute();
            }
        });
    }

    /**
     * After changing the enabled state, it calls the spinner's selection listener by hand so that
     * the selected text is recoloured. The text turns grey when disabled and takes the status
     * colour when enabled. refreshButton's clickability and icon follow the same flag.
     */
    private void setControlsEnabled(boolean enabled) {
        statusSpinner.setEnabled(enabled);
        AdapterView.OnItemSelectedListener listener = statusSpinner.getOnItemSelectedListener();
        if (listener != null)
            listener.onItemSelected(statusSpinner, statusSpinner.getSelectedView(), statusSpinner.getSelectedItemPosition(), statusSpinner.getSelectedItemId());

        refreshButton.setClickable(enabled);
        ImageLoader.setImageButtonEnabled(getContext(), enabled, refreshButton, R.drawable.ic_action_refresh_holo_light);
    }

    private void setupSpinner() {
        statusSpinner = (Spinner) dialogView.findViewById(R.id.order_statuses_spinner);
        populateStatuses();
        statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
                // getSelectedView can be null before the spinner has laid out its selection, and
                // setControlsEnabled passes that value straight through.
                if (selectedItemView == null)
                    return;
                // Checked before the item is read, so a disabled spinner shows the disabled colour
                // whatever the status is.
                if (!statusSpinner.isEnabled()) {
                    ((TextView) selectedItemView).setTextColor(ContextCompat.getColor(getContext(), R.color.button_disabled_layout));
                    return;
                }
                SpinnerItem item = (SpinnerItem)parent.getItemAtPosition(position);
                // Uses the colour configured for the status code, or black when none is set.
                int color = SettingsHelper.getColor(item.getCode(), Color.BLACK);
                ((TextView) selectedItemView).setTextColor(color);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Restores the last saved checkbox state, false when nothing is saved, and applies it to the
     * controls at once. An unticked box therefore opens the dialog with the spinner and refresh
     * button disabled.
     */
    private void setupCheckBox() {
        statusCheckBox = (CheckBox) dialogView.findViewById(R.id.order_status_change_checkbox);

        boolean prevState = prefs.getBoolean("checkbox_change_order_status", false);

        statusCheckBox.setChecked(prevState);
        statusCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                setControlsEnabled(state);
            }
        });

        setControlsEnabled(statusCheckBox.isChecked());
    }

    /**
     * Must be called before the first onCreateDialog, which itself only restores the order from
     * saved state.
     */
    public void setOrder(OrderModel order) {
        this.order = order;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under "order", the same key onCreateDialog reads back after recreation.
        outState.putParcelable("order", order);
    }

    @Override
    public void onDestroyView() {
        // After cancel, AsyncTask skips onPostExecute, so saveStatuses does not touch a destroyed
        // view; onCancelled resets the loader instead.
        if (loadStatusesTask != null) {
            loadStatusesTask.cancel(true);
        }
        super.onDestroyView();
    }


    /**
     * Sends one status change in the background and applies the reply on the main thread. The
     * target status is captured when the task is constructed.
     */
    private class ChangeStatusTask extends AsyncTask<Void, String, ServerSelection> {

        private SpinnerItem selectedStatus;

        public ChangeStatusTask() {
            this.selectedStatus = (SpinnerItem) statusSpinner.getSelectedItem();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ServerSelection doInBackground(Void... params) {
            return sendStatusChange(params);
        }

        @Override
        protected void onPostExecute(ServerSelection serverResult) {
            handleStatusResult(serverResult);
        }

        /**
         * Builds a set_order_action request with the action change_status, the order id and the
         * captured status code. Customer notification is "0" and the comment is empty. The
         * connection targets the current store and reports its result.
         */
        protected ServerSelection sendStatusChange(Void... params) {

            QueryParams queryParams = new QueryParams();
            queryParams.put("call_function", "set_order_action");
            queryParams.put("order_id", order.getId_order()); //id_order
            queryParams.put("new_status", selectedStatus.getCode()); //status_code
            queryParams.put("action", "change_status");

            queryParams.put("notify_customer", "0");

            queryParams.put("change_order_status_comment", "");

            ServerConnection serverConnection = new ServerConnection();
            serverConnection.setActivity(getActivity());
            serverConnection.setStore(MainApp.getInstance().getCurrentConnection());
            serverConnection.replaceParams(queryParams);
            serverConnection.setReportResult(true);

            return serverConnection.execute();
        }

        protected void handleStatusResult(ServerSelection serverResult) {
            // This error id ends handling with no toast and no change to the order.
            if (serverResult.errorId == 1555578) {
                // ignore
                return;
            }

            // Both values come from the captured spinner item, not from the server reply.
            String newStatusCode = selectedStatus.getCode();//code
            String newStatusName = selectedStatus.getLabel();

            // A reply without a JSON body is shown as a generic operation error. The toast is
            // skipped when the fragment is no longer attached.
            if (serverResult.json == null) {
                if (getContext() != null) {
                    showToast(getContext().getResources().getString(R.string.err_operation_error));
                }
                return;
            }

            try {
                // Any reply that has a "success" key counts as success, whatever its value. The
                // order is then updated locally rather than fetched again.
                if (serverResult.json.has("success")) {
                    //Update order
                    order.setStatus_code(newStatusCode); //code
                    order.setOrd_status(newStatusName); //name

                    FragmentManager fragmentManager = MainApp.getInstance().getFragmentManager();
                    if (fragmentManager != null) {
                        String tag = "OrderDetailsFragment";
                        // Finds the fragment by its tag, the one OrderListAdapter uses when it
                        // shows details. The fragment is cast to OrderCallback and given the
                        // updated order, so an open details view shows the new status.
                        OrderCallback fragment = (OrderCallback) fragmentManager.findFragmentByTag(tag);
                        if (fragment != null) {
                            fragment.onOrderSelected(order);
                        }
                    }
                } else if (serverResult.json.has("error")) {
                    // An error text is shown only when it is non-empty. A reply with neither key
                    // is ignored.
                    String serverError = serverResult.json.getString("error");
                    if (!serverError.isEmpty()) {
                        showToast(serverError);
                    }
                }
            } catch (JSONException e) {
                timber.log.Timber.e(e);
            }
        }
    }


    /**
     * Fetches the store's order statuses, showing the loader in place of the refresh button while
     * it runs. When it finishes, it stores the statuses and refills the spinner.
     */
    private class LoadStatusesTask extends AsyncTask<Void, Void, JSONArray> {
        @Override
        protected void onPreExecute() {
            refreshButton.setVisibility(View.GONE);
            loaderView.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONArray doInBackground(Void... params) {
            return fetchStatuses(params);
        }

        @Override
        protected void onPostExecute(JSONArray json) {
            saveStatuses(json);
        }

        protected JSONArray fetchStatuses(Void... params) {
            QueryParams queryParams = new QueryParams();
            queryParams.put("call_function", "get_orders_statuses");

            ServerConnection serverConnection = new ServerConnection();
            serverConnection.setActivity(getActivity());
            serverConnection.setStore(MainApp.getInstance().getCurrentConnection());
            serverConnection.replaceParams(queryParams);
            serverConnection.setReportResult(true);

            ServerSelection result = serverConnection.execute();
            // saveStatuses treats a null result and an empty array the same way.
            return VersionUtils.toJsonArray(result);
        }

        /**
         * On an empty result it reports error code 1555565 and restores the button. Otherwise it
         * builds one row per status for the current connection, replaces that connection's stored
         * statuses and refills the spinner. Entries that fail to parse are logged and skipped,
         * e.g. 5 entries with one missing st_name save 4 rows.
         */
        protected void saveStatuses(JSONArray jsonArray) {
            Calendar c = Calendar.getInstance();
            c.setTime(new Date());
            long timeMillis = c.getTimeInMillis();

            int current_conn_id = MainApp.getInstance().getCurrentConnection().id;
            PreferenceController preferenceController = new PreferenceController(getContext());
            // The check time is written only when the fetch returned statuses.
            if (jsonArray != null && jsonArray.length() > 0) {
                preferenceController.remove("last_statuses_check_" + current_conn_id);
                preferenceController.putLong("last_statuses_check_" + current_conn_id, timeMillis);
            }

            // Controls are restored to the checkbox state before the empty check, so both the
            // failure and success paths leave them usable when the box is ticked.
            setControlsEnabled(statusCheckBox.isChecked());

            if (jsonArray == null || jsonArray.length() <= 0) {
                ConnectionErrorHandler connectionErrorHandler = new ConnectionErrorHandler(getContext(), getActivity());
                connectionErrorHandler.handleErrorCode(1555565);

                loaderView.setVisibility(View.GONE);
                refreshButton.setVisibility(View.VISIBLE);
                return;
            }

            // Each row maps st_id to code and st_name to name, tagged with conn_id.
            List<ContentValues> statuses = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject status = jsonArray.getJSONObject(i);
                    ContentValues params = new ContentValues();
                    params.put("conn_id", current_conn_id);
                    params.put("code", status.getString("st_id"));
                    params.put("name", status.getString("st_name"));
                    statuses.add(params);
                } catch (JSONException e) {
                    timber.log.Timber.e(e);
                }
            }
            StoreStatusDao statusDao = new StoreStatusDao(getContext());
            // The delete runs even when every entry failed to parse. In that case the connection
            // is left with an empty stored list.
            statusDao.deleteStoreStatuses(current_conn_id);
            statusDao.saveStoreStatuses(statuses);

            // Reselects the saved status or the order's status within the new list.
            populateStatuses();

            loaderView.setVisibility(View.GONE);
            refreshButton.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            loaderView.setVisibility(View.GONE);
            refreshButton.setVisibility(View.VISIBLE);
        }
    }
}
