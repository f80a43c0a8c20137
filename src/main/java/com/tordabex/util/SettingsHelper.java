/*
 * Provides a singleton for settings-driven helpers, with its context taken from MainApp on first
 * use. It applies the stored UI language to the app's resources and turns named or numbered period
 * choices into "date_from"/"date_to" strings. It also checks whether a stored timestamp falls on
 * today, picks a shop label, and resolves colours from a JSON colour scheme. The date and language
 * code read SharedPreferences through the cached context. The static colour methods rely only on
 * MainApp state.
 */
package com.tordabex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.tordabex.MainApp;
import com.tordabex.ParentActivity;
import com.tordabex.connection.ServerConfig;
import com.tordabex.preferences.PreferenceController;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tordabex.util.Logger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SettingsHelper {

    private static SettingsHelper instance;
    /**
     * Filled by getInstance from MainApp; instance methods read preferences and resources through
     * it.
     */
    private static Context context;


    private SettingsHelper() {
    }

    /**
     * Lazily sets both static fields on the first call and returns the same object afterwards.
     * Because the constructor is private, every instance method runs after context has been set
     * here.
     */
    public static SettingsHelper getInstance() {
        if (context == null)
            context = MainApp.getInstance().getContext();

        if (instance == null)
            instance = new SettingsHelper();

        return instance;
    }

    public void applyLanguage() {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String defaultLang = "en";
        // The system locale's language is the default; if reading it throws, the default stays
        // "en".
        try {
            if(Resources.getSystem().getConfiguration().locale != null)
            defaultLang = Resources.getSystem().getConfiguration().locale.getLanguage();
        } catch (final Exception e) {
        }
        Logger.debug("defaultLang: " + defaultLang);
        String selectedLang = settings.getString("Lang", "");
        // On first run, the empty stored value becomes "auto_select" and is saved, so later reads
        // see an explicit choice that still follows the system language.
        if (selectedLang.equals("")) {
            selectedLang = "auto_select";
            SharedPreferences.Editor ed;
            ed = settings.edit();
            ed.putString("Lang", selectedLang);
            ed.commit();
        }
        if (selectedLang.equals("auto_select"))
            selectedLang = defaultLang;
        // A value like "pt_BR" becomes language "pt" with country "BR"; a plain "de" sets only the
        // language.
        Locale locale2 = new Locale(selectedLang);
        if (selectedLang.contains("_")) {
            String[] lData = selectedLang.split("_");
            if (lData[0] != null && lData[1] != null)
                locale2 = new Locale(lData[0], lData[1]);
        }
        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = locale2;
        // Writes the locale into the configuration of the context's resources, so strings loaded
        // through them afterwards use the selected language.
        res.updateConfiguration(conf, dm);

    }

    /**
     * Returns a map with "date_from" and "date_to", both formatted by sdf, or MM/dd/yyyy when sdf
     * is null. Both start as today; an unknown type gives empty strings.
     */
    public HashMap<String, String> getDateRange(String type, DateFormat sdf) {

        HashMap<String, String> dateRange = new HashMap<>();

        String from;
        String to;

        if (sdf == null) {
            sdf = new SimpleDateFormat("MM/dd/yyyy");
        }

        from = sdf.format(new Date());
        to = from;

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // WeekStarts is expected to hold a Calendar day number, 1 (Sunday) through 7 (Saturday).
        // The default "-1", or any value outside 1..7, leaves the locale's own first day of the
        // week.
        String weekStart = settings.getString("WeekStarts", "-1");
        if (weekStart == null || weekStart.equals(""))
            weekStart = "-1";
        int firstDay = VersionUtils.toInt(weekStart);

        if (firstDay > 0 && firstDay <= 7)
            try {
                cal.setFirstDayOfWeek(firstDay);
            } catch (Exception e) {
            }

        if (type.equals("today")) {
            // from and to already hold today's date
        } else if (type.equals("yesterday")) {
            cal.add(Calendar.DAY_OF_MONTH, -1);
            from = to = sdf.format(cal.getTime());
        } else if (type.equals("3_days")) {
            // Today counts as one of the days, so "3_days" steps back 2 and "7_days" steps back 6.
            // For example, a today of the 10th gives a range from the 8th to the 10th.
            cal.add(Calendar.DAY_OF_MONTH, -2);
            from = sdf.format(cal.getTime());
        } else if (type.equals("7_days")) {
            cal.add(Calendar.DAY_OF_MONTH, -6);
            from = sdf.format(cal.getTime());
        } else if (type.equals("this_week")) {
            // Moves to the first day of the current week, as defined by the first-day setting,
            // then adds 6 to reach the week's last day.
            cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
            from = sdf.format(cal.getTime());
            cal.add(Calendar.DAY_OF_YEAR, 6);
            to = sdf.format(cal.getTime());
        } else if (type.equals("prev_week")) {
            // Steps back to the start of this week, then 7 more days. For example, with a Monday
            // start (2) and a Wednesday today (4), (4-2+7)%7 = 2, plus 7, is 9 days back to last
            // Monday; adding 6 gives last Sunday. On a Monday, it goes 0+7 days back.
            cal.add(Calendar.DAY_OF_MONTH, -((cal.get(Calendar.DAY_OF_WEEK) - cal.getFirstDayOfWeek() + 7) % 7) - 7);
            from = sdf.format(cal.getTime());
            cal.add(Calendar.DATE, 6);
            to = sdf.format(cal.getTime());
        } else if (type.equals("this_month")) {
            cal.set(Calendar.DATE, 1);
            from = sdf.format(cal.getTime());
            // For example, in a leap-year February, getActualMaximum is 29, so 28 days are added
            // from the 1st to reach the 29th.
            cal.add(Calendar.DATE, cal.getActualMaximum(Calendar.DATE) - 1);
            to = sdf.format(cal.getTime());
        } else if (type.equals("prev_month")) {
            cal.set(Calendar.DATE, 1);
            // Day 1 minus one day is the last day of the previous month, and getActualMaximum now
            // measures that month. For example, in March of a non-leap year, to is February 28,
            // and stepping back 27 days gives February 1.
            cal.add(Calendar.DAY_OF_YEAR, -1);
            to = sdf.format(cal.getTime());
            cal.add(Calendar.DAY_OF_YEAR, -(cal.getActualMaximum(Calendar.DATE) - 1));
            from = sdf.format(cal.getTime());
        } else if (type.equals("this_quarter")) {
            // Calendar months are zero-based; fM and lM become the first and last month of the
            // quarter holding today. For example, May (4) gives fM 3 (April) and lM 5 (June), and
            // the end step lands on June 30.
            int month = cal.get(Calendar.MONTH);
            int lM = 11; // last month
            int fM = 0; // first month
            switch (month) {
                case Calendar.JANUARY:
                case Calendar.FEBRUARY:
                case Calendar.MARCH:
                    lM = 2;
                    break;
                case Calendar.APRIL:
                case Calendar.MAY:
                case Calendar.JUNE:
                    lM = 5;
                    fM = 3;
                    break;
                case Calendar.JULY:
                case Calendar.AUGUST:
                case Calendar.SEPTEMBER:
                    lM = 8;
                    fM = 6;
                    break;
                case Calendar.OCTOBER:
                case Calendar.NOVEMBER:
                case Calendar.DECEMBER:
                    fM = 9;
                    break;
            }
            cal.set(Calendar.MONTH, fM);
            cal.set(Calendar.DATE, 1);
            from = sdf.format(cal.getTime());

            cal.set(Calendar.MONTH, lM);
            cal.set(Calendar.DATE, 1);
            cal.add(Calendar.DATE, cal.getActualMaximum(Calendar.DATE) - 1);
            to = sdf.format(cal.getTime());
        } else if (type.equals("prev_quarter")) {
            int month = cal.get(Calendar.MONTH);
            int lM = 11; // last month
            int fM = 0; // first month
            switch (month) {
                case Calendar.JANUARY:
                case Calendar.FEBRUARY:
                case Calendar.MARCH:
                    // In the first quarter, the year is moved back first, so the range is October
                    // 1 to December 31 of the previous year.
                    cal.add(Calendar.YEAR, -1);
                    fM = 9;
                    break;
                case Calendar.APRIL:
                case Calendar.MAY:
                case Calendar.JUNE:
                    lM = 2;
                    break;
                case Calendar.JULY:
                case Calendar.AUGUST:
                case Calendar.SEPTEMBER:
                    lM = 5;
                    fM = 3;
                    break;
                case Calendar.OCTOBER:
                case Calendar.NOVEMBER:
                case Calendar.DECEMBER:
                    lM = 8;
                    fM = 6;
                    break;
            }
            cal.set(Calendar.MONTH, fM);
            cal.set(Calendar.DATE, 1);
            from = sdf.format(cal.getTime());

            cal.set(Calendar.MONTH, lM);
            cal.set(Calendar.DATE, 1);
            cal.add(Calendar.DATE, cal.getActualMaximum(Calendar.DATE) - 1);
            to = sdf.format(cal.getTime());
        } else if (type.equals("this_year")) {
            // From day 1 of this year, then day 1 of next year minus one day, which gives December
            // 31.
            cal.set(Calendar.DAY_OF_YEAR, 1);
            from = sdf.format(cal.getTime());
            cal.add(Calendar.YEAR, 1);
            cal.set(Calendar.DAY_OF_YEAR, 1);
            cal.add(Calendar.DATE, -1);
            to = sdf.format(cal.getTime());
        } else if (type.equals("last_year")) {
            // The same as "this_year" after stepping back one year.
            cal.add(Calendar.YEAR, -1);
            cal.set(Calendar.DAY_OF_YEAR, 1);
            from = sdf.format(cal.getTime());
            cal.add(Calendar.YEAR, 1);
            cal.set(Calendar.DAY_OF_YEAR, 1);
            cal.add(Calendar.DATE, -1);
            to = sdf.format(cal.getTime());
        } else {
            // Reached by any unrecognised type, including "full_period", which getDateRangeByType
            // sends here.
            from = "";
            to = from;
        }

        dateRange.put("date_from", from);
        dateRange.put("date_to", to);

        return dateRange;
    }

    /**
     * Maps the indices 0 to 10 onto getDateRange names. Index 10 ("full_period") gives empty
     * strings, and any other index keeps today's range. The default sdf here uses the default
     * locale explicitly.
     */
    public HashMap<String, String> getDateRangeByType(int type, DateFormat sdf){

        HashMap<String, String> dateRange;

        if(sdf == null)
            sdf = new SimpleDateFormat("MM/dd/yyyy",Locale.getDefault());

        // This is the fallback for indices with no case; each matched case recomputes the range.
        dateRange = getDateRange("today", sdf);

        switch ((int) type){

            case 0:
                dateRange = getDateRange("today", sdf);
                break;
            case 1:
                dateRange = getDateRange("yesterday", sdf);
                break;
            case 2:
                dateRange = getDateRange("this_week", sdf);
                break;
            case 3:
                dateRange = getDateRange("prev_week", sdf);
                break;
            case 4:
                dateRange = getDateRange("this_month", sdf);
                break;
            case 5:
                dateRange = getDateRange("prev_month", sdf);
                break;
            case 6:
                dateRange = getDateRange("this_quarter", sdf);
                break;
            case 7:
                dateRange = getDateRange("prev_quarter", sdf);
                break;
            case 8:
                dateRange = getDateRange("this_year", sdf);
                break;
            case 9:
                dateRange = getDateRange("last_year", sdf);
                break;
            case 10:
                dateRange = getDateRange("full_period", sdf);
                break;

        }

        return  dateRange;
    }

    /**
     * Compares the stored millisecond timestamp with now only at day granularity, by formatting
     * both as MM/dd/yyyy in the default time zone.
     */
    public boolean isDateToday(String preferenceName){

        Date today = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        PreferenceController preferenceController = new PreferenceController(context);
        Long lastCheckTime = preferenceController.getLong(preferenceName);
        Date lastDate = new Date(lastCheckTime);
        String lastCheckDate = sdf.format(lastDate);
        String currentDate = sdf.format(today);
        return (lastCheckDate.compareTo(currentDate) == 0);
    }

    /**
     * Prefers the current filter when it is non-blank and the dashboard tag is "ordersFragment".
     * Otherwise it uses the current connection's orderStatuses field, or "" with no connection.
     */
    public String getShopName(){
        String shopName = "";
        if(MainApp.getInstance().getCurrentFilter() != null && MainApp.getInstance().getCurrentFilter().trim().length() > 0
                && ParentActivity.dashboardFragmentTag.equals("ordersFragment")){
            shopName = MainApp.getInstance().getCurrentFilter();
        }else if(MainApp.getInstance().getCurrentConnection() != null ){
            shopName = MainApp.getInstance().getCurrentConnection().orderStatuses;
        }
        return shopName;
    }

    /**
     * Resolves $key against the current connection's colour scheme, returning $else when the key
     * cannot be resolved.
     */
    public static int getColor(String $key,int $else) {
        ServerConfig currentConn = MainApp.getInstance().getCurrentConnection();
        return getColorWithConnection($key,$else,currentConn);
    }
    /**
     * $colorScheme is parsed as a JSON object of key to colour string. A connection with a
     * non-empty statusColors supplies that JSON instead of MainApp.colorScheme.
     */
    public static int getColorWithConnection(String $key,int $else,ServerConfig conn) {
        String $colorScheme = MainApp.colorScheme;
        // statusColors must be non-null here, since only emptiness is tested before replacing the
        // app-wide scheme.
        if(conn != null && !conn.statusColors.isEmpty()){
            $colorScheme = conn.statusColors;
        }
        // The TypeToken keeps the Map<String, String> generic type so that Gson parses the JSON
        // object into a string map. A null result falls through to $else.
        java.lang.reflect.Type listType = new TypeToken<Map<String, String>>() {}.getType();
        Map<String,String> colors = new Gson().fromJson($colorScheme, listType);
        if($key != null && colors != null && !colors.isEmpty() &&  colors.containsKey($key)) {
            String colorText = colors.get($key);
            // A key present with a null or empty value yields black rather than $else. Text that
            // Color.parseColor rejects throws, and the catch returns $else instead.
            if(colorText == null || colorText.equals(""))
                colorText = "#000000";
            try{
                return Color.parseColor(colorText);
            } catch(Exception $e) {
            }
        }
        return $else;
    }
    /**
     * Returns the constant "shop_id" whatever conn is.
     */
    public static String getShopIdKey(ServerConfig conn) {
        String key = "shop_id";
        return key;
    }

}
