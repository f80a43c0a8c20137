/*
 * Requests ad HTML for the zone configured for phone or tablet, and shows it in a WebView inside
 * the container. An empty reply, or no reply at all, shows one of three bundled images that open a
 * store link instead. Each request adds a clock-based cache-busting value, clears Ion's cookies
 * first, and waits up to 60 seconds. Every view shown is wrapped in a new RelativeLayout sized
 * from the dp banner dimensions and replaces whatever the container held. Analytics events record
 * which banner was shown and any click on the ad.
 */
package com.tordabex.ads;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.ParentActivity;
import com.tordabex.util.DebugLog;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Random;

/**
 * Fetch an open x banner and show it - otherwise show our local banner and log this
 * to analytics.
 */
@SuppressWarnings("Convert2Diamond")
public class OpenXBanner extends PeriodicBanner {
  Activity activity;

  public OpenXBanner(Activity activity, RelativeLayout container) {
    this.container = container;
    this.activity = activity;
  }

  @Override
  public void refresh() {
    String URLString = null;
    try {
      // Hex form of the current milliseconds, keeping the last six digits. For example,
      // "18f3a2b4c5d" becomes "2b4c5d".
      String openx_cb = Long.toString(System.currentTimeMillis(), 16);
      if (openx_cb.length() > 6) {
        openx_cb = openx_cb.substring(openx_cb.length() - 6);
      }

      int zone = R.integer.virtue_banner_zone_id;
      //Use tablet zone to show correct banner size.
      if(MainApp.getInstance().isTwoPane()){
          zone = R.integer.virtue_tablet_banner_zone_id;
      }
      // A zone value of 0 means no request is made; the return exits refresh from inside the try.
      if(MainApp.getInstance().getResources().getInteger(zone) == 0) return;

      String openxString = "zoneid=" + MainApp.getInstance().getResources().getInteger
          (zone) + "&cb=" + openx_cb + "&n=ad" + openx_cb;
      URLString = MainApp.getInstance().getString(R.string.ad_server_url) + openxString;
      DebugLog.log("ads - URLString: " + URLString);
    } catch (Exception e) {
    }
    // Any exception while building the URL leaves it null, and this refresh is skipped.
    if (URLString == null)
      return;

    Ion.getDefault(MainApp.getInstance()).getCookieMiddleware().clear();

    Ion.with(activity).load(URLString).setTimeout(60000)
        .asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
      @Override
      public void onCompleted(Exception exception, Response<String> result) {
        // A null response falls back to the local banner. The exception argument is not examined
        // otherwise.
        if (result == null) {
          showFallbackBanner();
          return;
        }
        String responseString = result.getResult();

        DebugLog.log("ads - responseString: " + responseString);

        final int width = getBannerWidth();
        final int height = getBannerHeight();

        // A null or empty body shows the local banner rather than an empty WebView.
        if (responseString == null || responseString.isEmpty()) {
          DebugLog.log("Showed banner - Local");
          showLocalBanner(width, height);
          return;
        }

        try {
          RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
          WebView openXWebView = new WebView(activity);
          openXWebView.setLayoutParams(params);
          openXWebView.loadDataWithBaseURL(null, responseString, "text/html", "utf-8", null);
          // The click only records an analytics event, and a failure to send it is swallowed.
          openXWebView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              try {
                Tracker t = MainApp.getInstance().getTracker();
                t.send(new HitBuilders.EventBuilder().setCategory(ParentActivity.dashboardFragmentTag).setAction
                    ("Click Banner").build());
              } catch (Exception e) {
                return;
              }
            }
          });

          DebugLog.log("Shown banner - Own");
          MainApp.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory
              ("Banner Ad").setAction("OpenX banner shown").build());

          showInContainer(openXWebView, width, height);
        } catch (Exception e) {
        }
      }
    });
  }

  private void showLocalBanner(int width, int height) {
    DebugLog.log("Show local banner");
    // Report to analytics
    MainApp.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("Banner Ad")
        .setAction("App banner shown").build());

    ImageView localView = new ImageView(MainApp.getInstance());
    localView.setLayoutParams(new LinearLayout.LayoutParams(width, height));

    // Picks 1, 2 or 3, which chooses banner3, banner2 or banner1 as the image.
    int pick = new Random().nextInt(3) + 1;
    int background = pick == 3 ? R.drawable.banner3 : pick == 2 ? R.drawable.banner2 : R
        .drawable.banner1;
    localView.setBackgroundResource(background);

    final String url = buildTargetUrl(pick);
    localView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Uri localUri = Uri.parse(url);
        Intent iOpenApp = new Intent(Intent.ACTION_VIEW, localUri);
        // NEW_TASK starts the viewer activity in its own task.
        iOpenApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(iOpenApp);
      }
    });

    showInContainer(localView, width, height);
  }

  public void showFallbackBanner() {
    showLocalBanner(getBannerWidth(), getBannerHeight());
  }

  /**
   * Removes all existing views first, so each refresh replaces the previous banner, then makes the
   * container visible.
   */
  public void showInContainer(View view, int width, int height) {
    RelativeLayout.LayoutParams containerLP = new RelativeLayout.LayoutParams(width, height);
    RelativeLayout adsContainer = new RelativeLayout(MainApp.getInstance());
    adsContainer.setLayoutParams(containerLP);
    adsContainer.addView(view);
    container.removeAllViews();
    DebugLog.log("Ads container - removeAllView()");
    container.addView(adsContainer);
    container.setVisibility(View.VISIBLE);
  }

  private String buildTargetUrl(int i) {
    boolean twoPane = MainApp.getInstance().isTwoPane();
    // A two-pane app reports "apptable" as the campaign source; otherwise it reports "app".
    String tag = twoPane ? "apptable" : "app";
    return "https://store-app.example/order/?utm_source=" + tag + "&utm_medium=virtuemart" +
        "&utm_campaign=mobileassistant";
  }

  private int getBannerWidth() {
    return toPixels(R.integer.banner_width);
  }

  private int getBannerHeight() {
    return toPixels(R.integer.banner_height);
  }

  /**
   * Reads the integer resource as dp and converts it to pixels, truncating the result. For
   * example, 320 dp at density 1.5 gives 480 px.
   */
  private int toPixels(int dimen) {
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MainApp.getInstance()
        .getResources().getInteger(dimen), MainApp.getInstance().getResources()
        .getDisplayMetrics());
  }
}
