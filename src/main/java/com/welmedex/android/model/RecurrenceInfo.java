/*
 * Base for meeting recurrence rules, holding the fields every pattern shares: start time, range
 * end, next scheduled time, occurrence limit, current conference id and exception dates.
 * readRecurrence parses the shared fields from a map of key to value lists and picks a subclass
 * reader by the pattern code, passing those values on. write does the reverse into a flat string
 * table, then calls writeSpecific for the subclass fields. Dates and times go through two shared
 * GMT formatters.
 */
package com.welmedex.android.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**  Class extended by Daily, Weekly, Monthly and Yearly recurrences
 * 
 */
public abstract class RecurrenceInfo implements Serializable {
	
	/**
	 * Key names for the stored form; readRecurrence reads the same strings, adding an index suffix
	 * when keyX is not negative.
	 */
	public static final String RECURRENCE_START_DATE = "recur_start_date";
	public static final String RECURRENCE_END_DATE = "recur_end_date";
	public static final String RECURRENCE_END_DATE_CALC = "recur_end_date_calc";
	public static final String RECURRENCE_MAX_OCCUR = "recur_max_occur";
	public static final String RECURRENCE_START_TIME = "recur_start_time";
	public static final String RECURRENCE_EXCEPTION_DATE = "recur_except_date";
	public static final String RECURRENCE_NEXT_SCHEDULED = "recur_next_scheduled";
	public static final String CONF_RECURRENCE_PATTERN="recur_pattern";
	public static final String RECURRENCE_CURRENT_CONF_ID="current_conf_id";
	
