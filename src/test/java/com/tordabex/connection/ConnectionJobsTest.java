/*
 * Runs the connection jobs through the app's own screens against the loopback store server. Each
 * test drives ConnectionConfigActivity, the one- or two-pane screen and their dialogs. It then
 * checks the result in the saved Stores rows through StoreDao, in MainApp's current connection and
 * in what the screens show. Small static helpers read texts, wait for dialog fragments by tag,
 * press dialog buttons and idle the looper, while md5 and base64 build the values that a saved
 * password and a scanned code carry. The last test writes an old database file before the app
 * starts, so its upgrade runs.
 */
package com.tordabex.connection;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.MainActivity;
import com.tordabex.MainApp;
import com.tordabex.OnePaneActivity;
import com.tordabex.StoreTestCase;
import com.tordabex.TwoPaneActivity;
import com.tordabex.activity.barcode.SimpleBarcodeScannerActivity;
import com.tordabex.database.StoreDao;
import com.tordabex.database.StoreStatusDao;
import com.tordabex.orders.StatusModel;
import com.tordabex.preferences.PreferenceController;
import com.tordabex.products.SpinnerItem;
import com.tordabex.util.SettingsHelper;
import com.tordabex.util.StoreDatabaseHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The connection jobs from the app's start: add (detect, currencies, title), edit, switch and delete from the
 * list, test a connection, import one from a QR code, status colours and push settings, against the store server
 * on loopback.
 */
public class ConnectionJobsTest extends StoreTestCase {

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String string(int id) {
        // Strings come from MainApp's instance, which exists once the test's application is set
        // up.
        return MainApp.getInstance().getString(id);
    }

