/*
 * Asks the conference server in the background to turn the current call into a conference room,
 * and hands the updated CallDetails to a listener. doInBackground sends the credentials with
 * service code 11 and an optional recording flag. It checks the HTTP status and the error-response
 * header, then stores the returned room-number header in the CallDetails and clears its channel
 * ID. errMsg carries any failure text to onPostExecute, which reports the result and the error
 * separately.
 */
package com.welmedex.android.model.task;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.welmedex.android.model.CallDetails;
import com.welmedex.android.model.ParamConstants;
import com.welmedex.android.model.UserProxy;
import com.welmedex.android.utils.HttpUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

public class ConvertToConference extends AsyncTask<CallDetails, Void, CallDetails> {
    
	private HttpURLConnection conn 						= null;
	private ConvertToConferenceListener listener 		= null;
	private String errMsg 								= null;
	private UserProxy userProxy 						= null;
    
	public ConvertToConference(ConvertToConferenceListener listener, SharedPreferences prefs) {
		
		this.listener = listener;
		this.userProxy = UserProxy.instance(prefs);
	}
  
    @Override
    protected CallDetails doInBackground(CallDetails... params) {
        
        CallDetails cd = params[0];
        
        String uri = null;
        String ownPhone = userProxy.getOwnNumber();
        String password = userProxy.getPassword();
        
        try {
            
            StringBuffer req = new StringBuffer();
            req.append(ParamConstants.getConfServerHost() + "/clicktodial/roamingcaller_cb.php?sSign=SIGN_KEY_PLACEHOLDER&sExt=");
            req.append(ParamConstants.urlEncode(ownPhone));
            req.append("&sPassword=" + ParamConstants.urlEncode(password));
            req.append("&sService=");
            req.append(11);
            
            // The rec_conf parameter is added only when recording was requested; otherwise it is
            // omitted entirely.
            if (cd.getIsRecordind()) {
                req.append("&rec_conf=true");
            }
            
            uri = req.toString();
            
            URL url = new URL(uri);
           
            conn = HttpUtils.openConnection(url);
            
            int responseCode = conn.getResponseCode();
            
            if (responseCode != HttpURLConnection.HTTP_OK) {
                errMsg = "Fatal Error !";
                return null;
            }
            
            // A header that is present but empty decodes to "" and counts as success, and errMsg
            // is left as "". Only non-empty text aborts the request.
            errMsg = conn.getHeaderField("error-response");
            
            if (errMsg != null)
            {
                errMsg = URLDecoder.decode(errMsg, "UTF-8");
                
                if (!errMsg.equals("")) {
                    return null;
                }
            }
            
            // If the room-number header is missing, the room ID becomes null. After this, the call
            // is identified only by its room ID, which CheckStatus later sends as sRoom.
            String confRoom = conn.getHeaderField("room-number");
            cd.setChannelID(null);
            cd.setRoomID(confRoom);
        
        } catch (Exception ex) {
            ex.printStackTrace();
            errMsg = ex.getMessage();
            return null;
        } finally {
            
            if (conn != null) {
                // The finally block runs after the return value has been chosen, so the connection
                // is closed on success, error and exception alike.
                conn.disconnect();
            }
        }
        
        return cd;
    }

	@Override
    protected void onPostExecute(CallDetails result) {
		if (listener != null) {
			
		    if (result != null) {
		        listener.onResult(result);}
		    
			// The length test skips the empty string that an empty error-response header leaves in
			// errMsg.
			if (errMsg != null && errMsg.length() > 0) {
				listener.handleError(errMsg);
			}
		}
	}
	
	@Override
    protected void onPreExecute() {
		super.onPreExecute();
	}
	
	public static interface ConvertToConferenceListener {
		
	    public void onResult(CallDetails result);
		public void handleError(String message);
	}
}
