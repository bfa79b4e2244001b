/*
 * Plain holder for one bound device. BindingScanActivity fills it from the tapped scan result and
 * passes it to BindingDeviceDao.addBindingDevice, setting every field except id and addDate.
 */
package com.selvarel.chaoke.bean;

import java.util.Date;

/**
 * One row of binding_device: a device of one kind (device_name "scales", "dumbbell" or
 * "ropeskip", device_code its type code) bound by a user (userid, the e-mail).
 */
public class BindingDevice {
	/**
	 * id and addDate have setters only; nothing here reads them back.
	 */
	private int id;
	private String deviceName;
	private String deviceCode;
	/**
	 * The Bluetooth address, which BindingScanActivity also uses as the key of its scan results.
	 */
	private String macAddress;
	private String deviceId;
	/**
	 * Two upper-case hex digits of advertising byte 11, e.g. "0A".
	 */
	private String companyCode;
	private String userid;
	private Date addDate;

	public void setId(int id) {
		this.id = id;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceCode() {
		return deviceCode;
	}

	public void setDeviceCode(String deviceCode) {
		this.deviceCode = deviceCode;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getCompanyCode() {
		return companyCode;
	}

	public void setCompanyCode(String companyCode) {
		this.companyCode = companyCode;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public void setAddDate(Date addDate) {
		this.addDate = addDate;
	}
}
