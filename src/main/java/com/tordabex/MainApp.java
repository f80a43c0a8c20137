/*
 * Holds app-wide state for the screens: the current store connection, pane mode, billing client,
 * filter and PIN flag, plus static settings assigned once at startup. The constructor publishes
 * the instance, so getInstance works from any component once Android creates the application.
 * onCreate starts logging, crash reporting, analytics and the PIN lock in that order, unless the
 * process is LeakCanary's analyzer process. The current connection is cached in memory and lazily
 * rebuilt from the saved preference id and the store database, falling back to the default store.
 */
package com.tordabex;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.multidex.MultiDexApplication;
import android.support.v4.app.FragmentManager;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.connection.ServerConfig;
import com.tordabex.database.StoreDao;
import com.tordabex.gcm.NotificationChannels;
import com.tordabex.in_app_billing.BillingInventory;
import com.tordabex.preferences.CustomPinActivity;
import com.tordabex.preferences.PreferenceController;
import com.tordabex.util.DebugLog;
import com.tordabex.util.SettingsHelper;
import com.tordabex.util.VersionUtils;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.squareup.leakcanary.LeakCanary;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
        mode = ReportingInteractionMode.SILENT,
        formUri = "https://crashreports.example/mobile_assistant_crash_reporting/logs_receiver.php?access_key=YOUR_ACCESS_KEY",
        customReportContent = {
                ReportField.APP_VERSION_CODE, ReportField.APP_VERSION_NAME, ReportField.BUILD,
                ReportField.PACKAGE_NAME, ReportField.USER_CRASH_DATE, ReportField.CUSTOM_DATA, ReportField.STACK_TRACE
        }
)

public class MainApp extends MultiDexApplication {
    // Set in the constructor rather than in onCreate, so it is already assigned while onCreate
    // runs and for any component created after the application.
    private static MainApp instance;

    public MainApp() {
        instance = this;
    }

    private static String analyticsTrackingId = "";

    private Tracker tracker;
    private BillingInventory billingClient;
    private FragmentManager fragmentManager;
    private ServerConfig currentConnection;

    // These defaults hold until initConstants overwrites dataSource and displayMode;
    // refreshInterval keeps Integer.MAX_VALUE because nothing here assigns it.
    public static int dataSource = 1, displayMode = Integer.MAX_VALUE, refreshInterval = Integer.MAX_VALUE;
    public static String helpUrl = "", supportUrl = "", colorScheme = "", urlTemplate = "";

    private static int lastSelectedIndex;

    private HashMap<String, Integer> intSettings = new HashMap<>();
    private HashMap<String, Boolean> boolSettings = new HashMap<>();

