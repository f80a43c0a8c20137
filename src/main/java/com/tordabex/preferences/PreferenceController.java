/*
 * Wraps the default SharedPreferences in typed getters and setters. Every write commits
 * synchronously, and most getters return a fixed fallback when the key is missing or the read
 * throws. getInstance lazily creates one shared instance on MainApp's context, while direct
 * construction gives separate instances over the same default preferences file. Sort orders are
 * stored as Gson JSON per screen and per current connection.
 */
package com.tordabex.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.tordabex.MainApp;
import com.tordabex.model.FilterCriteria;
import com.google.gson.Gson;
import timber.log.Timber;

public class PreferenceController extends Preference {
	
	SharedPreferences prefs;
	static PreferenceController instance = null;
	private static Context appContext;
	
	public PreferenceController(Context context) {
		super(context);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	/**
	 * The first call creates the shared instance and later calls return it.
	 */
	public static PreferenceController getInstance() {
		if(appContext == null)
			appContext = MainApp.getInstance().getContext();
		if(instance == null)
			instance = new PreferenceController(appContext);
		return instance;
	}
	
	public void putString(String key, String value) {
		// Each write uses its own editor and commits synchronously; commit's boolean result is
		// ignored.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	public void putInt(String key, int value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		editor.commit();
	}

    public void putLong(String key, long value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public String getString(String key) {
		try {
			// A stored value of another type makes getString throw a ClassCastException, which
			// here yields "".
			return prefs.getString(key, "");
		} catch(Exception e) {
			return "";
		}
	}

    public String getStringOrNull(String key) {
        // No catch here, so a value of another type throws to the caller.
        return prefs.getString(key, null);
    }

	public int getInt(String key) {
		try {
			// -1 stands for a missing key, so a stored -1 cannot be told apart from no value.
			return prefs.getInt(key, -1);
		} catch (Exception e) {
			return -1;
		}
	}

    public Long getLong(String key) {
        try {
            return prefs.getLong(key, -1l);
        } catch (Exception e) {
            return -1l;
        }
    }

    public Boolean getBoolean(String key) {
        try {
            // "show_ads" defaults to true, so ads show until a purchase writes false; other keys
            // default to false, and any exception returns false.
            if (key.equals("show_ads")) {
                return prefs.getBoolean(key, true);
            } else {
                return prefs.getBoolean(key, false);
            }

        } catch (Exception e) {
            return false;
        }
    }

    public void remove(String key) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.commit();
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }

    public int getIntOrDefault(String key, int defaultValue) {
        try {
            return prefs.getInt(key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public void saveSortOrder(String screenName, FilterCriteria filterCriteria) {

        String itemStr = new Gson().toJson(filterCriteria);
        Timber.d("saveSorting - itemStr: " + itemStr);
        // For example, screen "orders" with connection id 5 is stored under "sort_by_orders_5".
        putString("sort_by_" + screenName + "_" + MainApp.getInstance().getCurrentConnection().id, itemStr);
    }

    public FilterCriteria loadSortOrder(String screenName) {

        String itemDataStr = getString("sort_by_" + screenName + "_" + MainApp.getInstance().getCurrentConnection().id);
        Gson gson = new Gson();
        // A missing key reads as "", for which Gson returns null, so callers get null when no
        // order was saved.
        FilterCriteria filterCriteria = gson.fromJson(itemDataStr, FilterCriteria.class);
        return filterCriteria;
    }
}
