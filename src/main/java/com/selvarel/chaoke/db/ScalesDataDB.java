/*
 * Stores scale weight readings in the scales_weight table and reads them back as WeightBean
 * objects, by data_id or by calendar day. Each query runs open(), then rawQuery, maps the current
 * row through toObjectWeightBean, closes the cursor and finally calls close(), which nulls the
 * shared db field. The day lookups compare date(record_time) or its first ten characters with
 * yyyy-MM-dd text, so record_time must be stored as yyyy-MM-dd HH:mm:ss. select returns a live
 * cursor and leaves the handle open.
 */
package com.selvarel.chaoke.db;

import android.content.Context;
import android.database.Cursor;

import com.selvarel.chaoke.bean.WeightBean;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ScalesDataDB extends DatabaseHelper {
	private static final String TABLE_NAME = "scales_weight";

	/**
	 * A per-instance field used to parse add_time back into a Date. Its pattern matches the text
	 * produced by SQLite's datetime().
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * add_time defaults to datetime('now','localtime'), the same yyyy-MM-dd HH:mm:ss text that
	 * dateFormat parses.
	 */
	private static final String CREATE_SQL = " create table " + TABLE_NAME + " ("
			+ "id INTEGER PRIMARY KEY AUTOINCREMENT," + "data_id long ," + "record_time datetime ,"
			+ "weight float ," + "	device_id varchar(20)," + "company_code  varchar(20),"
			+ "add_time  TIMESTAMP default (datetime('now', 'localtime')), " + "mac_address text " + ")";

	public ScalesDataDB(Context context) {
		super(context);
	}

	/**
	 * 根据data_id获取体重实体
	 * 
	 * @param data_id
	 */
	public WeightBean getWeightBeanByDataid(long data_id, String userid) {
		WeightBean bean;
		open();
		// The lookup is by data_id alone. It returns the first matching row, or null when there is
		// none.
		String[] str = { data_id + "" };
		Cursor cursor = db.rawQuery("select * from " + TABLE_NAME + " where data_id=?", str);
		if (cursor.moveToFirst()) {
			bean = toObjectWeightBean(cursor);
			cursor.close();
			close();
			return bean;
		}
		cursor.close();
		close();
		return null;
	}

	/***
	 * 查询该用户每天的最新的体重数据
	 * 
	 * @param num
	 * @param userid
	 */
	public List<WeightBean> findDaylastData(int num, String userid) {
		// The inner query orders the user's rows by record_time. The outer query groups by the
		// first ten characters, leaving one row per day, then sorts newest data_id first and keeps
		// at most num rows.
		String sql = "select * from (select * from " + TABLE_NAME
				+ "  where userid=?  order by record_time )  group by substr(record_time,0,11)  order by data_id desc limit " + num;
		Cursor cursor;
		open();
		cursor = db.rawQuery(sql, new String[] { userid });
		List<WeightBean> list = new ArrayList<WeightBean>();
		// Starting before the first row, moveToNext visits every row. An empty result gives an
		// empty list, never null.
		while (cursor.moveToNext()) {
			WeightBean weight = toObjectWeightBean(cursor);
			list.add(weight);
		}
		cursor.close();
		close();
		return list;
	}

	/**
	 * 查询某日的上一组数据
	 * 
	 * @param strDay
	 * @param userid
	 */
	public WeightBean getWeightUpDay(String strDay, String userid) {
		// Collapses the table to one row per user and day. It keeps this user's days strictly
		// before strDay and takes the highest data_id, which steps back one recorded day. strDay
		// must be yyyy-MM-dd because date() results are compared as text.
		String sql = "select * from (select * from scales_weight group by userid, date(record_time))  "
				+ "where userid=? and date(record_time)" + " <?" + " order by data_id  desc"
				+ "  limit 1";
		Cursor cursor;
		open();
		// String.valueOf turns a null userid into the text "null", so the query then matches no
		// row instead of binding null.
		cursor = db.rawQuery(sql, new String[] { String.valueOf(userid), String.valueOf(strDay) });
		if (cursor.moveToFirst()) {
			WeightBean bean = toObjectWeightBean(cursor);
			cursor.close();
			close();
			return bean;
		} else {
			cursor.close();
			close();
			return null;
		}

	}

	/**
	 * 查询某日的下一组数据
	 * 
	 * @param strDay
	 * @param userid
	 */
	public WeightBean getWeightNextDay(String strDay, String userid) {
		// The mirror of getWeightUpDay: it keeps days strictly after strDay and takes the lowest
		// data_id, which steps forward one recorded day.
		String sql = "select * from  (select * from scales_weight group by userid, date(record_time)) " + " where  userid=?"
				+ " and date(record_time)" + " >?" + " order by data_id  "
				+ " limit 1";
		open();
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(userid), String.valueOf(strDay) });

		if (cursor.moveToFirst()) {

			WeightBean bean = toObjectWeightBean(cursor);
			cursor.close();
			close();
			return bean;
		} else {
			cursor.close();
			close();
			return null;
		}
	}

	/**
	 * 获取那一天的数据
	 */
	public WeightBean getWeightDay(String strDay, String userid) {
		// Restricted to exactly strDay and grouped by that date, so at most one row comes back.
		String sql = "select * from  scales_weight where userid=? and date(record_time)=?"
				+ " group by date(record_time)  order by data_id  "
				+ " limit 1";
		Cursor cursor;
		open();
		cursor = db.rawQuery(sql, new String[] { String.valueOf(userid), String.valueOf(strDay) });
		if (cursor.moveToFirst()) {
			WeightBean bean = toObjectWeightBean(cursor);
			cursor.close();
			close();
			return bean;
		} else {
			cursor.close();
			close();
			return null;
		}

	}

	/**
	 * Reads columns by name, so it works on any select * over scales_weight. userid and device_id
	 * are not copied into the bean.
	 */
	public WeightBean toObjectWeightBean(Cursor c) {
		WeightBean weight = new WeightBean();
		weight.setId(c.getInt(c.getColumnIndex("id")));
		weight.setWeight(c.getFloat(c.getColumnIndex("weight")));
		weight.setRecord_time(c.getString(c.getColumnIndex("record_time")));
		weight.setData_id(c.getLong(c.getColumnIndex("data_id")));
		weight.setCompanyId(c.getString(c.getColumnIndex("company_code")));
		String addtimeStr = c.getString(c.getColumnIndex("add_time"));
		// A null add_time is skipped. An unparsable one is printed and leaves add_time unset
		// instead of failing the whole row.
		if (addtimeStr != null) {
			try {
				weight.setAdd_time(dateFormat.parse(addtimeStr));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		weight.setMac_address(c.getString(c.getColumnIndex("mac_address")));
		return weight;
	}

	public Cursor select(String[] columns, String selection, String[] selectionArgs, String groupBy, String having,
			String orderBy, String limit) {

		open();
		return db.query(TABLE_NAME, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}

	public void insert(long data_id, String record_time, float weight, String device_id, String company_code,
			String mac_address, String userid) {
		open();
		// record_time is stored exactly as given, so it must already be yyyy-MM-dd HH:mm:ss text
		// for the day queries to find it.
		db.execSQL(
				"insert into "
						+ TABLE_NAME
						+ "(data_id,record_time,weight,device_id,company_code,mac_address,userid) "
						+ "values(?,?,?,?,?,?,?)", new Object[] {
						data_id, record_time, weight, device_id, company_code, mac_address, userid });
		close();
	}

	/**
	 * 按 data_id 删除记录
	 * 
	 * @param key
	 */
	public void delete(String key) {
		// Deletes every row whose data_id matches key.
		String where = " data_id = ?";
		String[] wherevalues = { key };
		open();
		db.delete(TABLE_NAME, where, wherevalues);
		close();
	}

	@Override
	public void close() {
		closeDatabase();
		// Nulling the field means any call that skips open() fails on null instead of using a
		// released handle.
		this.db = null;
	}

	@Override
	public void open() {
		// Every query method reacquires its handle here, because close() discards it each time.
		db = getDatabase();
	}

}