    private boolean navigationEnabled = false;
    private boolean billingEnabled;
    private String currentFilter;
    private boolean pinEnabled = false;
    private boolean twoPane = false;

    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public void onCreate() {
        super.onCreate();

        // Avoid unnecessary initializing
        if (!shouldContinueStartup()) return;

        initLogging();
        initCrashReporting();

        // ACRA reports silently to the formUri in the annotation, sending only the listed report
        // fields.
        ACRA.init(this);

        // Google Analytics tracking id
        analyticsTrackingId = "UA-XXXXXXXX-X";

        initConstants();

        // The tracking id must be assigned before this call, since the tracker is bound to the id
        // passed here.
        tracker = GoogleAnalytics.getInstance(this).newTracker(analyticsTrackingId);

        // Configure the app lock
        LockManager lockManager = LockManager.getInstance();

        lockManager.enableAppLock(this, CustomPinActivity.class);
        lockManager.getAppLock().setLogoId(R.drawable.lock_icon);
        lockManager.getAppLock().setShouldShowForgot(true);
        lockManager.getAppLock().setTimeout(500L);

        DebugLog.log("isAppLockEnabled: " + lockManager.isAppLockEnabled());

        SettingsHelper.getInstance().applyLanguage();

        // Notification channels exist only from Android O on, so older versions skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannels.createNotificationChannels(this);
        }
    }

    private boolean shouldContinueStartup() {
        // Returning false skips the whole rest of onCreate, which the LeakCanary analyzer process
        // needs because it runs its analysis in a separate process.
        if (LeakCanary.isInAnalyzerProcess(this)) return false;

        // Looks like it's safe to perform the regular app startup.
        LeakCanary.install(this);
        return true;
    }

    private void initLogging() {
        if (FeatureFlags.primaryFlag) {
            timber.log.Timber.plant(new timber.log.Timber.DebugTree());
        }
    }

    private void initCrashReporting() {
        // Crashlytics is set up in every case, but its core is disabled when
        // FeatureFlags.secondaryFlag is false, so reports go out only while that flag is on.
        Fabric.with(this, new Crashlytics.Builder()
                .core(new CrashlyticsCore.Builder().disabled(!FeatureFlags.secondaryFlag).build())
                .build());
    }

    public static MainApp getInstance() {
        return instance;
    }

    public Context getContext() {
        return getBaseContext();
    }

    public void setTwoPane(boolean twoPane) {
        this.twoPane = twoPane;
    }

    public boolean isTwoPane() {
        return twoPane;
    }

    // Synchronized so that a read from another thread sees the tracker assigned in onCreate.
    public synchronized Tracker getTracker() {
        return tracker;
    }

    public FragmentManager getFragmentManager() {
        return fragmentManager;
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public boolean isBillingEnabled() {
        return billingEnabled;
    }

    public void setBillingEnabled(boolean billingEnabled) {
        this.billingEnabled = billingEnabled;
    }

    public BillingInventory getBillingClient() {
        return billingClient;
    }

    public void setBillingClient(BillingInventory billingClient) {
        this.billingClient = billingClient;
    }

    public String getCurrentFilter() {
        return currentFilter;
    }

    public void setCurrentFilter(String currentFilter) {
        this.currentFilter = currentFilter;
    }

    public void setNavigationEnabled(boolean enabled) {
        navigationEnabled = enabled;
    }

    public boolean isPinEnabled() {
        return pinEnabled;
    }

    public void setPinEnabled(boolean pinEnabled) {
        this.pinEnabled = pinEnabled;
    }

    public ServerConfig getCurrentConnection() {
        // Loads lazily on the first read or after the cache was cleared; the result can still be
        // null when no connection was saved or no store exists.
        if (currentConnection == null) {
            currentConnection = loadSavedConnection();

            notifyConnectionChanged();
        }

        return currentConnection;
    }

    public void setCurrentConnection(ServerConfig currentConnection) {
        // A null argument is ignored, so this cannot clear the connection; clearCurrentConnection
        // or setCurrentConnectionId with 0 does that.
        if (currentConnection == null) {
            return;
        }

        this.currentConnection = currentConnection;

        notifyConnectionChanged();
    }

    public void setCurrentConnectionId(int connectionId) {
        // Zero or a negative id only drops the cache and leaves the saved preference, so for
        // example setCurrentConnectionId(0) followed by getCurrentConnection() returns the store
        // saved before.
        if (connectionId <= 0) {
            currentConnection = null;

            return;
        } else {
            currentConnection = new StoreDao(getApplicationContext()).getStore(connectionId);

            timber.log.Timber.d("setCurrentConnection: " + String.valueOf(currentConnection));


            // An id with no stored row leaves the cache null and the preference unchanged.
            if (currentConnection == null) {
                return;
            }
        }

        new PreferenceController(getApplicationContext()).putInt("current_connection", currentConnection.id);

        notifyConnectionChanged();
    }

    public void setConnection(ServerConfig currentConnection) {
        if (currentConnection == null) {
            return;
        }

        this.currentConnection = currentConnection;

        notifyConnectionChanged();
    }

    public void clearCurrentConnection() {
        // Only the in-memory cache is dropped; the saved id stays, so the next read reloads it.
        currentConnection = null;
    }

    private ServerConfig loadSavedConnection() {
        StoreDao storeDao = new StoreDao(getApplicationContext());
        PreferenceController preferences = new PreferenceController(getApplicationContext());

        // With no saved key, null is returned without trying the default store.
        if (!preferences.contains("current_connection")) {
            return null;
        }

        int CurrentConnectionId = preferences.getInt("current_connection");

        // A negative int from getInt makes the code read the same key as a string; a non-empty
        // string is converted with VersionUtils.toInt and rewritten as an int, so later reads take
        // the int path.
        if (CurrentConnectionId < 0) {
            String c = preferences.getString("current_connection");

            if (!c.isEmpty()) {
                CurrentConnectionId = VersionUtils.toInt(c);

                preferences.remove("current_connection");
                preferences.putInt("current_connection", CurrentConnectionId);
            }
        }

        ServerConfig currentConnection = null;

        if (CurrentConnectionId > 0) {
            currentConnection = storeDao.getStore(CurrentConnectionId);
        }

        // Fallback for a missing or unusable id: a saved id 5 whose store was deleted makes
        // getStore return null, so the default store is used and its id replaces 5 in preferences.
        if (CurrentConnectionId <= 0 || currentConnection == null) {
            currentConnection = storeDao.getDefaultStore();

            if (currentConnection != null) {
                preferences.putInt("current_connection", currentConnection.id);
            }
        }

        return currentConnection;
    }

    private void initConstants() {
        // %s is a format placeholder for the part after the final dot.
        MainApp.urlTemplate = "index.php?option=com_mobileassistantconnector&task=mobileassistantconnector.%s";
        MainApp.dataSource = 2;
        MainApp.displayMode = 1;

        MainApp.helpUrl = "https://help.example/mobile-store-assistant-help/5-virtuemart-mobile-assistant-installation-instructions";
        MainApp.supportUrl = "https://help.example/mobile-store-assistant-help/5-virtuemart-mobile-assistant-installation-instructions";
        // Kept as a JSON object string of single-letter keys to colour values, so it has to be
        // parsed before use.
        MainApp.colorScheme = "{\"P\":\"#ff09ab75\",\"U\":\"#32CD32\",\"C\":\"#8f0621\",\"X\":\"#ffa31893\",\"R\":\"#ffba6212\",\"S\":\"#DC143C\",\"F\":\"#ff008101\",\"D\":\"#ff0ab4dd\"}";
    }

    private void notifyConnectionChanged() {
        ServerConfig currentConnection = this.currentConnection;
    }

    public static int getDefaultValue(String key) {
        return 7;
    }

    @Override
    public Context createConfigurationContext(Configuration overrideConfiguration) {
        return super.createConfigurationContext(overrideConfiguration);
    }
}
