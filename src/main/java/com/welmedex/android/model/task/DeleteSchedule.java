/*
 * Deletes a scheduled conference on the server in the background, or with an exception date, a
 * single occurrence of it, and reports a Boolean to a listener. Credentials are read directly from
 * the SharedPreferences keys rather than through UserProxy. doInBackground returns true for ids of
 * zero or less without making any request. Otherwise it sends service code 8 and returns false on
 * a non-200 status, a non-empty error header, or an exception, with errMsg explaining why.
 */
package com.welmedex.android.model.task;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.welmedex.android.model.ParamConstants;
import com.welmedex.android.model.ScheduledConference;
import com.welmedex.android.utils.HttpUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

public class DeleteSchedule extends AsyncTask<ScheduledConference, Void, Boolean> {

	private HttpURLConnection conn 							= null;
	private DeleteScheduledListener listener 				= null;
	private String errMsg 									= null;
	private SharedPreferences prefs 						= null;
	
	public DeleteSchedule(DeleteScheduledListener listener, SharedPreferences prefs) {
		
		this.listener = listener;
		this.prefs = prefs;
	}
	
	/**
	 * Replaces the callback. Whichever listener is set when onPostExecute runs on the UI thread
	 * receives the outcome.
	 */
	public void setListener(DeleteScheduledListener listener) {
		this.listener = listener;
	}
	
	@Override
    protected Boolean doInBackground(ScheduledConference... params) {
		
		// A missing key yields null, which is then passed to urlEncode.
		String ownPhone = prefs.getString("OwnNumber", null);
		String password = prefs.getString("Password", null);
        
		ScheduledConference cd = params[0];
		
		try {
		    
		    // An id of zero or less returns true at once with no request, so the listener sees
		    // success.
		    if (cd.getId() <= 0) {
		        return true;
		    }
			
		    // setFollowRedirects is static and changes the default for every HttpURLConnection in
		    // the process, not just this request.
		    HttpURLConnection.setFollowRedirects(true);
		    
             StringBuffer req = new StringBuffer(ParamConstants.getConfServerHost() + "/clicktodial/roamingcaller_cb.php");
             req.append("?sSign=SIGN_KEY_PLACEHOLDER&");
             req.append("sExt=");
             req.append(ParamConstants.urlEncode(ownPhone));
             req.append("&sPassword=" + ParamConstants.urlEncode(password));
             req.append("&sService=");
             req.append(8);
             req.append("&");
             req.append("dbId");
             req.append("=" + cd.getId());
             
             // The exception date is sent as its raw long value. A date of 0 or less omits the
             // parameter, so the request names the whole schedule.
             if (cd.getExceptionDate() > 0) {
                 req.append("&");
                 req.append("recur_except_date");
                 req.append("=" + cd.getExceptionDate());
             }
             
             URL url = new URL(req.toString());
             conn = HttpUtils.openConnection(url);
	        
             int responseCode = conn.getResponseCode();
             
             if (responseCode == HttpURLConnection.HTTP_OK) {
                 
                 String errResp = conn.getHeaderField("error-response");
                 
                 if (errResp != null && !errResp.equals(""))
                 {
                     errMsg = URLDecoder.decode(errResp, "UTF-8");
                     return false;
                 }
             }
             else {
                 // The status code is included in the message, e.g. a 500 response gives "Error
                 // returned from server: 500".
                 errMsg = "Error returned from server: " + responseCode;
                 return false;
             }
		    
		} catch (Exception ex) {
			ex.printStackTrace();
			errMsg = ex.getMessage();
			return false;
		} finally {
		    
			try {
			    
				if (conn != null) {
					conn.disconnect();
				}
			} catch(Exception t) {}
		}
		
		return true;
    }

	@Override
    protected void onPostExecute(Boolean result) {
		
		if (listener != null) {
			
			// doInBackground always returns true or false, so onResult always fires. An exception
			// with a null message leaves errMsg null, giving only onResult(false).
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
	
	public static interface DeleteScheduledListener {
	    
		public void onResult(Boolean result);
		public void handleError(String message);
	}
}
