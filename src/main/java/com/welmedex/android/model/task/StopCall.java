/*
 * Ends a call or conference with a GET to roamingcaller_cb.php, authenticated with the user's
 * number and password from UserProxy. The request names the call's channel or room when one is
 * set, and sends no target otherwise. The result is true only for a 200 reply without an
 * error-response header.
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

public class StopCall extends AsyncTask<CallDetails, Void, Boolean>{

	public interface StopCallListener{
		public void handleError(String msg);
		public void onResult(Boolean success);
	}
	private HttpURLConnection conn = null;
	private StopCallListener listener;
	private UserProxy userProxy;	
	private String errMsg = null;
	
	public StopCall(StopCallListener listener, SharedPreferences prefs){
		this.listener = listener;
		userProxy = UserProxy.instance(prefs); 
	}

	public void setListener(StopCallListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected Boolean doInBackground(CallDetails... params) {
		CallDetails call = null;
		call = params[0];
	
		String ownNumber = userProxy.getOwnNumber();
		String password = userProxy.getPassword();
		
		try {
			StringBuffer sb1 = new StringBuffer();
			sb1.append(ParamConstants.getConfServerHost()+"/clicktodial/roamingcaller_cb.php");
			sb1.append("?sSign=SIGN_PLACEHOLDER");
			sb1.append("&sExt=");
			sb1.append(ParamConstants.urlEncode(ownNumber));
			sb1.append("&sPassword="+ParamConstants.urlEncode(password));
			// The channel takes precedence over the room; both use service 30, with different
			// target parameters. With neither set, 29 is sent with no target. A call started by
			// StartSingleCall with channel id "abc" sends &sService=30&channelid=abc.
			if (call.getChannelID()!=null){
				sb1.append("&sService=30");
				sb1.append("&channelid="+call.getChannelID());
			}else if (call.getRoomID() != null){
				sb1.append("&sService=30");
				sb1.append("&sRoom="+call.getRoomID());
			}else{
				sb1.append("&sService=29");
			}
			URL url = new URL(sb1.toString());
			conn = HttpUtils.openConnection(url);
			if(conn.getResponseCode() != HttpURLConnection.HTTP_OK){
				// A non-200 reply returns false without setting errMsg, so the listener gets only
				// onResult(false).
				return false;
			}else{
				// A present error-response header, even an empty one, means failure; its value is
				// URL-decoded as UTF-8.
				errMsg = conn.getHeaderField("error-response");
				if (errMsg != null) {
					errMsg = URLDecoder.decode(errMsg, "UTF-8");
					return false;
				}
				return true;
			}
		} catch (Exception ex) {
			// The exception's message is kept, and control falls through to return false.
			errMsg = ex.getMessage();
		}finally{
			if (conn != null){
				conn.disconnect();
			}
		}
		
		return false;
	}

	protected void onPreExecute() {
		super.onPreExecute();	
	};
	@Override
	protected void onPostExecute(Boolean result) {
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
