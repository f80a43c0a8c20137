/*
 * Persists store connections in the Stores table of the database shared through
 * StoreDatabaseHelper, mapping rows to ServerConfig objects and back. Reads go through
 * queryStoreMap, which turns one row into a string map and fills defaults for optional columns;
 * readStore then parses that map into ServerConfig fields. Writes go through toContentValues. The
 * partial updates (SSL protocol, session key with versions, use_ion) change only their columns,
 * keyed by id. Every method is synchronized on the DAO instance, and when the helper gives no
 * database most fall back to null, an empty result, -1 or 0.
 */
package com.tordabex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tordabex.connection.ConnectionItem;
import com.tordabex.connection.ServerConfig;
import com.tordabex.util.StoreDatabaseHelper;
import com.tordabex.util.VersionUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Database access for connections (stores).
 */
public class StoreDao {

	/**
	 * Used only to look up the shared StoreDatabaseHelper. Each method asks for the database again
	 * instead of keeping a handle.
	 */
	private Context context;

	public StoreDao(Context context) {
		this.context = context;
	}

	/**
	 * Delegates to the shared database helper.
	 */
	public synchronized void close() {
		StoreDatabaseHelper helper = StoreDatabaseHelper.getInstance(context);
		// The only work done is the helper's migrateLegacyDatabase call; no database handle or
		// cursor is closed here.
		helper.migrateLegacyDatabase();
	}

	/**
	 * Loads id and title of every store, ordered by id.
	 * 
	 * @return list of stores, or null when no database is available
	 */
	 public synchronized ArrayList<ConnectionItem> loadStores()
	 {	   
		   SQLiteDatabase db = StoreDatabaseHelper.getInstance(context)
					.getReadableDatabase();
		   
		   ArrayList<ConnectionItem> all = new ArrayList<ConnectionItem>();
		   
		   // Callers have to tell a null result (no database) apart from an empty list (no rows,
		   // or a query that threw).
		   if (db == null)
		   {
			   return null;
		   }
		   
		   Cursor cursor;
		   try
		   {
		      cursor = db.query("Stores",
		         null, null, null, null, null, "id");
		   }
		   catch (Exception e)
		   {
			  // A query that throws, for example on a missing table, yields the empty list instead
			  // of propagating the exception.
			  return all; 
		   }
		  
		   if (cursor != null)
		   {
			  if (cursor.moveToFirst()) 
			  {
				  do
				  {
					  String id = cursor.getString(cursor.getColumnIndex( "id" ) );
					  
					  String getTitle = cursor.getString(cursor.getColumnIndex( "store_title" ) );

					  if (getTitle != null)
					  {
						  // Turns the escaped sequence backslash-quote back into a plain single
						  // quote. A null title becomes an empty string, so every ConnectionItem
						  // gets text.
						  getTitle = getTitle.replace("\\'", "\'");
					  }
					  else
						  getTitle = "";
					  
					  all.add(new ConnectionItem(VersionUtils.parseInt( id ), getTitle));
				  }
				  while (cursor.moveToNext());
			   }	
			  cursor.close();
		   }
		   
		   return all;
	   }

