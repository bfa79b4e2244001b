/*
 * Checks the shared helpers that packets, device clocks, date labels and Bluetooth advertising
 * records rely on, calling each static helper directly with fixed inputs and checking exact
 * outputs. Byte order and CRC placement are checked by writing into a buffer and reading it back.
 * Device time is checked by converting seconds since 2000-01-01 UTC to a UtcTime and back again.
 * Date strings are checked in both the yyyy年MM月dd日 picker form and the yyyy-MM-dd column form.
 */
package com.selvarel.chaoke.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selvarel.chaoke.utils.ByteDataConvert;
import com.selvarel.chaoke.utils.ConvertUTC;
import com.selvarel.chaoke.utils.Crc16Util;
import com.selvarel.chaoke.utils.DateUtil;
import com.selvarel.chaoke.utils.ScannerServiceParser;
import com.selvarel.chaoke.utils.UtcTime;

import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.TextStyle;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;

/** The byte, time and date rules the device protocol and the record screens share. */
public class DeviceProtocolTest {

	@Test
	public void idsWrittenByLongToBinReadBackAndMostSignificantByteGoesFirst() {
		byte[] packet = new byte[16];
		// Writes four bytes at indices 3 to 6, most significant first, so 0xFE lands at 3 and 0x98
		// at 6; the zero checks at 2 and 7 show nothing outside that range is touched.
		ByteDataConvert.LongToBin(0xFEDCBA98L, packet, 3, 4);
		assertEquals((byte) 0xFE, packet[3]);
		assertEquals((byte) 0x98, packet[6]);
		assertEquals(0, packet[2]);
		assertEquals(0, packet[7]);
		assertEquals(0xFEDCBA98L, ByteDataConvert.BinToLong(packet, 3, 4));
		// 700 is 0x02BC, stored as 0x02 at 13 and 0xBC at 14, and BinToInt reads the same two
		// bytes back.
		ByteDataConvert.LongToBin(700, packet, 13, 2);
		assertEquals(700, ByteDataConvert.BinToInt(packet, 13, 2));

		// Each colon-separated pair becomes one byte; getStrBytes then renders bytes 1 to 4 as
		// upper-case hex with no separators.
		byte[] mac = ByteDataConvert.getMacBytes("C8:FD:19:0A:0B:EE");
		assertArrayEquals(new byte[] { (byte) 0xC8, (byte) 0xFD, 0x19, 0x0A, 0x0B, (byte) 0xEE }, mac);
		assertEquals("FD190A0B", ByteDataConvert.getStrBytes(mac, 1, 4));
	}

	@Test
	public void crcIsModbusCrc16OfTheBytesFromStartAppendedHighByteFirst() {
		// The standard check string "123456789" has the Modbus CRC-16 0x4B37; addCrc returns a
		// copy two bytes longer with the high byte 0x4B at 9 and the low byte 0x37 at 10.
		byte[] framed = Crc16Util.addCrc("123456789".getBytes(StandardCharsets.US_ASCII), 0);
		assertEquals(11, framed.length);
		assertEquals(0x4B, framed[9] & 0xFF);
		assertEquals(0x37, framed[10] & 0xFF);

		// a and b differ only before the start index 2, so their CRCs must match; c differs in the
		// last data byte, so its CRC must differ.
		byte[] a = { (byte) 0xA6, 0x07, 0x05, 1, 2, 3 };
		byte[] b = { 0x00, 0x00, 0x05, 1, 2, 3 };
		byte[] c = { (byte) 0xA6, 0x07, 0x05, 1, 2, 4 };
		byte[] ca = Crc16Util.addCrc(a, 2), cb = Crc16Util.addCrc(b, 2), cc = Crc16Util.addCrc(c, 2);
		assertEquals(ByteDataConvert.BinToLong(ca, 6, 2), ByteDataConvert.BinToLong(cb, 6, 2));
		assertTrue(ByteDataConvert.BinToLong(ca, 6, 2) != ByteDataConvert.BinToLong(cc, 6, 2));
		// The data bytes are copied unchanged, and the CRC takes indices 6 and 7 of the eight-byte
		// result.
		assertArrayEquals(a, Arrays.copyOf(ca, 6));
	}

	/**
	 * Seconds from 2000-01-01 00:00:00 to the given time, both read as UTC, which is how the
	 * device counts time; 2000-01-01 00:00:00 itself gives 0.
	 */
	private static long devSecs(int y, int mo, int d, int h, int mi, int s) {
		return LocalDateTime.of(y, mo, d, h, mi, s).toEpochSecond(ZoneOffset.UTC)
				- LocalDateTime.of(2000, 1, 1, 0, 0).toEpochSecond(ZoneOffset.UTC);
	}

