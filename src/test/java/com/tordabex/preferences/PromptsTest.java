/*
 * Drives three prompts through the running app with Robolectric shadows. The first is the rating
 * dialog, whose launch count and first-launch date are seeded in the app_rater preferences before
 * each start. The second is the update dialog, raised by requests made to the connected store. The
 * third is the camera permission asked for by the connection form's QR code scan button. Each
 * check reads the latest dialog or toast the shadows recorded, so a prompt counts as newly shown
 * only when a different dialog object appears.
 */
package com.tordabex.preferences;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.OnePaneActivity;
import com.tordabex.StoreTestCase;
import com.tordabex.activity.barcode.SimpleBarcodeScannerActivity;
import com.tordabex.connection.ConnectionConfigActivity;
import com.tordabex.connection.QueryParams;
import com.tordabex.connection.ServerConnection;
import com.tordabex.connection.ServerSelection;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rating prompt, the update prompt and the camera permission of the QR code scan. */
public class PromptsTest extends StoreTestCase {

    @Test
    public void ratePromptAppearsFromTheTwentiethLaunchFiveDaysAfterTheFirst() {
        // Mode 0 is Context.MODE_PRIVATE; the test writes the keys the app's rater reads, before
        // the app starts.
        SharedPreferences rater = RuntimeEnvironment.getApplication().getSharedPreferences("app_rater", 0);
        // 30 launches, but the first one only 4 days ago: the count passes the threshold, the time
        // does not, so no prompt.
        rater.edit().putLong("launch_count", 30).putLong("date_first_launch", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(4)).commit();
        startApp();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // 6 days passes the time rule; with 18 stored, the next start is the 19th launch and shows
        // no prompt, and the one after it, the 20th, does.
        rater.edit().putLong("launch_count", 18).putLong("date_first_launch", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(6)).commit();
        startApp();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        startApp();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(prompt.getContext().getString(R.string.rate_us), shadowOf(prompt).getTitle().toString());

        // Later: counted again from none, the first launch's date kept
        prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The neutral button sets the count back to 0; the -1 default makes a missing key fail
        // this check.
        assertEquals(0, rater.getLong("launch_count", -1));
        // With 19 stored the next start is the 20th again, and the first launch's date is still
        // more than five days back.
        rater.edit().putLong("launch_count", 19).commit();
        startApp();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // A different dialog object shows a fresh prompt was opened, rather than the old one still
        // being recorded.
        assertNotSame(prompt, again);

        // No thanks: never again
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Even at 40 launches the latest dialog stays the declined one, so no prompt opens after
        // the negative button.
        rater.edit().putLong("launch_count", 40).commit();
        startApp();
        assertSame(again, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** A request of the app to the store, made as the app's screens make them, reporting its result on the screen. */
    private static ServerSelection request(OnePaneActivity app, String function) throws Exception {
        ServerConnection connection = new ServerConnection(app);
        connection.setStore(MainApp.getInstance().getCurrentConnection());
        connection.setReportResult(true);
        QueryParams params = new QueryParams();
        params.put("call_function", function);
        connection.setRequestParams(params);
        // The one-element array carries the result out of the lambda. execute() runs on its own
        // thread, and waitUntil returns only once that thread has ended, so result[0] is set when
        // read.
        ServerSelection[] result = new ServerSelection[1];
        Thread thread = new Thread(() -> result[0] = connection.execute());
        thread.start();
        waitUntil(() -> !thread.isAlive());
        return result[0];
    }

    @Test
    public void updatePromptAppearsWhenTheConnectorIsOlderThanTheAppNeeds() throws Exception {
        connect();
        OnePaneActivity app = startApp();
        // Dialogs opened by the app's start are recorded before the baseline is taken; later
        // checks compare against it.
        settle(300);
        Dialog before = ShadowDialog.getLatestDialog();

        // A function this connector has: no prompt
        assertFalse(request(app, "get_store_title").hasError());
        assertSame(before, ShadowDialog.getLatestDialog());

        // One it does not have: the connector answers that it is too old, the app asks to update it, once
        assertEquals(1555572, request(app, "get_store_languages").errorId);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertNotSame(before, prompt);
        assertTrue(prompt.isShowing());
        assertEquals(app.getString(R.string.update_module_message),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        // While the prompt is showing, a repeated failure opens no second dialog.
        request(app, "get_store_languages");
        assertSame(prompt, ShadowDialog.getLatestDialog());
        prompt.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // Once the prompt is dismissed, the next failure prompts again with a new dialog.
        request(app, "get_store_languages");
        assertNotSame(prompt, ShadowDialog.getLatestDialog());
    }

    @Test
    public void cameraPermissionForTheQrCodeScan() {
        OnePaneActivity app = startApp();
        app.findViewById(R.id.conn_item_add).performClick();
        // The form is built from the intent the app started for a result.
        ConnectionConfigActivity screen = Robolectric.buildActivity(ConnectionConfigActivity.class,
                shadowOf(app).getNextStartedActivityForResult().intent).setup().get();

        // Asked directly; refused: the code's message
        screen.findViewById(R.id.action_scan_qr).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // The form asks with request code 100; the results below are returned with the same code.
        assertEquals(100, asked.requestCode);
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        screen.onRequestPermissionsResult(100, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // Refused with no earlier refusal on record, the form shows this toast.
        assertEquals(screen.getString(R.string.permission_camera_denied_on_qr_code), ShadowToast.getTextOfLatestToast());

        // After a refusal the dialog explains it first; allowed: the scanner opens
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        screen.findViewById(R.id.action_scan_qr).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // This screen uses the support fragment manager, unlike the products screen; the
        // explanation dialog is found by its tag.
        DialogFragment explain = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("fragment_permission_allow_camera_on_qr_code");
        assertEquals(screen.getString(R.string.permission_camera_allow_on_qr_code_message),
                ((TextView) explain.getDialog().findViewById(android.R.id.message)).getText().toString());
        ((android.support.v7.app.AlertDialog) explain.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(100, asked.requestCode);
        // Granted in the shadow before the result is reported, so the form's own check of the
        // permission matches it.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        screen.onRequestPermissionsResult(100, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // On a grant the scanner is started for a result, so the scan can come back to the form.
        assertEquals(SimpleBarcodeScannerActivity.class.getName(),
                shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
