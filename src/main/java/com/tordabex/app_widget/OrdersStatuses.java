/*
 * Loads the order statuses of one store connection from the server, shows them as a checkbox list
 * and stores the chosen ones in the widget's SharedPreferences. onCreate reads the
 * "connection_config" and "widgetId" extras, opens "Widget_Prefs_<widgetId>" and calls
 * fetchStatuses. That starts StatusesLoadTask, whose result goes to showStatuses. showStatuses
 * marks items using the saved selection and binds StatusAdapter. saveSelection writes the chosen
 * ids and names under keys ending in the connection id. It also sends a local broadcast when the
 * screen was opened from the widget edit screen.
 */
package com.tordabex.app_widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.connection.QueryParams;
import com.tordabex.connection.ServerConnection;
import com.tordabex.database.StoreDao;
import com.tordabex.util.SettingsHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrdersStatuses extends AppCompatActivity {
  /**
   * Holds the store connection id, not a config object. It is the suffix of both saved preference
   * keys.
   */
  int connectionConfig = 0;
  int widgetId = 0;
  boolean fromEditPref;
  Context context;
  TextView notFoundText;
  TextView notFoundSecondText;
  Intent intent;
  /**
   * Holds the parsed items that saveSelection reads. StatusAdapter shares these same StatusItem
   * objects, so checkbox taps change what gets saved.
   */
  ArrayList<StatusItem> statuses;
  private StatusAdapter adapter = null;
  private SharedPreferences prefs;
  private StatusesLoadTask loadTask;

  public OrdersStatuses() {
    prefs = null;
    fromEditPref = false;
    statuses = null;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    context = this;

    SettingsHelper.getInstance().applyLanguage();

    setContentView(R.layout.order_statuses);

    SettingsHelper.getInstance().applyLanguage();

    intent = getIntent();
    connectionConfig = intent.getIntExtra("connection_config", 0);
    widgetId = intent.getIntExtra("widgetId", 0);
    // Uses one preferences file per widget, so two widgets can keep different status filters.
    prefs = context.getSharedPreferences("Widget_Prefs_" + Integer.toString(widgetId), Context.MODE_PRIVATE);
    notFoundText = (TextView) findViewById(R.id.textNotFound);
    notFoundSecondText = (TextView) findViewById(R.id.textNotFound2);
    if (intent.getBooleanExtra("from_edit_pref", false))
      fromEditPref = true;

    Button refreshButton = (Button) findViewById(R.id.btnRefreshStatuses);
    refreshButton.setOnClickListener(refreshListener);

    Button saveButton = (Button) findViewById(R.id.btnSaveStatuses);
    saveButton.setOnClickListener(saveListener);

    fetchStatuses();
  }

  public void showStatuses(JSONArray result) {
    try {
      // If parsing throws, statuses keeps its earlier value. If that value is null, no list is
      // built.
      statuses = parseStatuses(result);
    } catch (JSONException e) {
      timber.log.Timber.e(e);
    }
    if (statuses != null) {
      adapter = new StatusAdapter(this, R.layout.order_statuses, statuses);
      ListView list = (ListView) findViewById(R.id.statuses_list);
      list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
      list.setAdapter(adapter);
      list.setClickable(false);
      // With "set_all_check" the selection is saved as soon as the list exists. When nothing was
      // saved before, every item is checked, so this stores all ids.
      if (intent.getBooleanExtra("set_all_check", false)) {
        saveSelection();
      }
      list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
          StatusItem item = (StatusItem) parent.getItemAtPosition(position);
          item.setSelected(!item.isSelected());
        }
      });
    }
  }

  /**
   * Builds a "|"-joined id string and a ", "-joined name string from the selected items. For
   * example, A(1) and B(2) selected with C(3) unselected gives ids "1|2" and names "A, B". With
   * every item selected the ids are "1|2|3" and the names are empty. Without a network, both
   * strings are written empty, and parseStatuses later reads that as all checked.
   */
  public void saveSelection() {
    String statusesNames = "";
    String statusesIds = "";
    if (ServerConnection.isNetworkAvailable(context)) {
      if (statuses != null && statuses.size() > 0) {
        boolean checkAll = true;

        for (int i = 0; i < statuses.size(); i++) {
          StatusItem item = statuses.get(i);
          if (item.isSelected()) {
            statusesNames += item.getStatusName() + ", ";
            statusesIds += item.getStatusId() + "|";
          } else {
            checkAll = false;
          }
        }
        // Drops the trailing "|" separator.
        if (statusesIds.length() > 0)
          statusesIds = statusesIds.substring(0, statusesIds.length() - 1);
        // Drops the trailing ", ". Names are left empty when everything is checked, so callers can
        // show an "all" label.
        if (statusesNames.length() > 0 && !checkAll)
          statusesNames = statusesNames.substring(0, statusesNames.length() - 2);
        else if (checkAll)
          statusesNames = "";
      }
      MainApp.getInstance().setCurrentFilter((String) null);
    }

    SharedPreferences.Editor prefsEditor = prefs.edit();
    prefsEditor.putString("orders_statuses_" + String.valueOf(connectionConfig), statusesIds);
    prefsEditor.putString("btn_orders_statuses_" + String.valueOf(connectionConfig), statusesNames);
    // commit writes synchronously, so the values are stored before the broadcast below is handled.
    prefsEditor.commit();

    if (fromEditPref) {
      Intent intent = new Intent("update_widget_on_edit_pref");
      LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
  }

  public void fetchStatuses() {
    notFoundText.setVisibility(View.INVISIBLE);
    notFoundSecondText.setVisibility(View.INVISIBLE);
    HashMap<String, String> config_map;
    int count;
    try {
      StoreDao dao = new StoreDao(context);
      dao.close();
      config_map = dao.getStoreMap(connectionConfig);
      count = config_map.size();
    } catch (Exception e) {
      timber.log.Timber.e(e);
      return;
    }
    if (count == 0)
      return;
    String store_url = config_map.get("store_url");
    if (!store_url.equals("") && !store_url.equals("http://") && ServerConnection.isNetworkAvailable(context)) {
      QueryParams params = new QueryParams();
      params.put("call_function", "get_orders_statuses");
      // Skips the request while an earlier load is still running, so repeated refresh taps do not
      // open more progress dialogs.
      if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING)
        return;
      loadTask = new StatusesLoadTask(this);
      loadTask.execute(new QueryParams[]{params});
    } else
      notFoundSecondText.setVisibility(View.VISIBLE);
  }

  /**
   * Empty saved ids mean every status starts checked. Otherwise only listed ids are checked; for
   * example, saved "2|5" checks st_id "5" but not "3". A null or empty result shows the not-found
   * text and returns an empty list.
   */
  public ArrayList<StatusItem> parseStatuses(JSONArray result) throws JSONException {
    ArrayList<StatusItem> items = new ArrayList<>();
    String orders_statuses = prefs.getString("orders_statuses_" + String.valueOf(connectionConfig), "");
    if (result != null && result.length() > 0) {
      int length = result.length();
      for (int i = 0; i < length; i++) {
        JSONObject obj = result.getJSONObject(i);
        boolean checked = orders_statuses.equals("") || containsStatus(obj.getString("st_id"), orders_statuses.trim());
        items.add(new StatusItem(obj.getString("st_id"), obj.getString("st_name"), checked));
      }
    } else {
      notFoundText.setVisibility(View.VISIBLE);
    }

    return items;
  }

  /**
   * Splits the saved ids on "|" and needs an exact token match, so id "1" does not match "12".
   * Empty tokens never match.
   */
  private static boolean containsStatus(String status_id, String orders_statuses) {
    if (orders_statuses.equals(""))
      return false;
    String statuses[] = orders_statuses.split("\\|");
    for (String status : statuses) {
      boolean contains = status_id.equals(status);
      if (contains && !status.equals(""))
        return true;
    }
    return false;
  }

  /**
   * Keeps its own list that holds the same StatusItem objects as statuses. getView reads rows from
   * this list.
   */
  private class StatusAdapter extends ArrayAdapter<StatusItem> {

    private ArrayList<StatusItem> items;

    public StatusAdapter(Context context, int textViewResourceId, ArrayList<StatusItem> items) {
      super(context, textViewResourceId, items);
      this.items = new ArrayList<>();
      this.items.addAll(items);
    }

    private class StatusViewHolder {
      CheckBox name;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

      StatusViewHolder holder = null;
      View view = convertView;

      // Creates a row and its click listener only for a new view. Recycled rows reuse the holder
      // stored in the tag.
      if (view == null) {
        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = vi.inflate(R.layout.status_info, null);

        holder = new StatusViewHolder();
        holder.name = (CheckBox) view.findViewById(R.id.checkBox1);
        view.setTag(holder);

        holder.name.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            CheckBox cb = (CheckBox) v;
            // Reads the item from the checkbox tag, which is reset on every bind below, so a
            // recycled row updates the item it currently shows.
            StatusItem status = (StatusItem) cb.getTag();
            status.setSelected(cb.isChecked());
          }
        });
      } else {
        holder = (StatusViewHolder) view.getTag();
      }

      StatusItem status = this.items.get(position);
      holder.name.setText(status.getStatusName());
      holder.name.setChecked(status.isSelected());
      holder.name.setTag(status);
      return view;
    }
  }

  /**
   * Shows a progress dialog on the UI thread. It then fetches the statuses for connectionConfig in
   * the background and hands the items array back to showStatuses.
   */
  class StatusesLoadTask extends AsyncTask<QueryParams, Double, JSONArray> {
    public Context dialogContext;
    public ProgressDialog progressDialog;
    JSONArray result = null;

    public StatusesLoadTask(Context ct) {
      dialogContext = ct;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      progressDialog = new ProgressDialog(dialogContext);
      progressDialog.setMessage(getString(R.string.wg_loading));
      progressDialog.show();
    }

    @Override
    protected JSONArray doInBackground(QueryParams... params) {
      ServerConnection connection = new ServerConnection();
      connection.setStore(new StoreDao(dialogContext).getStore(connectionConfig));
      connection.replaceParams(params[0]);
      result = connection.execute().items;
      return result;
    }

    @Override
    protected void onPostExecute(JSONArray res) {
      deliverResult(res);
    }

    protected void deliverResult(JSONArray result) {
      // Dismisses the dialog before the list is rebuilt, and clears it so a second delivery does
      // not dismiss it again.
      if (progressDialog != null)
        progressDialog.dismiss();
      progressDialog = null;
      showStatuses(result);
    }
  }

  public View.OnClickListener refreshListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      fetchStatuses();
    }
  };

  private View.OnClickListener saveListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      // Saves before finishing, so the preferences are written before the activity closes.
      saveSelection();
      finish();
    }
  };

  public class StatusItem {
    String statusId;
    String statusName;
    boolean selected;

    public StatusItem(String statusId, String statusName, boolean selected) {
      this.statusId = null;
      this.statusName = null;
      this.selected = false;

      this.statusId = statusId;
      this.statusName = statusName;
      this.selected = selected;
    }

    public String getStatusId() {
      return statusId;
    }

    public String getStatusName() {
      return statusName;
    }

    public boolean isSelected() {
      return selected;
    }

    public void setSelected(boolean selected) {
      this.selected = selected;
    }
  }

}
