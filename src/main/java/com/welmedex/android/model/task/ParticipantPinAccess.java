/*
 * Looks up a conference by a participant PIN on a background thread and builds a CallDetails from
 * the reply's headers. doInBackground sends one GET carrying the PIN and reads the conference
 * name, organizer, recording flag, room and a numbered participant list. It keeps any failure in
 * errMsg rather than throwing. onPostExecute then passes the result and any message to the
 * listener.
 */
package com.welmedex.android.model.task;

import android.os.AsyncTask;

import com.welmedex.android.model.CallDetails;
import com.welmedex.android.model.ConferenceParticipant;
import com.welmedex.android.model.ParamConstants;
import com.welmedex.android.model.Phone;
import com.welmedex.android.utils.HttpUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;

public class ParticipantPinAccess extends AsyncTask<String, Void, CallDetails> {

	public interface ParticipantPinAccessListener {
		void onResult(CallDetails cd);
		void handleError(String errMsg);
	}
	
	private ParticipantPinAccessListener listener;
	private String errMsg;
	/**
	 * Held as a field so the finally block can disconnect it on every exit path.
	 */
	private HttpURLConnection conn = null;
	
	public ParticipantPinAccess(ParticipantPinAccessListener listener) {
		this.errMsg = null;
		this.listener = listener;
	}

	public void setListener(ParticipantPinAccessListener listener) {
		this.listener = listener;
	}

	/**
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected CallDetails doInBackground(final String... params) {
		CallDetails cd;
		String pin = params[0];
		try {
 			
		 StringBuffer sb = new StringBuffer();
		    sb.append(ParamConstants.getConfServerHost()+"/clicktodial/participant?sService=1&conf-participant-pin=");
		    sb.append(ParamConstants.urlEncode(pin));
		    
       		 conn = HttpUtils.openConnection(new URL(sb.toString()));
       		 
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            	// A 200 reply can still carry a URL-encoded error-response header; its decoded
            	// text becomes the error and no details are returned.
            	errMsg = conn.getHeaderField("error-response");
            	if(errMsg!=null){
            		errMsg = URLDecoder.decode(errMsg, "UTF-8");
            		return null;
            	}
            	cd = new CallDetails(null, null, "", "", null, false, new ArrayList<ConferenceParticipant>());
            	cd.setName(conn.getHeaderField("conf_name"));
            	// If the organizer header is absent, decoding fails and the generic catch reports
            	// "Fatal error!".
            	cd.setSourcePhone(URLDecoder.decode(conn.getHeaderField("organizer"), "UTF-8"));
            	cd.setIsRecordind(Boolean.parseBoolean(conn.getHeaderField("conf-recorded")));
            	cd.setRoomID(conn.getHeaderField("room-number"));
            	cd.setIsHost(false);
            	// Participant headers are numbered from 1, so a count of 2 reads conf-participant1
            	// and conf-participant2.
            	int numParticipants = Integer.parseInt(conn.getHeaderField("num-participants"));
				for (int i = 0; i < numParticipants; i++) {
					ConferenceParticipant cp = new ConferenceParticipant();
					String p = conn.getHeaderField("conf-participant"+(i+1));
					// The header holds a phone, a semicolon and a status digit: "A;1" gives phone
					// A and CONNECTED, "A;0" or "A;" gives DISCONNECTED, and with no semicolon no
					// phone is set and the status stays CONNECTED.
					int idx = p.indexOf(";");
					ConferenceParticipant.CallStatus status =  ConferenceParticipant.CallStatus.CONNECTED;
					if(idx>=0){
						String phone = p.substring(0, idx);
						cp.setPhone(new Phone(phone, "home"));
						String s = "0";
						if(p.length()>idx+1){
							s = p.substring(idx + 1,  idx + 1 + 1);
						}	
						
						if(s.equals("1")){
							status = ConferenceParticipant.CallStatus.CONNECTED;
							
						}else{
							status = ConferenceParticipant.CallStatus.DISCONNECTED;
						}
					}
					
					cp.setStatus(status);
					cp.setId(conn.getHeaderField("conf-participant-id"+(i+1)));
					cp.setName(conn.getHeaderField("conf-participant-name"+(i+1)));
					cp.setEmail(conn.getHeaderField("conf-participant-email"+(i+1)));
					cp.setPin(conn.getHeaderField("conf-participant-pin"+(i+1)));
					// The entry whose PIN matches the queried one alone gets the monitoring flag
					// and the unnumbered uuid and is_callback values.
					if(pin.equals(cp.getPin())){
						cp.setIsMonitoring(true);
						cp.setUuid(conn.getHeaderField("uuid"));
						cp.setIsHostCallback(Boolean.parseBoolean(conn.getHeaderField("is_callback")));
					}
					
					cd.getParticipants().add(cp);
				}
            	
            	return cd;
            }else{
            	errMsg = "No service!";
            	return null;
            }
		} catch (IOException ex) {
			ex.printStackTrace();
			errMsg = ex.getMessage();
		}catch(Exception e){
			e.printStackTrace();
			errMsg = "Fatal error!";
		}finally{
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
		// onResult runs only with details, and handleError only when a message was recorded.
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
