/*
 * Edits one ScheduledConference through two action-bar tabs, participants and schedule, which both
 * receive the same argument bundle holding that conference. Menu items arrive in
 * onOptionsItemSelected, which opens participant pickers, starts an immediate call, or saves the
 * schedule with a SaveSchedule task. Picker results return to onActivityResult, are merged into
 * the conference's participant list, and the participants tab is then refreshed. Save outcomes
 * reach SaveConfStatus, which either opens the call screen or closes this screen with RESULT_OK.
 * The running save task and its progress dialog are static, so they outlive a recreation of the
 * activity.
 */
package com.welmedex.android.roamingcaller;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.welmedex.android.model.CallDetails;
import com.welmedex.android.model.ConferenceParticipant;
import com.welmedex.android.model.Phone;
import com.welmedex.android.model.ScheduledConference;
import com.welmedex.android.model.UserProxy;
import com.welmedex.android.model.task.SaveSchedule;
import com.welmedex.android.roamingcaller.fragment.ParticipantsFragment;
import com.welmedex.android.roamingcaller.fragment.ScheduleFragment;
import com.welmedex.android.roamingcaller.fragment.TabListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class CreateActivity extends SherlockFragmentActivity {
	
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult. Only the
	 * first two are started from this class; OPTIONS_PARTICIPANT_RESULT is only handled here.
	 */
	public static final int ADD_PARTICIPANTS_RESULT = 91;
	public static final int ADD_PARTICIPANT_RESULT = 92;
	public static final int OPTIONS_PARTICIPANT_RESULT = 93;
	
	private static String SELECTED_TAB_IDX = "selectedTabIndex";
	/**
	 * Static so that a save still running when the activity is recreated can be found again and
	 * given a listener for the new instance.
	 */
	public static SaveSchedule saveConfTask = null;
	/**
	 * Shared between the code that starts a save and SaveConfStatus, which dismisses it.
	 */
	private static ProgressDialog dialog = null;
	private ScheduledConference conf = null;
	private UserProxy userProxy = null;
	/**
	 * True while the pending save belongs to an immediate dial-in call from startDialCall, and
	 * false for a plain schedule save. It decides what onResult does, and it is kept across
	 * recreation.
	 */
	private boolean isDialInCall = false;
	
	
	@Override
	public void onSaveInstanceState(Bundle bundle) {
//Save the current conference
		int idx = getSupportActionBar().getSelectedNavigationIndex();
		// Index 1 is the schedule tab, which onCreate adds second.
		if (idx == 1) {
//Schedule tab is selected. We need to fill conference instance.
			ScheduleFragment schFrg =  (ScheduleFragment) getSupportFragmentManager().findFragmentByTag(getResources().getString(R.string.schedule));
			// This must run before serializing, or schedule values typed into the tab would be
			// missing from the saved conference.
			schFrg.setConference();
		}
		bundle.putSerializable("com.welmedex.android.roamingcaller.Conference.scheduledConference", conf);
		bundle.putInt(SELECTED_TAB_IDX, idx);
		bundle.putBoolean("isDialInCall", isDialInCall);
		
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate so that it applies to the window.
		int theme = R.style.Theme_Sherlock_ForceOverflow;
		setTheme(theme);
		super.onCreate(savedInstanceState);
		userProxy =  UserProxy.instance(this.getSharedPreferences("ROAMING_CALLER", MODE_PRIVATE));
		// A save started before recreation is still running, so the progress dialog is shown again
		// for the new instance, and the result comes to it.
		if (saveConfTask != null && !saveConfTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			dialog =  ProgressDialog.show(this, "", getResources().getString(R.string.hint_saving), true);
			saveConfTask.setListener(new SaveConfStatus());
		}
        // On a fresh start the conference comes from the intent extra, if there is one. After
        // recreation it comes from the saved bundle together with isDialInCall.
        if (savedInstanceState == null) {
	        if (getIntent().getExtras() != null) {
	        	conf = (ScheduledConference) getIntent().getExtras().get("com.welmedex.android.roamingcaller.Conference.scheduledConference");
	        }
        } else {
		        //Load saved conference
		        conf = (ScheduledConference) savedInstanceState.getSerializable("com.welmedex.android.roamingcaller.Conference.scheduledConference");
		        isDialInCall = savedInstanceState.getBoolean("isDialInCall");
        }
	    // With no conference supplied, a new one is built with id -1, an empty name and the
	    // current time in the device's time zone. Its recording, email, SMS and wait-host flags
	    // come from default preferences, and wait-host defaults to true. The user's own number
	    // becomes the source phone.
	    if (conf == null) {
	    	Calendar cal = Calendar.getInstance();
		    TimeZone tz = cal.getTimeZone();
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			Boolean shouldSendEmail =  settings.getBoolean("pr_email_invitation", false);
			Boolean shouldSendSMS = settings.getBoolean("pr_sms_invitation", false);
			Boolean shouldRecord =  settings.getBoolean("pr_recording", false);
			Boolean shouldWaitHost =  settings.getBoolean("pr_wait_host", true);
	    	conf = new ScheduledConference(-1, "", cal.getTimeInMillis(), tz.getID(), 0, 0, shouldRecord, shouldSendEmail, shouldSendSMS, shouldWaitHost, 30);
		    conf.setSourcePhone(userProxy.getOwnNumber());
	    }
		final ActionBar bar = getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		// An empty name marks a new call, so the generic create title is shown instead.
		if (!conf.getName().equals("")) {
			bar.setTitle(conf.getName());
		} else {
			bar.setTitle(R.string.create_call);
		}
//Setting a tabbed navigation in action bar
		bar.setNavigationMode(android.app.ActionBar.NAVIGATION_MODE_TABS);
		// Both tabs get this same bundle, and the fragment tags are the tab titles, which later
		// code uses with findFragmentByTag.
		Bundle args = new Bundle();
		args.putSerializable("com.welmedex.android.roamingcaller.Conference.scheduledConference", conf);
		bar.addTab(bar.newTab()
				.setText(R.string.participants)
				.setTabListener(new TabListener<ParticipantsFragment>(this, getResources().getString(R.string.participants), ParticipantsFragment.class, args)));
		bar.addTab(bar.newTab()
				.setText(R.string.schedule)
				.setTabListener(new TabListener<ScheduleFragment>(this, getResources().getString(R.string.schedule), ScheduleFragment.class, args)));
		
		// Restores the tab that was selected, falling back to index 0, the participants tab.
		if (savedInstanceState != null) {
			bar.setSelectedNavigationItem(savedInstanceState.getInt(SELECTED_TAB_IDX, 0));
		}
	}
	
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	    // The method returns true whatever the id, so every item, even an unknown one, is reported
	    // as handled.
	    switch (item.getItemId()) {
	    	case android.R.id.home :
	    		finish();
	    		break;
	        case ParticipantsFragment.ADD_ID:
	        	Intent addPartIntent =  new Intent(CreateActivity.this, ParticipantAddActivity.class);
	        	try {
	        		startActivityForResult(addPartIntent, ADD_PARTICIPANT_RESULT);
				} catch (Throwable t) {
					t.printStackTrace();
				}
	        	break;
	        case ParticipantsFragment.CONTACTS_ID:
	        	Intent createIntent = new Intent();
	            createIntent.setClassName("com.welmedex.android.roamingcaller", "com.welmedex.android.roamingcaller.ContactsActivity");
				// The current participant list goes along as an extra when the contacts screen is
				// opened.
				createIntent.putExtra("com.welmedex.android.roamingcaller.Conference.Participants", conf.getParticipants());
				try {
					startActivityForResult(createIntent, ADD_PARTICIPANTS_RESULT);
				} catch (Throwable t) {
					t.printStackTrace();
				}
	        	break;
	        case ParticipantsFragment.DIAL_ID:
	        	// Dialing needs at least one participant; otherwise only a toast is shown.
	        	if (conf.getParticipants().size() > 0) {
		        	UserProxy user = UserProxy.instance(this.getSharedPreferences("ROAMING_CALLER", MODE_PRIVATE));
		        	// Callback users start the call at once. The user is the first participant,
		        	// followed by the conference's participants, and the action is START_CALLBACK.
		        	// Other users are first asked about SMS, and startDialCall then saves the
		        	// conference before the call.
		        	if (user.isCallback()) {
			            CallDetails call = new CallDetails(null, null, conf.getName(), user.getOwnNumber(), null, conf.shouldRecord(), new ArrayList<>());
			            ConferenceParticipant org = new ConferenceParticipant();
						org.setPhone(new Phone(user.getOwnNumber(), "primary"));
						org.setName(user.getName());
						org.setEmail(user.getEmail());
						org.setId(user.getClientId());
						call.getParticipants().add(org);
						call.getParticipants().addAll(conf.getParticipants());
						call.setAction(CallDetails.Action.START_CALLBACK);
			            Intent callIntent = new Intent();
						callIntent.setClassName("com.welmedex.android.roamingcaller", "com.welmedex.android.roamingcaller.CallControllActivity");
						callIntent.putExtra("com.welmedex.android.roamingcaller.Conference.CallDetails", call);
						try {
							startActivity(callIntent);
						} catch (Throwable t) {
							t.printStackTrace();
						}
			       } else {
			       		new AlertDialog.Builder(this)
					    .setMessage(getResources().getString(R.string.sms_send_confirm))
			            .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int whichButton) {
			                    // Yes marks every participant for SMS before saving. No saves with
			                    // each participant's flag unchanged.
			                    for (ConferenceParticipant participant : conf.getParticipants()) {
									participant.setShouldSendSMS(true);
								}
			                    startDialCall();
			                }
			            })
			            .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int whichButton) {
			                    startDialCall();
			                }
			            })
			           .create().show();
			       }
	        	} else {
	        		toastMessage(getResources().getString(R.string.no_participants));
	        	}
	        	break;
	        case ScheduleFragment.SAVE_ID:
	        	// Schedule tab values are copied into conf first, so the checks below see what the
	        	// user entered.
	        	ScheduleFragment schFrg =  (ScheduleFragment) getSupportFragmentManager().findFragmentByTag(getResources().getString(R.string.schedule));
				schFrg.setConference();
	        	// The name is checked before the participants, so only the first failing rule is
	        	// reported.
	        	if ("".equals(conf.getName())) {
	        		message(getResources().getString(R.string.err_no_conf_name), false);
	        	} else if (conf.getParticipants().size() == 0) {
	        		message(getResources().getString(R.string.no_participants), false);
	        	} else {
	        		// Cleared so that a successful save finishes with RESULT_OK instead of opening
	        		// the call screen.
	        		isDialInCall = false;
	        		dialog =  ProgressDialog.show(this, "", getResources().getString(R.string.hint_loading), true);
	        		saveConfTask = new SaveSchedule(new SaveConfStatus(), this.getSharedPreferences("ROAMING_CALLER", MODE_PRIVATE), getResources().getString(R.string.sms_message));
	        		saveConfTask.execute(conf);
	        	}
	        	break;
	    }
	    return true;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	ParticipantsFragment pFrg;
    	switch (requestCode) {
	    	case ADD_PARTICIPANTS_RESULT:
				if (resultCode != RESULT_CANCELED) {
					ArrayList<ConferenceParticipant> newPart = (ArrayList<ConferenceParticipant>) data.getExtras().get("com.welmedex.android.roamingcaller.Conference.Participants");
					//Validate for duplicates
					ArrayList<ConferenceParticipant> parts = conf.getParticipants();
					boolean found;
					// A picked participant counts as a duplicate only when an existing one has the
					// same id and Phone.areSame holds for their phones. The inner loop stops at
					// the first id match, whether or not the phones match.
					for (ConferenceParticipant p : newPart) {
						found = false;
						for (ConferenceParticipant pr : parts) {
							if (p.getId().equals(pr.getId())) {
								if (Phone.areSame(p.getPhone().getPhone(), pr.getPhone().getPhone())) {
									found = true;
								}
								break;
							}
						}
						// Checked for each picked participant. Once the list size equals
						// getMaxUsers() - 1, a toast is shown and the remaining picks are dropped.
						// For example, with a maximum of 10 and 9 participants already present,
						// nothing more is added.
						if (userProxy.getMaxUsers() - 1 == conf.getParticipants().size()) {
							this.toastMessage(getResources().getString(R.string.hint_maximum_users));
							break;
						}
						if (!found) {
							parts.add(p);
						}
					}
				}
				break;
			case ADD_PARTICIPANT_RESULT:
				if (resultCode != RESULT_CANCELED) {
					ConferenceParticipant part = (ConferenceParticipant) data.getExtras().get("com.welmedex.android.roamingcaller.Conference.Participant");
					//validate for duplicates
					ArrayList<ConferenceParticipant> parts = conf.getParticipants();
					boolean found = false;
					for (ConferenceParticipant pr : parts) {
						if (part.getId().equals(pr.getId())) {
							if (Phone.areSame(part.getPhone().getPhone(), pr.getPhone().getPhone())) {
								found = true;
							}
							break;
						}
					}
					// A single pick is refused at the same limit; otherwise it is added unless it
					// is a duplicate.
					if (userProxy.getMaxUsers() - 1 == conf.getParticipants().size()) {
						this.toastMessage(getResources().getString(R.string.hint_maximum_users));
					} else if (!found) {
						parts.add(part);
					}
				}
				break;
			// The first participant with the same id gets the returned phone, email and both send
			// flags. If no id matches, the result is ignored.
			case OPTIONS_PARTICIPANT_RESULT:
				if (resultCode != RESULT_CANCELED) {
					ConferenceParticipant part = (ConferenceParticipant) data.getExtras().get("com.welmedex.android.roamingcaller.Conference.Participant");
					ArrayList<ConferenceParticipant> parts = conf.getParticipants();
					for (ConferenceParticipant pr : parts) {
						if (part.getId().equals(pr.getId())) {
							pr.setPhone(part.getPhone());
							pr.setEmail(part.getEmail());
							pr.setShouldSendEmail(part.shouldSendEmail());
							pr.setShouldSendSMS(part.shouldSendSMS());
							break;
						}
					}
				}
				break;
				
		}
    	// The list is refreshed after every result, including cancelled ones.
    	pFrg = (ParticipantsFragment) getSupportFragmentManager().findFragmentByTag(getResources().getString(R.string.participants));
    	pFrg.setAdapter();
	}
	
    /**
     * Receives the SaveSchedule outcome. As an inner class it reads conf and isDialInCall from the
     * instance that created it, or from the new instance after onCreate attaches a fresh listener.
     */
    class SaveConfStatus implements SaveSchedule.SaveScheduleListener {

		@Override
		public void onResult(Boolean result) {
			// The static dialog can be null, so it is checked before dismissing.
			if (dialog != null) {
				dialog.dismiss();
			}
			// A false result only dismisses the dialog and leaves the screen open.
			if (result) {
				// Builds the same participant list as the callback path, with the user first, but
				// the action is SHOW_AUDIO_OPTIONS.
				if (isDialInCall) {
					UserProxy user = UserProxy.instance(CreateActivity.this.getSharedPreferences("ROAMING_CALLER", MODE_PRIVATE));
		            CallDetails call = new CallDetails(null, null, conf.getName(), user.getOwnNumber(), null, conf.shouldRecord(), new ArrayList<>());
		            ConferenceParticipant org = new ConferenceParticipant();
					org.setPhone(new Phone(user.getOwnNumber(), "primary"));
					org.setName(user.getName());
					org.setEmail(user.getEmail());
					org.setId(user.getClientId());
					call.getParticipants().add(org);
					call.getParticipants().addAll(conf.getParticipants());
					call.setAction(CallDetails.Action.SHOW_AUDIO_OPTIONS);
		            Intent callIntent = new Intent();
					callIntent.setClassName("com.welmedex.android.roamingcaller", "com.welmedex.android.roamingcaller.CallControllActivity");
					callIntent.putExtra("com.welmedex.android.roamingcaller.Conference.CallDetails", call);
					try {
						CreateActivity.this.startActivity(callIntent);
					} catch (Throwable t) {
						t.printStackTrace();
					}
				} else {
					setResult(RESULT_OK, new Intent());
					CreateActivity.this.finish();
				}
			}
		}

		@Override
		public void handleError(String msg) {
			if (dialog != null) {
				dialog.dismiss();
			}
			// Errors appear in a dialog titled Error, and the screen stays open.
			message(msg, true);
		}
		
	}
    
    /**
     * Turns the conference into an immediate call before saving. The name becomes the app name and
     * the start time is one minute ahead, for example now T gives T + 60,000 ms, in the local
     * zone. isDialInCall is set so that onResult opens the call screen.
     */
    private void startDialCall() {
    	Calendar cal = Calendar.getInstance();
	    TimeZone tz = cal.getTimeZone();
	    conf.setName(getResources().getString(R.string.app_name));
	    conf.setStartTime(cal.getTimeInMillis() + (1000 * 60));
	    conf.setTimeZoneID(tz.getID());
	    isDialInCall = true;
	    dialog =  ProgressDialog.show(this, "", getResources().getString(R.string.hint_loading), true);
		saveConfTask = new SaveSchedule(new SaveConfStatus(), this.getSharedPreferences("ROAMING_CALLER", MODE_PRIVATE), getResources().getString(R.string.sms_message));
		saveConfTask.execute(conf);
    }
    
    /**
     * Uses the application context, so the toast is not tied to this activity's window.
     */
    private void toastMessage(String msg) {
    	Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
	}
    
    private void message(String msg, boolean isError) {
    	message(msg, isError, null);
    }
    
    /**
     * The title is Error or Info. The Ok button runs the listener, and with a null listener it
     * simply closes the dialog.
     */
    private void message(String msg, boolean isError, DialogInterface.OnClickListener listener) {
    	new AlertDialog.Builder(this)
	    .setTitle(isError ? "Error" : "Info")
	    .setMessage(msg)
       .setNeutralButton("Ok", listener)
       .create().show();
    }
    
}
