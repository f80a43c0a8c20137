/*
 * Reads, bulk-inserts and deletes rows of Store_Group_Shops, which are keyed both by connection
 * (conn_id) and by group (group_id). The read builds its filter from whichever of the two ids is
 * positive, while the delete always binds both. Methods are synchronized on the DAO instance and
 * return an empty list or 0 when StoreDatabaseHelper gives no database.
 */
package com.tordabex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tordabex.util.StoreDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class StoreGroupShopDao {

	private Context context;

	public StoreGroupShopDao(Context context) {
		this.context = context;
	}
	
	public synchronized List<ContentValues> getStoreGroupShops(int connectionId, int groupId) {
		SQLiteDatabase db = StoreDatabaseHelper.getInstance(context).getReadableDatabase();
		List<ContentValues> result = new ArrayList<ContentValues>();

		String[] whereArgs =  null;
		String whereClause = null;

		// For example, ids (3, 7) give "conn_id = ? AND group_id =?" with {"3","7"}, and (0, 7)
		// gives "group_id =?" with {"7"}. With (0, 0) there is no filter, and every shop row is
		// returned.
		if (connectionId > 0) {
			whereClause = "conn_id = ?";
			whereArgs = new String[] { String.valueOf(connectionId) };
		}

		// A positive groupId rebuilds the argument array, so any connection id and the group id are
		// bound in the same order as the placeholders.
		if (groupId > 0) {
			whereClause = whereClause == null ? "group_id =?" : whereClause + " AND group_id =?";
			whereArgs = whereArgs == null ? new String[] { String.valueOf(groupId) }
					: new String[] { String.valueOf(connectionId), String.valueOf(groupId) };
		}
		
		if (db != null) {
			Cursor cursor = db.query("Store_Group_Shops", null, whereClause,
					whereArgs, null, null,  null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						// Each shop row is reduced to its id_shop and name.
						ContentValues cv = new ContentValues();
						cv.put("id_shop", cursor.getString(cursor.getColumnIndex( "id_shop" ) ));
						cv.put("name", cursor.getString(cursor.getColumnIndex( "name" ) ));
						result.add(cv);
					} while (cursor.moveToNext());
				}

				cursor.close();
			}

		}

		return result;
	}
	
	public synchronized void saveStoreGroupShops(List<ContentValues> cv) {

		// An empty list skips opening the database. Otherwise each map is inserted unchanged into
		// Store_Group_Shops.
		if (cv.size() > 0) {
			SQLiteDatabase db = StoreDatabaseHelper.getInstance(context)
					.getWritableDatabase();
			if (db != null) {
				for (ContentValues item : cv)
				{
					db.insert("Store_Group_Shops", null, item);
				}
			}
		}

	}

	public synchronized int deleteStoreGroupShops(int connectionId, int groupId) {
		SQLiteDatabase db = StoreDatabaseHelper.getInstance(context)
				.getWritableDatabase();

		// Both ids are always bound, so a call removes the shops of one group within one
		// connection. Passing 0 for either id matches only rows stored with 0.
		return db != null ? db.delete("Store_Group_Shops",
				 "conn_id = ? AND group_id =?",
				new String[] { String.valueOf(connectionId), String.valueOf(groupId) }) : 0;
	}

}
