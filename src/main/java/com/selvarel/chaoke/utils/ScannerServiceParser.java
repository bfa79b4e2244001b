/*
 * Walks the advertising structures until one of them carries the device name.
 */
package com.selvarel.chaoke.utils;

import java.nio.charset.Charset;

/**
 * Reads the advertising record a BLE scan delivers: a run of [length][type][data] structures.
 */
public class ScannerServiceParser {
	private static final int DATA_TYPE_LOCAL_NAME_SHORT = 0x08;
	private static final int DATA_TYPE_LOCAL_NAME_COMPLETE = 0x09;

	/**
	 * The local name the device advertises, or null when the record carries none.
	 */
	public static String decodeDeviceName(byte[] scanRecord) {
		int index = 0;
		while (index < scanRecord.length) {
			int length = scanRecord[index] & 0xFF;
			// The length byte counts the type byte plus the data, so a structure spans length+1
			// bytes. Zero marks the padding at the end, and a structure running past the array
			// stops the walk.
			if (length == 0 || index + length >= scanRecord.length) {
				break;
			}
			int type = scanRecord[index + 1] & 0xFF;
			if (type == DATA_TYPE_LOCAL_NAME_COMPLETE || type == DATA_TYPE_LOCAL_NAME_SHORT) {
				// For 05 09 'A' 'B' 'C' 'D' the name is the 4 bytes after the type, "ABCD".
				return new String(scanRecord, index + 2, length - 1, Charset.forName("UTF-8"));
			}
			index += length + 1;
		}
		return null;
	}
}
