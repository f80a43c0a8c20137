/*
 * Configures a home-screen widget, either a new one from the widget host or an existing one when
 * the action is "edit widget click". The user picks a store connection, a date period, a status
 * filter, a title and a background color. When editing, a preview card shows stats that
 * WidgetEditPresenter loads and reports back through the WidgetEditView methods. Saving writes
 * everything to "Widget_Prefs_<widgetId>", returns RESULT_OK for a new widget and broadcasts
 * "refresh widget" to the widget provider class.
 */
package com.tordabex.app_widget.preferences;

import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.BaseActivity;
import com.tordabex.app_widget.DateRangeCalculator;
import com.tordabex.connection.OrderStatusDialog;
import com.tordabex.connection.QueryParams;
import com.tordabex.connection.ServerConfig;
import com.tordabex.database.StoreDao;
import com.tordabex.database.StoreStatusDao;
import com.tordabex.util.DateUtils;
import com.tordabex.util.HexFormatter;
import com.tordabex.util.VersionUtils;
import com.tordabex.products.SpinnerItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class WidgetEditPreference extends BaseActivity implements WidgetEditView, OrderStatusDialog.OnStatusesChosenListener, com.alvivex.ColorPickerDialog.OnColorPickedListener {

  private WidgetEditPresenter presenter;
  private boolean editing = false;
  private int widgetId = 0;
  /**
   * Stays -1 until a connection is loaded from prefs or picked in the spinner.
   */
  private int connectionId = -1;
  private ServerConfig connectionConfig;
  private String connectionName;
  private ProgressDialog loadingDialog;
  private EditText titleInput;
  private Button filterButton;
  private Spinner periodSpinner;
  private Button saveButton;
  private View colorSettingsButton;
  /**
   * Background color as an ARGB hex string, defaulting to "#c4000000".
   */
  private String colorHex;
  private CardView widgetCard;
  private ArrayAdapter<SpinnerItem> widgetAdapter;
  private Spinner connectionSpinner;
  /**
   * Status ids in the dialog's format. An empty string means all statuses.
   */
  private String statusesSelection;
  private TextView configNameView;
  private TextView countOrdersView;
  private TextView countCustomersView;
  private TextView totalSalesView;
  private TextView selectedPeriodView;
  private TextView lastUpdateView;
  private SpinnerItem[] connectionItems;
  private ProgressBar updateProgressBar;
  private ImageButton refreshButton;
  private SharedPreferences widgetPrefs;
  private SharedPreferences.Editor prefsEditor;
  /**
   * Index of the highlighted connection row in the drop-down. It starts at -1, so the first
   * selection always redraws the list.
   */
  private int selectedSpinnerPosition = -1;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_preferences);
    setupLayout();

    loadingDialog = new ProgressDialog(this);
    titleInput = (EditText) findViewById(R.id.etWidgetTitle);
    filterButton = (Button) findViewById(R.id.btnFilterOrders);
    periodSpinner = (Spinner) findViewById(R.id.date_period);
    saveButton = (Button) findViewById(R.id.add_widget);
    colorSettingsButton = findViewById(R.id.btn_background_colors_settings);
    widgetCard = (CardView) findViewById(R.id.widget);
    connectionSpinner = (Spinner) findViewById(R.id.spinnerConn);
    configNameView = (TextView) findViewById(R.id.config_name);
    countOrdersView = (TextView) findViewById(R.id.count_orders);
    countCustomersView = (TextView) findViewById(R.id.count_customers);
    totalSalesView = (TextView) findViewById(R.id.total_sales);
    selectedPeriodView = (TextView) findViewById(R.id.selected_period);
    lastUpdateView = (TextView) findViewById(R.id.last_update);
    refreshButton = (ImageButton) findViewById(R.id.updateWidgetImageButton);
    updateProgressBar = (ProgressBar) findViewById(R.id.updateWidgetProgressBar);

    // Creation path: hides the preview. A missing widget id leaves 0, which equals
    // INVALID_APPWIDGET_ID, so the activity finishes.
    if (!getIntent().getAction().equals("edit widget click")) {
      findViewById(R.id.widget_include).setVisibility(View.GONE);
      Bundle extras = getIntent().getExtras();
      if (extras != null) {
        widgetId = extras.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID);
      }
      if (widgetId == 0) {
        finish();
      }

      widgetPrefs = getSharedPreferences("Widget_Prefs_" + widgetId, Context.MODE_PRIVATE);
      colorHex = widgetPrefs.getString("widget_color", "#c4000000");
      prefsEditor = widgetPrefs.edit();
    } else {
      saveButton.setText(R.string.btn_save);
      editing = true;

      widgetId = getIntent().getIntExtra("appWidgetId", 0);
      widgetPrefs = getSharedPreferences("Widget_Prefs_" + widgetId, Context.MODE_PRIVATE);
      // Editing path: restores the saved connection, period, status filter, title and color into
      // the controls.
      connectionId = loadConnectionId(widgetPrefs, widgetId);
      StoreDao dao = new StoreDao(this);
      dao.close();
      connectionConfig = dao.getStore(connectionId);

      prefsEditor = widgetPrefs.edit();
      titleInput.setText(widgetPrefs.getString("widget_title", ""));
      periodSpinner.setSelection(widgetPrefs.getInt("widget_date_period", 0));
      statusesSelection = widgetPrefs.getString("orders_statuses_" + connectionId, "");
      if (TextUtils.isEmpty(statusesSelection)) {
        filterButton.setText(getString(R.string.wg_all));
      } else {
        filterButton.setText(buildStatusLabel(statusesSelection));
      }
      colorHex = widgetPrefs.getString("widget_color", "#c4000000");
      widgetCard.setCardBackgroundColor(Color.parseColor(colorHex));
    }

    presenter = new WidgetEditPresenterImpl(this, widgetId, connectionId);
    presenter.start();
    loadingDialog.setMessage(getResources().getString(R.string.wg_loading));

    // Row 0 is a placeholder that disables saving. Picking a different connection loads that
    // connection's saved status filter. When editing, it also refreshes the preview stats.
    connectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        if (position != 0) {
          int configId = VersionUtils.parseInt(connectionItems[position].getCode());
          if (connectionId != configId) {
            connectionId = configId;
            connectionName = connectionItems[position].getLabel();
            statusesSelection = widgetPrefs.getString("orders_statuses_" + connectionId, "");
            if (TextUtils.isEmpty(statusesSelection)) {
              filterButton.setText(getString(R.string.wg_all));
            } else {
              filterButton.setText(buildStatusLabel(statusesSelection));
            }
            if (editing) {
              presenter.loadStats(buildStatsRequest());
            }
          }
          saveButton.setEnabled(true);
        } else {
          saveButton.setEnabled(false);
        }
        if (selectedSpinnerPosition != position) {
          selectedSpinnerPosition = position;
          // Redraws the drop-down so getDropDownView moves the highlight to the new row.
          widgetAdapter.notifyDataSetChanged();
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> adapterView) {
        // Do nothing - required attr impl
      }
    });


    // Reuses the status dialog if it is already attached. The store is reloaded for the current
    // connectionId, and no dialog opens when no store is found.
    filterButton.setOnClickListener(view -> {
      FragmentManager manager = getSupportFragmentManager();
      Fragment prev = manager.findFragmentByTag("WidgetOrdersStatusesDialog");
      FragmentTransaction ft = manager.beginTransaction();
      StoreDao dao = new StoreDao(WidgetEditPreference.this);
      dao.close();
      connectionConfig = dao.getStore(connectionId);
      if (prev == null) {
        if (connectionConfig == null) {
          return;
        }
        OrderStatusDialog dialog = new OrderStatusDialog();
        dialog.connectionConfig = connectionConfig;
        dialog.widgetId = widgetId;
        ft.add(dialog, "WidgetOrdersStatusesDialog");
      } else {
        ft.show(prev);
      }

      ft.commit();
    });

    periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        if (editing) {
          presenter.loadStats(buildStatsRequest());
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> adapterView) {
      }
    });


    saveButton.setOnClickListener(view -> {
      // An empty title falls back to the label of the selected connection.
      if (titleInput.getText().toString().equals("")) {
        prefsEditor.putString("widget_title", connectionItems[connectionSpinner.getSelectedItemPosition()].getLabel());
      } else {
        prefsEditor.putString("widget_title", titleInput.getText().toString());
      }
      prefsEditor.putString("widget_conn_config", String.valueOf(connectionId));
      prefsEditor.putInt("widget_date_period", periodSpinner.getSelectedItemPosition());
      prefsEditor.putString("widget_color", colorHex);
      prefsEditor.putString("orders_statuses_" + connectionId, statusesSelection);
      prefsEditor.apply();
      // A new widget is only added when the host receives RESULT_OK with its widget id.
      if (!editing) {
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_OK, resultValue);
      }
      // The provider class is found by name from the application_package resource. If it is
      // missing, the error is logged and the activity still closes without a refresh.
      String widgetProvider = getResources().getString(R.string.application_package) + ".app_widget.MobileAssistantWidget";
      try {
        Class<?> cls = Class.forName(widgetProvider);
        Intent updateIntent = new Intent(this, cls);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        updateIntent.setAction("refresh widget");
        sendBroadcast(updateIntent);
      } catch (ClassNotFoundException e) {
        timber.log.Timber.e(e);
      }
      finish();
    });

    refreshButton.setOnClickListener(view -> presenter.loadStats(buildStatsRequest()));

    // Reuses an attached color picker by its tag, or creates one that starts from the current
    // color.
    colorSettingsButton.setOnClickListener(view -> {
      FragmentManager manager = getSupportFragmentManager();
      Fragment prev = manager.findFragmentByTag("alvivex");
      FragmentTransaction ft = manager.beginTransaction();
      if (prev == null) {
        Fragment colorPickerDialog = com.alvivex.ColorPickerDialog.newInstance(Color.parseColor(colorHex));
        ft.add(colorPickerDialog, "alvivex");
      } else {
        ft.show(prev);
      }
      ft.commit();
    });
  }

  /**
   * Moves a connection id stored under "widget_conn_config" plus the widget id to the plain
   * "widget_conn_config" key. For example, widget 7 with "widget_conn_config7"="3" gets
   * "widget_conn_config"="3", loses the suffixed key and returns 3. Otherwise it reads the plain
   * key, with 0 as the default.
   */
  private int loadConnectionId(SharedPreferences prefs, int widgetId) {
    int connectionId = Integer.valueOf(prefs.getString("widget_conn_config" + widgetId, "0"));
    if (connectionId > 0) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      prefsEditor.putString("widget_conn_config", String.valueOf(connectionId));
      prefsEditor.remove("widget_conn_config" + widgetId);
      prefsEditor.apply();
    } else {
      connectionId = Integer.valueOf(prefs.getString("widget_conn_config", "0"));
    }
    return connectionId;
  }

  @Override
  public void showConnections(SpinnerItem[] data) {
    connectionItems = data;
    // Grays out row 0 and makes it unselectable. The chosen row gets a highlight.
    widgetAdapter = new ArrayAdapter<SpinnerItem>(this, android.R.layout.simple_spinner_item, data) {
      @Override
      public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Passing null instead of convertView inflates a fresh row, so colors set on one row never
        // carry over to another.
        View mView = super.getDropDownView(position, null, parent);
        TextView mTextView = (TextView) mView;
        if (position == 0) {
          mTextView.setTextColor(ContextCompat.getColor(mView.getContext(), R.color.gray600));
        }
        if (position == selectedSpinnerPosition) {
          mView.setBackgroundColor(ContextCompat.getColor(mView.getContext(), R.color.list_pressed_true));
        } else {
          mView.setBackgroundColor(ContextCompat.getColor(mView.getContext(), R.color.white));
        }
        return mView;
      }

      @Override
      public boolean isEnabled(int position) {
        return position != 0;
      }
    };
    widgetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    connectionSpinner.setAdapter(widgetAdapter);

    // When editing, selects the row whose code equals the stored store id, without firing an
    // animation. Otherwise it shows the placeholder.
    if (editing && connectionConfig != null && widgetAdapter.getCount() != 0) {
      for (int i = 0; i < data.length; i++) {
        if (Integer.parseInt(data[i].getCode()) == connectionConfig.getId()) {
          connectionSpinner.setSelection(i, false);
        }
      }
    } else {
      connectionSpinner.setSelection(0);
    }
  }

  @Override
  public void showStats(String countOrders, String countCustomers, String totalSales) {
    configNameView.setText(connectionName);
    countOrdersView.setText(countOrders);
    countCustomersView.setText(countCustomers);
    totalSalesView.setText(totalSales);
    String[] is = getResources().getStringArray(R.array.widget_dates_period);
    // Uses the spinner position as an index into widget_dates_period, so the array must follow the
    // spinner order.
    selectedPeriodView.setText(is[periodSpinner.getSelectedItemPosition()]);
    SimpleDateFormat lastUpdateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    lastUpdateView.setText(DateUtils.formatDateTime(lastUpdateFormat.format(new Date())));
    selectedPeriodView.setTextColor(Color.WHITE);
  }

  @Override
  public void setUpdating(boolean isUpdating) {
    updateProgressBar.setVisibility(isUpdating ? View.VISIBLE : View.GONE);
    refreshButton.setVisibility(!isUpdating ? View.VISIBLE : View.GONE);
  }

  @Override
  public void showError(int resId) {
    configNameView.setText(connectionName);
    // Puts the error in the period line in red. showStats sets it back to white.
    selectedPeriodView.setText(getResources().getString(resId));
    lastUpdateView.setText("");
    selectedPeriodView.setTextColor(ContextCompat.getColor(this, R.color.error_red_widget));
  }

  @Override
  public void close() {
    finish();
  }

  @Override
  public void setLoading(boolean isLoading) {
    if (loadingDialog == null) return;
    if (isLoading) {
      loadingDialog.show();
    } else {
      loadingDialog.dismiss();
    }
  }

  @Override
  public void onStatusesChosen(String chosenStatuses) {
    // "-1" from the dialog means all statuses and is stored as empty. The stats reload below runs
    // even when not editing.
    if (chosenStatuses.equals("-1")) {
      statusesSelection = "";
    } else {
      statusesSelection = chosenStatuses;
    }
    if (statusesSelection.length() <= 0) {
      filterButton.setText(getString(R.string.wg_all));
    } else {
      String filterLabel = buildStatusLabel(statusesSelection);
      filterButton.setText(filterLabel);
    }
    presenter.loadStats(buildStatsRequest());
  }

  @Override
  public void onPickCancelled() {
  }

  @Override
  public void onColorPicked(int r, int g, int b) {
    // Builds the color through ColorUtils and pads its hex form with HexFormatter. The preview
    // color changes only when editing, because the preview is hidden otherwise.
    int color = com.alvivex.ColorUtils.withAlpha(r, g);
    String argb = com.alvivex.ColorUtils.toHex(color);
    colorHex = HexFormatter.padToHexColor(argb);
    if (editing) {
      widgetCard.setCardBackgroundColor(Color.parseColor(colorHex));
    }
  }

  private void setupLayout() {
  }

  /**
   * Returns the "all" label when no connection is loaded. It returns null when the store has no
   * saved statuses or the ids are empty or "-1". Otherwise it joins the names of statuses whose
   * code appears in the ids; for example, codes P and C with ids containing only P give "Pending".
   */
  private String buildStatusLabel(String orderStatusIds) {
    String returnValue = getString(R.string.wg_all);
    if (connectionConfig != null) {
      StoreStatusDao dao = new StoreStatusDao(this);
      List<ContentValues> statuses = dao.getStoreStatuses(connectionConfig.id);
      if (statuses != null && statuses.size() > 0 && orderStatusIds != null && orderStatusIds.length() > 0 && !orderStatusIds.equals("-1")) {
        returnValue = "";
        for (int i = 0; i < statuses.size(); i++) {
          ContentValues statusSelect = statuses.get(i);
          if (VersionUtils.containsCode(statusSelect.get("code").toString(), orderStatusIds)) {
            returnValue += statusSelect.get("name").toString() + ", ";
          }
        }
        if (returnValue.length() > 0) {
          returnValue = returnValue.substring(0, returnValue.length() - 2);
        }
      } else {
        return null;
      }
    }
    return returnValue;
  }

  /**
   * Refreshes the presenter's connection from the database, logging any failure. It then builds a
   * get_store_stats request whose dates come from DateRangeCalculator at the selected period
   * index. The status filter is added only when it is not empty.
   */
  private QueryParams buildStatsRequest() {
    try {
      StoreDao dao1 = new StoreDao(this);
      dao1.close();
      ServerConfig connectionConfig = dao1.getStore(connectionId);
      presenter.setConnection(connectionConfig);
    } catch (Exception e) {
      timber.log.Timber.e(e);
    }
    QueryParams queryParams = new QueryParams();
    queryParams.put("call_function", "get_store_stats");
    queryParams.put("data_for_widget", "1");
    DateRangeCalculator dateCalculator = new DateRangeCalculator();
    HashMap<String, String> result = dateCalculator.getPeriodDates(periodSpinner.getSelectedItemPosition(), WidgetEditPreference.this, null);
    queryParams.put("stats_from", result.get("date_from"));
    queryParams.put("stats_to", result.get("date_to"));
    if (statusesSelection.length() > 0)
      queryParams.put("statuses", statusesSelection);
    return queryParams;
  }

  @Override
  protected void onDestroy() {
    // Dismisses a visible dialog before the window goes away, so it is not leaked.
    if (loadingDialog != null && loadingDialog.isShowing()) {
      loadingDialog.dismiss();
    }
    super.onDestroy();
  }
}
