/*
 * Stores and reads device bindings in the binding_device table, keeping one row per device name
 * and userid pair through addBindingDevice. Each public method calls open(), which takes the
 * shared db field from DatabaseHelper.getDatabase, runs one statement, turns rows into
 * BindingDevice objects with toObjectDevice, and calls close() before it returns. Callers
 * therefore get plain lists, maps or objects and never a live cursor. Because open and close both
 * act on the one db field, a method that calls another of these methods must reopen afterwards, as
 * addBindingDevice does after existsByDeviceName.
 */
package com.selvarel.chaoke.db;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.selvarel.chaoke.bean.BindingDevice;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BindingDeviceDao extends DatabaseHelper{
	
	/**
	 * Only deleteByDeviceName uses this constant; the other queries spell the table name inside
	 * their SQL, so renaming the table means changing both.
	 */
	private static final String TABLE_NAME = "binding_device";

	public BindingDeviceDao(Context ctx) {
		super(ctx);
	}
	
	
	/**
	 * Works as an upsert keyed on device name plus userid: a match updates the code, mac address,
	 * device id and company code in place and keeps its id, and no match inserts a new row. Both
	 * paths stamp add_date with the current epoch milliseconds.
	 */
	public void addBindingDevice(BindingDevice bd){
		if(existsByDeviceName(bd.getDeviceName(),bd.getUserid())){
			// existsByDeviceName closes the database before it returns, so it has to be opened
			// again here before the write.
			open();
			db.execSQL("update binding_device set device_code=?,mac_address=?,device_id=?,add_date=? ,company_code=?  where device_name=? and userid=?" , 
					new Object[] {
							bd.getDeviceCode(),
							bd.getMacAddress(),
							bd.getDeviceId(),
							new Date().getTime(),
							bd.getCompanyCode(),
							bd.getDeviceName(),
							bd.getUserid()});
		}else{
			open();
			db.execSQL("INSERT into binding_device (device_name,device_code,mac_address,device_id,company_code,add_date,userid) values (?,?,?, ?, ?,?,?)" , 
					new Object[] {
							bd.getDeviceName(),
							bd.getDeviceCode(),
							bd.getMacAddress(),
							bd.getDeviceId(),
							bd.getCompanyCode(),
							new Date().getTime(),
							bd.getUserid()});
		}
		close();
	}
	
	/**
	 * Returns every row for every user, with no userid filter, and an empty list when the table
	 * has none.
	 */
	public List<BindingDevice> findBindingDevices(){
		List<BindingDevice> listbd = new ArrayList<BindingDevice>();
		open();
		Cursor c = db.rawQuery("SELECT * FROM binding_device ", null);
		while (c.moveToNext())
			listbd.add(toObjectDevice(c));
		c.close();
		close();
		return listbd;
	}
	
	/**
	 * Keyed by mac address, so when two rows share an address only the one read last stays in the
	 * map.
	 */
	public Map<String, BindingDevice> findBindingDeviceAddress() {
		Map<String,BindingDevice> address = new HashMap<String,BindingDevice>();
		open();
		Cursor c = db.rawQuery("SELECT * FROM binding_device ", null);
		BindingDevice bd ;
		while (c.moveToNext()){
			bd = toObjectDevice(c);
			address.put(bd.getMacAddress(),bd) ;
		}
		c.close();
		close();
		return address;
	}
	
	/**
	 * The int becomes its decimal text (5 gives "5"), and the numeric comparison also matches a
	 * stored "05", because "05"+0 is 5.
	 */
	public Map<String, BindingDevice> findBindingDeviceBy(int deviceCode) {
		Map<String,BindingDevice> address = new HashMap<String,BindingDevice>();
		open();
		// Compared as a number, as in getBindingDeviceByCode
		Cursor c = db.rawQuery("SELECT * FROM binding_device where (device_code+0)=(?+0)", new String[] {deviceCode + ""});
		BindingDevice bd ;
		while (c.moveToNext()) {
			bd = toObjectDevice(c);
			address.put(bd.getMacAddress(),bd) ;
		}
		c.close();
		close();
		return address;
	}
	
	/**
	 * Has no userid filter and returns the first row the query yields, or null when no row has
	 * this name.
	 */
	public BindingDevice getBindingDeviceByName(String deviceName){
		open();
		String[] str = {deviceName};
		BindingDevice bdnew = null;
		Cursor cursor = db.rawQuery("select * from binding_device where device_name=?", str);
		if(cursor.moveToFirst()){ 
			bdnew = toObjectDevice(cursor);
		}else{
			bdnew = null;
		}
		cursor.close();
		close();
		return bdnew;
		
	}
	
	/**
	 * Same lookup as above, limited to one user, and null when that pair has no row.
	 */
	public BindingDevice getBindingDeviceByName(String deviceName,String userid){
		open();
		String[] str = {deviceName,userid};
		BindingDevice bdnew = null;
		Cursor cursor = db.rawQuery("select * from binding_device where device_name=? and userid=?", str);
		if(cursor.moveToFirst()){ 
			bdnew = toObjectDevice(cursor);
		}else{
			bdnew = null;
		}
		cursor.close();
		close();
		return bdnew;
		
	}
	
	
	/**
	 * Takes the code as text and compares it numerically. Returns the first matching row for this
	 * user, or null.
	 */
	public BindingDevice getBindingDeviceByCode(final String devicecode,String userid){
		BindingDevice bdnew = null;
		open();
		String[] ss = {devicecode,userid};
		// 设备编码按数值比较
		Cursor cursor = db.rawQuery("select * from binding_device where (device_code+0)=(?+0) and userid=?",ss);
		if(cursor.moveToFirst()){ 
			bdnew = toObjectDevice(cursor);
		}
		cursor.close();
		close();
		return bdnew;
	}
	
	
	/**
	 * Returns true when at least one row has this name and userid.
	 */
	public boolean existsByDeviceName(String deviceName,String email){
		// Opens and closes the database itself, so a caller that goes on to write must call open()
		// again.
		open();
		Cursor c =  db.rawQuery("select * from binding_device where device_name= ? and userid=?", 
				new String[]{deviceName,email});
		Log.i("Cursor",""+c.getCount());
		boolean found = c.moveToFirst();
		c.close();
		close();
		return found;
	}
	
	/**
	 * Deletes the name for all users at once. Returns true when at least one row went, and false
	 * when none matched.
	 */
	public boolean deleteByDeviceName(String deviceName){
		boolean isok = false;
		open();
		String[] whereArgs = {deviceName};
		int i = db.delete(TABLE_NAME, "device_name= ?" ,
				whereArgs);
		if(i > 0){
			 isok = true;
		}
		close();
		return isok;
	}
	
	/**
	 * 将游标当前行转换为BindingDevice对象
	 * 
	 * @param c
	 * @return
	 */
	private BindingDevice toObjectDevice(Cursor c) {
		// getColumnIndex needs every named column to be in the cursor; all callers select *, so
		// each one is present.
		BindingDevice bd = new BindingDevice();
		bd.setId(c.getInt(c.getColumnIndex("id")));
		bd.setDeviceName(c.getString(c.getColumnIndex("device_name")));
		bd.setDeviceCode(c.getString(c.getColumnIndex("device_code")));
		bd.setMacAddress(c.getString(c.getColumnIndex("mac_address")));
		bd.setDeviceId(c.getString(c.getColumnIndex("device_id")));
		bd.setUserid(c.getString(c.getColumnIndex("userid")));
		// add_date holds epoch milliseconds, which read back the same in any time zone.
		bd.setAddDate(new Date(c.getLong(c.getColumnIndex("add_date"))));
		bd.setCompanyCode(c.getString(c.getColumnIndex("company_code")));
		return bd;
	}
	
	@Override
	public void close() {
		closeDatabase();
		db = null;
	}

	@Override
	public void open() {
		db = getDatabase();
	}
	
	
	
}
