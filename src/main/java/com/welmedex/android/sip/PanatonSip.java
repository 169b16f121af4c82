/*
 * Places an outgoing SIP voice call. Once the call connects, it sends a PIN as DTMF tones and
 * shows an ongoing notification with a call timer. The constructor opens a profile with the
 * platform SipManager and starts registration. dial then starts the call with the listener field,
 * and that listener's callbacks show and remove the notification. closeSipProfile ends any call,
 * closes the profile and clears the manager, so isSipAvailable reports false afterwards.
 */
package com.welmedex.android.sip;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.sip.SipAudioCall;
import android.net.sip.SipException;
import android.net.sip.SipManager;
import android.net.sip.SipProfile;
import android.net.sip.SipRegistrationListener;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.widget.RemoteViews;

import com.actionbarsherlock.R;

import java.text.ParseException;

/**
 * The android.net.sip classes need API level 9, so the constructor checks the SDK level at run
 * time instead of relying on lint.
 */
@SuppressLint("NewApi")
public class PanatonSip {
	
	private SipManager mSipManager = null;
	private SipProfile mSipProfile = null;
	private String pin = "";
	private Context context = null;
	private String callName = "";
	/**
	 * Set by dial and set again when the call is established; closeSipProfile ends whatever call
	 * it holds.
	 */
	private SipAudioCall sipAudioCall = null; 

	/**
	 * Only establishment and ending change state or the notification; the other callbacks just
	 * log.
	 */
	private SipAudioCall.Listener listener = new SipAudioCall.Listener() {
        @Override
        public void onCallEstablished(SipAudioCall call) {
            call.startAudio();
            call.setSpeakerMode(true);
            // Waits 1.5 s after audio starts before the first tone, then 500 ms after each digit;
            // these sleeps block the thread running the callback.
            SystemClock.sleep(1500);
            // send the PIN digit by digit as DTMF tones
            for(int i=0; i<pin.length(); i++){
            	try{
            		// Each character is parsed as one decimal digit, so pin "4x7" sends 4 then 7;
            		// the 'x' throws NumberFormatException, which the catch swallows, skipping
            		// that digit's pause too.
            		int dtmf = Integer.parseInt(Character.toString(pin.charAt(i)));
            		call.sendDtmf(dtmf);
            		SystemClock.sleep(500);
            	}catch(Exception e){
            		// do nothing
            	}
            }
            // The notification appears only after every digit has been tried.
            showNotification();
            sipAudioCall = call;
        }

        @Override
        public void onCalling(SipAudioCall call) {
        	Log.d("", "Request is sent out to initiate a new call.");
        }
        
        @Override
        public void onError(SipAudioCall call, int errorCode, String errorMessage) {
        	Log.d("", errorMessage);
        }
        
        @Override
        public void onCallBusy(SipAudioCall call) {
        	Log.d("", "Busy...");
        }
        
        @Override
        public void onCallEnded(SipAudioCall call) {
        	// Removes the notification shown in onCallEstablished, using the same id 23.
        	cancelNotification();
        }
    };
	
	public PanatonSip(Context context, String pin, String callName){
		this.callName = callName;
		this.pin = pin;
		this.context = context;
		// Build.VERSION.SDK is the API level as a string; at 8 or below, nothing is set up, the
		// manager stays null and isSipAvailable returns false.
		String sdk = Build.VERSION.SDK;
		if(Integer.parseInt(sdk) > 8 && mSipManager == null){
			try{
				mSipManager = SipManager.newInstance(context);
				
				SipProfile.Builder sipbuilder = new SipProfile.Builder("404", "sip.voip.example");
				sipbuilder.setPassword("SIP_PASSWORD");
				sipbuilder.setDisplayName("dialwell");
				
					
				mSipProfile = sipbuilder.build();
				Intent i = new Intent();
				i.setAction("android.SipDemo.INCOMING_CALL");
				// open makes the profile usable for calls; an incoming call would be announced by
				// broadcasting pi with this action.
				PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, Intent.FILL_IN_DATA);
				mSipManager.open(mSipProfile, pi, null);
					
			    // The listener only logs, and dial does not wait for onRegistrationDone.
			    mSipManager.setRegistrationListener(mSipProfile.getUriString(), new SipRegistrationListener() {
			    	
			        public void onRegistering(String localProfileUri) {
			        	Log.d("", "Registering with SIP Server...");
			        }
			        public void onRegistrationDone(String localProfileUri, long expiryTime) {
			        	Log.d("", "Ready");
			        }
			        public void onRegistrationFailed(String localProfileUri, int errorCode,
			                String errorMessage) {
			        	Log.d("", "Registration failed.  Please check settings.");
			        }
			    });
			}catch(ParseException e) {
				e.printStackTrace();
			}catch(SipException e) {
				// Only a SipException undoes setup here; closeSipProfile nulls the manager and
				// profile so isSipAvailable reports false.
				e.printStackTrace();
				closeSipProfile();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	public void dial(){
		try{
			// Timeout is 10 seconds. A null mSipManager throws NullPointerException here, which is
			// not caught, so check isSipAvailable first.
			// Kept from the start, so that closeSipProfile ends the call while it rings too.
			sipAudioCall = mSipManager.makeAudioCall(mSipProfile.getUriString(), "404@sip.voip.example", listener, 10);
		}catch (SipException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * True only when the constructor created a manager and the device supports both the SIP API
	 * and VoIP.
	 */
	public boolean isSipAvailable(){
		return (mSipManager != null && 
			    SipManager.isApiSupported(context)
			    && SipManager.isVoipSupported(context));
	}
	
	/**
	 * The call is ended before the profile is closed; a second call only cancels the notification
	 * again, because mSipManager is then null.
	 */
	public void closeSipProfile(){
		cancelNotification();
		if (mSipManager != null){
			try{
				if(sipAudioCall != null){
					sipAudioCall.endCall();
				}
				if(mSipProfile != null){
					mSipManager.close(mSipProfile.getUriString());
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			// After this the instance cannot open a profile again; a new PanatonSip is needed.
			mSipManager = null;
			mSipProfile = null;
		}
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}
	
	/**
	 * Shows an ongoing notification for the established call.
	 */
	private void showNotification() {
		NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    int icon = R.drawable.icon;
		CharSequence tickerText = "Dialwell";
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);
		
		RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.sip_start_notification);
		contentView.setTextViewText(R.id.sip_title, this.callName);
		
		// The chronometer base is the current elapsed-realtime, so the timer counts up from call
		// establishment.
		contentView.setChronometer(R.id.siup_chronometer, SystemClock.elapsedRealtime(), null, true);
		
		notification.contentView = contentView;
	    // The PendingIntent to launch our activity if the user selects this notification
		Intent contentIntent = new Intent();
		// Targets an activity by explicit package and class name; SINGLE_TOP with CLEAR_TOP reuses
		// an existing instance instead of stacking a new one.
		contentIntent.setClassName("com.welmedex.android.roamingcaller", "com.welmedex.android.roamingcaller.CallControllActivity");
		contentIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    PendingIntent contentPendingIntent = PendingIntent.getActivity(context, 0,
	            contentIntent, 0);
	    notification.contentIntent = contentPendingIntent;
	    // The ongoing flag keeps the notification in place until cancelNotification removes it.
	    notification.flags |= Notification.FLAG_ONGOING_EVENT;
	    // Send the notification.
	    mNM.notify(23, notification);
	}
    
	private void cancelNotification(){
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(23);
	}
}
