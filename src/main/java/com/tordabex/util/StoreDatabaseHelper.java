/*
 * Owns the app's SQLite store database through one shared helper obtained from getInstance, which
 * defines the store, status, carrier, group, currency and shop tables and brings older schemas up
 * to the current layout. SQLiteOpenHelper calls onCreate for a new file and onUpgrade when the
 * stored version is lower. onUpgrade first reruns onCreate, then adds missing Stores columns
 * checked through columnExists and rebuilds Stores by copying rows when its layout changed. At the
 * oldest versions it also moves per-store preferences into columns through
 * migrateStorePreferences. migrateLegacyDatabase separately imports stores from an older database
 * file and then deletes that file.
 */
package com.tordabex.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tordabex.MainApp;
import com.tordabex.preferences.PreferenceController;
import com.tordabex.util.Logger;

import java.io.File;

public class StoreDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Shared by every getInstance caller, and only the context passed on the first call is kept.
     */
    private static StoreDatabaseHelper instance = null;
    /**
     * Used to locate database files and to build the PreferenceController during migration.
     */
    private Context context;

    public StoreDatabaseHelper(Context context) {
        // The version number drives onUpgrade: a file with a lower stored version is upgraded, and
        // its stored number arrives as oldVersion.
        super(context, "StoreAssistant.db", null, 23);
        this.context = context;
    }

    public static synchronized StoreDatabaseHelper getInstance(Context context) {
        // Synchronized so that two threads cannot each create a helper. Later calls return the
        // first helper whatever context they pass.
        if (instance == null) {
            instance = new StoreDatabaseHelper(context);
        }
        return instance;
    }

    /**
     * Every statement uses IF NOT EXISTS, so onUpgrade can rerun this on an existing database to
     * add only the tables it lacks. Existing tables, including an older Stores layout, are left as
     * they are.
     */
    @Override
    public synchronized void onCreate(SQLiteDatabase db) {
        // Stores
        db.execSQL("CREATE TABLE IF NOT EXISTS Stores (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                "store_title TEXT NOT NULL DEFAULT '', " +
                "store_url TEXT NOT NULL DEFAULT '', " +
                "username TEXT NOT NULL DEFAULT '', " +
                "userpass TEXT NOT NULL DEFAULT '', " +
                "ask_pass INTEGER NOT NULL DEFAULT 0, " +
                "get_title INTEGER NOT NULL DEFAULT 1, " +
                "order_statuses TEXT NOT NULL DEFAULT '', " +
                "store_group_id INTEGER NOT NULL DEFAULT -1, " +
                "currency TEXT NOT NULL DEFAULT '', " +
                "status_colors TEXT NOT NULL DEFAULT '', " +
                "session_key TEXT, " +
                "SSLProtocol TEXT NOT NULL DEFAULT 'no SSL', " +
                "url_with_store_code INTEGER NOT NULL DEFAULT 0, " +
                "connection_type INTEGER NOT NULL, " +
                "show_store_name INTEGER NOT NULL DEFAULT 0, " +
                "push_new_order INTEGER NOT NULL DEFAULT 1, " +
                "play_notification_signal_until_it_is_reviewed INTEGER NOT NULL DEFAULT 0, " +
                "push_statuses TEXT NOT NULL DEFAULT '', " +
                "push_new_customer INTEGER NOT NULL DEFAULT 1, " +
                "show_product_thumb INTEGER NOT NULL DEFAULT 1, " +
                "module_version INTEGER NOT NULL DEFAULT 0, " +
                "cart_version TEXT NOT NULL DEFAULT '', " +
                "http_request_method TEXT NOT NULL DEFAULT 'POST'," +
                "show_not_registered_customers INTEGER NOT NULL DEFAULT 1, " +
                "show_customer_without_orders INTEGER NOT NULL DEFAULT 1, " +
                "use_ion INTEGER NOT NULL DEFAULT 0)");

        // Store statuses
        db.execSQL("CREATE TABLE IF NOT EXISTS Store_Statuses (conn_id INTEGER NOT NULL, code TEXT NOT NULL, name TEXT NOT NULL)");

        // Connection carrier
        db.execSQL("CREATE TABLE IF NOT EXISTS Stores_Carriers (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, conn_id TEXT NOT NULL, code TEXT NOT NULL, name TEXT NOT NULL)");

        // Carriers
        db.execSQL("CREATE TABLE IF NOT EXISTS Carriers (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, code TEXT NOT NULL, name TEXT NOT NULL)");

        // Carrier statuses
        db.execSQL("CREATE TABLE IF NOT EXISTS Carrier_Statuses (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, carrier_code TEXT NOT NULL, code TEXT NOT NULL, name TEXT NOT NULL)");

        // Carrier status to store status that conform with it
        db.execSQL("CREATE TABLE IF NOT EXISTS Carrier_Status_To_Store_Status (conn_id INTEGER NOT NULL, carrier_code TEXT NOT NULL, carrier_status_code TEXT NOT NULL, store_status_code TEXT NOT NULL)");

        // Store groups
        db.execSQL("CREATE TABLE IF NOT EXISTS Store_Groups (conn_id INTEGER NOT NULL, group_id TEXT NOT NULL, name TEXT NOT NULL, website TEXT NOT NULL)");

        // Currencies
        db.execSQL("CREATE TABLE IF NOT EXISTS Currencies (conn_id INTEGER NOT NULL, code TEXT NOT NULL, name TEXT NOT NULL)");

        // Store group shops
        db.execSQL("CREATE TABLE IF NOT EXISTS Store_Group_Shops (conn_id INTEGER NOT NULL, group_id TEXT NOT NULL, id_shop TEXT NOT NULL, name TEXT NOT NULL)");
    }

    /**
     * Steps run from oldest to newest, and each is guarded by oldVersion or columnExists, so a
     * database several versions behind passes through every step that applies. For example,
     * oldVersion 15 runs the column block, the preference migration, both rebuilds and the later
     * column checks.
     */
    @Override
    public synchronized void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs first so the later steps can assume that all the other tables exist.
        onCreate(db);

        // These four columns are added for any old version that lacks them, before the version
        // blocks that copy them.
        if (!columnExists(db, "Stores", "store_group_id")) {
            db.execSQL("ALTER TABLE Stores ADD COLUMN store_group_id INTEGER NOT NULL DEFAULT -1");
        }
        if (!columnExists(db, "Stores", "currency")) {
            db.execSQL("ALTER TABLE Stores ADD COLUMN currency TEXT NOT NULL DEFAULT ''");
        }
        if (!columnExists(db, "Stores", "status_colors")) {
            db.execSQL("ALTER TABLE Stores ADD COLUMN status_colors TEXT NOT NULL DEFAULT ''");
        }
        if (!columnExists(db, "Stores", "session_key")) {
            db.execSQL("ALTER TABLE Stores ADD COLUMN session_key TEXT");
        }

        // These columns must exist before migrateStorePreferences writes use_ssl,
        // url_with_store_code, connection_type and the push fields into them.
        if (oldVersion <= 15) {
            if(!columnExists(db, "Stores", "use_ssl"))
            {
                db.execSQL("ALTER TABLE Stores ADD COLUMN use_ssl INTEGER NOT NULL DEFAULT 0");
            }

            if(!columnExists(db, "Stores", "url_with_store_code"))
            {
                db.execSQL("ALTER TABLE Stores ADD COLUMN url_with_store_code INTEGER NOT NULL DEFAULT 0");
            }

            if(!columnExists(db, "Stores", "connection_type"))
            {
                // SQLite cannot add a NOT NULL column without a default, so this one is nullable.
                // Existing rows hold NULL until migrateStorePreferences sets 0 or 1.
                db.execSQL("ALTER TABLE Stores ADD COLUMN connection_type INTEGER");
            }

            if(!columnExists(db, "Stores", "show_store_name"))
            {
                db.execSQL("ALTER TABLE Stores ADD COLUMN show_store_name INTEGER NOT NULL DEFAULT 0");
            }

            if(!columnExists(db, "Stores", "push_new_order"))
            {
                db.execSQL("ALTER TABLE Stores ADD COLUMN push_new_order INTEGER NOT NULL DEFAULT 1");
            }

            if(!columnExists(db, "Stores", "push_statuses"))
            {
                db.execSQL("ALTER TABLE Stores ADD COLUMN push_statuses TEXT NOT NULL DEFAULT ''");
            }

            if(!columnExists(db, "Stores", "push_new_customer"))
            {
                db.execSQL("ALTER TABLE Stores ADD COLUMN push_new_customer INTEGER NOT NULL DEFAULT 1");
            }

            if(!columnExists(db, "Stores", "show_product_thumb"))
            {
                db.execSQL("ALTER TABLE Stores ADD COLUMN show_product_thumb INTEGER NOT NULL DEFAULT 1");
            }

            if(!columnExists(db, "Stores", "module_version"))
            {
                db.execSQL("ALTER TABLE Stores ADD COLUMN module_version INTEGER NOT NULL DEFAULT 0");
            }

            // Reads each row's store_url and its per-store preferences and writes them into the
            // columns just added.
            migrateStorePreferences(db);
        }

         if(oldVersion < 19) {
             // Records which branch ran, so http_request_method is added only when the table was
             // not rebuilt; the rebuilt table already has that column.
             boolean cartVersionColumnExisted = false;
             if(!columnExists(db, "Stores", "cart_version"))
             {
                 db.execSQL("ALTER TABLE Stores ADD COLUMN cart_version TEXT NOT NULL DEFAULT ''");
             } else {
                 cartVersionColumnExisted = true;

                 // When cart_version already exists, the table is rebuilt by renaming it, creating
                 // the new layout and copying the rows. The new layout also brings
                 // http_request_method with its default.
                 db.execSQL("ALTER TABLE Stores RENAME TO Stores_old");

                 db.execSQL("CREATE TABLE IF NOT EXISTS Stores (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                         "store_title TEXT NOT NULL DEFAULT '', " +
                         "store_url TEXT NOT NULL DEFAULT '', " +
                         "username TEXT NOT NULL DEFAULT '', " +
                         "userpass TEXT NOT NULL DEFAULT '', " +
                         "ask_pass INTEGER NOT NULL DEFAULT 0, " +
                         "get_title INTEGER NOT NULL DEFAULT 1, " +
                         "order_statuses TEXT NOT NULL DEFAULT '', " +
                         "store_group_id INTEGER NOT NULL DEFAULT -1, " +
                         "currency TEXT NOT NULL DEFAULT '', " +
                         "status_colors TEXT NOT NULL DEFAULT '', " +
                         "session_key TEXT, " +
                         "use_ssl INTEGER NOT NULL DEFAULT 0, " +
                         "url_with_store_code INTEGER NOT NULL DEFAULT 0, " +
                         "connection_type INTEGER NOT NULL, " +
                         "show_store_name INTEGER NOT NULL DEFAULT 0, " +
                         "push_new_order INTEGER NOT NULL DEFAULT 1, " +
                         "push_statuses TEXT NOT NULL DEFAULT '', " +
                         "push_new_customer INTEGER NOT NULL DEFAULT 1, " +
                         "show_product_thumb INTEGER NOT NULL DEFAULT 1, " +
                         "module_version INTEGER NOT NULL DEFAULT 0, " +
                         "cart_version TEXT NOT NULL DEFAULT '', " +
                         "http_request_method TEXT NOT NULL DEFAULT 'POST')");

                 // ifnull maps NULLs in the old rows onto the defaults of the new NOT NULL
                 // columns; for example, a NULL get_title is copied as 1. session_key stays
                 // nullable and connection_type is copied as is. id is copied, so conn_id
                 // links keep pointing at the same store.
                 db.execSQL("INSERT INTO Stores (id, store_title, store_url, username, userpass, ask_pass, get_title, " +
                         "order_statuses, " +
                         "store_group_id, " +
                         "currency, " +
                         "status_colors, " +
                         "session_key, " +
                         "use_ssl, " +
                         "url_with_store_code, " +
                         "connection_type, " +
                         "show_store_name, " +
                         "push_new_order, " +
                         "push_statuses, " +
                         "push_new_customer, " +
                         "show_product_thumb, " +
                         "module_version, " +
                         "cart_version) " +
                         "SELECT id, ifnull(store_title, ''), " +
                         "ifnull(store_url, ''), " +
                         "ifnull(username, ''), " +
                         "ifnull(userpass, ''), " +
                         "ifnull(ask_pass, 0), " +
                         "ifnull(get_title, 1), " +
                         "ifnull(order_statuses, ''), " +
                         "ifnull(store_group_id, -1), " +
                         "ifnull(currency, ''), " +
                         "ifnull(status_colors, ''), " +
                         "session_key, " +
                         "ifnull(use_ssl, 0), " +
                         "ifnull(url_with_store_code, 0), " +
                         "connection_type, " +
                         "ifnull(show_store_name, 0), " +
                         "ifnull(push_new_order, 1), " +
                         "ifnull(push_statuses, ''), " +
                         "ifnull(push_new_customer, 1), " +
                         "ifnull(show_product_thumb, 1), " +
                         "ifnull(module_version, 0), " +
                         "ifnull(cart_version, '') " +
                         "FROM Stores_old");

                 // The renamed copy is dropped last, so old rows are removed only after the insert
                 // has copied them.
                 db.execSQL("DROP TABLE Stores_old");
             }

             if(cartVersionColumnExisted == false)
             {
                 db.execSQL("ALTER TABLE Stores ADD COLUMN http_request_method TEXT NOT NULL DEFAULT 'POST'");
             }
         }

         // Rebuilds Stores into the current layout: use_ssl is dropped, and SSLProtocol, the
         // notification-signal, customer-filter and use_ion columns are created with their
         // defaults.
         if(oldVersion < 20) {
             db.execSQL("ALTER TABLE Stores RENAME TO Stores_old");

             db.execSQL("CREATE TABLE IF NOT EXISTS Stores (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                     "store_title TEXT NOT NULL DEFAULT '', " +
                     "store_url TEXT NOT NULL DEFAULT '', " +
                     "username TEXT NOT NULL DEFAULT '', " +
                     "userpass TEXT NOT NULL DEFAULT '', " +
                     "ask_pass INTEGER NOT NULL DEFAULT 0, " +
                     "get_title INTEGER NOT NULL DEFAULT 1, " +
                     "order_statuses TEXT NOT NULL DEFAULT '', " +
                     "store_group_id INTEGER NOT NULL DEFAULT -1, " +
                     "currency TEXT NOT NULL DEFAULT '', " +
                     "status_colors TEXT NOT NULL DEFAULT '', " +
                     "session_key TEXT, " +
                     "SSLProtocol TEXT NOT NULL DEFAULT 'no SSL', " +
                     "url_with_store_code INTEGER NOT NULL DEFAULT 0, " +
                     "connection_type INTEGER NOT NULL, " +
                     "show_store_name INTEGER NOT NULL DEFAULT 0, " +
                     "push_new_order INTEGER NOT NULL DEFAULT 1, " +
                     "play_notification_signal_until_it_is_reviewed INTEGER NOT NULL DEFAULT 0, " +
                     "push_statuses TEXT NOT NULL DEFAULT '', " +
                     "push_new_customer INTEGER NOT NULL DEFAULT 1, " +
                     "show_product_thumb INTEGER NOT NULL DEFAULT 1, " +
                     "module_version INTEGER NOT NULL DEFAULT 0, " +
                     "cart_version TEXT NOT NULL DEFAULT '', " +
                     "http_request_method TEXT NOT NULL DEFAULT 'POST'," +
                     "show_not_registered_customers INTEGER NOT NULL DEFAULT 1, " +
                     "show_customer_without_orders INTEGER NOT NULL DEFAULT 1, " +
                     "use_ion INTEGER NOT NULL DEFAULT 0)");

             // use_ssl and http_request_method are not copied, so every row gets SSLProtocol 'no
             // SSL' and http_request_method 'POST' from the column defaults. As in the earlier
             // rebuild, ids are kept.
             db.execSQL("INSERT INTO Stores (id, store_title, store_url, username, userpass, ask_pass, get_title, " +
                     "order_statuses, " +
                     "store_group_id, " +
                     "currency, " +
                     "status_colors, " +
                     "session_key, " +
                     "url_with_store_code, " +
                     "connection_type, " +
                     "show_store_name, " +
                     "push_new_order, " +
                     "push_statuses, " +
                     "push_new_customer, " +
                     "show_product_thumb, " +
                     "module_version, " +
                     "cart_version) " +
                     "SELECT id, ifnull(store_title, ''), " +
                     "ifnull(store_url, ''), " +
                     "ifnull(username, ''), " +
                     "ifnull(userpass, ''), " +
                     "ifnull(ask_pass, 0), " +
                     "ifnull(get_title, 1), " +
                     "ifnull(order_statuses, ''), " +
                     "ifnull(store_group_id, -1), " +
                     "ifnull(currency, ''), " +
                     "ifnull(status_colors, ''), " +
                     "session_key, " +
                     "ifnull(url_with_store_code, 0), " +
                     "connection_type, " +
                     "ifnull(show_store_name, 0), " +
                     "ifnull(push_new_order, 1), " +
                     "ifnull(push_statuses, ''), " +
                     "ifnull(push_new_customer, 1), " +
                     "ifnull(show_product_thumb, 1), " +
                     "ifnull(module_version, 0), " +
                     "ifnull(cart_version, '') " +
                     "FROM Stores_old");

             db.execSQL("DROP TABLE Stores_old");
         }

        // Each remaining column add is checked and wrapped separately, so a failure is logged and
        // the next add still runs. After the version 20 rebuild these columns already exist and
        // the checks skip them.
        try {
            if(oldVersion < 21 && !columnExists(db, "Stores", "use_ion"))
            {
                db.execSQL("ALTER TABLE Stores ADD COLUMN use_ion INTEGER NOT NULL DEFAULT 0");
            }
        } catch (SQLException sqlEx){
            Logger.logException(sqlEx);
        }

        try {
            // Checked on every upgrade, whatever oldVersion is.
            if(!columnExists(db, "Stores", "show_not_registered_customers"))
            {
                db.execSQL("ALTER TABLE Stores ADD COLUMN show_not_registered_customers INTEGER NOT NULL DEFAULT 1");
            }
        } catch (SQLException sqlEx){
            Logger.logException(sqlEx);
        }

        try {
            if(!columnExists(db, "Stores", "show_customer_without_orders"))
            {
                db.execSQL("ALTER TABLE Stores ADD COLUMN show_customer_without_orders INTEGER NOT NULL DEFAULT 1");
            }
        } catch (SQLException sqlEx){
            Logger.logException(sqlEx);
        }

        try {
            if(!columnExists(db, "Stores", "play_notification_signal_until_it_is_reviewed"))
            {
                db.execSQL("ALTER TABLE Stores ADD COLUMN play_notification_signal_until_it_is_reviewed INTEGER NOT NULL DEFAULT 0");
            }
        } catch (SQLException sqlEx){
            Logger.logException(sqlEx);
        }
    }

    /**
     * Runs only when the older database file exists. That file is deleted either after its stores
     * are copied into Stores, or without copying when Stores already has rows.
     */
    public synchronized void migrateLegacyDatabase() {
        // Location of the older database file inside the app's private database directory.
        String path = context.getDir("database", Context.MODE_PRIVATE).getPath() + File.separator + "file__0" + File.separator + "0000000000000001.db";

        if (context.getDatabasePath(path).exists() == false) {
            return;
        }

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = null;
        if (db != null) {
            // Makes sure Stores exists in the current layout, so the count query below has a table
            // to read.
            db.execSQL("CREATE TABLE IF NOT EXISTS Stores (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                        "store_title TEXT NOT NULL DEFAULT '', " +
                        "store_url TEXT NOT NULL DEFAULT '', " +
                        "username TEXT NOT NULL DEFAULT '', " +
                        "userpass TEXT NOT NULL DEFAULT '', " +
                        "ask_pass INTEGER NOT NULL DEFAULT 0, " +
                        "get_title INTEGER NOT NULL DEFAULT 1, " +
                        "order_statuses TEXT NOT NULL DEFAULT '', " +
                            "store_group_id INTEGER NOT NULL DEFAULT -1, " +
                            "currency TEXT NOT NULL DEFAULT '', " +
                            "status_colors TEXT NOT NULL DEFAULT '', " +
                            "session_key TEXT, " +
                            "SSLProtocol TEXT NOT NULL DEFAULT 'no SSL', " +
                            "url_with_store_code INTEGER NOT NULL DEFAULT 0, " +
                            "connection_type INTEGER NOT NULL, " +
                            "show_store_name INTEGER NOT NULL DEFAULT 0, " +
                            "push_new_order INTEGER NOT NULL DEFAULT 1, " +
                            "play_notification_signal_until_it_is_reviewed INTEGER NOT NULL DEFAULT 0, " +
                            "push_statuses TEXT NOT NULL DEFAULT '', " +
                            "push_new_customer INTEGER NOT NULL DEFAULT 1, " +
                            "show_product_thumb INTEGER NOT NULL DEFAULT 1, " +
                            "module_version INTEGER NOT NULL DEFAULT 0, " +
                            "cart_version TEXT NOT NULL DEFAULT '', " +
                            "http_request_method TEXT NOT NULL DEFAULT 'POST'," +
                            "show_not_registered_customers INTEGER NOT NULL DEFAULT 1, " +
                            "show_customer_without_orders INTEGER NOT NULL DEFAULT 1, " +
                            "use_ion INTEGER NOT NULL DEFAULT 0)");

            // COUNT(*) yields a single row; the loop below reads its value as a string.
            cursor = db.rawQuery("SELECT COUNT(*) AS column_count FROM Stores", null);
        }

        String recordCount = "0";
        if (cursor != null && cursor.moveToFirst()) {
            do {
                recordCount = cursor.getString(cursor.getColumnIndex("column_count"));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        // The string count is turned into a number with VersionUtils.parseInt.
        int count = VersionUtils.parseInt(recordCount);
        // Existing stores take precedence: the older file is deleted without importing, so its
        // rows are not merged with the current ones.
        if (count > 0) {
            context.getDatabasePath(path).delete();
            return;
        }

        // Opened read-only; its rows are read through a cursor and inserted into the current
        // database one at a time.
        SQLiteDatabase db_old = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        Cursor none_cursor = db_old.query("Stores", null, null, null, null, null, null);

        if(none_cursor.moveToFirst()) {
            do {
                String order_statuses = "";
                // Older files may lack order_statuses, and a missing column leaves the empty
                // default.
                if(none_cursor.getColumnIndex("order_statuses") > -1) {
                    order_statuses = none_cursor.getString(none_cursor.getColumnIndex("order_statuses"));
                }

                // The literal text "null" is treated the same as a missing value.
                if(order_statuses == null || order_statuses.equals("null")) {
                    order_statuses = "";
                }

                // Only these seven fields are carried over, plus connection_type set by the same
                // rule as migrateStorePreferences. Every other column is left to the table definition.
                ContentValues contentValues = new ContentValues();
                String legacy_url = none_cursor.getString(none_cursor.getColumnIndex("store_url"));
                // Gives 0 when the URL contains the base of MainApp.urlTemplate without its ?mob=1
                // suffix, and 1 otherwise; a null URL gives 1.
                contentValues.put("connection_type", legacy_url != null && legacy_url.contains(MainApp.urlTemplate.replace("?mob=1", "")) ? 0 : 1);
                contentValues.put("store_title", none_cursor.getString(none_cursor.getColumnIndex("store_title")));
                contentValues.put("store_url", none_cursor.getString(none_cursor.getColumnIndex("store_url")));
                contentValues.put("username", none_cursor.getString(none_cursor.getColumnIndex("username")));
                contentValues.put("userpass", none_cursor.getString(none_cursor.getColumnIndex("userpass")));
                contentValues.put("get_title", none_cursor.getString(none_cursor.getColumnIndex("get_title")));
                contentValues.put("ask_pass", none_cursor.getString(none_cursor.getColumnIndex("ask_pass")));
                contentValues.put("order_statuses", order_statuses);

                if (db != null) {
                    db.insert("Stores", null, contentValues);
                }
            } while(none_cursor.moveToNext());
        }

        none_cursor.close();
        db_old.close();

        // Deleting the file after the copy makes the next call return at the existence check.
        context.getDatabasePath(path).delete();
    }

    /**
     * Reads column names from a query of at most one row. The names come from the statement, so an
     * empty table still reports its columns. Errors while looking up the index are logged and
     * reported as false.
     */
    private boolean columnExists(SQLiteDatabase db, String tableName, String columnName) {
        Cursor cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0,1", null);
        try {
            int index = cursor.getColumnIndex(columnName);
            return index > -1;
        } catch (Exception e) {
            Logger.logException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return false;
    }

    /**
     * Called from onUpgrade with the database being upgraded. For each store row, in id order, it
     * normalises store_url, sets use_ssl and connection_type from it, and moves per-store
     * preference values into the row. Each preference key is removed right after it is read.
     */
    public synchronized void migrateStorePreferences(SQLiteDatabase db) {
        Cursor cursor = null;
        if (db != null) {
            try {
                // If the query fails, the method logs the error and returns without changing
                // anything.
                cursor = db.query("Stores", null, null, null, null, null, "id");
            } catch (Exception ex) {
                Logger.logException(ex);
                return;
            }
        }

        // Get SQLite database store records
        if (cursor != null) {
            PreferenceController preferenceController = new PreferenceController(context);
            if(cursor.moveToFirst()){
                do {
                    int store_id = cursor.getInt(cursor.getColumnIndex("id"));
                    String store_url = cursor.getString(cursor.getColumnIndex("store_url"));

                    ContentValues contentValues = new ContentValues();
                    if(store_url.contains("https://")) {
                        store_url = store_url.replace("https://", "");
                        contentValues.put("use_ssl", 1);
                    }
                    else {
                        store_url = store_url.replace("http://", "");
                        contentValues.put("use_ssl", 0);
                    }

                    // Preference keys are the store id followed by a suffix, for example
                    // 7_url_with_store_code for store 7.
                    int tempInt = preferenceController.getInt(store_id + "_url_with_store_code");
                    preferenceController.remove(store_id + "_url_with_store_code");
                    contentValues.put("url_with_store_code", tempInt);

                    String baseUrl = MainApp.urlTemplate.replace("?mob=1", "");
                    // URLs on the hosted base get connection_type 0 and have that base removed;
                    // all others get 1.
                    if(store_url.contains(baseUrl)) {
                        contentValues.put("connection_type", 0);
                        store_url = store_url.replace(baseUrl, "");
                    } else {
                        contentValues.put("connection_type", 1);
                    }

                    if(store_url.contains("index.php")) {
                        store_url = store_url.replace("index.php", "");
                    }

                    // Collapses double slashes left inside the path once the scheme has been
                    // removed.
                    if(store_url.contains("//")) {
                        store_url = store_url.replace("//", "/");
                    }

                    if (store_url.length() > 0 && store_url.charAt(store_url.length() - 1) == '/') {
                        store_url = store_url.substring(0, store_url.length() - 1);
                    }

                    if(store_url.contains("mobile-bridge.php?mob=1")) {
                        store_url = store_url.replace("mobile-bridge.php?mob=1", "");
                    }

                    if(store_url.contains(".php")) {
                        int pos = store_url.lastIndexOf("/");
                        if(pos != -1) {
                            store_url = store_url.substring(0, pos);
                        }
                    }

                    store_url = store_url.replace(" ", "");
                    // An empty result is not written, so the row keeps its previous store_url.
                    if(store_url.isEmpty()== false) {
                        contentValues.put("store_url", store_url);
                    }

                    // Show store name in the list
                    tempInt = preferenceController.getInt(store_id + "_show_store_name");
                    preferenceController.remove(store_id + "_show_store_name");
                    contentValues.put("show_store_name", tempInt);

                    // New order push notification
                    String tempString = preferenceController.getStringOrNull(store_id + "_receivePushNotifNewOrder");
                    preferenceController.remove(store_id + "_receivePushNotifNewOrder");
                    // Only a stored value other than true or disabled turns the push off; for
                    // example, false gives 0. A missing key or either of those two values gives 1.
                    if(tempString != null && !tempString.equals("true") && !tempString.equals("disabled")) {
                        contentValues.put("push_new_order", 0);
                    } else {
                        contentValues.put("push_new_order", 1);
                    }

                    // Store Order Statuses for push notifications
                    tempString = preferenceController.getString(store_id + "_push_notif_order_statuses");
                    preferenceController.remove(store_id + "_push_notif_order_statuses");
                    contentValues.put("push_statuses", tempString);

                    // New customer push notification
                    tempString = preferenceController.getStringOrNull(store_id + "_receivePushNotifNewCustomer");
                    preferenceController.remove(store_id + "_receivePushNotifNewCustomer");
                    // Same rule as for new orders, applied to the new-customer preference.
                    if(tempString != null && !tempString.equals("true") && !tempString.equals("disabled")) {
                        contentValues.put("push_new_customer", 0);
                    } else {
                        contentValues.put("push_new_customer", 1);
                    }

                    // Show order products thumbnails
                    tempInt = preferenceController.getIntOrDefault(store_id + "_show_product_thumbs", 1);
                    preferenceController.remove(store_id + "_show_product_thumbs");
                    // getIntOrDefault supplies 1 when the key is absent, which matches the column
                    // default.
                    contentValues.put("show_product_thumb", tempInt);

                    // One update per store writes all the collected values at once, matched by id.
                    db.update("Stores", contentValues, "id = ?", new String[] {String.valueOf(store_id)});
                } while(cursor.moveToNext());
            }

            // Reached only when a cursor was obtained; a null db leaves the cursor null and skips
            // this block.
            cursor.close();
        }
    }
}
