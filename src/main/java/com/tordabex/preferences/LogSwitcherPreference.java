/*
 * Shows a settings row that switches file logging on and off and offers a button to send the log.
 * onBindView looks up the row's views, routes their clicks to this class and syncs the switch with
 * the "switch_log_record" preference. Tapping the row plants or uproots FileLoggingTree instances
 * in Timber and stores the new state. clearLog resets that state and deletes the log file. The
 * send button is enabled only while the log file exists, and it calls the listener given to
 * setListener, which must be set before the button is tapped.
 */
package com.tordabex.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.FileLoggingTree;
import com.tordabex.MainApp;
import timber.log.Timber;

import java.io.File;

public class LogSwitcherPreference extends Preference implements View.OnClickListener {

    /**
     * Implemented by the host to send the log when the send button is pressed.
     */
    public interface OnLogSendListener {
        public void onSendLogReport();
    }

    private SharedPreferences prefs;
    /**
     * Created on each bind and reused by every setLogRecordEnabled call.
     */
    private SharedPreferences.Editor prefsEditor;
    private Switch logSwitch;
    private TextView logStatusText;
    private Button sendLogButton;
    private OnLogSendListener listener;

    public LogSwitcherPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        View prefView = view.findViewById(R.id.logRecordPreferenceItem);
        this.sendLogButton = (Button) prefView.findViewById(R.id.sendLogReport);
        this.logSwitch = (Switch) prefView.findViewById(R.id.switchLogRecord);
        this.logStatusText = (TextView) prefView.findViewById(R.id.switchLogText);

        // The divider shows only while the app is in two-pane mode.
        if (!MainApp.getInstance().isTwoPane()) {
            View delimiter = prefView.findViewById(R.id.divider);
            delimiter.setVisibility(View.GONE);
        }

        prefs = getSharedPreferences();
        prefsEditor = prefs.edit();
        prefsEditor.apply();

        sendLogButton.setOnClickListener(this);
        prefView.setOnClickListener(this);

        // Update state of switch
        updateSwitchState();
        // Nothing to send until the log file exists in the app's files directory.
        sendLogButton.setEnabled(logFileExists());
    }

    private void updateSwitchState() {
        // Logging counts as off when the key is missing.
        if (prefs.getBoolean("switch_log_record", false)) {
            logSwitch.setChecked(true);
            logStatusText.setText(getContext().getString(R.string.enable_log));
        } else {
            logSwitch.setChecked(false);
            logStatusText.setText(getContext().getString(R.string.disable_log));
        }
    }

    @Override
    public void onClick(View view) {
        // The row toggles from the switch's displayed state, not from the stored preference; no
        // listener is set on the switch itself here.
        switch (view.getId()) {
            case R.id.logRecordPreferenceItem:
                if (logSwitch.isChecked()) {
                    disableLog();
                } else {
                    enableLog();
                }
                break;
            case R.id.sendLogReport:
                listener.onSendLogReport();
                break;
        }
    }

    /**
     * Each enable plants a new tree at INFO level. A disable uproots every FileLoggingTree, so
     * trees from repeated enables do not linger after one.
     */
    private void enableLog() {
        // Load file logging into logger tree
        Timber.plant(new FileLoggingTree(getContext(), Log.INFO));
        setLogRecordEnabled(true);
        logSwitch.setChecked(true);
        logStatusText.setText(getContext().getString(R.string.enable_log));
    }

    private void disableLog() {
        // Remove file logging from logger tree
        logStatusText.setText(getContext().getString(R.string.disable_log));
        logSwitch.setChecked(false);
        setLogRecordEnabled(false);
        removeLogHandlers();
    }

    private void setLogRecordEnabled(boolean enabled) {
        prefsEditor.putBoolean("switch_log_record", enabled);
        // commit writes synchronously, so the state is stored before this method returns.
        prefsEditor.commit();
    }

    void setListener(OnLogSendListener listener) {
        this.listener = listener;
    }

    /**
     * Needs onBindView to have run, since it uses the bound switch, text and button. The button is
     * disabled because the log file is deleted here.
     */
    public void clearLog() {
        logSwitch.setChecked(false);
        logStatusText.setText(getContext().getString(R.string.disable_log));
        setLogRecordEnabled(false);
        if (logFileExists()) {
            File logFile = new File(getContext().getFilesDir(), "com.VirtueMart.MobileAssistant.Logs.html");
            logFile.delete();
        }
        sendLogButton.setEnabled(false);
        removeLogHandlers();
    }

    private void removeLogHandlers() {
        // Search for installed file logging trees and uninstall them
        for (Timber.Tree entry : Timber.forest()) {
            if (entry instanceof FileLoggingTree) {
                Timber.uproot(entry);
            }
        }
    }

    /**
     * Same file name and directory as the one clearLog deletes.
     */
    private boolean logFileExists() {
        File logFile = new File(getContext().getFilesDir(), "com.VirtueMart.MobileAssistant.Logs.html");
        return logFile.exists();
    }

}
