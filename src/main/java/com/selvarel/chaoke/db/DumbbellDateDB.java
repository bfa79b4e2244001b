/*
 * Records dumbbell sessions in dumbbell_data and totals them per user and day. Writes follow
 * open(), one statement, then close(). select and rawQuery open the database but return a live
 * cursor, which the caller must close. save updates the counts of an existing data_id or inserts a
 * full row, and getDateAllByDay sums one user's sessions whose start_time begins with the given
 * day.
 */
package com.selvarel.chaoke.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.selvarel.chaoke.bean.DumbbellDateBean;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DumbbellDateDB extends DatabaseHelper {
	private static final String TABLE_NAME = "dumbbell_data";

	private static final String sql = "create table dumbbell_data("
			+ "id INTEGER PRIMARY KEY AUTOINCREMENT," 
			+ "data_id long ,"
			+ "start_time datetime ,"
			+ "sportcount long,"
			+ "\tsport_timelen long,"
			+ "calorie long ,"
			+ "device_id varchar(20),"
			+ "\tcalorie long,"
			+ "aerobic long,"
			+ "company_code  varchar(20),"
			+ "add_time TIMESTAMP default (datetime('now', 'localtime')),"
			+ "mac_address  varchar(20) )";

	public DumbbellDateDB(Context ctx) {
		super(ctx);
	}

	/**
	 * 查询
	 * 
	 * @param columns
	 * @param selection
	 * @param selectionArgs
	 * @param groupBy
	 * @param having
	 * @param orderBy
	 * @param limit
	 * @return
	 */
	public Cursor select(String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy,String limit) {
		// Returns a cursor still tied to the open db; the caller closes it.
		open();
		return db.query(TABLE_NAME, columns, selection, selectionArgs,
				groupBy, having, orderBy , limit);
	}

	/**
	 * sql插入数据
	 */
	public void insert(long dataId, Date startTime, long sportcount,
			long sport_timelen, long calorie, String deviceId,
			String companyCode, String macAddress) {
		// start_time is written as "yyyy-MM-dd HH:mm:ss" in the US locale, so its first ten
		// characters are the day that getDateAllByDay compares. This insert sets no userid or
		// aerobic values.
		open();
		db.execSQL("insert into dumbbell_data(data_id, start_time,sportcount,sport_timelen,calorie,"
				+ "device_id,company_code,mac_address) values(?,?,?,?,?,?,?,?)",
				new Object[] { dataId, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(startTime), sportcount, sport_timelen, calorie, deviceId,
				companyCode, macAddress });
		close();
	}
	
	
	/**
	 * An update changes only the counts, the aerobic figures and userid; start_time, device,
	 * company and mac address stay as first inserted.
	 */
	public void save(DumbbellDateBean rdbean){
		open();
		// existsByDataid does not open the database, so open() must come first.
		if(existsByDataid(rdbean.getData_id())){
			ContentValues cv = new ContentValues();
			cv.put("sportcount", rdbean.getSportcount());
			cv.put("sport_timelen", rdbean.getSport_timelen());
			cv.put("calorie", rdbean.getCalorie());
			cv.put("aerobic", rdbean.getAerobic());
			cv.put("anaerobic", rdbean.getAnaerobic());
			cv.put("userid", rdbean.getUserid());
			String[] args = {String.valueOf(rdbean.getData_id())};
			db.update(TABLE_NAME, cv, "data_id=?", args);
		}else{
			// start_time is stored exactly as the bean holds it, so the day match in
			// getDateAllByDay depends on that text starting with yyyy-MM-dd.
			db.execSQL("INSERT into dumbbell_data (data_id, start_time,sportcount,sport_timelen,calorie,aerobic,anaerobic," +
					"device_id,company_code,mac_address,userid) values (?,?,?, ?,?,?,?,?, ?,?,?)" , 
					new Object[] {
						rdbean.getData_id(),
						rdbean.getStart_time(),
						rdbean.getSportcount(),
						rdbean.getSport_timelen(),
						rdbean.getCalorie(),
						rdbean.getAerobic(),
						rdbean.getAnaerobic(),
						rdbean.getDevice_id(),
						rdbean.getCompany_code(),
						rdbean.getMac_address(),
						rdbean.getUserid()});
		}
		close();
	}
	
	/**
	 * With a start of 0, SQLite's substr returns the first ten characters, so datestr must be a
	 * yyyy-MM-dd day to match. The sums cover all of that user's sessions on that day.
	 */
	public DumbbellDateBean getDateAllByDay(String datestr,String email){
		DumbbellDateBean rdb = new DumbbellDateBean();
		String[] selectionArgs = {email,datestr};
		open();
		Cursor cr = db.rawQuery("select sum(sportcount),sum(calorie),sum(sport_timelen) from dumbbell_data where userid=? and substr(start_time,0,11)=?", selectionArgs);
		Log.i("cursor_count",""+cr.getCount());
		if(cr.moveToFirst()){
			rdb.setSportcount(cr.getLong(cr.getColumnIndex("sum(sportcount)")));
			rdb.setCalorie(cr.getLong(cr.getColumnIndex("sum(calorie)")));
			rdb.setSport_timelen(cr.getLong(cr.getColumnIndex("sum(sport_timelen)")));
			cr.close();
			close();
		}else{
			rdb = null;
		}
		return rdb;
	}

	
	/**
	 * Uses the db field without opening or closing it, leaving the database open so that save can
	 * write through the same handle.
	 */
	public boolean existsByDataid(long dataid){
		Cursor c =  db.rawQuery("select * from dumbbell_data where data_id= ?", 
				new String[]{String.valueOf(dataid)});
		Log.i("Cursor",""+c.getCount());
		boolean found = c.moveToFirst();
		c.close();
		return found;
	}
	

	/**
	 * Deletes every row whose data_id matches the given text.
	 */
	public void delete(String dataId) {
		String where = " data_id = ?";
		String[] wherevalues = { dataId };
		open();
		db.delete(TABLE_NAME, where, wherevalues);
		close();
	}
	
	// 打开数据库并执行原始SQL查询
	public Cursor rawQuery(String sql, String[] selectionArgs) {
		// The cursor depends on the open db; if this object's close() runs before the cursor is
		// read, the database may be closed under it.
		open();
		return db.rawQuery(sql, selectionArgs);

	}

	@Override
	public void close() {
		// db is cleared even if closeDatabase leaves the handle open, so the next open() fetches
		// it again.
		closeDatabase();
		db = null;
	}

	@Override
	public void open() {
		db = getDatabase();
	}

}
