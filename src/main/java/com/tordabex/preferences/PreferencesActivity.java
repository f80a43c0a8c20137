/*
 * Hosts the settings headers and their fragments. Headers come from
 * pref_head_without_in_app_product, only the listed classes may be loaded as fragments, and two
 * panes are used only on extra-large screens. InAppProductsFragment registers itself through
 * setInAppFragment. onActivityResult offers each result first to that fragment's billing helper
 * and falls back to the base handling when the helper is absent or declines it.
 */
package com.tordabex.preferences;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.activity.RequestPermissionPreferenceActivity;
import com.tordabex.util.DebugLog;
import com.tordabex.util.SettingsHelper;
import com.google.android.gms.analytics.HitBuilders;
import timber.log.Timber;

import java.util.List;

public class PreferencesActivity extends RequestPermissionPreferenceActivity {
    /**
     * Set by InAppProductsFragment.onCreate; null until that runs.
     */
    private InAppProductsFragment inAppFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SettingsHelper.getInstance().applyLanguage();

        try {
            MainApp.getInstance().getTracker().setScreenName("Preferences Screen");
            MainApp.getInstance().getTracker().send(new HitBuilders.ScreenViewBuilder().build());
        } catch (Exception e) {
            Timber.e(e);
        }

        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.pref_app_settings);
        }

    }


    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        loadHeadersFromResource(R.xml.pref_head_without_in_app_product, target);
    }

    @Override
    @TargetApi(19)
    protected boolean isValidFragment(String fragmentName) {
        // Only these class names may be instantiated from a header; any other name is refused.
        return AboutFragment.class.getName().equals(fragmentName)
                || AppSettings.class.getName().equals(fragmentName)
                || FeatureRequestFragment.class.getName().equals(fragmentName)
                || InAppProductsFragment.class.getName().equals(fragmentName)
                || GroupDiscussionFragment.class.getName().equals(fragmentName)
                || PinConfigActivity.class.getName().equals(fragmentName);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // Up acts like the back button.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.log("onActivityResult(" + requestCode + ", " + resultCode + ", " + data);

        // Pass on the activity result to the helper for handling
        if (inAppFragment == null || inAppFragment.getInAppBillingHelper() == null
                || !inAppFragment.getInAppBillingHelper().handleActivityResult(requestCode, resultCode, data)) {
            // Not handled by the billing helper, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onIsMultiPane() {
        // Two panes only when isLargeScreen reports an extra-large screen.
        return isLargeScreen(this);
    }

    /**
     * Returns the fragment stored by setInAppFragment.
     */
    public InAppProductsFragment getDelegate() {
        return inAppFragment;
    }

    public void setInAppFragment(InAppProductsFragment inAppFragment) {
        this.inAppFragment = inAppFragment;
    }

    /**
     * Compares the size bits of screenLayout. SCREENLAYOUT_SIZE_LARGE (3) is below
     * SCREENLAYOUT_SIZE_XLARGE (4), so a large screen still gets one pane.
     */
    private static boolean isLargeScreen(Context c) {
        return (c.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
