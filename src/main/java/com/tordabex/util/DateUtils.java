/*
 * Converts dates between stored database strings, epoch seconds, Date and Calendar values, and
 * short text formatted for the app's current locale. Stored strings are parsed in convertDate with
 * fixed patterns. Text shown to or typed by the user goes through DateFormat SHORT instances built
 * from getLocale, which reads the first locale of the app's resource configuration through
 * MainApp.
 */
package com.tordabex.util;

import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;

import com.tordabex.MainApp;
import com.tordabex.util.Logger;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    public static String formatDateTime(String dbDateTime) {
        return convertDate(dbDateTime, "yyyy-MM-dd HH:mm:ss", true);
    }

    public static String formatStoredDate(String dbDate) {
        // The all-zero stored date is returned as an empty string rather than parsed.
        if (dbDate.equals("0000-00-00")) {
            return "";
        }

        return convertDate(dbDate, "yyyy-MM-dd", false);
    }

    public static String formatDate(Date date) {
        return DateFormat.getDateInstance(DateFormat.SHORT, getLocale()).format(date);
    }

    public static String formatTimestamp(long timestamp) {
        // Timestamps are in seconds, so 0 or a negative value gives an empty string. Any other
        // value is multiplied by 1000 for Date; for example 1700000000 becomes 1700000000000 ms.
        if (timestamp < 1) {
            return "";
        } else {
            return DateFormat.getDateInstance(DateFormat.SHORT, getLocale())
                    .format(new Date(timestamp * 1000));
        }
    }

    public static long parseToTimestamp(String date) {
        Date fromDate;
        long timestamp;

        try {
            // An empty string means now, so the current time is used instead of parsing. Text that
            // fails to parse in the locale's short format gives 0.
            if (!date.equals("")) {
                fromDate = DateFormat.getDateInstance(DateFormat.SHORT, getLocale()).parse(date);
            } else {
                fromDate = new Date();
            }

            // Date milliseconds are divided by 1000 so the result matches the seconds that
            // formatTimestamp expects.
            timestamp = fromDate.getTime()/1000;
        } catch (ParseException e) {
            timestamp = 0;
            e.printStackTrace();
        }

        return  timestamp;
    }

    public static Calendar parseToCalendar(String date) {
        // The calendar starts at the current time, so both an empty input and a parse failure
        // return now.
        Calendar calendar = Calendar.getInstance();
        try {
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, getLocale());
            Date fromDate = null;
            if (!TextUtils.isEmpty(date)) {
                fromDate = new Date(dateFormat.parse(date).getTime());
            }

            if (fromDate == null) {
                fromDate = new Date();
            }
            calendar.setTime(fromDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return calendar;
    }

    private static String convertDate(String dbDate, String dbFormat, boolean showTime) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dbFormat, Locale.getDefault());
        Date date;
        try {
            // On a parse failure the raw input is returned unchanged, so the caller still gets a
            // displayable string.
            date = simpleDateFormat.parse(dbDate);
        } catch (ParseException e) {
            Logger.logException(e);

            return dbDate;
        }

        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, getLocale());
        String formatted;
        if (showTime) {
            // The time part uses the default time style and the default locale, not getLocale.
            DateFormat timeFormat = DateFormat.getTimeInstance();
            formatted = dateFormat.format(date) + " " + timeFormat.format(date);
        } else {
            formatted = dateFormat.format(date);
        }

        return formatted;
    }

    private static Locale getLocale() {
        Configuration configuration =
                MainApp.getInstance().getApplicationContext().getResources().getConfiguration();

        Locale locale;
        // From API 24 the configuration holds a locale list, and the first entry is the primary
        // one. Older versions expose a single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = configuration.getLocales().get(0);
        } else {
            locale = configuration.locale;
        }

        return locale;
    }
}
