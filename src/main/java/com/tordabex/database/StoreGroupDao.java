/*
 * Reads, bulk-inserts and deletes rows of the Store_Groups table, which belong to a connection
 * through conn_id. All three methods use the database shared through StoreDatabaseHelper and are
 * synchronized on the DAO instance. When there is no database, a read gives an empty list and a
 * delete gives 0.
 */
package com.tordabex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tordabex.util.StoreDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class StoreGroupDao {

	private Context context;

	public StoreGroupDao(Context context) {
		this.context = context;
	}
	
	public synchronized List<ContentValues> getStoreGroups(int connectionId) {
		SQLiteDatabase db = StoreDatabaseHelper.getInstance(context).getReadableDatabase();
		List<ContentValues> result = new ArrayList<ContentValues>();

		String whereClause = null;

		String[] whereArgs =  null;

		// A connection id of 0 or below drops the filter and returns the groups of every
		// connection.
		if (connectionId > 0) {
			whereClause = "conn_id = ?";
			whereArgs = new String[] { String.valueOf(connectionId) };
		}
		
		if (db != null) {
			Cursor cursor = db.query("Store_Groups", null, whereClause,
					whereArgs, null, null,  null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						// Each row becomes a map holding only group_id, name and website, all read
						// as strings.
						ContentValues cv = new ContentValues();
						cv.put("group_id", cursor.getString(cursor.getColumnIndex( "group_id" ) ));
						cv.put("name", cursor.getString(cursor.getColumnIndex( "name" ) ));
						cv.put("website", cursor.getString(cursor.getColumnIndex( "website" ) ));
						result.add(cv);
					} while (cursor.moveToNext());
				}

				cursor.close();
			}

		}

		return result;
	}
	
	public synchronized void saveStoreGroups(List<ContentValues> cv) {

		// Maps are inserted one by one exactly as given, so their keys must be Store_Groups column
		// names. An empty list never opens the database.
		if (cv.size() > 0) {
			SQLiteDatabase db = StoreDatabaseHelper.getInstance(context)
					.getWritableDatabase();
			if (db != null) {
				for (ContentValues item : cv)
				{
					db.insert("Store_Groups", null, item);
				}
			}
		}

	}

	public synchronized int deleteStoreGroups(int connectionId) {
		SQLiteDatabase db = StoreDatabaseHelper.getInstance(context)
				.getWritableDatabase();

		// Removes every group of that connection and returns how many rows were removed.
		return db != null ? db.delete("Store_Groups",
				 "conn_id = ?",
				new String[] { String.valueOf(connectionId) }) : 0;
	}
}
