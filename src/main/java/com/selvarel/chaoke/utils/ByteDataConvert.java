/*
 * Packs and unpacks big-endian integers at an offset in byte arrays. It also turns colon-separated
 * MAC texts into bytes and byte runs into hex text.
 */
package com.selvarel.chaoke.utils;

import java.util.Locale;

/**
 * Byte conversions of the device protocol. Multi-byte numbers travel most significant byte
 * first, so a value written by LongToBin reads back unchanged with BinToLong.
 */
public class ByteDataConvert {

	public static int BinToInt(byte[] data, int offset, int len) {
		return (int) BinToLong(data, offset, len);
	}

	public static long BinToLong(byte[] data, int offset, int len) {
		long value = 0;
		for (int i = 0; i < len; i++) {
			// Masking with 0xFF stops sign extension: bytes 0x01, 0xFF give 0x01FF = 511, not a
			// negative value. With len above 8, the first bytes are shifted out.
			value = (value << 8) | (data[offset + i] & 0xFF);
		}
		return value;
	}

	public static void LongToBin(long value, byte[] data, int offset, int len) {
		for (int i = len - 1; i >= 0; i--) {
			// The lowest byte goes to the last position, so 511 with len 2 gives 0x01, 0xFF. Bytes
			// above len are dropped.
			data[offset + i] = (byte) (value & 0xFF);
			value >>= 8;
		}
	}

	/**
	 * "AA:BB:CC:DD:EE:FF" to its six bytes in the order written.
	 */
	public static byte[] getMacBytes(String mac) {
		String[] parts = mac.split(":");
		byte[] bytes = new byte[parts.length];
		for (int i = 0; i < parts.length; i++) {
			// "FF" parses to 255 and is stored as byte -1. A part that is not hex throws
			// NumberFormatException.
			bytes[i] = (byte) Integer.parseInt(parts[i], 16);
		}
		return bytes;
	}

	/**
	 * The bytes as upper-case hex, two digits each.
	 */
	public static String getStrBytes(byte[] data, int offset, int len) {
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = offset; i < offset + len; i++) {
			// %X prints a negative byte as its unsigned value, so -1 becomes "FF".
			sb.append(String.format(Locale.US, "%02X", data[i]));
		}
		return sb.toString();
	}
}
