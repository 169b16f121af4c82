/*
 * Holds a weekly recurrence rule as a week interval plus a sorted array of weekday numbers, 1 for
 * Sunday through 7 for Saturday as getReadableRule maps them. readWeeklyRecurrence pulls both
 * values from a parameter map under level-suffixed keys and rejects the rule when either is
 * missing or unparsable. writeSpecific stores them back as strings, and getReadableRule renders
 * them as English text.
 */
package com.welmedex.android.model;

import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class RecurrenceInfoWeekly extends RecurrenceInfo {
	/**
	 * RECURRENCE_DAY_OF_WEEK is not used by this class; RecurrenceInfoYearly reads it for its
	 * single weekday, while the weekly rule uses the plural key.
	 */
	public static String RECURRENCE_WEEK_INTERVAL = "recur_week_interval";
	public static String RECURRENCE_DAY_OF_WEEK = "recur_day_of_week";
	public static String RECURRENCE_DAYS_OF_WEEK = "recur_days_of_week";

	private int weekInterval = 1;
	/**
	 * Stays null until set; daysOfWeekToString and getReadableRule iterate it, so it must be
	 * non-null before writeSpecific or getReadableRule runs.
	 */
	private int[] daysOfWeek = null;

	public RecurrenceInfoWeekly() {
		super();
	}

	public RecurrenceInfoWeekly(int weekInterval, String daysOfWeek,
			long startTime, Date rangeEnd, long nextScheduledTime,
			int maxNumRecurring) {
		super(startTime, rangeEnd, nextScheduledTime, maxNumRecurring);

		// A list that fails to parse leaves no days here; readWeeklyRecurrence checks the list
		// before calling this constructor.
		this.setDaysOfWeek(parseDaysOfWeek(daysOfWeek));
		this.setWeekInterval(weekInterval);
	}

	public void setWeekInterval(int weekInterval) {
		this.weekInterval = weekInterval;
	}

	public int getWeekInterval() {
		return this.weekInterval;
	}

	public void setDaysOfWeek(int[] daysOfWeek) {
		this.daysOfWeek = daysOfWeek;
	}

	public int[] getDaysOfWeek() {
		return this.daysOfWeek;
	}

	/**
	 * Splits on commas, skipping empty tokens, and parses each as an int, so "5,2,,3" gives [2, 3,
	 * 5]. Any exception, such as a null argument or a token with spaces like " 3", prints the
	 * trace and returns null.
	 */
	private static int[] parseDaysOfWeek(String daysOfWeek) {
		try {
			StringTokenizer tok = new StringTokenizer(daysOfWeek, ",");
			int[] days = new int[tok.countTokens()];

			int i = 0;
			while (tok.hasMoreTokens()) {
				String token = tok.nextToken();
				days[i++] = Integer.parseInt(token);
			}
			// sort it
			Arrays.sort(days);
			return days;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getType() {
		return "W";
	}

	/**
	 * Joins the days with bare commas, e.g. [2, 4] becomes "2,4", the form parseDaysOfWeek reads
	 * back.
	 */
	private String daysOfWeekToString() {
		StringBuffer buf = new StringBuffer();
		for (int dayOfWeek : this.getDaysOfWeek()) {
			if (buf.length() != 0) {
				buf.append(",");
			}
			buf.append(dayOfWeek);
		}
		return buf.toString();
	}

	/**
	 * A recurrenceLevel of 0 or more is appended to each key, e.g. level 2 reads
	 * "recur_week_interval2"; a negative level uses the bare keys.
	 */
	public static RecurrenceInfo readWeeklyRecurrence(
			Map<String, List<String>> parameterMap, long startTime,
			Date rangeEnd, long nextScheduledTime, int maxOccurrences,
			int recurrenceLevel) {

		String key = "";
		if (recurrenceLevel >= 0) {
			key = recurrenceLevel + "";
		}
		// -1 marks a missing key, empty list or non-numeric value, all caught below; an interval
		// of 0 still passes the < 0 check.
		int weekInterval = -1;
		try {
			weekInterval = Integer.parseInt((parameterMap
					.get(RECURRENCE_WEEK_INTERVAL + key)).get(0));
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (weekInterval < 0) {
			return null;
		} else {
			String daysOfWeek = null;
			try {
				daysOfWeek = (parameterMap.get(RECURRENCE_DAYS_OF_WEEK + key))
						.get(0);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// A list with a token that is not a number is read as no list.
			if (daysOfWeek == null || parseDaysOfWeek(daysOfWeek) == null) {
				return null;
			}

			return new RecurrenceInfoWeekly(weekInterval, daysOfWeek,
					startTime, rangeEnd, nextScheduledTime, maxOccurrences);
		}
	}

	/**
	 * Writes unsuffixed keys, so the level used when reading is not carried back.
	 */
	protected void writeSpecific(Hashtable<String, String> recurrenceData) {
		recurrenceData.put(RECURRENCE_WEEK_INTERVAL, String.valueOf(this
				.getWeekInterval()));
		recurrenceData.put(RECURRENCE_DAYS_OF_WEEK, this.daysOfWeekToString());
	}

	/**
	 * For interval 2 and days [2, 4] this gives "Every 2 weeks; on Monday , Wednesday"; a day
	 * outside 1 to 7 adds only its separator.
	 */
	@Override
	public String getReadableRule() {
		StringBuffer sb = new StringBuffer();
		sb.append("Every ");
		sb.append(this.weekInterval + " week");
		if (this.weekInterval > 1) {
			sb.append("s");
		}
		sb.append("; on ");
		boolean first = true;
		for (int day : this.daysOfWeek) {
			if (!first) {
				sb.append(" , ");
			}
			switch (day) {
			case 1:
				sb.append("Sunday");
				break;
			case 2:
				sb.append("Monday");
				break;
			case 3:
				sb.append("Tuesday");
				break;
			case 4:
				sb.append("Wednesday");
				break;
			case 5:
				sb.append("Thursday");
				break;
			case 6:
				sb.append("Friday");
				break;
			case 7:
				sb.append("Saturday");
				break;
			}
			first = false;
		}
		return sb.toString();
	}
}
