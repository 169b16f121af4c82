/*
 * Saves a scheduled conference to the conference server as a form-encoded POST, run off the UI
 * thread. On success it texts each participant who asked for SMS their dial-in details, which are
 * read from the response headers. doInBackground builds the body from the first
 * ScheduledConference argument and the password in shared preferences, then records any failure
 * text in errMsg. onPostExecute reads errMsg on the UI thread once the background step has
 * finished. Participants are numbered by list position both in the request (sConfExt0, sConfExt1…)
 * and in the reply headers (conf-participant-pin0…), so both loops must walk the list in the same
 * order.
 */
package com.welmedex.android.model.task;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.telephony.SmsManager;

import com.welmedex.android.model.ConferenceParticipant;
import com.welmedex.android.model.ParamConstants;
import com.welmedex.android.model.ScheduledConference;
import com.welmedex.android.utils.HttpUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Hashtable;

public class SaveSchedule extends AsyncTask<ScheduledConference, Void, Boolean>{

	public interface SaveScheduleListener{
		public void handleError(String msg);
		public void onResult(Boolean success);
	}
	private SharedPreferences prefs;
	private HttpURLConnection conn = null;
	private SaveScheduleListener listener;
	private String errMsg = null;
	/**
	 * Format string filled by String.format with the user's name, the start time with zone, the
	 * gateway number and the pin, in that order.
	 */
	private String smsText;	
	public SaveSchedule(SaveScheduleListener listener, SharedPreferences prefs, String smsText){
		this.listener = listener;
		this.prefs = prefs;
		this.smsText = smsText;
	}

