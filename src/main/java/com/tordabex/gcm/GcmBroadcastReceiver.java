/*
 * Receives GCM broadcasts that carry extras, rebroadcasts their "message" extra as a "new.notif"
 * intent, then routes them by action. Registration intents go to token handling, but only while
 * the network is available. Receive intents are queued to GcmIntentService, which runs the work
 * off the main thread. Registration errors start GcmRegistrationTask on the shared thread pool,
 * while successful ids are passed to GcmRegistrar.
 */
package com.tordabex.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import com.tordabex.connection.ServerConnection;
import com.tordabex.receivers.GcmRegistrationTask;
import com.tordabex.util.Logger;

public class GcmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            Logger.debug("GcmBroadcastReceiver.getAction: " + intent.getAction());

            // send notification event
            Intent gcmIntent = new Intent("new.notif");
            // The rebroadcast happens before the action is checked, so registration intents also
            // send "new.notif", with whatever "message" extra they carry, possibly null.
            gcmIntent.putExtra("message", intent.getExtras().getString("message"));
            context.sendBroadcast(gcmIntent);

            if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
                if (ServerConnection.isNetworkAvailable(context))
                    handleRegistration(context, intent);

            } else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
                // From API 26 on, the "push_enable" preference is not consulted here and every
                // receive intent is queued. Below 26 it is queued only when the preference is
                // true, which is its default when unset.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // api 26 or later
                    forwardToService(context, intent);

                } else {
                    // api < 26
                    // start service only if push enabled
                    boolean push_enabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("push_enable", true);
                    if (push_enabled) {
                        forwardToService(context, intent);
                    }
                }
            }
        }
    }


    private void forwardToService(Context context, Intent intent) {
        // Run in a background thread, and WakeLock is managed by GcmIntentService.
        GcmIntentService.enqueue(context, intent);
    }


    private void handleRegistration(Context context, Intent intent) {
        String registrationId = GcmRegistrar.extractRegistrationId(intent.getStringExtra("registration_id"));
        String error = intent.getStringExtra("error");

        // An error extra takes precedence and triggers a new registration attempt. An
        // "unregistered" extra or a null extracted id leaves stored state untouched.
        if (error != null) {
            new GcmRegistrationTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (intent.getStringExtra("unregistered") == null) {
            if (registrationId != null) {
                saveRegistrationToken(context, registrationId);
            }
        }
    }

    /**
     * Storing and registering the token with the server is delegated entirely to
     * GcmRegistrar.storeAndRegister.
     */
    private void saveRegistrationToken(Context context, String registrationId) {
        GcmRegistrar gcmRegistrar = new GcmRegistrar(context);
        gcmRegistrar.storeAndRegister(registrationId);
    }
}
