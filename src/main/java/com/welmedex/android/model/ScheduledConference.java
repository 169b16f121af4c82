/*
 * Holds one scheduled conference: its start instant in epoch milliseconds, a time zone ID or raw
 * UTC offset, alert and duration minutes, option flags, a participant list and an optional
 * recurrence and exception date. The constructor derives a zone ID from the offset through
 * TimeZones when none is given. The start-time string methods format in the conference zone, while
 * getConferenceTime and the three date getters use the device zone and prefer the recurrence's
 * next scheduled time. setParticipants skips the source phone, so setSourcePhone has to run first.
 */
package com.welmedex.android.model;

import com.welmedex.j2me.utils.time.TimeZones;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class ScheduledConference implements Serializable {
    /**
     * Compared with each phone in setParticipants to leave that number out of the participant
     * list; when null, no phone is excluded.
     */
    private String sourcePhone;

    private String name=null;
    private int dbId=-1;
    private int parentId=-1;
    private long startTime=-1;
    private int alertMinutes=0;
    private int durationInMinutes=0;
    private String timeZoneID=null;
    /**
     * Raw offset from UTC in milliseconds, the unit SimpleTimeZone takes; the constructor treats
     * -1 as no offset given.
     */
    private int utcOffs=-1;
    private boolean shouldRecord = false;
    private boolean shouldSendEmail = false;
    private boolean shouldSendSMS = false;
    private boolean shouldWaitHost = false;
    /**
     * setParticipants only appends, so a second call adds the entries again; getParticipants
     * returns this same list.
     */
    private ArrayList<ConferenceParticipant> participants = new ArrayList<ConferenceParticipant>();
    private RecurrenceInfo recurrence=null;

    /**
     * A positive value overrides startTime in getStartTimeCalendar; setExceptionDate also copies
     * it into startTime.
     */
    private long exceptionDate=-1;

	

    //constructor
	public ScheduledConference(int dbId,
			                   String name,
			                   long startTime,
	                           String timeZoneID,
	                           int alertMinutes,
	                           int utcOffs,
	                           boolean shouldRecord,
	                           boolean shouldSendEmail,
	                           boolean shouldSendSMS,
	                           boolean shouldWaitHost,
	                           int duration)
	{
		this.dbId=dbId;
		this.name=name;
		this.startTime=startTime;
		this.timeZoneID=timeZoneID;
		this.alertMinutes=alertMinutes;
		this.utcOffs=utcOffs;
		this.shouldRecord=shouldRecord;
		this.shouldSendEmail=shouldSendEmail;
		this.shouldSendSMS=shouldSendSMS;
		this.shouldWaitHost=shouldWaitHost;
		this.durationInMinutes=duration;
		
		//fix TimeZone ID
		TimeZones tmZones=new TimeZones();
        // A zone ID is derived only when none was passed and the offset is given, east or west
        // of UTC. The lookup also takes the start time.
        if(timeZoneID==null && utcOffs!=-1){			
        	//find the timezone id from utcOffs and start time
        	int idx=tmZones.findZoneIdx(utcOffs, startTime);
        	this.timeZoneID=tmZones.getZoneID(idx);
        }
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getParentId() {
		return parentId;
	}
	public void setParentId(int parentId) {
		this.parentId = parentId;
	}
	
	public int getId() 
	{
		return dbId;
	}
	
	public long getStartTime() 
	{
		return startTime;
	}
	public void setStartTime(long startTime) {
		this.startTime=startTime;
	}
	public String getTimeZoneID() {
		return timeZoneID;
	}
	/**
	 * Rebuilds startTime through getStartTimeCalendar in the new zone. The instant does not move
	 * with the zone: startTime changes only when it was not positive, becoming the current time,
	 * or when exceptionDate is positive, becoming that date.
	 */
	public void setTimeZoneID(String timeZoneID) {
		this.timeZoneID = timeZoneID;
		Calendar recurOrigTime=this.getStartTimeCalendar(false);
		this.startTime=recurOrigTime.getTimeInMillis(); 
	}
	public int getAlertMinutes() {
		return alertMinutes;
	}
	
	public void setAlertMinutes(int alertMinutes) {
		this.alertMinutes = alertMinutes;
	}

	public int getDurationInMinutes() {
		return durationInMinutes;
	}
	
	public void setDurationInMinutes(int duration) {
		durationInMinutes=duration;
	}
	
	public int getUTCOffs() {
		return utcOffs;
	}

	/**
	 * true uses the device zone and false uses the conference zone, or with no zone ID a
	 * fixed-offset zone built from utcOffs. A non-positive startTime returns a calendar at the
	 * current time.
	 */
	public Calendar getStartTimeCalendar(boolean convertToDefault) {
		Calendar res=null;
		if(convertToDefault){
			res=Calendar.getInstance(TimeZone.getDefault());
		}else {
			res=Calendar.getInstance(this.timeZoneID==null ? new SimpleTimeZone(this.utcOffs, "GMT")
					: TimeZone.getTimeZone(this.timeZoneID));
		}
		// A start time of 0 or less skips both branches and leaves the calendar at the moment it
		// was created.
		if(this.getStartTime()>0) {
			//if exception date is set return it
			if(exceptionDate>0){
				res.setTimeInMillis(this.exceptionDate);
			}else {
				res.setTimeInMillis(this.getStartTime());
			}
		}
		return res;
	}
	
	/**
	 * There are three cases. A zone ID listed in TimeZones gets its place name appended after the
	 * time. A zone ID not in the list is labelled by the pattern's zone field. A null or empty
	 * zone ID falls back to a fixed zone built from utcOffs.
	 */
	public CharSequence getStartTimeStr() {
		String timeStr;
		if (this.timeZoneID != null && !this.timeZoneID.equals("")) {
			TimeZones tzLst = new TimeZones();
			int placeNamesIndex = tzLst.findZoneIdx(this.timeZoneID);
			if (placeNamesIndex >= 0) {
				SimpleDateFormat dfrmt = new SimpleDateFormat(
						"E, MMM dd yyyy HH:mm");
				dfrmt.setTimeZone(TimeZone.getTimeZone(this.timeZoneID));
				timeStr = dfrmt.format(new Date(this.startTime));
				timeStr += (" " + tzLst.getZoneNames()[placeNamesIndex]);
			} else {
				SimpleDateFormat dfrmt = new SimpleDateFormat(
						"E, MMM dd yyyy HH:mm zz");
				dfrmt.setTimeZone(TimeZone.getTimeZone(this.timeZoneID));
				timeStr = dfrmt.format(new Date(this.startTime));
			}
		} else {
			SimpleDateFormat dfrmt = new SimpleDateFormat(
					"E, MMM dd yyyy HH:mm zz");
			// The label takes whole hours by integer division, e.g. 19800000 ms (5.5 hours) gives
			// "GMT+5".
			TimeZone tz = new SimpleTimeZone(this.utcOffs, "GMT+"
					+ ((this.utcOffs / 60) / 60) / 1000);
			dfrmt.setTimeZone(tz);
			timeStr = dfrmt.format(new Date(this.startTime));
		}
		return timeStr;
	}
	
	/**
	 * Uses the same three cases as getStartTimeStr, but every branch prints the numeric offset
	 * through "Z", such as +0530, and only a listed zone adds its place name.
	 */
	public CharSequence getStartTimeWithZone() {
		String timeStr;
		if (this.timeZoneID != null && !this.timeZoneID.equals("")) {
			TimeZones tzLst = new TimeZones();
			int placeNamesIndex = tzLst.findZoneIdx(this.timeZoneID);
			if (placeNamesIndex >= 0) {
				SimpleDateFormat dfrmt = new SimpleDateFormat(
						"HH:mm dd.MM.yyyy Z");
				dfrmt.setTimeZone(TimeZone.getTimeZone(this.timeZoneID));
				timeStr = dfrmt.format(new Date(this.startTime));
				timeStr += (" " + tzLst.getZoneNames()[placeNamesIndex]);
			} else {
				SimpleDateFormat dfrmt = new SimpleDateFormat(
						"HH:mm dd.MM.yyyy Z");
				dfrmt.setTimeZone(TimeZone.getTimeZone(this.timeZoneID));
				timeStr = dfrmt.format(new Date(this.startTime));
			}
		} else {
			SimpleDateFormat dfrmt = new SimpleDateFormat(
					"HH:mm dd.MM.yyyy Z");
			TimeZone tz = new SimpleTimeZone(this.utcOffs, "GMT+"
					+ ((this.utcOffs / 60) / 60) / 1000);
			dfrmt.setTimeZone(tz);
			timeStr = dfrmt.format(new Date(this.startTime));
		}
		return timeStr;
	}
	
	/**
	 * Uses the device zone, not the conference zone. It shows the recurrence's next scheduled time
	 * when a recurrence exists and that time is positive, otherwise startTime. The three date
	 * getters below make the same choice.
	 */
	public String getConferenceTime()
	{
		SimpleDateFormat fmt=new SimpleDateFormat("HH:mm");
		//always format time on default time zone
		fmt.setTimeZone(TimeZone.getDefault());
		if(this.getRecurrence()==null || this.getRecurrence().getNextScheduledTime()<=0){
			return fmt.format(new Date(this.startTime));
		}else {
			return fmt.format(new Date(this.getRecurrence().getNextScheduledTime()));
		}
	}
	
	public String getConfWeekDate()
	{
		// "EEEE" gives the full weekday name in the default locale.
		SimpleDateFormat fmt=new SimpleDateFormat("EEEE");
		fmt.setTimeZone(TimeZone.getDefault());
		if(this.getRecurrence()==null || this.getRecurrence().getNextScheduledTime()<=0){
			return fmt.format(new Date(this.startTime));
		}else {
			return fmt.format(new Date(this.getRecurrence().getNextScheduledTime()));
		}
	}
	public String getConfDate()
	{
		SimpleDateFormat fmt=new SimpleDateFormat("MMMM dd yyyy");
		fmt.setTimeZone(TimeZone.getDefault());
		if(this.getRecurrence()==null || this.getRecurrence().getNextScheduledTime()<=0){
			return fmt.format(new Date(this.startTime));
		}else {
			return fmt.format(new Date(this.getRecurrence().getNextScheduledTime()));
		}
	}
	public String getConferenceDate()
	{
		SimpleDateFormat fmt=new SimpleDateFormat("E, MMM dd yyyy");
		fmt.setTimeZone(TimeZone.getDefault());
		if(this.getRecurrence()==null || this.getRecurrence().getNextScheduledTime()<=0){
			return fmt.format(new Date(this.startTime));
		}else {
			return fmt.format(new Date(this.getRecurrence().getNextScheduledTime()));
		}
	}
	public ArrayList<ConferenceParticipant> getParticipants() {
		return participants;
	}
	
	/**
	 * Reads four comma-separated strings as parallel lists matched by position. The phone list
	 * sets the count, and a shorter list or the "<null>" placeholder leaves that field unset. With
	 * phones "111,222,333" and sourcePhone "222", participants are built from positions 0 and 2
	 * only, taking emails[0] and emails[2]. All four arguments must be non-null.
	 */
	public void setParticipants(String participantsPhone,String participantsEmail,String participantsName,String participantsPin) {
		// String.split drops trailing empty strings, e.g. "a,b,," gives two entries, which the
		// length checks below allow for.
		String[] participantPhones = participantsPhone.split(",");
		String[] participantNames = participantsName.split(",");
		String[] participantEmails = participantsEmail.split(",");
		String[] participantPins = participantsPin.split(",");
		for (int i = 0; i < participantPhones.length; i++) {
			if (!participantPhones[i].equals(this.sourcePhone)) {
				ConferenceParticipant part = new ConferenceParticipant();
				//set email
				if (i <= (participantEmails.length - 1)
						&& !participantEmails[i].equals("<null>")) {
					part.setEmail(participantEmails[i]);
				}
				//set phone
				if (!participantPhones[i].equals("<null>")) {
					part.setPhone(new Phone(participantPhones[i],
							"primary"));
					// The primary phone is also added to the participant's phone list.
					part.getPhones().add(part.getPhone());
				}
				//set name
				if (i <= (participantNames.length - 1)
						&& !participantNames[i].equals("<null>")) {
					part.setName(participantNames[i]);
				}
				//set PIN
				if (i <= (participantPins.length - 1)
						&& !participantPins[i]
						.equals("<null>")) {
					part.setPin(participantPins[i]);
					// The PIN doubles as the participant's id; when there is no PIN, setId is not
					// called.
					part.setId(part.getPin());
				}
				// Takes the conference flag at this moment; a later setShouldSendEmail does not
				// update participants already built.
				part.setShouldSendEmail((part.getEmail() != null) && shouldSendEmail);

				this.participants.add(part);
			}
		}
	}

	public String getSourcePhone() {
		return sourcePhone;
	}
	public void setSourcePhone(String sourcePhone) {
		this.sourcePhone = sourcePhone;
	}

	public boolean shouldRecord() {
		return shouldRecord;
	}
	public void setShouldRecord(boolean shouldRecord) {
		this.shouldRecord = shouldRecord;
	}
	
	public boolean isShouldSendEmail() {
		return shouldSendEmail;
	}
	public void setShouldSendEmail(boolean shouldSendEmail) {
		this.shouldSendEmail = shouldSendEmail;
	}
	public boolean isShouldSendSMS() {
		return shouldSendSMS;
	}
	public void setShouldSendSMS(boolean shouldSendSMS) {
		this.shouldSendSMS = shouldSendSMS;
	}
	public boolean isShouldWaitHost() {
		return shouldWaitHost;
	}
	public void setShouldWaitHost(boolean shouldWaitHost) {
		this.shouldWaitHost = shouldWaitHost;
	}
	public RecurrenceInfo getRecurrence() {
		return recurrence;
	}
	public void setRecurrence(RecurrenceInfo recurrence) {
		this.recurrence = recurrence;
	}
	public long getExceptionDate() {
		return exceptionDate;
	}
	/**
	 * startTime is overwritten too, so the formatting methods show the exception instance and this
	 * object no longer keeps the earlier start.
	 */
	public void setExceptionDate(long exceptionDate) {
		this.exceptionDate = exceptionDate;
		this.startTime=exceptionDate;
	} 
}
