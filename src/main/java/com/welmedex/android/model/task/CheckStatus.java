/*
 * Polls the conference server in the background for the live state of every participant in a call
 * and passes the updated call details to a listener on the UI thread. doInBackground builds a
 * query from the stored credentials and the call's room ID, then reads response headers. Two
 * comma-separated phone lists mark participants as connected or connecting, and everyone else is
 * reset to disconnected. An event-nonce header then decides whether the CallDetails is returned.
 * Failure text goes into errMsg, which onPostExecute reports after any result.
 */
package com.welmedex.android.model.task;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.welmedex.android.model.CallDetails;
import com.welmedex.android.model.ConferenceParticipant;
import com.welmedex.android.model.ParamConstants;
import com.welmedex.android.model.UserProxy;
import com.welmedex.android.utils.HttpUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Iterator;

public class CheckStatus extends AsyncTask<CallDetails, Void, CallDetails> {
    
	/**
	 * Held as a field rather than a local so that the nonce step and the finally block can still
	 * reach the connection after the first try block has finished.
	 */
	private HttpURLConnection conn 						= null;
	private CheckStatusListener listener 				= null; 
	/**
	 * Written on the worker thread and read in onPostExecute. Null means there is nothing to
	 * report, so some failure paths below return null with no message at all.
	 */
	private String errMsg 								= null;
	private UserProxy userProxy                         = null;
    
	public CheckStatus(CheckStatusListener listener, SharedPreferences prefs) {
		
		this.listener = listener;
		this.userProxy = UserProxy.instance(prefs);
	}
  
    @Override
    protected CallDetails doInBackground(CallDetails... params) {
        
        // Only the first argument is read. execute must be given at least one CallDetails, and
        // this line sits outside the try, so an empty call throws instead of setting errMsg.
        CallDetails cd = params[0];
        
        String uri = null;
        String ownPhone = userProxy.getOwnNumber();
        String password = userProxy.getPassword();
        String clientId = userProxy.getClientId();
        
        try {
            
            try {
                
                StringBuffer req = new StringBuffer();
                // The own number, password and client ID are URL-encoded, but the room ID is
                // appended as-is.
                req.append(ParamConstants.getConfServerHost() + "/clicktodial/roamingcaller_cb.php?sSign=SIGN_KEY_PLACEHOLDER&sExt=");
                req.append(ParamConstants.urlEncode(ownPhone));
                req.append("&sService=");
                req.append(3);
                req.append("&sRoom=");
                req.append(cd.getRoomID());
                req.append("&sPassword=");
                req.append(ParamConstants.urlEncode(password));
                req.append("&client_id=");
                req.append(ParamConstants.urlEncode(clientId));
                uri = req.toString();
                
                URL url = new URL(uri);
               
                conn = HttpUtils.openConnection(url);
                
                int responseCode = conn.getResponseCode();
                
                // A non-200 status returns null without setting errMsg, so the listener gets
                // neither callback.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                
                String errResp = conn.getHeaderField("error-response");
             
                if (errResp == null || errResp.length() <= 0) {
                    
                    String participants = conn.getHeaderField("conf-participants");
                    String participantsJoining = conn.getHeaderField("conf-participants-joining");
                    
                    // Every participant is reset first, so anyone absent from both header lists
                    // ends up DISCONNECTED.
                    Iterator<ConferenceParticipant> it = cd.getParticipants().iterator();
                    while (it.hasNext()) {
                        
                        ConferenceParticipant part = it.next();
                        
                        part.setStatus(ConferenceParticipant.CallStatus.DISCONNECTED);
                    }
                    
                    if (participants != null) {
                        
                        // Matching is exact string equality. For example, the header "111,222"
                        // with participants 111 and 333 marks 111 CONNECTED and leaves 333
                        // DISCONNECTED. A space after a comma would prevent a match.
                        String[] phones = participants.split(",");
                        
                        for (ConferenceParticipant p : cd.getParticipants()) {
                            for (int i = 0; i < phones.length; i++) {
                                
                                if (p.getPhone().getPhone().equals(phones[i])) {
                                    p.setStatus(ConferenceParticipant.CallStatus.CONNECTED);
                                    break;
                                }
                            }
                        }
                    }
                    
                    // This list is applied after the connected list, so a phone that appears in
                    // both ends up CONNECTING.
                    if (participantsJoining != null) {
                        
                        String[] phones = participantsJoining.split(",");
                        
                        for (ConferenceParticipant p : cd.getParticipants()) {
                            for (int i = 0; i < phones.length; i++) {
                                
                                if (p.getPhone().getPhone().equals(phones[i])) {
                                    p.setStatus(ConferenceParticipant.CallStatus.CONNECTING);
                                    break;
                                }
                            }
                        }
                    }
                }
                else {
                    // The server sends its error text URL-encoded. It is decoded as UTF-8 before
                    // it reaches the listener.
                    errMsg = URLDecoder.decode(errResp, "UTF-8");
                    return null;
                }
                
            } catch (Exception ex) {
                errMsg = ex.getMessage();
                return null;
            }
            
            try {
                
                // The nonce is read after the participant statuses have already been changed, so
                // those changes stay on the caller's object even when null is returned. For
                // example, "42" stores the nonce and returns cd, while "0" or "-5" return null. A
                // non-numeric value makes parseLong throw, which is caught silently and falls
                // through to the final null with no errMsg.
                String eventNonce = conn.getHeaderField("event-nonce");
                if (eventNonce != null) {
                    
                    long n = Long.parseLong(eventNonce);
                    if (n > 0) {
                        cd.setNonce(eventNonce);
                        return cd;
                    }
                    else {
                        return null;
                    }
                }
                else {
                    return null;
                }
                
            }
            catch(Exception e){}
            
        } finally {
            
            // Wrapped in its own try so that a failure during cleanup cannot replace the value
            // already chosen for return.
            try {
                if (conn != null) {
                    conn.disconnect();
                }
            } catch(Throwable t) {}
        }
        return null;
    }

	@Override
    protected void onPostExecute(CallDetails result) {
		
		// A null listener drops both outcomes. On the path that returns cd, errMsg is never set,
		// so at most one callback fires.
		if (listener != null) {
			
		    if (result != null) {
		        listener.onResult(result);
		    }
		    
			if (errMsg != null) {
				listener.handleError(errMsg);
			}
		}
	}
	
	@Override
    protected void onPreExecute() {
		super.onPreExecute();
	}
	
	public static interface CheckStatusListener {
		
	    public void onResult(CallDetails result);
		public void handleError(String message);
	}
}
