/*
 * Logs in to SForce with a SOAP login call on a background thread. On success it saves the session
 * id, server URL and user id to preferences for later calls. A failure leaves preferences
 * unchanged and sets errMsg from a string resource, the SOAP fault text or the exception.
 * onPostExecute reports the Boolean outcome and then any message.
 */
package com.welmedex.android.model.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.actionbarsherlock.R;
import com.welmedex.sforce.SoapCall;

import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;

/**
 * Logs in to SForce with the user name stored in preferences and the password and token given
 */
public class SForceGetSession extends AsyncTask<Void, Void, Boolean> {

    private String errMsg = null;

    private SForceGetSessionListener listener = null;

    private SharedPreferences prefs;

    private Context context;

    private String password;

    private String token;

    public SForceGetSession(SForceGetSessionListener listener, SharedPreferences prefs, Context context, String password, String token) {
        this.listener = listener;
        this.prefs = prefs;
        this.context = context;
        this.password = password;
        this.token = token;
    }

    public void setListener(SForceGetSessionListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        //read data from preferences
        String username = prefs.getString( "SForceUsername", null );
        String session = "";
        String serverUrl = "";
        String userId = "";

        try {
            SoapObject rpc = new SoapObject( "urn:partner.soap.sforce.com", "login" );
            rpc.addProperty("username", username);
            // The token is appended to the password; an empty one adds nothing.
            rpc.addProperty("password", password+token);
            // The login result holds the session data, or null, which is treated as a wrong login.
            SoapObject r = (SoapObject)SoapCall.call( rpc, null, null).getProperty( "result" );
            if ( r != null ) {
                Object pexp = r.getProperty( "passwordExpired" );
                // The expired-password flag is checked before the session id, so an expired reply
                // fails even if it also carries a session.
                if ( pexp.toString().equals("true")) {
                    errMsg = context.getResources().getString( R.string.sforce_pass_expired );
                    return false;
                }
                Object s = r.getProperty("sessionId");
                if ( s != null ) {
                    session = s.toString();
                } else {
                    errMsg = context.getResources().getString( R.string.sforce_wrong_login );
                    return false;
                }
                // The server URL and user id are optional; when missing, they are saved as "".
                s = r.getProperty("serverUrl");
                if ( s != null )
                    serverUrl = s.toString();
                s = r.getProperty("userId");
                if ( s != null )
                    userId = s.toString();
            } else {
                errMsg = context.getResources().getString( R.string.sforce_wrong_login );
                return false;
            }

        } catch (SoapFault f) {
            errMsg = f.faultstring;
            return false;
        } catch (Exception e) {
            // Falls back to toString when the exception has no message, so handleError always gets
            // text on this path.
            errMsg = e.getMessage() != null ? e.getMessage() : e.toString();
            return false;
        }

        // store session and server url to preferences
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString( "SForceSession", session );
        editor.putString( "SForceServerUrl", serverUrl );
        editor.putString( "SForceUserId", userId );
        // commit writes synchronously, which is acceptable here because doInBackground runs off
        // the UI thread.
        editor.commit();

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if ( listener != null ) {
            if ( result != null )
                listener.onResult(result);
            if ( errMsg != null )
                listener.handleError(errMsg);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    public static interface SForceGetSessionListener {
        public void onResult( Boolean result  );
        public void handleError( String errMsg );
    }
}
