package com.norvadex.msg.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class Util {
	final static private long MILLIS_PER_DAY = 24L * 60L * 60L * 1000L;
	public static long getUnixDay() {
		return getUnixDay(new GregorianCalendar());
	}
	private static long getUnixDay(Calendar c) {
		// Adding the zone and DST offsets makes the day change at local midnight rather than at
		// UTC midnight.
		long offset = c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
		final long millis = c.getTime().getTime() + offset;
		// Floor keeps times before 1970 on negative days. For example, -1 ms gives day -1 and
		// 86,400,000 ms gives day 1.
		return Math.floorDiv(millis, MILLIS_PER_DAY);
	}
	public static long getUnixDay(Date date) {
		Calendar c = new GregorianCalendar();
		c.setTime(date);
		return getUnixDay(c);
	}
	// Returns the start of this unix date in local time
	public static Date getDateForUnixDay(long day) {
		Calendar c = new GregorianCalendar();
		// Uses the offset in effect at that day's local midnight.
		c.clear();
		c.set(1970, Calendar.JANUARY, 1 + (int)day);
		long offset = c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
		return new Date(day * MILLIS_PER_DAY - offset);
	}
	// Returns the start of this unix date in local time
	public static Date getMillisForUnixDay(long day) {
		Calendar c = new GregorianCalendar();
		c.clear();
		c.set(1970, Calendar.JANUARY, 1 + (int)day);
		long offset = c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
		return new Date(day * MILLIS_PER_DAY - offset);
	}
}
