/*
 * Shows a dialog that lists a store's order statuses as checkboxes and returns the chosen codes.
 * The caller sets connectionConfig and the public flags before the dialog is shown.
 * onActivityCreated then calls loadStatuses, which reads the per-connection database cache when it
 * was checked today and otherwise runs StatusesLoadTask. The task saves the fetched list and the
 * check time, then shows the list from the database; with forceRefresh it only parses and shows
 * it. showStatuses builds the adapter and preselects codes from widget preferences, settings or
 * the push statuses, and Apply sends the selection as a "|"-joined string or "-1".
 */
package com.tordabex.connection;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.database.StoreStatusDao;
import com.tordabex.orders.StatusListAdapter;
import com.tordabex.orders.StatusModel;
import com.tordabex.preferences.PreferenceController;
import com.tordabex.util.ConnectionErrorHandler;
import com.tordabex.util.SettingsHelper;
import com.tordabex.util.VersionUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog fragment to select orders statuses
 */
public class OrderStatusDialog extends DialogFragment {

    /**
     * Must be set before statuses load; its id keys the cache, the last-check preference and the
     * widget preference key.
     */
    public ServerConfig connectionConfig;
    /**
     * When true, loadStatuses always fetches from the API, and the result is shown without being
     * cached or timestamped.
     */
    public boolean forceRefresh = false;
    /**
     * Chooses where Apply sends the codes, the target fragment or the activity listener, and where
     * the preselected codes come from.
     */
    public boolean useGlobalStatuses = false;
    /**
     * A positive value makes showStatuses read the preselected codes from that widget's own
     * preferences file.
     */
    public int widgetId = 0;
    View contentView;
    StatusListAdapter adapter;
    ArrayList<StatusModel> statuses;
    ProgressDialog progressDialog;
    StatusesLoadTask statusesTask;
    Context context;
    Activity activity;
    CheckBox withOrdersOnlyBox, notRegisteredBox;
    CheckBox checkAll;
    private boolean withOrdersOnly, notRegistered;
    /**
     * Three states: 0 follows the stored selection, 1 checks every row and -1 unchecks every row.
     */
    int checkAllState = 0;
    /**
     * Count of checked rows, kept in step with row clicks so the check-all box can follow it.
     */
    int selectedCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreateDialog and the load methods read this context, so it has to be set here before
        // the dialog is built.
        context = getActivity();
    }

    public void setWithOrdersOnly(boolean state) {
        withOrdersOnly = state;
    }

    public void setNotRegistered(boolean state) {
        notRegistered = state;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Kept in a field so that showStatuses can find the list view once the statuses arrive.
        contentView = View.inflate(getActivity(), R.layout.push_orders_statuses, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(contentView);

        View title = View.inflate(getActivity(), R.layout.list_custom_title, null);
        withOrdersOnlyBox = (CheckBox) title.findViewById(R.id.with_orders_only);
        notRegisteredBox = (CheckBox) title.findViewById(R.id.not_registered);
        withOrdersOnlyBox.setOnCheckedChangeListener(checkedChangeListener);
        notRegisteredBox.setOnCheckedChangeListener(checkedChangeListener);
        checkAll = (CheckBox) title.findViewById(R.id.check_all);
        checkAll.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Toggles the state: 1 becomes -1, while 0 or -1 becomes 1. loadStatuses then
                // rebuilds every row with that state, from the cache or the API.
                checkAllState = checkAllState > 0 ? -1 : 1;
                loadStatuses();
            }
        });
        builder.setCustomTitle(title);
        builder.setCancelable(true);
        // The builder gets null listeners, and the real ones are attached after show(). This way a
        // click does not auto-dismiss the dialog: Apply dismisses it itself and Refresh leaves it
        // open.
        builder.setPositiveButton(context.getResources().getString(R.string.btn_apply), null);
        builder.setNeutralButton(context.getResources().getString(R.string.action_refresh), null);

        final AlertDialog dialog = builder.create();
        // show() has to come first, because getButton returns the buttons only after the dialog
        // has been created.
        dialog.show();

        Button btnPos = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        btnPos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(useGlobalStatuses) {
                    // The activity's own intent carries the extras to the target fragment's
                    // onActivityResult, so this branch needs a target fragment.
                    Intent i = getActivity().getIntent();
                    i.putExtra("ordersStatuses", getSelectedCodes());
                    i.putExtra("customerWithOrders",withOrdersOnly);
                    i.putExtra("notRegisteredCustomer", notRegistered);
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);
                } else {
                    // The hosting activity must implement OnStatusesChosenListener, or this cast
                    // throws.
                    OnStatusesChosenListener mListener = (OnStatusesChosenListener) getActivity();
                    mListener.onStatusesChosen(getSelectedCodes());
                }

                dialog.dismiss();
            }
        });

        // Refresh fetches from the API even when today's cache exists.
        Button btnNeutral = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        btnNeutral.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears this connection's stored check time before fetching. Unless forceRefresh
                // is set, the task then stores a new time and rewrites the cache.
                new PreferenceController(context).remove("last_statuses_check_" + connectionConfig.id);
                statusesTask = new StatusesLoadTask();
                statusesTask.execute();
            }
        });

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Lets the fragment be removed even after the activity's state has been saved.
        dismissAllowingStateLoss();
    }

    public interface OnStatusesChosenListener {
        public void onStatusesChosen(String selected);
    }

    private CompoundButton.OnCheckedChangeListener checkedChangeListener =
            new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Both title checkboxes share this listener, and the view id tells which flag to
            // update.
            int res = buttonView.getId();
            switch (res) {
                case R.id.with_orders_only:
                    withOrdersOnly = isChecked;
                    break;
                case R.id.not_registered:
                    notRegistered = isChecked;
                    break;
                default:
                    break;
            }

        }

    };

    /**
     * Creates list of statuses from currently selected in adapter
     * @return String
     */
    private String getSelectedCodes() {
        // With no adapter the result is "". Otherwise the checked codes are joined with "|":
        // checking A and C out of A, B, C gives "A|C", checking all three gives "-1", and checking
        // none gives "".
        String result = "";
        if(adapter != null) {
            String codes = "";
            int selected = 0;
            int count = adapter.getCount();
            for(int i = 0; i < count; i++) {
                StatusModel s = adapter.getItem(i);
                if (s.isSelected()) {
                    ++selected;
                    codes += s.getCode() + "|";
                }
            }

            // A full selection is sent as "-1", the value the load side turns back into "check
            // everything".
            if(selected == count) {
                codes = "-1";
            } else if(codes.length() > 0) {
                // Drops the "|" left after the last code.
                codes = codes.substring(0, codes.length() - 1);
            }
            result = codes;
        }

        // Clears the app's current filter on every Apply, whether or not the selection changed.
        MainApp.getInstance().setCurrentFilter((String) null);

        return result;
    }

    @Override
    public void onActivityCreated(Bundle arg0) {
        super.onActivityCreated(arg0);
        loadStatuses();
    }

    /**
     * Load status list from remote api or cached db storage
     *
     */
    public void loadStatuses() {
        // Without a config there is no id for the cache or the request, so an error code is
        // reported and nothing loads.
        if (connectionConfig == null) {
            new ConnectionErrorHandler(context, activity).handleErrorCode(1555561);
            return;
        }

        // The cache is used only for a saved connection (id > 0), without forceRefresh, and when
        // that id's last-check date is today; every other case calls the API.
        if (connectionConfig.id > 0 && !forceRefresh && SettingsHelper.getInstance().isDateToday("last_statuses_check_" + connectionConfig.id)) {
            showCachedStatuses();
        } else {
            statusesTask = new StatusesLoadTask();
            statusesTask.execute();
        }
    }

    /**
     * Save statuses to local storage
     *
     * @param statuses JSONArray
     */
    private void saveStatuses(JSONArray statuses) {
        // Each row is tagged with conn_id so the cache keeps statuses per connection. A malformed
        // entry is logged and skipped while the others are still saved.
        List<ContentValues> statusList = new ArrayList<>();

        for (int i = 0; i < statuses.length(); i++) {
            try {
                JSONObject s = statuses.getJSONObject(i);
                ContentValues v = new ContentValues();
                v.put("conn_id", connectionConfig.id);
                v.put("code", s.getString("st_id"));
                v.put("name", s.getString("st_name"));

                statusList.add(v);
            } catch (JSONException e) {
                com.tordabex.util.Logger.logException(e);
            }
        }
        StoreStatusDao storeStatusDao = new StoreStatusDao(context);
        // Old rows for this connection are deleted first, so the cache is replaced rather than
        // added to.
        storeStatusDao.deleteStoreStatuses(connectionConfig.id);
        storeStatusDao.saveStoreStatuses(statusList);

        // The list shown is read back from the database, not taken from the parsed JSON.
        this.showCachedStatuses();
    }

    private void showCachedStatuses() {
        // Closes a progress dialog left open by a fetch; a cache-only load has none to close.
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        StoreStatusDao storeStatusDao = new StoreStatusDao(this.context);
        List<ContentValues> statusList = storeStatusDao.getStoreStatuses(connectionConfig.id);
        showStatuses(statusList);
    }

    private void parseStatuses(JSONArray statuses) {
        // Maps entries the same way as saveStatuses but without conn_id or any database write; the
        // forced-refresh path uses this.
        List<ContentValues> statusList = new ArrayList<ContentValues>();

        for (int i = 0; i < statuses.length(); i++) {
            try {
                JSONObject s = statuses.getJSONObject(i);
                ContentValues v = new ContentValues();
                v.put("code", s.getString("st_id"));
                v.put("name", s.getString("st_name"));

                statusList.add(v);
            } catch (JSONException e) {
                com.tordabex.util.Logger.logException(e);
            }
        }
        showStatuses(statusList);
    }

    /**
     * Display provided status list
     *
     * @param statusList List<ContentValues>
     */
    private void showStatuses(final List<ContentValues> statusList) {
        // An empty or missing list reports an error code, and any earlier adapter stays in place.
        if(statusList == null || statusList.isEmpty()) {
            new ConnectionErrorHandler(context, activity).handleErrorCode(1555565);
            return;
        }
        statuses = new ArrayList<StatusModel>();

        String ordersStatuses;
        if(widgetId > 0) {
            // Each widget has its own preferences file and a key per connection. A stored "-1"
            // becomes "", which checks every status.
            SharedPreferences preferences = context.getSharedPreferences("Widget_Prefs_" + widgetId, Context.MODE_PRIVATE);
            ordersStatuses = preferences.getString("orders_statuses_" +String.valueOf(connectionConfig.id), "");
            if(ordersStatuses.equals("-1")) {
                ordersStatuses = "";
            }
        } else {
            // Outside widgets, the order filter is taken as it stands. The push statuses' "-1" (all)
            // checks every status, as in widgets.
            if(useGlobalStatuses) {
                ordersStatuses = SettingsHelper.getInstance().getShopName();
            } else {
                ordersStatuses = "-1".equals(connectionConfig.pushStatuses) ? "" : connectionConfig.pushStatuses;
            }
        }
        // A null from either source is treated as "", which checks every status.
        if(ordersStatuses == null) {
            ordersStatuses = "";
        }
        com.tordabex.util.Logger.logMessage("ordersStatuses: " + ordersStatuses);

        //detect if there any statuses to check
        selectedCount = statusList.size();
        // selectedCount starts at the list size and drops by one for each unchecked row, so 4
        // statuses with 1 unchecked leave 3. With state 0, an empty filter checks every row, a
        // filter of exactly "-1" unchecks every row, and any other filter checks the rows whose
        // code VersionUtils.containsCode finds in it.
        for(int i = 0; i < statusList.size(); i++) {
            ContentValues s = statusList.get(i);
            boolean selected ;
            if(checkAllState == 0) {
                if (!ordersStatuses.equals("")) {
                    selected = ordersStatuses.equals("-1") ? false : VersionUtils.containsCode(s.get("code").toString(), ordersStatuses);
                } else {
                    selected = true;
                }
            } else {
                selected = checkAllState == 1 ? true : false;
            }
            if(!selected) {
                --selectedCount;
            }
            statuses.add(new StatusModel(s.get("code").toString(), s.get("name").toString(), selected));
        }
        // When every row ends up checked, the check-all box is ticked and the state set to 1;
        // otherwise both keep their current values.
        if(selectedCount == statusList.size()) {
            checkAllState = 1;
            checkAll.setChecked(true);
        }

        // Every call creates a new adapter and click listener that replace the earlier ones.
        adapter = new StatusListAdapter(context, R.layout.my_select_dialog_multichoice, statuses, this.connectionConfig);
        ListView listView = (ListView) contentView.findViewById(R.id.statuses_list);
        listView.setEmptyView(contentView.findViewById(android.R.id.empty));
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                StatusModel item = adapter.getItem(position);
                // Flips the row's flag and moves selectedCount by one. The check-all box is then
                // synced: ticked with state 1 only when all rows are checked, otherwise unticked
                // with state 0.
                boolean checked = !item.isSelected();
                item.setSelected(checked);
                if(!checked) {
                    --selectedCount;
                } else {
                    ++selectedCount;
                }

                if(selectedCount == statusList.size()) {
                    checkAllState = 1;
                    checkAll.setChecked(true);
                } else {
                    checkAllState = 0;
                    checkAll.setChecked(false);
                }
            }
        });
    }

    /**
     * Load statuses from remote api
     *
     */
    private class StatusesLoadTask extends AsyncTask<Void, Void, JSONArray> {
        QueryParams requestParams;

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background call: it shows the progress dialog and
            // builds the single request parameter.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getResources().getString(R.string.wg_loading));
            progressDialog.show();

            requestParams = new QueryParams();
            requestParams.put("call_function", "get_orders_statuses");
        }

        @Override
        protected JSONArray doInBackground(Void... params) {
            // Runs off the UI thread. The store config and parameters go to ServerConnection, and
            // VersionUtils.toJsonArray turns the reply into an array.
            ServerConnection api = new ServerConnection();
            api.setStore(connectionConfig);
            api.replaceParams(requestParams);
            ServerSelection result = api.execute();
            return VersionUtils.toJsonArray(result);
        }

        @Override
        protected void onPostExecute(JSONArray statuses) {
            if(progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // A null or empty reply reports an error code and leaves the cache and the check time
            // unchanged.
            if (statuses == null || statuses.length() <= 0) {
                new ConnectionErrorHandler(context, activity).handleErrorCode(1555565);
                return;
            }

            // A normal load stores the time under the same key that loadStatuses checks, then
            // replaces the cache and shows it. A forced load only shows the parsed list.
            if (!forceRefresh) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date());

                // The Calendar is set to the current date, so this is simply the current time in
                // milliseconds.
                long lastCheck = calendar.getTimeInMillis();

                PreferenceController pc = new PreferenceController(context);
                pc.putLong("last_statuses_check_" + connectionConfig.id, lastCheck);
                saveStatuses(statuses);
            } else {
               parseStatuses(statuses);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A cancelled task still closes its progress dialog.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

}
