/*
 * Turns queued GCM intents into per-store notifications. onHandleWork classifies the GCM message
 * type and hands a string to handlePushMessage. That method parses the JSON payload and resolves
 * the store connection through StoreDao. It then checks that connection's settings with
 * isPushAllowed, builds a custom RemoteViews notification that opens MainActivity, and passes it
 * to NotificationChannels.showNotification. Send-error and deleted-message types pass plain text,
 * not JSON, so parsing fails, message_type stays null and nothing is shown.
 */
package com.tordabex.gcm;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.MainActivity;
import com.tordabex.database.StoreDao;
import com.tordabex.preferences.PreferenceController;
import com.tordabex.util.DebugLog;
import com.tordabex.util.VersionUtils;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Date;
import java.util.HashMap;

import com.tordabex.util.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends JobIntentService {

    static void enqueue(Context context, Intent work) {
        // Every call uses the same job id, 1001, so all work for this service shares one
        // JobIntentService queue.
        enqueueWork(context, GcmIntentService.class, 1001, work);
    }


    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Bundle data = intent.getExtras();
        if (data != null && !data.isEmpty()) {

            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            String messageType = gcm.getMessageType(intent);

            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                handlePushMessage("Send error: " + data.toString());

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                handlePushMessage("Deleted messages on server: " + data.toString());

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // message received
                handlePushMessage(data.getString("message"));
            }
        }
    } // end onHandleWork


    private void handlePushMessage(String messageBody) {
        if (messageBody == null) {
            return;
        }

        // message_type and store_url start as null so that their absence aborts the method. The
        // display strings start empty so they can be concatenated safely, and the two ids start at
        // -1 for "not given".
        String message_type = null;
        String order_id = null;
        String order_status = null;
        String order_status_code = "";
        String customer_name = "";
        String order_total = "";
        String order_email = "";
        String customer_id = null;
        String store_url = null;
        int open_connection = -1;
        int searchConnId = -1;

        DebugLog.log("push msg: " + messageBody);

        try {
            JSONObject resp = new JSONObject(messageBody);

            // push_notif_type is mandatory: if the key is missing, get throws JSONException before
            // any later field is read, so all fields keep their defaults and the null check below
            // returns.
            message_type = resp.get("push_notif_type").toString();
            if (resp.has("order_id")) order_id = resp.get("order_id").toString();
            if (resp.has("customer_id")) customer_id = resp.get("customer_id").toString();
            if (resp.has("store_url")) store_url = resp.get("store_url").toString();
            if (resp.has("customer_name")) customer_name = resp.get("customer_name").toString();
            if (resp.has("email")) order_email = resp.get("email").toString();
            if (resp.has("new_status")) order_status = resp.get("new_status").toString();
            if (resp.has("new_status_code")) order_status_code = resp.get("new_status_code").toString();
            if (resp.has("total")) order_total = resp.get("total").toString();
            // An empty group_id or app_connection_id leaves the value at -1 instead of parsing an
            // empty string.
            if (resp.has("group_id") && resp.get("group_id").toString().length() > 0) {
                open_connection = VersionUtils.toInt(resp.get("group_id").toString());
            }
            if (resp.has("app_connection_id") && resp.get("app_connection_id").toString().length() > 0) {
                searchConnId = VersionUtils.toInt(resp.get("app_connection_id").toString());
            }

        } catch (JSONException e) {
            Logger.error(e);
        }

        if (message_type == null) {
            DebugLog.log("push type: "+message_type);
            return;

        } else if (store_url == null) {
            DebugLog.log("push store_url: "+store_url);
            return;
        }


        StoreDao storeDao = new StoreDao(this);

        // Exactly one trailing slash is removed so the URL matches the stored form, e.g. "a/b/"
        // becomes "a/b", but "a/b//" only becomes "a/b/".
        if (store_url.length() > 0) {
            if (store_url.charAt(store_url.length() - 1) == '/') {
                store_url = store_url.substring(0, store_url.length() - 1);
            }
        }
        DebugLog.log("push store_url: "+store_url);
        DebugLog.log("push appConnectionId: "+searchConnId);

        // The first lookup is narrowed by the group id. If that finds nothing and a group id was
        // given, it is retried with -1 in its place.
        int connectionId = storeDao.findStoreId("store_url", store_url, open_connection, searchConnId);
        if (connectionId <= 0 && open_connection > 0) {
            connectionId = storeDao.findStoreId("store_url", store_url, -1, searchConnId);
        }

        // A non-positive id means no matching stored connection, so no notification is produced.
        if (connectionId <= 0) {
            DebugLog.log("push searchConnId: " + connectionId);
            return;
        }

        HashMap<String, String> connectionInfo = storeDao.getStoreMap(connectionId);
        if (connectionInfo == null || connectionInfo.isEmpty()) {
            DebugLog.log("push connection: " + connectionInfo);
            return;
        }

        // check if push notification is allowed
        if (!this.isPushAllowed(connectionInfo, message_type, order_status_code)) {
            Logger.debug("push type not allowed");
            return;
        }

        // isPushAllowed has already returned true by this point, so the notification type and
        // status code are enabled for this connection.
        String store_title = connectionInfo.get("store_title");

        final Resources res = this.getResources();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        String noti_text = "";
        String noti_title = "";
        // The sentinel "default_not_set" survives when the matching sound preference is unset.
        // Below API 26 it selects the system default sound instead of a custom URI.
        String sound_uri = "default_not_set";
        int notify_id = 1;

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // A unique action per notification makes each PendingIntent distinct. Without it, request
        // code 0 plus FLAG_UPDATE_CURRENT would overwrite the extras of earlier notifications'
        // intents.
        notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
        notificationIntent.putExtra("open_connection_id", connectionId);

        PreferenceController prefController = new PreferenceController(this);

        // show ID on push title by default
        String titleIdKey = "show_item_id_on_push_title" + connectionId;
        // The per-connection flag is created as true the first time a connection receives a push.
        // For example, connection 5 uses the key "show_item_id_on_push_title5".
        if (!prefController.contains(titleIdKey)) {
            prefController.putBoolean(titleIdKey, true);
        }
        boolean show_nid = prefController.getBoolean(titleIdKey);

        // new order
        if (message_type.equals("new_order")) {

            noti_title = res.getString(R.string.str_new_order_created);
            if (show_nid) noti_title += " (ID: " + order_id + ")";

            if (customer_name != null) noti_text = customer_name;
            sound_uri = prefs.getString("push_sound_new_order", sound_uri);

            notificationIntent.putExtra("open_list", "open_ordersFragment");
        }

        // order status changed
        else if (message_type.equals("order_changed")) {

            noti_title = res.getString(R.string.txt_push_orders_status_changed);
            if (show_nid) noti_title += " (ID: " + order_id + ")";
            if (order_status != null) noti_text = res.getString(R.string.txt_new_status) + " " + order_status;
            sound_uri = prefs.getString("push_sound_order_status_changed", sound_uri);

            notificationIntent.putExtra("open_list", "open_ordersFragment");
        }

        // new customer
        else if (message_type.equals("new_customer")) {

            noti_title = res.getString(R.string.txt_push_new_customer);
            if (show_nid) noti_title += " (ID: " + customer_id + ")";

            if (customer_name != null) noti_text = customer_name;
            sound_uri = prefs.getString("push_sound_new_customer", sound_uri);
            notificationIntent.putExtra("open_list", "open_customersFragment");
        }

        // order total price
        if (!order_total.equals(""))
            order_total = res.getString(R.string.strcln_total) + " " + order_total;

        // store name - store url
        if (store_title == null) store_title = "";

        // notification id
        if (order_id != null) {
            // When both ids are present, customer_id wins. The connection id is then added, so
            // order "42" on connection 3 gives notify_id 45, and a push with neither id gives 1 +
            // 3 = 4.
            notify_id = VersionUtils.toInt(order_id);
            notificationIntent.putExtra("open_order_id", order_id);
        }
        if (customer_id != null) {
            notify_id = VersionUtils.toInt(customer_id);
            notificationIntent.putExtra("open_customer_id", customer_id);
        }

        // add different id for each connection
        notify_id += connectionId;


        String push_time = DateFormat.getTimeFormat(this).format(new Date());

        // custom notification build
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.push_notif_layout);
        // From Lollipop on, the v21 layout replaces the one created just above. All view ids set
        // below must exist in both layouts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            contentView = new RemoteViews(getPackageName(), R.layout.push_notif_layout_v21);
        }

        contentView.setImageViewResource(R.id.push_image, R.mipmap.ic_launcher);
        contentView.setTextViewText(R.id.push_title, noti_title);
        contentView.setTextViewText(R.id.push_time, push_time);
        contentView.setTextViewText(R.id.push_name, VersionUtils.formatText(noti_text));
        contentView.setTextViewText(R.id.push_email, " " + order_email);
        // store name - store url
        contentView.setTextViewText(R.id.push_text_2, VersionUtils.formatText(store_title));
        contentView.setTextViewText(R.id.push_total, VersionUtils.formatText(order_total));


        // Request code 0 is shared by all notifications; they are kept apart only by the unique
        // action set earlier.
        PendingIntent notificationPendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder;

        // From API 26 on, the builder is tied to a channel chosen by message type. Either factory
        // may return null, in which case nothing is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = NotificationChannels.createChannelBuilder(this, message_type);
        } else {
            builder = NotificationChannels.createBuilder(this);
        }

        if (builder == null)
            return;

        builder.setSmallIcon(getSmallIcon());
        builder.setTicker(noti_title);
        builder.setContentTitle(noti_title);
        builder.setContentText(noti_text + "\n" + store_title + "\n" + order_total + "\n" + order_email);
        builder.setContent(contentView);
        builder.setContentIntent(notificationPendingIntent);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);

        // vibration, light, sound
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Below API 26, vibration, lights and sound come from global preferences that each
            // default to true. From 26 on, none of them is set here.
            boolean push_vibro = prefs.getBoolean("push_vibro", true);
            boolean push_light = prefs.getBoolean("push_light", true);
            boolean push_sound = prefs.getBoolean("push_sound", true);

            int defaults = 0;
            if (push_vibro) defaults = defaults | Notification.DEFAULT_VIBRATE;
            if (push_light) defaults = defaults | Notification.DEFAULT_LIGHTS;

            // With no custom sound, DEFAULT_SOUND is added to the defaults flags. Otherwise the
            // custom URI is set and DEFAULT_SOUND is left out of the flags so it cannot replace
            // that URI.
            if (sound_uri == null || (sound_uri != null && sound_uri.equals("default_not_set"))) {

                if (push_sound) defaults = defaults | Notification.DEFAULT_SOUND;
                builder.setDefaults(defaults);

            } else {
                if (push_sound) builder.setSound(Uri.parse(sound_uri));
                builder.setDefaults(defaults);
            }
        }

        builder.setAutoCancel(true);


        // searchConnId is passed as parsed and is -1 when the payload had no app_connection_id.
        NotificationChannels.showNotification(this, storeDao, notify_id, searchConnId, message_type, builder);
    } // handlePushMessage


    private int getSmallIcon() {
        // From Lollipop on, the silhouette drawable is used as the small icon; earlier versions
        // use the launcher icon.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_silhouette : R.mipmap.ic_launcher;
    }


    /**
     * Check if push notification is allowed according to the connection settings
     */
    private boolean isPushAllowed(HashMap<String, String> connectionData, String message_type, String orderStatusCode) {
        // The result starts false, so unknown types and missing settings keys deny the push.
        // "new_order" and "new_customer" need their flag to equal "1". "order_changed" is allowed
        // when there is no status code, when push_statuses is "-1", or when isInList finds the
        // code in push_statuses. For example, code "P" with push_statuses "-1" is allowed, while
        // any code with no push_statuses key is denied.
        boolean result = false;

        // new order
        if (message_type.equals("new_order")) {
            if (connectionData.containsKey("push_new_order") && connectionData.get("push_new_order").equals("1")) {
                result = true;
            }
        }

        // order status changed
        else if (message_type.equals("order_changed")) {
            if (orderStatusCode.isEmpty()) {
                result = true;
            } else {
                if (connectionData.containsKey("push_statuses")) {

                    if (connectionData.get("push_statuses").equals("-1")) {
                        // all statuses are allowed
                        result = true;

                    } else {
                        // check if current status is in the list
                        if (VersionUtils.isInList(orderStatusCode, connectionData.get("push_statuses"))) {
                            result = true;
                        }
                    }
                }

            }
        }

        // new customer
        else if (message_type.equals("new_customer")) {
            if (connectionData.containsKey("push_new_customer") && connectionData.get("push_new_customer").equals("1")) {
                result = true;
            }
        }


        return result;
    } // isPushAllowed
}
