/*
 * Drives the ad banner of the one-pane screen. A helper starts the app through MainActivity and
 * idles the main looper past the banner's delays, and another reads the banner out of the ad
 * container. For unpaid users, an ad server on the port of the app's ad URL must fill a WebView;
 * with no active network, the app's own image shows instead. An owned "disable_ads" product leaves
 * the container empty and gone.
 */
package com.tordabex.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.VirtueMart.MobileAssistant.R;
import com.android.vending.billing.BillingService;
import com.tordabex.MainActivity;
import com.tordabex.OnePaneActivity;
import com.tordabex.StoreTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import adserver.AdServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The banner of the app's screen, for unpaid users online and offline, and for paid users. */
public class BannerTest extends StoreTestCase {

    /** The app's screen, with the banner's delays (1 s, then 7 s) passed. */
    private static ActivityController<OnePaneActivity> startAppAndWaitForTheBanner() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<OnePaneActivity> app = Robolectric.buildActivity(OnePaneActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        // Nine seconds of idle time cover both delays, 1 s then 7 s, with one second to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        return app;
    }

    /** The banner view in the ad container: the container holds one frame with the banner. */
    private static Object banner(RelativeLayout adView) {
        // An empty container yields null, so the instanceof checks simply fail instead of
        // throwing.
        return adView.getChildCount() == 0 ? null : ((ViewGroup) adView.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void unpaidUsersSeeTheAdServersBannerOnlineAndTheAppsOwnOffline() throws Exception {
        connect();
        // The ad server listens on the port of the app's own ad URL, so the banner's request
        // reaches it on loopback.
        AdServer ads = AdServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.ad_server_url)).getPort());
        // Declared before the try so the controller outlives the server, which the finally stops
        // even when an assertion fails.
        ActivityController<OnePaneActivity> app;
        try {
            app = startAppAndWaitForTheBanner();
            RelativeLayout adView = app.get().findViewById(R.id.adView);
            waitUntil(() -> banner(adView) instanceof WebView);
            assertEquals(android.view.View.VISIBLE, adView.getVisibility());
            assertTrue(shadowOf((WebView) banner(adView)).getLastLoadDataWithBaseURL().data.contains("Ad of zone 1"));
        } finally {
            ads.stop();
        }
        // The screen leaves: the banner stops refreshing
        app.pause();

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the next screen start as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        RelativeLayout offline = startAppAndWaitForTheBanner().get().findViewById(R.id.adView);
        assertTrue(banner(offline) instanceof ImageView);
        assertEquals(android.view.View.VISIBLE, offline.getVisibility());
    }

    @Test
    public void paidUsersSeeNoBanner() throws Exception {
        // The owned product is set before the connection and the screen exist. It is cleared in
        // the finally, so later tests see an unpaid user.
        BillingService.setOwnedProduct("disable_ads");
        try {
            connect();
            RelativeLayout adView = startAppAndWaitForTheBanner().get().findViewById(R.id.adView);
            // The short settle lets any late banner work run before the container is checked.
            settle(300);
            assertEquals(0, adView.getChildCount());
            assertEquals(android.view.View.GONE, adView.getVisibility());
        } finally {
            BillingService.clearOwnedProducts();
        }
    }
}
