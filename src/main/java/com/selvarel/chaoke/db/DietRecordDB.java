/*
 * Reads, adds and deletes diet_record rows in the shared database. It takes SQLiteDatabase handles
 * straight from getReadableDatabase and getWritableDatabase rather than using the db field. Its
 * open and close do nothing, so the handles it takes are never closed here, and select returns a
 * live cursor that the caller must close.
 */
package com.selvarel.chaoke.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DietRecordDB extends DatabaseHelper {
	static final String TABLE_NAME = "diet_record";
	static final int version = 1;
	static final String sql = "create table diet_record("
			+ "id Integer PRIMARY KEY AUTOINCREMENT ,  "
			+ "user_id  text ,   "
			+ "food_id text  ,  "
			+ "food_name text  ,  "
			+ "when_eat text  ,  "
			+ "food_num Integer ,   "
			+ "food_measurement_unit_id text ,   "
			+ "unit_name text ,   "
			+ "quantities_per_unit text ,   "
			+ "calories  text ,   "
			+ "record_date text not null "
			+ "  );"; 
	
	public DietRecordDB(Context context) { 
		super(context);
	}

	/**
	 * Left empty, so closeDatabase never runs for this class.
	 */
	@Override
	public void close() {
		
	}

	@Override
	public void open() { 
		
	}
	
	/**
	 * Passes its arguments straight to SQLiteDatabase.query; a null argument drops that clause, so
	 * passing all nulls returns the whole table.
	 */
	public Cursor select(String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy,String limit) {
		SQLiteDatabase db = getReadableDatabase();
		return db.query(TABLE_NAME, columns, selection, selectionArgs,
				groupBy, having, orderBy ,limit);
	}
	 
	/**
	 * Returns the new row id, or -1 when the insert fails; a null date fails because record_date
	 * is NOT NULL.
	 */
	public long insert(String user_id,String food_id,String food_name,String when_eat,int food_num,
					 String food_measurement_unit_id,String unit_name,String quantities_per_unit,
					 String calories,String date) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("user_id", user_id);
		cv.put("food_id", food_id);
		cv.put("food_name", food_name);
		cv.put("when_eat", when_eat);
		cv.put("food_num", food_num);
		cv.put("food_measurement_unit_id", food_measurement_unit_id);
		cv.put("unit_name", unit_name);
		cv.put("quantities_per_unit", quantities_per_unit);
		cv.put("calories", calories);
		cv.put("record_date", date);
		return db.insert(TABLE_NAME, null, cv);
	}
	   
	/**
	 * Matches the id in its text form and returns how many rows were deleted, which is 0 when no
	 * row has that id.
	 */
	public int delete(int id) {
		SQLiteDatabase db = getWritableDatabase();
		String where = " id = ?";
		String[] wherevalues = { id + "" };
		return db.delete(TABLE_NAME, where, wherevalues);
	}
}
