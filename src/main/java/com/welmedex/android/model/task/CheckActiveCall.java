/*
 * Asks the conference server in the background whether the user has a call in progress and
 * rebuilds it from response headers: room number, recording flag and a numbered set of participant
 * headers. The user always comes first in the participant list, and a participant line carrying
 * the user's own number updates that first entry rather than adding another. The result or an
 * error message reaches the listener in onPostExecute.
 */
package com.welmedex.android.model.task;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.welmedex.android.model.CallDetails;
import com.welmedex.android.model.ConferenceParticipant;
import com.welmedex.android.model.ConferenceParticipant.CallStatus;
import com.welmedex.android.model.ParamConstants;
import com.welmedex.android.model.Phone;
import com.welmedex.android.model.UserProxy;
import com.welmedex.android.utils.HttpUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;

public class CheckActiveCall extends AsyncTask<Void, Void, CallDetails> {
	
    public interface CheckActiveCallListener {
    	public void onResult(CallDetails result);
    	public void handleError(String msg);
    }

	private UserProxy userProxy;
	private CheckActiveCallListener listener;
	private HttpURLConnection conn = null;
	private String errMsg = null;
	
	
	public CheckActiveCall(CheckActiveCallListener listener, SharedPreferences prefs) {
		this.listener = listener;
		this.userProxy  = UserProxy.instance(prefs);
		
	}
	
	@Override
	protected CallDetails doInBackground(Void... params) {
		String ownNumber = userProxy.getOwnNumber();
		String password = userProxy.getPassword();
		// All fields start null; only the room, the recording flag and the participants are filled
		// below.
		CallDetails call = new CallDetails(null, null, null, null, null, null, null);
		try {
			StringBuffer sb = new StringBuffer();
	        sb.append(ParamConstants.getConfServerHost() + "/clicktodial/roamingcaller_cb.php?sSign=SIGN_PLACEHOLDER&sExt=");
	        sb.append(ParamConstants.urlEncode(ownNumber));
	        sb.append("&sPassword=" + ParamConstants.urlEncode(password));
	        sb.append("&sService=9");
	        URL url = new URL(sb.toString());
			conn = HttpUtils.openConnection(url);
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// Any error-response value, even an empty one, counts as an error; only an absent
				// header means success.
				errMsg = conn.getHeaderField("error-response");
				if (errMsg == null) {
					String confRoom = conn.getHeaderField("room-number");
					call.setRoomID(confRoom);
					call.setIsRecordind("true".equals(conn.getHeaderField("conf-recorded")));
					// A missing or non-numeric count throws, which ends in the catch below with
					// the exception's message.
					int numParticipants = Integer.parseInt(conn.getHeaderField("num-participants"));
					call.setParticipants(new ArrayList<ConferenceParticipant>());
					
					// The user's own entry always sits at index 0, built from the stored profile.
					ConferenceParticipant org = new ConferenceParticipant();
					org.setId(userProxy.getClientId());
					org.setPhone(new Phone(ownNumber, "primary"));
					org.setName(userProxy.getName());
					org.setEmail(userProxy.getEmail());
					call.getParticipants().add(org);

					for (int i=0; i<numParticipants; i++) {
						ConferenceParticipant participant = new ConferenceParticipant();
						String phone = "";
						CallStatus status = CallStatus.CONNECTED;
						// A joining header takes precedence over the participant header for the
						// same index and marks that person as connecting.
						if (conn.getHeaderField("conf-participants-joining" + (i+1)) != null) {
							phone = conn.getHeaderField("conf-participants-joining" + (i+1));
							status = CallStatus.CONNECTING;
						}
						else {
							// Header value is "<phone>;<status flag>"
							String p = conn.getHeaderField("conf-participant" + (i+1));
							// Example: "5551234;1" gives phone 5551234 and CONNECTED, "5551234;0"
							// gives DISCONNECTED; with no semicolon the phone stays empty and the
							// status CONNECTED.
							int idx = p.indexOf(";");
							if (idx >= 0) {
								phone = p.substring(0, idx);
								participant.setPhone(new Phone(phone, "home"));
								String s = p.substring(idx + 1, Math.min(idx + 2, p.length()));
								if (s.equals("1")) {
									status = CallStatus.CONNECTED;
								}
								else {
									status = CallStatus.DISCONNECTED;
								}
							}
						}
						// When Phone.areSame matches the user's own number, the status goes on the
						// user's entry at index 0 instead.
						if (!Phone.areSame(phone, ownNumber)) {
							participant.setPhone(new Phone(phone, "home"));
							participant.setStatus(status);
							participant.setId(conn.getHeaderField("conf-participant-id" + (i+1)));
							participant.setName(conn.getHeaderField("conf-participant-name" + (i+1)));
							participant.setEmail(conn.getHeaderField("conf-participant-email" + (i+1)));
							participant.setPin(conn.getHeaderField("conf-participant-pin" + (i+1)));
							call.getParticipants().add(participant);
						}
						else {
							call.getParticipants().get(0).setStatus(status);
						}
					}
				}
				else {
					errMsg = URLDecoder.decode(errMsg, "UTF-8");
					return null;
				}
			}
			else {
				// Any non-200 reply, including -1 for an invalid one, gets this fixed message.
				errMsg = "Fatal Error !";
				return null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			errMsg = ex.getMessage();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return call;
	}

	@Override
	protected void onPostExecute(CallDetails result) {
		if (listener != null) {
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

}
