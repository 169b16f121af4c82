/*
 * Monthly recurrence, every N months either on a fixed day of the month or on an ordinal weekday
 * such as the third Wednesday. readMonthlyRecurrence requires only the month interval and reads
 * the day of month, day of week and ordinal as optional, leaving -1 for any that is missing.
 * writeSpecific writes back only the non-negative ones, and getReadableRule renders the rule as
 * English. The day-of-week key is shared with the weekly class.
 */
package com.welmedex.android.model;

import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class RecurrenceInfoMonthly extends RecurrenceInfo {
	
	public RecurrenceInfoMonthly(){}
	
	public RecurrenceInfoMonthly(int monthInterval, int dayOfMonth, int dayOfWeek, int whichDayOfWeek, long startTime, Date rangeEnd, long nextScheduledTime, int maxNumRecurring){
		super(startTime, rangeEnd, nextScheduledTime, maxNumRecurring);
		this.monthInterval = monthInterval;
		setDayOfMonth(dayOfMonth);
		setDayOfWeek(dayOfWeek);
		setWhichDayOfWeek(whichDayOfWeek);
	}
	
	private int monthInterval = 1;
	
	public void setMonthInterval(int monthInterval) {
		this.monthInterval = monthInterval;
	}
	public int getMonthInterval() {
		return monthInterval;
	}
	public void setDayOfMonth(int dayOfMonth) {
		this.dayOfMonth = dayOfMonth;
	}
	public int getDayOfMonth() {
		return dayOfMonth;
	}
	public void setDayOfWeek(int dayOfWeek) {
		this.dayOfWeek = dayOfWeek;
	}
	public int getDayOfWeek() {
		return dayOfWeek;
	}
	public void setWhichDayOfWeek(int whichDayOfWeek) {
		this.whichDayOfWeek = whichDayOfWeek;
	}
	public int getWhichDayOfWeek() {
		return whichDayOfWeek;
	}

	/**
	 * -1 marks a day field as unset; the rule uses either dayOfMonth or the dayOfWeek plus
	 * whichDayOfWeek pair.
	 */
	private int dayOfMonth = -1;
	private int dayOfWeek = -1;
	private int whichDayOfWeek = -1;

	@Override
	public String getType(){
		return "M";
	}

	public static RecurrenceInfo readMonthlyRecurrence(Map<String,List<String>> parameterMap, long startTime, Date rangeEnd, long nextScheduledTime, int maxOccurrences, int keyX){
		RecurrenceInfo retval = null;

		String key = "";
		if(keyX >= 0)
			key += keyX;

		int monthInterval = -1;
		try{
		    monthInterval = Integer.parseInt(parameterMap.get(RECURRENCE_MONTH_INTERVAL+key).get(0)); 		
		}catch(Exception ex){
			ex.printStackTrace();
		}
		// A missing, unparsable or negative interval returns null, while 0 is accepted.
		if(monthInterval < 0)
			return retval;

		int dayOfMonth = -1;
		try{
			dayOfMonth = Integer.parseInt(parameterMap.get(RECURRENCE_DAY_OF_MONTH+key).get(0));
		}catch(Exception ex){
			ex.printStackTrace();
		}
		// Reads the key defined on RecurrenceInfoWeekly, so monthly and weekly rules share one
		// day-of-week field name.
		int dayOfWeek = -1;
		try{
			dayOfWeek = Integer.parseInt(parameterMap.get(RecurrenceInfoWeekly.RECURRENCE_DAY_OF_WEEK+key).get(0));
		}catch(Exception ex){
			ex.printStackTrace();
		}
		int whichDayOfWeek = -1;
		try{
			whichDayOfWeek = Integer.parseInt(parameterMap.get(RECURRENCE_WHICH_DAY_OF_WEEK+key).get(0));
		}catch(Exception ex){
			ex.printStackTrace();
		}

		retval = new RecurrenceInfoMonthly(monthInterval, dayOfMonth, dayOfWeek, whichDayOfWeek, startTime, rangeEnd, nextScheduledTime, maxOccurrences);
		return retval;
	}
	
	@Override
	protected void writeSpecific(Hashtable<String,String> recurrenceData){
		recurrenceData.put(RecurrenceInfoMonthly.RECURRENCE_MONTH_INTERVAL, String.valueOf(monthInterval));
		// Only non-negative day fields are written, so fields that were missing when the rule was
		// read stay absent here too.
		if(getDayOfMonth() >= 0)
			recurrenceData.put(RecurrenceInfoMonthly.RECURRENCE_DAY_OF_MONTH, String.valueOf(getDayOfMonth()));
		if(getDayOfWeek() >= 0)
			recurrenceData.put(RecurrenceInfoWeekly.RECURRENCE_DAY_OF_WEEK, String.valueOf(getDayOfWeek()));
		if(getWhichDayOfWeek() >= 0)
			recurrenceData.put(RecurrenceInfoMonthly.RECURRENCE_WHICH_DAY_OF_WEEK, String.valueOf(getWhichDayOfWeek()));
	}

	public static String RECURRENCE_MONTH_INTERVAL = "recur_month_interval";
	public static String RECURRENCE_DAY_OF_MONTH = "recur_day_of_month";
	public static String RECURRENCE_WHICH_DAY_OF_WEEK = "recur_which_day_of_week";

    @Override
    public String getReadableRule(){
        StringBuffer sb = new StringBuffer();
        sb.append("Every ");
        sb.append(monthInterval + " month");
        if(monthInterval > 1)
            sb.append("s");
        sb.append("; on ");
        // A day of month above 0 wins; otherwise the ordinal and weekday are used. Example:
        // interval 2, dayOfMonth -1, whichDayOfWeek 3, dayOfWeek 4 gives "Every 2 months; on the
        // third Wednesday".
        if(dayOfMonth > 0)
            sb.append("day " + dayOfMonth);
        else{
            sb.append("the ");
            // Ordinals 1 to 4 read as first to fourth and 5 as last; other values add nothing.
            switch(whichDayOfWeek){
                case 1:
                    sb.append("first");
                    break;
                case 2:
                    sb.append("second");
                    break;
                case 3:
                    sb.append("third");
                    break;
                case 4:
                    sb.append("fourth");
                    break;
                case 5:
                    sb.append("last");
                    break;
            }
            sb.append(" ");
            // Days count from 1 for Sunday to 7 for Saturday; other values add nothing.
            switch(dayOfWeek){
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
        }
        return sb.toString();
    }


	
}
