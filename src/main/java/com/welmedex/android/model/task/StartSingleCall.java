/*
 * Starts a two-party call with a GET to roamingcaller.php, dialing the second participant's number
 * on behalf of the user's own number. On success it fills the same CallDetails with the event
 * nonce and channel id from the reply headers. It then marks the first participant connected and
 * the second connecting, and returns that CallDetails. A null result means failure, with the
 * reason left in errMsg.
 */
package com.welmedex.android.model.task;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.welmedex.android.model.CallDetails;
import com.welmedex.android.model.ConferenceParticipant;
import com.welmedex.android.model.ParamConstants;
import com.welmedex.android.model.UserProxy;
import com.welmedex.android.utils.HttpUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

public class StartSingleCall extends AsyncTask<CallDetails, Void, CallDetails> {

	public interface StartSingleCallListener{
		public void handleError(String errMsg);
		public void onResult(CallDetails call);
	}

	private HttpURLConnection conn = null;
	private StartSingleCallListener listener;
	private UserProxy userProxy;
	private String errMsg = null;
	
	public StartSingleCall(StartSingleCallListener listener, SharedPreferences prefs){
		this.listener = listener;
		userProxy = UserProxy.instance(prefs);
	}

	public void setListener(StartSingleCallListener listener) {
		this.listener = listener;
	}
	@Override
	protected CallDetails doInBackground(CallDetails... params) {
		CallDetails call = null;
		call = params[0];
		// Requires at least two participants, with the one at index 1 having a phone. This runs
		// outside the try, so a missing entry throws out of doInBackground instead of setting
		// errMsg.
		String callNumber = call.getParticipants().get(1).getPhone().getPhone();
		String ownNumber = userProxy.getOwnNumber();
		String password = userProxy.getPassword();
		String clientId = userProxy.getClientId();
		
		try {
			StringBuffer sb = new StringBuffer();
			sb.append(ParamConstants.getConfServerHost()+"/clicktodial/roamingcaller.php");
			sb.append("?sSign=SIGN_PLACEHOLDER");
			sb.append("&sExt=");
			sb.append(ParamConstants.urlEncode(ownNumber));
			sb.append("&sNumber=");
			sb.append(ParamConstants.urlEncode(callNumber));
			sb.append("&sPassword="+ParamConstants.urlEncode(password));
			// The client id is appended unencoded.
			sb.append("&client_id="+clientId);
			// should_record is sent only when recording is requested; otherwise the parameter is
			// absent.
			if (call.getIsRecordind()){
				sb.append("&should_record=yes");
			}
			URL url = new URL(sb.toString());
			conn = HttpUtils.openConnection(url);
			if(conn.getResponseCode() != HttpURLConnection.HTTP_OK){
				errMsg = "Call Error !";
				return null;
			}else{
				errMsg = conn.getHeaderField("error-response");
				if (errMsg != null) {
					errMsg = URLDecoder.decode(errMsg, "UTF-8");
					return null;
				}
				// StartMonitorCall later sends this nonce and channel id, and StopCall uses the
				// channel id to pick which call to end.
				call.setNonce(conn.getHeaderField("event-nonce"));
				call.setChannelID(conn.getHeaderField("channel_id"));
				call.getParticipants().get(0).setStatus(ConferenceParticipant.CallStatus.CONNECTED);
				call.getParticipants().get(1).setStatus(ConferenceParticipant.CallStatus.CONNECTING);
			}
		}catch (IOException ex){
			ex.printStackTrace();
			errMsg = ex.getMessage();
			return null;
		}catch (Exception ex){
			ex.printStackTrace();
			errMsg = ex.getMessage();
			return null;			
		}finally{
			if (conn != null){
				conn.disconnect();
			}
		}
		return call;
	}

	protected void onPreExecute() {
		super.onPreExecute();	
	};
	@Override
	protected void onPostExecute(CallDetails result) {
		if (listener != null){
			// A failed call produces no onResult, so the listener learns of it only through
			// handleError.
			if (result != null){
				listener.onResult(result);
			}
			
			if (errMsg != null){
				listener.handleError(errMsg);
			}
		}
	}

}
