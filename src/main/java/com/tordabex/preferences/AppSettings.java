package com.tordabex.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.VirtueMart.MobileAssistant.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import timber.log.Timber;

/**
 * The app settings screen of PreferencesActivity: language, first day of the week and the
 * logging switch, whose log is handed to a mail or messaging app as text. It also names the
 * ringtone settings of the push sounds.
 */
public class AppSettings extends PreferenceFragment implements LogSwitcherPreference.OnLogSendListener {

    // The ringtone keys of the push sound settings (PushSoundSettings), which the push service reads
    public static final String[] soundPreferenceKeys = {
            "push_sound_new_order", "push_sound_order_status_changed", "push_sound_new_customer"};

    // The file FileLoggingTree writes and LogSwitcherPreference checks
    private static final String LOG_FILE = "com.VirtueMart.MobileAssistant.Logs.html";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_app_settings);

        ((LogSwitcherPreference) findPreference("log_record")).setListener(this);
    }

    @Override
    public void onSendLogReport() {
        String log;
        try {
            log = readFile(new File(getActivity().getFilesDir(), LOG_FILE));
        } catch (IOException e) {
            Timber.e(e);
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/html");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.log_report_subject));
        intent.putExtra(Intent.EXTRA_TEXT, log);
        startActivity(Intent.createChooser(intent, getString(R.string.send_log_report)));
    }

    private static String readFile(File file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        }
        return out.toString("UTF-8");
    }
}
