/*
 * Asks the conference server's Addons SOAP endpoint to start a Linkedin OAuth flow for the user
 * named by the OwnNumber and Password preferences, then hands back the OAuthURL from the reply. A
 * zero status code yields the URL. Any other code yields null plus the server's statusMessage, and
 * an exception yields null plus its message.
 */
package com.welmedex.android.model.task;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.welmedex.android.model.ParamConstants;
import com.welmedex.android.utils.SoapCall;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class LinkedinGetOAuthUrl extends AsyncTask<Void, Void, String> {
    public interface LinkedinGetOAuthUrlListener {
        public void onResult(String r);
        public void handleError(String error);
    }

    private LinkedinGetOAuthUrlListener listener;
    private String errMsg = null;
    private SharedPreferences prefs;

    public LinkedinGetOAuthUrl(LinkedinGetOAuthUrlListener listener, SharedPreferences prefs) {
        this.listener = listener;
        this.prefs = prefs;
    }

    /**
     * Swapping the listener before the task ends redirects the onPostExecute callbacks; null drops
     * them.
     */
    public void setListener(LinkedinGetOAuthUrlListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            SoapCall callObj = new SoapCall(ParamConstants.getConfServerHost() + "/clicktodial/services/Addons.AddonsHttpsEndpoint/");
            SoapObject rpc = new SoapObject("http://api.conferencing.example", "startLinkedinOAuth");

            String ownNumber = prefs.getString("OwnNumber", null);
            String password = prefs.getString("Password", null);

            rpc.addProperty("authPhone", ownNumber);
            rpc.addProperty("password", password);

            SoapObject res = callObj.call(rpc, null);
            res = (SoapObject) res.getProperty("return");
            SoapObject status = (SoapObject) res.getProperty("status");
            SoapObject statusCode = (SoapObject) status.getProperty("statusCode");

            SoapPrimitive code = (SoapPrimitive) statusCode.getProperty("code");
            // The code is compared as text, so only an exact "0" counts as success.
            if (code.toString().equals("0"))
                return res.getProperty("OAuthURL").toString();
            else {
                errMsg = status.getProperty("statusMessage").toString();
                return null;
            }
        } catch (Exception ex) {
            errMsg = ex.getMessage();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (listener != null) {
            // On failure the result is null, so only handleError fires, and on success errMsg
            // stays null, so only onResult fires; an exception without a message fires neither.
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
