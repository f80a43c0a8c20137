/*
 * Preference screen for push notification sound, vibration and light options. onCreate loads the
 * preference XML, shows each ringtone preference's chosen sound title as its summary, and enables
 * or disables the options from the push_enable checkbox. Between onResume and onStop the screen
 * listens for preference changes: it refreshes every ringtone summary, and when push_enable
 * changes it updates the enabled state again. finish returns RESULT_OK with the push_enable state
 * in the extra "enable_push".
 */
package com.tordabex.connection;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.util.SettingsHelper;
import com.tordabex.preferences.AppCompatPreferenceActivity;
import com.tordabex.preferences.AppSettings;
import com.google.android.gms.analytics.HitBuilders;

/**
 * Activity for push notification sound settings
 */
public class PushSoundSettings extends AppCompatPreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    SharedPreferences prefs;
    CheckBoxPreference pushEnableBox, pushVibroBox, pushLightBox, pushSoundBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SettingsHelper.getInstance().applyLanguage();
        // Analytics failures are logged and never stop the screen from opening.
        try {
            MainApp.getInstance().getTracker().setScreenName("Push Sound Screen");
            MainApp.getInstance().getTracker().send(new HitBuilders.ScreenViewBuilder().build());
        } catch (Exception e) {
            com.tordabex.util.Logger.logException(e);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setTitle(getResources().getString(R.string.str_push_sound_settings));
        addPreferencesFromResource(R.xml.push_sound_settings);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Every key in AppSettings.soundPreferenceKeys must name a RingtonePreference in this XML,
        // because updateRingtoneSummary casts the preference it finds.
        for(String key: AppSettings.soundPreferenceKeys) {
            updateRingtoneSummary(key);
        }
        pushEnableBox = (CheckBoxPreference) findPreference("push_enable");
        pushVibroBox = (CheckBoxPreference) findPreference("push_vibro");
        pushLightBox = (CheckBoxPreference) findPreference("push_light");
        pushSoundBox = (CheckBoxPreference) findPreference("push_sound");

        // Called only after all four checkboxes are found, since it reads pushEnableBox and
        // changes the other three.
        getDelegate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and removed in onStop, so changes are tracked only while the screen is
        // in front.
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stop listening for preference changes
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        // Runs on every finish, including the up button, which goes through onBackPressed, so the
        // caller always receives the current push_enable state.
        intent.putExtra("enable_push", pushEnableBox.isChecked());

        setResult(RESULT_OK, intent);
        super.finish();
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Every summary is refreshed on any key change, not just the one that changed.
        for(String s: AppSettings.soundPreferenceKeys) {
            updateRingtoneSummary(s);
        }

        if(key.equals("push_enable")) {
            getDelegate();
        }
    }

    private void updateRingtoneSummary(String key) {
        RingtonePreference preference = (RingtonePreference) findPreference(key);
        // With no stored value, a default-sound string from resources is parsed as the URI. The
        // summary is set only when RingtoneManager returns a ringtone for that URI.
        String ringtone = prefs.getString(preference.getKey(), getResources().getString(R.string.str_default_sound));
        Ringtone alarmTone = RingtoneManager.getRingtone(this, Uri.parse(ringtone));
        if (alarmTone != null) {
            String name = alarmTone.getTitle(this);
            preference.setSummary(name);
        }
    }

    // Sound options are only enabled while push notifications are enabled
    private void getDelegate() {
        // The same flag goes to the three checkboxes and to every ringtone preference.
        boolean enable = pushEnableBox.isChecked();

        pushVibroBox.setEnabled(enable);
        pushLightBox.setEnabled(enable);
        pushSoundBox.setEnabled(enable);

        for(String s: AppSettings.soundPreferenceKeys) {
            RingtonePreference p = (RingtonePreference) findPreference(s);
            p.setEnabled(enable);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onIsMultiPane() {
        // Two panes are used only on screens in the extra-large size class.
        return isLargeScreen(this);
    }

    private static boolean isLargeScreen(Context c) {
        // Masks out the size bits of screenLayout and compares them with the extra-large constant.
        return (c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }
}
