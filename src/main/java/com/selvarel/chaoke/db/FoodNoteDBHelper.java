/*
 * Opens food.db, which is kept apart from chaoke.db, and creates its one foodtable the first time
 * the file is used.
 */
package com.selvarel.chaoke.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FoodNoteDBHelper extends SQLiteOpenHelper {
	private static final String DATABASENAME = "food.db";
	private static final int DATABASEVERSION = 2;

	public FoodNoteDBHelper(Context context) {
		// onUpgrade is empty, so when this version rises an existing file keeps its old schema and
		// data.
		super(context, DATABASENAME, null, DATABASEVERSION);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLite does not enforce the varchar(20) lengths, so longer text is stored in full.
		db.execSQL("create table foodtable(_id integer primary key autoincrement,headimgurl varchar(20),foodname varchar(20),foodkal varchar(20),foodkg varchar(20),fooddetail varchar(20))");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
