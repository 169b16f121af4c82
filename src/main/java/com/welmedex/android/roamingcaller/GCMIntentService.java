/*
 * Receives GCM push messages, parses the "payload" extra into a PushMessage and acts on it by
 * type. Call-start pushes raise a status-bar notification that opens CallControllActivity with the
 * call details. Connected, end and conference-status pushes are re-broadcast as intents limited to
 * this package. Status changes can also raise that notification. The static
 * CallControllActivity.isActive flag decides whether a notification is shown. The GCM registration
 * id goes to GcmServerRegister or GcmServerUnregister with the "ROAMING_CALLER" preferences, and
 * their results come back through the two inner listener classes.
 */
package com.welmedex.android.roamingcaller;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.welmedex.android.model.CallDetails;
import com.welmedex.android.model.ConferenceParticipant;
import com.welmedex.android.model.PushMessage;
import com.welmedex.android.model.UserProxy;
import com.welmedex.android.model.task.GcmServerRegister;
import com.welmedex.android.model.task.GcmServerUnregister;

/**
 * GCM intentService.
 *
 */
public class GCMIntentService extends GCMBaseIntentService{

	/**
	 * Construct.
	 */
	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}
	
	@Override
	/**
	 * Called on registration error.
	 * @param context application's context
	 * @param errorId error id
	 */
	protected void onError(Context context, String errorId) {
		// Errors are only logged; nothing is retried and no state changes here.
		Log.i("GCMBaseIntentService", "Received error: " + errorId);
	}

	@Override
	/**
	 * Method called on receiving a new message. 
	 * @param context application's context
	 * @param intent data 
	 */
	protected void onMessage(Context context, Intent intent) {
		Log.i("GCMBaseIntentService", "Received message");
		// The whole message travels as one string extra named "payload", which PushMessage parses;
		// a push without it is logged and ignored.
		String payload = intent.getExtras().getString("payload");
		if (payload != null) {
			PushMessage msg = new PushMessage(payload);
			generateNotification(context, msg);
		} else {
			Log.d("GCMBaseIntentService", "Payload is missing!");
		}
	}

	@Override
	/**
	 * The method is called when the device is registered for GCM
	 * @param context application's context
	 * @param registrationId Id returned by GCM servers for this application
	 */
	protected void onRegistered(Context context, String registrationId) {
		Log.i("GCMBaseIntentService", "Device registered: regId = " + registrationId);
		// The listener keeps the context so that a failed server registration can undo the GCM
		// registration; the task also gets the app's private preferences.
		GcmServerRegister registrationTask = new GcmServerRegister(new GcmServerRegisterStatus(context), 
				context.getSharedPreferences("ROAMING_CALLER", Context.MODE_PRIVATE));
		// The outcome comes back through GcmServerRegisterStatus.onResult or handleError.
		registrationTask.execute(registrationId);
	}

	@Override
	/**
	 * The method is called when the device should be unregister
	 * @param context application's context
	 * @param registrationId Id returned by GCM servers for this application
	 */
	protected void onUnregistered(Context context, String registrationId) {
		Log.i("GCMBaseIntentService", "Device unregistered: regId = " + registrationId);
		// The unregistration listener ignores the result and only logs errors.
		GcmServerUnregister registrationTask = new GcmServerUnregister(new GcmServerUnregisterStatus(),
				context.getSharedPreferences("ROAMING_CALLER", Context.MODE_PRIVATE));
		registrationTask.execute(registrationId);
	}
	
	/**
	 * Generate notification after GCM server delivering push
	 * notification.
	 * 
	 * @param context application's context
	 * @param msg data
	 */
	private void generateNotification(Context context, PushMessage msg) {
		SharedPreferences preferences = context.getSharedPreferences("ROAMING_CALLER", Context.MODE_PRIVATE);
		// The proxy's checkPhone tells whether a phone number belongs to this device's user, which
		// decides host versus guest below.
		UserProxy proxy = UserProxy.instance(preferences);
		
		switch (msg.getType()) {
			case START_CALL: 
			case STARTING_CONF: 
			case STARTING_FREE_CONF: {
				// While the call control screen is active, start pushes are dropped with no
				// notification and no broadcast.
				if (!CallControllActivity.isActive) {
					// When the user is not the organizer they are a guest: the first participant
					// whose phone matches the user is marked as monitored, and the loop stops
					// there.
					if (!proxy.checkPhone(msg.getOrganizer())) {
						msg.getCallDetails().setIsHost(false);
						for (ConferenceParticipant part : msg.getCallDetails().getParticipants()) {
							if (proxy.checkPhone(part.getPhone().getPhone())) {
								part.setIsMonitoring(true);
								break;
							}
						}
					} else {
						msg.getCallDetails().setIsHost(true);
					}
					
					// Example: START_CALL and STARTING_CONF leave the action as NONE, while
					// STARTING_FREE_CONF sets SHOW_AUDIO_OPTIONS.
					msg.getCallDetails().setAction(CallDetails.Action.NONE);
					if(msg.getType() == PushMessage.PushType.STARTING_FREE_CONF){
						msg.getCallDetails().setAction(CallDetails.Action.SHOW_AUDIO_OPTIONS);
					}				
					
					sendCallNotification(context, msg);
				}
				break;
			}

			case CONNECTED_CALL: {
				// Connected and end pushes only forward the call details to in-app receivers;
				// setPackage keeps the broadcast inside this app.
				Intent intent = new Intent("com.welmedex.android.roamingcaller.PushCallConnected");
				intent.setPackage(context.getPackageName());
				intent.putExtra("com.welmedex.android.roamingcaller.Conference.CallDetails", msg.getCallDetails());
				context.sendBroadcast(intent);
				break;
			}

			case END_CALL: {
				Intent intent = new Intent("com.welmedex.android.roamingcaller.PushCallEnd");
				intent.setPackage(context.getPackageName());
				intent.putExtra("com.welmedex.android.roamingcaller.Conference.CallDetails", msg.getCallDetails());
				context.sendBroadcast(intent);
				break;
			}

			case CONF_STATUS_CHANGE: {
				CallDetails status = msg.getCallDetails();
				// This flag is set only in the guest branch, so it stays false whenever this user
				// is the organizer.
				boolean isHostConnected = false;

				if (proxy.checkPhone(msg.getOrganizer())) {
					msg.getCallDetails().setIsHost(true);
				} else {
					msg.getCallDetails().setIsHost(false);
					// Unlike the start case there is no break, so every participant matching the
					// user is marked as monitored.
					for (ConferenceParticipant part : msg.getCallDetails().getParticipants()) {
						if (proxy.checkPhone(part.getPhone().getPhone())) {
							part.setIsMonitoring(true);
						}

						// The organizer is matched by exact string equality, not by checkPhone.
						if (msg.getOrganizer().equals(part.getPhone().getPhone()) 
								&& part.getStatus() == ConferenceParticipant.CallStatus.CONNECTED) {
							isHostConnected = true;
						}
					}
				}
				
				boolean activityChangeStatus = false;
				// True if at least one participant is CONNECTED or CONNECTING.
				for (ConferenceParticipant partStatus : status.getParticipants()) {
					if (partStatus.getStatus().equals(ConferenceParticipant.CallStatus.CONNECTED)
							|| partStatus.getStatus().equals(ConferenceParticipant.CallStatus.CONNECTING)) {
						activityChangeStatus = true;
						break;
					}
				}
				
				// Example: for a guest whose organizer participant is CONNECTED, a notification is
				// shown. For a host with one CONNECTING participant, a notification is shown. For
				// a host with nobody connected or connecting, no notification is shown. Both cases
				// require the activity to be inactive.
				if (!CallControllActivity.isActive && 
						!msg.getCallDetails().getIsHost() && isHostConnected){
					msg.getCallDetails().setAction(CallDetails.Action.SHOW_AUDIO_OPTIONS);
					sendCallNotification(context, msg);
				} else if (!CallControllActivity.isActive && 
						msg.getCallDetails().getIsHost() && !isHostConnected && activityChangeStatus) {
					msg.getCallDetails().setAction(CallDetails.Action.SHOW_AUDIO_OPTIONS);
					sendCallNotification(context, msg);
				}
				
				// The status broadcast goes out whether or not a notification was shown.
				Intent conferenceStatus = new Intent("com.welmedex.android.roamingcaller.PushConferenceStatus");
				conferenceStatus.setPackage(context.getPackageName());
				conferenceStatus.putExtra("com.welmedex.android.roamingcaller.Conference.CallDetails", status);
				context.sendBroadcast(conferenceStatus);
				break;
			}

			default:
				break;
		}
	}
	
	/**
	 * Generate Start call notification.
	 * @param context application's context
	 * @param msg data
	 */
	private void sendCallNotification(Context context, PushMessage msg) {
		
		int icon = R.drawable.icon;
		CharSequence tickerText = context.getResources().getString(R.string.push_msg_start_call);
		long when = System.currentTimeMillis();
		String title = "Panaton";		
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(icon, tickerText, when);
		
		Intent callStart = new Intent();		
		// The explicit component targets CallControllActivity, which reads the details from the
		// same extra key used in the broadcasts.
		callStart.setClassName("com.welmedex.android.roamingcaller", "com.welmedex.android.roamingcaller.CallControllActivity");
		callStart.putExtra("com.welmedex.android.roamingcaller.Conference.CallDetails", msg.getCallDetails());
		// SINGLE_TOP with CLEAR_TOP brings back an existing instance of the activity instead of
		// stacking a new one.
		callStart.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 is fixed, so each notification reuses the same PendingIntent slot.
		PendingIntent callStartIntent = PendingIntent.getActivity(context, 0, callStart,
				Intent.FLAG_ACTIVITY_NEW_TASK);
		
		notification.setLatestEventInfo(context, title, context.getResources().getString(R.string.push_msg_start_call),
				callStartIntent);
		// The notification keeps its explicit settings and adds the default sound and vibration;
		// auto-cancel removes it once tapped.
		notification.defaults = notification.defaults | Notification.DEFAULT_SOUND;
		notification.defaults = notification.defaults | Notification.DEFAULT_VIBRATE;
		notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
		// Notification id 0 is fixed, so a new call notification replaces the previous one instead
		// of adding another.
		notificationManager.notify(0, notification);	
	}
	
	/**
	 * Handle status of server registration.
	 */
	class GcmServerRegisterStatus implements GcmServerRegister.GcmServerRegisterListener {
		
		private Context context;
		
		public GcmServerRegisterStatus(Context context) {
			this.context = context;
		}
		
		@Override
		public void onResult(Boolean result) {
			if(!result){
				// When the app server rejects the registration, the device is also unregistered
				// from GCM, so it does not stay registered there while unknown to the server.
				GCMRegistrar.unregister(this.context);
			}
		}
		
		@Override
		public void handleError(String msg) {
			Log.d("GCMBaseIntentService", msg);
		}
	}
	
	/**
	 * Handle status of server unregistration.
	 */
	class GcmServerUnregisterStatus implements GcmServerUnregister.GcmServerUnregisterListener {
		
		@Override
		public void onResult(Boolean result) {			
		}

		@Override
		public void handleError(String msg) {
			Log.d("GCMBaseIntentService", msg);
		}
	}
}
