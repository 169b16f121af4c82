/*
 * Daily recurrence, either every N days (interval type "d") or every weekday (type "w"), where "w"
 * always fixes the interval at 1. The base pattern code is always "D"; the d/w choice travels in
 * its own daily_recur_type key.
 */
package com.welmedex.android.model;

import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class RecurrenceInfoDaily extends RecurrenceInfo {

	public RecurrenceInfoDaily(){
		super();
	}
	
	/**
	 * A "w" type overrides any dayInterval passed in, forcing it to 1.
	 */
	public RecurrenceInfoDaily(String intervalType, int dayInterval, long startTime, Date rangeEnd, long nextScheduledTime, int maxNumRecurring){
		super(startTime, rangeEnd, nextScheduledTime, maxNumRecurring);
		this.intervalType = intervalType;
		if(intervalType.equalsIgnoreCase("w"))
			this.dayInterval = 1;
		else
			this.dayInterval = dayInterval;
	}
	
	public String getType(){
		return "D";
	}
	
	public static String DAILY_RECURRENCE_TYPE="daily_recur_type";  //"d", "w"
	public static String RECURRENCE_DAY_INTERVAL="recur_day_interval"; //1, 2, 3, ....

	public String getIntervalType() {
		return intervalType;
	}

	public void setIntervalType(String intervalType) {
		this.intervalType = intervalType;
		if(intervalType.equalsIgnoreCase("w"))
			dayInterval = 1;
	}

	public int getDayInterval() {
		return dayInterval;
	}

	/**
	 * Ignored while the type is "w", so the weekday rule keeps its interval of 1.
	 */
	public void setDayInterval(int dayInterval) {
		if(intervalType == null || intervalType.equalsIgnoreCase("d"))
			this.dayInterval = dayInterval;
	}

	private String intervalType = null;
	private int dayInterval = 1;

	public static RecurrenceInfo readDailyRecurrence(Map<String,List<String>> parameterMap, long startTime, Date rangeEnd, long nextScheduledTime, int maxOccurrences, int keyX){
		RecurrenceInfo retval = null;

		String key = "";
		if(keyX >= 0)
			key += keyX;

		List<String> type = parameterMap.get(DAILY_RECURRENCE_TYPE+key);
		if(type != null && type.size()==1){
			int dayInterval = -1;
			// Only "d" needs recur_day_interval; a missing or unparsable one leaves -1 and returns
			// null, while 0 passes. Any other single type value gets interval 1.
			if(type.get(0).equalsIgnoreCase("d")){
				try{
				    dayInterval = Integer.parseInt(parameterMap.get(RECURRENCE_DAY_INTERVAL+key).get(0)); 		
				}catch(Exception ex){
					ex.printStackTrace();
				}
					
				if(dayInterval < 0)
					return retval;
			}
			else{
				dayInterval = 1;
			} 
			retval = new RecurrenceInfoDaily(type.get(0), dayInterval, startTime, rangeEnd, nextScheduledTime, maxOccurrences);
		}

		return retval;
	}
	
	@Override
	protected void writeSpecific(Hashtable<String,String> recurrenceData){
		recurrenceData.put(DAILY_RECURRENCE_TYPE, intervalType);
		recurrenceData.put(RECURRENCE_DAY_INTERVAL, String.valueOf(dayInterval));
	}

    @Override
    public String getReadableRule(){
        StringBuffer sb = new StringBuffer();
        sb.append("Every ");

        // Example: type "d" with interval 3 gives "Every 3 days", interval 1 gives "Every 1 day";
        // any other type gives "Every weekday".
        if(intervalType.toLowerCase().equals("d")) {
            sb.append(dayInterval + " day");
            if(dayInterval > 1)
                sb.append("s");
        }else{
            sb.append("weekday");
        }
        return sb.toString();
    }

}
