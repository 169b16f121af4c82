/*
 * Sends one of two room commands to the server in the background, using service code 23 when the
 * details' attending-cancel flag is set and 24 otherwise, and reports the outcome as a Boolean to
 * a listener. Only the room ID and that flag are read from the details, along with the stored
 * credentials. An absent or empty error-response header means success. A non-200 status, a
 * non-empty header or any Throwable yields false, with errMsg describing the failure.
 */
package com.welmedex.android.model.task;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.welmedex.android.model.CallParticipantDetails;
import com.welmedex.android.model.ParamConstants;
import com.welmedex.android.model.UserProxy;
import com.welmedex.android.utils.HttpUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

public class EndAttendReconnect extends AsyncTask<CallParticipantDetails, Void, Boolean> {
    
	private HttpURLConnection conn 							= null;
	private EndAttendReconnectListener listener 			= null;
	private String errMsg 									= null;
	private UserProxy userProxy                             = null;
    
	public EndAttendReconnect(EndAttendReconnectListener listener, SharedPreferences prefs) {
		
		this.listener = listener;
		this.userProxy = UserProxy.instance(prefs);
	}
  
    @Override
    protected Boolean doInBackground(CallParticipantDetails... params) {
        
        CallParticipantDetails cd = params[0];
        
        String uri = null;
        String ownPhone = userProxy.getOwnNumber();
        String password = userProxy.getPassword();
        
        try {
            
            StringBuffer req = new StringBuffer();
            req.append(ParamConstants.getConfServerHost() + "/clicktodial/roamingcaller_cb.php?sSign=SIGN_KEY_PLACEHOLDER");
            req.append("&sService=");
            // The only difference between the two requests is this service code. Everything else
            // in the query is identical.
            if (cd.getIsAttendingCancel()) {
                req.append(23);
            }
            else {
                req.append(24);
            }
            req.append("&sRoom=");
            req.append(cd.getRoomID());
            req.append("&sExt=");
            req.append(ParamConstants.urlEncode(ownPhone));
            req.append("&sPassword=");
            req.append(ParamConstants.urlEncode(password));
            
            uri = req.toString();
            
            URL url = new URL(uri);
           
            conn = HttpUtils.openConnection(url);
            
            int responseCode = conn.getResponseCode();
            
    		if (responseCode == HttpURLConnection.HTTP_OK) {
    			
    		    // The header is read only on a 200 response. Any other status gets a fixed message
    		    // instead.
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
    		
    		// A header that decodes to the empty string passes this check, so the method returns
    		// true.
    		if (errMsg != null && errMsg.length() > 0) {
    		    return false;
    		}
    		
        } catch (Throwable t) {
            errMsg = t.getMessage();
            return false;
        } finally {
            
            if (conn != null) {
                conn.disconnect();
            }
        }
        
        return true;
    }

	@Override
    protected void onPostExecute(Boolean result) {
		
		if (listener != null) {
			
			// The Boolean is never null, so onResult fires on every run. A Throwable with a null
			// message leaves errMsg null, giving only onResult(false).
			if (result != null) {
				listener.onResult(result);
			}
			
			if (errMsg != null && errMsg.length() > 0) {
				listener.handleError(errMsg);
			}
		}
	}
	
	@Override
    protected void onPreExecute() {
		super.onPreExecute();
	}
	
	public static interface EndAttendReconnectListener {
	    
	    public void onResult(Boolean result);
		public void handleError(String message);
	}
}
