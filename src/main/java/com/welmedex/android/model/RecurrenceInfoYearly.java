/*
 * Holds a yearly recurrence rule: a year interval, a month numbered 0 for January to 11 for
 * December, and either a day of the month or a weekday with its ordinal within the month.
 * readYearlyRecurrence requires the interval and month and reads the other three optionally, using
 * keys shared with the monthly and weekly rules plus a level suffix. Unset fields stay -1;
 * writeSpecific omits them, and getReadableRule picks the day-of-month wording when that field is
 * positive and the ordinal-weekday wording otherwise.
 */
package com.welmedex.android.model;

import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class RecurrenceInfoYearly extends RecurrenceInfo {
	public static String RECURRENCE_YEAR_INTERVAL = "recur_year_interval";
	public static String RECURRENCE_MONTH = "recur_month";
	// day of month reuses RecurrenceInfoMonthly.RECURRENCE_DAY_OF_MONTH
	// day of week reuses RecurrenceInfoWeekly.RECURRENCE_DAY_OF_WEEK
	// which one day of week reuses RecurrenceInfoMonthly.RECURRENCE_WHICH_DAY_OF_WEEK

	private int yearInterval = 1;
	private int month = -1;
	/**
	 * -1 means unset for this and the next two fields; writeSpecific skips any of them below 0.
	 */
	private int dayOfMonth = -1;
	private int dayOfWeek = -1;
	/**
	 * 1 to 4 select the first to fourth occurrence of dayOfWeek in the month and 5 the last, as
	 * getReadableRule words them.
	 */
	private int whichDayOfWeek = -1;

	public RecurrenceInfoYearly() {
		super();
	}

	public RecurrenceInfoYearly(int yearInterval, int month, int dayOfMonth,
			int dayOfWeek, int whichDayOfWeek, long startTime, Date rangeEnd,
			long nextScheduledTime, int maxNumRecurring) {
		super(startTime, rangeEnd, nextScheduledTime, maxNumRecurring);

		this.setYearInterval(yearInterval);
		this.setMonth(month);
		this.setDayOfMonth(dayOfMonth);
		this.setDayOfWeek(dayOfWeek);
		this.setWhichDayOfWeek(whichDayOfWeek);
	}

	public void setYearInterval(int yearInterval) {
		this.yearInterval = yearInterval;
	}

	public int getYearInterval() {
		return this.yearInterval;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public int getMonth() {
		return this.month;
	}

	public void setDayOfMonth(int dayOfMonth) {
		this.dayOfMonth = dayOfMonth;
	}

	public int getDayOfMonth() {
		return this.dayOfMonth;
	}

	public void setDayOfWeek(int dayOfWeek) {
		this.dayOfWeek = dayOfWeek;
	}

	public int getDayOfWeek() {
		return this.dayOfWeek;
	}

	public void setWhichDayOfWeek(int whichDayOfWeek) {
		this.whichDayOfWeek = whichDayOfWeek;
	}

	public int getWhichDayOfWeek() {
		return this.whichDayOfWeek;
	}

	public String getType() {
		return "Y";
	}

	/**
	 * Uses the same key scheme as the weekly reader: a level of 0 or more is appended to each key,
	 * e.g. "recur_month1" for level 1.
	 */
	public static RecurrenceInfo readYearlyRecurrence(
			Map<String, List<String>> parameterMap, long startTime,
			Date rangeEnd, long nextScheduledTime, int maxOccurrences,
			int recurrenceLevel) {

		String key = "";
		if (recurrenceLevel >= 0) {
			key = recurrenceLevel + "";
		}
		int yearInterval = -1;
		try {
			yearInterval = Integer.parseInt(parameterMap
					.get(RECURRENCE_YEAR_INTERVAL + key).get(0));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any read failure above leaves -1, so a missing or non-numeric interval rejects the whole
		// rule.
		if (yearInterval < 0) {
			return null;
		} else {
			int month = -1;
			try {
				month = Integer.parseInt(parameterMap
						.get(RECURRENCE_MONTH + key).get(0));
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The month is mandatory as well; only a missing, non-numeric or negative month
			// rejects the rule.
			if (month < 0) {
				return null;
			}

			// The remaining three fields are optional: each failed read is printed and leaves -1,
			// and the rule is still built.
			int dayOfMonth = -1;
			try {
				dayOfMonth = Integer.parseInt(parameterMap
						.get(RecurrenceInfoMonthly.RECURRENCE_DAY_OF_MONTH
								+ key).get(0));
			} catch (Exception e) {
				e.printStackTrace();
			}

			int dayOfWeek = -1;
			try {
				dayOfWeek = Integer.parseInt(parameterMap
						.get(RecurrenceInfoWeekly.RECURRENCE_DAY_OF_WEEK + key)
						.get(0));
			} catch (Exception e) {
				e.printStackTrace();
			}

			int whichDayOfWeek = -1;
			try {
				whichDayOfWeek = Integer.parseInt(parameterMap.get(
						RecurrenceInfoMonthly.RECURRENCE_WHICH_DAY_OF_WEEK
								+ key).get(0));
			} catch (Exception e) {
				e.printStackTrace();
			}

			return new RecurrenceInfoYearly(yearInterval, month, dayOfMonth,
					dayOfWeek, whichDayOfWeek, startTime, rangeEnd,
					nextScheduledTime, maxOccurrences);
		}
	}

	/**
	 * Interval and month are always written; the other fields only when 0 or more, all under
	 * unsuffixed keys.
	 */
	protected void writeSpecific(Hashtable<String, String> recurrenceData) {
		recurrenceData.put(RECURRENCE_YEAR_INTERVAL, String.valueOf(this
				.getYearInterval()));
		recurrenceData.put(RECURRENCE_MONTH, String.valueOf(this.getMonth()));
		if (this.getDayOfMonth() >= 0) {
			recurrenceData.put(
					RecurrenceInfoMonthly.RECURRENCE_DAY_OF_MONTH, String
							.valueOf(this.getDayOfMonth()));
		}
		if (this.getDayOfWeek() >= 0) {
			recurrenceData.put(RecurrenceInfoWeekly.RECURRENCE_DAY_OF_WEEK,
					String.valueOf(this.getDayOfWeek()));
		}
		if (this.getWhichDayOfWeek() >= 0) {
			recurrenceData.put(
					RecurrenceInfoMonthly.RECURRENCE_WHICH_DAY_OF_WEEK, String
							.valueOf(this.getWhichDayOfWeek()));
		}
	}

	/**
	 * With month 2 and dayOfMonth 15 at interval 1 the result is "Every 1 year; on  March 15";
	 * with month 10, whichDayOfWeek 4 and dayOfWeek 5 at interval 2 it is "Every 2 years; on the
	 * fourth Thursday of November".
	 */
	@Override
	public String getReadableRule() {
		StringBuffer sb = new StringBuffer();
		sb.append("Every ");
		sb.append(this.yearInterval + " year");
		if (this.yearInterval > 1) {
			sb.append("s");
		}
		sb.append("; on ");
		String monthStr = "";
		switch (this.month) {
			case 0 :
				monthStr = "January";
				break;
			case 1 :
				monthStr = "February";
				break;
			case 2 :
				monthStr = "March";
				break;
			case 3 :
				monthStr = "April";
				break;
			case 4 :
				monthStr = "May";
				break;
			case 5 :
				monthStr = "June";
				break;
			case 6 :
				monthStr = "July";
				break;
			case 7 :
				monthStr = "August";
				break;
			case 8 :
				monthStr = "September";
				break;
			case 9 :
				monthStr = "October";
				break;
			case 10 :
				monthStr = "November";
				break;
			case 11 :
				monthStr = "December";
				break;
		}
		// A dayOfMonth of 0 or -1 selects the ordinal form, which reads whichDayOfWeek and
		// dayOfWeek; values outside their switches append nothing.
		if (this.dayOfMonth > 0) {
			sb.append(" " + monthStr + " " + this.dayOfMonth);
		} else {
			sb.append("the ");
			switch (this.whichDayOfWeek) {
				case 1 :
					sb.append("first");
					break;
				case 2 :
					sb.append("second");
					break;
				case 3 :
					sb.append("third");
					break;
				case 4 :
					sb.append("fourth");
					break;
				case 5 :
					sb.append("last");
					break;
			}
			sb.append(" ");
			switch (this.dayOfWeek) {
				case 1 :
					sb.append("Sunday");
					break;
				case 2 :
					sb.append("Monday");
					break;
				case 3 :
					sb.append("Tuesday");
					break;
				case 4 :
					sb.append("Wednesday");
					break;
				case 5 :
					sb.append("Thursday");
					break;
				case 6 :
					sb.append("Friday");
					break;
				case 7 :
					sb.append("Saturday");
					break;
			}
			sb.append(" of " + monthStr);
		}
		return sb.toString();
	}

}
