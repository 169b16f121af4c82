/*
 * Sends one HTTP GET with sService=7 and a participant PIN to the conference server's participant
 * endpoint, on a background thread, and reports whether the server accepted it. A non-200 status
 * or any error-response header gives false with an error text; otherwise the result is true.
 */
package com.welmedex.android.model.task;

import android.os.AsyncTask;

import com.welmedex.android.model.ParamConstants;
import com.welmedex.android.utils.HttpUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

public class ParticipantConnect extends AsyncTask<String, Void, Boolean> {

    public interface ParticipantConnectListener {
        public void onResult(Boolean r);

        public void handleError(String error);
    }

    private ParticipantConnectListener listener;
    private HttpURLConnection conn = null;
    private String errMsg = null;

    public ParticipantConnect(ParticipantConnectListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // Only the first argument is used; it is appended to the query without URL encoding, so it
        // must already be valid inside a URL.
        String number = params[0];

        try {
            StringBuffer tmp = new StringBuffer();
            tmp.append(ParamConstants.getConfServerHost() + "/clicktodial/participant?sService=7&");

            tmp.append("conf-participant-pin");
            tmp.append("=");
            tmp.append(number);

            URL myURL = new URL(tmp.toString());
            conn = HttpUtils.openConnection(myURL);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errMsg = "No service!";
                return false;
            } else {
                // Unlike the invite and join tasks, any error-response header, even an empty one,
                // means failure here.
                errMsg = conn.getHeaderField("error-response");
                if (errMsg != null) {
                    errMsg = URLDecoder.decode(errMsg, "UTF-8");
                    return false;
                }
                else
                    return true;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            errMsg = ex.getMessage();
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            errMsg = ex.getMessage();
            return false;
        } finally {
            // Releases the connection on every return path once it has been opened.
            if (conn != null)
                conn.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (listener != null) {
            // On failure both callbacks fire, onResult(false) then handleError; an exception with
            // a null message fires only onResult.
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
