/*
 * Starts a conference in an already prepared room with a GET to roamingcaller_cb.php, sending the
 * room id and sService 6. The user's number and password come from UserProxy. The result is true
 * only for a 200 reply without an error-response header. Any other outcome leaves a message in
 * errMsg for the listener.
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

public class StartPreparedConference extends AsyncTask<CallDetails, Void, Boolean>{

	public interface StartPreparedConferenceListener{
		public void handleError(String msg);
		public void onResult(Boolean success);
	}

	private HttpURLConnection conn = null;
	private StartPreparedConferenceListener listener;
	private String errMsg = null;
	private UserProxy userProxy;	
	public StartPreparedConference(StartPreparedConferenceListener listener, SharedPreferences prefs){
		this.listener = listener;
		userProxy = UserProxy.instance(prefs);
	}

	@Override
	protected Boolean doInBackground(CallDetails... params) {
		CallDetails call = null;
		call = params[0];
		String ownNumber = userProxy.getOwnNumber();
		String password = userProxy.getPassword();
		
		try {
			StringBuffer sb = new StringBuffer();
			sb.append(ParamConstants.getConfServerHost()+"/clicktodial/roamingcaller_cb.php");
			sb.append("?sSign=SIGN_PLACEHOLDER");
			sb.append("&sExt=");
			sb.append(ParamConstants.urlEncode(ownNumber));
			sb.append("&sService=");sb.append(6);
			sb.append("&sPassword="+ParamConstants.urlEncode(password));
			sb.append("&sRoom=");sb.append(call.getRoomID());
			// The guid joins the current time in milliseconds with the room id, for example
			// "12345:42", so it differs on each call.
			sb.append("&guid=");sb.append(System.currentTimeMillis()+":"+call.getRoomID());
			URL url = new URL(sb.toString());
			conn = HttpUtils.openConnection(url);
			if(conn.getResponseCode() != HttpURLConnection.HTTP_OK){
				// A non-200 reply sets a generic message, so the listener gets onResult(false)
				// followed by handleError.
				errMsg = "Fatal Error !";
				return false;
			}else{
				errMsg = conn.getHeaderField("error-response");
				// Any error-response header that is present, even an empty one, counts as failure
				// here, and its value is URL-decoded as UTF-8.
				if (errMsg != null) {
					errMsg = URLDecoder.decode(errMsg, "UTF-8");
					return false;
				}else{
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			errMsg = e.getMessage();
		}finally{
			if (conn != null){
				// Runs after the returns above as well, releasing the connection on every path.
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
