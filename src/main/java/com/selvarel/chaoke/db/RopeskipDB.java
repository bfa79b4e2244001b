/*
 * Stores jump-rope session records in the ropeskip_data SQLite table and reads them back, either
 * as raw cursors or as per-day totals for a user. Every method first calls open() to put a handle
 * from getDatabase() into the shared db field, and most end with close(), which releases it and
 * nulls the field. save is an upsert keyed on data_id: it checks for an existing row while its own
 * handle is still open, then updates or inserts. select and rawQuery return live cursors and leave
 * the handle open, so the caller owns and closes the cursor.
 */
package com.selvarel.chaoke.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.selvarel.chaoke.bean.RopeskipDateBean;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RopeskipDB extends DatabaseHelper {

	private static final String TABLE_NAME = "ropeskip_data";

	/**
	 * Table schema. add_time fills itself with the local time at insert, so no insert ever passes
	 * it.
	 */
	private static final String sql = "create table " + TABLE_NAME
			+ "(id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "data_id long ," + "start_time datetime," + "sportcount long,"
			+ "	sport_timelen long," + "calorie long ,"
			+ "device_id varchar(20)," + "	company_code  varchar(20),"
			+ "add_time TIMESTAMP default (datetime('now', 'localtime')),"
			+ "mac_address  varchar(20) "
			+ ")";

	public RopeskipDB(Context context) {
		super(context);
	}

	public Cursor select(String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy, String limit) {

		open();
		return db.query(TABLE_NAME, columns, selection, selectionArgs,
				groupBy, having, orderBy, limit);
	}

	public void insert(long dataId, Date startTime, long sportcount,
			long sport_timelen, long calorie, String device_id,
			String company_code, String mac_address) {
		open();
		// start_time is written as yyyy-MM-dd HH:mm:ss text, so its first ten characters are the
		// day that getDateAllByDay matches on. Locale.US keeps the digits ASCII whatever the
		// device locale is.
		db.execSQL(
				"insert into "
						+ TABLE_NAME
						+ "(data_id, start_time,sportcount,sport_timelen,calorie,device_id,company_code,mac_address) "
						+ "values(?,?,?,?,?,?,?,?)", new Object[] { dataId,
						new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(startTime), sportcount, sport_timelen, calorie,
						device_id, company_code, mac_address });
		// close() nulls db, so any later use needs a fresh open().
		close();
	}

	public void save(RopeskipDateBean rdbean) {
		open();

		// Update the existing row for this data_id, otherwise insert a new one
		if (existsByDataid(rdbean.getData_id())) {
			// The update path only changes the counts, duration, calorie and userid. start_time
			// and the device, company and mac fields keep their first stored values.
			ContentValues cv = new ContentValues();
			cv.put("sportcount", rdbean.getSportcount());
			cv.put("sport_timelen", rdbean.getSport_timelen());
			cv.put("calorie", rdbean.getCalorie());
			cv.put("userid", rdbean.getUserid());
			String[] args = { String.valueOf(rdbean.getData_id()) };
			// Every row sharing this data_id is updated, not just one.
			db.update(TABLE_NAME, cv, " data_id=?", args);
		}else
		{
			// start_time is bound exactly as the bean holds it, unlike insert, which formats a
			// Date. The day queries need it to begin with yyyy-MM-dd.
			db.execSQL(
					"INSERT into "
							+ TABLE_NAME
							+ " (data_id, start_time,sportcount,sport_timelen,calorie,device_id,company_code,mac_address,userid) "
							+ "values (?,?,?,?,?,?	,?,?,?)", new Object[] {
							rdbean.getData_id(), rdbean.getStart_time(),
							rdbean.getSportcount(), rdbean.getSport_timelen(),
							rdbean.getCalorie(), rdbean.getDevice_id(),
							rdbean.getCompany_code(), rdbean.getMac_address(),
							rdbean.getUserid() });
		}
		close();
	}

	/***
	 * 查询日，获取改日的步数、卡路里，运动时间等数据
	 * 
	 * @param date
	 * @param userid
	 */
	public RopeskipDateBean getDateAllByDay(String date, String userid) {
		RopeskipDateBean rdb = new RopeskipDateBean();
		String[] str = { userid, date };
		open();
		// Sums every row of this user whose start_time begins with the given day.
		// substr(start_time,0,11) yields the first ten characters, so date must be given as
		// yyyy-MM-dd. An aggregate without GROUP BY always returns one row, so a day with no
		// records still reaches the first branch, with NULL sums.
		Cursor cr = db
				.rawQuery(
						"select sum(sportcount),sum(calorie),sum(sport_timelen) from ropeskip_data where userid=? and substr(start_time,0,11)=?",
						str);
		Log.i("cursor_count", "" + cr.getCount());
		if (cr.moveToFirst()) {
			// Columns are found by their expression text, so these names must match the select
			// list exactly.
			rdb.setSportcount(cr.getLong(cr.getColumnIndex("sum(sportcount)")));
			rdb.setCalorie(cr.getLong(cr.getColumnIndex("sum(calorie)")));
			rdb.setSport_timelen(cr.getLong(cr
					.getColumnIndex("sum(sport_timelen)")));
			cr.close();
			close();
			return rdb;
		} else {
			return null;
		}

	}

	/**
	 * 判断是否有重复的data_id，如果有的话就更新，否则insert
	 * 
	 * @param data_id
	 */
	public boolean existsByDataid(long data_id) {
		// Uses db without calling open(), so the caller must already hold an open handle, as save
		// does.
		Cursor c = db.rawQuery("select * from ropeskip_data where data_id= ?",
				new String[] { data_id + "" });

		Log.i("Cursor", "" + c.getCount());

		// Only whether a first row exists matters, and the cursor is closed before returning.
		boolean found = c.moveToFirst();
		c.close();
		return found;

	}

	/**
	 * 按 data_id 删除记录
	 * 
	 * @param key
	 */
	public void delete(String key) {
		// Removes every row whose data_id matches key, not just one.
		String where = " data_id = ?";
		String[] wherevalues = { key };
		open();
		db.delete(TABLE_NAME, where, wherevalues);
		close();
	}

	@Override
	public void close() {
		// The field is nulled after release, so a call that skips open() hits null instead of a
		// closed database.
		closeDatabase();
		this.db = null;
	}

	@Override
	public void open() {
		db = getDatabase();
	}

	/**
	 * The returned cursor depends on the handle left open here; the caller must close the cursor.
	 */
	public Cursor rawQuery(String sql, String[] selectionArgs) {
		open();
		return this.db.rawQuery(sql, selectionArgs);
	}

}
