// Stand-in for Lollipin's app lock: keeps the PIN and the on/off state in the app's preferences and asks for the PIN when the app returns after the timeout.
package com.github.omadahealth.lollipin.lib.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

public class AppLock {

    /** The extra of the PIN activity's intent that says what the PIN is asked for. */
    public static final String EXTRA_TYPE = "type";
    public static final int ENABLE_PINLOCK = 0;
    public static final int DISABLE_PINLOCK = 1;
    public static final int CHANGE_PIN = 2;
    public static final int UNLOCK_PIN = 3;

    private static final String PREFERENCES = "app_lock";
    private static final String KEY_PASSCODE = "passcode";
    private static final String KEY_ENABLED = "enabled";

    private final SharedPreferences preferences;
    private final Class<? extends Activity> pinActivity;
    private int logoId;
    private boolean showForgot = true;
    private long timeout;
    private long backSince = -1;

    AppLock(Context context, Class<? extends Activity> pinActivity) {
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        this.pinActivity = pinActivity;
    }

    public void setLogoId(int logoId) {
        this.logoId = logoId;
    }

    public int getLogoId() {
        return logoId;
    }

    /** Whether the PIN screen offers help for a forgotten PIN. */
    public void setShouldShowForgot(boolean showForgot) {
        this.showForgot = showForgot;
    }

    public boolean shouldShowForgot() {
        return showForgot;
    }

    /** How long, in milliseconds, the app may stay in the background without asking for the PIN again. */
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public void enable() {
        preferences.edit().putBoolean(KEY_ENABLED, true).apply();
    }

    public void disable() {
        preferences.edit().putBoolean(KEY_ENABLED, false).apply();
    }

    public boolean isEnabled() {
        return preferences.getBoolean(KEY_ENABLED, false);
    }

    /** Keeps a new PIN; null removes it. */
    public void setPasscode(String passcode) {
        if (passcode == null) {
            preferences.edit().remove(KEY_PASSCODE).apply();
        } else {
            preferences.edit().putString(KEY_PASSCODE, passcode).apply();
        }
    }

    public boolean isPasscodeSet() {
        return preferences.contains(KEY_PASSCODE);
    }

    public boolean checkPasscode(String passcode) {
        return passcode != null && passcode.equals(preferences.getString(KEY_PASSCODE, null));
    }

    void onAppToBack() {
        backSince = SystemClock.elapsedRealtime();
    }

    /** Shows the PIN activity over the activity that brought the app to the front, when the lock is due. */
    void onAppToFront(Activity activity) {
        if (!isEnabled() || !isPasscodeSet() || pinActivity.isInstance(activity)) return;
        if (backSince >= 0 && SystemClock.elapsedRealtime() - backSince <= timeout) return;

        Intent intent = new Intent(activity, pinActivity);
        intent.putExtra(EXTRA_TYPE, UNLOCK_PIN);
        activity.startActivity(intent);
    }
}
