package com.welmedex.j2me.utils.time;

import java.util.TimeZone;

/**
 * Class <code>TimeZoneStandardJava</code> implements the
 * {@link PanatonTimeZone} interface using Java SE <code>java.util.TimeZone</code>
 * locale specific code
 * 
 */
public class TimeZoneStandardJava implements PanatonTimeZone 
{
	// Field holding the java SE time zone
	private TimeZone tz = null;

	/**
	 * Constructor taking as parameter instance of <code>java.util.TimeZone</code>
	 */
	public TimeZoneStandardJava (TimeZone tz)
	{
		// Not null-checked; a null tz makes every method throw NullPointerException.
		this.tz = tz;
	}
	
	public String getDisplayName() 
	{
		return tz.getDisplayName();
	}

	public String getID() 
	{
		return tz.getID();
	}

	public int getOffset(int era, int year, int month, int day, int dayOfWeek,
			int millis) 
	{
		// Arguments pass through unchanged, so month is zero-based and millis counts milliseconds
		// within the day, as java.util.TimeZone expects.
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
