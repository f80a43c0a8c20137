/*
 * Runs the screen for adding or editing one store connection: it fills a form from the stored
 * record or from defaults, copies the form into the shared ServerConfig `connection`, and writes
 * that config through StoreDao when saving. Most buttons start a ConnectionActionTask, which runs
 * a version check in the background and then, according to its action code, opens a dialog, starts
 * a TestConnectionTask, StoreTitleTask or StoreGroupsTask, or saves. Each request replaces
 * `connection` with the config it returns and moves the SSL spinner to that config's tlsVersion.
 * The intent action ("add_connection" or "edit_connection") decides whether saving inserts or
 * updates, which defaults the form gets, and whether store groups and currencies go to the
 * database or only to the spinners.
 */
package com.tordabex.connection;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.AppUpdateHelper;
import com.tordabex.MainApp;
import com.tordabex.SslProtocols;
import com.tordabex.activity.RequestPermissionAppCompatActivity;
import com.tordabex.activity.barcode.SimpleBarcodeScannerActivity;
import com.tordabex.database.CurrencyDao;
import com.tordabex.database.StoreDao;
import com.tordabex.database.StoreGroupDao;
import com.tordabex.database.StoreGroupShopDao;
import com.tordabex.gcm.GcmRegistrar;
import com.tordabex.preferences.PreferenceController;
import com.tordabex.util.ConnectionErrorHandler;
import com.tordabex.util.SettingsHelper;
import com.tordabex.util.VersionUtils;
import com.tordabex.products.SpinnerItem;
import com.tordabex.products.SpinnerItemAdapter;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;
import com.google.android.gms.analytics.HitBuilders;
import com.tordabex.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both dialog listeners so that OrderStatusDialog and StatusColorDialog can return the
 * chosen push statuses and status colors. The values are written into `connection` and persisted
 * on the next save.
 */
