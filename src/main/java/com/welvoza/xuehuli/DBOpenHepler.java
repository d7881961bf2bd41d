/*
 * Opens the local xuehuli.db at schema version 1 and creates its download list and progress tables
 * the first time the database is made.
 */
package com.welvoza.xuehuli;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHepler extends SQLiteOpenHelper {

	public DBOpenHepler(Context context) {
		super(context, "xuehuli.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Neither table has a primary key or a uniqueness rule, so the same lid and vid pair can
		// be stored more than once.
		db.execSQL("create table downloadlist(lid integer, vid text, complete integer)");
		db.execSQL("create table progressTable(lid integer, vid text, progress integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
