/*
 * Registers a device registration ID with the push_subscribe endpoint (sService=1) on a background
 * thread, retrying with growing delays. The ID comes from the first execute argument, and the own
 * number and password come from the OwnNumber and Password preference keys. The outcome and any
 * error text reach the listener on the UI thread in onPostExecute.
 */
package com.welmedex.android.model.task;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.welmedex.android.model.ParamConstants;
import com.welmedex.android.utils.HttpUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class GcmServerRegister extends AsyncTask<String, Void, Boolean> {

	/**
	 * At most five requests are made; the delays between them grow.
	 */
	private static final int MAX_ATTEMPTS = 5;
    private static final int BACKOFF_MILLI_SECONDS = 2000;
    private static final Random random = new Random();
    
    private SharedPreferences prefs;
    private GcmServerRegisterListener listener;
	private HttpURLConnection conn = null;
	private String errMsg = null;
	

	public interface GcmServerRegisterListener {

		public void onResult(Boolean success);
		public void handleError(String error);
	}


	public GcmServerRegister(GcmServerRegisterListener listener,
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
        
        // The first delay is 2000 to 2999 ms and doubles after each failed try: starting at 2500
        // gives waits of 2500, 5000, 10000 and 20000 ms before tries 2 to 5.
        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
        
        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
			try {
				StringBuffer sb = new StringBuffer();
				sb.append(ParamConstants.getConfServerHost() + "/clicktodial/push_subscribe?sExt=");
				sb.append(ParamConstants.urlEncode(ownNumber));
				sb.append("&sService=1");
				// By string concatenation, a null password is sent as the literal text "null".
				sb.append("&sPassword="+(password == null ? null : ParamConstants.urlEncode(password)));
				sb.append("&sRegistrationId="+ParamConstants.urlEncode(deviceRegistrationID));
				sb.append("&sVendor=android");
				
				URL url = new URL(sb.toString());
				
				conn = HttpUtils.openConnection(url);
				
				int code = conn.getResponseCode();
				// Success needs both HTTP 200 and no error-response header at all; any other reply
				// or an exception moves on to the next try.
				if(code == HttpURLConnection.HTTP_OK){
					String error = conn.getHeaderField("error-response");
					
	                if (error == null) {
	                	if (conn != null) {
	                		conn.disconnect();
	                	}
	                	return true;
	                }
				}
	        } catch (Exception ex) {
				ex.printStackTrace();
			}
        	// After the fifth failure the error text is recorded and the loop ends without
        	// sleeping again.
        	if (i == MAX_ATTEMPTS) {
        		errMsg = "Could not register device on Acme server.";    		
                break;
            }
            // An interrupt restores the thread's interrupt flag and ends the retries; false is
            // returned with errMsg unset, so the listener gets only onResult(false).
            try {
                Thread.sleep(backoff);
            } catch (InterruptedException e) {
                // Interrupted - stop retrying.
                Thread.currentThread().interrupt();
                break;
            }
            // increase backoff exponentially
            backoff *= 2;
		}
		

		if (conn != null) {
			conn.disconnect();
		}

		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// doInBackground returns only true or false, so onResult is called whenever this runs;
		// handleError follows only after all attempts have failed.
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
