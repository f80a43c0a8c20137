/*
 * Shows a dialog that lets the user set a new status on one order. A checkbox enables or disables
 * the status spinner and a refresh button. The spinner is filled from WidgetItemHelper items and
 * preselects the order's current code. The refresh button runs LoadStatusesTask, which fetches the
 * store's statuses, replaces the rows stored for the current connection and rebuilds the spinner.
 * The positive button dismisses the dialog and calls the activity's back handling; if the checkbox
 * is checked and an item is selected, it also runs ChangeStatusTask, which sends the chosen code
 * and, on success, updates the order and any open OrderDetailsFragment.
 */
package com.tordabex.orderstatus;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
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
import com.tordabex.connection.QueryParams;
import com.tordabex.connection.ServerConnection;
import com.tordabex.connection.ServerSelection;
import com.tordabex.database.StoreStatusDao;
import com.tordabex.orders.OrderModel;
import com.tordabex.orders.details.OrderDetailsFragment;
import com.tordabex.preferences.PreferenceController;
import com.tordabex.util.ConnectionErrorHandler;
import com.tordabex.util.ImageLoader;
import com.tordabex.util.SettingsHelper;
import com.tordabex.util.VersionUtils;
import com.tordabex.util.WidgetItemHelper;
import com.tordabex.products.SpinnerItem;
import com.tordabex.util.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderStatusDialog extends ToastDialogFragment {
    private View dialogView;
    private OrderModel order;
    private View loaderView;
    private CheckBox statusCheckBox;
    private Spinner statusSpinner;
    private ImageButton refreshButton;

    /**
     * Kept so onDestroyView can cancel a refresh that is still running; only the task most
     * recently started from the refresh button is held here.
     */
    private LoadStatusesTask statusesTask;

    /**
     * Taken in onCreateDialog; the success branch of ChangeStatusTask reads resources through it,
     * while the other paths call getContext() or getActivity().
     */
    private Activity activity;

    /**
     * Stores the order under "order_key", the key onCreateDialog reads back, so the order is still
     * there when the fragment is recreated from its arguments.
     */
    public static DialogFragment newInstance(OrderModel order) {
        OrderStatusDialog fragment = new OrderStatusDialog();

        Bundle arguments = new Bundle();
        arguments.putParcelable("order_key", order);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        order = getArguments().getParcelable("order_key");
        activity = getActivity();

        dialogView = getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_products_pickup_finish, null);
        loaderView = dialogView.findViewById(R.id.order_statuses_loader);

        // Order matters: initCheckBox runs setControlsEnabled, which touches both statusSpinner
        // and refreshButton, so those two must be initialised first.
        initStatusSpinner();
        initRefreshButton();
        initCheckBox();

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.products_list_pickup_done_dialog_title)
                .setView(dialogView)
                .setPositiveButton(R.string.positive_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismissal and the back press happen before the checks below, so the
                        // dialog closes whether or not a status change is sent.
                        dismiss();
                        getActivity().onBackPressed();

                        // An unchecked box means the user only confirms closing; position -1 means
                        // the spinner has no selected item, so there is no code to send.
                        if (!statusCheckBox.isChecked() || statusSpinner.getSelectedItemPosition() == -1) {
                            return;
                        }

                        // The task reads the selected spinner item when it is constructed, so it
                        // sends the status chosen at the moment OK was pressed; an order with an
                        // empty id sends nothing.
                        if (!TextUtils.isEmpty(order.getId_order())) {
                            new ChangeStatusTask().execute();
                        }
                    }
                }).setNegativeButton(R.string.negative_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                }).create();
    }

    @Override
    public void onDestroyView() {
        // cancel(true) leads to LoadStatusesTask.onCancelled, which puts the loader and refresh
        // button back; ChangeStatusTask is not held in a field and keeps running.
        if (statusesTask != null) {
            statusesTask.cancel(true);
        }

        super.onDestroyView();
    }

    // This method calls from UI thread only
    private void setControlsEnabled(boolean isEnabled) {
        statusSpinner.setEnabled(isEnabled);

        // The selected-item listener is called by hand so the shown row's text colour is redone
        // for the new enabled state, since setEnabled does not itself fire that listener.
        AdapterView.OnItemSelectedListener selectedListener = statusSpinner.getOnItemSelectedListener();
        if (selectedListener != null) {
            selectedListener.onItemSelected(statusSpinner, statusSpinner.getSelectedView(), statusSpinner.getSelectedItemPosition(), statusSpinner.getSelectedItemId());
        }

        // Clickability doubles as the flag the refresh click handler checks, and ImageLoader
        // switches the icon's look to match.
        refreshButton.setClickable(isEnabled);
        ImageLoader.setImageButtonEnabled(getContext(), isEnabled, refreshButton, R.drawable.ic_action_refresh_holo_light);
    }

    private void initStatusSpinner() {
        statusSpinner = (Spinner) dialogView.findViewById(R.id.order_statuses_spinner);

        loadStatusSpinner();
        statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // getSelectedView() can return null when no row view exists yet; nothing is
                // coloured then.
                if (view == null) {
                    return;
                }

                // A disabled spinner shows the selected text in the disabled colour; an enabled
                // one uses SettingsHelper's colour for the item's code, with Color.BLACK as the
                // default argument.
                if (!statusSpinner.isEnabled()) {
                    ((TextView)view).setTextColor(ContextCompat.getColor(getContext(), R.color.button_disabled_layout));
                } else {
                    ((TextView)view).setTextColor(
                            SettingsHelper.getColor(((SpinnerItem) parent.getItemAtPosition(position)).getCode(), Color.BLACK)
                    );
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                
            }
        });
    }

    private void initRefreshButton() {
        refreshButton = (ImageButton) dialogView.findViewById(R.id.order_statuses_refresh_btn);
        // setOnClickListener makes the button clickable, but initCheckBox runs afterwards and sets
        // clickability from the checkbox state.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setControlsEnabled(false) clears clickability, so clicks are ignored while the
                // controls are disabled or a load is running.
                if (!refreshButton.isClickable()) {
                    return;
                }

                // Disabling first blocks a second refresh while this one runs; saveStatuses later
                // restores the controls from the checkbox.
                setControlsEnabled(false);

                statusesTask = new LoadStatusesTask();
                statusesTask.execute();
            }
        });
    }

    private void initCheckBox() {
        statusCheckBox = (CheckBox) dialogView.findViewById(R.id.order_status_change_checkbox);
        statusCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setControlsEnabled(isChecked);
            }
        });

        // Syncs the controls with the box's initial state, because the listener only fires on
        // later changes.
        setControlsEnabled(statusCheckBox.isChecked());
    }

    private void loadStatusSpinner() {
        // Called again after a successful refresh to rebuild the adapter and reselect the order's
        // status code.
        SpinnerItem[] statusesItems = WidgetItemHelper.loadWidgetItems(getContext());
        statusSpinner.setAdapter(new ItemSpinnerAdapter(getContext(), statusesItems));
        statusSpinner.setSelection(WidgetItemHelper.indexOfCode(order.getStatus_code(), statusesItems));
    }

    private class ChangeStatusTask extends AsyncTask<Void, Void, ServerSelection> {
        /**
         * Initialised when the task is constructed on the UI thread, so it holds the item selected
         * at that moment, not whatever the spinner shows later.
         */
        private SpinnerItem status = (SpinnerItem) statusSpinner.getSelectedItem();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ServerSelection doInBackground(Void... params) {
            return sendChangeRequest(params);
        }

        @Override
        protected void onPostExecute(ServerSelection result) {
            handleChangeResult(result);
        }

        protected ServerSelection sendChangeRequest(Void... params) {
            QueryParams queryParams = new QueryParams();
            queryParams.put("call_function", "set_order_action");
            queryParams.put("order_id", order.getId_order());
            queryParams.put("new_status", status.getCode());
            queryParams.put("action", "change_status");
            // The change is sent with notify_customer "0" and an empty comment, together with the
            // order id and the chosen status code.
            queryParams.put("notify_customer", "0");
            queryParams.put("change_order_status_comment", "");

            ServerConnection connection = new ServerConnection();
            connection.setActivity(getActivity());
            connection.setStore(MainApp.getInstance().getCurrentConnection());
            connection.replaceParams(queryParams);
            connection.setReportResult(true);

            return connection.execute();
        }

        protected void handleChangeResult(ServerSelection serverResult) {
            // A result with errorId 1555578 is dropped entirely: the order is untouched and no
            // toast is shown.
            if (serverResult.errorId == 1555578) {
                return;
            }

            // oldCode and oldName hold the code and label of the status that was sent; on success
            // they are written into the order.
            String oldCode = status.getCode();
            String oldName = status.getLabel();


            // A null json means no usable reply; the error toast is skipped when the fragment no
            // longer has a context.
            if (serverResult.json == null) {
                if (getContext() != null) {
                    OrderStatusDialog.this.showToast(getContext().getResources().getString(R.string.err_operation_error));
                }

                return;
            }

            try {
                // A reply with a "success" key updates the order and refreshes an
                // OrderDetailsFragment found by tag. A reply with only "error" shows that text
                // unless it is empty. A reply with neither key shows nothing.
                if (serverResult.json.has("success")) {
                    order.setStatus_code(oldCode);
                    order.setOrd_status(oldName);

                    FragmentManager fragmentManager = MainApp.getInstance().getFragmentManager();
                    if (fragmentManager != null) {
                        OrderDetailsFragment detailsFragment =
                                (OrderDetailsFragment) fragmentManager.findFragmentByTag("OrderDetailsFragment");
                        if (detailsFragment != null) {
                            detailsFragment.onOrderSelected(order);
                        }
                    }

                    // Resources come from the activity saved in onCreateDialog rather than from
                    // getContext().
                    showToast(activity.getResources().getString(R.string.msg_operation_completed));
                } else if (serverResult.json.has("error")) {
                    String errMessage = serverResult.json.getString("error");
                    if (!errMessage.isEmpty()) {
                        showToast(errMessage);
                    }
                }
            } catch (JSONException err) {
                Logger.logException(err);
            }
        }
    }

    private class LoadStatusesTask extends AsyncTask<Void, Void, JSONArray> {
        @Override
        protected void onPreExecute() {
            // The refresh button is swapped for the loader while the fetch runs; onCancelled and
            // both outcomes of saveStatuses swap them back.
            refreshButton.setVisibility(View.GONE);
            loaderView.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONArray doInBackground(Void... params) {
            return fetchStatuses(params);
        }

        @Override
        protected void onPostExecute(JSONArray result) {
            saveStatuses(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            loaderView.setVisibility(View.GONE);
            refreshButton.setVisibility(View.VISIBLE);
        }

        protected JSONArray fetchStatuses(Void... params) {
            QueryParams queryParams = new QueryParams();
            queryParams.put("call_function", "get_orders_statuses");

            ServerConnection connection = new ServerConnection();
            connection.setActivity(getActivity());
            connection.setStore(MainApp.getInstance().getCurrentConnection());
            connection.replaceParams(queryParams);
            connection.setReportResult(true);

            ServerSelection serverResult = connection.execute();

            // VersionUtils.toJsonArray turns the server selection into the status array;
            // saveStatuses treats a null or empty array as a failure.
            return VersionUtils.toJsonArray(serverResult);
        }

        protected void saveStatuses(JSONArray result) {
            // The check time is stored only when the fetch returned statuses. The key is per
            // connection; connection 7 gives "last_statuses_check_7".
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            long current = cal.getTimeInMillis();

            int connId = MainApp.getInstance().getCurrentConnection().id;
            PreferenceController controller = new PreferenceController(getContext());
            if (result != null && result.length() > 0) {
                // Any earlier value under this key is removed before the new timestamp is written.
                controller.remove("last_statuses_check_" + connId);
                controller.putLong("last_statuses_check_" + connId, current);
            }

            // The controls follow the checkbox again whatever the outcome.
            setControlsEnabled(statusCheckBox.isChecked());

            // A null or empty result is reported through ConnectionErrorHandler with code 1555565
            // and leaves the stored statuses and the spinner unchanged.
            if (result == null || result.length() <= 0) {
                (new ConnectionErrorHandler(getContext(), getActivity()))
                        .handleErrorCode(1555565);

                loaderView.setVisibility(View.GONE);
                refreshButton.setVisibility(View.VISIBLE);
                return;
            }

            JSONObject jData;
            List<ContentValues> valuesList = new ArrayList<>();

            // Each object maps st_id to code and st_name to name, tagged with conn_id. An object
            // that fails to parse is logged and skipped; with three objects where the second lacks
            // st_name, two rows are saved.
            for (int index = 0; index < result.length(); index++) {
                try {
                    jData = result.getJSONObject(index);

                    ContentValues data = new ContentValues();
                    data.put("conn_id", connId);
                    data.put("code", jData.getString("st_id"));
                    data.put("name", jData.getString("st_name"));
                    valuesList.add(data);
                } catch (JSONException err) {
                    Logger.logException(err);
                }
            }

            // Deleting first means the fetched list replaces, rather than merges with, the
            // statuses stored for this connection.
            StoreStatusDao statusDao = new StoreStatusDao(getContext());
            statusDao.deleteStoreStatuses(connId);
            statusDao.saveStoreStatuses(valuesList);

            loadStatusSpinner();

            loaderView.setVisibility(View.GONE);
            refreshButton.setVisibility(View.VISIBLE);
        }
    }
}
