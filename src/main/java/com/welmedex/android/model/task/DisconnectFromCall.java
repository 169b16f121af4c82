/*
 * Asks the server in the background to drop one participant's number from a conference room, and
 * sets that participant's status to match the outcome. The request carries service code 12, the
 * room ID and the participant's phone number. On success the participant is marked DISCONNECTED
 * and the details are returned. On a server error the participant is marked CONNECTED and null is
 * returned, with errMsg for the listener. An exception also returns null and leaves the status
 * untouched.
 */
package com.welmedex.android.model.task;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.welmedex.android.model.CallParticipantDetails;
import com.welmedex.android.model.ConferenceParticipant;
import com.welmedex.android.model.ParamConstants;
import com.welmedex.android.model.UserProxy;
import com.welmedex.android.utils.HttpUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

public class DisconnectFromCall extends AsyncTask<CallParticipantDetails, Void, CallParticipantDetails> {
    
	private HttpURLConnection conn 						= null;
	private DisconnectFromCallListener listener 			= null;
	private String errMsg 								= null;
	private UserProxy userProxy                         = null;
    
	public DisconnectFromCall(DisconnectFromCallListener listener, SharedPreferences prefs) {
		
		this.listener = listener;
		this.userProxy = UserProxy.instance(prefs);
	}
  
    @Override
    protected CallParticipantDetails doInBackground(CallParticipantDetails... params) {
        
        CallParticipantDetails cd = params[0];
        
        String uri = null;
        String ownPhone = userProxy.getOwnNumber();
        String password = userProxy.getPassword();
        
        try {
            
            StringBuffer req = new StringBuffer();
            req.append(ParamConstants.getConfServerHost() + "/clicktodial/roamingcaller_cb.php?sSign=SIGN_KEY_PLACEHOLDER");
            req.append("&sService=");
            req.append(12);
            req.append("&sRoom=");
            req.append(cd.getRoomID());
            req.append("&sNumber=");
            // The participant's phone number is URL-encoded, but the room ID is appended raw.
            req.append(ParamConstants.urlEncode(cd.getParticipant().getPhone().getPhone()));
            req.append("&sExt=");
            req.append(ParamConstants.urlEncode(ownPhone));
            req.append("&sPassword=");
            req.append(ParamConstants.urlEncode(password));
            
            uri = req.toString();
            
            URL url = new URL(uri);
           
            conn = HttpUtils.openConnection(url);
            
            int responseCode = conn.getResponseCode();
            
    		if (responseCode == HttpURLConnection.HTTP_OK) {
    			
    		    // If the header is absent, errMsg stays null and the request counts as success.
    		    errMsg = conn.getHeaderField("error-response");
    			
    			if (errMsg != null)
    			{
    				errMsg = URLDecoder.decode(errMsg, "UTF-8");
    			}
    			
    		}
    		else
    		{
    			errMsg = "Fatal Error !";
    		}
    		
    		// An empty error string counts as success. The participant object is changed here on
    		// the worker thread, before onPostExecute runs.
    		if (errMsg != null && errMsg.length() > 0) {
    		    cd.getParticipant().setStatus(ConferenceParticipant.CallStatus.CONNECTED);
    		    return null;
    		} else {
    		    cd.getParticipant().setStatus(ConferenceParticipant.CallStatus.DISCONNECTED);
    		}
    		
        } catch (Throwable t) {
            // Throwable is caught, so Errors as well as Exceptions end here, and the participant's
            // status is left as it was.
            errMsg = t.getMessage();
            return null;
        } finally {
            
            if (conn != null) {
                conn.disconnect();
            }
        }
        
        return cd;
    }

	@Override
    protected void onPostExecute(CallParticipantDetails result) {
		
		if (listener != null) {
			
			if (result != null) {
				listener.onResult(result);
			}
			
			// The length check keeps an empty decoded header from reaching handleError.
			if (errMsg != null && errMsg.length() > 0) {
				listener.handleError(errMsg);
			}
		}
	}
	
	@Override
    protected void onPreExecute() {
		super.onPreExecute();
	}
	
	public static interface DisconnectFromCallListener {
		
	    public void onResult(CallParticipantDetails result);
		public void handleError(String message);
	}
}
