/*
 * Asks the conference server to set up a conference for a CallDetails, then fills in the room and
 * each participant's PIN from the reply. doInBackground drops the user's own number from the
 * participant list. It sends one GET with the user's number and password, the count and the
 * indexed phone, email and name of the others, and an optional recording flag. On success it
 * updates the CallDetails it was given and returns it; otherwise errMsg reaches the listener in
 * onPostExecute.
 */
package com.welmedex.android.model.task;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.welmedex.android.model.CallDetails;
import com.welmedex.android.model.ConferenceParticipant;
import com.welmedex.android.model.ParamConstants;
import com.welmedex.android.model.Phone;
import com.welmedex.android.model.UserProxy;
import com.welmedex.android.utils.HttpUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;

public class PrepareConference extends AsyncTask<CallDetails, Void, CallDetails> {

	public interface PrepareConferenceListener {
		void onResult(CallDetails cd);
		void handleError(String errMsg);
	}
	
	private PrepareConferenceListener listener;
	private String errMsg;
	private HttpURLConnection conn = null;
	private UserProxy userProxy;
	
	public PrepareConference(PrepareConferenceListener listener, SharedPreferences prefs) {
		this.errMsg = null;
		this.listener = listener;
		// The user's own number and password come from this proxy, built from the preferences.
		this.userProxy = UserProxy.instance(prefs);
	}

	public void setListener(PrepareConferenceListener listener) {
		this.listener = listener;
	}

	/**
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected CallDetails doInBackground(final CallDetails... params) {
		CallDetails call = params[0];
		String me = userProxy.getOwnNumber();
		String pass = userProxy.getPassword();
		try {
			ArrayList<ConferenceParticipant> parts = new ArrayList<ConferenceParticipant>();
			for(ConferenceParticipant part: call.getParticipants()){
				String phone = part.getPhone().getPhone();
				// Phone.areSame decides which entry is the user; only the others are sent and
				// counted in sNumExt.
				if(!Phone.areSame(phone, me)){
					parts.add(part);
				}
			}
			
		    StringBuffer sb = new StringBuffer();
		    sb.append(ParamConstants.getConfServerHost()+"/clicktodial/roamingcaller_cb.php?sSign=YOUR_SIGN_KEY&sExt=");
		    sb.append(ParamConstants.urlEncode(me));
		    int service = 5;
		    sb.append("&sService=");
		    sb.append(service);
		    sb.append("&sNumExt=");
		    sb.append(parts.size());
		    sb.append("&sPassword="+ParamConstants.urlEncode(pass));
		    if(call.getIsRecordind()){
		    	sb.append("&rec_conf=true");
		    }
		    // Indices start at 0 and follow the filtered order, e.g. participants [me, A, B] give
		    // sConfExt0=A and sConfExt1=B.
		    for(int k=0;k<parts.size();k++){
		    	sb.append("&sConfExt");
		    	sb.append(k);
		    	sb.append("=");
		    	sb.append(ParamConstants.urlEncode(parts.get(k).getPhone().getPhone()));
		    	sb.append("&sEmail");
		    	sb.append(k);
		    	sb.append("=");
		    	sb.append(ParamConstants.urlEncode(parts.get(k).getEmail()));
		    	sb.append("&sName");
		    	sb.append(k);
		    	sb.append("=");
		    	sb.append(ParamConstants.urlEncode(parts.get(k).getName()));
		    }
		    URL url = new URL(sb.toString());
       		 conn = HttpUtils.openConnection(url);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            	// A 200 reply with an error-response header yields its decoded text and no result.
            	errMsg = conn.getHeaderField("error-response");
            	if(errMsg!=null){
            		errMsg = URLDecoder.decode(errMsg, "UTF-8");
            		return null;
            	}
            	String roomId = conn.getHeaderField("room-number");
            	
            	call.setRoomID(roomId);
            	// k advances only for participants other than the user, in request order, so
            	// conf-participant-pin0 goes to A and pin1 to B in the example above; the user
            	// gets no PIN.
            	int k=0;
            	for(ConferenceParticipant part: call.getParticipants()){
            		if(Phone.areSame(part.getPhone().getPhone(), me)){
            			part.setStatus(ConferenceParticipant.CallStatus.CONNECTING);
            		}else{
            			String pin = conn.getHeaderField("conf-participant-pin"+k);
            			part.setPin(pin);
            			part.setStatus(ConferenceParticipant.CallStatus.CONNECTING);
            			k++;
            		}
            	}
            	
            	return call;
            }else{
            	errMsg = "Fatal Error !";
            	return null;
            }
		} catch (Exception ex) {
			ex.printStackTrace();
			// A null exception message means the listener gets neither a result nor an error call.
			errMsg = ex.getMessage();
		}
		finally
		{
			if (conn != null) {
				conn.disconnect();
			}
		}
		return null;
	}

	/**
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(final CallDetails result) {
		if(listener!=null){
			if(result!=null){
				listener.onResult(result);
			}
			if(errMsg!=null){
				listener.handleError(errMsg);
			}
		}
	}

	/**
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

}
