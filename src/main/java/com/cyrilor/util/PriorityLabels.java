package com.cyrilor.util;

import android.util.Log;

/**
 * Short labels of the log priorities, as the log file shows them.
 */
public class PriorityLabels {

    public static String label(int priority) {
        switch (priority) {
            case Log.VERBOSE:
                return "V";
            case Log.DEBUG:
                return "D";
            case Log.INFO:
                return "I";
            case Log.WARN:
                return "W";
            case Log.ERROR:
                return "E";
            case Log.ASSERT:
                return "A";
            default:
                return String.valueOf(priority);
        }
    }
}
