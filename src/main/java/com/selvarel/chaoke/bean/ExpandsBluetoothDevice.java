/*
 * Pairs a BluetoothDevice with an optional display name; getName prefers that name and falls back
 * to the device's own name, while getAddress always asks the device.
 */
package com.selvarel.chaoke.bean;

import android.bluetooth.BluetoothDevice;

public class ExpandsBluetoothDevice {
	private BluetoothDevice device;
	private String name;
	
	public  ExpandsBluetoothDevice(BluetoothDevice device,String name){
		this.device = device;
		this.name = name;
	}
	public String getName(){
		return name==null ? device.getName():name;
	}
	public String getAddress(){
		return device.getAddress();
	}
}