	@Test
	public void deviceSecondsCountFrom2000AndRoundTripAcrossLeapDays() {
		// 2000 and 2024 are leap years, so their 29 February must survive the round trip; 2100 is
		// not, so 2100-03-01 directly follows 28 February.
		int[][] times = { { 2000, 1, 1, 0, 0, 0 }, { 2000, 2, 29, 23, 59, 59 }, { 2000, 12, 31, 12, 0, 1 },
				{ 2023, 2, 28, 8, 5, 9 }, { 2024, 2, 29, 0, 0, 0 }, { 2024, 3, 1, 12, 34, 56 },
				{ 2100, 3, 1, 0, 0, 0 } };
		for (int[] t : times) {
			long secs = devSecs(t[0], t[1], t[2], t[3], t[4], t[5]);
			UtcTime tm = ConvertUTC.ConvertUTCTime(secs);
			assertEquals(String.format("%04d-%02d-%02d %02d:%02d:%02d", t[0], t[1], t[2], t[3], t[4], t[5]),
					tm.getStrDateyyyyMMddHms());
			assertEquals(secs, ConvertUTC.ConvertUTCSecs(tm));
		}
		// The current time goes through the same seconds round trip, and only its yyyy-MM-dd part
		// is compared.
		UtcTime now = new UtcTime();
		assertEquals(now.getStrDateyyyyMMdd(),
				ConvertUTC.ConvertUTCTime(ConvertUTC.ConvertUTCSecs(now)).getStrDateyyyyMMdd());
	}

	@Test
	public void datePickerStringsStepDaysAndMatchTheColumnForms() {
		DateUtil du = new DateUtil();
		// Stepping follows the calendar: one day before 2024-03-01 is the leap day 29 February,
		// and seven days before 2024-01-01 crosses into the previous year.
		assertEquals("2024年02月29日", DateUtil.getDateStr("2024年03月01日", -1));
		assertEquals("2023年12月25日", DateUtil.getDateStr("2024年01月01日", -7));
		// getDateStrYHD applies the offset and switches to the hyphenated form, so one day after
		// 2024-12-31 is 2025-01-01, and an offset of 0 only changes the form.
		assertEquals("2025-01-01", DateUtil.getDateStrYHD("2024年12月31日", 1));
		assertEquals("2024-03-01", DateUtil.getDateStrYHD("2024年03月01日", 0));
		assertEquals("2023-12-31", DateUtil.getDateString("2024-01-01", -1));
		assertEquals("2024-03-05", DateUtil.getSelectDate("2024年03月05日"));
		assertEquals("2024-03-05", UtcTime.setDate(2024, 3, 5));
		// getWeek appends a space and the full weekday name in the default locale; 2024-03-01 is a
		// Friday, and UtcTime's week form must give the same text.
		assertEquals("2024年03月01日 " + DayOfWeek.FRIDAY.getDisplayName(TextStyle.FULL, Locale.getDefault()),
				du.getWeek("2024年03月01日"));
		assertEquals(du.getWeek("2024年03月01日"), new UtcTime(2024, 3, 1, 9, 0, 0).getStrDateyMdHWeek());

		// Today's date must agree across every form the screens use: the picker form without a
		// weekday, the column form, and the picker form with a weekday from StringData.
		String today = new UtcTime().getStrDateyyyyMMdd();
		assertEquals(today, du.StrDataNoWeek());
		assertEquals(today, DateUtil.getSelectDate(du.StringDataNoWeek()));
		assertEquals(today, DateUtil.getDateStrYHD(du.StringDataNoWeek(), 0));
		assertEquals(du.getWeek(du.StringDataNoWeek()), du.StringData());

		// 3665 seconds is 1 h 1 min 5 s; getMinTime gives whole minutes, 3665 / 60 = 61, with the
		// 5 s dropped.
		assertEquals("01:01:05", UtcTime.getTime(3665));
		assertEquals("61", UtcTime.getMinTime(3665));
	}

	@Test
	public void advertisedNameIsReadFromTheRecordAndMissingOrCutNamesGiveNull() {
		// A record is a run of structures, each a length byte, a type byte and data: here flags
		// (0x01), maker data (0xFF) and a complete local name (0x09). The name's length 0x0A
		// covers the type byte plus the nine characters of "Jump rope", and a zero length ends the
		// record.
		byte[] withName = { 0x02, 0x01, 0x06, 0x03, (byte) 0xFF, 0x07, 0x01, 0x0A, 0x09, 'J', 'u', 'm', 'p', ' ',
				'r', 'o', 'p', 'e', 0, 0 };
		assertEquals("Jump rope", ScannerServiceParser.decodeDeviceName(withName));
		// With no 0x09 structure before the zero length, no name is found.
		byte[] noName = { 0x02, 0x01, 0x06, 0x03, (byte) 0xFF, 0x07, 0x01, 0, 0, 0 };
		assertNull(ScannerServiceParser.decodeDeviceName(noName));
		// The name structure claims ten bytes but only three follow, so the parser gives null
		// rather than a partial name.
		byte[] cut = { 0x02, 0x01, 0x06, 0x0A, 0x09, 'S', 'c' };
		assertNull(ScannerServiceParser.decodeDeviceName(cut));
	}
}
