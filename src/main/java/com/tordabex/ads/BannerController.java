/*
 * Decides which banner fills the container, seven seconds after showBanner. With no network it
 * shows the local fallback banner, but only if the "show_ads" preference is true. With a network
 * and billing not enabled, it attaches an OpenXBannerDelegate that refreshes on a timer. Otherwise
 * it hides the container. release cancels a decision still pending and stops the refresh timer.
 */
package com.tordabex.ads;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import com.tordabex.MainApp;
import com.tordabex.connection.ServerConnection;
import com.tordabex.preferences.PreferenceController;
import com.tordabex.util.DebugLog;

public class BannerController {
    PeriodicBanner banner;

    private Activity activity;
    private Handler handler;

    public BannerController(Activity activity) {
        this.activity = activity;
    }

    public void showBanner(final RelativeLayout container) {
        // A Handler created without a Looper binds to the calling thread, so showBanner must be
        // called on a thread with a Looper, such as the main thread.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!ServerConnection.isNetworkAvailable(MainApp.getInstance())) {
                    if (new PreferenceController(MainApp.getInstance().getApplicationContext()).getBoolean
                            ("show_ads")) {
                        new OpenXBanner(activity, container).showFallbackBanner();
                    }
                    return;
                }
                if (!MainApp.getInstance().isBillingEnabled()) {
                    DebugLog.log("BANNER_SOURCE: 3");
                    banner = new OpenXBannerDelegate(activity);
                    banner.attach(container);
                } else {
                    container.setVisibility(View.GONE);
                }
            }
        }, 7000);
    }

    /**
     * Does nothing until a banner has been attached. The pause flag is static in PeriodicBanner,
     * so it applies to every banner.
     */
    public void setRefreshPaused(boolean paused) {
        if (banner != null) {
            banner.setRefreshPaused(paused);
        }
    }

    /**
     * Drops a banner not yet chosen and stops the refresh timer of the one shown.
     */
    public void release() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (banner != null) {
            banner.detach();
        }
    }
}
