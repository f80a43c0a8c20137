package com.tordabex.util;

/**
 * Small reading helpers for list screens.
 */
public class Func {

    /**
     * A count the server sent as text; one that is no number counts 0.
     */
    public static int parseCount(String value) {
        return VersionUtils.parseInt(value);
    }
}
