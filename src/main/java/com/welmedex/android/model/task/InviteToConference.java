/*
 * Invites one participant to a conference room with a single HTTP GET to the server's
 * click-to-dial script, run on a background thread. The request carries sService 31, the user's
 * own number and password, the room, the participant's number, and the email and name when
 * present. A 200 reply without a non-empty error-response header counts as success, and the
 * participant may then be sent an SMS built from the caller's template and the reply's gateway and
 * PIN headers. Failures mark the participant DISCONNECTED, and the listener gets the Boolean plus
 * any error text.
 */
package com.welmedex.android.model.task;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.telephony.SmsManager;

import com.welmedex.android.model.CallParticipantDetails;
import com.welmedex.android.model.ConferenceParticipant;
import com.welmedex.android.model.ParamConstants;
import com.welmedex.android.model.UserProxy;
import com.welmedex.android.utils.HttpUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

public class InviteToConference extends
        AsyncTask<CallParticipantDetails, Void, Boolean> {

    public interface InviteToConferenceListener {
        public void onResult(Boolean r);

        public void handleError(String error);
    }

    private InviteToConferenceListener listener;
    private UserProxy userProxy;
    private HttpURLConnection conn = null;
    private String errMsg = null;
    private String smsText;

    /**
     * txt is a format pattern that receives, in order, the user's name, the gateway header and the
     * PIN header; a header missing from the reply is formatted as "null".
     */
    public InviteToConference(InviteToConferenceListener listener,
            SharedPreferences prefs, String txt) {
        this.listener = listener;
        this.userProxy = UserProxy.instance(prefs);
        smsText = txt;
    }

    @Override
    protected Boolean doInBackground(CallParticipantDetails... params) {
        // Only the first argument is used, and it is read outside the try, so executing with no
        // arguments throws uncaught.
        CallParticipantDetails cp = params[0];
        String ownNumber = userProxy.getOwnNumber();
        String pwd = userProxy.getPassword();

        try {
            String email = cp.getParticipant().getEmail();
            String fullName = cp.getParticipant().getName();
            StringBuffer tmp = new StringBuffer();
            tmp.append(ParamConstants.getConfServerHost()
                    + "/clicktodial/roamingcaller_cb.php"
                    + "?sSign=YOUR_SIGN_KEY");
            tmp.append("&sService=" + 31);
            tmp.append("&sExt=" + ParamConstants.urlEncode(ownNumber));
            tmp.append("&sPassword=" + ParamConstants.urlEncode(pwd));
            tmp.append("&sRoom=" + cp.getRoomID());
            tmp.append("&sNumber="
                    + ParamConstants.urlEncode(cp.getParticipant().getPhone()
                            .getPhone()));
            if (email != null) {
                tmp.append("&sEmail=" + ParamConstants.urlEncode(email));
                tmp.append("&sendEmail=true");
            } else {
                tmp.append("&sendEmail=false");
            }

            if (fullName != null) {
                tmp.append("&sName=" + ParamConstants.urlEncode(fullName));
            }

            URL myURL = new URL(tmp.toString());
            conn = HttpUtils.openConnection(myURL);

            // Any status other than 200 sets a fixed error text, so such a reply never counts as
            // success.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

                errMsg = conn.getHeaderField("error-response");
                if (errMsg != null)
                    errMsg = URLDecoder.decode(errMsg, "UTF-8");
            } else
                errMsg = "Fatal Error !";

            // An empty error-response header still counts as success here, though onPostExecute
            // then passes the empty string to handleError.
            if ((errMsg != null) && (errMsg.length() > 0)) {
                cp.getParticipant().setStatus(ConferenceParticipant.CallStatus.DISCONNECTED);
                return false;
            } else {
                String confParticipantPin = conn.getHeaderField("conf-participant-pin");
                String conParticipantGateway = conn.getHeaderField("conf-participant-gateway");
                // A bad pattern in smsText, or an exception from the SMS send, lands in the catch
                // and turns the accepted invite into false and DISCONNECTED.
                if (cp.getParticipant().shouldSendSMS() && cp.getParticipant().getPhone() != null) {
                    SmsManager smsManager = SmsManager.getDefault();
                    final String name = userProxy.getName();
                    String message = String.format(smsText, name, conParticipantGateway, confParticipantPin);
                    smsManager.sendTextMessage(cp.getParticipant().getPhone().getPhone(), null, message, null, null);
                }
                return true;
            }
        } catch (Throwable t) {
            // getMessage may be null, in which case the listener receives only onResult(false).
            errMsg = t.getMessage();
            cp.getParticipant().setStatus(ConferenceParticipant.CallStatus.DISCONNECTED);
            return false;
        } finally {
            // Runs on every return path, releasing any connection opened above.
            if (conn != null)
                conn.disconnect();
        }

    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Both callbacks may fire for one run, onResult first and then handleError.
        if (listener != null) {
            if (result != null)
                listener.onResult(result);
            if (errMsg != null)
                listener.handleError(errMsg);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

}