public class ConnectionConfigActivity extends RequestPermissionAppCompatActivity implements
        OrderStatusDialog.OnStatusesChosenListener,
        StatusColorDialog.OnColorsChosenListener {

    // Actions handled by ConnectionActionTask after the version check
    private static final int ACTION_REFRESH_GROUPS = 1;
    private static final int ACTION_STATUS_COLORS = 2;
    private static final int ACTION_TEST = 3;
    private static final int ACTION_TEST_STORE_TITLE = 4;
    /**
     * ACTION_SAVE saves as soon as the version check finishes, while ACTION_TEST_SAVE first runs
     * StoreTitleTask, which saves when it completes. The save button picks between them from the
     * get-title check box.
     */
    private static final int ACTION_SAVE = 5;
    private static final int ACTION_CHECK_ORDER_STATUSES = 6;
    private static final int ACTION_FETCH_STORE_GROUPS = 7;
    private static final int ACTION_TEST_SAVE = 8;

    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to tell a
     * push-sound settings result from a QR scan result.
     */
    private static final int PUSH_SOUNDS_REQUEST = 123;
    private static final int MOBILE_ASSISTANT_SCANN_QR = 321;

    /**
     * Probe modes for detectConnection. STORE requests the formatted MainApp.urlTemplate with
     * "get_version", and BRIDGE requests "mobile-bridge.php?mob=1" under the same base URL.
     */
    private static final int CONNECTION_DETECT_STORE = 0;
    private static final int CONNECTION_DETECT_BRIDGE = 1;

    /**
     * Fragment tags that let each show method find a dialog that is already attached, so it is
     * shown again instead of a second copy being added.
     */
    private static final String ORDER_STATUSES_DIALOG_TAG = "PushOrdersStatusesDialog";
    private static final String STATUS_COLORS_DIALOG_TAG = "StatusColorsDialog";
    private static final String TEST_CONNECTION_DIALOG_TAG = "TestConnectionResultDialog";

    /**
     * Keys for the ContentValues built below. KEY_TITLE, KEY_SUCCESS, KEY_DESCRIPTION,
     * KEY_AUTO_LINK and KEY_TYPE describe rows for TestConnectionDialog. The rest name the columns
     * passed to the group, shop and currency DAOs.
     */
    private static final String KEY_TITLE = "title";
    private static final String KEY_SUCCESS = "success";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_AUTO_LINK = "auto_link";
    private static final String KEY_TYPE = "type";
    private static final String KEY_CONN_ID = "conn_id";
    private static final String KEY_GROUP_ID = "group_id";
    private static final String KEY_NAME = "name";
    private static final String KEY_WEBSITE = "website";
    private static final String KEY_ID_SHOP = "id_shop";
    private static final String KEY_CODE = "code";

    /**
     * One dialog is shared by detectConnection and every task. Each new request may replace it,
     * and whichever request finishes dismisses whatever dialog the field holds at that moment.
     */
    ProgressDialog progressDialog;
    Context context;
    Activity activity;

    EditText storeTitleField;
    EditText storeUrlField;
    EditText usernameField;
    EditText passwordField;
    CheckBox getTitleCheckBox;
    CheckBox askPasswordCheckBox;
    CheckBox showStoreNameCheckBox;
    CheckBox pushNewOrderCheckBox;
    CheckBox pushNewCustomerCheckBox;
    CheckBox pushOrderStatusesCheckBox;
    CheckBox showProductThumbsCheckBox;
    /**
     * Hidden in onCreate. detectConnection only shortens the URL template while this box is
     * visible and checked.
     */
    CheckBox urlWithStoreCodeCheckBox;
    CheckBox showItemIdCheckBox;
    CheckBox ringingUntilReviewedCheckBox;

    /**
     * Position 0 or 1 is stored as connection.connectionType and picks the path suffix that
     * buildBridgeUrl appends.
     */
    Spinner connTypeSpinner;
    Spinner storeGroupsSpinner;
    Spinner currenciesSpinner;
    Spinner sslProtocolSpinner;

    ImageButton pushSoundsButton;
    ImageButton orderStatusButton;

    /**
     * Holds the password taken from a scanned QR code. getPassword returns a field value equal to
     * it unchanged instead of encrypting it.
     */
    String lastPassword = null;
    /**
     * Intent action, defaulted to "add_connection" when missing. Insert versus update, default
     * values, session-key handling and database versus spinner-only group storage all branch on
     * it.
     */
    String action;

    /**
     * One reference per task type lets a new click cancel the previous task of the same kind, and
     * lets onDestroy cancel all four.
     */
    ConnectionActionTask actionTask;
    StoreGroupsTask storeGroupsTask;
    TestConnectionTask testTask;
    StoreTitleTask storeTitleTask;

    /**
     * The config being edited. collectFormData writes the form into it, and each task's
     * doInBackground replaces it with the config its request returns, which may carry a changed
     * tlsVersion.
     */
    ServerConfig connection;
    /**
     * Per-connection settings are stored under keys that end in connection.id, such as
     * "ssl_protocol" + id and "show_item_id_on_push_title" + id.
     */
    PreferenceController prefs;
    /**
     * Used only by saveConnection for insert and update. Reads elsewhere in this class create
     * their own StoreDao.
     */
    StoreDao connectionRepository;

    /**
     * Checks the URL, then resets the connection type to position 0 and probes the store endpoint,
     * falling back to the bridge endpoint.
     */
    private View.OnClickListener onDetectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isStoreUrlValid()) {
                resetAndDetect();
            }
        }
    };

    /**
     * Cancels any running action task and starts ACTION_TEST. Once the version check succeeds,
     * that path starts TestConnectionTask.
     */
    private View.OnClickListener onTestClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isStoreUrlValid()) {
                if (actionTask != null) {
                    actionTask.cancel(true);
                }
                actionTask = new ConnectionActionTask(ACTION_TEST);
                actionTask.execute();
            }
        }
    };

    /**
     * With the get-title box checked, the title is fetched from the store and written into the
     * form before saving. Otherwise the connection is saved right after the version check.
     */
    private View.OnClickListener onSaveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isStoreUrlValid()) {
                if (actionTask != null) {
                    actionTask.cancel(true);
                }
                if (getTitleCheckBox.isChecked()) {
                    actionTask = new ConnectionActionTask(ACTION_TEST_SAVE);
                } else {
                    actionTask = new ConnectionActionTask(ACTION_SAVE);
                }
                actionTask.execute();
            }
        }
    };

    private View.OnClickListener onPushSoundsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // From Android O on, sounds are set in the system's per-app notification settings.
            // Older versions open PushSoundSettings for a result, and its "enable_push" extra is
            // passed to updatePushEnabled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                startActivity(intent);
            } else {
                Intent intent = new Intent();
                intent.setClass(context, PushSoundSettings.class);
                startActivityForResult(intent, PUSH_SOUNDS_REQUEST);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        activity = this;
        Logger.info("Start connection config activity");
        final SettingsHelper settingsHelper = SettingsHelper.getInstance();
        settingsHelper.applyLanguage();

        setContentView(R.layout.connection_config);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // A launch without an action is treated as adding a connection.
        action = getIntent().getAction();
        if (null == action) {
            action = "add_connection";
        }

        // Analytics failures are caught and logged so they cannot stop the screen from opening. A
        // new connection starts from a fresh ServerConfig.
        if (action.equals("add_connection")) {
            try {
                MainApp.getInstance().getTracker().setScreenName("Add New Connection Screen");
                MainApp.getInstance().getTracker().send(new HitBuilders.ScreenViewBuilder().build());
            } catch (Exception ex) {
                Logger.error(ex);
            }
            connection = new ServerConfig();
        }
        // Editing works on the app's current connection object directly, and the toolbar subtitle
        // shows its id.
        if (action.equals("edit_connection")) {
            try {
                MainApp.getInstance().getTracker().setScreenName("Edit Connection Screen");
                MainApp.getInstance().getTracker().send(new HitBuilders.ScreenViewBuilder().build());
            } catch (Exception ex) {
                Logger.error(ex);
            }
            connection = MainApp.getInstance().getCurrentConnection();
            toolbar.setSubtitle(getResources().getString(R.string.connection_id) + ": " + connection.id);
        }

        setTitle(getResources().getString(R.string.wg_conn_config));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        storeTitleField = (EditText) findViewById(R.id.store_title);
        storeUrlField = (EditText) findViewById(R.id.store_url);
        usernameField = (EditText) findViewById(R.id.username);
        passwordField = (EditText) findViewById(R.id.password);
        getTitleCheckBox = (CheckBox) findViewById(R.id.get_title);
        askPasswordCheckBox = (CheckBox) findViewById(R.id.ask_password);
        showStoreNameCheckBox = (CheckBox) findViewById(R.id.show_store_name);
        showProductThumbsCheckBox = (CheckBox) findViewById(R.id.show_product_thumbs);
        showItemIdCheckBox = (CheckBox) findViewById(R.id.show_item_id_on_push_title);
        urlWithStoreCodeCheckBox = (CheckBox) findViewById(R.id.url_with_store_code);
        pushNewOrderCheckBox = (CheckBox) findViewById(R.id.pushNotif_newOrder);
        pushOrderStatusesCheckBox = (CheckBox) findViewById(R.id.chbxPushNotif_OrderStatuses);
        pushNewCustomerCheckBox = (CheckBox) findViewById(R.id.pushNotif_newCustomer);
        connTypeSpinner = (Spinner) findViewById(R.id.spinnerConnType);
        storeGroupsSpinner = (Spinner) findViewById(R.id.spinnerStoreGroups);
        currenciesSpinner = (Spinner) findViewById(R.id.spinnerStoreGroupsCurrencies);
        pushSoundsButton = (ImageButton) findViewById(R.id.btn_push_sounds);
        sslProtocolSpinner = (Spinner) findViewById(R.id.ssl_protocols);
        // Writes the chosen protocol name into connection.tlsVersion. The position indexes the
        // same array that getSslProtocols returns and that the adapter below displays, so the
        // shown item and the stored name always match.
        sslProtocolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    connection.tlsVersion = SslProtocols.tlsProtocolNames[position];
                } else {
                    connection.tlsVersion = SslProtocols.sslProtocolNames[position];
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        orderStatusButton = (ImageButton) findViewById(R.id.pushNotif_OrderStatusChanging);

        connectionRepository = new StoreDao(context);
        prefs = new PreferenceController(context);

        storeTitleField = (EditText) findViewById(R.id.store_title);
        // A new connection gets the default title "My " followed by the cart name. loadSettings
        // sets the same text again.
        if (action.equals("add_connection")) {
            String value = "My " + getResources().getString(R.string.cart_name);
            storeTitleField.setText(value);
        }

        // The store-code check box, the group spinner and the order-status row start hidden.
        urlWithStoreCodeCheckBox.setVisibility(View.GONE);
        storeGroupsSpinner.setVisibility(View.GONE);
        ((RelativeLayout) findViewById(R.id.layout_order_status)).setVisibility(View.GONE);

        // Converts 50 dp to pixels for the group spinner's fixed height, so it looks the same on
        // any screen density.
        int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                context.getResources().getDisplayMetrics());

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, pixels);
        storeGroupsSpinner.setLayoutParams(layoutParams);

        FrameLayout connTypeLayout = (FrameLayout) findViewById(R.id.connTypeLayout);
        FrameLayout storeGroupsLayout = (FrameLayout) findViewById(R.id.storeGroupsLayout);
        connTypeLayout.setVisibility(View.VISIBLE);
        storeGroupsLayout.setVisibility(View.VISIBLE);

        Button showAdvancedButton = (Button) findViewById(R.id.bShowAdvancedSettings);
        final LinearLayout advancedContainer = (LinearLayout) findViewById(R.id.advanced_container);
        // One-way: the advanced section stays open until the activity is recreated.
        showAdvancedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAdvancedButton.setVisibility(View.GONE);
                advancedContainer.setVisibility(View.VISIBLE);
            }
        });

        // Scanning starts with a camera permission request, handled by the parent permission
        // activity.
        ImageButton scanQrButton = (ImageButton) findViewById(R.id.action_scan_qr);
        scanQrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCameraPermission();
            }
        });

        Button helpButton = (Button) findViewById(R.id.help_btn);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(MainApp.helpUrl);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(browserIntent);
            }
        });

        // Loading a stored username in edit mode also fires this watcher, because loadSettings
        // runs after the watcher is added. The session key then becomes "", and collectFormData
        // reloads it from the database only when it is null, so the "" stays.
        usernameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (action.equals("edit_connection") && connection != null) {
                    connection.sessionKey = "";
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Works the same way as the username watcher: any password edit, including the text
        // loadStoreConfig puts in, sets the session key to "" in edit mode.
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (action.equals("edit_connection") && connection != null) {
                    connection.sessionKey = "";
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Runs on the thread pool instead of the default serial executor, so it does not wait
        // behind other tasks. On success it starts StoreGroupsTask(true).
        ImageButton refreshStoreGroupsButton = (ImageButton) findViewById(R.id.btn_refresh_store_groups);
        refreshStoreGroupsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isStoreUrlValid()) {
                    if (actionTask != null) {
                        actionTask.cancel(true);
                    }
                    actionTask = new ConnectionActionTask(ACTION_REFRESH_GROUPS);
                    actionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

        // A version check must pass before the colors dialog opens. showStatusColorsDialog
        // collects the form first.
        LinearLayout statusColorsLayout = (LinearLayout) findViewById(R.id.btn_statuses_colors_settings);
        statusColorsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isStoreUrlValid()) {
                    if (actionTask != null) {
                        actionTask.cancel(true);
                    }
                    actionTask = new ConnectionActionTask(ACTION_STATUS_COLORS);
                    actionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
        Button detectConnTypeButton = (Button) findViewById(R.id.btn_detect_conn_type);

        detectConnTypeButton.setOnClickListener(onDetectClickListener);

        Button connectTestButton = (Button) findViewById(R.id.connect_test);
        connectTestButton.setOnClickListener(onTestClickListener);

        Button connectSaveButton = (Button) findViewById(R.id.connect_save);
        connectSaveButton.setOnClickListener(onSaveClickListener);

        pushSoundsButton.setOnClickListener(onPushSoundsClickListener);

        // A version check must pass before the push-status dialog opens.
        orderStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isStoreUrlValid()) {
                    if (actionTask != null) {
                        actionTask.cancel(true);
                    }
                    actionTask = new ConnectionActionTask(ACTION_CHECK_ORDER_STATUSES);
                    actionTask.execute();
                }
            }
        });

        // Checking the box with no statuses chosen stores "-1", so pushStatuses is no longer
        // empty. loadStoreConfig checks the box again when the saved push_statuses is non-empty.
        pushOrderStatusesCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    if (connection.pushStatuses.equals("")) {
                        connection.pushStatuses = "-1";
                    }
                }
            }
        });

        // The adapter shows the same array that the selection listener, findSslProtocolIndex and
        // saveConnection index into.
        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getSslProtocols());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sslProtocolSpinner.setAdapter(adapter);

        ringingUntilReviewedCheckBox = (CheckBox) findViewById(R.id.ringing_until_it_is_reviewed);

        // The listener does nothing. The box's state is read only in collectFormData.
        ringingUntilReviewedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            }
        });

        // Runs last, so every view, adapter and watcher above is already in place when stored
        // values are applied.
        loadSettings();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Going up finishes without saving and without setting a result.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Android O and later use the TLS list, older versions the SSL list. Every position-to-name
     * and name-to-position lookup in this class goes through here, which keeps them consistent.
     */
    private String[] getSslProtocols() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return SslProtocols.tlsProtocolNames;
        } else {
            return SslProtocols.sslProtocolNames;
        }
    }

    /**
     * Starts the barcode scanner in QR mode. onActivityResult reads the result under
     * MOBILE_ASSISTANT_SCANN_QR.
     */
    public void scanQrCode() {
        Logger.info("Scan QR config");
        Intent intent = new Intent();
        intent.setClass(this, SimpleBarcodeScannerActivity.class);
        intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        startActivityForResult(intent, MOBILE_ASSISTANT_SCANN_QR);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Logger.info("Connection config activity -> On Activity Result ");

        // The "enable_push" extra defaults to true when absent. updatePushEnabled can still
        // override it from preferences.
        if (requestCode == PUSH_SOUNDS_REQUEST) {
            if (resultCode == RESULT_OK) {
                updatePushEnabled(intent.getBooleanExtra("enable_push", true));
            }
        } else if (requestCode == MOBILE_ASSISTANT_SCANN_QR) {
            if (resultCode == RESULT_OK) {
                // The scanned text is decoded as Base64 and then read as UTF-8. Bad Base64 raises
                // IllegalArgumentException, which is logged and leaves result null, so the error
                // toast below is shown.
                String scanResult = intent.getStringExtra("barcode");

                byte[] byteData = null;
                String result = null;
                try {
                    byteData = Base64.decode(scanResult, Base64.DEFAULT);
                    result = new String(byteData, "UTF-8");
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    Logger.error(e);
                }

                if (result != null) {
                    Logger.info("Scan result not null");

                    JSONObject jObject = null;
                    try {
                        // Only a non-empty JSON payload is applied. Its url, login or username,
                        // and password keys fill the form, and any missing key leaves that field
                        // as it is.
                        if (result.length() > 0 && ServerConnection.isJson(result)) {
                            jObject = new JSONObject(result);

                            if (jObject.has("url")) {
                                String url = jObject.getString("url");
                                // Removes a single trailing slash before normalizing. A URL ending
                                // in "//" keeps one slash.
                                int i = url.length();
                                if (i > 0 && url.charAt(i - 1) == '/') {
                                    url = url.substring(0, url.length() - 1);
                                }
                                storeUrlField.setText(VersionUtils.normalizeUrl(url));
                            }
                            // "login" wins over "username" when both keys are present.
                            if (jObject.has("login")) {
                                usernameField.setText(jObject.getString("login"));
                            } else if (jObject.has("username")) {
                                usernameField.setText(jObject.getString("username"));
                            }
                            if (jObject.has("password")) {
                                // Recording the password here makes getPassword pass it through
                                // unchanged rather than encrypting it.
                                String password = jObject.getString("password");
                                lastPassword = password;
                                passwordField.setText(password);
                            }
                            showToast(getResources().getString(R.string.str_configuration_applied));
                        } else {
                            // A payload that is not JSON gets a toast. A JSONException while
                            // reading keys is only logged, and fields set before it keep their new
                            // values.
                            showToast("Error: scan unsuccessful");
                            Logger.error("Error: scan unsuccessful");
                        }
                    } catch (JSONException e) {
                        Logger.error(e);
                    }
                } else {
                    showToast(getResources().getString(R.string.qr_code_read_settings_error));
                    Logger.error("Cannot read connection settings. Please, try again.");
                }
            } else if (resultCode == RESULT_CANCELED) {
                Logger.info("App -> Scan unsuccessful");
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private boolean isStoreUrlValid() {
        String url = VersionUtils.normalizeUrl(storeUrlField.getText().toString());
        if (url.equals("") || url.equals("http://") || url.equals("https://")) {
            ConnectionErrorHandler eh = new ConnectionErrorHandler(context, activity);
            eh.handleErrorCode(1555551);
            return false;
        }
        return true;
    }

    /**
     * The global "push not supported" flag disables the push controls before anything else loads.
     * A new connection gets the default title and "Auto" protocol, and findSslProtocolIndex falls
     * back to position 0 when "Auto" is not in the list. Afterwards the form is copied into
     * `connection`.
     */
    private void loadSettings() {
        String push_not_support = prefs.getStringOrNull("push_notification_not_supported");
        if (push_not_support != null && push_not_support.equals("true")) {
            updatePushEnabled(false);
            pushSoundsButton.setEnabled(false);
        }

        if (action.equals("add_connection")) {
            String storeTitle = "My " + getResources().getString(R.string.cart_name);
            storeTitleField.setText(storeTitle);
            String lastApiVersion = "Auto";
            int index = findSslProtocolIndex(lastApiVersion);
            sslProtocolSpinner.setSelection(index, true);
        } else {
            loadStoreConfig();
        }
        collectFormData();
    }

    /**
     * Starts from the caller's flag and turns it off when the "push_enable" preference is false.
     * The "not supported" flag also clears all three push boxes. Example: with enabled=true and
     * push_enable=false, the boxes and the status button are disabled but stay checked.
     */
    private void updatePushEnabled(boolean enabled) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean pushEnabled = sharedPrefs.getBoolean("push_enable", true);
        if (!pushEnabled) {
            enabled = pushEnabled;
        }
        PreferenceController prefs = new PreferenceController(context);
        String push_not_support = prefs.getStringOrNull("push_notification_not_supported");
        if (push_not_support != null && push_not_support.equals("true")) {
            pushNewOrderCheckBox.setChecked(false);
            pushOrderStatusesCheckBox.setChecked(false);
            pushNewCustomerCheckBox.setChecked(false);
            enabled = false;
        }

        Logger.info("enablePush: " + enabled);
        pushNewOrderCheckBox.setEnabled(enabled);
        pushOrderStatusesCheckBox.setEnabled(enabled);
        pushNewCustomerCheckBox.setEnabled(enabled);
        orderStatusButton.setEnabled(enabled);
    }

    /**
     * Copies the saved store row for connection.id into the form and config. A missing or empty
     * row loads nothing, and then neither groups nor currencies are loaded either.
     */
    private void loadStoreConfig() {
        Logger.info("Get store config");
        StoreDao connRepo = new StoreDao(context);
        HashMap<String, String> store = connRepo.getStoreMap(connection.id);
        String storeUrl;
        if (store != null && store.size() > 0) {
            storeUrl = store.get("store_url");
            // The stored title is decoded and each "\'" is turned back into "'".
            storeTitleField.setText(VersionUtils.decodeTitle(store.get("store_title").replace("\\'", "'")));
            storeUrlField.setText(storeUrl);
            usernameField.setText(store.get("username"));
            passwordField.setText(store.get("userpass"));

            // ask_pass checks its box only when it is "1". get_title is only ever unchecked here,
            // when it is "0"; any other value keeps the layout default.
            if (store.get("ask_pass") != null && store.get("ask_pass").equals("1")) {
                askPasswordCheckBox.setChecked(true);
            } else {
                askPasswordCheckBox.setChecked(false);
            }
            if (store.get("get_title") != null && store.get("get_title").equals("0")) {
                getTitleCheckBox.setChecked(false);
            }
            // These three strings are copied into `connection` only when the row has them, so
            // values already in memory survive otherwise.
            if (store.get("status_colors") != null) {
                connection.statusColors = store.get("status_colors");
            }
            if (store.get("push_statuses") != null) {
                connection.pushStatuses = store.get("push_statuses");
            }
            if (store.get("order_statuses") != null) {
                connection.orderStatuses = store.get("order_statuses");
            }
            if (store.get("show_store_name") != null && store.get("show_store_name").equals("1")) {
                showStoreNameCheckBox.setChecked(true);
            } else {
                showStoreNameCheckBox.setChecked(false);
            }
            if (store.get("show_product_thumb") != null && store.get("show_product_thumb").equals("1")) {
                showProductThumbsCheckBox.setChecked(true);
            } else {
                showProductThumbsCheckBox.setChecked(false);
            }
            if (store.get("url_with_store_code") != null && store.get("url_with_store_code").equals("1")) {
                urlWithStoreCodeCheckBox.setChecked(true);
            } else {
                urlWithStoreCodeCheckBox.setChecked(false);
            }
            // "1" selects connection type position 1. Any other value, or none, selects position
            // 0.
            if (store.get("connection_type") != null && store.get("connection_type").equals("1")) {
                connTypeSpinner.setSelection(1);
            } else {
                connTypeSpinner.setSelection(0);
            }
            // Writes the defaults true and "Auto" the first time, so the reads below always find a
            // value under the per-connection key.
            if (!prefs.contains("show_item_id_on_push_title" + connection.id)) {
                prefs.putBoolean("show_item_id_on_push_title" + connection.id, true);
            }
            boolean showItemIdOnSpushTitle = prefs.getBoolean("show_item_id_on_push_title" + connection.id);
            showItemIdCheckBox.setChecked(showItemIdOnSpushTitle);

            if (!prefs.contains("ssl_protocol" + connection.id)) {
                prefs.putString("ssl_protocol" + connection.id, "Auto");
            }
            String str = prefs.getString("ssl_protocol" + connection.id);
            Logger.info("Request protocol: " + str);
            int index = findSslProtocolIndex(str);
            sslProtocolSpinner.setSelection(index, true);

            String push_not_support = prefs.getStringOrNull("push_notification_not_supported");

            if (push_not_support != null && push_not_support.equals("true")) {
                updatePushEnabled(false);
                pushSoundsButton.setEnabled(false);
            } else {
                // Push check boxes are restored only while editing. They stay untouched when the
                // "not supported" flag is set.
                if (action.equals("edit_connection")) {
                    if (store.get("push_new_order") != null && store.get("push_new_order").equals("1")) {
                        pushNewOrderCheckBox.setChecked(true);
                    } else {
                        pushNewOrderCheckBox.setChecked(false);
                    }
                    if (store.get("push_statuses") != null && !store.get("push_statuses").isEmpty()) {
                        pushOrderStatusesCheckBox.setChecked(true);
                    } else {
                        pushOrderStatusesCheckBox.setChecked(false);
                    }
                    if (store.get("push_new_customer") != null && store.get("push_new_customer").equals("1")) {
                        pushNewCustomerCheckBox.setChecked(true);
                    } else {
                        pushNewCustomerCheckBox.setChecked(false);
                    }
                    if (store.get("play_notification_signal_until_it_is_reviewed") != null && store.get("play_notification_signal_until_it_is_reviewed").equals("1")) {
                        ringingUntilReviewedCheckBox.setChecked(true);
                    } else {
                        ringingUntilReviewedCheckBox.setChecked(false);
                    }
                }
            }

            // Counts the device as online only when an active network exists and is available and
            // connected or connecting.
            final ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean connected = conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isAvailable() && conMgr.getActiveNetworkInfo().isConnectedOrConnecting();
            Logger.info("isConnectedOrConnecting: " + connected);
            // If groups were not checked today under this connection's key and the device is
            // online, a version check runs and is followed by StoreGroupsTask(false), which saves
            // to the database and reloads. Otherwise the cached groups and currencies are loaded
            // and the form is collected again.
            if (!SettingsHelper.getInstance().isDateToday("last_store_groups_check_" + connection.id) && connected) {
                new ConnectionActionTask(ACTION_FETCH_STORE_GROUPS).execute();
            } else {
                loadStoreGroups();
                loadCurrencies();
                collectFormData();
            }
        }
    }

    /**
     * Collects the form first, so the saved row reflects what is on screen. Then it inserts or
     * updates, writes per-connection preferences, makes this the current connection, checks push
     * registration, and finishes with RESULT_OK.
     */
    private void saveConnection() {
        Logger.info("Save connection");
        collectFormData();

        if (action.equals("add_connection")) {
            // The id returned by the insert is stored before the preferences below, so their keys
            // use the new connection's id.
            int connID = connectionRepository.insertStore(connection);
            connection.id = connID;
        } else if (action.equals("edit_connection")) {
            connectionRepository.updateStore(connection);
        }

        prefs.putBoolean("show_item_id_on_push_title" + connection.id, showItemIdCheckBox.isChecked());

        // The protocol name is taken from the spinner position, not from connection.tlsVersion, so
        // what is on screen is saved.
        int index = sslProtocolSpinner.getSelectedItemPosition();
        String str = getSslProtocols()[index];
        prefs.putString("ssl_protocol" + connection.id, str);

        MainApp.getInstance().setCurrentConnectionId(connection.id);

        // Registration is checked for the connection just saved, using its new id when it was
        // inserted.
        GcmRegistrar gcmRegistrar = new GcmRegistrar(context);
        gcmRegistrar.checkRegistration(connection, true);

        if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        setResult(Activity.RESULT_OK, null);
        finish();
    }

    /**
     * Builds the store's base URL with a scheme and a trailing slash. An empty normalized URL is
     * returned at once, before charAt would fail on it.
     */
    String buildBaseUrl() {
        String result = VersionUtils.normalizeUrl(storeUrlField.getText().toString());
        if (result.isEmpty()) {
            return result;
        }

        if (connection.tlsVersion.equals("no SSL")) {
            if (!result.contains("http://")) {
                result = "http://" + result;
            }
        } else {
            if (!result.contains("https://")) {
                result = "https://" + result;
            }
        }

        int length = result.length();
        char additionalSlash = result.charAt(length - 1);

        if (additionalSlash != '/') {
            result += '/';
        }

        return result;
    }

    /**
     * Type 1 appends MainApp.urlTemplate and type 0 appends "mobile-bridge.php?mob=1", each only
     * when the URL does not already contain it.
     */
    String buildBridgeUrl() {
        String result = buildBaseUrl();
        int connTypeIndex = connTypeSpinner.getSelectedItemPosition();

        if (connTypeIndex == 1 && !result.contains(MainApp.urlTemplate)) {
            result += MainApp.urlTemplate;
        }
        if (connTypeIndex == 0 && !result.contains("mobile-bridge.php?mob=1")) {
            result += "mobile-bridge.php?mob=1";
        }
        return result;
    }

    /**
     * A value equal to the QR password is returned as is. When adding, any other value is
     * encrypted, even an empty one. When editing, it is encrypted only if it differs from the
     * stored userpass and is not empty, so an untouched stored value and an empty field are both
     * kept.
     */
    private String getPassword() {
        String password = passwordField.getText().toString();
        if (lastPassword == null || !lastPassword.equals(password)) {
            if (action.equals("edit_connection")) {
                StoreDao connRepo = new StoreDao(context);
                HashMap<String, String> store = connRepo.getStoreMap(connection.id);
                if (!password.equals(store.get("userpass")) && !password.equals("")) {
                    password = VersionUtils.encryptPassword(password);
                }
            } else {
                password = VersionUtils.encryptPassword(password);
            }
        }
        return password;
    }

    /**
     * Scans from the end to the start and overwrites pos on each match, so the lowest matching
     * index wins. A name found at positions 2 and 5 gives 2, and a name not in the list gives 0.
     */
    private int findSslProtocolIndex(String str) {
        String[] protocolNames = getSslProtocols();
        int pos = 0;
        for (int i = protocolNames.length - 1; i >= 0; i--) {
            if (protocolNames[i].equals(str)) {
                pos = i;
            }
        }
        return pos;
    }

    /**
     * Starts from position 0 so that a failed store probe, which moves on to the bridge probe,
     * begins from a known state.
     */
    private void resetAndDetect() {
        connTypeSpinner.setSelection(0);
        detectConnection(CONNECTION_DETECT_STORE, false);
    }

    /**
     * Probes the store or bridge endpoint with Ion and a 60-second timeout, then sets the
     * connection-type spinner from the HTTP status. A failed store probe tries the bridge next.
     */
    private void detectConnection(final int detectCase, final boolean testExistingConnection) {
        String baseUrl = buildBaseUrl();
        String url = "";
        if (detectCase == CONNECTION_DETECT_BRIDGE) {
            url = baseUrl + "mobile-bridge.php?mob=1";
        } else if (detectCase == CONNECTION_DETECT_STORE) {
            if (urlWithStoreCodeCheckBox.getVisibility() == View.VISIBLE) {
                if (urlWithStoreCodeCheckBox.isChecked()) {
                    // This changes the static MainApp.urlTemplate, so every later URL built from
                    // it in the process also lacks "index.php/".
                    MainApp.urlTemplate = MainApp.urlTemplate.replace("index.php/", "");
                }
            }
            // The template is a format string, and "get_version" fills its placeholder.
            url = baseUrl + String.format(MainApp.urlTemplate, "get_version");
        }

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getResources().getString(R.string.wg_loading));
        progressDialog.setCancelable(true);
        progressDialog.show();

        Logger.info("Detected connection with ION");
        ((Builders.Any.B) ((Builders.Any.B) Ion.with(context)
                .load(url))
                .setTimeout(60000)
                .setLogging("DEBUG_MA", 2))
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // The dialog is dismissed before the outcome is handled, so a bridge retry
                        // can show a new one.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        // A null response, such as after a timeout or connection failure, goes to
                        // the error handler without changing the spinner.
                        if (null == result) {
                            ConnectionErrorHandler eh = new ConnectionErrorHandler(context, activity);
                            eh.handleErrorCode(1555552);
                        } else {
                            int activeCode = result.getHeaders().code();
                            ConnectionErrorHandler eh = new ConnectionErrorHandler(context, activity);
                            // Only status 200 counts as success. A store hit selects type 0 and a
                            // bridge hit selects type 1, each with its own handler code.
                            if (activeCode == 200) {
                                Logger.info("Detected connection with ION success");
                                if (detectCase == CONNECTION_DETECT_STORE) {
                                    connTypeSpinner.setSelection(0);
                                    eh.handleErrorCode(1555569);
                                } else if (detectCase == CONNECTION_DETECT_BRIDGE) {
                                    connTypeSpinner.setSelection(1);
                                    eh.handleErrorCode(1555570);
                                } else {
                                    connTypeSpinner.setSelection(1);
                                    eh.handleErrorCode(1555568);
                                }
                            } else {
                                // Example: a store probe that gets 404 sets type 1 and probes the
                                // bridge. If the bridge returns 200, type 1 is kept with the
                                // bridge success code. Any other status keeps type 1 and reports
                                // the failure code.
                                if (detectCase == CONNECTION_DETECT_STORE) {
                                    connTypeSpinner.setSelection(1);
                                    detectConnection(CONNECTION_DETECT_BRIDGE, true);
                                } else {
                                    connTypeSpinner.setSelection(1);
                                    eh.handleErrorCode(1555568);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Copies every form control into `connection`, creating it if needed. Almost every request,
     * dialog and save calls this first, and both spinner fill methods call it after changing the
     * selection.
     */
    private void collectFormData() {
        if (null == connection) {
            connection = new ServerConfig();
        }

        String serverAddress = VersionUtils.normalizeUrl(storeUrlField.getText().toString());

        // Form fields map onto the ServerConfig fields named after the store columns: password to
        // userpass, title to storeTitle, and the check boxes to the 0/1 int fields below.
        connection.serverAddress = serverAddress;
        connection.username = usernameField.getText().toString();
        connection.userpass = getPassword();
        connection.storeTitle = storeTitleField.getText().toString();
        connection.askPass = askPasswordCheckBox.isChecked() ? 1 : 0;
        connection.fetchTitle = getTitleCheckBox.isChecked() ? 1 : 0;
        connection.connectionType = connTypeSpinner.getSelectedItemPosition();
        // Null fields get defaults: the app color scheme for statusColors and "" for both status
        // lists. Values that are already set are kept.
        connection.statusColors = null == connection.statusColors ? MainApp.colorScheme : connection.statusColors;
        connection.pushStatuses = null == connection.pushStatuses ? "" : connection.pushStatuses;
        connection.orderStatuses = null == connection.orderStatuses ? "" : connection.orderStatuses;
        connection.urlWithStoreCode = urlWithStoreCodeCheckBox.isChecked() ? 1 : 0;
        connection.showStoreName = showStoreNameCheckBox.isChecked() ? 1 : 0;
        connection.pushNewOrder = pushNewOrderCheckBox.isChecked() ? 1 : 0;
        connection.pushNewCustomer = pushNewCustomerCheckBox.isChecked() ? 1 : 0;
        connection.showProductThumb = showProductThumbsCheckBox.isChecked() ? 1 : 0;
        connection.playNotificationUntilReviewed = ringingUntilReviewedCheckBox.isChecked() ? 1 : 0;

        // Both return null when their spinner has no adapter or no items.
        String currency = getSelectedCurrencyCode();
        String storeGroup = getSelectedStoreGroupId();

        // When adding, a missing selection becomes "" so the new row gets an explicit value. When
        // editing, null keeps the config's current currency and group id.
        if (action.equals("add_connection")) {
            currency = currency == null ? "" : currency;
            storeGroup = storeGroup == null ? "" : storeGroup;
        }

        connection.currency = currency == null ? connection.currency : currency;
        connection.storeGroupId = VersionUtils.parseId(storeGroup == null ? String.valueOf(connection.storeGroupId) : storeGroup);

        // Only a null session key is reloaded from the stored row. The "" left by the text
        // watchers is kept.
        if (connection.sessionKey == null && action.equals("edit_connection")) {
            StoreDao connRepo = new StoreDao(context);
            HashMap<String, String> store = connRepo.getStoreMap(connection.id);
            if (store != null) {
                connection.sessionKey = store.get("session_key");
            }
        }
        // This runs after the null defaults above, so an unchecked box always leaves pushStatuses as
        // "" whatever a dialog stored earlier.
        if (!pushOrderStatusesCheckBox.isChecked()) {
            connection.pushStatuses = "";
        }
    }

    /**
     * Collects the form first so the dialog gets the current config. A dialog that is already
     * attached is shown again and keeps its earlier config. forceRefresh is set only when adding.
     */
    private void showPushStatusesDialog() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(ORDER_STATUSES_DIALOG_TAG);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        collectFormData();

        if (null == fragment) {
            OrderStatusDialog dialog = new OrderStatusDialog();
            dialog.connectionConfig = connection;
            dialog.forceRefresh = action.equals("add_connection");
            ft.add(dialog, ORDER_STATUSES_DIALOG_TAG);
        } else {
            ft.show(fragment);
        }

        // commitAllowingStateLoss lets the commit happen after state is saved, and it is skipped
        // while finishing.
        if (!isFinishing()) {
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Works like showPushStatusesDialog. localOnly is set only when adding.
     */
    private void showStatusColorsDialog() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(STATUS_COLORS_DIALOG_TAG);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        collectFormData();

        if (null == fragment) {
            StatusColorDialog dialog = new StatusColorDialog();
            dialog.connection = connection;
            dialog.localOnly = action.equals("add_connection");
            ft.add(dialog, STATUS_COLORS_DIALOG_TAG);
        } else {
            ft.show(fragment);
        }

        if (!isFinishing()) {
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Builds the rows for TestConnectionDialog. The first row says whether the store answered, and
     * a second row, added only on success, says whether the module version is supported.
     */
    private void showTestResult(ServerSelection selection) {
        List<ContentValues> values = new ArrayList<>();

        boolean testPending = false;
        JSONObject json = selection.json;

        // A test counts as passed only when the response JSON has a "test" key. Any error or other
        // body counts as failed.
        testPending = json != null && json.has("test");

        ContentValues value = new ContentValues();
        value.put(KEY_TITLE, context.getString(R.string.test_connected_to_store));

        if (testPending) {
            value.put(KEY_SUCCESS, true);
        } else {
            value.put(KEY_SUCCESS, false);

            StringBuilder description = new StringBuilder();

            if (selection.hasError()) {
                int errorCode = selection.getErrorCode();
                String errorTag = selection.getTag();

                // The server-response line is added only for a non-zero, non-200 code with a
                // non-empty tag, for example "<b>…</b>: 404 Not Found".
                if (errorCode != 0 && errorCode != HttpURLConnection.HTTP_OK && errorTag != null && !errorTag.isEmpty()) {
                    description.append("<b>")
                            .append(context.getString(R.string.server_response_title))
                            .append("</b>: ")
                            .append(errorCode)
                            .append(" ")
                            .append(errorTag);
                }

                // With code 200, only the error text is appended. For other codes, except errorId
                // 1555553, a hint header is added after any response line, followed by the error
                // text. With 1555553, only the response line, if any, remains.
                if (errorCode == HttpURLConnection.HTTP_OK) {
                    String title = selection.getErrorText(context);
                    description.append(title);
                } else if (selection.errorId != 1555553) {
                    if (description.length() > 0) {
                        description.append(".<br><b>")
                                .append(context.getString(R.string.hint_title))
                                .append("</b>: ");
                    }

                    String message = selection.getErrorText(context);
                    description.append(message);
                }
            } else {
                // No error but no "test" key gives the generic invalid-response text.
                description.append(context.getString(R.string.response_invalid));
            }

            // Every failed result ends with a contact line after two line breaks. Auto-link lets
            // the dialog make it clickable.
            String supportEmail = context.getString(R.string.contact_us_for_help, "support@vendor.example");
            description.append("<br><br>").append(supportEmail);

            value.put(KEY_DESCRIPTION, description.toString());
            value.put(KEY_AUTO_LINK, true);
        }
        value.put(KEY_TYPE, 22);
        values.add(value);

        boolean hideInstructions = false;
        // hideInstructions follows the version check, so the dialog hides its instructions only
        // when the module version is supported.
        if (testPending) {
            hideInstructions = AppUpdateHelper.getInstance().isVersionSupported(connection);
            value = new ContentValues();
            value.put(KEY_TITLE, context.getString(R.string.test_module_up_to_date));
            if (hideInstructions) {
                value.put(KEY_SUCCESS, true);
            } else {
                value.put(KEY_SUCCESS, false);
                value.put(KEY_DESCRIPTION, context.getString(R.string.available_module_message));
            }
            value.put(KEY_TYPE, 33);
            values.add(value);
        }

        FragmentManager fm = getSupportFragmentManager();
        TestConnectionDialog dialog = (TestConnectionDialog) fm.findFragmentByTag(TEST_CONNECTION_DIALOG_TAG);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // A dialog that is already attached keeps its rows unless it has none, but it always takes
        // the new flags.
        if (null == dialog) {
            dialog = new TestConnectionDialog();
            dialog.results = values;
            dialog.testPending = testPending;
            dialog.hideInstructions = hideInstructions;
            ft.add(dialog, TEST_CONNECTION_DIALOG_TAG);
        } else {
            if (null == dialog.results || dialog.results.size() <= 0) {
                dialog.results = values;
            }
            dialog.testPending = testPending;
            dialog.hideInstructions = hideInstructions;
            ft.show(dialog);
        }
        if (!isFinishing()) {
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onColorsChosen(String colors) {
        // Kept only in memory until the next save writes `connection`.
        connection.statusColors = colors;
    }

    @Override
    public void onStatusesChosen(String statuses) {
        // setChecked(true) fires the box listener first, which may store "-1" if pushStatuses is
        // empty. The assignment below then overwrites it with the chosen value.
        if (statuses == null || statuses.isEmpty()) {
            pushOrderStatusesCheckBox.setChecked(false);
        } else {
            pushOrderStatusesCheckBox.setChecked(true);
        }
        // An empty or null choice also unchecks the box, and collectFormData then clears pushStatuses
        // to "".
        connection.pushStatuses = statuses;
    }

    /**
     * Group and currency fetches show this inline progress bar and lock both spinners instead of a
     * progress dialog.
     */
    void setLoading(boolean isLoading) {
        storeGroupsSpinner.setEnabled(!isLoading);
        storeGroupsSpinner.setClickable(!isLoading);
        currenciesSpinner.setEnabled(!isLoading);
        currenciesSpinner.setClickable(!isLoading);
        RelativeLayout progressBar = (RelativeLayout) findViewById(R.id.progress_bar_layout);
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    private String getSelectedSslProtocol() {
        int index = sslProtocolSpinner.getSelectedItemPosition();
        return getSslProtocols()[index];
    }

    /**
     * The local name hides the activity's action field. A checked get-title box asks the store for
     * its title, and an unchecked one asks for a plain config test.
     */
    private String getTestAction() {
        boolean isReloadBaseInfo = getTitleCheckBox.isChecked();
        String action = isReloadBaseInfo ? "get_store_title" : "test_config";
        return action;
    }

    /**
     * Fills the group spinner straight from server JSON without touching the database; add mode
     * uses this. The list is "all shops" followed by each group and then its shops, and the
     * previous selected index is kept.
     */
    private void applyStoreGroups(JSONArray stores) {
        Logger.info("Set store group force presta");
        if (stores.length() <= 0) {
            return;
        }
        int selectedIndex = storeGroupsSpinner.getSelectedItemPosition();
        SpinnerItem[] spinnerItems = createStoreGroupItems(1);
        try {
            // The size is counted first. Example: two groups, the first with 3 shops, give 1 + 2 +
            // 3 = 6 slots. If counting throws, the one-item array stays.
            int itemsSize = countStoreGroupItems(stores);
            spinnerItems = createStoreGroupItems(itemsSize + 1);
            int k = 1;
            for (int i = 0; i < stores.length(); ++i) {
                JSONObject object = stores.getJSONObject(i);
                String id = object.get("group_id").toString();
                SpinnerItem item = new SpinnerItem(id, object.get("name").toString());
                spinnerItems[k++] = item;
                if (object.has("shops")) {
                    JSONArray shops = object.getJSONArray("shops");
                    if (shops.length() > 0) {
                        for (int j = 0; j < shops.length(); ++j) {
                            object = shops.getJSONObject(j);
                            String idShop = object.getString("id_shop");
                            item = new SpinnerItem(idShop, object.getString("name"));
                            spinnerItems[k++] = item;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Logger.error(e);
        }
        fillStoreGroupSpinner(spinnerItems, selectedIndex);
    }

    /**
     * Counts each group plus its shops, ignoring groups without a "shops" key.
     */
    private int countStoreGroupItems(JSONArray stores) throws JSONException {
        if (stores.length() <= 0) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < stores.length(); ++i) {
            ++count;
            JSONObject object = stores.getJSONObject(i);
            if (object.has("shops")) {
                JSONArray shops = object.getJSONArray("shops");
                count += shops.length();
            }
        }
        return count;
    }

    /**
     * Builds one row per group with an empty website and replaces that group's shop rows as it
     * goes. After the loop it replaces every group row for this connection and reloads the spinner
     * from the database. A group that fails to parse is skipped.
     */
    private void saveStoreGroups(JSONArray groups) {
        Logger.info("Set store group to DB presta");
        List<ContentValues> groupValues = new ArrayList<ContentValues>();
        for (int i = 0; i < groups.length(); ++i) {
            try {
                JSONObject object = groups.getJSONObject(i);
                ContentValues value = new ContentValues();
                String groupId = object.getString("group_id");
                value.put(KEY_CONN_ID, connection.id);
                value.put(KEY_GROUP_ID, groupId);
                value.put(KEY_NAME, object.getString("name"));
                value.put(KEY_WEBSITE, "");
                groupValues.add(value);
                // Shop rows are deleted and rewritten only for groups whose JSON has a "shops"
                // key. Other groups keep their old shop rows.
                if (object.has("shops")) {
                    List<ContentValues> shopValues = new ArrayList<ContentValues>();
                    JSONArray shops = object.getJSONArray("shops");
                    if (shops.length() > 0) {
                        for (int j = 0; j < shops.length(); ++j) {
                            object = shops.getJSONObject(j);
                            ContentValues shopValue = new ContentValues();
                            shopValue.put(KEY_CONN_ID, connection.id);
                            shopValue.put(KEY_GROUP_ID, groupId);
                            shopValue.put(KEY_ID_SHOP, object.getString(KEY_ID_SHOP));
                            shopValue.put(KEY_NAME, object.getString("name"));
                            shopValues.add(shopValue);
                        }
                    }

                    StoreGroupShopDao storeRepo = new StoreGroupShopDao(context);
                    storeRepo.deleteStoreGroupShops(connection.id, VersionUtils.parseId(groupId));
                    storeRepo.saveStoreGroupShops(shopValues);
                }
            } catch (JSONException e) {
                Logger.error(e);
            }
        }
        StoreGroupDao storeGroupDao = new StoreGroupDao(context);
        // All group rows for the connection are deleted before saving, so groups missing from this
        // response disappear.
        storeGroupDao.deleteStoreGroups(connection.id);
        storeGroupDao.saveStoreGroups(groupValues);
        loadStoreGroups();
    }

    /**
     * Leaves only the "all shops" item and selects it. collectFormData then picks up its id.
     */
    private void resetStoreGroups() {
        SpinnerItem[] spinnerItems = createStoreGroupItems(1);
        fillStoreGroupSpinner(spinnerItems, 0);
    }

    /**
     * Slot 0 always holds "all shops" with code "-1". The other slots are left null for the caller
     * to fill.
     */
    private SpinnerItem[] createStoreGroupItems(int itemsCount) {
        SpinnerItem[] spinnerItems = new SpinnerItem[itemsCount];
        Resources resources = getResources();
        SpinnerItem item = new SpinnerItem("-1", resources.getString(R.string.str_all_shops));
        spinnerItems[0] = item;
        return spinnerItems;
    }

    /**
     * Rebuilds the group spinner from the database and selects the stored store_group_id. Only
     * shop entries are compared with it, so with no match the selection stays at 0, "all shops".
     */
    private void loadStoreGroups() {
        StoreGroupDao groupDao = new StoreGroupDao(context);
        StoreGroupShopDao shopDao = new StoreGroupShopDao(context);
        List<ContentValues> groups = groupDao.getStoreGroups(connection.id);
        List<ContentValues> shops = shopDao.getStoreGroupShops(connection.id, 0);
        int selectedPosition = 0;
        SpinnerItem[] spinnerItems = createStoreGroupItems(1);
        HashMap<String, String> store = new StoreDao(context).getStoreMap(connection.id);
        int selectedGroupId = 0;
        if (store != null) {
            String selectedGroup = store.get("store_group_id");
            if (selectedGroup != null && !selectedGroup.equals("")) {
                selectedGroupId = VersionUtils.parseId(selectedGroup);
            }
        }
        if (groups != null && groups.size() > 0) {
            // The array is sized before the loop from the group count, plus one, plus the shop
            // list fetched for group id 0.
            int itemsCount = groups.size() + 1 + shops.size();
            spinnerItems = createStoreGroupItems(itemsCount);
            int i;
            int j;
            for (i = 0, j = 1; i < groups.size(); ++i) {
                ContentValues group = groups.get(i);
                String groupId = group.get(KEY_GROUP_ID).toString();
                SpinnerItem item = new SpinnerItem(groupId, group.get(KEY_NAME).toString());
                spinnerItems[j++] = item;
                shops = shopDao.getStoreGroupShops(connection.id, VersionUtils.parseId(groupId));
                if (shops != null && shops.size() > 0) {
                    for (int k = 0; k < shops.size(); ++k) {
                        group = shops.get(k);
                        String shopId = group.get(KEY_ID_SHOP).toString();
                        item = new SpinnerItem(shopId, group.get(KEY_NAME).toString());
                        spinnerItems[j++] = item;
                        if (selectedGroupId == VersionUtils.parseId(shopId)) {
                            // j already points past the item just added, so j - 1 is its position.
                            selectedPosition = j - 1;
                        }
                    }
                }
            }
        }
        fillStoreGroupSpinner(spinnerItems, selectedPosition);
    }

    /**
     * Each call installs a new adapter, so the list is replaced rather than merged.
     * collectFormData then copies the new selection into connection.storeGroupId.
     */
    private void fillStoreGroupSpinner(SpinnerItem[] spinnerItems, int selectedPosition) {
        SpinnerItemAdapter adapter = new SpinnerItemAdapter(Arrays.asList(spinnerItems), storeGroupsSpinner);
        storeGroupsSpinner.setAdapter(adapter);
        storeGroupsSpinner.setSelection(selectedPosition);
        collectFormData();
    }

    private String getSelectedStoreGroupId() {
        ArrayAdapter<SpinnerItem> itemAdapter = (ArrayAdapter<SpinnerItem>) storeGroupsSpinner.getAdapter();
        if (itemAdapter != null && itemAdapter.getCount() > 0) {
            int selectedPosition = storeGroupsSpinner.getSelectedItemPosition();
            // A spinner with nothing selected reports -1, which is treated as the first item.
            if (selectedPosition <= -1) {
                selectedPosition = 0;
            }
            SpinnerItem spinnerItem = itemAdapter.getItem(selectedPosition);
            if (null == spinnerItem) {
                return null;
            }
            return spinnerItem.getCode();
        }
        return null;
    }

    /**
     * Same rules as getSelectedStoreGroupId: no adapter or no items gives null, and no selection
     * falls back to position 0.
     */
    private String getSelectedCurrencyCode() {
        ArrayAdapter<SpinnerItem> itemAdapter = null;
        itemAdapter = (ArrayAdapter<SpinnerItem>) currenciesSpinner.getAdapter();
        if (itemAdapter != null && itemAdapter.getCount() > 0) {
            int selectedPosition = currenciesSpinner.getSelectedItemPosition();
            if (selectedPosition <= -1) {
                selectedPosition = 0;
            }
            SpinnerItem spinnerItem = itemAdapter.getItem(selectedPosition);
            if (null == spinnerItem) {
                return null;
            }
            return spinnerItem.getCode();
        }
        return null;
    }

    /**
     * Fills the currency spinner from server JSON without the database; add mode uses this.
     * Duplicates by code are removed, slot 0 is the base currency, and the previous position is
     * kept. An entry that fails to parse leaves its slot null.
     */
    private void applyCurrencies(JSONArray currencies) {
        Logger.info("Set currencies force");
        if (currencies.length() <= 0) {
            return;
        }
        JSONArray unique = removeDuplicateCurrencies(currencies);
        SpinnerItem[] spinnerItems = createCurrencyItems(unique.length() + 1);
        SpinnerItem item = null;
        for (int i = 0; i < unique.length(); ++i) {
            try {
                JSONObject object = unique.getJSONObject(i);
                item = new SpinnerItem(object.get("code").toString(), object.get("name").toString());
                spinnerItems[i + 1] = item;
            } catch (JSONException e) {
                Logger.error(e);
            }
        }
        fillCurrencySpinner(spinnerItems, currenciesSpinner.getSelectedItemPosition());
    }

    /**
     * Removes duplicates, replaces every currency row for this connection, then reloads the
     * spinner from the database so the stored selection is applied.
     */
    private void saveCurrencies(JSONArray currencies) {
        List<ContentValues> currencyValues = new ArrayList<ContentValues>();
        currencies = removeDuplicateCurrencies(currencies);
        for (int i = 0; i < currencies.length(); ++i) {
            try {
                JSONObject object = currencies.getJSONObject(i);
                ContentValues value = new ContentValues();
                value.put(KEY_CONN_ID, connection.id);
                value.put(KEY_CODE, object.getString("code"));
                value.put(KEY_NAME, object.getString("name"));
                currencyValues.add(value);
            } catch (JSONException e) {
                Logger.error(e);
            }
        }
        CurrencyDao currencyDao = new CurrencyDao(context);
        currencyDao.deleteCurrencies(connection.id);
        currencyDao.saveCurrencies(currencyValues);
        loadCurrencies();
    }

    /**
     * Leaves only the base-currency item.
     */
    private void resetCurrencies() {
        SpinnerItem[] spinnerItems = createCurrencyItems(1);
        fillCurrencySpinner(spinnerItems, 0);
    }

    /**
     * Slot 0 is always the base currency with code "base_currency".
     */
    private SpinnerItem[] createCurrencyItems(int itemsCount) {
        SpinnerItem[] spinnerItems = new SpinnerItem[itemsCount];
        SpinnerItem item = new SpinnerItem("base_currency", getResources().getString(R.string.str_base_currency));
        spinnerItems[0] = item;
        return spinnerItems;
    }

    /**
     * Selects the item whose code equals the stored currency. No stored value or no match keeps
     * position 0, the base currency.
     */
    private void loadCurrencies() {
        CurrencyDao currencyDao = new CurrencyDao(context);
        List<ContentValues> currencies = currencyDao.getCurrencies(connection.id);
        int selectedPosition = 0;
        String selectedCurrency = "";
        SpinnerItem[] spinnerItems = createCurrencyItems(1);
        HashMap<String, String> store = new StoreDao(context).getStoreMap(connection.id);
        if (store != null) {
            selectedCurrency = store.get("currency");
            if (selectedCurrency == null || selectedCurrency.equals("")) {
                selectedCurrency = "";
            }
        }
        if (currencies != null && currencies.size() > 0) {
            spinnerItems = createCurrencyItems(currencies.size() + 1);
            for (int i = 0; i < currencies.size(); ++i) {
                ContentValues currency = currencies.get(i);
                String code = currency.getAsString(KEY_CODE);
                SpinnerItem item = new SpinnerItem(code, currency.getAsString(KEY_NAME));
                spinnerItems[i + 1] = item;
                if (selectedCurrency.equals(code)) {
                    selectedPosition = i + 1;
                }
            }
        }
        fillCurrencySpinner(spinnerItems, selectedPosition);
    }

    /**
     * collectFormData afterwards copies the selected code into connection.currency.
     */
    private void fillCurrencySpinner(SpinnerItem[] spinnerItems, int selectedPosition) {
        ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<SpinnerItem>(this,
                android.R.layout.simple_spinner_item,
                spinnerItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        currenciesSpinner.setAdapter(adapter);
        currenciesSpinner.setSelection(selectedPosition);
        collectFormData();
    }

    /**
     * Keeps the first entry for each code and preserves their order. Example: codes USD, EUR, USD
     * give USD, EUR. An entry without a code or name is logged and dropped.
     */
    private JSONArray removeDuplicateCurrencies(JSONArray currencies) {
        Logger.info("Remove duplicates");
        int count = 0;
        JSONArray result = new JSONArray();
        Map<String, String> unique = new HashMap<String, String>();
        for (int i = 0; i < currencies.length(); ++i) {
            try {
                JSONObject object = currencies.getJSONObject(i);
                if (!unique.containsKey(object.getString(KEY_CODE))) {
                    unique.put(object.getString(KEY_CODE), object.getString(KEY_NAME));
                    result.put(count++, object);
                }
            } catch (JSONException e) {
                Logger.error(e);
            }
        }
        return result;
    }

    /**
     * Cancels all four kinds of task with interruption before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (actionTask != null) {
            actionTask.cancel(true);
        }
        if (storeGroupsTask != null) {
            storeGroupsTask.cancel(true);
        }
        if (testTask != null) {
            testTask.cancel(true);
        }
        if (storeTitleTask != null) {
            storeTitleTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Fetches the store title or runs the config test, depending on the get-title box, and then
     * always saves. Request parameters are built on the UI thread because they read views.
     */
    private class StoreTitleTask extends AsyncTask<Void, Void, JSONObject> {
        QueryParams params;
        String sslProtocol = null;

        @Override
        protected void onPreExecute() {
            params = new QueryParams();
            String action = getTestAction();
            params.put("call_function", action);
            // The shop parameter, named by SettingsHelper for this config, is sent only once a
            // server address exists, carrying the selected group or shop id.
            if (connection.serverAddress != null && connection.serverAddress.length() > 0) {
                String storeGroupId = getSelectedStoreGroupId();
                String shopIdKey = SettingsHelper.getShopIdKey(connection);
                params.put(shopIdKey, storeGroupId);
            }
            sslProtocol = getSelectedSslProtocol();
        }

        @Override
        protected JSONObject doInBackground(Void... x) {
            ServerConnection conn = new ServerConnection();
            conn.setStore(connection);
            conn.replaceParams(params);
            conn.setTlsFallback(true);
            ServerSelection selection = conn.execute();
            // TLS fallback may change the protocol, so the returned config replaces `connection`
            // and onPostExecute moves the spinner to match.
            connection = selection.config;
            return selection.json;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            Logger.info("Get store title request result");

            int index = findSslProtocolIndex(connection.tlsVersion);
            sslProtocolSpinner.setSelection(index, true);

            if (progressDialog != null && progressDialog.isShowing() && !activity.isFinishing()) {
                progressDialog.dismiss();
            }
            String title;
            if (result != null) {
                Logger.info("Result not null");
                try {
                    if (getTitleCheckBox.isChecked()) {
                        JSONObject json = result;
                        if (json.has("title")) {
                            title = json.getString("title");
                            // The title is set into the field before saving, and saveConnection
                            // collects the form, so the fetched title is what gets saved.
                            storeTitleField.setText(title);
                        }
                    }
                } catch (JSONException e) {
                    Logger.error(e);
                }
            }
            // Saves even when the request returned nothing, so the save button always completes.
            saveConnection();
        }
    }

    /**
     * Runs the same request as StoreTitleTask but returns the whole selection so the result dialog
     * can show error details. It never saves.
     */
    private class TestConnectionTask extends AsyncTask<Void, Void, ServerSelection> {
        QueryParams params;
        String sslProtocol = null;

        @Override
        protected void onPreExecute() {
            params = new QueryParams();
            String action = getTestAction();
            params.put("call_function", action);
            if (connection.serverAddress != null && connection.serverAddress.length() > 0) {
                String storeGroupId = getSelectedStoreGroupId();
                String shopKey = SettingsHelper.getShopIdKey(connection);
                params.put(shopKey, storeGroupId);
            }
            sslProtocol = getSelectedSslProtocol();
        }

        @Override
        protected ServerSelection doInBackground(Void... x) {
            ServerConnection conn = new ServerConnection();
            conn.setStore(connection);
            conn.replaceParams(params);
            conn.setTlsFallback(true);
            ServerSelection selection = conn.execute();
            connection = selection.config;
            return selection;
        }

        @Override
        protected void onPostExecute(ServerSelection result) {
            Logger.info("Test connection result");

            int index = findSslProtocolIndex(connection.tlsVersion);
            sslProtocolSpinner.setSelection(index, true);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            JSONObject json = result.json;

            // The result dialog is shown before the title is applied, and both happen on every
            // completion.
            showTestResult(result);

            if (json == null) {
                Logger.info("Test connection result json object  is null");
            } else {
                String title;
                try {
                    if (getTitleCheckBox.isChecked()) {
                        JSONObject json1 = json;
                        if (json1.has("title")) {
                            title = json1.getString("title");
                            // Escaped single quotes "\'" from the server are turned back into "'".
                            title = title.replace("\\'", "'");
                            storeTitleField.setText(title);
                        }
                    }
                } catch (JSONException e) {
                    Logger.error(e);
                }
            }
        }
    }

    /**
     * Runs the version check and then continues with the step its action code names. Any
     * connection error stops every action except the three save-related ones.
     */
    private class ConnectionActionTask extends AsyncTask<Void, Void, ServerSelection> {
        String sslProtocol = null;

        int action;

        ConnectionActionTask(int action) {
            this.action = action;
            // The form is collected when the task is created, on the click, so the version check
            // uses what is on screen.
            collectFormData();
        }

        @Override
        protected void onPreExecute() {
            // Group fetches use the inline bar. Every other action shows a cancelable dialog whose
            // text depends on the action.
            if (action == ACTION_REFRESH_GROUPS || action == ACTION_FETCH_STORE_GROUPS) {
                setLoading(true);
            } else {
                progressDialog = new ProgressDialog(context);
                progressDialog.setCancelable(true);
                int progressText = R.string.wg_loading;
                if (action == ACTION_TEST || action == ACTION_TEST_STORE_TITLE) {
                    progressText = R.string.wg_checking;
                } else if (action == ACTION_SAVE || action == ACTION_TEST_SAVE) {
                    progressText = R.string.wg_saving;
                }
                progressDialog.setMessage(context.getResources().getString(progressText));
                progressDialog.show();
            }

            sslProtocol = getSelectedSslProtocol();
        }

        @Override
        protected ServerSelection doInBackground(Void... x) {
            ServerConnection conn = new ServerConnection();
            conn.setActivity(activity);
            conn.setStore(connection);
            conn.setTlsFallback(true);

            // Results are not reported for the background group fetch or for plain save and test.
            boolean reportResult = action != ACTION_FETCH_STORE_GROUPS
                    && action != ACTION_SAVE
                    && action != ACTION_TEST;
            conn.setReportResult(reportResult);
            conn.setIgnoreErrors(false);
            ServerSelection selection = conn.fetchVersion();
            connection = selection.config;
            return selection;
        }

        @Override
        protected void onPostExecute(ServerSelection result) {
            int index = findSslProtocolIndex(connection.tlsVersion);
            sslProtocolSpinner.setSelection(index, true);

            // These four actions dismiss the dialog here. For test and save actions it stays up
            // for the next task or for saveConnection to dismiss.
            if (progressDialog != null && progressDialog.isShowing() &&
                    (action == ACTION_REFRESH_GROUPS || action == ACTION_FETCH_STORE_GROUPS ||
                            action == ACTION_STATUS_COLORS || action == ACTION_CHECK_ORDER_STATUSES)) {
                progressDialog.dismiss();
            }
            // Example: ACTION_TEST with a failed version check shows the test result from this
            // selection, and TestConnectionTask never runs. Other non-save actions with an error
            // go on to the message check.
            if (result.hasError() && action != ACTION_SAVE && action != ACTION_TEST_STORE_TITLE &&
                    action != ACTION_TEST_SAVE) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (action == ACTION_TEST) {
                    showTestResult(result);
                    return;
                }
            }
            // Non-save actions stop when the version check returned no message. The three
            // save-related actions go ahead whatever the result.
            if (result.message == null && action != ACTION_SAVE &&
                    action != ACTION_TEST_STORE_TITLE && action != ACTION_TEST_SAVE) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                return;
            }
            // Picks the follow-up step from the action code.
            if (action == ACTION_REFRESH_GROUPS) {
                if (storeGroupsTask != null) {
                    storeGroupsTask.cancel(true);
                }
                storeGroupsTask = new StoreGroupsTask(true);
                storeGroupsTask.execute();
            } else if (action == ACTION_STATUS_COLORS) {
                showStatusColorsDialog();
            } else if (action == ACTION_TEST) {
                if (testTask != null) {
                    testTask.cancel(true);
                }
                testTask = new TestConnectionTask();
                testTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (action == ACTION_TEST_STORE_TITLE) {
                if (storeTitleTask != null) {
                    storeTitleTask.cancel(true);
                }
                storeTitleTask = new StoreTitleTask();
                storeTitleTask.execute();
            } else if (action == ACTION_TEST_SAVE) {
                // The title request runs whatever apiVersion the version check returned.
                // StoreTitleTask saves when it finishes, so each branch saves exactly once.
                if (connection != null) {
                    if (storeTitleTask != null) {
                        storeTitleTask.cancel(true);
                    }
                    storeTitleTask = new StoreTitleTask();
                    storeTitleTask.execute();
                } else {
                    saveConnection();
                }
            } else if (action == ACTION_SAVE) {
                saveConnection();
            } else if (action == ACTION_CHECK_ORDER_STATUSES) {
                showPushStatusesDialog();
            } else if (action == ACTION_FETCH_STORE_GROUPS) {
                // The background refresh passes false, so the group request does not report its
                // result.
                new StoreGroupsTask(false).execute();
            }
        }
    }

    /**
     * Loads currencies for the connection and writes them to the database when editing or only to
     * the spinner when adding.
     */
    private class StoreGroupsTask extends AsyncTask<Void, Void, JSONObject> {
        String url;
        String sslProtocol = null;
        boolean withStores;

        public StoreGroupsTask(boolean withStores) {
            this.withStores = withStores;
        }

        @Override
        protected void onPreExecute() {
            setLoading(true);
            // The URL and protocol are read on the UI thread because they come from views.
            url = buildBridgeUrl();
            sslProtocol = getSelectedSslProtocol();
        }

        @Override
        protected JSONObject doInBackground(Void... x) {
            Logger.info("Get store groups");
            JSONObject result = new JSONObject();

            QueryParams params = new QueryParams();
            ServerConnection conn = new ServerConnection();
            params.clear();
            params.put("call_function", "get_currencies");

            conn.setActivity(activity);
            conn.setStore(connection);
            conn.setRequestParams(params);
            // withStores controls only whether this request reports its result.
            conn.setReportResult(withStores);

            ServerSelection selection = conn.execute();
            connection = selection.config;

            // The returned object carries at most a "currencies" array.
            JSONArray currencies = VersionUtils.extractCurrencies(selection);
            // Currencies are kept only when the request finished with errorId 0. Any other
            // outcome returns an empty object.
            if (currencies != null && currencies.length() > 0 && selection.errorId == 0) {
                try {
                    result.put("currencies", currencies);
                } catch (JSONException e) {
                    Logger.error(e);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(JSONObject jResult) {
            Logger.info("Get store groups result");

            // The spinner follows whatever protocol the request settled on.
            int index = findSslProtocolIndex(connection.tlsVersion);
            sslProtocolSpinner.setSelection(index, true);

            setLoading(false);

            JSONArray stores = null;
            JSONArray currencies = null;
            try {
                // A "stores" array is read only if present. The object built in doInBackground
                // holds none, so editing takes the resetStoreGroups branch below.
                if (jResult.has("stores") && jResult.getJSONArray("stores") != null) {
                    stores = jResult.getJSONArray("stores");
                }
                if (jResult.has("currencies") && jResult.getJSONArray("currencies") != null) {
                    currencies = jResult.getJSONArray("currencies");
                }
            } catch (JSONException e) {
                Logger.error(e);
            }
            // When editing, the time of this check is stored under the key loadStoreConfig passes
            // to isDateToday, then groups and currencies are saved, or reset when absent. When
            // adding, they only fill the spinners and nothing is written.
            if (action.equals("edit_connection")) {
                Calendar cal = Calendar.getInstance();
                Date currentDate = new Date();
                cal.setTime(currentDate);
                long timestamp = cal.getTimeInMillis();
                prefs.putLong("last_store_groups_check_" + connection.id, timestamp);
                if (stores != null) {
                    saveStoreGroups(stores);
                } else {
                    resetStoreGroups();
                }
                if (currencies != null) {
                    saveCurrencies(currencies);
                } else {
                    resetCurrencies();
                }
            } else {
                if (stores != null) {
                    applyStoreGroups(stores);
                }
                if (currencies != null) {
                    applyCurrencies(currencies);
                }
            }
        }
    }
}