	/**
	 * Find a matching connection id by a column value.
	 *
	 * If there are multiple matches, the first match is returned,
	 * unless {@code getTitle > 0} and a match has that id (then that id is returned).
	 *
	 * If {@code serverId > 0}, the group filter uses that group id, otherwise stores without a group.
	 */
	public synchronized int findStoreId(String column, String value, int serverId, int getTitle) {
		SQLiteDatabase db = StoreDatabaseHelper.getInstance(context).getReadableDatabase();

		// Stays -1 when there is no database or no row matches.
		int result = -1;
		// With no group given, only stores whose store_group_id is '-1' or empty are searched. A
		// positive serverId limits the search to that one group instead; for example, 5 adds AND
		// store_group_id = '5'.
		String groupFilter = " AND (store_group_id = '-1' OR store_group_id = '') ";
		if (serverId > 0) {
			groupFilter = " AND store_group_id = '" + serverId + "' ";
		}

		if (db != null) {
			Cursor cursor = null;
			try {
				// The column name goes into the SQL text as given, so it must be a real Stores
				// column. The value is bound three times, as a contains, a prefix and a suffix
				// pattern: "shop" becomes "%shop%", "shop%" and "%shop".
				cursor = db.rawQuery(
					"SELECT id" +
					" FROM Stores" +
					" WHERE (" +
					column + " LIKE ?" +
					" OR " +
					column + " LIKE ?" +
					" OR " +
					column + " LIKE ?)" +
					groupFilter,
					new String[] { "%" + value + "%", value + "%", "%" + value }
				);

				if ((cursor != null) && (cursor.getCount() > 0)) {
					if (cursor.moveToFirst()) {
						// k counts rows so that the first match is kept as the default result.
						int k = 0;
						do {
							String id = cursor.getString(cursor.getColumnIndex("id"));
							int current = VersionUtils.parseInt(id);

							if (k == 0) {
								result = current;
							}

							// A later row can replace the default only if its id equals a positive
							// getTitle. For example, matches 2, 5 and 9 give 5 when getTitle is 5,
							// and 2 when getTitle is 4.
							if (getTitle > 0 && getTitle == current) {
								result = current;
							}

							k++;
						} while (cursor.moveToNext());
					}
				}
			} finally {
				// Closing in finally releases the cursor even when reading a row throws.
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		return result;
	}

	/**
	 * @return the first store ordered by id, or null if there is none
	 */
    public synchronized ServerConfig getDefaultStore()
	{
		// Id 0 with limit "1" makes queryStoreMap skip the id filter and, because it orders by id,
		// return the row with the lowest id.
		return readStore(0, "1");
	}

	/**
	 * @return the store with the given id, or null if there is none
	 */
    public synchronized ServerConfig getStore(int connectionId)
	{
		// An id of 0 or below reaches queryStoreMap with no limit, which gives an empty map, so
		// the result is null.
		return readStore(connectionId, null);
	}

	/**
	 * @return ServerConfig object, or null when no row was found
	 */
	private synchronized ServerConfig readStore(int getTitle, String limit){
	 
      HashMap<String, String> selectedValues = queryStoreMap(getTitle, limit);
	  
	  // An empty map means no row was selected.
	  if(selectedValues!=null && selectedValues.size()>0)
	  {
		  
		  // Each column maps to the field named after it. This pairing must stay in step with
		  // toContentValues, or a saved value comes back in another field.
		  ServerConfig _selectedStore = new ServerConfig();
		  // Numeric columns arrive as strings and go through VersionUtils.parseInt. Text columns
		  // are copied as read, including the defaults queryStoreMap put in for optional columns.
		  _selectedStore.id = VersionUtils.parseInt(selectedValues.get( "store_id" ));
		  _selectedStore.storeTitle = selectedValues.get( "store_title" );
		  _selectedStore.serverAddress = selectedValues.get( "store_url" );
		  _selectedStore.username = selectedValues.get( "username" );
		  _selectedStore.userpass = selectedValues.get( "userpass" );
		  _selectedStore.askPass = VersionUtils.parseInt(selectedValues.get( "ask_pass" ));
		  _selectedStore.fetchTitle = VersionUtils.parseInt(selectedValues.get( "get_title" ));
		  _selectedStore.orderStatuses = selectedValues.get( "order_statuses" );
		  _selectedStore.storeGroupId = VersionUtils.parseInt(selectedValues.get( "store_group_id" ));
		  _selectedStore.currency = selectedValues.get( "currency" );
		  _selectedStore.statusColors = selectedValues.get( "status_colors" );
		  _selectedStore.sessionKey = selectedValues.get( "session_key" );
		  _selectedStore.tlsVersion = selectedValues.get( "SSLProtocol" );
		  _selectedStore.urlWithStoreCode = VersionUtils.parseInt(selectedValues.get( "url_with_store_code" ));
		  _selectedStore.connectionType = VersionUtils.parseInt(selectedValues.get( "connection_type" ));
		  _selectedStore.showStoreName = VersionUtils.parseInt(selectedValues.get( "show_store_name" ));
		  _selectedStore.pushNewOrder = VersionUtils.parseInt(selectedValues.get( "push_new_order" ));
		  _selectedStore.playNotificationUntilReviewed = VersionUtils.parseInt(selectedValues.get( "play_notification_signal_until_it_is_reviewed" ));
		  _selectedStore.pushStatuses = selectedValues.get( "push_statuses" );
		  _selectedStore.pushNewCustomer = VersionUtils.parseInt(selectedValues.get( "push_new_customer" ));
		  _selectedStore.showProductThumb = VersionUtils.parseInt(selectedValues.get( "show_product_thumb" ));
		  _selectedStore.moduleVersion = VersionUtils.parseInt(selectedValues.get( "module_version" ));
		  // Cart version and HTTP method go through setters rather than direct field writes, so
		  // any conversion happens inside ServerConfig.
		  _selectedStore.setCartVersion( selectedValues.get( "cart_version" ) );
		  _selectedStore.setHttpMethod( selectedValues.get( "http_request_method" ) );
		  _selectedStore.useIon = VersionUtils.parseInt(selectedValues.get( "use_ion" ));
	      _selectedStore.showNotRegisteredCustomers = VersionUtils.parseInt(selectedValues.get( "show_not_registered_customers" ));
		  _selectedStore.showCustomerWithoutOrders = VersionUtils.parseInt(selectedValues.get( "show_customer_without_orders" ));
		  
		  return _selectedStore;
	  }
	  else
		  return null;
}
  
	/**
	 * Reads the columns of a store into a map.
	 * Selects by id when {@code getTitle > 0}, otherwise limits the result with {@code limit}.
	 *
	 * @return HashMap<String, String>, empty when nothing was selected
	 */
	private synchronized HashMap<String, String> queryStoreMap(int getTitle, String limit){
	   // Returned unchanged when nothing is selected, so callers test for size 0 rather than for
	   // null.
	   HashMap<String, String> contactSet = new HashMap<String, String>();

	   // Without an id or a limit the query would read every store and keep only the last one, so
	   // this case is refused before the database is opened.
	   if (getTitle <= 0 && limit == null){
	      return contactSet;
	   }
	  
	   SQLiteDatabase db = StoreDatabaseHelper.getInstance(context).getReadableDatabase();
	   
	   String args = null;
	   String[] argsArr = null;
	   
	   if (getTitle > 0)
	   {
		   // A positive id becomes the where clause; a limit, if given, still applies on top.
		   argsArr = new String[] { String.valueOf(getTitle) };
		   args = "id = ?";
	   }
	   
	   if(db!=null)
	   {
		   Cursor cursor = db.query("Stores",
	         null,
	         args,
	         argsArr,
	         null,
	         null,
	         "id", limit);
	   
		   if (cursor != null){
		      if(cursor.moveToFirst()) 
		        {
		        // Every row writes into the same map, so later rows would overwrite earlier
		        // values. The id filter or limit "1" used by the callers here keeps it to one row.
		        do {
		    	   String getTitle2 = "";
		    	  // optional column
		    	  if (cursor.getColumnIndex( "store_title" ) > -1) {
		    		  getTitle2 = cursor.getString(cursor.getColumnIndex( "store_title" ) );

		    		  if (getTitle2 == null)
		    			  getTitle2 = "";
		    		  else
		    			  getTitle2 = getTitle2.replace("\\'", "\'");
		    	  }
		    	  
		    	  String apiKey = "";
		    	  // optional column
		    	  if (cursor.getColumnIndex( "status_colors" )  > -1) {
		    		 apiKey = cursor.getString(cursor.getColumnIndex( "status_colors" ) );

		    		  if (apiKey == null)
		    			  apiKey = "";
		    		  else
		    			  apiKey = apiKey.replace("\\'", "\'");
		    	  }

		    	  String username = "";
		    	  if (cursor.getColumnIndex( "currency" )  > -1) 
		    	  {
		    		 username = cursor.getString(cursor.getColumnIndex( "currency" ) );

		    		  if (username == null)
		    			  username = "";
		    	  }
		    	  
		    	  // A missing or null group id becomes "-1", the same value findStoreId treats as
		    	  // no group.
		    	  String folder = "-1";
		    	  if (cursor.getColumnIndex( "store_group_id" )  > -1)
		    	  {
		    		  folder = cursor.getString(cursor.getColumnIndex( "store_group_id" ) );

		    		  if (folder == null)
		    			  folder = "-1";
		    	  }
		    	  
		    	  // Unlike the other optional columns, a null session_key stays null here.
		    	  String login = "";
		    	  if (cursor.getColumnIndex( "session_key" )  > -1)
		    	  {
		    		  login = cursor.getString(cursor.getColumnIndex( "session_key" ) );
		    	  }
		    		    		  
		    	  contactSet.put("store_id", cursor.getString(cursor.getColumnIndex( "id" ) ));
		    	  contactSet.put("store_title", getTitle2);
			      // Every space is removed from the stored URL before it goes into the map.
			      contactSet.put("store_url", cursor.getString(cursor.getColumnIndex( "store_url" ) ).replace(" ", ""));
			      contactSet.put("username", cursor.getString(cursor.getColumnIndex( "username" ) ) );
			      contactSet.put("userpass", cursor.getString(cursor.getColumnIndex( "userpass" ) ) );
			      contactSet.put("ask_pass", cursor.getString(cursor.getColumnIndex( "ask_pass" ) ) );
			      contactSet.put("get_title", cursor.getString(cursor.getColumnIndex( "get_title" ) ) );
			      contactSet.put("order_statuses", cursor.getString(cursor.getColumnIndex( "order_statuses" ) ));
			      contactSet.put("store_group_id", folder);
			      contactSet.put("currency", username);
			      contactSet.put("status_colors", apiKey);
			      contactSet.put("session_key", login);
			      // The remaining columns are read without presence checks, so they must exist in
			      // the table.
			      contactSet.put("SSLProtocol", cursor.getString(cursor.getColumnIndex( "SSLProtocol" )));
			      contactSet.put("url_with_store_code", cursor.getString(cursor.getColumnIndex( "url_with_store_code" ) ) );
			      contactSet.put("connection_type", cursor.getString(cursor.getColumnIndex( "connection_type" ) ) );
			      contactSet.put("show_store_name", cursor.getString(cursor.getColumnIndex( "show_store_name" ) ) );
			      contactSet.put("push_new_order", cursor.getString(cursor.getColumnIndex( "push_new_order" ) ) );
			      contactSet.put("play_notification_signal_until_it_is_reviewed", cursor.getString(cursor.getColumnIndex( "play_notification_signal_until_it_is_reviewed" ) ) );
			      contactSet.put("push_statuses", cursor.getString(cursor.getColumnIndex( "push_statuses" ) ) );
			      contactSet.put("push_new_customer", cursor.getString(cursor.getColumnIndex( "push_new_customer" ) ) );
			      contactSet.put("show_product_thumb", cursor.getString(cursor.getColumnIndex( "show_product_thumb" ) ) );
			      contactSet.put("module_version", cursor.getString(cursor.getColumnIndex( "module_version" ) ) );
			      contactSet.put("cart_version", cursor.getString(cursor.getColumnIndex( "cart_version" ) ) );
			      contactSet.put("http_request_method", cursor.getString(cursor.getColumnIndex( "http_request_method" ) ) );
			      contactSet.put("use_ion", cursor.getString(cursor.getColumnIndex( "use_ion" ) ) );
			      contactSet.put("show_not_registered_customers", cursor.getString(cursor.getColumnIndex( "show_not_registered_customers" ) ) );
			      contactSet.put("show_customer_without_orders", cursor.getString(cursor.getColumnIndex( "show_customer_without_orders" ) ) );
		        } while (cursor.moveToNext());       
		        }
		      
		      cursor.close();
		   }
	   }
	   return contactSet;  
	 }
	   
	/**
       @param connectionId
       @return HashMap<String, String> with the columns of the store
		 */
	   public synchronized HashMap<String, String> getStoreMap(int connectionId)
		{
			// Gives the raw string map of one store; an id of 0 or below gives an empty map.
			return queryStoreMap(connectionId, null);
		} 
		
	
	   /**
		* @return the new Store id in the database as int
		 */
		public synchronized int insertStore(ServerConfig store)
		{
			// The values come from toContentValues, so a positive store.id is inserted as given,
			// while 0 or below lets SQLite choose the id.
			return insertValues(toContentValues(store));
		}
		
			   /**
			   @param cv
			   @return the new Store id in the database as int, 0 when no database is available
			 */
			private synchronized int insertValues(ContentValues cv)
			{
				SQLiteDatabase db = StoreDatabaseHelper.getInstance(context)
				.getWritableDatabase();
				
				// SQLiteDatabase.insert returns the new row id, or -1 on error, and that long is
				// narrowed to int here.
				return (int)(db != null ? db.insert("Stores",
			                                 null, cv) : 0);
			}
				
			/**
			 * Updates all columns of the store except its id.
			 */
			public synchronized void updateStore(ServerConfig store)
			{
			   ContentValues cv = toContentValues(store);
			   // toContentValues may add id; removing it keeps the primary key out of the update,
			   // so only the other columns change.
			   cv.remove("id");// id dont updates
			   
			   // Nothing is written when store.id is 0 or below, because updateValues refuses such
			   // ids.
			   updateValues(cv, store.id);
			}

			/**
			   Updates the store with the given id; ids <= 0 are ignored.
			   
			   @param cv
			 */
			public synchronized void updateValues(ContentValues cv, int getTitle)
			{
				// The second parameter is the row id. At 0 or below the method returns without
				// opening the database.
				if ( getTitle <= 0 ){
				      return;
				   }
				   
				   SQLiteDatabase db = StoreDatabaseHelper.getInstance(context)
					.getWritableDatabase();
				   if(db!=null)
					   db.update(
					     "Stores", cv, "id = ?",
					     new String[] {String.valueOf(getTitle)} );
			}
			
			/**
			   Stores the SSL protocol of a connection; null is stored as an empty string.
			 */
			public synchronized void updateSslProtocol(int connectionId, String protocol) {
				if (connectionId <= 0){
				      return;
				   }
				
				// Only the SSLProtocol column changes; the rest of the row is left as it was.
				if (protocol == null)
					protocol = "";
				
				ContentValues cv = new ContentValues();
				
				cv.put( "SSLProtocol", protocol );

				SQLiteDatabase db = StoreDatabaseHelper.getInstance(context).getWritableDatabase();
				
				if(db!=null)
				db.update(
				"Stores", cv, "id = ?",
				new String[] {String.valueOf(connectionId)} );
			}
			

			/**
			   Stores session key, module version and cart version of the store.
			 */
			public synchronized void updateSessionKey(ServerConfig store) {
				if (store.id <= 0){
				      return;
				   }
				
				// Writes back into the caller's object: a null sessionKey becomes an empty string both
				// in the row and in store.
				if (store.sessionKey == null)
					store.sessionKey = "";
				ContentValues cv = new ContentValues();
				
				cv.put( "session_key", store.sessionKey );
				
				// Both version columns are written in the same update as the key, so the three
				// change together.
				cv.put( "module_version", store.moduleVersion );
				
				cv.put( "cart_version", store.getCartVersion() );
				
				SQLiteDatabase db = StoreDatabaseHelper.getInstance(context)
				.getWritableDatabase();
				
				if(db!=null)
				db.update(
				"Stores", cv, "id = ?",
				new String[] {String.valueOf(store.id)} );
			}
			
			
			/**
			   @return the number of deleted rows
			 */
			public synchronized int deleteStore(int getTitle)
			{  
			   SQLiteDatabase db = StoreDatabaseHelper.getInstance(context)
				.getWritableDatabase();
			    
			   // Returns 0 when there is no database or no row has that id.
			   return db != null ? db.delete("Stores", "id = ?", new String[] { String.valueOf( getTitle ) }) : 0;
			}
			/**
			 * A new column has to be added in three places to round-trip: here, in queryStoreMap
			 * and in readStore.
			 */
			private ContentValues toContentValues(ServerConfig store)
			{
				ContentValues cv = new ContentValues();
				
				// id is written only when positive, which lets insertStore create rows whose id
				// SQLite assigns.
				if (store.id > 0)
				cv.put( "id", store.id );// id key of sqlite is a number
				cv.put( "store_title", store.storeTitle );
				cv.put( "store_url", store.serverAddress );
				cv.put( "username", store.username );
				cv.put( "userpass", store.userpass );
				cv.put( "ask_pass", store.askPass );
				cv.put( "get_title", store.fetchTitle );
				cv.put( "order_statuses", store.orderStatuses );
				cv.put( "store_group_id", store.storeGroupId );
				cv.put( "currency", store.currency );
				cv.put( "status_colors", store.statusColors );
				cv.put( "session_key", store.sessionKey );
				cv.put( "SSLProtocol", store.tlsVersion );
				cv.put( "url_with_store_code", store.urlWithStoreCode );
				cv.put( "connection_type", store.connectionType );
				cv.put( "show_store_name", store.showStoreName );
				cv.put( "push_new_order", store.pushNewOrder );
				cv.put( "play_notification_signal_until_it_is_reviewed", store.playNotificationUntilReviewed );
				cv.put( "push_statuses", store.pushStatuses );
				cv.put( "push_new_customer", store.pushNewCustomer );
				cv.put( "show_product_thumb", store.showProductThumb );
				cv.put( "module_version", store.moduleVersion );
				cv.put( "cart_version", store.getCartVersion() );
				
				cv.put( "http_request_method", store.getHttpMethod() );
				
				cv.put( "use_ion", store.useIon );
				
				cv.put( "show_not_registered_customers", store.showNotRegisteredCustomers );
				
				cv.put( "show_customer_without_orders", store.showCustomerWithoutOrders );

				return cv;
			}
	
			/**
			   Stores the use_ion flag of the store.
			 */
			public synchronized void updateUseIon(ServerConfig store) {
				if (store.id <= 0){
				      return;
				   }
				
				if (store.sessionKey == null)
					store.sessionKey = "";
				
				ContentValues cv = new ContentValues();
				// Only use_ion is written to the row. The sessionKey default above changes the
				// caller's object but not the database.
				cv.put( "use_ion", store.useIon );
				
				SQLiteDatabase db = StoreDatabaseHelper.getInstance(context)
				.getWritableDatabase();
				
				if(db!=null)
				db.update(
				"Stores", cv, "id = ?",
				new String[] {String.valueOf(store.id)} );
			}

			
			
			public synchronized int getPlayNotificationSignal(int connectionId) {
				Cursor cursor = null;
				int result = 0;

				SQLiteDatabase db = StoreDatabaseHelper.getInstance(context)
						.getReadableDatabase();
				// The result stays 0 when there is no database or no store has that id.
				if(db!=null)
				{
					try {
						cursor = db.rawQuery(
								"SELECT play_notification_signal_until_it_is_reviewed FROM Stores"
										+ " WHERE id"
										+ " = '" + connectionId + "'", null);

						if (cursor.moveToFirst()) {
							// Index 0 is the single selected column, read as an int flag.
							result = cursor.getInt(0);
						}
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}
				}

				return result;
			}

}
