/*
 * Reads, bulk-inserts and deletes rows of the Store_Statuses table for each connection id, through
 * the database shared by StoreDatabaseHelper. All methods are synchronized on the DAO instance.
 * When there is no database, a read returns an empty list and a delete reports 0 rows.
 */
package com.tordabex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tordabex.util.StoreDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class StoreStatusDao {

	private Context context;

	public StoreStatusDao(Context context) {
		this.context = context;
	}
	
	public synchronized List<ContentValues> getStoreStatuses(int connectionId) {
		SQLiteDatabase db = StoreDatabaseHelper.getInstance(context).getReadableDatabase();
		List<ContentValues> result = new ArrayList<ContentValues>();

		String[] whereArgs =  null;
		String whereClause = null;

		// Unlike the other per-connection reads here, an id of 0 still filters (conn_id = 0); only
		// a negative id returns the statuses of all connections.
		if (connectionId > -1) {
			whereClause = "conn_id = ?";
			whereArgs = new String[] { String.valueOf(connectionId) };
		}

		if (db != null) {
			Cursor cursor = db.query("Store_Statuses", null, whereClause,
					whereArgs, null, null,  null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						// Each status is reduced to its code and name.
						ContentValues cv = new ContentValues();
						cv.put("code", cursor.getString(cursor.getColumnIndex( "code" ) ));
						cv.put("name", cursor.getString(cursor.getColumnIndex( "name" ) ));
						result.add(cv);
					} while (cursor.moveToNext());
				}

				cursor.close();
			}

		}

		return result;
	}
	
	public synchronized void saveStoreStatuses(List<ContentValues> cv) {

		// Empty input returns without opening the database; otherwise each map is inserted as
		// given.
		if (cv.size() > 0) {
			SQLiteDatabase db = StoreDatabaseHelper.getInstance(context)
					.getWritableDatabase();
			if (db != null) {
				for (ContentValues item : cv)
				{
					db.insert("Store_Statuses", null, item);
				}
			}
		}

	}

	public synchronized int deleteStoreStatuses(int connectionId) {
		SQLiteDatabase db = StoreDatabaseHelper.getInstance(context)
				.getWritableDatabase();

		// Returns the number of statuses removed for that connection.
		return db != null ? db.delete("Store_Statuses", "conn_id = ?", new String[] { String.valueOf(connectionId)}) : 0;
	}
}
