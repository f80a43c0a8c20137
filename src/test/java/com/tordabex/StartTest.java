/*
 * Checks where the launcher activity hands off, by screen width, under Robolectric with no store
 * server. On a phone, MainActivity starts the one-pane screen and finishes. That screen, having no
 * connection, shows a dialog whose positive button opens the connection screen to add one. At
 * sw600dp the hand-off goes to the two-pane screen instead.
 */
package com.tordabex;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.tordabex.connection.ConnectionConfigActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void phoneStartsOnePaneScreenThatAsksForAConnection() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(OnePaneActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());

        // The screen is built from the very intent MainActivity started, so whatever that intent
        // carries reaches it as in the app.
        OnePaneActivity screen = Robolectric.buildActivity(OnePaneActivity.class, next).setup().get();
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("dashboardFragment"));

        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click queued before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent add = shadowOf(screen).getNextStartedActivity();
        assertEquals(ConnectionConfigActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("add_connection", add.getAction());
    }

    /**
     * The sw600dp qualifier gives a smallest width of 600dp, the case in which MainActivity must
     * pick TwoPaneActivity.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletStartsTwoPaneScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(TwoPaneActivity.class.getName(), next.getComponent().getClassName());
    }
}
