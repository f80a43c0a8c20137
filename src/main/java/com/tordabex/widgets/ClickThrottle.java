package com.tordabex.widgets;

import android.os.SystemClock;

/**
 * Blocks a second click that follows the last one too closely, so a double tap opens one screen.
 */
public class ClickThrottle {
    private static final long MIN_INTERVAL_MS = 1000;

    private long lastClickTime;

    /**
     * True when the last accepted click was less than a second ago; otherwise the click is
     * accepted and its time kept.
     */
    public boolean isClickBlocked() {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime != 0 && now - lastClickTime < MIN_INTERVAL_MS) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}
