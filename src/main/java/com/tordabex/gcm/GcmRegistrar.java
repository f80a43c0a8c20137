package com.tordabex.gcm;

import android.content.Context;
import android.os.AsyncTask;

import com.tordabex.MainApp;
import com.tordabex.connection.ConnectionItem;
import com.tordabex.connection.QueryParams;
import com.tordabex.connection.ServerConfig;
import com.tordabex.connection.ServerConnection;
import com.tordabex.database.StoreDao;
import com.tordabex.preferences.PreferenceController;
import com.tordabex.receivers.GcmRegistrationTask;
import com.tordabex.util.Logger;
import com.tordabex.util.VersionUtils;

import java.util.List;

/**
 * Keeps this device's push registration id and hands it, with each connection's push settings
 * (push_notification_settings), to the connector of every stored store. An id stored by an older
 * app version counts as no id, so the app registers again after an update.
 */
public class GcmRegistrar {

    private static final String SENDER_ID = "mobile-assistant-push";
    private static final String KEY_REGISTRATION_ID = "gcm_registration_id";
    private static final String KEY_APP_VERSION = "gcm_registration_app_version";
    private static final String KEY_SENT_PREFIX = "gcm_registration_sent_";

    private final Context context;
    private final PreferenceController prefs;

    public GcmRegistrar(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = new PreferenceController(this.context);
    }

    public static String getSenderId() {
        return SENDER_ID;
    }

    /**
     * The id as the push service hands it, without surrounding blanks; null when there is none.
     */
    public static String extractRegistrationId(String token) {
        if (token == null || token.trim().isEmpty()) {
            return null;
        }
        return token.trim();
    }

    /**
     * The stored id, or "" when none is stored or it was stored by another app version.
     */
    public String getStoredRegistrationId() {
        String registrationId = prefs.getString(KEY_REGISTRATION_ID);
        if (registrationId.isEmpty()) {
            return "";
        }
        if (prefs.getInt(KEY_APP_VERSION) != VersionUtils.getAppVersionCode(context)) {
            return "";
        }
        return registrationId;
    }

    /**
     * Stores the id and sends it, with its push settings, to every stored connection.
     */
    public void storeAndRegister(final String registrationId) {
        if (registrationId == null) {
            return;
        }
        prefs.putString(KEY_REGISTRATION_ID, registrationId);
        prefs.putInt(KEY_APP_VERSION, VersionUtils.getAppVersionCode(context));
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                StoreDao storeDao = new StoreDao(context);
                List<ConnectionItem> stores = storeDao.loadStores();
                if (stores == null) {
                    return;
                }
                for (ConnectionItem item : stores) {
                    ServerConfig connection = storeDao.getStore(item.getId());
                    if (connection != null) {
                        sendPushSettings(connection, registrationId);
                    }
                }
            }
        });
    }

    /**
     * Without a stored id the device registers first, which then sends every connection's
     * settings. With one, the connection's settings are sent when forced or not yet sent with it.
     */
    public void checkRegistration(final ServerConfig connection, boolean force) {
        final String registrationId = getStoredRegistrationId();
        if (registrationId.isEmpty()) {
            new GcmRegistrationTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return;
        }
        if (connection == null || (!force && registrationId.equals(prefs.getString(KEY_SENT_PREFIX + connection.id)))) {
            return;
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                sendPushSettings(connection, registrationId);
            }
        });
    }

    /**
     * Tells the current connection's store to send no more pushes to this device.
     */
    public void deletePushConfig() {
        final ServerConfig connection = MainApp.getInstance().getCurrentConnection();
        final String registrationId = getStoredRegistrationId();
        if (connection == null || registrationId.isEmpty()) {
            return;
        }
        prefs.remove(KEY_SENT_PREFIX + connection.id);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                QueryParams params = new QueryParams();
                params.put("call_function", "delete_push_config");
                params.put("registration_id", registrationId);
                params.put("app_connection_id", String.valueOf(connection.id));
                send(connection, params);
            }
        });
    }

    private void sendPushSettings(ServerConfig connection, String registrationId) {
        QueryParams params = new QueryParams();
        params.put("call_function", "push_notification_settings");
        params.put("registration_id", registrationId);
        params.put("app_connection_id", String.valueOf(connection.id));
        params.put("push_new_order", String.valueOf(connection.pushNewOrder));
        params.put("push_order_statuses", connection.pushStatuses);
        params.put("push_new_customer", String.valueOf(connection.pushNewCustomer));
        params.put("push_currency_code", connection.currency);
        params.put("device_unique_id", VersionUtils.getDeviceId(context));
        params.put("device_name", VersionUtils.getDeviceName());
        params.put("account_email", VersionUtils.getAccountEmail(context));
        if (send(connection, params)) {
            prefs.putString(KEY_SENT_PREFIX + connection.id, registrationId);
        }
    }

    private boolean send(ServerConfig connection, QueryParams params) {
        String function = params.get("call_function");
        ServerConnection serverConnection = new ServerConnection();
        serverConnection.setReportResult(false);
        serverConnection.setStore(connection);
        serverConnection.setRequestParams(params);
        boolean sent = !serverConnection.execute().hasError();
        Logger.debug("push settings " + function + " for connection " + connection.id + ": " + sent);
        return sent;
    }
}
