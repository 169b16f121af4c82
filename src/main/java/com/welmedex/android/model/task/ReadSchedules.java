/*
 * Fetches the user's scheduled conferences from the conference server on a background thread and
 * hands them to a listener on the UI thread. doInBackground builds a GET URL from the own number
 * and password stored in preferences. It reads every conference from indexed response headers, not
 * from the body. Any failure sets errMsg and makes it return null. onPostExecute then calls
 * onResult for a non-null list and handleError when errMsg is set.
 */
package com.welmedex.android.model.task;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.welmedex.android.model.ParamConstants;
import com.welmedex.android.model.RecurrenceInfo;
import com.welmedex.android.model.ScheduledConference;
import com.welmedex.android.utils.HttpUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;

/**
 * Read scheduled conferences
 */
public class ReadSchedules extends AsyncTask<Void, Void, ArrayList<ScheduledConference>> {

    /**
     * Held as a field so the finally block can disconnect whichever connection was opened,
     * including on the early-return paths.
     */
    private HttpURLConnection conn = null;

    /**
     * Set only on paths that also return null, so a successful result and an error message are
     * never reported together.
     */
    private String errMsg = null;

    private ReadSchedulesListener listener = null;

    private SharedPreferences prefs;

    public ReadSchedules(ReadSchedulesListener listener, SharedPreferences prefs) {
        this.listener = listener;
        this.prefs = prefs;
    }

    /**
     * onPostExecute reads this field when it delivers the result, so a listener swapped in while
     * the task runs still receives it.
     */
    public void setListener(ReadSchedulesListener listener) {
        this.listener = listener;
    }

    @Override
    protected ArrayList<ScheduledConference> doInBackground(Void... params) {

        //read data from preferences
        String ownNumber = prefs.getString( "OwnNumber", null ); // OWN NUMBER
        String password = prefs.getString( "Password", null ); // PASSWORD

        ArrayList<ScheduledConference> res = new ArrayList<ScheduledConference>();
        try {
            // setFollowRedirects is static, so it changes the default for every HttpURLConnection
            // the process creates afterwards, not just this one.
            HttpURLConnection.setFollowRedirects(true); //allow redirects e.g. 301, 302, 303
            // Send data
            StringBuffer sb = new StringBuffer(ParamConstants.getConfServerHost() + "/clicktodial/roamingcaller_cb.php");
            sb.append("?sSign=YOUR_SIGN_HERE");                            //SIGN
            sb.append("&sExt=" + ParamConstants.urlEncode(ownNumber));     //PHONE NUMBER
            sb.append("&sPassword=" + ParamConstants.urlEncode(password)); //PASSWORD
            sb.append("&sService=" + 16); //SERVICE TO GET SCHEDULE LIST FROM
            // Get the response
            conn = HttpUtils.openConnection(new URL(sb.toString()));
            int code = conn.getResponseCode();
            // Any status other than 200 becomes a message with the code, e.g. a 500 reply gives
            // "Error returned from server: 500".
            if ( code == HttpURLConnection.HTTP_OK ) {
                // A 200 reply can still report failure through the error-response header, whose
                // URL-encoded text is decoded into errMsg. An empty header counts as no error.
                String err = conn.getHeaderField("error-response");
                if ( err != null && !err.equals("") ) { //error code
                    errMsg = URLDecoder.decode(err, "UTF-8");
                    return null;
                } else { //parse schedules
                    // header names start from "dbId0" and the number is also the index of the conference in the list!!
                    int num = Integer.parseInt( conn.getHeaderField("num-conferences") );
                    for ( int i = 0; i < num; i++ ) {
                        int dbId = Integer.parseInt( conn.getHeaderField("dbId"+i) );
                        String name = conn.getHeaderField("conf_name"+i);
                        long startTime = Long.parseLong( conn.getHeaderField("conf_start"+i) );
                        int alertMinutes = Integer.parseInt( conn.getHeaderField("conf_alert"+i) );
                        // Negative values from the server are clamped, e.g. an alert of -5 becomes
                        // 0; durations are treated the same way below.
                        if ( alertMinutes < 0 )
                            alertMinutes = 0;

                        int durationInMinutes = Integer.parseInt( conn.getHeaderField("duration-in-minutes"+i) );
                        if ( durationInMinutes < 0 )
                            durationInMinutes = 0;

                        String timeZoneID = conn.getHeaderField("conf_time_zone"+i);
                        int utcOffs = Integer.parseInt( conn.getHeaderField("conf_utc_offs"+i) );


                        // These four participant headers go to setParticipants exactly as received
                        // and may be null.
                        String participants = conn.getHeaderField("conf-participants" + i);
						String participantEmails = conn.getHeaderField("conf-participant-emails" + i );
						String participantNames = conn.getHeaderField("conf-participant-names" + i );
						String participantPins = conn.getHeaderField("conf-participant-pins" + i );

                        // recording, invitation and alert flags
                        String shouldRecord = conn.getHeaderField("conf-recorded" + i);
                        // Each flag is true only when its header is exactly "true", so a missing
                        // header or "TRUE" gives false.
                        String shouldSendEmail = conn.getHeaderField("conf-email-invite" + i);
                        String shouldSendSMS = conn.getHeaderField("conf-sms-alert" + i);
                        String shouldWaitHost = conn.getHeaderField("conf-wait-host" + i);

                        ScheduledConference conf = new ScheduledConference( dbId, name, startTime, timeZoneID, alertMinutes,
                                utcOffs, "true".equals(shouldRecord), "true".equals(shouldSendEmail),
                                "true".equals(shouldSendSMS), "true".equals(shouldWaitHost), durationInMinutes );
                        String organizer = conn.getHeaderField("organizer" + i);
						// URLDecoder.decode throws on a null string, so a conference without an
						// organizer header fails the whole read through the catch below.
						conf.setSourcePhone(URLDecoder.decode(organizer, "UTF-8"));
                        conf.setParticipants(participants, participantEmails, participantNames, participantPins);

                        //extract recurrence info
                        String parentId = conn.getHeaderField("conf-parent-id"+i);
                        // The parent id is optional and is set only when its header is present.
                        if ( parentId != null )
                            conf.setParentId( Integer.parseInt(parentId) );
                        // The recurrence is parsed from the full header map, and the index i
                        // selects this conference's fields.
                        RecurrenceInfo recur = RecurrenceInfo.readRecurrence( conn.getHeaderFields(), i );
                        conf.setRecurrence( recur );

                        conn.getHeaderFields();

                        res.add( conf );
                    }
                }
            } else {
                errMsg = "Error returned from server: " + code;
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            errMsg = ex.getMessage();
            return null;
        } finally {
            if ( conn != null ) {
                try { conn.disconnect(); } catch ( Exception ex ) { }
            }
        }
        return res;
    }

    @Override
    protected void onPostExecute(ArrayList<ScheduledConference> result) {
        // errMsg can stay null when an exception has no message, and in that case neither callback
        // runs for the null result.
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

    public static interface ReadSchedulesListener {
        public void onResult( ArrayList<ScheduledConference> result  );
        public void handleError( String errMsg );
    }
}
