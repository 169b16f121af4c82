/*
 * Asks the events host, with an HTTP GET, to monitor a call or conference, and hands back the
 * first byte of the reply. The organizer number comes from the constructor and the client id from
 * UserProxy. A keep-data connection is held open for the length of the request. The result stays
 * -1 for a non-200 reply, an exception, or an empty body.
 */
package com.welmedex.android.model.task;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.welmedex.android.model.CallDetails;
import com.welmedex.android.model.ParamConstants;
import com.welmedex.android.model.UserProxy;
import com.welmedex.android.utils.HttpUtils;
import com.welmedex.android.utils.udp.KeepDataConnectionService;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class StartMonitorCall extends AsyncTask<CallDetails, Void, Integer>{

	public interface StartMonitorCallListener{
		public void handleError(String errMsg);
		public void onResult(Integer success);
	}

	private HttpURLConnection conn = null;
	private StartMonitorCallListener listener;
	private UserProxy userProxy; 
	private String errMsg = null;
	private String ownNumber="";
	
	public StartMonitorCall(StartMonitorCallListener listener, SharedPreferences prefs, String ownNumber){
		this.listener = listener;
		userProxy = UserProxy.instance(prefs);
		this.ownNumber = ownNumber;
	}

	public void setListener(StartMonitorCallListener listener) {
		this.listener = listener;
	}
	@Override
	protected Integer doInBackground(CallDetails... params) {
		int res = -1;
		CallDetails call = null;
		call = params[0];

		String clientId = userProxy.getClientId();

		// Paired with closeKeepDataConnection in the finally block, so the connection is closed
		// again on early returns and exceptions.
		KeepDataConnectionService.startKeepDataConnection();
		try {
			StringBuffer sb = new StringBuffer();
			sb.append(ParamConstants.getConfEventsHost()+"/clicktodial/monitor-conf?organizer=");
			sb.append(ParamConstants.urlEncode(ownNumber));
			// Room is preferred over channel, and an empty room string counts as missing; with
			// neither, no target parameter is sent. Both values go in unencoded.
			if (call.getRoomID() != null && !"".equals(call.getRoomID())){
				sb.append("&room=");
				sb.append(call.getRoomID());
			}else if (call.getChannelID() != null){
				sb.append("&channelid=");
				sb.append(call.getChannelID());
			}
			sb.append("&nonce=");
			sb.append(call.getNonce());
			sb.append("&client_id=");
			sb.append(clientId);

			URL url = new URL(sb.toString());
			conn = HttpUtils.openConnection(url);

			if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
				InputStream is = conn.getInputStream();
				// read returns one byte as 0–255, or -1 at end of stream, so a reply body of "1"
				// yields 49.
				res = is.read();
			}else{
				// A non-200 reply leaves errMsg null, so the listener gets onResult(-1) and no
				// handleError.
				return res;
			}
		} catch (Exception e) {
			errMsg = e.getMessage();
			return res;
		}finally{
			if (conn != null){
				try{
					conn.disconnect();
				}catch (Throwable e){
				}
			}
			KeepDataConnectionService.closeKeepDataConnection();

		}
		return res;
	}

	protected void onPreExecute() {
		super.onPreExecute();	
	};
	@Override
	protected void onPostExecute(Integer result) {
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
