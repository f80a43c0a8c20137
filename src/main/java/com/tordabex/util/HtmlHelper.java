/*
 * Turns an HTML string into a styled Spanned, using Html.fromHtml with FROM_HTML_MODE_LEGACY on
 * API 24 and later and the one-argument form below that.
 */
package com.tordabex.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

public class HtmlHelper {
    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.N)
    public static Spanned fromHtml(String $text) {
        Spanned $result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            $result = Html.fromHtml($text, Html.FROM_HTML_MODE_LEGACY);
        } else {
            $result = Html.fromHtml($text);
        }
        return $result;
    }
}
