package com.tordabex.util;

import timber.log.Timber;

/**
 * The app's log: messages and exceptions handed on to the planted Timber trees.
 */
public class Logger {

    public static void debug(String message) {
        Timber.d(message);
    }

    public static void debug(Throwable t) {
        Timber.d(t);
    }

    public static void info(String message) {
        Timber.i(message);
    }

    public static void log(String message) {
        Timber.d(message);
    }

    public static void logInfo(String message) {
        Timber.i(message);
    }

    public static void logMessage(String message) {
        Timber.d(message);
    }

    public static void error(String message) {
        Timber.e(message);
    }

    public static void error(Throwable t) {
        Timber.e(t);
    }

    public static void logError(String message) {
        Timber.e(message);
    }

    public static void logError(Throwable t) {
        Timber.e(t);
    }

    public static void logException(Throwable t) {
        Timber.e(t);
    }
}
