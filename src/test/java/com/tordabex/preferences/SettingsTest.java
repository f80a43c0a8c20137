/*
 * Runs the settings screen the way a user reaches it. The drawer's settings item starts it, a
 * header tap opens a preference fragment, and that fragment's rows are tapped and read back. The
 * tests check that the language and week-start choices land in the default shared preferences and
 * change what the app computes. They also check that the logging switch adds and removes a file
 * logger in Timber, and that a PIN set in the PIN settings is asked for when the app starts again.
 * The PIN test keeps its screens in a list so restartApp can close them all, newest first, before
 * restarting.
 */
package com.tordabex.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.FileLoggingTree;
import com.tordabex.MainActivity;
import com.tordabex.MainApp;
import com.tordabex.OnePaneActivity;
import com.tordabex.StoreTestCase;
import com.tordabex.util.SettingsHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen opened from the app's drawer, the logging switch and the PIN lock. */
public class SettingsTest extends StoreTestCase {

    /** The settings screen as the drawer's settings item opens it. */
    private static PreferencesActivity openSettings(Activity app, List<ActivityController<?>> open) {
        // The click only records a started intent in the shadow; the activity is built from that
        // intent here.
        app.findViewById(R.id.preference_menu_item).performClick();
        ActivityController<PreferencesActivity> screen = Robolectric.buildActivity(PreferencesActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        // Only the PIN test passes a list, because only it closes its screens later.
        if (open != null) open.add(screen);
        return screen.get();
    }

    /** The settings fragment's list, after a tap on the header at the position. */
    private static ListView openHeader(PreferencesActivity settings, int position) {
        ListView headers = settings.findViewById(android.R.id.list);
        headers.performItemClick(headers.getChildAt(position), position, position);
        // The header's fragment is added by a posted transaction, so the main looper runs before
        // the fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // The first fragment is taken as the tapped header's; its own list holds the preferences.
        return settings.getFragmentManager().getFragments().get(0).getView().findViewById(android.R.id.list);
    }

    /** Taps the list preference at the position and picks the entry in its dialog. */
    private static void pick(ListView preferences, int position, int entry) {
        preferences.performItemClick(preferences.getChildAt(position), position, position);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The dialog's list handles the click by position, so no row view is needed.
        dialog.getListView().performItemClick(null, entry, entry);
        // the pick posts the dialog's dismissal to the dialog's window, which is not laid out here: dismissed as it would be
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @Config(qualifiers = "fr")
    public void settingsAreSavedAndReadWhereTheCodeReadsThem() throws Exception {
        connect();
        OnePaneActivity app = startApp();
        ListView preferences = openHeader(openSettings(app, null), 0);
        SharedPreferences saved = PreferenceManager.getDefaultSharedPreferences(app);

        // Automatic language: the system's
        assertEquals("auto_select", saved.getString("Lang", null));
        assertEquals("fr", MainApp.getInstance().getResources().getConfiguration().locale.getLanguage());
        pick(preferences, 0, 1);
        assertEquals("en", saved.getString("Lang", null));
        // The chosen language is in effect once a settings screen opens again, which the
        // configuration check below shows.
        openSettings(app, null);
        assertEquals("en", MainApp.getInstance().getResources().getConfiguration().locale.getLanguage());

        // First day of the week: Monday starts this week's range
        pick(preferences, 1, 2);
        // The stored values match java.util.Calendar's day constants: "2" is Calendar.MONDAY, and
        // the entry-1 pick below stands for Calendar.SUNDAY.
        assertEquals("2", saved.getString("WeekStarts", null));
        assertEquals("Monday", ((TextView) preferences.getChildAt(1).findViewById(android.R.id.summary)).getText().toString());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar from = Calendar.getInstance();
        // The this_week range starts on the configured day, so date_from falls on a Monday here
        // and on a Sunday after the next pick.
        from.setTime(format.parse(SettingsHelper.getInstance().getDateRange("this_week", format).get("date_from")));
        assertEquals(Calendar.MONDAY, from.get(Calendar.DAY_OF_WEEK));
        pick(preferences, 1, 1);
        from.setTime(format.parse(SettingsHelper.getInstance().getDateRange("this_week", format).get("date_from")));
        assertEquals(Calendar.SUNDAY, from.get(Calendar.DAY_OF_WEEK));
    }

    @Test
    public void loggingSwitchWritesTheLogFileUntilTurnedOff() throws Exception {
        OnePaneActivity app = startApp();
        PreferencesActivity settings = openSettings(app, null);
        ListView preferences = openHeader(settings, 0);
        File log = new File(app.getFilesDir(), "com.VirtueMart.MobileAssistant.Logs.html");

        // Row 2 is the logging row; its switch item flips switch_log_record, and the file is
        // written from then on.
        preferences.getChildAt(2).findViewById(R.id.logRecordPreferenceItem).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("switch_log_record", false));
        assertEquals(app.getString(R.string.enable_log), ((TextView) preferences.getChildAt(2).findViewById(R.id.switchLogText)).getText());
        Timber.i("order list opened");
        // The debug line is below the level the file records, while the info line above is written
        // with a green font tag.
        Timber.d("below the file's level");
        String written = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(written, written.contains("order list opened") && written.contains("<font color=\"green\">"));
        assertFalse(written.contains("below the file's level"));

        // Opened again, the settings offer to send the log to a mail app
        settings = openSettings(app, null);
        preferences = openHeader(settings, 0);
        // The send button is enabled in a settings screen opened after logging started.
        assertTrue(preferences.getChildAt(2).findViewById(R.id.sendLogReport).isEnabled());
        preferences.getChildAt(2).findViewById(R.id.sendLogReport).performClick();
        // The started activity carries the mail intent inside EXTRA_INTENT, and the log's text is
        // in that intent's body.
        Intent send = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("order list opened"));

        preferences.getChildAt(2).findViewById(R.id.logRecordPreferenceItem).performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("switch_log_record", true));
        Timber.i("after logging was turned off");
        assertFalse(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("after logging"));
        // Turning the switch off removes the file logger from Timber, so no planted tree is left
        // to write to the file.
        for (Timber.Tree tree : Timber.forest()) assertFalse(tree instanceof FileLoggingTree);
    }

    /** A PIN screen for the intent, with the PINs entered. */
    private static CustomPinActivity pinScreen(Intent intent, List<ActivityController<?>> open, String... pins) {
        // setup() creates, starts and resumes the screen, so the PIN views exist before any text
        // is entered.
        ActivityController<CustomPinActivity> screen = Robolectric.buildActivity(CustomPinActivity.class, intent).setup();
        open.add(screen);
        for (String pin : pins) {
            ((EditText) screen.get().findViewById(R.id.pin_code)).setText(pin);
            // Each PIN is entered and confirmed in turn, and the screen's checks decide which
            // entries it accepts.
            screen.get().findViewById(R.id.pin_ok).performClick();
        }
        return screen.get();
    }

    /** Taps the PIN option at the position, enters the PINs in the PIN screen it opens and hands its result back. */
    private static CustomPinActivity pinOption(PinConfigActivity config, int position, List<ActivityController<?>> open, String... pins) {
        ListView options = config.findViewById(android.R.id.list);
        options.performItemClick(options.getChildAt(position), position, position);
        Intent intent = shadowOf(config).getNextStartedActivityForResult().intent;
        CustomPinActivity screen = pinScreen(intent, open, pins);
        // The PIN screen's result code goes back to the settings screen the way the platform
        // delivers it, and that screen then updates its options.
        shadowOf(config).receiveResult(intent, shadowOf(screen).getResultCode(), null);
        return screen;
    }

    /** The app's screens all closed (the app goes to the back), a second later started anew: the screens that it starts. */
    private static List<Intent> restartApp(List<ActivityController<?>> open) {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        // Intents started earlier were drained just above, so only the new start's intents are
        // collected; screens are destroyed newest first.
        for (int i = open.size() - 1; i >= 0; i--) open.get(i).pause().stop().destroy();
        open.clear();
        // The clock moves on one second with the app in the background before it starts again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        open.add(Robolectric.buildActivity(MainActivity.class).setup());
        List<Intent> started = new ArrayList<>();
        // Only the PIN screens the new start opens are returned; the other intents it started are
        // skipped.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (next.getComponent().getClassName().equals(CustomPinActivity.class.getName())) started.add(next);
        }
        return started;
    }

    @Test
    public void pinLockAsksForThePinWhenTheAppComesBack() {
        List<ActivityController<?>> open = new ArrayList<>();
        // MainActivity starts the one-pane screen, which is then built from that intent.
        open.add(Robolectric.buildActivity(MainActivity.class).setup());
        ActivityController<OnePaneActivity> app = Robolectric.buildActivity(OnePaneActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        open.add(app);
        ListView headers = openSettings(app.get(), open).findViewById(android.R.id.list);
        // Header 1 opens the PIN settings screen.
        headers.performItemClick(headers.getChildAt(1), 1, 1);
        ActivityController<PinConfigActivity> configScreen = Robolectric.buildActivity(PinConfigActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        open.add(configScreen);
        PinConfigActivity config = configScreen.get();

        // Set a PIN: a short one and a differing confirmation are refused with the code's messages
        assertTrue(pinOption(config, 0, open, "12", "1234", "1235", "1234", "1234").isFinishing());
        assertTrue(ShadowToast.showedToast(config.getString(R.string.pin_length_error)));
        assertTrue(ShadowToast.showedToast(config.getString(R.string.pin_mismatch)));
        assertEquals(config.getString(R.string.pincode_enabled), ShadowToast.getTextOfLatestToast());
        ListView options = config.findViewById(android.R.id.list);
        // With a PIN set, option 1 becomes the remove option.
        assertEquals(config.getString(R.string.remove_pincode), options.getAdapter().getItem(1));

        // The app comes back to the front: it asks for the PIN; a wrong one is refused
        List<Intent> asked = restartApp(open);
        // Exactly one PIN screen is started when the app comes back.
        assertEquals(1, asked.size());
        CustomPinActivity unlock = pinScreen(asked.get(0), open, "4321");
        assertEquals(config.getString(R.string.pin_wrong), ShadowToast.getTextOfLatestToast());
        // A wrong PIN keeps the screen open.
        assertFalse(unlock.isFinishing());
        ((EditText) unlock.findViewById(R.id.pin_code)).setText("1234");
        unlock.findViewById(R.id.pin_ok).performClick();
        assertTrue(unlock.isFinishing());
        // The right PIN closes it with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(unlock).getResultCode());

        // Remove the PIN: the app no longer asks for it
        configScreen = Robolectric.buildActivity(PinConfigActivity.class).setup();
        open.add(configScreen);
        pinOption(configScreen.get(), 1, open, "1234");
        assertEquals(config.getString(R.string.pincode_removed), ShadowToast.getTextOfLatestToast());
        // Once the PIN is removed, the list has a single option left.
        assertEquals(1, ((ListView) configScreen.get().findViewById(android.R.id.list)).getCount());
        // With no PIN set, a restart starts no PIN screen.
        assertEquals(0, restartApp(open).size());
    }
}
