/*
 * Holds one time as plain mutable fields, filled from the phone clock or by
 * ConvertUTC.ConvertUTCTime, and formats them. The static helpers format second counts and dates
 * without needing an instance.
 */
package com.selvarel.chaoke.utils;

import java.util.Calendar;
import java.util.Locale;

/**
 * A wall-clock time split into fields (month and day from 1), as the devices count it, and the
 * date and duration texts the screens show.
 */
public class UtcTime {
	public int year;
	public int month;
	public int day;
	public int hour;
	public int minutes;
	public int seconds;

	/**
	 * The phone's local time now.
	 */
	public UtcTime() {
		Calendar c = Calendar.getInstance();
		year = c.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so 1 is added to match the 1-based field.
		month = c.get(Calendar.MONTH) + 1;
		day = c.get(Calendar.DAY_OF_MONTH);
		hour = c.get(Calendar.HOUR_OF_DAY);
		minutes = c.get(Calendar.MINUTE);
		seconds = c.get(Calendar.SECOND);
	}

	public UtcTime(int year, int month, int day, int hour, int minutes, int seconds) {
		this.year = year;
		this.month = month;
		this.day = day;
		this.hour = hour;
		this.minutes = minutes;
		this.seconds = seconds;
	}

	/** yyyy-MM-dd, the day part of the record_time and start_time columns. */
	public String getStrDateyyyyMMdd() {
		return setDate(year, month, day);
	}

	/** yyyy-MM-dd HH:mm:ss, the form of the record_time and start_time columns. */
	public String getStrDateyyyyMMddHms() {
		return getStrDateyyyyMMdd()
				+ String.format(Locale.US, " %02d:%02d:%02d", hour, minutes, seconds);
	}

	/** The day in DateUtil's shown form with its weekday. */
	public String getStrDateyMdHWeek() {
		DateUtil du = new DateUtil();
		// Builds the exact pattern that DateUtil.getWeek parses; any other layout would make it
		// throw IllegalArgumentException.
		return du.getWeek(String.format(Locale.US, "%04d年%02d月%02d日", year, month, day));
	}

	/** A duration in seconds as HH:mm:ss. */
	public static String getTime(long secs) {
		// 3725 gives "01:02:05". Hours do not wrap at 24, so 90000 gives "25:00:00".
		return String.format(Locale.US, "%02d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60);
	}

	/** A duration in seconds as whole minutes. */
	public static String getMinTime(long secs) {
		// Truncates: 119 seconds gives "1".
		return String.valueOf(secs / 60);
	}

	/** yyyy-MM-dd of a year, month (from 1) and day, the form of the record_date column. */
	public static String setDate(int year, int month, int day) {
		// Zero-padded, so 2016, 3, 5 gives "2016-03-05".
		return String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
	}
}
