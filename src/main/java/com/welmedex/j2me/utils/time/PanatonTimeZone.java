package com.welmedex.j2me.utils.time;

/**
 * The interface from <code>Java SE</code> equivalent for using both
 * <code>J2ME</code> and <code>JSE</code> TimeZone implementations
 * 
 */
public interface PanatonTimeZone 
{
	/** Gets the time zone display name */
	public String getDisplayName();

	/** Gets the time zone id */
	public String getID();

	/**
	 * Total offset from UTC in milliseconds for that date, daylight saving included.
	 */
	public int getOffset(int era, int year, int month, int day, int dayOfWeek,
			int milliseconds);

	/**
	 * Milliseconds, ignoring daylight saving.
	 */
	public int getRawOffset();

	public boolean useDaylightTime();
	
}
