package com.welmedex.j2me.utils.time;

import java.util.SimpleTimeZone;

/**
 * Class <code>TimeZoneBB</code> implements the {@link PanatonTimeZone}
 * interface from a fixed rule set: a raw offset and the daylight saving
 * start and end rules, as the table in {@link TimeZones} gives them.
 * <code>java.util.SimpleTimeZone</code> applies the rules.
 * 
 */
public class TimeZoneBB extends TimeZoneStandardJava 
{
	// The name shown to the user
	private String displayName = null;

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
		super(dstSavings > 0
				? new SimpleTimeZone(rawOffset, ID, startMonth, startWeek,
						startDayOfWeek, startTime, mode, endMonth, endWeek,
						endDayOfWeek, endTime, mode, dstSavings)
				: new SimpleTimeZone(rawOffset, ID));
		this.displayName = displayName;
	}

	public String getDisplayName() 
	{
		return displayName;
	}

}
