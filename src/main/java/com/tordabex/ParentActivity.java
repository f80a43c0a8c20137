/*
 * Base activity for the app's screens: it holds the navigation drawer with its store-connection
 * list, the bottom bars, push handling, billing and the ad banner. onCreate records the current
 * connection, starts a background version check and a daily cache clear, then sets up billing. The
 * billing inventory result decides between hiding ads and showing a banner. Subclasses call
 * bindBottomBars and setupNavigationDrawer after inflating their layout, because
 * updateConnectionList and the drawer toggles use the views those methods find. A connection
 * change goes through MainApp's current connection, then updateConnectionList and
 * setFragmentsRefreshing, which reload or cancel whichever list fragments are visible.
 */
package com.tordabex;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.abandoned_carts.list.AbandonedCartsFragment;
import com.tordabex.ads.BannerController;
import com.tordabex.activity.RequestPermissionPinCompatActivity;
import com.tordabex.app_widget.widget.AppWidgetUpdateTask;
import com.tordabex.connection.ConnectionConfigActivity;
import com.tordabex.connection.ConnectionItem;
import com.tordabex.connection.ConnectionListAdapter;
import com.tordabex.connection.ServerConfig;
import com.tordabex.connection.ServerConnection;
import com.tordabex.connection.ServerSelection;
import com.tordabex.customers.list.CustomerListFragment;
import com.tordabex.dashboard.DashboardFragment;
import com.tordabex.database.StoreDao;
import com.tordabex.gcm.GcmRegistrar;
import com.tordabex.gcm.PushData;
import com.tordabex.in_app_billing.BillingHelper;
import com.tordabex.in_app_billing.BillingInventory;
import com.tordabex.in_app_billing.BillingResult;
import com.tordabex.orders.list.AbandonedOrdersFragment;
import com.tordabex.preferences.PreferenceController;
import com.tordabex.preferences.PreferencesActivity;
import com.tordabex.products.details.ProductDetailsFragment;
import com.tordabex.products.list.ProductListFragment;
import com.tordabex.util.AppRater;
import com.tordabex.util.ConnectionErrorHandler;
import com.tordabex.util.DebugLog;
import com.tordabex.util.SettingsHelper;
import com.tordabex.util.VersionUtils;
import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity which contains all views and shared logic for other activities
 */
