/*
 * Lists the current store's order statuses in a dialog, each name in its configured color, and
 * lets the user recolor them through a color picker. On start it reads statuses cached in
 * StoreStatusDao if they were checked today, or else runs StatusFetchTask, which calls the store's
 * get_orders_statuses in the background and then caches and shows them, or in localOnly mode only
 * shows them. Apply sends a JSON object of status code to color to the hosting activity.
 * connection and localOnly must be set before onActivityCreated runs. A null connection is
 * reported through ConnectionErrorHandler.
 */
package com.tordabex.connection;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.database.StoreStatusDao;
import com.tordabex.preferences.PreferenceController;
import com.tordabex.util.ConnectionErrorHandler;
import com.tordabex.util.HexFormatter;
import com.tordabex.util.SettingsHelper;
import com.tordabex.util.VersionUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatusColorDialog extends DialogFragment implements AdapterView.OnItemClickListener, com.alvivex.ColorPickerDialog.OnColorPickedListener {

    PreferenceController preferences;
    ProgressDialog progressDialog;
    Context context;
    Activity activity;
    View rootView;
    /**
     * Store whose statuses are listed. Its id keys both the cached rows and the
     * "last_statuses_check_" preference, and its statusColors JSON gives the starting colors.
     */
    ServerConfig connection;
    StatusColorAdapter adapter;
    StatusFetchTask fetchTask;
    /**
     * When true, statuses come straight from the response: the cache is never read or written and
     * no check time is recorded.
     */
    boolean localOnly;

    /**
     * Apply casts getActivity() to this interface, so a host activity that does not implement it
     * fails with a ClassCastException.
     */
    public interface OnColorsChosenListener {
		public void onColorsChosen(String colorsJson);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.context = getActivity();
		preferences = new PreferenceController(context);
		
    }
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		rootView =   View.inflate(getActivity(), R.layout.status_color_settings, null);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(rootView);
		
		View title = View.inflate(getActivity(), R.layout.list_custom_title, null);
		title.findViewById(R.id.check_all).setVisibility(View.GONE);
        builder.setCustomTitle(title);
		
		builder.setCancelable(true);
		// Each button gets a null listener here and its real listener after show(). getButton
		// returns null before the dialog is shown. Listeners attached that way do not dismiss the
		// dialog, so Refresh and Default leave it open.
		builder.setPositiveButton(this.context.getResources().getString(R.string.btn_apply), null);

        builder.setNeutralButton(this.context.getResources().getString(R.string.action_refresh), null);
		builder.setNegativeButton(this.context.getResources().getString(R.string.str_default), null);
		
		final AlertDialog dialog = builder.create();
		
		dialog.show();
		
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((OnColorsChosenListener)getActivity()).onColorsChosen(collectColorsJson());
				dialog.dismiss();
			}
		});

        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the check time removed, a failed fetch makes the next opening fetch again
                // instead of using the cache. A successful fetch writes a new time.
                new PreferenceController(context).remove("last_statuses_check_" + connection.id);
                fetchTask = new StatusFetchTask();
                fetchTask.execute();
            }
        });

		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                // Default resets the scheme to the app-wide one and then rebuilds the list,
                // because showStatusList reads colors from connection.statusColors.
                connection.statusColors = MainApp.colorScheme;
                // Reloads the list so the reset colors appear. It fetches when in localOnly mode
                // or when no check happened today, and otherwise reuses the cached rows.
                if(localOnly || !SettingsHelper.getInstance().isDateToday("last_statuses_check_"+ connection.id)) {
                    fetchTask = new StatusFetchTask();
                    fetchTask.execute();
                }
                else{
                    showCachedStatuses();
                }
			}
		});
		
		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// dismissAllowingStateLoss does not throw if the activity state was already saved. The
		// fragment is removed however its dialog closes, including back press or a touch outside.
		dismissAllowingStateLoss();
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(connection == null){
            new ConnectionErrorHandler(context, activity).handleErrorCode(1555561);
            return;
        }

        // The cache is used only for a saved connection (id above zero), outside localOnly mode,
        // whose statuses were checked today.
        if(connection.id > 0 && !localOnly && SettingsHelper.getInstance().isDateToday("last_statuses_check_" + connection.id)) {
            showCachedStatuses();
        }
        else {
            fetchTask = new StatusFetchTask();
            fetchTask.execute();
        }
    }

    @Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The clicked view is cast straight to TextView, so the row layout's root must be that
		// TextView. Its current text color seeds the picker, and the position goes with it so
		// onColorPicked knows which row to change.
		int current = ((TextView)view).getCurrentTextColor();
		FragmentManager fm = getFragmentManager();
		Fragment prev = fm.findFragmentByTag("alvivex");
		FragmentTransaction ft = fm.beginTransaction();
		
		// Only one picker lives under the "alvivex" tag. If one is already attached it is shown
		// again, not replaced.
		if (prev == null) {
			ft.add(com.alvivex.ColorPickerDialog.newInstance(this, current, position), "alvivex");
		} else {
			ft.show(prev);
		}
		ft.commit();
		
	}

    /**
     * The request runs off the main thread. onPreExecute and onPostExecute run on the main thread
     * and share the dialog's progressDialog.
     */
    private class StatusFetchTask extends AsyncTask<Void, Void, JSONArray> {

        QueryParams params;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getResources().getString(R.string.wg_loading));
            progressDialog.show();

            params = new QueryParams();
            params.put("call_function", "get_orders_statuses");
        }

        @Override
        protected JSONArray doInBackground(Void... args) {
            // This local ServerConnection shadows the dialog's connection field, so the store is
            // reached through StatusColorDialog.this.connection.
            ServerConnection connection = new ServerConnection();
            connection.setStore(StatusColorDialog.this.connection);
            connection.replaceParams(params);
            return  VersionUtils.toJsonArray(connection.execute());

        }

        @Override
        protected void onPostExecute(JSONArray statuses) {
            handleStatuses(statuses);
        }
        protected void handleStatuses(JSONArray statuses) {

            // The response can arrive after the dialog is dismissed or the activity is gone.
            // Returning here keeps a detached fragment from touching views.
            if(getActivity() == null || !isAdded()) {
                return;
            }

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // A null result and an empty array both get the same error code that showStatusList
            // uses for an empty list.
            if (statuses != null && statuses.length() > 0) {
               if(!localOnly) {
                   Calendar cal = Calendar.getInstance();
                   cal.setTime(new Date());
                   long milliSeconds = cal.getTimeInMillis();
                   // The check time is stored before the rows are saved. onActivityCreated and
                   // Default then read the cache as current for the rest of the day.
                   new PreferenceController(context).putLong("last_statuses_check_" + connection.id, milliSeconds);

                   saveStatuses(statuses);
               }
               else{
                   buildStatusList(statuses);
               }

            }
            else {
                new ConnectionErrorHandler(context, activity).handleErrorCode(1555565);
            }
        }
        @Override
        protected void onCancelled() {
            super.onCancelled();

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Each JSON object becomes a row with conn_id, code from st_id and name from st_name. An
     * object missing either field is logged and skipped. The connection's stored rows are then
     * replaced as a whole and read back, so the list shows exactly what was stored.
     */
    private void saveStatuses(JSONArray statuses) {

        List<ContentValues> statusList = new ArrayList<ContentValues>();

        for (int i = 0; i < statuses.length(); i++) {
            try {
                JSONObject status = statuses.getJSONObject(i);
                ContentValues values = new ContentValues();

                values.put("conn_id", connection.id);
                values.put("code", status.getString("st_id"));
                values.put("name", status.getString("st_name"));

                statusList.add(values);
            } catch (JSONException e) {
                timber.log.Timber.e(e);
            }
        }

        StoreStatusDao dao = new StoreStatusDao(context);
        dao.deleteStoreStatuses(connection.id);
        dao.saveStoreStatuses(statusList);

        showCachedStatuses();
    }

    /**
     * The progress dialog is dismissed here too, since onActivityCreated and Default reach this
     * method without a fetch.
     */
    private void showCachedStatuses(){

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        StoreStatusDao dao = new StoreStatusDao(context);

        List<ContentValues> statuses = dao.getStoreStatuses(connection.id);

        showStatusList(statuses);
    }

    /**
     * Parses like saveStatuses, but adds no conn_id and stores nothing; localOnly mode uses it.
     */
    private void buildStatusList(JSONArray statuses){
        List<ContentValues> statusList = new ArrayList<ContentValues>();
        for (int i = 0; i < statuses.length(); i++) {
            try {
                JSONObject status = statuses.getJSONObject(i);
                ContentValues values = new ContentValues();

                values.put("code", status.getString("st_id"));
                values.put("name", status.getString("st_name"));

                statusList.add(values);
            } catch (JSONException e) {
                timber.log.Timber.e(e);
            }
        }
        showStatusList(statusList);
    }

    /**
     * The colors come from connection.statusColors, read as a JSON map of code to color, falling back to
     * MainApp.colorScheme when it is empty. A code missing from the map, or one with an empty
     * color, gets "#000000". Example: {"P":"#ff0000"} with statuses P and C gives P red and C
     * "#000000".
     */
    private void showStatusList(List<ContentValues> statuses){

        if(statuses != null && statuses.size() > 0) {
            // The fallback is written back into the connection, so later reads of statusColors
            // also see the app-wide scheme.
            if(connection.statusColors == null || connection.statusColors.length() <= 0){
                connection.statusColors = MainApp.colorScheme;
            }

            Type type = new TypeToken<Map<String, String>>() {}.getType();

            Map<String, String> customColorSchemeMap =  new Gson().fromJson(connection.statusColors, type);

            for(int i = 0; i< statuses.size();i++){
                ContentValues values = statuses.get(i);
                String code = values.get("code").toString();
                String customColor = "";

                if(customColorSchemeMap != null && customColorSchemeMap.containsKey(code)){
                    customColor = customColorSchemeMap.get(code);
                }

                if (customColor == null || customColor.equals("")){
                    customColor = "#000000";
                }

                values.put("color", customColor);

                statuses.set(i, values);
            }

            adapter = new StatusColorAdapter(
                    context,
                    R.layout.color_status_list_item,
                    statuses);

            ListView lv = (ListView) rootView.findViewById(R.id.statuses_color_list);
            lv.setEmptyView(rootView.findViewById(android.R.id.empty));
            lv.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(this);
        }
        else {
            new ConnectionErrorHandler(context, activity).handleErrorCode(1555565);
        }
    }

	// libcaculbolg
	@Override
	public void onColorPicked(int newColor, int oldColor, int id) {
		// id is the list position handed to the picker in onItemClick. The row's ContentValues is
		// changed in place, and notifyDataSetChanged redraws it from the new "color".
		ContentValues values = adapter.getValues(id);

		int color = com.alvivex.ColorUtils.withAlpha(newColor, oldColor);
		String hexColor = HexFormatter.padToHexColor(com.alvivex.ColorUtils.toHex(color));

		values.put("color", hexColor);

		adapter.notifyDataSetChanged();
	}

	// libcaculbolg
	@Override
	public void onPickCancelled() {
	}
	
	/**
	 * Returns MainApp.colorScheme when no list was shown or the list had no rows. Otherwise each
	 * row adds its code and color, and a later duplicate code overwrites an earlier one. Rows P
	 * "#ff0000" and C "#000000" give an object with those two pairs, in HashMap order.
	 */
	private String collectColorsJson() {
		String result = MainApp.colorScheme;
		
		if (adapter != null) {
			Map<String, String> colors = new HashMap<String, String>();
			
			for (int i = 0, l = adapter.getCount() ; i < l ; i++) {
				ContentValues entry = adapter.getValues(i);
				String key = entry.getAsString("code");
				String value = entry.getAsString("color");
				
				colors.put(key, value);
			}
			
			if (colors.size() > 0) {
				result = new Gson().toJson(colors);
			}
		}
		
		return result;
	}
	
}
