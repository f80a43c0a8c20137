package com.tordabex.util;

import timber.log.Timber;

/**
 * Debug messages of the app, handed on to the planted Timber trees.
 */
public class DebugLog {

    public static void log(String message) {
        Timber.d(message);
    }
}
