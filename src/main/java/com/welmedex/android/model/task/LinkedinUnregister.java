/*
 * Unregisters the user's Linkedin link through the conference server's Addons SOAP endpoint, using
 * the OwnNumber and Password preferences. On a zero status code it deletes the LinkedinContacts
 * cache that LinkedinGetContacts writes. The outcome reaches the listener on the main thread as a
 * Boolean, together with any exception message.
 */
package com.welmedex.android.model.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.welmedex.android.model.ParamConstants;
import com.welmedex.android.utils.SoapCall;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class LinkedinUnregister extends AsyncTask<Void, Void, Boolean> {

    public interface LinkedinUnregisterListener {
        public void onResult(Boolean r);

        public void handleError(String error);
    }

    private LinkedinUnregisterListener listener;
    private String errMsg = null;
    private SharedPreferences prefs;
    private Context context;

    public LinkedinUnregister(LinkedinUnregisterListener listener,
            SharedPreferences prefs, Context context) {
        this.listener = listener;
        this.prefs = prefs;
        this.context = context;
    }

    /**
     * Swapping the listener before the task ends redirects the onPostExecute callbacks; null drops
     * them.
     */
    public void setListener(LinkedinUnregisterListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            SoapCall callObj = new SoapCall(ParamConstants.getConfServerHost()
                    + "/clicktodial/services/Addons.AddonsHttpsEndpoint/");
            SoapObject rpc = new SoapObject(
                    "http://api.conferencing.example", "unregisterLinkedin");

            String ownNumber = prefs.getString("OwnNumber", null);
            String password = prefs.getString("Password", null);

            rpc.addProperty("authPhone", ownNumber);
            rpc.addProperty("password", password);

            SoapObject res = callObj.call(rpc, null);
            res = (SoapObject) res.getProperty("return");
            // Unlike the other Addons calls in these tasks, statusCode sits directly under return
            // rather than inside a status object.
            SoapObject statusCode = (SoapObject) res.getProperty("statusCode");

            SoapPrimitive code = (SoapPrimitive) statusCode.getProperty("code");
            // A nonzero code returns false with errMsg left null, so the listener receives only
            // onResult(false) and no message text.
            if (code.toString().equals("0")) {
                // A failure to delete the cache file is only printed and leaves the result true.
                try {
                    context.deleteFile("LinkedinContacts");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return true;
            } else
                return false;
        } catch (Exception ex) {
            errMsg = ex.getMessage();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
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
