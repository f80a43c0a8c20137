/*
 * Turns a period index into a map with "date_from" and "date_to" strings in MM/dd/yyyy form.
 * Indices 0 to 6 each name a period whose range comes from SettingsHelper.getDateRange, and any
 * other index gives a one-day range ending today.
 */
package com.tordabex.app_widget;

import android.app.Activity;
import android.content.Context;

import com.tordabex.util.SettingsHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class DateRangeCalculator {
  public HashMap<String, String> getPeriodDates(int position, Context context, Activity activity) {
    HashMap<String, String> periodDates = new HashMap<>();
    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
    // Starts as today's date, so date_to stays today when the helper returns null for a period.
    String mDateTo = sdf.format(new Date());
    Calendar actual = Calendar.getInstance();
    actual.setTime(new Date());
    // Stays empty when the helper returns null. For example, index 2 with no "this_week" range
    // gives date_from "" and date_to today.
    String mDateFrom = "";
    SettingsHelper settingsHelper = SettingsHelper.getInstance();

    // Index 0 is today, 1 is three days, 2 is this week, 3 is this month, 4 is the previous month,
    // 5 is this quarter and 6 is this year. The keys passed to getDateRange must match the names
    // SettingsHelper knows.
    switch (position) {
      case 0:
        HashMap<String, String> todayPeriod = settingsHelper.getDateRange("today", sdf);
        if (todayPeriod != null) {
          mDateFrom = todayPeriod.get("date_from");
          mDateTo = todayPeriod.get("date_to");
        }
        break;

      case 1:
        HashMap<String, String> shortPeriod = settingsHelper.getDateRange("3_days", sdf);
        if (shortPeriod != null) {
          mDateFrom = shortPeriod.get("date_from");
          mDateTo = shortPeriod.get("date_to");
        }
        break;

      case 2:
        HashMap<String, String> weekPeriod = settingsHelper.getDateRange("this_week", sdf);
        if (weekPeriod != null) {
          mDateFrom = weekPeriod.get("date_from");
          mDateTo = weekPeriod.get("date_to");
        }
        break;

      case 3:
        HashMap<String, String> monthPeriod = settingsHelper.getDateRange("this_month", sdf);
        if (monthPeriod != null) {
          mDateFrom = monthPeriod.get("date_from");
          mDateTo = monthPeriod.get("date_to");
        }
        break;

      case 4:
        HashMap<String, String> prevMonthPeriod = settingsHelper.getDateRange("prev_month", sdf);
        if (prevMonthPeriod != null) {
          mDateFrom = prevMonthPeriod.get("date_from");
          mDateTo = prevMonthPeriod.get("date_to");
        }
        break;

      case 5:
        HashMap<String, String> quarterPeriod = settingsHelper.getDateRange("this_quarter", sdf);
        if (quarterPeriod != null) {
          mDateFrom = quarterPeriod.get("date_from");
          mDateTo = quarterPeriod.get("date_to");
        }
        break;

      case 6:
        HashMap<String, String> yearPeriod = settingsHelper.getDateRange("this_year", sdf);
        if (yearPeriod != null) {
          mDateFrom = yearPeriod.get("date_from");
          mDateTo = yearPeriod.get("date_to");
        }
        break;

      default:
        // Any index outside 0 to 6, such as -1 or 7, makes both dates today.
        mDateFrom = mDateTo;
        break;
    }

    periodDates.put("date_from", mDateFrom);
    periodDates.put("date_to", mDateTo);

    return periodDates;
  }
}
