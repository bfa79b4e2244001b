/*
 * Converts between a device second count and calendar fields by walking whole years from 2000,
 * then months. Both directions share the same leap-year and month-length rules, so they invert
 * each other for counts from zero upward.
 */
package com.selvarel.chaoke.utils;

/**
 * The devices count time as seconds since 2000-01-01 00:00:00 of the wall clock they were set
 * to (no time zone); record ids are such counts.
 */
public class ConvertUTC {
	private static final int BEGYEAR = 2000;
	private static final long DAY = 24 * 60 * 60;

	private static boolean isLeapYear(int year) {
		return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
	}

	private static int yearLength(int year) {
		return isLeapYear(year) ? 366 : 365;
	}

	private static int monthLength(int year, int month) {
		if (month == 2) {
			return isLeapYear(year) ? 29 : 28;
		}
		return (month == 4 || month == 6 || month == 9 || month == 11) ? 30 : 31;
	}

	public static UtcTime ConvertUTCTime(long secs) {
		// Example: 90061 seconds is 1 day plus 3661 seconds, giving 2000-01-02 01:01:01.
		long secsInDay = secs % DAY;
		long days = secs / DAY;
		int year = BEGYEAR;
		// 31622400 seconds is 366 days, exactly leap year 2000, so it lands on 2001-01-01
		// 00:00:00.
		while (days >= yearLength(year)) {
			days -= yearLength(year);
			year++;
		}
		int month = 1;
		while (days >= monthLength(year, month)) {
			days -= monthLength(year, month);
			month++;
		}
		return new UtcTime(year, month, (int) days + 1, (int) (secsInDay / 3600),
				(int) (secsInDay / 60 % 60), (int) (secsInDay % 60));
	}

	public static long ConvertUTCSecs(UtcTime tm) {
		// Day is 1-based, so the first of the month adds no days.
		long days = tm.day - 1;
		for (int month = 1; month < tm.month; month++) {
			days += monthLength(tm.year, month);
		}
		for (int year = BEGYEAR; year < tm.year; year++) {
			days += yearLength(year);
		}
		return days * DAY + tm.hour * 3600L + tm.minutes * 60L + tm.seconds;
	}
}