    static DialogFragment dialog(ConnectionConfigActivity screen, String tag) throws InterruptedException {
        // Dialog fragments are added after background work, so the lookup waits for the tag before
        // returning it.
        waitUntil(() -> screen.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static void click(android.app.Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        // Idling after the click runs the work the button queued on the main looper before the
        // caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Confirms the delete dialog and lets the delayed delete run. */
    static void confirmDelete() throws InterruptedException {
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // One second of looper time lets the posted delete fire, and settle then lets its
        // background work end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle(100);
    }

    static String currency(ConnectionConfigActivity screen) {
        // The currency code is read from the selected SpinnerItem, not from the text shown.
        return ((SpinnerItem) ((Spinner) screen.findViewById(R.id.spinnerStoreGroupsCurrencies)).getSelectedItem()).getCode();
    }

    @Test
    public void addConnectionFromTheStartWithDetectAndCurrency() throws Exception {
        OnePaneActivity app = startApp();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // With no saved connection, the start screen asks for one with the no-connections message.
        assertEquals(string(R.string.conn_error_no_connections), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        click(ask, DialogInterface.BUTTON_POSITIVE);
        Intent add = shadowOf(app).getNextStartedActivity();
        assertEquals("add_connection", add.getAction());
        ConnectionConfigActivity screen = Robolectric.buildActivity(ConnectionConfigActivity.class, add).setup().get();

        // a harmless mistake: saving without an address gives the code's own message
        screen.findViewById(R.id.connect_save).performClick();
        // Saving is refused before any request goes out, with the empty-address toast.
        assertEquals(string(R.string.conn_error_empty_url), ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.store_url)).setText("127.0.0.1:" + server.port() + "/");
        ((EditText) screen.findViewById(R.id.username)).setText("admin");
        ((EditText) screen.findViewById(R.id.password)).setText("demo1234");
        ((Spinner) screen.findViewById(R.id.ssl_protocols)).setSelection(1);
        // The address is given without a scheme and with a trailing slash; detection must still
        // reach the server and pick type 0.
        screen.findViewById(R.id.btn_detect_conn_type).performClick();
        waitUntil(() -> string(R.string.msg_module_was_detected).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals(0, ((Spinner) screen.findViewById(R.id.spinnerConnType)).getSelectedItemPosition());

        Spinner currencies = screen.findViewById(R.id.spinnerStoreGroupsCurrencies);
        screen.findViewById(R.id.btn_refresh_store_groups).performClick();
        // All four currencies must arrive before the third one, EUR, is picked.
        waitUntil(() -> currencies.getCount() == 4);
        currencies.setSelection(2);
        assertEquals("EUR", currency(screen));
        // The refresh fills the title field with "My Store", though the saved title below comes
        // back as "Demo Store".
        assertEquals("My Store", text(screen, R.id.store_title));

        screen.findViewById(R.id.connect_save).performClick();
        waitUntil(screen::isFinishing);
        // The saved connection is read from MainApp, where the new one is now current.
        ServerConfig saved = MainApp.getInstance().getCurrentConnection();
        assertEquals("Demo Store", saved.storeTitle);
        assertEquals("EUR", saved.currency);
        assertEquals(0, saved.connectionType);
        assertFalse(saved.sessionKey.isEmpty());
        HashMap<String, String> row = new StoreDao(app).getStoreMap(saved.id);
        assertEquals("admin", row.get("username"));
        // Only the MD5 of the password is stored, as 32 hex digits.
        assertEquals(md5("demo1234"), row.get("userpass"));

        // Handing the add result back to the start screen makes it reload its connection list,
        // which must then match the database.
        shadowOf(app).receiveResult(add, Activity.RESULT_OK, null);
        ListView list = app.findViewById(R.id.lst_menu_connections);
        assertEquals(new StoreDao(app).loadStores().size(), list.getAdapter().getCount());
        assertEquals("Demo Store", text(app, R.id.head_connection_title));
        // The dashboard shows revenue in euros, the saved currency.
        waitUntil(() -> text(app, R.id.tvTotalRevenue).startsWith("€"));
    }

    @Test
    public void editSwitchAndDeleteFromTheList() throws Exception {
        ServerConfig first = connect();
        // A second connection to the same server; with get_title off, the typed "Shop B" is kept.
        ConnectionConfigActivity add = fillConnection("demo1234");
        ((CheckBox) add.findViewById(R.id.get_title)).setChecked(false);
        ((EditText) add.findViewById(R.id.store_title)).setText("Shop B");
        add.findViewById(R.id.btn_refresh_store_groups).performClick();
        waitUntil(() -> ((Spinner) add.findViewById(R.id.spinnerStoreGroupsCurrencies)).getCount() == 4);
        ((Spinner) add.findViewById(R.id.spinnerStoreGroupsCurrencies)).setSelection(2);
        add.findViewById(R.id.connect_save).performClick();
        waitUntil(add::isFinishing);
        ServerConfig second = MainApp.getInstance().getCurrentConnection();

        OnePaneActivity app = startApp();
        // The expected list length is taken from the database, whatever stores it holds.
        int stores = new StoreDao(app).loadStores().size();
        ListView list = app.findViewById(R.id.lst_menu_connections);
        assertEquals(stores, list.getAdapter().getCount());
        // The connection saved last is current, so its title heads the menu.
        assertEquals("Shop B", text(app, R.id.head_connection_title));
        waitUntil(() -> text(app, R.id.tvTotalRevenue).startsWith("€"));

        // edit: the screen reads the saved connection back, with its currency, on the day the app started
        app.findViewById(R.id.connection_header).performClick();
        // Opening the header shows the connection items, and their edit item starts the screen
        // with the edit action.
        app.findViewById(R.id.conn_item_edit).performClick();
        Intent editIntent = shadowOf(app).getNextStartedActivity();
        assertEquals("edit_connection", editIntent.getAction());
        ConnectionConfigActivity edit = Robolectric.buildActivity(ConnectionConfigActivity.class, editIntent).setup().get();
        assertEquals("Shop B", text(edit, R.id.store_title));
        // The saved address comes back as it was filled in, with the http scheme.
        assertEquals("http://127.0.0.1:" + server.port(), text(edit, R.id.store_url));
        waitUntil(() -> ((Spinner) edit.findViewById(R.id.spinnerStoreGroupsCurrencies)).getCount() == 4);
        assertEquals("EUR", currency(edit));
        ((EditText) edit.findViewById(R.id.store_title)).setText("Shop B2");
        edit.findViewById(R.id.connect_save).performClick();
        waitUntil(edit::isFinishing);
        shadowOf(app).receiveResult(editIntent, Activity.RESULT_OK, null);
        // The edited store sits last in the list, having been added last.
        assertEquals("Shop B2", ((ConnectionItem) list.getAdapter().getItem(stores - 1)).getName());
        assertEquals("EUR", new StoreDao(app).getStore(second.id).currency);

        // switch: the screens that follow load the chosen store's data
        int position = 0;
        // The first store's row is looked up by id, since its position depends on the stores saved
        // before it.
        while (((ConnectionItem) list.getAdapter().getItem(position)).getId() != first.id) {
            position++;
        }
        // A real row view from the adapter is passed, so the click handler gets one.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        assertEquals(first.id, MainApp.getInstance().getCurrentConnection().id);
        // After the drawer is closed, the dashboard reloads for the chosen store and shows
        // dollars.
        app.drawerToggle2.onDrawerClosed(app.findViewById(R.id.navigation_view));
        waitUntil(() -> text(app, R.id.tvTotalRevenue).startsWith("$"));
        assertEquals("Demo Store", text(app, R.id.connection_name));

        // delete the current one: it leaves the list and another store becomes current
        app.findViewById(R.id.conn_item_del).performClick();
        confirmDelete();
        assertNull(new StoreDao(app).getStore(first.id));
        assertEquals(stores - 1, list.getAdapter().getCount());
        // Some other store must be current afterwards.
        assertTrue(MainApp.getInstance().getCurrentConnection().id != first.id);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletMenuAddsEditsAndDeletes() throws Exception {
        ServerConfig connection = connect();
        // At sw600dp, MainActivity hands off to the two-pane screen, which is built from its
        // intent.
        Intent next = shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getNextStartedActivity();
        TwoPaneActivity app = Robolectric.buildActivity(TwoPaneActivity.class, next).setup().get();
        int[] positions = {1, 0, 2}; // edit_current, add_new, delete_current in drawer_popup_menu
        // Only the first two menu items start the connection screen. The third, delete, opens a
        // dialog that is confirmed after the loop, so the actions array is one entry short.
        String[] actions = {"edit_connection", null};
        for (int i = 0; i < positions.length; i++) {
            app.findViewById(R.id.md_app_icon).performClick();
            // Each click on the app icon opens a new popup, whose content view is the menu list.
            ListView menu = (ListView) shadowOf(MainApp.getInstance()).getLatestPopupWindow().getContentView();
            menu.performItemClick(null, positions[i], positions[i]);
            shadowOf(Looper.getMainLooper()).idle();
            if (i < actions.length) {
                Intent started = shadowOf(app).getNextStartedActivity();
                assertEquals(ConnectionConfigActivity.class.getName(), started.getComponent().getClassName());
                assertEquals(actions[i], started.getAction());
            }
        }
        // The dialog left by the delete item is confirmed here, and then the connection's row must
        // be gone.
        confirmDelete();
        assertNull(new StoreDao(app).getStore(connection.id));
    }

    @Test
    public void testConnectionShowsEachCheckAndTheAuthError() throws Exception {
        ConnectionConfigActivity screen = fillConnection("demo1234");
        screen.findViewById(R.id.connect_test).performClick();
        // A good login gives two rows: connected, and module up to date.
        ListView rows = dialog(screen, "TestConnectionResultDialog").getDialog().findViewById(R.id.lvResult);
        assertEquals(2, rows.getAdapter().getCount());
        assertRow(rows, 0, R.string.test_connected_to_store, R.string.str_succes);
        assertRow(rows, 1, R.string.test_module_up_to_date, R.string.str_yes);
        assertEquals("Demo Store", text(screen, R.id.store_title));

        ConnectionConfigActivity wrong = fillConnection("wrong");
        wrong.findViewById(R.id.connect_test).performClick();
        rows = dialog(wrong, "TestConnectionResultDialog").getDialog().findViewById(R.id.lvResult);
        // With a wrong password only the connection row appears, marked failed, and its
        // description begins with the auth error.
        assertEquals(1, rows.getAdapter().getCount());
        View row = assertRow(rows, 0, R.string.test_connected_to_store, R.string.str_fail);
        assertTrue(text(row, R.id.result_description).startsWith(string(R.string.conn_error_auth_error)));
    }

    static View assertRow(ListView rows, int position, int title, int value) {
        // A null convert view makes the adapter build a fresh row, which is returned for further
        // checks.
        View row = rows.getAdapter().getView(position, null, rows);
        assertEquals(string(title), text(row, R.id.result_title));
        assertEquals(string(value), text(row, R.id.result_value));
        return row;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void qrCodeFillsTheFormAndBadCodesSayWhy() throws Exception {
        ConnectionConfigActivity screen = Robolectric.buildActivity(ConnectionConfigActivity.class,
                new Intent("add_connection")).setup().get();
        // The camera permission is granted so that the scan button starts the scanner straight
        // away.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Codes and toasts are paired by index. The first two codes are rejected with the toasts
        // given, null stands for a cancelled scan, and the last carries the server's address, the
        // user and the password's MD5.
        String[] codes = {"QQ=A", base64("no json"), null, base64("{\"url\":\"http://127.0.0.1:" + server.port()
                + "/\",\"username\":\"admin\",\"password\":\"" + md5("demo1234") + "\"}")};
        String[] toasts = {string(R.string.qr_code_read_settings_error), "Error: scan unsuccessful", null,
                string(R.string.str_configuration_applied)};
        for (int i = 0; i < codes.length; i++) {
            // Resetting first makes the cancelled scan's expected null toast a real check.
            ShadowToast.reset();
            screen.findViewById(R.id.action_scan_qr).performClick();
            Intent scan = shadowOf(screen).getNextStartedActivity();
            assertEquals(SimpleBarcodeScannerActivity.class.getName(), scan.getComponent().getClassName());
            assertEquals("QR_CODE_MODE", scan.getStringExtra("SCAN_MODE"));
            // A null code is sent back as a cancelled result.
            shadowOf(screen).receiveResult(scan, codes[i] == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                    new Intent().putExtra("barcode", codes[i]));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            // The address field stays empty until the valid code arrives, and it then shows the
            // address without its trailing slash.
            assertEquals(i < 3 ? "" : "http://127.0.0.1:" + server.port(), text(screen, R.id.store_url));
        }
        assertEquals("admin", text(screen, R.id.username));
        ((Spinner) screen.findViewById(R.id.ssl_protocols)).setSelection(1);
        screen.findViewById(R.id.connect_save).performClick();
        waitUntil(screen::isFinishing);
        ServerConfig saved = MainApp.getInstance().getCurrentConnection();
        assertEquals("Demo Store", saved.storeTitle);
        // The password in the code is already an MD5 and is saved as it is, not hashed again.
        assertEquals(md5("demo1234"), saved.userpass);
        assertFalse(saved.sessionKey.isEmpty());
    }

    @Test
    public void statusColoursAndPushSettingsAreSavedAndReadBack() throws Exception {
        ServerConfig connection = connect();
        // The edit screen works on the current connection, the one just made, whose row is read
        // after saving.
        ConnectionConfigActivity screen = Robolectric.buildActivity(ConnectionConfigActivity.class,
                new Intent("edit_connection")).setup().get();

        // a colour picked for "Confirmed" is kept with the connection and used by the app's screens
        screen.findViewById(R.id.btn_statuses_colors_settings).performClick();
        DialogFragment colours = dialog(screen, "StatusColorsDialog");
        ListView list = colours.getDialog().findViewById(R.id.statuses_color_list);
        waitUntil(() -> list.getAdapter() != null);
        assertEquals(8, list.getAdapter().getCount());
        TextView confirmed = (TextView) list.getAdapter().getView(2, null, list);
        assertEquals("Confirmed", confirmed.getText().toString());
        // Confirmed is the third of the eight statuses, and it starts with a colour other than the
        // one picked below.
        assertEquals(0xff8f0621, confirmed.getCurrentTextColor());
        list.performItemClick(confirmed, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // The colour picker is a dialog fragment under the "alvivex" tag.
        android.app.Dialog picker = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("alvivex")).getDialog();
        EditText code = picker.findViewById(com.alvivex.Resources2.IdRes.edit_text_color_code);
        code.setText(""); // the code is cleared before the new one is typed
        code.setText("#00FF00");
        click(picker, DialogInterface.BUTTON_POSITIVE);
        click(colours.getDialog(), DialogInterface.BUTTON_POSITIVE);

        // statuses to be notified of: the box starts with all of them, one is left out
        CheckBox statuses = screen.findViewById(R.id.chbxPushNotif_OrderStatuses);
        // The box is ticked before the chooser is opened, and it must still be ticked after the
        // chooser closes.
        statuses.setChecked(true);
        screen.findViewById(R.id.pushNotif_OrderStatusChanging).performClick();
        DialogFragment chooser = dialog(screen, "PushOrdersStatusesDialog");
        ListView choices = chooser.getDialog().findViewById(R.id.statuses_list);
        waitUntil(() -> choices.getAdapter() != null);
        for (int i = 0; i < choices.getAdapter().getCount(); i++) {
            assertTrue(((StatusModel) choices.getAdapter().getItem(i)).isSelected());
        }
        // Clicking the first status unticks it.
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        click(chooser.getDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(statuses.isChecked());

        // the sound settings are the system's notification settings of the app
        screen.findViewById(R.id.btn_push_sounds).performClick();
        Intent sounds = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, sounds.getAction());
        assertEquals(screen.getPackageName(), sounds.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        screen.findViewById(R.id.connect_save).performClick();
        waitUntil(screen::isFinishing);
        HashMap<String, String> row = new StoreDao(screen).getStoreMap(connection.id);
        // Seven codes joined by "|" are saved: every status but the first.
        assertEquals("U|C|X|R|S|F|D", row.get("push_statuses"));
        // The typed #00FF00 is saved under code C with full alpha, as #ff00ff00, and
        // SettingsHelper hands out that same colour.
        assertTrue(row.get("status_colors").contains("\"C\":\"#ff00ff00\""));
        assertEquals(0xff00ff00, SettingsHelper.getColor("C", 0));

        // read back in the connection screen
        ConnectionConfigActivity again = Robolectric.buildActivity(ConnectionConfigActivity.class,
                new Intent("edit_connection")).setup().get();
        assertTrue(((CheckBox) again.findViewById(R.id.chbxPushNotif_OrderStatuses)).isChecked());
        again.findViewById(R.id.pushNotif_OrderStatusChanging).performClick();
        ListView chosen = dialog(again, "PushOrdersStatusesDialog").getDialog().findViewById(R.id.statuses_list);
        waitUntil(() -> chosen.getAdapter() != null);
        // The first status comes back unticked and the second ticked.
        assertFalse(((StatusModel) chosen.getAdapter().getItem(0)).isSelected());
        assertTrue(((StatusModel) chosen.getAdapter().getItem(1)).isSelected());

        // the app's own sound screen: push off turns the sound options and the connection's push boxes off
        PushSoundSettings soundScreen = Robolectric.buildActivity(PushSoundSettings.class).setup().get();
        ((CheckBoxPreference) soundScreen.findPreference("push_enable")).setChecked(false);
        // Turning push off disables the sound options on the same screen.
        assertFalse(soundScreen.findPreference("push_sound").isEnabled());
        assertFalse(soundScreen.findPreference("push_sound_new_order").isEnabled());
        soundScreen.finish();
        // The sound screen's result intent is fed to the connection screen, which then disables
        // its push boxes.
        again.onActivityResult(123, Activity.RESULT_OK, shadowOf(soundScreen).getResultIntent());
        assertFalse(again.findViewById(R.id.pushNotif_newOrder).isEnabled());
        assertFalse(again.findViewById(R.id.pushNotif_OrderStatusChanging).isEnabled());
    }

    @Test
    public void storesOfAnOlderVersionKeepTheirIdsAndLinkedRows() throws Exception {
        // a version 15 file in which store 1 was deleted: store 2 and its status are left. With cart_version there,
        // both the < 19 and the < 20 rebuilds of Stores run. The file is put where the app's (shared) helper opens it.
        StoreDatabaseHelper helper = StoreDatabaseHelper.getInstance(MainApp.getInstance());
        // The helper is opened once to learn the file's path, then closed so that the file can be
        // deleted and replaced.
        File file = new File(helper.getWritableDatabase().getPath());
        helper.close();
        SQLiteDatabase.deleteDatabase(file);
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE Stores (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, store_title TEXT, store_url TEXT, "
                + "username TEXT, userpass TEXT, ask_pass INTEGER, get_title INTEGER, order_statuses TEXT, cart_version TEXT)");
        old.execSQL("CREATE TABLE Store_Statuses (conn_id INTEGER NOT NULL, code TEXT NOT NULL, name TEXT NOT NULL)");
        // Store 2 is inserted with an explicit id and no store 1, so any renumbering would show
        // below.
        old.execSQL("INSERT INTO Stores (id, store_title, store_url, username, userpass, ask_pass, get_title) VALUES (?, ?, ?, ?, ?, ?, ?)",
                new Object[]{2, "Shop", "http://127.0.0.1:" + server.port(), "admin", md5("demo1234"), 0, 1});
        old.execSQL("INSERT INTO Store_Statuses VALUES (?, ?, ?)", new Object[]{2, "C", "Confirmed"});
        // Version 15 makes the helper's upgrade run on the next open.
        old.setVersion(15);
        old.close();
        // The preference points at store 2, so the app opens with it current.
        new PreferenceController(MainApp.getInstance()).putInt("current_connection", 2);

        OnePaneActivity app = startApp();
        ServerConfig store = MainApp.getInstance().getCurrentConnection();
        // Store 2 keeps its id and its status row through both rebuilds.
        assertEquals(2, store.id);
        assertEquals("Confirmed", new StoreStatusDao(app).getStoreStatuses(2).get(0).getAsString("name"));
        assertEquals("Shop", text(app, R.id.head_connection_title));
    }

    static String base64(String text) {
        // DEFAULT flags wrap the output and end it with a newline, so the valid code reaches the
        // app with one.
        return Base64.encodeToString(text.getBytes(java.nio.charset.StandardCharsets.UTF_8), Base64.DEFAULT);
    }

    static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // A positive BigInteger drops leading zeros, so %032x pads the hex back to 32 digits. For
        // example, a digest whose first byte is 0x0a would otherwise give 31.
        return String.format("%032x", new BigInteger(1, digest));
    }
}
