/*
 * UUID strings for the Heart Rate Measurement characteristic and the descriptor written to enable
 * its notifications.
 */
package com.selvarel.chaoke.utils;

/**
 * Standard GATT UUIDs used by the Bluetooth code.
 */
public class SampleGattAttributes {
	public static final String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
	public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
