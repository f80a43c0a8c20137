/*
 * Registers one high-importance notification channel per push type, whose id is the type string
 * itself, and posts push notifications on them. createNotificationChannels reads the vibration,
 * light and sound choices from the default shared preferences, and createChannelBuilder picks the
 * channel by type. showNotification attaches a delete intent aimed at
 * NotificationBroadcastReceiver, posts the notification and appends its id to a per-connection,
 * per-type list in preferences.
 */
package com.tordabex.gcm;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.database.StoreDao;
import com.tordabex.preferences.PreferenceController;

/**
 * The push notification channels, one per push type (new_order, order_changed, new_customer),
 * each with the sound, vibration and light of the push settings, and the showing of a push
 * notification: its id is remembered per connection and type, so that dismissing it clears the
 * others of that type (NotificationBroadcastReceiver).
 */
public class NotificationChannels {

    /**
     * These strings serve both as channel ids and as push type names; channelName and soundKey map
     * each one to its label and its sound preference.
     */
    private static final String[] TYPES = {"new_order", "order_changed", "new_customer"};

    /**
     * The platform keeps a channel's sound, vibration and lights once the channel exists, so
     * calling this again for an existing id does not apply changed settings.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void createNotificationChannels(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        for (String type : TYPES) {
            NotificationChannel channel = new NotificationChannel(type, context.getString(channelName(type)),
                    NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(prefs.getBoolean("push_vibro", true));
            channel.enableLights(prefs.getBoolean("push_light", true));
            // The "default_not_set" marker means no sound was chosen, so the channel keeps the
            // system's default notification sound.
            String sound = prefs.getString(soundKey(type), "default_not_set");
            // Turning sound off overrides any sound that was chosen.
            if (!prefs.getBoolean("push_sound", true)) {
                channel.setSound(null, null);
            } else if (!"default_not_set".equals(sound)) {
                channel.setSound(Uri.parse(sound), new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            }
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * A builder on the channel of the push type; null for a type that has no channel.
     */
    public static NotificationCompat.Builder createChannelBuilder(Context context, String messageType) {
        for (String type : TYPES) {
            if (type.equals(messageType)) {
                // The channel id given here must match one created by createNotificationChannels.
                return new NotificationCompat.Builder(context, type);
            }
        }
        return null;
    }

    public static NotificationCompat.Builder createBuilder(Context context) {
        return new NotificationCompat.Builder(context);
    }

    /**
     * Shows the notification under the push type as tag. A connection set to ring until the push
     * is reviewed makes it insistent.
     */
    public static Notification showNotification(Context context, StoreDao storeDao, int notifyId, int connectionId,
                                                String messageType, NotificationCompat.Builder builder) {
        Intent deleteIntent = new Intent(context, NotificationBroadcastReceiver.class);
        // The action differs per type and connection, so PendingIntents for different types or
        // connections are not treated as equal; the request code notifyId further separates
        // notifications of the same type.
        deleteIntent.setAction("notification_deleted_" + messageType + "_" + connectionId);
        deleteIntent.putExtra("type", messageType);
        deleteIntent.putExtra("open_connection_id", connectionId);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent with
        // these.
        builder.setDeleteIntent(PendingIntent.getBroadcast(context, notifyId, deleteIntent,
                PendingIntent.FLAG_UPDATE_CURRENT));

        Notification notification = builder.build();
        if (storeDao.getPlayNotificationSignal(connectionId) == 1) {
            // An insistent notification repeats its sound until it is cancelled or opened.
            notification.flags |= Notification.FLAG_INSISTENT;
        }
        // The tag and id together identify the notification, so the same notifyId under two types
        // gives two separate notifications.
        NotificationManagerCompat.from(context).notify(messageType, notifyId, notification);

        PreferenceController prefs = new PreferenceController(context);
        String key = connectionId + "_push_notif_receiv_" + messageType;
        String ids = prefs.getString(key);
        // For example, for connection 3 and new_order the key is 3_push_notif_receiv_new_order; an
        // empty list becomes "17", and a second notification with id 18 makes it "17,18".
        prefs.putString(key, ids.isEmpty() ? String.valueOf(notifyId) : ids + "," + notifyId);
        return notification;
    }

    private static int channelName(String type) {
        if (type.equals("new_order")) {
            return R.string.str_new_order_created;
        } else if (type.equals("order_changed")) {
            return R.string.txt_push_orders_status_changed;
        }
        // Any type other than the first two gets the new-customer name; soundKey falls back the
        // same way.
        return R.string.txt_push_new_customer;
    }

    private static String soundKey(String type) {
        if (type.equals("new_order")) {
            return "push_sound_new_order";
        } else if (type.equals("order_changed")) {
            return "push_sound_order_status_changed";
        }
        return "push_sound_new_customer";
    }
}
