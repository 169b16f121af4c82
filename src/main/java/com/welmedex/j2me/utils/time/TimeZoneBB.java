package com.welmedex.j2me.utils.time;

import java.util.SimpleTimeZone;

/**
 * Class <code>TimeZoneBB</code> implements the {@link PanatonTimeZone}
 * interface from a fixed rule set: a raw offset and the daylight saving
 * start and end rules, as the table in {@link TimeZones} gives them.
 * 
 */
public class TimeZoneBB implements PanatonTimeZone 
{
	// The name shown to the user
	private String displayName = null;

	// Holds the rules; java.util.SimpleTimeZone applies them
	private SimpleTimeZone tz = null;

	/**
	 * Constructor taking the zone rules.
	 * Months are zero-based (0 = January), days of week as in
	 * <code>java.util.Calendar</code> (1 = Sunday); the week is the day's
	 * occurrence in the month, -1 for the last one. Times are milliseconds
	 * within the day, read in the given mode (0 = wall time, 1 = standard time,
	 * 2 = UTC). A zero DST saving means the zone has no daylight saving.
	 */
	public TimeZoneBB(String displayName, int rawOffset, String ID,
			int startMonth, byte startWeek, int startDayOfWeek, int startTime,
			byte endMonth, byte endWeek, int endDayOfWeek, int endTime,
			int dstSavings, byte mode)
	{
		this.displayName = displayName;
		if (dstSavings > 0) {
			tz = new SimpleTimeZone(rawOffset, ID, startMonth, startWeek,
					startDayOfWeek, startTime, mode, endMonth, endWeek,
					endDayOfWeek, endTime, mode, dstSavings);
		} else {
			tz = new SimpleTimeZone(rawOffset, ID);
		}
	}

	public String getDisplayName() 
	{
		return displayName;
	}

	public String getID() 
	{
		return tz.getID();
	}

	public int getOffset(int era, int year, int month, int day, int dayOfWeek,
			int millis) 
	{
		// month is zero-based and millis counts milliseconds within the day
		return tz.getOffset(era, year, month, day, dayOfWeek, millis);
	}

	public int getRawOffset() 
	{
		return tz.getRawOffset();
	}

	public boolean useDaylightTime() 
	{
		return tz.useDaylightTime();
	}

}
