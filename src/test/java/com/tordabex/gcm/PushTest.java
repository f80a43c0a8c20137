/*
 * Drives the push flow end to end under Robolectric against the store server kept by
 * StoreTestCase. The first test follows registration: GcmRegistrar stores an id and the server
 * receives push settings for it, the settings come back after a boot or package-replaced broadcast
 * once they are deleted, a new id from the push service replaces the old one, and deleting the
 * connection removes them. The other two build push intents with push(), pass them through
 * GcmBroadcastReceiver or straight to GcmIntentService.onHandleWork, and check the notifications
 * that result. tap() then follows a notification through MainActivity into the OnePaneActivity it
 * starts, where the details screen must load the pushed order or customer.
 */
package com.tordabex.gcm;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.MainActivity;
import com.tordabex.MainApp;
import com.tordabex.OnePaneActivity;
import com.tordabex.StoreTestCase;
import com.tordabex.connection.ConnectionConfigActivity;
import com.tordabex.connection.ServerConfig;
import com.tordabex.database.StoreDao;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends StoreTestCase {

    /** A push as the push service delivers it, for the connection's store; fields is the rest of its JSON. */
    private static Intent push(String type, ServerConfig connection, String fields) {
        // The JSON is built by plain concatenation, so fields must begin with a comma and no value
        // may hold a quote. For example, type "new_order" with fields ",\"order_id\":\"8\"" gives
        // {"push_notif_type":"new_order","store_url":"<address>/","app_connection_id":"<id>","order_id":"8"}.
        // A slash is always appended to the server address.
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "{\"push_notif_type\":\"" + type
                + "\",\"store_url\":\"" + connection.serverAddress + "/\",\"app_connection_id\":\"" + connection.id + "\"" + fields + "}");
    }

    /**
     * Depth-first search for a TextView whose text equals the given text exactly. A null view
     * fails both instanceof checks and returns false, so callers can poll a fragment whose view
     * does not exist yet.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        // The instanceof test in the loop condition keeps plain views from being cast, so a leaf
        // ends the search at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Taps the notification: MainActivity hands its extras on to the screen it starts. */
    private static OnePaneActivity tap(Notification notification) throws Exception {
        // The main looper is idled after send() so the activity start that the PendingIntent fires
        // is recorded before it is read.
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The tap starts MainActivity first. It is only set up so that it starts its
        // OnePaneActivity, and that activity is built from MainActivity's started intent to keep
        // the extras it passed on.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        return Robolectric.buildActivity(OnePaneActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void registrationReachesTheStoreAndIsRenewedAfterBootAndUpdate() throws Exception {
        OnePaneActivity screen = startApp();
        ServerConfig connection = connect();
        Application app = RuntimeEnvironment.getApplication();
        GcmRegistrar registrar = new GcmRegistrar(app);
        // Registration is asynchronous, so the test polls until an id is stored and the server has
        // settings for that id on this connection.
        waitUntil(() -> !registrar.getStoredRegistrationId().isEmpty()
                && server.pushSettings(registrar.getStoredRegistrationId(), connection.id) != null);
        String id = registrar.getStoredRegistrationId();
        JsonObject sent = server.pushSettings(id, connection.id);
        // A fresh connection sends new-order and new-customer pushes switched on and an empty list
        // of order statuses.
        assertEquals("1", sent.get("push_new_order").getAsString());
        assertEquals("1", sent.get("push_new_customer").getAsString());
        assertEquals("", sent.get("push_order_statuses").getAsString());

        // For each broadcast, the settings are deleted and confirmed gone first, so their return
        // can only come from the re-registration that the broadcast triggers.
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            registrar.deletePushConfig();
            waitUntil(() -> server.pushSettings(id, connection.id) == null);
            app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
            waitUntil(() -> server.pushSettings(id, connection.id) != null);
        }
        // a new id from the push service is kept and sent
        new GcmBroadcastReceiver().onReceive(app, new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .putExtra("registration_id", " renewed-id "));
        // The id arrives with spaces around it. The server and the registrar must both hold it
        // trimmed.
        waitUntil(() -> server.pushSettings("renewed-id", connection.id) != null);
        assertEquals("renewed-id", registrar.getStoredRegistrationId());

        // deleting the connection tells its store to push no more to this device
        screen.confirmDeleteConnection(false);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion is confirmed in the dialog and reaches the server asynchronously, hence the
        // poll.
        waitUntil(() -> server.pushSettings("renewed-id", connection.id) == null);
    }

    @Test
    public void newOrderPushRingsOnItsChannelAndOpensTheOrder() throws Exception {
        startApp();
        // Fills the connection form with the given value. The ringing box is ticked before saving
        // so that the new connection asks for insistent notifications.
        ConnectionConfigActivity form = fillConnection("demo1234");
        ((CheckBox) form.findViewById(R.id.ringing_until_it_is_reviewed)).setChecked(true);
        form.findViewById(R.id.connect_save).performClick();
        // Saving is asynchronous. It is done once the connection is current and the form is
        // closing.
        waitUntil(() -> MainApp.getInstance().getCurrentConnection() != null && form.isFinishing());
        ServerConfig connection = MainApp.getInstance().getCurrentConnection();
        Application app = RuntimeEnvironment.getApplication();

        Intent push = push("new_order", connection, ",\"order_id\":\"8\",\"customer_name\":\"Maria Schmidt\",\"total\":\"$57.30\"");
        // The receiver does not show anything itself. It enqueues the work as job 1001 for
        // GcmIntentService.
        new GcmBroadcastReceiver().onReceive(app, push);
        JobScheduler jobs = (JobScheduler) app.getSystemService(JobScheduler.class);
        assertEquals(GcmIntentService.class.getName(), jobs.getPendingJob(1001).getService().getClassName());
        // The test runs the service's work directly with the same intent rather than waiting for
        // the scheduled job.
        Robolectric.setupService(GcmIntentService.class).onHandleWork(push);

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // A single notification is expected. Its title comes from the pushed order_id, and
        // FLAG_INSISTENT reflects the ringing choice made on the form.
        assertEquals(1, shadowOf(manager).size());
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("new_order", shown.getChannelId());
        assertEquals("New order (ID: 8)", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue((shown.flags & Notification.FLAG_INSISTENT) != 0);
        // The "new_order" channel must exist with vibration, lights and a sound.
        NotificationChannel channel = manager.getNotificationChannel("new_order");
        assertTrue(channel.shouldVibrate() && channel.shouldShowLights());
        assertNotNull(channel.getSound());

        OnePaneActivity screen = tap(shown);
        Fragment details = screen.getSupportFragmentManager().findFragmentByTag("OrderDetailsFragment");
        // The e-mail is not in the push, so finding it shows the details screen loaded order 8
        // from the store.
        waitUntil(() -> shows(details.getView(), "maria.schmidt@example.com"));
        // The connection named in the push must be the current one after the tap.
        assertEquals(connection.id, MainApp.getInstance().getCurrentConnection().id);

        // dismissing it clears it
        shown.deleteIntent.send();
        // The delete intent stands for the user swiping the notification away. Idling lets its
        // handler cancel the notification.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void pushesFollowTheConnectionsChoicesAndANewCustomerOpensTheCustomer() throws Exception {
        startApp();
        ServerConfig connection = connect();
        Application app = RuntimeEnvironment.getApplication();
        // The service is driven directly, with no receiver or job in between.
        GcmIntentService service = Robolectric.setupService(GcmIntentService.class);
        NotificationManager manager = app.getSystemService(NotificationManager.class);

        // no order statuses chosen for pushes, another store, no push type: nothing shows
        service.onHandleWork(push("order_changed", connection, ",\"order_id\":\"8\",\"new_status\":\"Shipped\",\"new_status_code\":\"S\""));
        // A copy of the connection is loaded and given another address and id 0, so its push names
        // a store and connection the app does not hold.
        ServerConfig other = new StoreDao(app).getStore(connection.id);
        other.serverAddress = "http://127.0.0.1:1";
        other.id = 0;
        service.onHandleWork(push("new_order", other, ",\"order_id\":\"9\""));
        service.onHandleWork(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "{\"order_id\":\"9\"}"));
        // Three pushes are dropped here: a status change carrying a status code while the
        // connection chose no statuses, a push from the unknown store, and a message with no
        // push_notif_type.
        assertEquals(0, shadowOf(manager).size());
        // a status change that names no status is shown
        service.onHandleWork(push("order_changed", connection, ",\"order_id\":\"8\",\"new_status\":\"Shipped\""));
        // Without new_status_code the status change is not filtered, and it is posted on the
        // "order_changed" channel.
        assertEquals("order_changed", shadowOf(manager).getAllNotifications().get(0).getChannelId());

        service.onHandleWork(push("new_customer", connection, ",\"customer_id\":\"7\",\"customer_name\":\"Tom Brown\""));
        // The customer notification is added beside the order one rather than replacing it, giving
        // two.
        assertEquals(2, shadowOf(manager).size());
        // The notification is looked up by tag "new_customer" and id 7 plus the connection id. The
        // service must post it under exactly that tag and id.
        Notification shown = shadowOf(manager).getNotification("new_customer", 7 + connection.id);
        assertEquals("New customer (ID: 7)", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        OnePaneActivity screen = tap(shown);
        // The fragment tag is written as the app registers it.
        Fragment details = screen.getSupportFragmentManager().findFragmentByTag("CustomerDetailsFrahment");
        waitUntil(() -> shows(details.getView(), "Tom Brown"));
    }
}
