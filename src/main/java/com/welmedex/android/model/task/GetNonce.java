/*
 * Fetches an event nonce from the roamingcaller_cb.php endpoint (service 27), passing the own
 * number, password and client id held by UserProxy. On HTTP 200 the event-nonce header is
 * returned; otherwise null is returned and errMsg explains why. onPostExecute then passes the
 * nonce and/or the error to the listener on the UI thread.
 */
package com.welmedex.android.model.task;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.welmedex.android.model.ParamConstants;
import com.welmedex.android.model.UserProxy;
import com.welmedex.android.utils.HttpUtils;

import java.net.HttpURLConnection;
import java.net.URL;

public class GetNonce extends AsyncTask<Void, Void, String> {

	private UserProxy userProxy;
	private GetNonceListener listener;
	private HttpURLConnection conn = null;
	private String errMsg = null;
	

	public interface GetNonceListener {

		public void onResult(String nonce);
		public void handleError(String error);
	}


	public GetNonce(GetNonceListener listener, SharedPreferences prefs) {
		this.listener = listener;
		userProxy = UserProxy.instance(prefs);
	}

	@Override
	protected void onPreExecute(){
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			StringBuffer sb = new StringBuffer(ParamConstants.getConfServerHost() + "/clicktodial/roamingcaller_cb.php?" +
					"sSign=YOUR_SIGN_KEY");
			sb.append("&sService=" + 27);
			sb.append("&sExt=" + ParamConstants.urlEncode(userProxy.getOwnNumber()));
			sb.append("&sPassword=" + ParamConstants.urlEncode(userProxy.getPassword()));
			sb.append("&client_id=" + userProxy.getClientId());
			

			URL url = new URL(sb.toString());

			conn = HttpUtils.openConnection(url);

			int code = conn.getResponseCode();
			// The header is returned as-is; if it is absent, the result is null with no errMsg,
			// and the listener gets neither callback.
			if(code == HttpURLConnection.HTTP_OK){
				return conn.getHeaderField("event-nonce");
			}
			// Any status other than 200 is reported with this one generic message.
			errMsg = "Fatal Error !";
		} catch (Exception ex) {
			ex.printStackTrace();
			// The exception message may be null, which also leaves the listener without any
			// callback.
			errMsg = ex.getMessage();
		} finally {
			if (conn != null) {
				conn.disconnect();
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
			if (errMsg != null) {
				listener.handleError(errMsg); 
			}
		}
	}
}
