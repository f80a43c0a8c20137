/*
 * Stores request parameters as a map from each name to a one-element list, and put replaces any
 * earlier value. toString builds a fully percent-encoded query string, while toMap gives a plain
 * map in which only "|" and spaces are escaped. getParams hands out the live map itself, not a
 * copy.
 */
package com.tordabex.connection;

import android.net.Uri;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Store for query parameters
 */
public class QueryParams {
    /**
     * put stores Arrays.asList of a single value, and get, toString and toMap read only index 0.
     */
    HashMap<String, List<String>> params = new HashMap<>();

    public void put(String name, String value) {
        if (params.containsKey(name)) {
            params.remove(name);
        }
        params.put(name, Arrays.asList(value));
    }

    public String get(String name) {
        List<String> value = params.get(name);
        if (value == null) return null;
        // Returns null for a name that was never put, and also for a name put with a null value.
        return value.get(0);
    }

    public HashMap<String, List<String>> getParams() {
        return params;
    }

    /**
     * Convert query parameters to url query string
     *
     * @return String
     */
    @Override
    public String toString() {
        if (params.size() <= 0) return "";

        StringBuilder result = new StringBuilder();
        // HashMap order is not fixed, so the order of parameters in the string can differ from the
        // order they were put in.
        for (Map.Entry<String, List<String>> p : params.entrySet()) {
            String name = p.getKey();
            String value = p.getValue().get(0);
            if(value != null) {
                // Percent-encoded, so "a b|c" becomes "a%20b%7Cc" and "&", "=", "#", "+" and "%"
                // stay in the value. A null value gives "name=".
                value = Uri.encode(value);
            } else {
                value = "";
            }
            // The "&" goes only between pairs, so {a: "1", b: null} gives "a=1&b=" or "b=&a=1".
            if (result.length() > 0)
                result.append("&");
            result.append(name).append("=").append(value);
        }

        return result.toString();
    }

    public void clear() {
        params.clear();
    }

    public void remove(String name) {
        params.remove(name);
    }

    /**
     * Escapes only "|" and spaces; the HTTP client encodes the rest.
     */
    public Map<String, String> toMap() {
        Map<String, String> queryParams = new HashMap<>();
        // Names are copied unchanged, and a null value becomes "".
        for (Map.Entry<String, List<String>> p : params.entrySet()) {
            String name = p.getKey();
            String value = p.getValue().get(0);
            if(value != null) {
                value = value.replace("|", "%7C");
                value = value.replace(" ", "%20");
            } else {
                value = "";
            }
            queryParams.put(name, value);
        }

        return queryParams;
    }
}
