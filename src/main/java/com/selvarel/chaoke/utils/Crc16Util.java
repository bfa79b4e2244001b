/*
 * Appends a two-byte checksum to a packet; bytes before start are copied but not covered.
 */
package com.selvarel.chaoke.utils;

/**
 * CRC-16 (polynomial 0x8005 reflected, initial value 0xFFFF, the Modbus variant) of outgoing
 * packets.
 */
public class Crc16Util {

	/**
	 * Returns a copy of data with the CRC of data[start..] appended, high byte first.
	 */
	public static byte[] addCrc(byte[] data, int start) {
		int crc = 0xFFFF;
		for (int i = start; i < data.length; i++) {
			crc ^= data[i] & 0xFF;
			for (int bit = 0; bit < 8; bit++) {
				if ((crc & 1) != 0) {
					// 0xA001 is 0x8005 bit-reversed, so the register shifts right and takes each
					// data byte's low bit first.
					crc = (crc >> 1) ^ 0xA001;
				} else {
					crc >>= 1;
				}
			}
		}
		byte[] out = new byte[data.length + 2];
		System.arraycopy(data, 0, out, 0, data.length);
		ByteDataConvert.LongToBin(crc, out, data.length, 2);
		return out;
	}
}
