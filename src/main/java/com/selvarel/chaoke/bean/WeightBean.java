/*
 * Plain holder for one weighing. Only weight, record_time and data_id can be read back; id,
 * companyId, add_time and mac_address have setters only.
 */
package com.selvarel.chaoke.bean;

import java.util.Date;

/**
 * One row of scales_weight: a weight in kg, its record time "yyyy-MM-dd HH:mm:ss" and the
 * scale's record id (its time in device seconds).
 */
public class WeightBean {
	private int id;
	private float weight;
	private String record_time;
	/**
	 * A long, so the time is kept in three forms: data_id in device seconds, record_time as text
	 * and add_time as a Date.
	 */
	private long data_id;
	private String companyId;
	private Date add_time;
	private String mac_address;

	public void setId(int id) {
		this.id = id;
	}

	public float getWeight() {
		return weight;
	}

	public void setWeight(float weight) {
		this.weight = weight;
	}

	public String getRecord_time() {
		return record_time;
	}

	public void setRecord_time(String record_time) {
		this.record_time = record_time;
	}

	public long getData_id() {
		return data_id;
	}

	public void setData_id(long data_id) {
		this.data_id = data_id;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public void setAdd_time(Date add_time) {
		this.add_time = add_time;
	}

	public void setMac_address(String mac_address) {
		this.mac_address = mac_address;
	}
}
