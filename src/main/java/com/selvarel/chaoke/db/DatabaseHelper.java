/*
 * Opens the shared chaoke.db SQLite file that holds the device, sport and diet tables, and gives
 * its subclasses a single db field to work through. Subclasses supply open and close;
 * BindingDeviceDao and DumbbellDateDB do so by calling getDatabase, which reuses the field while
 * it is open, and closeDatabase, which closes it only when no thread holds its lock. onCreate
 * builds five tables, and onUpgrade drops them and runs onCreate again. Raising DATABASE_VERSION
 * therefore erases every stored row on the next open.
 */
package com.selvarel.chaoke.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public abstract class DatabaseHelper extends SQLiteOpenHelper {

	/** sqlite数据 */
	private static final String DB_NAME = "chaoke.db";
	/** 数据库版本标示 */
	public static final int DATABASE_VERSION = 4;
	/** log输出标识 */
	private static final String TAG = DatabaseHelper.class.getSimpleName();

	/**
	 * 数据库实例
	 */
	public SQLiteDatabase db;

	/**
	 * 构造方法,创建一个数据库访问的实例
	 * 
	 * @param ctx
	 */
	public DatabaseHelper(Context ctx) {
		// Every subclass passes the same file name and version, so every DAO built on this class
		// sees the same tables.
		super(ctx, DB_NAME, null, DATABASE_VERSION);
	}

	/**
	 * 打开数据库
	 */
	public abstract void open();

	/**
	 * 关闭数据库
	 */
	@Override
	public abstract void close();

	@Override
	public void onCreate(SQLiteDatabase db) {
		// add_time fills itself with local date and time text when an insert leaves it out.
		db.execSQL("create table dumbbell_data(id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "userid varchar(50),"
				+ "data_id long ,"
				+ "start_time varchar(20) ,"
				+ "sportcount long,"
				+ "sport_timelen long,"
				+ "calorie long,"
				+ "aerobic long,"
				+ "anaerobic long ,"
				+ "device_id varchar(20),"
				+ "company_code  varchar(20)," + "add_time datetime default (datetime('now', 'localtime'))," + "mac_address  varchar(20) )");
		db.execSQL("create table ropeskip_data(" + "id INTEGER PRIMARY KEY AUTOINCREMENT,"+ "userid varchar(50),"
				+ "data_id long ,"
				+ "start_time varchar(20) ,"
				+ "sportcount long,"
				+ "\tsport_timelen long,"
				+ "calorie long ,"
				+ "device_id varchar(20)," + "\tcompany_code  varchar(20),"
				+ "add_time datetime default (datetime('now', 'localtime')),"
				+ "mac_address  varchar(20) )");
		db.execSQL("create table scales_weight ("
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT,"+ "userid varchar(50),"
				+ "data_id long ,"+ "record_time varchar(20) ,"
				+ "weight float ,"
				+ "device_id varchar(20),"
				+ "company_code  varchar(20),"+ "add_time  datetime default (datetime('now', 'localtime'))  ,"
				+ "mac_address text )");
		// BindingDeviceDao writes add_date as an epoch millisecond number and reads it back with
		// getLong.
		db.execSQL("create table binding_device("
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT," 
				+ " userid varchar(50)," 
				+ "device_name varchar(20),"
				+ "device_code vatchar(10), "
				+ "mac_address vatchar(50)  ,"
				+ "device_id varchar(20),"
				+ "company_code  varchar(20),"
				+ "add_date datetime)");
		// record_date is NOT NULL, so an insert without a date fails.
		db.execSQL("create table diet_record("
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
				+ "  );");
	}

	/**
	 * 升级数据库，
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(TAG, "onUpgrade:" + oldVersion + " newVersion :" + newVersion);
		// 版本升级需要重新建表的操作
		if (newVersion > oldVersion) {
			// The tables are dropped before onCreate runs because its CREATE TABLE statements have
			// no IF NOT EXISTS and would fail against tables that already exist.
			db.execSQL("DROP TABLE IF EXISTS binding_device");
			db.execSQL("DROP TABLE IF EXISTS dumbbell_data");
			db.execSQL("DROP TABLE IF EXISTS ropeskip_data");
			db.execSQL("DROP TABLE IF EXISTS scales_weight");
			db.execSQL("DROP TABLE IF EXISTS binding_device");
			db.execSQL("DROP TABLE IF EXISTS diet_record");
			onCreate(db);
		}
	}

	/**
	 * 关闭数据库
	 */
	protected void closeDatabase() {
		// If a thread holds the database lock, the handle is left open and the field is not
		// cleared here.
		if (db != null && db.isOpen()
				&& !db.isDbLockedByCurrentThread()
				&& !db.isDbLockedByOtherThreads()) {
			db.close();
			db = null;
		}
	}

	/**
	 * 获得读取数据库的实例
	 * 
	 * @return SQLiteDatabase
	 */
	protected SQLiteDatabase getDatabase() {
		// Hands back the existing handle while it is still open, so repeated open() calls don't
		// reopen the file.
		if (db != null && db.isOpen()) {
			return db;
		}
		// On first use this may create or upgrade the file, running onCreate or onUpgrade before
		// it returns.
		db = getWritableDatabase();
		return db;
	}
}
