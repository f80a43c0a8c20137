/*
 * Handles a broadcast carrying "type" and "open_connection_id": it always forwards the intent to
 * GcmIntentService. When a type is given, it clears that type's notifications for the connection,
 * using the comma-separated id list stored in preferences under a key built from the connection
 * and type.
 */
package com.tordabex.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

import com.tordabex.preferences.PreferenceController;
import com.tordabex.util.VersionUtils;
import com.tordabex.util.Logger;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra("type");
        // A missing connection extra gives 0, which still forms a key such as
        // "0_push_notif_receiv_<type>".
        int connection_id = intent.getIntExtra("open_connection_id", 0);

        Logger.debug("NotificationBroadcastReceiver - type: " + type + "| is searchConnId " + String.valueOf(connection_id != 0));

        GcmIntentService.enqueue(context, intent);


        // clear notifications
        if (type != null) {

            PreferenceController prefController = new PreferenceController(context);

            String list_id = prefController.getString(connection_id + "_push_notif_receiv_" + type);
            // The stored list is removed before cancelling, so the next notifications of this type
            // start a fresh list.
            prefController.remove(connection_id + "_push_notif_receiv_" + type);

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

            // Each id is cancelled under the type as its tag, e.g. "12,15" cancels 12 and 15. An
            // empty list cancels every notification the app has posted.
            if (list_id.length() > 0) {
                String[] ids = list_id.split(",");
                for (String id : ids) {
                    notificationManager.cancel(type, VersionUtils.toInt(id));
                }
            } else {
                notificationManager.cancelAll();
            }
        }
    } // onReceive
}
