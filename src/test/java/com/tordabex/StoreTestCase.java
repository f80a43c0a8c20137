package com.tordabex;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.connection.ConnectionConfigActivity;
import com.tordabex.connection.ServerConfig;
import com.tordabex.preferences.PreferenceController;
import com.tordabex.util.SettingsHelper;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import storeserver.StoreServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: the store server's replacement on loopback for the test class, a connection to it
 * added through the app's connection screen as a user adds one, and the app started from MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StoreTestCase {

    protected static StoreServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StoreServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Each test has a new application: SettingsHelper and PreferenceController, which keep the first one's context, start afresh. */
    @Before
    public void forgetOldApplication() throws Exception {
        Field context = SettingsHelper.class.getDeclaredField("context");
        context.setAccessible(true);
        context.set(null, null);
        for (String name : new String[]{"instance", "appContext"}) {
            Field field = PreferenceController.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * The app's background work (push settings, requests) ends within the test: work left running into the next
     * test's set-up finds no application there, and the crash reporter then ends the whole JVM.
     */
    @After
    public void finishBackgroundWork() throws InterruptedException {
        awaitBackgroundTasks();
    }

    /** Runs the main looper until the app's AsyncTasks have ended and handed on their results. */
    protected static void awaitBackgroundTasks() throws InterruptedException {
        ThreadPoolExecutor executor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitUntil(() -> executor.getActiveCount() == 0 && executor.getQueue().isEmpty());
    }

    /** Runs the main looper until the condition holds, while the app's requests go out on their threads. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper and the app's background requests run for a while. */
    protected static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Adds a connection to the server in the connection screen, with the given password, and saves it. */
    protected static ConnectionConfigActivity fillConnection(String password) {
        ConnectionConfigActivity screen = Robolectric.buildActivity(ConnectionConfigActivity.class,
                new Intent("add_connection")).setup().get();
        ((EditText) screen.findViewById(R.id.store_url)).setText("http://127.0.0.1:" + server.port());
        ((EditText) screen.findViewById(R.id.username)).setText("admin");
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        ((Spinner) screen.findViewById(R.id.ssl_protocols)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** A saved, current connection to the server, made as a user makes one. */
    protected static ServerConfig connect() throws InterruptedException {
        ConnectionConfigActivity screen = fillConnection("demo1234");
        screen.findViewById(R.id.connect_save).performClick();
        waitUntil(() -> MainApp.getInstance().getCurrentConnection() != null && screen.isFinishing());
        return MainApp.getInstance().getCurrentConnection();
    }

    /** The app started from MainActivity: the one-pane screen that it opens. */
    protected static OnePaneActivity startApp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(OnePaneActivity.class, next).setup().get();
    }
}
