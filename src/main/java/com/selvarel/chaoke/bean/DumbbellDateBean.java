/*
 * Plain holder for one dumbbell exercise record, with getters and setters and no logic. It carries
 * the user, a local int id and a long data_id, and the start time as a String. It also holds the
 * exercise count, duration, calories, aerobic and anaerobic values as longs, the device and
 * company codes, the MAC address, and the time the record was added as a java.util.Date. It has
 * the same fields as RopeskipDateBean plus aerobic and anaerobic.
 */
package com.selvarel.chaoke.bean;

import java.util.Date;

public class DumbbellDateBean {
	private String userid;
	private int id;
	private long data_id; //////////数据指令ID
	/**
	 * Kept as a String, unlike add_time, which is a Date, so no parsing or format check happens in
	 * this class.
	 */
	private String start_time;
	private long sportcount; //////运动次数
	private long sport_timelen;////////持续时间
	private long calorie;/////////卡路里
	/**
	 * Stored as longs and passed through unchanged; no unit or range is enforced here.
	 */
	private long aerobic;
	private long anaerobic;
	private String device_id;
	private String company_code;
	private Date add_time;
	private String mac_address;
	public String getUserid() {
		return userid;
	}
	public void setUserid(String userid) {
		this.userid = userid;
	}
	public long getAerobic() {
		return aerobic;
	}
	public void setAerobic(long aerobic) {
		this.aerobic = aerobic;
	}
	public long getAnaerobic() {
		return anaerobic;
	}
	public void setAnaerobic(long anaerobic) {
		this.anaerobic = anaerobic;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public long getData_id() {
		return data_id;
	}
	public void setData_id(long data_id) {
		this.data_id = data_id;
	}
	public String getStart_time() {
		return start_time;
	}
	public void setStart_time(String start_time) {
		this.start_time = start_time;
	}
	public long getSportcount() {
		return sportcount;
	}
	public void setSportcount(long sportcount) {
		this.sportcount = sportcount;
	}
	public long getSport_timelen() {
		return sport_timelen;
	}
	public void setSport_timelen(long sport_timelen) {
		this.sport_timelen = sport_timelen;
	}
	public long getCalorie() {
		return calorie;
	}
	public void setCalorie(long calorie) {
		this.calorie = calorie;
	}
	public String getDevice_id() {
		return device_id;
	}
	public void setDevice_id(String device_id) {
		this.device_id = device_id;
	}
	public String getCompany_code() {
		return company_code;
	}
	public void setCompany_code(String company_code) {
		this.company_code = company_code;
	}
	public Date getAdd_time() {
		return add_time;
	}
	public void setAdd_time(Date add_time) {
		this.add_time = add_time;
	}
	public String getMac_address() {
		return mac_address;
	}
	public void setMac_address(String mac_address) {
		this.mac_address = mac_address;
	}
	
}
