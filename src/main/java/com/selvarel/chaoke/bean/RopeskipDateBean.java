/*
 * Plain holder for one rope-skipping record, with getters and setters and no logic. It stores the
 * user, a local int id and a long data_id, and the start time as a String. The skip count,
 * duration and calories are longs. It also holds the device and company codes, the MAC address,
 * and the time the record was added as a java.util.Date.
 */
package com.selvarel.chaoke.bean;

import java.util.Date;

public class RopeskipDateBean {
	private String userid;
	private int id;
	/**
	 * data_id is a long kept separate from the int id; this class does not relate the two.
	 */
	private long data_id;
	/**
	 * The start time is a String while add_time is a Date; neither is parsed or checked here.
	 */
	private String start_time;
	private long sportcount; ///次数//////
	private long sport_timelen;///////时间
	private long calorie;///卡路里///
	private String device_id;
	private String company_code;
	private Date add_time;///////数据添加时间
	private String mac_address;
	public String getUserid() {
		return userid;
	}
	public void setUserid(String userid) {
		this.userid = userid;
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
