/*
 * Connects a participant to a conference room with one HTTP GET to the click-to-dial script on a
 * background thread, sending sService 22 when the participant is attending and 4 otherwise. The
 * reply sets the participant's status: DISCONNECTED on any error text, otherwise
 * CONNECTED_OPTIONAL when attending and CONNECTED when not. The same participant object is handed
 * back to the listener, along with any error text.
 */
package com.welmedex.android.model.task;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.welmedex.android.model.CallParticipantDetails;
import com.welmedex.android.model.ConferenceParticipant;
import com.welmedex.android.model.ParamConstants;
import com.welmedex.android.model.UserProxy;
import com.welmedex.android.utils.HttpUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

public class JoinToCall extends
        AsyncTask<CallParticipantDetails, Void, CallParticipantDetails> {

    public interface JoinToCallListener {
        public void onResult(CallParticipantDetails r);

        public void handleError(String error);
    }

    private JoinToCallListener listener;
    private UserProxy userProxy;
    private HttpURLConnection conn = null;
    private String errMsg = null;

    public JoinToCall(JoinToCallListener listener,
            SharedPreferences prefs) {
        this.listener = listener;
        this.userProxy = UserProxy.instance(prefs);
    }

    @Override
    protected CallParticipantDetails doInBackground(
            CallParticipantDetails... params) {
        // Only the first argument is used, and it is changed in place; both the normal path and
        // the catch return this same object.
        CallParticipantDetails cp = params[0];
        String ownNumber = userProxy.getOwnNumber();
        String pwd = userProxy.getPassword();

        try {
            StringBuffer tmp = new StringBuffer();
            tmp.append(ParamConstants.getConfServerHost()
                    + "/clicktodial/roamingcaller_cb.php"
                    + "?sSign=YOUR_SIGN_KEY");
            if (cp.getIsAttending())
                tmp.append("&sService=" + 22);
            else
                tmp.append("&sService=" + 4);

            tmp.append("&sRoom=" + cp.getRoomID());
            // The participant must have a phone; a null phone throws, and the catch turns that
            // into DISCONNECTED with the exception message.
            tmp.append("&sNumber="
                    + ParamConstants.urlEncode(cp.getParticipant().getPhone()
                            .getPhone()));
            tmp.append("&sExt=" + ParamConstants.urlEncode(ownNumber));
            tmp.append("&sPassword=" + ParamConstants.urlEncode(pwd));

            URL myURL = new URL(tmp.toString());
            conn = HttpUtils.openConnection(myURL);

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

                errMsg = conn.getHeaderField("error-response");
                if (errMsg != null)
                    errMsg = URLDecoder.decode(errMsg, "UTF-8");
            } else
                errMsg = "Fatal Error !";

            // The status is chosen from errMsg alone, so a 200 reply without the header, or with
            // an empty one, counts as connected.
            if ((errMsg != null) && (errMsg.length() > 0))
                cp.getParticipant().setStatus(ConferenceParticipant.CallStatus.DISCONNECTED);
            else {
                if (cp.getIsAttending())
                    cp.getParticipant().setStatus(ConferenceParticipant.CallStatus.CONNECTED_OPTIONAL);
                else
                    cp.getParticipant().setStatus(ConferenceParticipant.CallStatus.CONNECTED);
            }

        } catch (Throwable t) {
            // A null exception message leaves errMsg null, so the listener then gets only onResult
            // with the DISCONNECTED participant.
            errMsg = t.getMessage();
            cp.getParticipant().setStatus(ConferenceParticipant.CallStatus.DISCONNECTED);
            return cp;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
        return cp;
    }

    @Override
    protected void onPostExecute(CallParticipantDetails result) {
        // onResult comes before handleError, so a listener sees the updated status before the
        // error text.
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
