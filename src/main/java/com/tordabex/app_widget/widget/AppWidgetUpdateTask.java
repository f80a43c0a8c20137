/*
 * Refreshes home screen widgets off the main thread. doInBackground resolves which widget ids to
 * update, from the intent extra, the constructor array, or every placed instance of the provider
 * class, and runs updateWidget for each in turn. updateWidget reads the widget's Widget_Prefs_<id>
 * preferences, looks up the chosen store, resets the layout through renderStats, fetches
 * statistics for the configured period with a blocking ServerConnection call, and renders the
 * counts. Responses are cached per widget and connection in a private file, so the last counts can
 * be shown when a request yields no JSON, while server errors replace the period label through
 * showError. Every view change is a partial RemoteViews update.
 */
package com.tordabex.app_widget.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RemoteViews;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.app_widget.DateRangeCalculator;
import com.tordabex.connection.QueryParams;
import com.tordabex.connection.ServerConfig;
import com.tordabex.connection.ServerConnection;
import com.tordabex.connection.ServerSelection;
import com.tordabex.database.StoreDao;
import com.tordabex.util.DateUtils;
import com.tordabex.util.ErrorMessageMapper;
import com.tordabex.util.FileStorage;
import com.tordabex.util.VersionUtils;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import com.tordabex.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class AppWidgetUpdateTask extends AsyncTask<Void, Void, Void> {

	private int[] widgetIds;

	private Intent intent;

	/**
	 * Held weakly so a pending task does not keep the context alive; updateWidgets does nothing
	 * once it has been collected.
	 */
	private WeakReference<Context> contextRef;

	public AppWidgetUpdateTask(Context context, int[] appWidgetIds, Intent intent) {
		this.widgetIds = appWidgetIds;
		this.intent = intent;
		this.contextRef = new WeakReference<>(context);
	}

	protected Void updateWidgets(Void... args) {
		Context context = contextRef.get();
		if (context == null) {
			return null;
		}
		// When an intent is given, its extra replaces the constructor's id array. The extra is
		// read as an int array, or as a single int defaulting to 0 if the array read throws;
		// updateWidget ignores id 0.
		if (intent != null) {
			try {
				widgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_ID);
			} catch (Exception ex) {
				widgetIds = new int[]{intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)};
			}
		}
		// With no ids from either source, every placed instance of the provider class is updated,
		// its name built from the application_package string. If the class lookup fails, cn stays
		// null and is passed to getAppWidgetIds as it is.
		if (widgetIds == null) {
			String packageName = context.getResources().getString(R.string.application_package);
			String appWidgetClassName = packageName + ".app_widget.MobileAssistantWidget";
			ComponentName cn = null;
			try {
				cn = new ComponentName(context, Class.forName(appWidgetClassName));
			} catch (ClassNotFoundException e) {
				Logger.error(e);
			}

			widgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(cn);
		}
		for (int widgetId : widgetIds) {
			updateWidget(context, widgetId);
		}

		return null;
	}

	@Override
	protected Void doInBackground(Void... args) {
		return updateWidgets(args);
	}

	/**
	 * Builds a partial RemoteViews update for one widget. Called with null counts it only resets
	 * the frame: hides the progress bar, shows the refresh button, applies the saved background
	 * colour, title and period label, and rebinds the settings and refresh buttons, leaving the
	 * count fields untouched. With counts it also fills the numbers, stamps the current time as
	 * the last update and binds the tap targets that open the order and customer lists.
	 */
	public void renderStats(Context context, String ordersCount, String customersCount, String salesCount, int widgetId) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Date currentDate = new Date();
		String d = sdf.format(currentDate);

		RemoteViews views = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.widget_layout);
		views.setViewVisibility(R.id.updateWidgetProgressBar, ProgressBar.GONE);
		views.setViewVisibility(R.id.updateWidgetImageButton, ImageButton.VISIBLE);

		// Same per-widget preference file the provider uses; widget_color goes to
		// Color.parseColor, so it must be in #RRGGBB or #AARRGGBB form or parsing throws
		// IllegalArgumentException.
		SharedPreferences sp = context.getSharedPreferences("Widget_Prefs_" + String.valueOf(widgetId), Context.MODE_MULTI_PROCESS);
		String color = sp.getString("widget_color", "#c4000000");
		String packageName = context.getApplicationContext().getResources().getString(R.string.application_package);
		String appWidgetClassName = packageName + ".app_widget.MobileAssistantWidget";

		views.setInt(R.id.widget, "setBackgroundColor", Color.parseColor(color));
		views.setTextViewText(R.id.config_name, sp.getString("widget_title", ""));
		int date_period = sp.getInt("widget_date_period", 0);
		String[] p_arr = context.getResources().getStringArray(R.array.widget_dates_period);
		// widget_date_period indexes the widget_dates_period array, so a stored value outside its
		// bounds throws ArrayIndexOutOfBoundsException.
		String period = p_arr[date_period];
		views.setTextColor(R.id.date_period, Color.WHITE);
		views.setTextViewText(R.id.date_period, period);

		try {
			Intent configIntent = new Intent(context.getApplicationContext(), Class.forName(appWidgetClassName));
			configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			configIntent.setAction("edit widget click");
			// Extras do not take part in intent matching, so the intent's own URI, which includes
			// the widget id extra, is set as its data; this keeps each widget's PendingIntent
			// distinct even though all use request code 0, while the edit and refresh intents
			// differ by action.
			configIntent.setData(Uri.parse(configIntent.toUri(Intent.URI_INTENT_SCHEME)));
			PendingIntent configPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, configIntent, 0);
			views.setOnClickPendingIntent(R.id.settingsWidgetImageButton, configPendingIntent);
		} catch (ClassNotFoundException ex) {
			Logger.error(ex);
		}
		try {
			Intent refreshIntent = new Intent(context.getApplicationContext(), Class.forName(appWidgetClassName));
			refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			refreshIntent.setAction("refresh widget");
			refreshIntent.setData(Uri.parse(refreshIntent.toUri(Intent.URI_INTENT_SCHEME)));
			PendingIntent configPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, refreshIntent, 0);
			views.setOnClickPendingIntent(R.id.updateWidgetImageButton, configPendingIntent);
		} catch (ClassNotFoundException ex) {
			Logger.error(ex);
		}

		if (ordersCount != null) {
			views.setTextColor(R.id.date_period, Color.WHITE);
			views.setTextViewText(R.id.count_orders, ordersCount);
			views.setTextViewText(R.id.count_customers, customersCount);
			views.setTextViewText(R.id.total_sales, salesCount);
			views.setTextViewText(R.id.last_update, DateUtils.formatDateTime(d));

			Intent orderIntent = null;
			try {
				orderIntent = new Intent(context, Class.forName(appWidgetClassName));
				orderIntent.setAction("open order click");
				orderIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			} catch (ClassNotFoundException e) {
				Logger.error(e);
			}
			// Request code widgetId keeps these per widget; the order and customer intents differ
			// only by action, which is enough for the system to treat them as separate
			// PendingIntents.
			PendingIntent salePendingIntent = PendingIntent.getBroadcast(context, widgetId, orderIntent, 0);
			views.setOnClickPendingIntent(R.id.salesLayout, salePendingIntent);
			views.setOnClickPendingIntent(R.id.orderLayout, salePendingIntent);
			views.setOnClickPendingIntent(R.id.count_orders_bag, salePendingIntent);
			views.setOnClickPendingIntent(R.id.count_orders, salePendingIntent);
			views.setOnClickPendingIntent(R.id.count_sales_icon, salePendingIntent);
			views.setOnClickPendingIntent(R.id.total_sales, salePendingIntent);


			if (orderIntent != null) {
				orderIntent.setAction("open customer click");
			}
			PendingIntent customerPendingIntent = PendingIntent.getBroadcast(context, widgetId, orderIntent, 0);
			views.setOnClickPendingIntent(R.id.count_customers_bag, customerPendingIntent);
			views.setOnClickPendingIntent(R.id.count_customers, customerPendingIntent);
			views.setOnClickPendingIntent(R.id.customerLayout, customerPendingIntent);
		}
		AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(widgetId, views);

	}

	/**
	 * Switches between the progress bar and the refresh button; after each call exactly one of the
	 * two is visible.
	 */
	public void showProgress(Context context, boolean show, int widgetId) {
		RemoteViews views = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.widget_layout);
		views.setViewVisibility(R.id.updateWidgetProgressBar, show ? ProgressBar.VISIBLE : ProgressBar.GONE);
		views.setViewVisibility(R.id.updateWidgetImageButton, !show ? ImageButton.VISIBLE : ImageButton.GONE);
		AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(widgetId, views);

	}

	/**
	 * Shows the error text in red in the period label and clears the last update time; the count
	 * fields keep what they showed, so cached stats stay visible next to the error.
	 */
	public void showError(Context context, String errorMsg, int widgetId) {
		RemoteViews views = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.widget_layout);
		views.setTextColor(R.id.date_period, ContextCompat.getColor(context, R.color.error_red_widget));
		views.setTextViewText(R.id.date_period, errorMsg);
		views.setViewVisibility(R.id.updateWidgetProgressBar, ProgressBar.GONE);
		views.setViewVisibility(R.id.updateWidgetImageButton, ImageButton.VISIBLE);
		views.setTextViewText(R.id.last_update, "");

		AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(widgetId, views);
	}

	/**
	 * Moves the connection id from the widget-suffixed key to the plain key. Example: widget 7
	 * with widget_conn_config7 = "3" writes widget_conn_config = "3", removes the suffixed key and
	 * returns 3; without it the plain key is read, defaulting to 0. A non-numeric value makes
	 * Integer.valueOf throw NumberFormatException.
	 */
	private int getConnectionId(SharedPreferences sp, int widgetId){
		int connectionId = Integer.valueOf(sp.getString(
				"widget_conn_config" + widgetId,
				"0"
		));
		if(connectionId > 0){

			SharedPreferences.Editor spE = sp.edit();
			spE.putString("widget_conn_config", String.valueOf(connectionId));
			spE.remove("widget_conn_config" + widgetId);
			spE.apply();
		}else{
			connectionId = Integer.valueOf(sp.getString(
					"widget_conn_config",
					"0"
			));
		}
		return connectionId;
	}

	private void updateWidget(Context context, int widgetId) {
		// Id 0 comes from the single-int fallback when the extra is absent, so it is skipped.
		if (widgetId == 0) {
			return;
		}
		SharedPreferences sp = context.getSharedPreferences("Widget_Prefs_" + String.valueOf(widgetId), Context.MODE_MULTI_PROCESS);

		ServerConfig config = null;
		int connectionId = getConnectionId(sp, widgetId);
		try {
			StoreDao storeDao = new StoreDao(context);
			storeDao.close();
			config = storeDao.getStore(connectionId);
		} catch (Exception e) {
			Logger.error(e);
		}
		// Resets labels, colours and buttons before any network work, so the widget reflects its
		// current settings even if the lookup or the request fails.
		renderStats(context, null, null, null, widgetId);

		// A missing store or a failed lookup leaves config null; the period label then shows a red
		// message and no request is made.
		if (config == null) {
			RemoteViews views = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.widget_layout);
			views.setTextColor(R.id.date_period, ContextCompat.getColor(context, R.color.error_red_widget));
			views.setTextViewText(R.id.date_period, context.getResources().getString(R.string.no_find_connection_store));

			AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(widgetId, views);

			return;
		}
		QueryParams qParams = new QueryParams();
		qParams.put("call_function", "get_store_stats");
		qParams.put("data_for_widget", "1");
		int date_period = sp.getInt("widget_date_period", 0);

		DateRangeCalculator dateRangeCalculator = new DateRangeCalculator();
		// The period index is turned into date_from and date_to values, sent as stats_from and
		// stats_to.
		HashMap<String, String> stats_from_to = dateRangeCalculator.getPeriodDates(date_period, context, null);

		qParams.put("stats_from", stats_from_to.get("date_from"));
		qParams.put("stats_to", stats_from_to.get("date_to"));

		// Order status filters are stored per connection, not per widget, and are only sent when
		// non-empty.
		String widget_statuses = sp.getString("orders_statuses_" + String.valueOf(connectionId), "");
		if (widget_statuses.length() > 0) {
			qParams.put("statuses", widget_statuses);
		}
		showProgress(context, true, widgetId);

		ServerConnection sc = new ServerConnection();
		sc.replaceParams(qParams);
		sc.setStore(config);
		// execute() blocks; this runs on the task's background thread, between showing the
		// progress bar and rendering the result.
		ServerSelection result = sc.execute();

		JSONObject orderListJson = result.json;
		if (orderListJson == null) {
			String lastWidgetData = FileStorage.readString(context, "widget_last_data_" + widgetId + "_" + connectionId);
			if (!TextUtils.isEmpty(lastWidgetData)) {
				try {
					orderListJson = new JSONObject(lastWidgetData);
				} catch (JSONException e) {
					Logger.error(e);
				}
			}
		}

		if (orderListJson != null) {
			try {
				renderStats(
						context,
						VersionUtils.parseCount(orderListJson.getString("count_orders")),
						VersionUtils.parseCount(orderListJson.getString("count_customers")),
						VersionUtils.parseCount(orderListJson.getString("total_sales")),
						widgetId

				);
				// The cache is written only after all three counts parsed; a JSONException on any
				// key skips both display and caching.
				OutputStreamWriter outputStreamWriter= new OutputStreamWriter(context.openFileOutput("widget_last_data_" + widgetId + "_" + connectionId, Context.MODE_PRIVATE));
				outputStreamWriter.write(orderListJson.toString());
				outputStreamWriter.close();
			} catch (JSONException| IOException e) {
				Logger.error(e);
			}

		}
		// A non-zero errorId replaces the period label with an error, even when cached stats are
		// shown.
		if (result.errorId != 0) {
			String errMsg = context.getResources().getString(
					ErrorMessageMapper.getErrorMessageRes(result.errorId)
					);
			// For this one error code, a note about power saving is appended when the device
			// reports power save mode; isPowerSaveMode needs API 21, hence the version check.
			if(result.errorId == 1555550){
				PowerManager powerManager=(PowerManager)context.getSystemService(Context.POWER_SERVICE);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && powerManager != null && powerManager.isPowerSaveMode()) {
					errMsg+=". "+context.getResources().getString(R.string.power_saving_mode_may_cause);
				}
			}
			showError(context, errMsg, widgetId);
		}

	}

}
