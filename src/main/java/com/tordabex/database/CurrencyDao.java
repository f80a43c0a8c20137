/*
 * Reads, bulk-inserts and deletes rows of the Currencies table, each tied to a connection through
 * its conn_id column. It works on the database shared through StoreDatabaseHelper. Every method is
 * synchronized on the DAO instance. When the helper gives no database, a read returns an empty
 * list and a delete returns 0.
 */
package com.tordabex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tordabex.util.StoreDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class CurrencyDao {

	private Context context;

	public CurrencyDao(Context context) {
		this.context = context;
	}
	
	public synchronized List<ContentValues> getCurrencies(int connectionId) {
		SQLiteDatabase db = StoreDatabaseHelper.getInstance(context).getReadableDatabase();
		List<ContentValues> result = new ArrayList<ContentValues>();

		String whereClause = null;

		String[] whereArgs =  null;

		// Only a positive connection id adds a filter. With 0 or a negative id the where clause
		// stays null, so the currencies of every connection are returned.
		if (connectionId > 0) {
			whereClause = "conn_id = ?";
			whereArgs = new String[] { String.valueOf(connectionId) };
		}
		
		if (db != null) {
			Cursor cursor = db.query("Currencies", null, whereClause,
					whereArgs, null, null,  null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						// Only code and name are copied into the result; other columns of the row
						// are dropped.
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
	
	public synchronized void saveCurrencies(List<ContentValues> cv) {

		// An empty list returns before the writable database is opened. Otherwise each map is
		// inserted as given, so its keys must be Currencies column names.
		if (cv.size() > 0) {
			SQLiteDatabase db = StoreDatabaseHelper.getInstance(context)
					.getWritableDatabase();
			if (db != null) {
				for (ContentValues item : cv)
				{
					db.insert("Currencies", null, item);
				}
			}
		}

	}

	public synchronized int deleteCurrencies(int connectionId) {
		SQLiteDatabase db = StoreDatabaseHelper.getInstance(context)
				.getWritableDatabase();

		// Returns how many currency rows of that connection were removed.
		return db != null ? db.delete("Currencies",
				 "conn_id = ?",
				new String[] { String.valueOf(connectionId) }) : 0;
	}
}
