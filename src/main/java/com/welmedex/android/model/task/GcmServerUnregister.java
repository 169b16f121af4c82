/*
 * Sends a single unsubscribe request (sService=2) to the push_subscribe endpoint for a device
 * registration ID, with no retries. It uses the OwnNumber and Password preferences and falls back
 * to tmpOwnNumber and tmpPassword when either is missing. The result and any error text go to the
 * listener on the UI thread.
 */
package com.welmedex.android.model.task;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.welmedex.android.model.ParamConstants;
import com.welmedex.android.utils.HttpUtils;

import java.net.HttpURLConnection;
import java.net.URL;

public class GcmServerUnregister extends AsyncTask<String, Void, Boolean> {

    private SharedPreferences prefs;
    private GcmServerUnregisterListener listener;
	private HttpURLConnection conn = null;
	private String errMsg = null;
	

	public interface GcmServerUnregisterListener {

		public void onResult(Boolean success);
		public void handleError(String error);
	}


	public GcmServerUnregister(GcmServerUnregisterListener listener,
            SharedPreferences prefs) {
		this.listener = listener;
		this.prefs = prefs;
	}

	@Override
	protected void onPreExecute(){
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		String deviceRegistrationID = params[0];
        String ownNumber = prefs.getString("OwnNumber", null);
        String password = prefs.getString("Password", null);
        
        // If either stored credential is absent, the temporary pair is read, and then every key in
        // this preference file is cleared, whether or not that pair is complete.
        if(ownNumber == null || password == null) {
        	ownNumber = prefs.getString("tmpOwnNumber", null);
        	password = prefs.getString("tmpPassword", null);
        	SharedPreferences.Editor edt = prefs.edit();
    		edt.clear();
    		edt.commit();
    		// With no usable credentials, no request is sent; errMsg stays null, so the listener
    		// sees only onResult(false).
    		if(ownNumber == null || password == null) {
            	//No need to send an deactivation request to the server. 
            	return false;
            }
        }
        
        
		try{
				StringBuffer sb = new StringBuffer();
				sb.append(ParamConstants.getConfServerHost() + "/clicktodial/push_subscribe?sExt=");
				sb.append(ParamConstants.urlEncode(ownNumber));
				sb.append("&sService=2");
				sb.append("&sPassword="+ParamConstants.urlEncode(password));
				sb.append("&sRegistrationId="+ParamConstants.urlEncode(deviceRegistrationID));
				
				URL url = new URL(sb.toString());
				
				conn = HttpUtils.openConnection(url);
	
				int code = conn.getResponseCode();
				// A status other than 200 returns false without an error message.
				if(code == HttpURLConnection.HTTP_OK){
					String error = conn.getHeaderField("error-response");
					// A missing or empty error-response header counts as success; otherwise its
					// text becomes errMsg.
					if (error == null || error.length() <= 0){
						return true;
					}else{
						errMsg = error;
					}
				}
				return false;
		} catch (Exception ex) {
			ex.printStackTrace();
			// getMessage can be null, in which case only onResult(false) reaches the listener.
			errMsg = ex.getMessage();
			return false;
		} finally {
			// The finally block also runs after the returns above, so every opened connection is
			// disconnected.
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (Throwable e) {
				}
			}
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (listener != null) {

			if (result != null) {
				listener.onResult(result);
			}
			if (errMsg != null) {
				listener.handleError(errMsg); 
			}
		}
	}
}