	/**
	 * Both formatters use GMT so a time of day and a date parse to offsets that can be added:
	 * "01:30:00" parses to 5,400,000 ms and a date to its midnight in milliseconds since the
	 * epoch.
	 */
	public static SimpleDateFormat timeFmtGMT = null;
	public static SimpleDateFormat dateFmtGMT = null;
	static {
		//the time would be in GMT
		timeFmtGMT = new SimpleDateFormat("HH:mm:ss");
		timeFmtGMT.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		//the date is in GMT as well
		dateFmtGMT = new SimpleDateFormat("yyyy-MM-dd");
		dateFmtGMT.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	public RecurrenceInfo(){
		
	}
	/**
	 * 
	 * @param startTime start time in GMT+0 timezone
	 */
	public RecurrenceInfo(long startTime, Date rangeEnd, long nextScheduledTime, int maxNumRecurring){
		this.startTime = startTime;
		this.rangeEnd = rangeEnd;
		this.maxNumRecurring = maxNumRecurring;
		this.nextScheduledTime = nextScheduledTime;
	}

	
	/**
	 * -1 marks an unset start time and occurrence limit; readRecurrence passes -1 for a missing or
	 * unparsable recur_max_occur.
	 */
	private long startTime = -1;
	private long nextScheduledTime = 0;
	private Date rangeEnd = null;
	
	private int maxNumRecurring = -1;
	private int currentConfId = -1;
	
	private Hashtable<Long, Integer> exceptionDates = new Hashtable<Long, Integer>();

	public void setExceptionDates(Hashtable<Long, Integer> exceptionDates) {
		this.exceptionDates = exceptionDates;
	}

	public Hashtable<Long, Integer> getExceptionDates() {
		return exceptionDates;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public Date getRangeEndDate() {
		return rangeEnd;
	}

	public void setRangeEndDate(Date rangeEnd) {
		this.rangeEnd = rangeEnd;
	}

	public long getNextScheduledTime() {
		return nextScheduledTime;
	}

	public void setNextScheduledTime(long nextScheduledTime) {
		this.nextScheduledTime = nextScheduledTime;
	}

	public int getMaxNumRecurring() {
		return maxNumRecurring;
	}

	public void setMaxNumRecurring(int maxNumRecurring) {
		this.maxNumRecurring = maxNumRecurring;
	}
	
	public void setCurrentConfId(int currentConfId){
		this.currentConfId = currentConfId;
	}
	
	public int getCurrentConfId(){
		return currentConfId;
	}

	/**
	 * keyX >= 0 appends the index to every key, so 2 reads "recur_pattern2". A negative keyX reads
	 * the bare names. Returns null when the pattern is missing or has several values, the start
	 * time is missing or unparsable, or the pattern is not D, WD, W, M or Y.
	 */
	public static RecurrenceInfo readRecurrence(Map<String,List<String>> parameterMap, int keyX){
		RecurrenceInfo retval = null;
		
		String key = "";
		if(keyX >= 0)
			key += keyX;

			List<String> pattern = parameterMap.get("recur_pattern" + key);
			if(pattern != null && pattern.size() == 1){
				List<String> startTimeStr = parameterMap.get("recur_start_time" + key);
				long startTime = -1;
				try{
					startTime = timeFmtGMT.parse(startTimeStr.get(0)).getTime();
				}catch(Exception ex){}
				
				// A missing or unparsable time is rejected here; "00:00:00" parses to 0 and is kept.
				if(startTime < 0)
					return retval;
				
				List<String> startDateStr = parameterMap.get("recur_start_date" + key);
				try{
					// Adds the date's GMT midnight to the time offset; if the date is missing or
					// unparsable, the start time stays the bare time of day.
					startTime += dateFmtGMT.parse(startDateStr.get(0)).getTime();
				}catch(Exception ex){}
				
				List<String> nextScheduledStr = parameterMap.get("recur_next_scheduled" + key);
				long nextScheduledTime = 0L;
				// Only the first value is used, parsed as a plain long; absent means 0.
				if(nextScheduledStr != null)
					nextScheduledTime = Long.parseLong(nextScheduledStr.get(0));
				
				Date rangeEnd = null;
				List<String> endDateStr = parameterMap.get("recur_end_date" + key);
				// An explicit end date takes precedence over the calculated one; if the chosen one
				// fails to parse, rangeEnd stays null and the error is only printed.
				if(endDateStr != null){
					try{
						rangeEnd = new Date(dateFmtGMT.parse(endDateStr.get(0)).getTime());
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}else{
					endDateStr = parameterMap.get("recur_end_date_calc" + key);
					try{
						rangeEnd = new Date(dateFmtGMT.parse(endDateStr.get(0)).getTime());
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
				int maxOccurrences = -1;
				List<String> list = parameterMap.get("recur_max_occur" + key);
				
				try{
				    maxOccurrences = Integer.parseInt(list.get(0)); 		
				}catch(Exception ex){
					ex.printStackTrace();
				}
				 
				// Pattern codes compare case-insensitively; D and WD both go to the daily reader,
				// which tells them apart by its own type key.
				if("D".equals(pattern.get(0).toUpperCase()) || "WD".equals(pattern.get(0).toUpperCase())){
					retval = RecurrenceInfoDaily.readDailyRecurrence(parameterMap, startTime, rangeEnd, nextScheduledTime, maxOccurrences, keyX);
				}
				else if("W".equals(pattern.get(0).toUpperCase())){
					retval = RecurrenceInfoWeekly.readWeeklyRecurrence(parameterMap, startTime, rangeEnd, nextScheduledTime, maxOccurrences, keyX);
				}
				else if("M".equals(pattern.get(0).toUpperCase())){
					retval = RecurrenceInfoMonthly.readMonthlyRecurrence(parameterMap, startTime, rangeEnd, nextScheduledTime, maxOccurrences, keyX);
				}
				else if("Y".equals(pattern.get(0).toUpperCase())){
					retval = RecurrenceInfoYearly.readYearlyRecurrence(parameterMap, startTime, rangeEnd, nextScheduledTime, maxOccurrences, keyX);
				}		
			}
		return retval;
	}
	
	/**
	 * Writes the shared fields under the bare key names, with no index suffix. The start date and
	 * time are written only when the start time is above 0, so -1 and 0 both leave them out. The
	 * next scheduled time, occurrence limit and exception dates are not written here.
	 */
	public void write(Hashtable<String,String> recurrenceData){
		//super has the things from this level
		recurrenceData.put(CONF_RECURRENCE_PATTERN, getType());
		if(getStartTime() > 0){
			recurrenceData.put(RECURRENCE_START_DATE, RecurrenceInfo.dateFmtGMT.format(getStartTime()));
			recurrenceData.put(RECURRENCE_START_TIME, RecurrenceInfo.timeFmtGMT.format(getStartTime()));
		}
		if(getRangeEndDate() != null)
			recurrenceData.put(RecurrenceInfo.RECURRENCE_END_DATE, RecurrenceInfo.dateFmtGMT.format(getRangeEndDate()));

		writeSpecific(recurrenceData);
	}

    public abstract String getReadableRule();

	public abstract String getType();
	/**
	 * Subclasses add their own fields to the same table after the shared ones.
	 */
	protected abstract void writeSpecific(Hashtable<String,String> recurrenceData);
}
