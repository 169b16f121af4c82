/*
 * Obtains an event nonce for a call's monitoring participant from roamingcaller_cb.php (service
 * 43). It sends the participant's PIN and UUID, the call's source phone and the client id. A
 * decoded error-response header is reported in place of the nonce. With no monitoring participant,
 * no request is made and the listener gets no callback.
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

public class GetParticipantNonce extends AsyncTask<CallDetails, Void, String> {

	private UserProxy userProxy;
	private GetParticipantNonceListener listener;
	private HttpURLConnection conn = null;
	private String errMsg = null;
	

	public interface GetParticipantNonceListener {

		public void onResult(String nonce);
		public void handleError(String error);
	}


	public GetParticipantNonce(GetParticipantNonceListener listener, SharedPreferences prefs) {
		this.listener = listener;
		userProxy = UserProxy.instance(prefs);
	}

	@Override
	protected void onPreExecute(){
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(CallDetails... params) {
		CallDetails call = params[0];
		
		
		ConferenceParticipant participant = null;
		// The first participant with the monitoring flag is used; any later ones are ignored.
		for(ConferenceParticipant part : call.getParticipants()) {
			if(part.getIsMonitoring()) {
				participant = part;
				break;
			}
		}
			
		if(participant != null) {
			try {
				StringBuffer sb = new StringBuffer(ParamConstants.getConfServerHost() + "/clicktodial/roamingcaller_cb.php?" +
						"sSign=YOUR_SIGN_KEY");
				sb.append("&sService=" + 43);
				sb.append("&conf-participant-pin=" + participant.getPin());
				sb.append("&uuid=" + participant.getUuid());
				sb.append("&sExt=" + ParamConstants.urlEncode(call.getSourcePhone()));
				sb.append("&client_id=" + userProxy.getClientId());
				
				URL url = new URL(sb.toString());

				conn = HttpUtils.openConnection(url);

				int code = conn.getResponseCode();
				if(code == HttpURLConnection.HTTP_OK){
					// On 200 a present error-response header is URL-decoded as UTF-8, so
					// "Invalid%20pin" becomes "Invalid pin".
					errMsg = conn.getHeaderField("error-response");
					if(errMsg != null) {
						errMsg = URLDecoder.decode(errMsg, "UTF-8");
					}
				} else { 
					errMsg = "Fatal Error !";
				}

				// The nonce is returned only when there is no error text; an empty error header
				// counts as none.
				if(errMsg == null || errMsg.length() <= 0) {
					return conn.getHeaderField("event-nonce");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				errMsg = ex.getMessage();
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
		
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		if (listener != null) {

			if (result != null) {
				listener.onResult(result);
			}
			// Empty error text is not reported, which matches the empty-means-success check in
			// doInBackground.
			if (errMsg != null && errMsg.length() > 0) {
				listener.handleError(errMsg); 
			}
		}
	}
}
