/*
 * Wraps a SQLite database opened through DBOpenHepler, offering helpers for the download and
 * progress tables plus generic query, statement and insert calls driven by JSON. Each method
 * fetches a writable database per call, so this class keeps no connection state. JSON arrays
 * supply positional bind arguments, and JSON objects supply column-to-value pairs.
 */
package com.welvoza.xuehuli;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBservice {

	private DBOpenHepler dbOpenHepler;

	public DBservice(Context context) {
		dbOpenHepler = new DBOpenHepler(context);
	}


	/**
	 * Maps each vid of the lid to its complete flag; if a vid occurs in several rows, the last row
	 * read wins.
	 */
	public HashMap<String, Integer> GetVidList(int lid) {
		HashMap<String, Integer> keyMap = new HashMap<String, Integer>();
		String sql = "select vid,complete from downloadlist where lid=?";
		SQLiteDatabase db = dbOpenHepler.getWritableDatabase();
		Cursor cursor = db.rawQuery(sql,
				new String[] { String.valueOf(lid) });
		while (cursor.moveToNext()) {
			keyMap.put(cursor.getString(cursor.getColumnIndex("vid")),
					cursor.getInt(cursor.getColumnIndex("complete")));
		}
		cursor.close();
		return keyMap;
	}

	public void DeleteProgress(String vid, int lid) {
		SQLiteDatabase db = dbOpenHepler.getWritableDatabase();
		// Removes every progress row for this lid, not only this vid's, so the lid ends with
		// exactly one row: this vid at progress 0.
		String sql = "delete from progressTable where lid=?";
		db.execSQL(sql,
				new String[] { String.valueOf(lid) });
		db.execSQL("insert into progressTable(lid,vid,progress) values(?,?,0)",
				new Object[] { lid, vid });
	}

	/**
	 * Touches all rows of the lid, and changes nothing if no row exists yet.
	 */
	public void UpdateProgress(int progress, int lid) {
		SQLiteDatabase db = dbOpenHepler.getWritableDatabase();
		db.execSQL("update progressTable set progress=? where lid=?",
				new Object[] { progress, lid });
	}

	/**
	 * Flat list alternating vid and progress text, e.g. two rows give [v1, p1, v2, p2]; empty when
	 * the lid has no row.
	 */
	public List<String> GetProgress(int lid) {
		List<String> result = new ArrayList<String>();
		SQLiteDatabase db = dbOpenHepler.getWritableDatabase();
		String sql = "select vid,progress from progressTable where lid=?";
		Cursor cursor = db.rawQuery(sql,
				new String[] { String.valueOf(lid) });
		while (cursor.moveToNext()) {
			result.add(cursor.getString(cursor.getColumnIndex("vid")));
			result.add(cursor.getString(cursor.getColumnIndex("progress")));
		}
		cursor.close();
		return result;
	}

	// Returns one JSON object per row; on a JSON error -1 is appended instead.
	public JSONArray GetJsonArray(String sql, JSONArray json) {
		JSONArray jsonArray = new JSONArray();
		SQLiteDatabase db = dbOpenHepler.getWritableDatabase();
		try {
			// Every bind argument goes through getString, so numbers are bound as text.
			String[] parameter = new String[json.length()];
			for (int i = 0; i < json.length(); i++) {
				parameter[i] = json.getString(i);
			}
			Cursor cursor = db.rawQuery(sql, parameter);

			while (cursor.moveToNext()) {
				JSONObject jsonObject = new JSONObject();
				// Every value is stored as a string, whatever the column type.
				for (String columnName : cursor.getColumnNames()) {
					jsonObject.put(columnName,
							cursor.getString(cursor.getColumnIndex(columnName)));
				}
				jsonArray.put(jsonObject);
			}
			cursor.close();
		} catch (JSONException e) {
			jsonArray.put(-1);
		}
		return jsonArray;
	}

	/**
	 * 1 on success, 0 on any exception, including SQL errors.
	 */
	public int ExecSQL(String sql, JSONArray json) {
		try {
			SQLiteDatabase db = dbOpenHepler.getWritableDatabase();
			Object[] parameter = new Object[json.length()];
			for (int i = 0; i < json.length(); i++) {
				parameter[i] = json.getString(i);
			}
			db.execSQL(sql, parameter);
			return 1;
		} catch (Exception e) {
			return 0;
		}
	}

	public int ExecInsert(String tableName, JSONObject jsonObject) {
		try {
			SQLiteDatabase db = dbOpenHepler.getWritableDatabase();
			ContentValues cv = new ContentValues();
			Iterator<String> it = jsonObject.keys();
			while (it.hasNext()) {
				String key = it.next();
				String value = jsonObject.getString(key);
				cv.put(key, value);
			}
			// The row id is narrowed to int; insert gives -1 on failure instead of throwing, while
			// a JSON error yields 0.
			return (int) db.insert(tableName, null, cv);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public int ExecInsertTransaction(String tableName, JSONArray jsonArray) {
		SQLiteDatabase db = dbOpenHepler.getWritableDatabase();
		// A JSON error skips setTransactionSuccessful, so endTransaction rolls back all inserts
		// and -1 is returned; a failed single insert does not throw and the batch continues.
		db.beginTransaction();
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				ContentValues cv = new ContentValues();
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				Iterator<String> it = jsonObject.keys();
				while (it.hasNext()) {
					String key = it.next();
					String value = jsonObject.getString(key);
					cv.put(key, value);
				}
				db.insert(tableName, null, cv);
			}
			db.setTransactionSuccessful();
		} catch (JSONException e) {
			e.printStackTrace();
			return -1;
		} finally {
			db.endTransaction();
		}
		return 0;
	}
}
