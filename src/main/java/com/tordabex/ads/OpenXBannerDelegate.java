/*
 * Connects OpenXBanner to PeriodicBanner's timer. Each tick calls refresh, which creates one
 * OpenXBanner on the attached container the first time and reuses it for every later refresh.
 */
package com.tordabex.ads;

import android.app.Activity;

public class OpenXBannerDelegate extends PeriodicBanner {
    private OpenXBanner openXBanner;
    private Activity activity;

    public OpenXBannerDelegate(Activity activity) {
        this.activity = activity;
    }

    @Override
    void refresh() {
        startRefreshing();
    }

    private void startRefreshing() {
        if (openXBanner == null) {
            openXBanner = new OpenXBanner(activity, container);
        }
        openXBanner.refresh();
    }
}