public abstract class ParentActivity extends RequestPermissionPinCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Both hold this activity itself, set in onCreate, so anonymous listeners, dialogs and tasks
     * can reach it without qualifying ParentActivity.this.
     */
    Context context;
    Activity activity;

    public DrawerLayout drawerLayout;
    LinearLayout bottomBar;
    LinearLayout ordersBottomBar;
    LinearLayout customersBottomBar;
    LinearLayout productsBottomBar;
    LinearLayout abandonedCartsBottomBar;

    /**
     * Its checked state tracks whether the drawer shows the connection list instead of the
     * navigation menu; setConnectionDrawerOpen keeps the toggle and the visible views in step.
     */
    ToggleButton drawerToggle;
    public NavigationView navigationView;

    RelativeLayout drawerHeaderLayout;
    ListView connectionsList;
    ImageView connectionToggleIcon;
    LinearLayout drawerBottomLayout;
    RelativeLayout addConnectionItem;
    RelativeLayout editConnectionItem;
    RelativeLayout deleteConnectionItem;
    RelativeLayout preferencesItem;
    TextView connectionTitleText;
    TextView headConnectionTitle;
    TextView headConnectionId;
    /**
     * Rebuilt by each updateConnectionList call that finds a current connection; onItemClick reads
     * rows and selection through it, so it stays null until such a call has run.
     */
    ConnectionListAdapter connectionAdapter;

    private View barcodeBottomBar;

    /**
     * Static, so every instance shares it; holds the tag of the fragment currently shown, and
     * onActivityResult and refreshCurrentFragment decide where to route by comparing it with fixed
     * tags.
     */
    public static String dashboardFragmentTag = "dashboardFragment";

    /**
     * Created at most once, by initAdBanner, and released in onDestroy; onResume and onPause
     * switch its refresh on and off.
     */
    BannerController adController;
    /**
     * Set in onCreate and nulled in onDestroy; the setup callback and the inventory listener check
     * for null, so a callback that arrives after destruction stops or falls back to
     * onBillingFailed.
     */
    private BillingHelper billingHelper;

    public View addProductButton;

    /**
     * True between onResume and onPause; showToast reads it to drop toasts while the activity
     * isn't in the foreground.
     */
    boolean isResumed = false;
    /**
     * Starts true so the connectivity receiver skips the first broadcast it gets after
     * registration in onCreate; only later changes re-query the billing inventory.
     */
    private boolean ignoreNextConnectivityChange = true;

    /**
     * Id of the connection the visible fragments were last loaded for, or -1 with none;
     * setFragmentsRefreshing compares it with MainApp's current connection to detect a switch of
     * store.
     */
    int currentConnectionId = -1;
    private boolean inProgress = false;
    /**
     * Static reference to the most recently created instance, set in onCreate.
     */
    public static Context activeContext;
    private TextView connectionNameText;
    protected String currentTitle = "";

    /**
     * Receives the inventory queried after billing setup and after connectivity changes. A missing
     * helper or a failed query falls back to ads through onBillingFailed. After a successful
     * query, whether BillingHelper reports a purchase decides the show_ads preference: no purchase
     * stores true and starts the banner, a purchase stores false, enables billing in MainApp and
     * sends a paid event to the analytics tracker.
     */
    private BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, BillingInventory inventory) {
            timber.log.Timber.d("Query inventory finished.");

            if (billingHelper == null) {
                onBillingFailed();
                return;
            }

            if (result.isFailure()) {
                timber.log.Timber.e("Failed to query inventory: " + result);
                onBillingFailed();
                return;
            }

            timber.log.Timber.d("Query inventory was successful.");
            // The inventory is handed to MainApp before the purchase check, so it is stored
            // whichever branch follows.
            MainApp.getInstance().setBillingClient(inventory);

            final PreferenceController controller = new PreferenceController(getApplicationContext());
            if (!BillingHelper.hasPurchase()) {
                timber.log.Timber.e("Query inventory purchase does not exist.");
                // Removing and then putting leaves show_ads set to true whatever was stored
                // before.
                controller.remove("show_ads");
                controller.putBoolean("show_ads", true);
                onBillingFailed();
            } else {
                controller.putBoolean("show_ads", false);
                MainApp.getInstance().setBillingEnabled(true);
                MainApp.getInstance().getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Banner Ad")
                        .setAction("Paid")
                        .build());
            }
        }
    };

    /**
     * Sets up shared state in a fixed order: the context fields come first because
     * checkConnectionAsync, clearCacheIfNeeded and the billing callbacks use them, and the
     * fragment manager is handed to MainApp so setFragmentsRefreshing can look fragments up
     * through it. The version check and the cache clear run only when MainApp already has a
     * current connection. Billing setup is asynchronous, so the ad banner may appear later through
     * onBillingFailed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        activeContext = this;
        activity = this;

        // Pushes fresh data to any placed home-screen widgets each time a screen built on this
        // class is created.
        updateAppWidgets();

        MainApp.getInstance().setFragmentManager(getSupportFragmentManager());

        StoreDao storeDao = new StoreDao(context);
        storeDao.close();

        // currentConnectionId records the starting connection, so a later setFragmentsRefreshing
        // call can tell whether the user switched stores.
        if (MainApp.getInstance().getCurrentConnection() != null) {
            currentConnectionId = MainApp.getInstance().getCurrentConnection().id;
            checkConnectionAsync();
            clearCacheIfNeeded();
        }

        billingHelper = new BillingHelper(this);

        timber.log.Timber.d("Starting setup");
        billingHelper.startSetup(new BillingHelper.SetupListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                timber.log.Timber.d("Setup finished.");

                // A failed setup only logs and returns; the inventory listener is then not called
                // from here, so no banner is started on this path.
                if (!result.isSuccess()) {
                    timber.log.Timber.d("Problem setting up in-app billing: " + result);
                    return;
                }

                // The activity may have been destroyed while setup ran, and onDestroy nulls the
                // helper.
                if (billingHelper == null) return;

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                timber.log.Timber.d("Setup successful. Querying inventory.");
                try {
                    billingHelper.queryInventoryAsync(inventoryListener);
                } catch (BillingHelper.AsyncInProgressException exception) {
                    timber.log.Timber.w("Error querying inventory. Another async operation in progress.");
                } catch (IllegalStateException exception) {
                    timber.log.Timber.e(exception);
                    onBillingFailed();
                }
            }
        });

        // Unregistered in onDestroy, not onPause, so it keeps reacting while the activity is
        // paused or stopped.
        registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

        AppRater.checkAndShowRatePrompt(this);
    }

    /**
     * Routes results in order. Codes 1008 and 1009 go only to the billing helper of the product
     * details or product list fragment and stop there. Otherwise, for RESULT_OK, 2222 and 2223
     * (add and edit started from the drawer menu) rebuild the connection list, 2224 (add from the
     * no-connection dialog) also reloads the fragments, and 1000 goes to the fragment tagged
     * order_products_list_pickup. Last, the result is passed on whenever the current tag names the
     * barcode search or order details fragment, whatever the code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.log("onActivityResult: " + requestCode + " || " + resultCode);

        // Precondition: the fragment with this tag must be attached when the result arrives, since
        // its billing helper is read from it directly.
        if (requestCode == 1008) {
            ProductDetailsFragment productDetailsFragment = (ProductDetailsFragment) getSupportFragmentManager().findFragmentByTag("productDetailsFragment");
            BillingHelper billingHelper = productDetailsFragment.getBillingHelper();
            if (billingHelper != null) {
                billingHelper.handleActivityResult(requestCode, resultCode, data);
            }
            return;
        } else if (requestCode == 1009) {
            ProductListFragment productListFragment = (ProductListFragment)getSupportFragmentManager().findFragmentByTag("productsFragment");
            BillingHelper billingHelper = productListFragment.getBillingHelper();
            if (billingHelper != null) {
                billingHelper.handleActivityResult(requestCode, resultCode, data);
            }
            return;
        }

        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case 2222:
                case 2223:
                    updateConnectionList(false);
                    break;
                case 2224:
                    refreshConnectionViews();
                    break;
                case 1000:
                    getSupportFragmentManager().findFragmentByTag("order_products_list_pickup").onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }

        if (dashboardFragmentTag.equals("productsSearchedByBarcodeFragment")) {
            getSupportFragmentManager().findFragmentByTag(dashboardFragmentTag).onActivityResult(requestCode, resultCode, data);
        }

        if (dashboardFragmentTag.equals("OrderDetailsFragment")) {
            getSupportFragmentManager().findFragmentByTag(dashboardFragmentTag).onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Re-queries the billing inventory when connectivity changes, so a purchase can be recognised
     * once the network is back; results arrive in inventoryListener.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, Intent intent) {
            // The first delivery is skipped because onCreate's setup path already queries the
            // inventory.
            if (ignoreNextConnectivityChange) {
                ignoreNextConnectivityChange = false;
                return;
            }
            try {
                billingHelper.queryInventoryAsync(inventoryListener);
            } catch (BillingHelper.AsyncInProgressException exception) {
                timber.log.Timber.w("Error querying inventory. Another async operation in progress.");
            } catch (IllegalStateException exception) {
                timber.log.Timber.e(exception);
                onBillingFailed();
            }
        }
    };

    /**
     * Handle the event from ConnectionList
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Switches the current store: highlights the tapped row, sets MainApp's current
        // connection, persists its id under current_connection, and updates the drawer header and
        // the bottom-bar name. Fragments are not reloaded by this method.
        view.setSelected(true);

        connectionAdapter.setSelectedPosition(position);
        connectionAdapter.notifyDataSetChanged();

        ConnectionItem connection = connectionAdapter.getItemAt(position);
        MainApp.getInstance().setCurrentConnectionId(connection.getId());

        PreferenceController preferenceController = new PreferenceController(getApplicationContext());
        preferenceController.putInt("current_connection", connection.getId());

        headConnectionTitle.setText(connection.getName());
        headConnectionId.setText(getResources().getString(R.string.connection_id) + ": " + connection.getId());
        updateConnectionNameText();
    }

    /**
     * Find bottom bar views
     */
    public void bindBottomBars() {
        // Must run after the subclass has set its content view; an id missing from that layout
        // leaves the matching field null, since findViewById returns null.
        bottomBar = (LinearLayout) findViewById(R.id.bottom_bar);
        ordersBottomBar = (LinearLayout) findViewById(R.id.orders_bottom_bar_layout);
        customersBottomBar = (LinearLayout) findViewById(R.id.customers_bottom_bar_layout);
        productsBottomBar = (LinearLayout) findViewById(R.id.products_bottom_bar_layout);
        barcodeBottomBar = findViewById(R.id.products_searched_by_barcode_scanner_bottom_bar_layout);
        abandonedCartsBottomBar = (LinearLayout) findViewById(R.id.abandoned_carts_bottom_bar_layout);
        addProductButton = findViewById(R.id.addProductButton);

        connectionNameText = (TextView) findViewById(R.id.connection_name);
        // Runs here because connectionNameText was only just found; the text stays unchanged while
        // there is no current connection.
        updateConnectionNameText();
    }

    /**
     * Generate navigation drawer
     */
    public void setupNavigationDrawer() {
        // Expects the layout to contain both drawer_menu and navigation_view; the header views
        // come from the first header of navigation_view. It ends with updateConnectionList(true),
        // so with no current connection the add-connection dialog opens.
        navigationView = (NavigationView) findViewById(R.id.drawer_menu);
        navigationView.getMenu().findItem(R.id.item_abandoned_cart);

        connectionsList = (ListView) findViewById(R.id.lst_menu_connections);
        NavigationView view = (NavigationView) findViewById(R.id.navigation_view);
        View header            = view.getHeaderView(0);
        headConnectionTitle = (TextView) header.findViewById(R.id.head_connection_title);
        headConnectionId    = (TextView) header.findViewById(R.id.head_connection_id);
        connectionToggleIcon = (ImageView) header.findViewById(R.id.connection_toggle);
        drawerToggle = (ToggleButton) header.findViewById(R.id.toggle_button_drawer);
        drawerHeaderLayout = (RelativeLayout) header.findViewById(R.id.drawer_header_layout);

        // A tap on the header flips the toggle by hand and then applies the new state; a tap on
        // the toggle itself changes it already, so that listener only applies the state.
        header.findViewById(R.id.connection_header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerToggle.toggle();
                toggleConnectionDrawer();
            }
        });

        // In two-pane layouts the connection item row gets no click handler of its own.
        if (!MainApp.getInstance().isTwoPane()) {
            header.findViewById(R.id.header_connection_item_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawerToggle.toggle();
                    toggleConnectionDrawer();
                }
            });
        }

        drawerToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleConnectionDrawer();
            }
        });

        drawerBottomLayout = (LinearLayout) findViewById(R.id.navigation_drawer_bottom);
        addConnectionItem = (RelativeLayout) findViewById(R.id.conn_item_add);
        editConnectionItem = (RelativeLayout) findViewById(R.id.conn_item_edit);
        deleteConnectionItem = (RelativeLayout) findViewById(R.id.conn_item_del);
        preferencesItem = (RelativeLayout) findViewById(R.id.preference_menu_item);

        // One listener serves all four items and dispatches on the view id.
        addConnectionItem.setOnClickListener(menuClickListener);
        editConnectionItem.setOnClickListener(menuClickListener);
        deleteConnectionItem.setOnClickListener(menuClickListener);
        preferencesItem.setOnClickListener(menuClickListener);

        updateConnectionList(true);
    }

    /**
     * Push notification broadcast receiver
     */
    public BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Parses the message extra as JSON and copies each key that is present into a PushData
            // field. Only the parsed app_connection_id decides delivery: onPushReceived runs only
            // when it equals the current connection's id. Registered only between onResume and
            // onPause.
            String msg = intent.getStringExtra("message");

            PushData pushData = new PushData();
            DebugLog.log("push msg: " + msg);

            // A broadcast with no message extra is dropped before any parsing.
            if (msg == null) return;

            try {
                JSONObject jsonData = new JSONObject(msg);

                pushData.title = jsonData.get("push_notif_type").toString();

                if (jsonData.has("order_id"))
                    pushData.iconUrl = jsonData.get("order_id").toString();
                if (jsonData.has("customer_id"))
                    pushData.actionUrl = jsonData.get("customer_id").toString();
                if (jsonData.has("store_url"))
                    pushData.soundName = jsonData.get("store_url").toString();
                if (jsonData.has("customer_name"))
                    pushData.orderNumber = jsonData.get("customer_name").toString();
                if (jsonData.has("email"))
                    pushData.orderStatus = jsonData.get("email").toString();
                if (jsonData.has("new_status"))
                    pushData.channelId = jsonData.get("new_status").toString();
                if (jsonData.has("new_status_code"))
                    pushData.tag = jsonData.get("new_status_code").toString();
                if (jsonData.has("total"))
                    pushData.customerName = jsonData.get("total").toString();
                // Empty id strings are skipped, so VersionUtils.parseId only receives non-empty
                // text.
                if (jsonData.has("group_id")) {
                    if (jsonData.get("group_id").toString().length() > 0)
                        pushData.customerId = VersionUtils.parseId(jsonData.get("group_id").toString());
                }
                if (jsonData.has("app_connection_id")) {
                    if (jsonData.get("app_connection_id").toString().length() > 0)
                        pushData.notificationId = VersionUtils.parseId(jsonData.get("app_connection_id").toString());
                }
            } catch (JSONException e) {
                timber.log.Timber.e(e);
            }

            if (MainApp.getInstance().getCurrentConnection() != null) {
                if ((MainApp.getInstance().getCurrentConnection().id == pushData.notificationId)) {
                    onPushReceived(pushData);
                }
            }
        }
    };

    /**
     * Update the connection list and resume the visible fragments
     */
    public void refreshConnectionViews() {
        // Both variants rebuild the list without prompting; false makes visible fragments load
        // again, true cancels their running loads.
        updateConnectionList(false);
        setFragmentsRefreshing(false);
    }

    public void refreshFragmentsWithProgress() {
        updateConnectionList(false);
        setFragmentsRefreshing(true);
    }

    /**
     * With no current connection it hides edit and delete, shows the no-connection text, clears
     * the list and, when asked, offers to add one. Otherwise it loads every stored store, marks
     * the one whose id matches the current connection and rebuilds the adapter. Example: stores
     * with ids 3, 7 and 9 and current id 7 give positionIndex 1; if no id matches, row 0 is
     * checked and the header keeps its previous text.
     */
    public void updateConnectionList(final boolean shouldShowDialog) {
        ServerConfig lastSelectedConnection = MainApp.getInstance().getCurrentConnection();

        if (lastSelectedConnection == null) {

            editConnectionItem.setVisibility(View.GONE);
            deleteConnectionItem.setVisibility(View.GONE);
            headConnectionTitle.setText(getResources().getString(R.string.conn_error_no_connections));
            if (connectionTitleText != null) {
                connectionTitleText.setText(getResources().getString(R.string.conn_error_no_connections));
            }
            headConnectionId.setVisibility(View.GONE);
            connectionsList.setAdapter(null);
            if (shouldShowDialog) {
                showAddConnectionDialog();
            }

            return;
        }

        headConnectionId.setVisibility(View.VISIBLE);
        StoreDao storeDao = new StoreDao(context);

        // Edit and delete are revealed here only while the connection list is open; otherwise
        // setConnectionDrawerOpen reveals them when the list opens.
        if (drawerToggle.isChecked()) {
            editConnectionItem.setVisibility(View.VISIBLE);
            deleteConnectionItem.setVisibility(View.VISIBLE);
        }

        ArrayList<ConnectionItem> items = storeDao.loadStores();
        int positionIndex = 0;

        for (int i = 0; i < items.size(); i++) {
            ConnectionItem connectionItem = items.get(i);

            if (lastSelectedConnection.id == connectionItem.getId()) {

                // Writes the id from the stored row back into MainApp so both agree.
                MainApp.getInstance().setCurrentConnectionId(connectionItem.getId());

                headConnectionTitle.setText(connectionItem.getName());

                if (connectionTitleText != null) {
                    connectionTitleText.setText(connectionItem.getName());
                }

                headConnectionId.setText(getResources().getString(R.string.connection_id) + ": " + connectionItem.getId());
                positionIndex = i;
            }
        }

        connectionAdapter = new ConnectionListAdapter(context, R.layout.connection_item, items);
        connectionsList.setAdapter(connectionAdapter);
        connectionsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        connectionsList.setDividerHeight(0);
        connectionsList.setOnItemClickListener(this);
        connectionsList.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });

        // The list's checked item and the adapter's highlighted row are kept on the same index.
        connectionsList.setItemChecked(positionIndex, true);
        connectionAdapter.setSelectedPosition(positionIndex);
    }

    /**
     * Click event listener
     */
    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Add and edit open ConnectionConfigActivity with result codes 2222 and 2223, which
            // onActivityResult answers by rebuilding the list; edit also carries the
            // edit_connection action. Edit and delete need a current connection, otherwise
            // ConnectionErrorHandler is given a fixed code. Preferences open without expecting a
            // result.
            switch (view.getId()) {
                case R.id.conn_item_add:
                    Intent addIntent = new Intent(context, ConnectionConfigActivity.class);
                    ActivityCompat.startActivityForResult(activity, addIntent, 2222, null);
                    break;
                case R.id.conn_item_edit:
                    if (MainApp.getInstance().getCurrentConnection() != null) {
                        Intent editIntent = new Intent(context, ConnectionConfigActivity.class);
                        editIntent.setAction("edit_connection");
                        ActivityCompat.startActivityForResult(activity, editIntent, 2223, null);
                    } else {
                        ConnectionErrorHandler errorHandler = new ConnectionErrorHandler(context, activity);
                        errorHandler.handleErrorCode(1555561);
                    }
                    break;
                case R.id.conn_item_del:
                    if (MainApp.getInstance().getCurrentConnection() != null) {
                        confirmDeleteConnection(false);
                    } else {
                        ConnectionErrorHandler errorHandler = new ConnectionErrorHandler(context, activity);
                        errorHandler.handleErrorCode(1555561);
                    }
                    break;
                case R.id.preference_menu_item:
                    Intent i = new Intent();
                    i.setClass(context, PreferencesActivity.class);
                    startActivity(i);
                    break;
            }

        }
    };

    /**
     * Confirm and remove the current connection, then update the UI
     */
    public void confirmDeleteConnection(final boolean shouldReloadViews) {
        // On confirm, the push configuration is removed first and the store row half a second
        // later on the main thread. The current connection is read again at that point, and the UI
        // is updated only when deleteStore reports more than zero removed rows; shouldReloadViews
        // chooses between also reloading fragments and only rebuilding the list.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getResources().getString(R.string.str_confirmation));
        builder.setMessage(getResources().getString(R.string.del_confirmation_text));
        builder.setPositiveButton(getResources().getString(R.string.positive_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                GcmRegistrar gcmRegistrar = new GcmRegistrar(context);
                gcmRegistrar.deletePushConfig();

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        StoreDao storeDao = new StoreDao(context);
                        // The connection may have been cleared during the delay, in which case
                        // nothing is deleted.
                        if (MainApp.getInstance().getCurrentConnection() == null) return;

                        if (storeDao.deleteStore(MainApp.getInstance().getCurrentConnection().id) > 0) {
                            MainApp.getInstance().clearCurrentConnection();
                            if (shouldReloadViews) {
                                refreshConnectionViews();
                            } else {
                                updateConnectionList(false);
                            }
                        }
                    }
                }, 500);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.negative_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });
        builder.setCancelable(true);
        builder.show();
    }

    /**
     * Call current fragment's reload method
     */
    public void refreshCurrentFragment() {
        // Only the product details and product list tags have a reload; any other tag does
        // nothing.
        switch (dashboardFragmentTag) {
            case "productDetailsFragment":
                ProductDetailsFragment productDetailsFragment = (ProductDetailsFragment) getSupportFragmentManager().findFragmentByTag("productDetailsFragment");
                productDetailsFragment.reload();
                break;
            case "productsFragment":
                ProductListFragment productListFragment = (ProductListFragment) getSupportFragmentManager().findFragmentByTag("productsFragment");
                productListFragment.reload();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the connectivity receiver registered in onCreate; the push receiver is handled
        // by onPause.
        super.onDestroy();

        unregisterReceiver(connectivityReceiver);

        if (adController != null) {
            adController.release();
        }

        if (billingHelper != null) {
            // Nulling the helper lets late billing callbacks see that the activity is gone.
            billingHelper.dispose();
            billingHelper = null;
        }
    }

    /**
     * Applies the toggle's current checked state to the drawer contents.
     */
    private void toggleConnectionDrawer() {
        if (drawerToggle.isChecked()) {
            setConnectionDrawerOpen(true);
        } else {
            setConnectionDrawerOpen(false);
        }
    }

    /**
     * The open state swaps the navigation menu for the connection list and its bottom actions, and
     * shows edit and delete only when a current connection exists; the closed state reverses this.
     * Both branches set the toggle, so it matches when the method is called directly.
     */
    public void setConnectionDrawerOpen(boolean state) {
        if (!state) {
            drawerToggle.setChecked(false);
            connectionToggleIcon.setImageResource(R.drawable.ic_action_navigation_arrow_drop_down);
            navigationView.setVisibility(View.VISIBLE);
            connectionsList.setVisibility(View.GONE);
            drawerBottomLayout.setVisibility(View.GONE);
        } else {
            drawerToggle.setChecked(true);
            connectionToggleIcon.setImageResource(R.drawable.ic_action_navigation_arrow_drop_up);
            navigationView.setVisibility(View.GONE);
            connectionsList.setVisibility(View.VISIBLE);
            drawerBottomLayout.setVisibility(View.VISIBLE);

            if (MainApp.getInstance().getCurrentConnection() == null) {
                editConnectionItem.setVisibility(View.GONE);
                deleteConnectionItem.setVisibility(View.GONE);
            } else {
                editConnectionItem.setVisibility(View.VISIBLE);
                deleteConnectionItem.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Detects a switched connection through currentConnectionId, updating the title and the stored
     * id, then disables navigation in MainApp and looks up the dashboard, orders, customers,
     * products and abandoned-cart fragments by tag. Each one that is attached and visible has its
     * presenter's task cancelled when state is true, or loaded again when false; hidden fragments
     * are left alone.
     */
    protected void setFragmentsRefreshing(boolean state) {

        if (MainApp.getInstance().getCurrentConnection() != null) {
            if (currentConnectionId != MainApp.getInstance().getCurrentConnection().id) {

                if (connectionTitleText != null) {
                    connectionTitleText.setText(MainApp.getInstance().getCurrentConnection().storeTitle);
                }

                currentConnectionId = MainApp.getInstance().getCurrentConnection().id;
            }
        } else {
            currentConnectionId = -1;
        }

        MainApp.getInstance().setNavigationEnabled(false);

        FragmentManager fm = MainApp.getInstance().getFragmentManager();
        DashboardFragment dashboardFragment = (DashboardFragment) fm.findFragmentByTag("dashboardFragment");

        if (dashboardFragment != null && dashboardFragment.isVisible()) {
            if (state) {
                dashboardFragment.getPresenter().cancelTask();
            } else {
                dashboardFragment.getPresenter().load();
            }
        }

        AbandonedOrdersFragment abandonedOrdersFragment = (AbandonedOrdersFragment) fm.findFragmentByTag("ordersFragment");

        if (abandonedOrdersFragment != null && abandonedOrdersFragment.isVisible()) {
            if (state) {
                abandonedOrdersFragment.getPresenter().cancelTask();
            } else {
                abandonedOrdersFragment.getPresenter().load();
            }
        }

        CustomerListFragment customerListFragment = (CustomerListFragment) fm.findFragmentByTag("customersFragment");

        if (customerListFragment != null && customerListFragment.isVisible()) {
            if (state) {
                customerListFragment.getPresenter().cancelTask();
            } else {
                customerListFragment.getPresenter().load();
            }
        }

        ProductListFragment productListFragment = (ProductListFragment) fm.findFragmentByTag("productsFragment");

        if (productListFragment != null && productListFragment.isVisible()) {
            if (state) {
                productListFragment.getPresenter().cancelTask();
            } else {
                productListFragment.getPresenter().load();
            }
        }

        AbandonedCartsFragment abandonedCartsFragment = (AbandonedCartsFragment) fm.findFragmentByTag("abandonedCartFragment");

        if (abandonedCartsFragment != null && abandonedCartsFragment.isVisible()) {
            if (state) {
                abandonedCartsFragment.getPresenter().cancelTask();
            } else {
                abandonedCartsFragment.getPresenter().load();
            }
        }
    }

    /**
     * Result code 2224 makes onActivityResult call refreshConnectionViews, so the new connection
     * is also loaded into the fragments.
     */
    public void showAddConnectionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setMessage(getResources().getString(R.string.conn_error_no_connections));
        builder.setPositiveButton(getResources().getString(R.string.add_new_connection), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setClass(context, ConnectionConfigActivity.class);
                intent.setAction("add_connection");
                startActivityForResult(intent, 2224);
            }
        });
        builder.setCancelable(true);
        builder.show();
    }

    /**
     * Runs on a background thread: asks the current connection's server for its version with
     * result reporting off and errors ignored, then stores the returned config in MainApp. Any
     * exception, including one from a missing connection, is only logged.
     */
    private class ConnectionCheckTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            // The raw AsyncTask delivers an Object array, cast to Void[] because execute is always
            // given a new Void[0].
            return checkConnection((Void[]) params);
        }

        protected Void checkConnection(Void... params) {
            try {
                ServerConnection serverConnection = new ServerConnection();
                serverConnection.setActivity(activity);
                serverConnection.setStore(MainApp.getInstance().getCurrentConnection());
                serverConnection.setReportResult(false);
                serverConnection.setIgnoreErrors(true);
                ServerSelection answer = serverConnection.fetchVersion();
                MainApp.getInstance().setConnection(answer.config);
            } catch (Exception e) {
                timber.log.Timber.e(e);
            }

            return null;
        }
    }

    /**
     * Called from onCreate only when a current connection exists; any exception from creating or
     * starting the task is logged, not thrown.
     */
    private void checkConnectionAsync() {
        try {
            ConnectionCheckTask task = new ConnectionCheckTask();
            task.execute(new Void[0]);
        } catch (Exception e) {
            timber.log.Timber.e(e);
        }
    }

    /**
     * When SettingsHelper reports that the date stored for this connection isn't today, clears the
     * Ion response cache, cancels its requests and stores the current time under a key carrying
     * the connection id. Example: connection 5 uses last_clear_cache_5, so a second launch the
     * same day skips the clear. Any failure is logged.
     */
    private void clearCacheIfNeeded() {
        try {
            SettingsHelper settingsHelper = SettingsHelper.getInstance();
            if (!settingsHelper.isDateToday("last_clear_cache_" + MainApp.getInstance().getCurrentConnection().id)) {
                com.koushikdutta.ion.Ion.getDefault(getApplicationContext()).configure().getResponseCache().clear();
                com.koushikdutta.ion.Ion.getDefault(getApplicationContext()).cancelAll();

                PreferenceController controller = new PreferenceController(getApplicationContext());
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date());
                long today = calendar.getTimeInMillis();
                controller.putLong("last_clear_cache_" + MainApp.getInstance().getCurrentConnection().id, today);
            }
        } catch (Exception e) {
            timber.log.Timber.e(e);
        }
    }

    /**
     * Flag kept for subclasses and fragments; this class only stores and returns it.
     */
    public boolean isInProgress() {
        return inProgress;
    }

    public void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    /**
     * Does nothing until bindBottomBars has found the view, or while there is no current
     * connection.
     */
    protected void updateConnectionNameText() {
        if (connectionNameText != null && MainApp.getInstance().getCurrentConnection() != null) {
            connectionNameText.setText(MainApp.getInstance().getCurrentConnection().storeTitle);
        }
    }

    /**
     * Turns billing off in MainApp and schedules the ad banner; called on the failure paths and
     * when no purchase is found.
     */
    private void onBillingFailed() {
        MainApp.getInstance().setBillingEnabled(false);
        initAdBanner();
    }

    /**
     * Builds the widget provider's class name from a string resource and resolves it by
     * reflection; if the class isn't found, nothing is updated. Otherwise every placed widget id
     * goes both into the intent extra and into AppWidgetUpdateTask.
     */
    private void updateAppWidgets() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

        String widgetClassName = getResources().getString(R.string.application_package) + ".app_widget.MobileAssistantWidget";

        ComponentName thisWidget = null;

        try {
            thisWidget = new ComponentName(this, Class.forName(widgetClassName));
        } catch (ClassNotFoundException e) {
            timber.log.Timber.e(e);
        }

        if (thisWidget == null) return;

        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, allWidgetIds);

        AppWidgetUpdateTask updateTask = new AppWidgetUpdateTask(context, allWidgetIds, intent);
        updateTask.execute(new Void[0]);
    }

    @Override
    protected void onResume() {
        // Registered here and unregistered in onPause, so pushes reach only the screen in the
        // foreground.
        super.onResume();
        isResumed = true;

        if (adController != null) {
            adController.setRefreshPaused(false);
        }

        registerReceiver(pushReceiver, new IntentFilter("new.notif"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;

        if (adController != null) {
            adController.setRefreshPaused(true);
        }

        // unregisterReceiver throws IllegalArgumentException for a receiver that isn't registered;
        // the catch keeps onPause from failing in that case.
        try {
            unregisterReceiver(pushReceiver);
        } catch (Exception e) {
            timber.log.Timber.e(e);
        }
    }

    /**
     * The banner is created one second later on the main thread and only while none exists, so
     * repeated billing failures add no second banner. The layout must contain an adView container.
     */
    public void initAdBanner() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                RelativeLayout adView = (RelativeLayout) findViewById(R.id.adView);

                if (adController == null) {
                    adController = new BannerController(ParentActivity.this);
                    adController.showBanner(adView);
                }
            }
        }, 1000);
    }

    /**
     * Called by pushReceiver for pushes addressed to the current connection; each subclass decides
     * how to present them.
     */
    abstract void onPushReceived(PushData pushData);

    /**
     * Shows the connector install prompt unless there is no current connection, its connectionType
     * is 0, or the user ticked the checkbox earlier for it. The flag key carries the connection
     * id, so hiding the prompt for one store doesn't hide it for others; for example, id 4 uses
     * dont_show_install_dialog_4.
     */
    public void showInstallConnectorDialog() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = preferences.edit();
        if (MainApp.getInstance().getCurrentConnection() == null
                || MainApp.getInstance().getCurrentConnection().connectionType == 0)
            return;

        if (!preferences.getBoolean("dont_show_install_dialog_" + MainApp.getInstance().getCurrentConnection().getId(), false)) {
            View view = View.inflate(this, R.layout.dialog_install_connector, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(view);

            TextView textView = (TextView) view.findViewById(android.support.design.R.id.message);
            textView.setText(getString(R.string.message_install_connector));

            CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);

            // The checkbox saves its state at once, before any button is pressed, so unticking it
            // again brings the prompt back next time.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    editor.putBoolean("dont_show_install_dialog_" + MainApp.getInstance().getCurrentConnection().getId(), isChecked);
                    editor.apply();
                }
            });

            // Opens the installation help page through an ACTION_VIEW intent.
            builder.setPositiveButton(getString(R.string.how_to_install), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Uri uri = Uri.parse("https://docs.example/store-assistant-help/connector-installation-instructions");
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(browserIntent);
                }
            });

            builder.setNegativeButton(getString(R.string.negative_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Shows the note only while the activity is resumed; otherwise it is dropped without any
     * message.
     */
    public void showToast(String note) {
        if (isResumed) {
            Toast.makeText(this, note, Toast.LENGTH_SHORT).show();
        }
    }
}
