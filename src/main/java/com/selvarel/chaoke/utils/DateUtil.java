/*
 * Each public method parses a day text with one pattern, optionally moves it by n days through
 * Calendar, and formats it with the same or the other pattern. This lets callers move between what
 * the pickers show and what the database columns hold.
 */
package com.selvarel.chaoke.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Day texts of the date pickers. Two forms: the shown one "yyyy年MM月dd日" (StringDataNoWeek,
 * getDateStr, getWeek) and the column one "yyyy-MM-dd" (StrDataNoWeek, getDateString,
 * getDateStrYHD, getSelectDate), which matches record_date and the day part of record_time and
 * start_time.
 */
public class DateUtil {
	private static final String SHOWN = "yyyy年MM月dd日";
	private static final String COLUMN = "yyyy-MM-dd";

	/**
	 * A new SimpleDateFormat is built per call, since instances are not safe to share across
	 * threads; Locale.US keeps the digits ASCII. A text that does not match throws the unchecked
	 * IllegalArgumentException instead of ParseException.
	 */
	private static Date parse(String pattern, String date) {
		try {
			return new SimpleDateFormat(pattern, Locale.US).parse(date);
		} catch (ParseException e) {
			throw new IllegalArgumentException("not a " + pattern + " date: " + date, e);
		}
	}

	private static String format(String pattern, Date date) {
		return new SimpleDateFormat(pattern, Locale.US).format(date);
	}

	private static Date addDays(Date date, int n) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// Calendar carries over month and year ends, so 2016-02-28 plus 2 days is 2016-03-01; n
		// may also be negative.
		c.add(Calendar.DAY_OF_MONTH, n);
		return c.getTime();
	}

	/** Today in the shown form with its weekday. */
	public String StringData() {
		return getWeek(StringDataNoWeek());
	}

	/** Today in the shown form. */
	public String StringDataNoWeek() {
		return format(SHOWN, new Date());
	}

	/** Today in the column form. */
	public String StrDataNoWeek() {
		return format(COLUMN, new Date());
	}

	/** A day in the shown form followed by its weekday. */
	public String getWeek(String date) {
		// The text is parsed in Locale.US, but the weekday name is in the phone's language.
		return date + " " + new SimpleDateFormat("EEEE", Locale.getDefault()).format(parse(SHOWN, date));
	}

	/** The shown-form day n days after date (shown form). */
	public static String getDateStr(String date, int n) {
		return format(SHOWN, addDays(parse(SHOWN, date), n));
	}

	/** The column-form day n days after date (shown form). */
	public static String getDateStrYHD(String date, int n) {
		return format(COLUMN, addDays(parse(SHOWN, date), n));
	}

	/** The column-form day n days after date (column form). */
	public static String getDateString(String date, int n) {
		return format(COLUMN, addDays(parse(COLUMN, date), n));
	}

	/** A shown-form day in the column form. */
	public static String getSelectDate(String date) {
		return format(COLUMN, parse(SHOWN, date));
	}
}
