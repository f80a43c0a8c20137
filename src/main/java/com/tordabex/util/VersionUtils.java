package com.tordabex.util;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.Spanned;
import android.widget.Toast;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.connection.ServerSelection;

import org.json.JSONArray;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Small helpers the whole app shares: tolerant number parsing, version compares, the hashes the
 * connector script checks, HTML text of server answers, URL clean-up, device facts sent with
 * requests, and starting other apps without crashing when none can take the intent.
 */
public class VersionUtils {

    // ---- numbers ----

    /**
     * Reads a whole number; blanks, "null" and text that is no number give 0. A decimal such as
     * "3.00" gives its whole part.
     */
    public static int parseInt(String value) {
        return readInt(value, 0);
    }

    /**
     * Same reading as parseInt; used where the value comes from preferences, intents and pushes.
     */
    public static int toInt(String value) {
        return readInt(value, 0);
    }

    /**
     * Reads an id; a value that is no number gives -1, the app's "no id".
     */
    public static int parseId(String value) {
        return readInt(value, -1);
    }

    public static String formatId(int id) {
        return String.valueOf(id);
    }

    private static int readInt(String value, int fallback) {
        if (value == null) {
            return fallback;
        }
        String text = value.trim();
        if (text.isEmpty()) {
            return fallback;
        }
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            try {
                return (int) Double.parseDouble(text);
            } catch (NumberFormatException e2) {
                return fallback;
            }
        }
    }

    // ---- versions ----

    /**
     * The module revision as a number: the digits of the value ("1.1.0" and "110" both give 110);
     * none gives 0.
     */
    public static int parseVersion(String version) {
        if (version == null) {
            return 0;
        }
        String digits = version.replaceAll("[^0-9]", "");
        if (digits.isEmpty()) {
            return 0;
        }
        try {
            return Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Compares dotted versions part by part ("1.6.1.3" against "1.7"): -1 when first is lower,
     * 0 when equal, 1 when higher. Missing parts count as 0, and so does a null version.
     */
    public static int compareVersions(String first, String second) {
        String[] a = first == null ? new String[0] : first.trim().split("\\.");
        String[] b = second == null ? new String[0] : second.trim().split("\\.");
        int length = Math.max(a.length, b.length);
        for (int i = 0; i < length; i++) {
            int x = i < a.length ? parseVersion(a[i]) : 0;
            int y = i < b.length ? parseVersion(b[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    // ---- hashes the connector script checks ----

    public static String encryptPassword(String password) {
        return md5(password);
    }

    public static String hashForVersion(String path) {
        return md5(path);
    }

    public static String hashForConfig(String path) {
        return md5(path);
    }

    public static String encodePath(String path) {
        return md5(path);
    }

    public static String encodePathLegacy(String path) {
        return md5(path);
    }

    /**
     * Lowercase hex MD5 of the UTF-8 bytes of the text (null counts as empty).
     */
    private static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest((text == null ? "" : text).getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            Logger.error(e);
            return "";
        }
    }

    // ---- text of server answers ----

    /**
     * Server text as HTML (bold labels, entities such as &euro;); null gives empty text.
     */
    public static Spanned fromHtml(String html) {
        return HtmlHelper.fromHtml(html == null ? "" : html);
    }

    /**
     * Server text as plain text: entities decoded, tags dropped.
     */
    public static String formatText(String html) {
        return fromHtml(html).toString();
    }

    public static String parseCount(String value) {
        return formatText(value);
    }

    public static String decodeTitle(String title) {
        return formatText(title);
    }

    public static String formatProductName(String name) {
        return formatText(name);
    }

    public static Spanned formatPrice(String price) {
        return fromHtml(price);
    }

    public static CharSequence getDisplayText(String message) {
        return fromHtml(message);
    }

    /**
     * A code such as a SKU: trimmed, null gives "".
     */
    public static String normalizeText(String text) {
        return text == null ? "" : text.trim();
    }

    /**
     * Whether code is one of the "|"-separated codes of list.
     */
    public static boolean containsCode(String code, String list) {
        if (code == null || list == null || list.isEmpty()) {
            return false;
        }
        for (String item : list.split("\\|")) {
            if (!item.isEmpty() && item.equals(code)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isInList(String code, String list) {
        return containsCode(code, list);
    }

    /**
     * The answer from its first "{" or "[" on: PHP notices or a byte-order mark printed before the
     * JSON are dropped. An answer without either is only trimmed; null gives "".
     */
    public static String cleanResponse(String response) {
        if (response == null) {
            return "";
        }
        int object = response.indexOf('{');
        int array = response.indexOf('[');
        int start = object < 0 ? array : (array < 0 ? object : Math.min(object, array));
        if (start < 0) {
            return response.trim();
        }
        return response.substring(start).trim();
    }

    /**
     * The list a call answered with (get_orders_statuses, get_currencies ...), or null when it
     * answered none.
     */
    public static JSONArray toJsonArray(ServerSelection selection) {
        return selection == null ? null : selection.items;
    }

    public static JSONArray extractCurrencies(ServerSelection selection) {
        return toJsonArray(selection);
    }

    // ---- addresses ----

    /**
     * A typed store address: trimmed, the scheme lower-cased, trailing slashes dropped ("http://"
     * alone stays as it is).
     */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return "";
        }
        String result = url.trim();
        String lower = result.toLowerCase();
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            int schemeEnd = result.indexOf("://");
            result = lower.substring(0, schemeEnd) + result.substring(schemeEnd);
        }
        while (result.endsWith("/") && !result.endsWith("://")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    public static String normalizeAddress(String address) {
        return normalizeUrl(address);
    }

    // ---- device ----

    public static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(e);
            return 0;
        }
    }

    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        }
        return (manufacturer + " " + model).trim();
    }

    /**
     * The first Google account's e-mail, or "" when there is none or GET_ACCOUNTS is not granted.
     */
    public static String getAccountEmail(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        try {
            Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
            return accounts.length > 0 ? accounts[0].name : "";
        } catch (SecurityException e) {
            Logger.error(e);
            return "";
        }
    }

    // ---- starting other apps ----

    /**
     * Starts the intent itself (a call); with no app for it, or the permission refused, a toast
     * says so instead of a crash.
     */
    public static void startActivitySafely(Activity activity, Resources resources, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            Logger.error(e);
            Toast.makeText(activity, resources.getString(R.string.no_app_for_action), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Offers the apps that take the intent (a mail to send) in a chooser; with none, a toast.
     */
    public static void launchIntent(Activity activity, Resources resources, Intent intent) {
        try {
            activity.startActivity(Intent.createChooser(intent, resources.getString(R.string.choose_app)));
        } catch (ActivityNotFoundException e) {
            Logger.error(e);
            Toast.makeText(activity, resources.getString(R.string.no_app_for_action), Toast.LENGTH_LONG).show();
        }
    }

    public static void startIntent(Activity activity, Resources resources, Intent intent) {
        launchIntent(activity, resources, intent);
    }
}