	public void setListener(SaveScheduleListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(ScheduledConference... params) {
		String password = prefs.getString("Password", null);
		ScheduledConference conf = null;
		// Only the first conference passed to execute is sent; calling with none throws before any
		// request is made.
		conf = params[0];

		StringBuffer sb = new StringBuffer();
		sb.append("sSign=SIGN_PLACEHOLDER");
		sb.append("&sExt=");
		sb.append(ParamConstants.urlEncode(conf.getSourcePhone()));
		sb.append("&sPassword="+ParamConstants.urlEncode(password));
		sb.append("&sService=");
		sb.append(7);
		sb.append("&sTimeZoneName=");
		sb.append(ParamConstants.urlEncode(conf.getTimeZoneID()));

		sb.append("&sStartDate=");
		// Start time and duration go in unencoded, as their string forms.
		sb.append(conf.getStartTime());
		sb.append("&duration-in-minutes=");
		sb.append(conf.getDurationInMinutes());
		sb.append("&sendEmail=true");
		if(conf.isShouldSendSMS()){
			sb.append("&sendSMS=true");
		}else{
			sb.append("&sendSMS=false");
		}
		if(conf.isShouldWaitHost()){
			sb.append("&conf-wait-host=true");
		}else{
			sb.append("&conf-wait-host=false");
		}
		
		// A dbId is sent only for positive ids; an id of zero or below leaves the field out.
		if (conf.getId()>0){
			sb.append("&");
			sb.append("dbId");
			sb.append("=");
			sb.append(conf.getId());
		}
		if (conf.shouldRecord()) {
			sb.append("&rec_conf=true");
		}
		sb.append("&sAlarmMinutes=");
		sb.append(conf.getAlertMinutes());
		sb.append("&sDescription=");
		sb.append(ParamConstants.urlEncode(conf.getName()));
		sb.append("&sNumExt=");
		// The count equals the list size, and every participant gets an sConfExt entry even with
		// no phone, so indices run 0 to n-1 without gaps. With three participants and the second
		// lacking a phone, the body has sNumExt=3 and an empty sConfExt1=.
		sb.append(conf.getParticipants().size());
		int i = 0;
		for (ConferenceParticipant p:conf.getParticipants()){
			if (p.getPhone()==null || "".equals(p.getPhone().getPhone())){
				sb.append("&sConfExt");
				sb.append(i);
				sb.append("=");
			}else{
				sb.append("&sConfExt");
				sb.append(i);
				sb.append("=");
				sb.append(ParamConstants.urlEncode(p.getPhone().getPhone()));
			}
			// Email and name are optional per index, so a given i may have no sEmail or sName.
			if (p.shouldSendEmail() && p.getEmail() != null && !p.getEmail().equals("")) {
				sb.append("&sEmail");
				sb.append(i);
				sb.append("=");
				sb.append(ParamConstants.urlEncode(p.getEmail()));
			}
			if (p.getName() != null && !p.getName().equals("")) {
				sb.append("&sName");
				sb.append(i);
				sb.append("=");
				sb.append(ParamConstants.urlEncode(p.getName()));
			}

			++i;
		}
		if (conf.getRecurrence() != null){
			// The recurrence start is reset to the conference start only when no exception date is
			// set; otherwise the recurrence keeps its own start and recur_except_date is added
			// below.
			if (conf.getExceptionDate()<=0) {
				conf.getRecurrence().setStartTime(conf.getStartTime());
			}
			Hashtable<String, String> recurrenceData = new Hashtable<String, String>();
			conf.getRecurrence().write(recurrenceData);
			// Hashtable key order is unspecified, so the recurrence fields appear in no fixed
			// order.
			for (String k:recurrenceData.keySet()){
				sb.append("&");
				sb.append(k);
				sb.append("=");
				sb.append(ParamConstants.urlEncode(recurrenceData.get(k)));
			}
		}
		if (conf.getExceptionDate() > 0) {
			sb.append("&");
			sb.append("recur_except_date");
			sb.append("=");
			sb.append(conf.getExceptionDate());
		}
		try {
			// This is a static setting and applies to every HttpURLConnection in the process, not
			// just this one.
			HttpURLConnection.setFollowRedirects(true);
			URL url = new URL(ParamConstants.getConfServerHost()+"/clicktodial/roamingcaller_cb.php");
			conn = HttpUtils.openConnection(url);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("Content-Length", String.valueOf(sb.toString().length()));
			OutputStream os = conn.getOutputStream();
			os.write(sb.toString().getBytes());
			int code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK){
				// A 200 reply can still carry a failure in the error-response header, which is
				// URL-decoded as UTF-8; an empty header counts as success.
				String err = conn.getHeaderField("error-response");
				if  (err != null && !err.equals("")){
					errMsg = URLDecoder.decode(err, "UTF-8");
					return false;
				}else{
					SmsManager smsManager = SmsManager.getDefault();
					// The index restarts at zero and advances for every participant, including
					// skipped ones, so header suffixes line up with the sConfExt indices sent
					// above.
					i = 0;
					for (ConferenceParticipant p:conf.getParticipants()){
						if (p.shouldSendSMS() && p.getPhone() != null && !"".equals(p.getPhone().getPhone())) {
							String pin = conn.getHeaderField("conf-participant-pin"+i);
							String conNumber = conn.getHeaderField("conf-participant-gateway"+i);
							String name = prefs.getString("Name", "");
							String from = conf.getStartTimeWithZone().toString();
							String text = String.format(smsText, name, from, conNumber, pin);
							smsManager.sendTextMessage(p.getPhone().getPhone(), null, text, null, null);
						}
						i++;
					}
					return true;
				}
			}else{
				errMsg = "Error returned from server: "+code;
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			errMsg = e.getMessage();
		}finally{
			// The finally block runs even after the returns above, so the connection is released
			// on every path.
			if (conn != null){
				try{
					conn.disconnect();
				}catch (Exception ex){
				}
			}
		}
		
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// onResult runs first and handleError after it whenever a message was recorded, so one
		// failure can reach the listener through both callbacks.
		if (listener != null){
			if (result != null){
				listener.onResult(result);
			}
			if (errMsg != null){
				listener.handleError(errMsg);
			}
		}
	}
}
