/*
 * Receives the widget's broadcasts and turns them into work. Standard updates reach onUpdate,
 * which hands the ids to an AppWidgetUpdateTask; the custom actions set on the widget's buttons
 * either refresh one widget, open the settings activity for it, or open the main activity on the
 * orders or customers list of the widget's connection. Deleting a widget clears its
 * Widget_Prefs_<id> preferences.
 */
package com.tordabex.app_widget.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.tordabex.MainActivity;
import com.tordabex.app_widget.preferences.WidgetEditPreference;

import com.tordabex.util.Logger;

public class MobileAssistantWidgetMain extends AppWidgetProvider {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class dispatches the standard widget broadcasts, such as update and delete,
		// before the custom actions below are checked.
		super.onReceive(context, intent);
		Bundle extras = intent.getExtras();
		if (extras==null) {
			return;
		}
		int appWidgetId = extras.getInt(
				AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID
		);
		if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			if (intent.getAction().equals("refresh widget")){
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				int[] appWidgetIds = new int[1];
				appWidgetIds[0] = appWidgetId;

				onUpdate(context, appWidgetManager, appWidgetIds);
				return;
			}
			if (intent.getAction().equals("edit widget click")){
				Intent intentActivity = new Intent(context, WidgetEditPreference.class);
				intentActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intentActivity.putExtra(
						AppWidgetManager.EXTRA_APPWIDGET_ID,
						appWidgetId
				);
				intentActivity.setAction("edit widget click");
				context.startActivity(intentActivity);

				return;
			}
			// Uses the same preference file and key migration as AppWidgetUpdateTask to find which
			// store's list to open.
			if (intent.getAction().equals("open order click") || intent.getAction().equals("open customer click")){

				SharedPreferences sp = context.getSharedPreferences(
						"Widget_Prefs_" + appWidgetId,
						Context.MODE_PRIVATE
				);
				int connectionId = getConnectionId(sp, appWidgetId);
				Intent intentActivity = new Intent(context, MainActivity.class);
				intentActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intentActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The action is the current time in milliseconds, so successive launch intents
				// carry differing action strings; open_list tells MainActivity which list to show.
				final String action = Long.toString( System.currentTimeMillis() );
				intentActivity.setAction(action);
				intentActivity.putExtra("open_connection_id", connectionId);
				if (intent.getAction().equals("open order click")){
					intentActivity.putExtra("open_list", "open_ordersFragment");
				}else{
					intentActivity.putExtra("open_list", "open_customersFragment");
				}
				context.startActivity(intentActivity);
			}


		}
	}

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

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds){
		Intent intent = new Intent();
		// The ids travel in the intent extra because AppWidgetUpdateTask takes the intent's ids in
		// preference to its array argument.
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds);
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		// execute() without an executor runs on AsyncTask's serial executor, so overlapping
		// refreshes are processed one after another.
		new AppWidgetUpdateTask(context, appWidgetIds, intent).execute();
	}
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		try {
			for (int widget_id : appWidgetIds) {
				SharedPreferences mWidgetConfig = context.getSharedPreferences(
						"Widget_Prefs_" + widget_id,
						Context.MODE_PRIVATE
				);
				// Only the preference file is cleared, and apply writes the change asynchronously.
				mWidgetConfig.edit().clear().apply();
			}
		} catch (Exception ex){
			Logger.error(ex);
		}
	}

}
