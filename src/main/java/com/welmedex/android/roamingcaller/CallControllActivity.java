/*
 * Runs the screen for one active call or conference: it takes a call description from the
 * launching intent or from saved state, starts the server tasks that set the call up, and lists
 * its participants. For the host, tapping a row opens per-participant actions. Background tasks
 * report back through the inner listener classes, which update the shared call object, redraw the
 * list and menu, and often start the next task; for example, a monitoring result leads to a nonce
 * fetch or a status check, and these start monitoring again. Push broadcasts, registered in
 * onCreate and removed in onDestroy, also update or end the call. Unfinished tasks and the
 * progress dialog sit in static fields, so a recreated instance can rebind listeners to them.
 */
package com.welmedex.android.roamingcaller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gcm.GCMRegistrar;
import com.welmedex.android.model.CallDetails;
import com.welmedex.android.model.CallParticipantDetails;
import com.welmedex.android.model.ConferenceParticipant;
import com.welmedex.android.model.Gateway;
import com.welmedex.android.model.Phone;
import com.welmedex.android.model.UserProxy;
import com.welmedex.android.model.task.CheckStatus;
import com.welmedex.android.model.task.ConvertToConference;
import com.welmedex.android.model.task.DisconnectFromCall;
import com.welmedex.android.model.task.EndAttendReconnect;
import com.welmedex.android.model.task.GatewaysLoader;
import com.welmedex.android.model.task.GetNonce;
import com.welmedex.android.model.task.GetParticipantNonce;
import com.welmedex.android.model.task.InviteToConference;
import com.welmedex.android.model.task.JoinToCall;
import com.welmedex.android.model.task.ParticipantConnect;
import com.welmedex.android.model.task.ParticipantDisconnect;
import com.welmedex.android.model.task.ParticipantPinAccess;
import com.welmedex.android.model.task.PrepareConference;
import com.welmedex.android.model.task.StartMonitorCall;
import com.welmedex.android.model.task.StartPreparedConference;
import com.welmedex.android.model.task.StartSingleCall;
import com.welmedex.android.model.task.StopCall;
import com.welmedex.android.quickaction.ActionItem;
import com.welmedex.android.quickaction.QuickAction;
import com.welmedex.android.roamingcaller.adapter.CallListAdapter;
import com.welmedex.android.sip.PanatonSip;
import com.welmedex.android.utils.udp.KeepDataConnectionService;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends a list activity, so setListAdapter and getListView drive the participant list. Most
 * methods read call without a null check; onCreate finishes early when no call is available.
 */
public class CallControllActivity extends SherlockListActivity {

	/**
	 * Assigned in onCreate and passed to UserProxy and to every task. Because it is static,
	 * onActivityResult and the listeners read the same instance.
	 */
	private static SharedPreferences prefs;
	/**
	 * Set true in onCreate and set false only in finishCall, not in onDestroy.
	 */
	public static boolean isActive = false;

	/**
	 * A single shared progress dialog. Each ProgressDialog.show replaces the reference, and the
	 * task listeners dismiss whatever it holds when they finish.
	 */
	public static ProgressDialog dialog = null;
	/**
	 * These task references are static so they outlive the activity. onCreate rebinds a listener
	 * to any of them whose status is not FINISHED.
	 */
	public static PrepareConference prepareConfTask = null;
	public static StartSingleCall startSingleCallTask = null;
	public static StartMonitorCall startMonitorCallTask = null;
	public static StopCall stopCallTask = null;

	/**
	 * Menu item ids created in onCreateOptionsMenu and matched in onOptionsItemSelected. Only
	 * their distinctness matters.
	 */
	public static final int ADD_ID = 23;
	public static final int CALL_ID = 22;
	public static final int MUTE_ID = 21;
	public static final int STOP_ID = 24;

	// Quickaction
	private static final int QA_ID_CONNECT = 1;
	/**
	 * Action ids passed to ActionItem in getQuickAction and matched again in that menu's click
	 * listener. Only their distinctness matters.
	 */
	private static final int QA_ID_DISCONNECT = 2;
	private static final int QA_ID_CONNECT_OPTIONAL = 3;
	private static final int QA_ID_CONNECT_APPROVE = 4;
	private static final int QA_ID_CONNECT_CLOSE = 5;
	private static final int QA_ID_INVITE = 8;

	/**
	 * Request code for the contact picker started from the ADD_ID menu item, checked in
	 * onActivityResult.
	 */
	public static final int ADD_PARTICIPANTS_RESULT = 101;

	/**
	 * Static, so it survives activity recreation. onCreate creates it only when it is still null
	 * and the SDK level is above 8. finishCall closes it and sets it back to null.
	 */
	private static PanatonSip sip = null;

	/**
	 * Held in a field while showCallOptions waits for the gateway list to load.
	 */
	private GatewaysLoader gLoader;

	/**
	 * The single call model that every list redraw, menu build and task reads. Some listeners
	 * replace it wholesale; the conference-status push copies fields into it instead.
	 */
	private CallDetails call = null;
	/**
	 * Index into the participant list of the row the host last tapped; -1 until a row is tapped.
	 * Saved and restored with the instance state, and read by the quick-action listeners when an
	 * action is clicked.
	 */
	private int currentPosition = -1;

	/**
	 * Stays empty until the loader delivers. showCallOptions uses an empty list as its cue to load
	 * before building the dialog.
	 */
	private ArrayList<Gateway> gateways = new ArrayList<Gateway>();

	/* The BroadcastReceiver that listens for pushes */
	private final BroadcastReceiver pushCallConnectedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Assumes the participant list has at least two entries; it marks the first two
			// CONNECTED without checking who they are.
			call.getParticipants().get(0)
					.setStatus(ConferenceParticipant.CallStatus.CONNECTED);
			call.getParticipants().get(1)
					.setStatus(ConferenceParticipant.CallStatus.CONNECTED);
			// Rebuilding the menu lets the CALL_ID item switch between hang up and dial according
			// to getStatus.
			invalidateOptionsMenu();
			setAdapter();
		}

	};

	/* The BroadcastReceiver that listens for pushes */
	private final BroadcastReceiver pushEndCallReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// finishCall resets the call state and closes the activity.
			finishCall();
		}

	};

	/* The BroadcastReceiver that listens for pushes */
	private final BroadcastReceiver pushConferenceStatusReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without extras is ignored.
			if (intent.getExtras() != null) {
				ConferenceParticipant organizer = null;

				// Finds the organizer, the entry whose phone equals the call's source phone,
				// before the list is replaced, so its name and email can be carried onto the
				// server's fresh entry.
				for (ConferenceParticipant p : call.getParticipants()) {
					if (p.getPhone().getPhone()
							.equals(call.getSourcePhone())) {
						organizer = p;
						break;
					}
				}


				// Copies the pushed fields onto the existing call object rather than replacing it,
				// so references to call stay valid.
				CallDetails result = (CallDetails) intent
						.getExtras().get(
								"com.welmedex.android.roamingcaller.Conference.CallDetails");
				call.setRoomID(result.getRoomID());
				call.setChannelID(result
						.getChannelID());
				call.setIsHost(result.getIsHost());
				call.setIsRecordind(result.getIsRecordind());
				call.setName(result.getName());
				call.setNonce(result.getNonce());
				call.setSourcePhone(result
						.getSourcePhone());

				// The participant list is replaced only when the pushed list is non-empty. A null
				// or empty list keeps the old participants and skips the redraw.
				if (result.getParticipants() != null
						&& result.getParticipants().size() > 0) {
					boolean found = false;
					call.getParticipants().clear();
					for (ConferenceParticipant p : result
							.getParticipants()) {

						// The call is still alive if at least one participant is CONNECTED or
						// CONNECTING.
						if (p.getStatus().equals(
								ConferenceParticipant.CallStatus.CONNECTED)
								|| p.getStatus().equals(
										ConferenceParticipant.CallStatus.CONNECTING)) {
							found = true;
						}

						// The organizer is matched by exact phone string. Its locally known name
						// and email overwrite the pushed entry's values.
						if (organizer != null
								&& organizer.getPhone()
										.getPhone()
										.equals(p.getPhone()
												.getPhone())) {
							p.setName(organizer.getName());
							p.setEmail(organizer.getEmail());
						}

						// Entries with an empty phone get a Phone built from their email with type
						// "email", so every entry carries a non-empty phone value.
						if (p.getPhone().getPhone().equals("")) {
							p.setPhone(new Phone(p.getEmail(),
									"email"));
						}

						call.getParticipants().add(p);
					}

					// No one is connected or connecting, so the call is treated as over and the
					// screen closes.
					if (!found) {
						finishCall();
						return;
					}

					setAdapter();
					invalidateOptionsMenu();
				}
			}

		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isActive = true;

		// The receivers are registered before any early finishCall, so the three unregister calls
		// in onDestroy always have a match. Unregistering a receiver that was never registered
		// throws.
		registerReceiver(pushCallConnectedReceiver, new IntentFilter(
				"com.welmedex.android.roamingcaller.PushCallConnected"));
		registerReceiver(pushEndCallReceiver, new IntentFilter(
				"com.welmedex.android.roamingcaller.PushCallEnd"));
		registerReceiver(pushConferenceStatusReceiver, new IntentFilter("com.welmedex.android.roamingcaller.PushConferenceStatus"));

		prefs = getSharedPreferences("ROAMING_CALLER",
				MODE_PRIVATE);
		UserProxy user = UserProxy.instance(prefs);

		// A task still pending or running from an earlier instance gets a listener bound to this
		// instance. The prepare, single-call and stop tasks also get a fresh progress dialog; the
		// monitor task runs without one.
		if (prepareConfTask != null
				&& !prepareConfTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			dialog = ProgressDialog.show(this, "",
					getResources().getString(R.string.hint_connecting_call),
					true);
			prepareConfTask.setListener(new PrepareConferenceStatus());
		}

		if (startSingleCallTask != null
				&& !startSingleCallTask.getStatus().equals(
						AsyncTask.Status.FINISHED)) {
			dialog = ProgressDialog.show(this, "",
					getResources().getString(R.string.hint_connecting_call),
					true);
			startSingleCallTask.setListener(new StartSingleCallStatus());
		}

		if (startMonitorCallTask != null
				&& !startMonitorCallTask.getStatus().equals(
						AsyncTask.Status.FINISHED)) {
			startMonitorCallTask.setListener(new StartMonitorCallStatus());
		}

		if (stopCallTask != null
				&& !stopCallTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			dialog = ProgressDialog.show(this, "", getResources().getString(
					R.string.hint_disconnecting), true);
			stopCallTask.setListener(new StopCallStatus());
		}

		// Fresh start. The call comes from the intent extras. A non-host joining an existing room,
		// while push registration is incomplete, fetches a participant nonce; a positive nonce
		// then starts monitoring.
		if (savedInstanceState == null) {
			if (getIntent().getExtras() != null) {
				call = (CallDetails) getIntent().getExtras().get(
						"com.welmedex.android.roamingcaller.Conference.CallDetails");

				if (call != null && !call.getIsHost() && call.getRoomID() != null) {
					if(!GCMRegistrar.isRegistered(this) || !GCMRegistrar.isRegisteredOnServer(this)) {
						new GetParticipantNonce(new GetParticipantNonceStatus(), prefs).execute(call);
					}
				}
			}

		} else {
			// Restored start. The action is reset to NONE so the switch below neither starts the
			// call again nor reopens the audio options.
			call = (CallDetails) savedInstanceState
					.getSerializable("com.welmedex.android.roamingcaller.Conference.CallDetails");
			call.setAction(CallDetails.Action.NONE);

			currentPosition = savedInstanceState.getInt("currentPosition");
		}

		// Without a call nothing else can work. finishCall tolerates a null call.
		if(call == null) {
			finishCall();
			return;
		}
		// START_CALLBACK acts only when the user has callback enabled. More than two participants
		// go through PrepareConference, otherwise through StartSingleCall; for example, three
		// participants start a conference and two start a single call. All entries are then marked
		// CONNECTING before the first redraw.
		switch (call.getAction()) {
		case START_CALLBACK:
			if (user.isCallback()) {
				if (call.getParticipants().size() > 2) {
					dialog = ProgressDialog.show(this, "", getResources()
							.getString(R.string.hint_connecting_call), true);
					prepareConfTask = new PrepareConference(
							new PrepareConferenceStatus(), prefs);
					prepareConfTask.execute(call);
				} else {
					dialog = ProgressDialog.show(this, "", getResources()
							.getString(R.string.hint_connecting_call), true);
					startSingleCallTask = new StartSingleCall(
							new StartSingleCallStatus(), prefs);
					startSingleCallTask.execute(call);
				}

				for (ConferenceParticipant p : call.getParticipants()) {
					p.setStatus(ConferenceParticipant.CallStatus.CONNECTING);
				}
			}
			break;
		// Any other action does nothing here.
		case SHOW_AUDIO_OPTIONS:
			showCallOptions();
			break;
		}

		setAdapter();

		ActionBar ab = getSupportActionBar();
		String name = call.getName();
		// Falls back to the app name when the call name is null, empty or the literal text "null".
		if(name == null || name.equals("") || name.equals("null")) {
			name = getResources().getString(R.string.app_name);
			ab.setTitle(name);
		} else {
			ab.setTitle(name);
		}


		// The SDK string is parsed as an integer. At level 8 or below sip stays null, and
		// showCallOptions then hides the internet-call option.
		String sdk = Build.VERSION.SDK;

		if (Integer.parseInt(sdk) > 8) {
			if (sip == null) {
				sip = new PanatonSip(this,
						user.getOrganizerPin(), name);
			}
		}

		ListView lv = getListView();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Only the host gets row actions, and never on its own row, the one whose phone
				// equals the source phone. currentPosition is set before getQuickAction because
				// that method reads it. getQuickAction returns null for CONNECTING and unhandled
				// statuses, so no popup appears.
				if (call.getIsHost()) {
					ConferenceParticipant participat = call
							.getParticipants().get(position);

					if (!participat.getPhone().getPhone()
							.equals(call.getSourcePhone())) {
						currentPosition = position;
						QuickAction mQuickAction = getQuickAction();
						if (mQuickAction != null) {
							mQuickAction.show(view);
						}
					}
				}

			}

		});
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		// Stores the call and the tapped row so the restore branch in onCreate can rebuild them.
		bundle.putSerializable("com.welmedex.android.roamingcaller.Conference.CallDetails", call);
		bundle.putInt("currentPosition", currentPosition);
	}

	@Override
	protected void onDestroy() {

		// Matches the three registrations in onCreate.
		unregisterReceiver(pushCallConnectedReceiver);
		unregisterReceiver(pushEndCallReceiver);
		unregisterReceiver(pushConferenceStatusReceiver);

		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The call button's label and icon follow getStatus: hang up when CONNECTED, dial
		// otherwise. Only the host gets the add button, and the stop button is always present.
		if (getStatus().equals(ConferenceParticipant.CallStatus.CONNECTED)) {
			menu.add(0, CALL_ID, 0, getResources().getString(R.string.hang_up))
					.setIcon(R.drawable.ic_action_disconnect)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		} else {
			menu.add(0, CALL_ID, 0, getResources().getString(R.string.dial))
					.setIcon(R.drawable.ic_action_connect)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		}

		if (call.getIsHost()) {
			menu.add(0, ADD_ID, 1,
					getResources().getString(R.string.add_participant))
					.setIcon(R.drawable.ic_action_add_more_participant)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		menu.add(0, STOP_ID, 2,
				getResources().getString(R.string.stop_call))
				.setIcon(R.drawable.ic_action_leave_conference)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case CALL_ID:
			// INIT and DISCONNECTED open the audio options; CONNECTING and other statuses do
			// nothing. When CONNECTED, a host with no room (a single call) stops the whole call,
			// while a host in a room drops only its own line. A non-host disconnects the entry it
			// monitors, using that entry's pin.
			switch (getStatus()) {
			case INIT:
			case DISCONNECTED:
				showCallOptions();
				break;
			case CONNECTED:
				if (call.getIsHost()) {
					if (call.getRoomID() == null) {
						stopCall();
					} else {
						ConferenceParticipant part = new ConferenceParticipant();
						// A temporary participant carrying the source phone.
						// DisconnectFromCallStatus matches the result back to the host's row by
						// phone.
						part.setPhone(new Phone(call.getSourcePhone(), ""));
						part.setStatus(ConferenceParticipant.CallStatus.CONNECTED);
						CallParticipantDetails partDetails = new CallParticipantDetails(
								call.getRoomID(), false, false, part);
						disconnect(partDetails);
					}

				} else {
					for (ConferenceParticipant p : call.getParticipants()) {
						if (p.getIsMonitoring()) {
							new ParticipantDisconnect(
									new ParticipantDisconnectStatus())
									.execute(p.getPin());
							toastMessage(getResources()
									.getString(R.string.hint_disconnecting));
							break;
						}
					}
				}

				break;
			}

			return true;
		case ADD_ID:
			Intent createIntent = new Intent();
			createIntent.setClassName("com.welmedex.android.roamingcaller",
					"com.welmedex.android.roamingcaller.ContactsActivity");
			// The current participant list goes to the picker as an extra. onActivityResult reads
			// the picked list back under the same key.
			createIntent.putExtra("com.welmedex.android.roamingcaller.Conference.Participants", call.getParticipants());
			try {
				// Any failure to start the picker is only logged.
				startActivityForResult(createIntent, ADD_PARTICIPANTS_RESULT);
			} catch (Throwable t) {
				t.printStackTrace();
			}
			return true;
		case STOP_ID:

			// The call is stopped only when Yes is pressed; No just closes the dialog.
			AlertDialog alert = new AlertDialog.Builder(
					CallControllActivity.this).setMessage(getResources()
					.getString(R.string.stop_call_confirm)).setPositiveButton(
					getResources().getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							stopCall();
						}
					}).setNegativeButton(
					getResources().getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Cancel the dialog
						}
					}).create();
			alert.show();

			return true;
		default:
			// Unknown item ids are still reported as handled.
			return true;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		UserProxy user = UserProxy.instance(prefs);

		switch (requestCode) {
		case ADD_PARTICIPANTS_RESULT:
			// Any result code other than RESULT_CANCELED counts as success. The returned intent is
			// expected to carry the participant list.
			if (resultCode != RESULT_CANCELED) {
				@SuppressWarnings("unchecked")
				ArrayList<ConferenceParticipant> newPart = (ArrayList<ConferenceParticipant>) data
						.getExtras().get("com.welmedex.android.roamingcaller.Conference.Participants");

				ArrayList<ConferenceParticipant> parts = call
						.getParticipants();

				// A picked participant counts as existing only when an entry with the same id also
				// has the same phone according to Phone.areSame. The inner loop stops at the first
				// id match, so the same id with a different phone is added.
				for (ConferenceParticipant p : newPart) {
					boolean found = false;
					for (ConferenceParticipant pr : parts) {
						if (p.getId().equals(pr.getId())) {
							if (Phone.areSame(p.getPhone().getPhone(), pr
									.getPhone().getPhone())) {
								found = true;
							}
							break;
						}
					}

					// The cap is checked before each picked entry. Once the list size equals the
					// maximum, a toast is shown and the remaining picks are skipped. Example: with
					// a maximum of 5, 4 existing entries and 3 new picks, the first is added, and
					// the second hits the cap and stops the loop.
					if (user.getMaxUsers() == call.getParticipants().size()) {
						toastMessage(getResources().getString(
								R.string.hint_maximum_users));
						break;
					}

					if (!found) {
						// New entries start DISCONNECTED, which gives them the call, private-call
						// and invite actions in getQuickAction.
						p.setStatus(ConferenceParticipant.CallStatus.DISCONNECTED);
						parts.add(p);
					}
				}

				setAdapter();

				// A channel without a room is a single call. Growing it past two participants
				// converts it to a conference. ConvertToConferenceStatus then clears the channel,
				// so this branch does not run again.
				if (call.getChannelID() != null
						&& call.getRoomID() == null
						&& call.getParticipants().size() > 2) {
					new ConvertToConference(new ConvertToConferenceStatus(),
							prefs).execute(call);
				}
			}

			break;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Only the first Back key event asks for confirmation instead of going to super; repeated
		// events and other keys go to super.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {

			AlertDialog alert = new AlertDialog.Builder(CallControllActivity.this)
					.setMessage(
							getResources().getString(R.string.stop_call_confirm))
					.setPositiveButton(
							getResources().getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									stopCall();
								}
							})
					.setNegativeButton(
							getResources().getString(R.string.no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Cancel the dialog
								}
							}).create();
			alert.show();

			result = false;

		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	private void showCallOptions() {
		// Gateways load lazily. The completion listener calls this method again only when the list
		// is non-empty, and that call takes the else branch. An empty result shows nothing.
		if (gateways.size() == 0) {
			// Load the gateways first and reopen the options once they are available
			gLoader = new GatewaysLoader(this, false);
			gLoader.registerListener(1,
					new Loader.OnLoadCompleteListener<List<Gateway>>() {
						@Override
						public void onLoadComplete(Loader<List<Gateway>> loader,
								List<Gateway> loadedGateways) {
							gateways = new ArrayList<Gateway>();
							gateways.addAll(loadedGateways);
							if (gateways.size() > 0) {
								showCallOptions();
							}
						}
					});
			gLoader.startLoading();

		} else {

			final Dialog callDialog = new Dialog(this);
			callDialog.setContentView(R.layout.quickaction_call_options);

			// A non-host takes the callback flag from the entry it monitors; the host uses its own
			// user setting.
			boolean isCallback = false;
			if (!call.getIsHost()) {
				for (ConferenceParticipant p : call.getParticipants()) {
					if (p.getIsMonitoring()) {
						isCallback = p.getIsHostCallback();
						break;
					}
				}
			} else {
				UserProxy user = UserProxy.instance(prefs);
				isCallback = user.isCallback();

			}

			LinearLayout callMeBox = (LinearLayout) callDialog
					.findViewById(R.id.qco_call_me_box);
			LinearLayout callInternetBox = (LinearLayout) callDialog
					.findViewById(R.id.qco_call_internet_box);

			Button callMeBtn = (Button) callDialog
					.findViewById(R.id.qco_call_me_btn);
			final Button dialBtn = (Button) callDialog
					.findViewById(R.id.qco_dial_btn);
			Button callInternetBtn = (Button) callDialog
					.findViewById(R.id.qco_call_internet_btn);

			ArrayAdapter<Gateway> gatewayAdapter = new ArrayAdapter<Gateway>(
					callDialog.getContext(),
					android.R.layout.simple_spinner_item, gateways);
			gatewayAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			final Spinner numberSpinner = (Spinner) callDialog
					.findViewById(R.id.qco_number_spinner);
			numberSpinner.setAdapter(gatewayAdapter);

			// Finds the first default gateway. If none is default, pos ends equal to the size and
			// falls back to 0. Example: with 3 gateways and the default at index 1, pos is 1; with
			// no default, pos is 3 and the selection is 0.
			int pos = 0;
			for (Gateway g : gateways) {
				if (g.getIsDefault()) {
					break;
				}
				pos++;
			}
			numberSpinner.setSelection(pos < gateways.size() ? pos : 0);

			// Call-me: a non-host reconnects by the pin of its monitored entry. The host marks its
			// own row CONNECTING and asks for a call to the source phone through JoinToCall.
			if (isCallback) {
				callMeBox.setVisibility(LinearLayout.VISIBLE);
				callMeBtn.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						if (!call.getIsHost()) {
							for (ConferenceParticipant p : call
									.getParticipants()) {
								if (p.getIsMonitoring()) {
									connectParticipantByPin(p.getPin());
									break;
								}
							}
						} else {

							String callPhone = call.getSourcePhone();

							ConferenceParticipant part = new ConferenceParticipant();
							part.setPhone(new Phone(callPhone, ""));

							setOrganizerStatus(ConferenceParticipant.CallStatus.CONNECTING);

							CallParticipantDetails partDetails = new CallParticipantDetails(
									call.getRoomID(), false, false, part);
							callParticipant(partDetails);

						}

						callDialog.dismiss();
						setAdapter();

					}
				});
			} else {
				callMeBox.setVisibility(LinearLayout.GONE);
			}

			// The internet-call option shows only when sip exists and reports itself available. A
			// non-host sets its monitored pin on sip before dialing.
			if (sip != null && sip.isSipAvailable()) {
				callInternetBox.setVisibility(LinearLayout.VISIBLE);
				callInternetBtn.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {

						if (!call.getIsHost()) {
							for (ConferenceParticipant p : call
									.getParticipants()) {
								if (p.getIsMonitoring()) {
									sip.setPin(p.getPin());
									break;
								}
							}
						}
						sip.dial();
						callDialog.dismiss();
						setAdapter();
					}
				});
			} else {
				callInternetBox.setVisibility(LinearLayout.GONE);
			}

			// The dialog closes even when no gateway is selected; dialGateway also ignores a null
			// number.
			dialBtn.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Gateway g = (Gateway) numberSpinner.getSelectedItem();
					if (g != null) {
						dialGateway(g.getNumber());
					}

					callDialog.dismiss();

				}

			});

			callDialog.setTitle(getResources().getString(R.string.audio));
			callDialog.show();
		}

	}

	/**
	 * Builds a new adapter over the live participant list on every change instead of notifying the
	 * old one, so each call is a full redraw.
	 */
	private void setAdapter() {
		CallListAdapter adapter = new CallListAdapter(this,
				R.layout.list_part_row, R.id.lp_name, call.getParticipants());
		setListAdapter(adapter);
	}

	/**
	 * Builds the popup from the tapped row's status. A CONNECTED row gets hang up. A
	 * CONNECTED_OPTIONAL row gets connect and disconnect. A DISCONNECTED row gets call and private
	 * call when callback is enabled, plus invite in every case. Other statuses return null.
	 */
	private QuickAction getQuickAction() {

		QuickAction mQuickAction = new QuickAction(this);
		UserProxy user = UserProxy.instance(prefs);

		final ConferenceParticipant participat = call
				.getParticipants().get(currentPosition);

		switch (participat.getStatus()) {
		case CONNECTING:
			return null;
		case CONNECTED:
			mQuickAction.addActionItem(new ActionItem(QA_ID_DISCONNECT,
					getResources().getString(R.string.hang_up), getResources()
							.getDrawable(R.drawable.ic_menu_disconnect)));
			mQuickAction
					.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
						@Override
						public void onItemClick(QuickAction source, int pos,
								int actionId) {
							switch (actionId) {
							case QA_ID_DISCONNECT:

								// With no room the call is a single call, so hanging up a
								// participant ends the whole call.
								if (call.getRoomID() == null) {
									stopCall();
								} else {

									// The listener reads the row again at click time through
									// currentPosition rather than using the row captured when the
									// popup was built.
									ConferenceParticipant participat = call
											.getParticipants().get(
													currentPosition);
									CallParticipantDetails partDetails = new CallParticipantDetails(
											call.getRoomID(), false, false,
											participat);
									disconnect(partDetails);
								}
								break;
							}
						}
					});
			break;
		case CONNECTED_OPTIONAL:
			mQuickAction.addActionItem(new ActionItem(QA_ID_CONNECT_APPROVE,
					getResources().getString(R.string.connect), getResources()
							.getDrawable(R.drawable.ic_menu_connect)));
			mQuickAction.addActionItem(new ActionItem(QA_ID_CONNECT_CLOSE,
					getResources().getString(R.string.disconnect),
					getResources().getDrawable(R.drawable.ic_menu_close)));
			mQuickAction
					.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
						@Override
						public void onItemClick(QuickAction source, int pos,
								int actionId) {
							ConferenceParticipant participat = call
									.getParticipants().get(currentPosition);

							switch (actionId) {
							case QA_ID_CONNECT_APPROVE:
								// Approve and close both go through EndAttendReconnect and differ
								// only in the third constructor argument.
								CallParticipantDetails partDetails = new CallParticipantDetails(
										call.getRoomID(), true, false,
										participat);
								connectApprove(partDetails);
								break;
							case QA_ID_CONNECT_CLOSE:
								partDetails = new CallParticipantDetails(
										call.getRoomID(), true, true,
										participat);
								connectClose(partDetails);
								break;
							}
						}
					});
			break;
		case DISCONNECTED:
			if (user.isCallback()) {

				mQuickAction.addActionItem(new ActionItem(QA_ID_CONNECT,
						getResources().getString(R.string.call), getResources()
								.getDrawable(R.drawable.ic_menu_connect)));
				mQuickAction
						.addActionItem(new ActionItem(
								QA_ID_CONNECT_OPTIONAL,
								getResources().getString(
										R.string.private_call),
								getResources().getDrawable(
										R.drawable.ic_menu_private_call)));

			}
			mQuickAction.addActionItem(new ActionItem(QA_ID_INVITE,
					getResources().getString(R.string.invite), getResources()
							.getDrawable(R.drawable.ic_menu_invite)));

			mQuickAction
					.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
						@Override
						public void onItemClick(QuickAction source, int pos,
								int actionId) {
							ConferenceParticipant participat = call
									.getParticipants().get(currentPosition);
							// Built with the second flag true. Call clears the attending flag
							// before JoinToCall; private call keeps it and also uses JoinToCall,
							// through joinToCall.
							CallParticipantDetails partDetails = new CallParticipantDetails(
									call.getRoomID(), true, false, participat);

							switch (actionId) {
							case QA_ID_CONNECT:
								partDetails.setIsAttending(false);
								callParticipant(partDetails);
								break;
							case QA_ID_CONNECT_OPTIONAL:
								joinToCall(partDetails);
								break;
							case QA_ID_INVITE:
								invite(partDetails);
								break;
							}
						}
					});
			break;
		default:
			return null;
		}

		return mQuickAction;
	}

	private void dialGateway(String number) {
		// Starts a direct phone call to a tel: URI; any exception, such as a missing permission,
		// is only logged.
		if (number != null) {
			try {
				startActivity(new Intent(Intent.ACTION_CALL, Uri
						.parse("tel:" + number)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void startMonitorCall() {
		// Monitoring runs only when push registration is incomplete, and a new task starts only
		// when none exists or the last one has FINISHED, so at most one runs at a time. The host
		// monitors its own number; others monitor the call's source phone.
		if(!GCMRegistrar.isRegistered(this) || !GCMRegistrar.isRegisteredOnServer(this)) {
			if (startMonitorCallTask == null
					|| (startMonitorCallTask != null && startMonitorCallTask
							.getStatus().equals(AsyncTask.Status.FINISHED))) {

				String ownNumber;
				if (call.getIsHost()) {
					UserProxy user = UserProxy.instance(prefs);
					ownNumber = user.getOwnNumber();
				} else {
					ownNumber = call.getSourcePhone();
				}
				startMonitorCallTask = new StartMonitorCall(
						new StartMonitorCallStatus(), prefs, ownNumber);
				startMonitorCallTask.execute(call);
			}
		}

	}

	/**
	 * Same task as joinToCall; only the caller differs.
	 */
	private void callParticipant(CallParticipantDetails partDetails) {
		new JoinToCall(new JointToCallStatus(), prefs)
				.execute(partDetails);

		toastMessage(getResources().getString(R.string.hint_connecting_call));
	}

	/**
	 * Closes the keep-alive data connection first, then resets the call's ids and sets every
	 * participant to INIT. It then closes and drops the shared sip helper, so the next onCreate
	 * builds a new one, and finishes the activity. The receivers stay registered until onDestroy.
	 */
	private void finishCall() {

		KeepDataConnectionService.closeKeepDataConnection();

		if (call != null) {

			call.setChannelID(null);
			call.setRoomID(null);
			call.setNonce(null);
			for (ConferenceParticipant p : call.getParticipants()) {
				p.setStatus(ConferenceParticipant.CallStatus.INIT);
			}

			setAdapter();
			invalidateOptionsMenu();
		}


		isActive = false;
		if (sip != null) {
			sip.closeSipProfile();
		}
		sip = null;
		toastMessage(getResources().getString(R.string.call_end));
		finish();
	}

	/**
	 * A non-host sends the disconnect for its monitored pin and closes at once without waiting for
	 * the result; without a monitored entry nothing happens. The host shows the progress dialog
	 * and runs StopCall.
	 */
	private void stopCall() {
		if (!call.getIsHost()) {
			for (ConferenceParticipant p : call.getParticipants()) {
				if (p.getIsMonitoring()) {
					new ParticipantDisconnect(new ParticipantDisconnectStatus())
							.execute(p.getPin());
					finishCall();
					break;
				}
			}

			return;
		}

		dialog = ProgressDialog.show(this, "", getResources().getString(
				R.string.hint_disconnecting), true);
		stopCallTask = new StopCall(new StopCallStatus(), prefs);
		stopCallTask.execute(call);
	}

	/**
	 * The row is marked DISCONNECTED locally right away, before the server answers.
	 * EndAttendReconnectStatus ignores the result.
	 */
	private void connectClose(CallParticipantDetails participant) {
		new EndAttendReconnect(new EndAttendReconnectStatus(), prefs)
				.execute(participant);

		for (ConferenceParticipant p : call
				.getParticipants()) {
			if (p.getId().equals(participant.getParticipant().getId())) {
				p.setStatus(ConferenceParticipant.CallStatus.DISCONNECTED);
			}
		}

		setAdapter();
	}

	/**
	 * Same as connectClose, except the row is marked CONNECTED right away.
	 */
	private void connectApprove(CallParticipantDetails participant) {
		new EndAttendReconnect(new EndAttendReconnectStatus(), prefs)
				.execute(participant);

		for (ConferenceParticipant p : call
				.getParticipants()) {
			if (p.getId().equals(participant.getParticipant().getId())) {
				p.setStatus(ConferenceParticipant.CallStatus.CONNECTED);
			}
		}

		setAdapter();
	}

	/**
	 * Both buttons send the invitation with the same template text; they differ only in the SMS
	 * flag set on the participant.
	 */
	private void invite(final CallParticipantDetails participant) {

		AlertDialog alert = new AlertDialog.Builder(CallControllActivity.this)
				.setMessage(
						getResources().getString(R.string.sms_send_confirm))
				.setPositiveButton(
						getResources().getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								participant.getParticipant().setShouldSendSMS(true);

								String smsStr = getResources().getString(
										R.string.sms_invite);
								new InviteToConference(new InviteToConferenceStatus(), prefs, smsStr)
										.execute(participant);

							}
						})
				.setNegativeButton(
						getResources().getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								participant.getParticipant().setShouldSendSMS(false);

								String smsStr = getResources().getString(
										R.string.sms_invite);
								new InviteToConference(new InviteToConferenceStatus(), prefs, smsStr)
										.execute(participant);
							}
						}).create();
		alert.show();

	}

	private void disconnect(CallParticipantDetails partDetails) {
		new DisconnectFromCall(new DisconnectFromCallStatus(), prefs)
				.execute(partDetails);
		toastMessage(getResources().getString(R.string.hint_disconnecting));
	}

	private void joinToCall(CallParticipantDetails partDetails) {
		new JoinToCall(new JointToCallStatus(), prefs)
				.execute(partDetails);
		toastMessage(getResources().getString(R.string.hint_connecting_call));
	}

	/**
	 * Uses the application context, so the toast does not depend on this activity's window.
	 */
	private void toastMessage(String msg) {
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
	}

	private void message(String msg, boolean isError) {
		message(msg, isError, null);
	}
	/**
	 * A null listener makes Ok just close the dialog.
	 */
	private void message(String msg, boolean isError,
			DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(this)
				.setTitle(isError ? "Error" : "Info")
				.setMessage(msg)
				.setNeutralButton("Ok", listener)
				.create()
				.show();
	}

	/**
	 * The status starts as DISCONNECTED and stays so for an empty list. For the host, the row
	 * whose phone equals the source phone decides the status and ends the loop. Otherwise the last
	 * monitored entry wins; for a host, a monitored entry seen before its own row is overridden by
	 * that row.
	 */
	private ConferenceParticipant.CallStatus getStatus() {
		ConferenceParticipant.CallStatus status = ConferenceParticipant.CallStatus.DISCONNECTED;
		for (ConferenceParticipant p : call.getParticipants()) {
			if (call.getIsHost() && call.getSourcePhone().equals(
					p.getPhone().getPhone())) {
				status = p.getStatus();
				break;
			}
			if (p.getIsMonitoring()) {
				status = p.getStatus();
			}
		}

		return status;
	}

	/**
	 * Only the first row matching the source phone is updated.
	 */
	private void setOrganizerStatus(ConferenceParticipant.CallStatus orgStatus) {
		for (ConferenceParticipant p : call.getParticipants()) {
			if (call.getSourcePhone().equals(
					p.getPhone().getPhone())) {
				p.setStatus(orgStatus);
				break;
			}
		}
	}

	private void connectParticipantByPin(String pin) {
		new ParticipantConnect(new ParticipantConnectStatus()).execute(pin);
		toastMessage(getResources().getString(R.string.hint_connecting_call));
	}

	class GetParticipantNonceStatus implements GetParticipantNonce.GetParticipantNonceListener {

		@Override
		public void onResult(String nonce) {
			// The nonce must be numeric, since parseLong throws otherwise. A positive value is
			// stored and starts monitoring. Zero or a negative value shows an error whose Ok ends
			// the call.
			long result = Long.parseLong(nonce);
			if (result > 0) {
				CallControllActivity.this.call.setNonce(nonce);
				startMonitorCall();
			} else {
				message(getResources().getString(
						R.string.call_monitor_stop), true,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialogInterface,
												int which) {
								finishCall();
							}
						});
			}
		}

		@Override
		public void handleError(String msg) {

			message(msg, true);

			// The Ok of this second dialog ends the call.
			message(msg, true, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					finishCall();
				}
			});

		}
	}

	class GetNonceStatus implements GetNonce.GetNonceListener {

		@Override
		public void onResult(String nonce) {
			// Same handling as the participant nonce, but the fetch is started without a call
			// argument.
			long result = Long.parseLong(nonce);
			if (result > 0) {
				CallControllActivity.this.call.setNonce(nonce);
				startMonitorCall();
			} else {
				message(getResources().getString(
						R.string.call_monitor_stop), true,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialogInterface,
												int which) {
								finishCall();
							}
						});
			}
		}

		@Override
		public void handleError(String msg) {

			message(msg, true);

			message(msg, true, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					finishCall();
				}
			});

		}
	}

	class CheckStatusResult implements CheckStatus.CheckStatusListener {

		@Override
		public void onResult(CallDetails result) {
			// Replaces the call wholesale with the server's copy. If anyone is still connected or
			// connecting, it redraws and restarts monitoring, which closes the loop with the 204
			// and 225 codes of StartMonitorCallStatus.
			call = result;
			boolean found = false;
			for (ConferenceParticipant p : call.getParticipants()) {

				if (p.getStatus().equals(ConferenceParticipant.CallStatus.CONNECTED)
						|| p.getStatus().equals(
								ConferenceParticipant.CallStatus.CONNECTING)) {
					found = true;
				}

			}

			if (!found) {
				finishCall();
				return;
			}

			setAdapter();
			invalidateOptionsMenu();

			startMonitorCall();
		}

		@Override
		public void handleError(String msg) {
			message(msg, true, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					finishCall();
				}
			});
		}

	}

	class StartSingleCallStatus implements StartSingleCall.StartSingleCallListener {

		@Override
		public void onResult(CallDetails result) {
			if (dialog != null) {
				dialog.dismiss();
			}
			// Replaces the call with the server's result and starts monitoring before the toast.
			// The toast names the first participant, or a generic label when that name is null or
			// empty, so the list must be non-empty.
			call = result;

			startMonitorCall();
			String name = getResources().getString(R.string.participant);
			if (call.getParticipants().get(0).getName() != null
					&& !call.getParticipants().get(0).getName()
							.equals("")) {
				name = call.getParticipants().get(0).getName();
			}
			String msg = getResources().getString(R.string.dialing) + " "
					+ name;
			toastMessage(msg);

			invalidateOptionsMenu();
			setAdapter();
		}

		@Override
		public void handleError(String msg) {
			if (dialog != null) {
				dialog.dismiss();
			}
			message(msg, true, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					finishCall();
				}
			});
		}

	}

	class StartPreparedConferenceStatus implements StartPreparedConference.StartPreparedConferenceListener {

		@Override
		public void onResult(Boolean result) {
			// A false result is silent.
			if (result) {
				toastMessage(getResources().getString(R.string.conf_in_progr));
			}
		}

		@Override
		public void handleError(String msg) {
			message(msg, true);
		}
	}

	class PrepareConferenceStatus implements PrepareConference.PrepareConferenceListener {
		@Override
		public void onResult(CallDetails result) {

			if (dialog != null) {
				dialog.dismiss();
			}

			// Steps run in order: dismiss the dialog, start the nonce fetch, replace the call,
			// redraw, then start the prepared conference with the same result object.
			new GetNonce(new GetNonceStatus(), prefs).execute();

			call = result;
			setAdapter();
			invalidateOptionsMenu();

			StartPreparedConference conferenceTask = new StartPreparedConference(
					new StartPreparedConferenceStatus(), prefs);
			conferenceTask.execute(result);

			toastMessage(getResources().getString(R.string.conn_participants));
		}

		@Override
		public void handleError(String msg) {

			if (dialog != null) {
				dialog.dismiss();
			}

			message(msg, true);
			message(msg, true, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					finishCall();
				}
			});
		}
	}

	class JointToCallStatus implements JoinToCall.JoinToCallListener {

		@Override
		public void onResult(CallParticipantDetails result) {

			// Copies the server's status onto the first row whose phone equals the result's phone
			// exactly. With no match it only redraws.
			String phone = result.getParticipant().getPhone()
					.getPhone();
			for (ConferenceParticipant p : call.getParticipants()) {
				if (p.getPhone().getPhone().equals(phone)) {
					p.setStatus(result.getParticipant().getStatus());
					break;
				}
			}
			setAdapter();
			invalidateOptionsMenu();
		}

		@Override
		public void handleError(String msg) {
			message(msg, true);
		}

	}

	class InviteToConferenceStatus implements
			InviteToConference.InviteToConferenceListener {

		@Override
		public void onResult(Boolean result) {
			if (result) {
				toastMessage(getResources().getString(R.string.invited));
			}
		}

		@Override
		public void handleError(String msg) {
			message(msg, true);
		}

	}

	class DisconnectFromCallStatus implements
			DisconnectFromCall.DisconnectFromCallListener {

		@Override
		public void onResult(CallParticipantDetails result) {

			// Same phone matching as JointToCallStatus.
			String phone = result.getParticipant().getPhone()
					.getPhone();
			for (ConferenceParticipant p : call.getParticipants()) {
				if (p.getPhone().getPhone().equals(phone)) {
					p.setStatus(result.getParticipant().getStatus());
					break;
				}
			}
			setAdapter();
			invalidateOptionsMenu();
		}

		@Override
		public void handleError(String msg) {
			message(msg, true);
		}
	}

	class EndAttendReconnectStatus implements
			EndAttendReconnect.EndAttendReconnectListener {

		/**
		 * Left empty, because connectApprove and connectClose already set the status locally.
		 */
		@Override
		public void onResult(Boolean result) {

		}

		@Override
		public void handleError(String msg) {
			message(msg, true);
		}
	}

	class StopCallStatus implements StopCall.StopCallListener {

		@Override
		public void onResult(Boolean result) {
			// Success only dismisses the dialog; an error ends the call once its Ok is pressed.
			if (dialog != null) {
				dialog.dismiss();
			}
		}

		@Override
		public void handleError(String msg) {
			if (dialog != null) {
				dialog.dismiss();
			}
			message(msg, true, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					finishCall();
				}
			});
		}
	}

	class ConvertToConferenceStatus implements
			ConvertToConference.ConvertToConferenceListener {

		@Override
		public void onResult(CallDetails result) {
			// Stores the new room and clears the channel, so the single-call branches that test
			// for a null room now treat the call as a conference.
			call.setRoomID(result.getRoomID());
			call.setChannelID(null);
		}

		@Override
		public void handleError(String msg) {
			message(msg, true);
		}
	}

	class StartMonitorCallStatus implements StartMonitorCall.StartMonitorCallListener {

		@Override
		public void onResult(Integer result) {
			// Result codes reported by the call monitoring task
			switch (result) {
			// Code 224 marks the first two participants CONNECTED and fetches a host nonce
			// whatever the role.
			case 224:
				call.getParticipants().get(0)
						.setStatus(ConferenceParticipant.CallStatus.CONNECTED);
				call.getParticipants().get(1)
						.setStatus(ConferenceParticipant.CallStatus.CONNECTED);

				invalidateOptionsMenu();
				setAdapter();

				new GetNonce(new GetNonceStatus(), prefs)
						.execute();

				break;
			// Code 207 fetches a nonce by role: the host nonce for a host, the participant nonce
			// otherwise.
			case 207:
				if (call.getIsHost()) {
					new GetNonce(new GetNonceStatus(), prefs)
							.execute();
				} else {
					new GetParticipantNonce(new GetParticipantNonceStatus(), prefs).execute(call);
				}
				break;
			// Codes 204 and 225: the host refreshes the whole call through CheckStatus. Others
			// request pin access with the pin of the last monitored entry, or an empty pin if
			// there is none.
			case 204:
			case 225:
				if (call.getIsHost()) {
					new CheckStatus(
									new CheckStatusResult(),
							prefs).execute(call);
				} else {
					String pin = "";
					for (ConferenceParticipant p : call.getParticipants()) {
						if (p.getIsMonitoring()) {
							pin = p.getPin();
						}
					}

					new ParticipantPinAccess(new ParticipantPinAccessStatus()).execute(pin);

				}
				break;

			// Any other code ends the call.
			default:
				finishCall();

			}
		}

		@Override
		public void handleError(String msg) {
			// Errors do not end the call or retry; a null message is dropped silently.
			if (msg != null) {
				message(msg, true);
			}

		}
	}

	class ParticipantDisconnectStatus implements
			ParticipantDisconnect.ParticipantDisconnectListener {

		@Override
		public void onResult(Boolean result) {
			// A true result marks the first monitored entry DISCONNECTED. The redraw and the
			// liveness check run either way, and the call ends once no one is connected or
			// connecting.
			if (result) {
				for (ConferenceParticipant p : call.getParticipants()) {
					if (p.getIsMonitoring()) {
						p.setStatus(ConferenceParticipant.CallStatus.DISCONNECTED);
						break;
					}
				}
			}
			setAdapter();
			invalidateOptionsMenu();

			boolean found = false;
			for (ConferenceParticipant part : call
					.getParticipants()) {
				if (part.getStatus().equals(
						ConferenceParticipant.CallStatus.CONNECTED)
						|| part.getStatus().equals(
								ConferenceParticipant.CallStatus.CONNECTING)) {
					found = true;
					break;
				}
			}

			if (!found) {
				finishCall();
			}
		}

		@Override
		public void handleError(String msg) {
			message(msg, true);
		}
	}

	class ParticipantConnectStatus implements
			ParticipantConnect.ParticipantConnectListener {

		@Override
		public void onResult(Boolean result) {
			// A true result marks the first monitored entry CONNECTED; the redraw runs either way.
			if (result) {
				for (ConferenceParticipant p : call.getParticipants()) {
					if (p.getIsMonitoring()) {
						p.setStatus(ConferenceParticipant.CallStatus.CONNECTED);
						break;
					}
				}
			}
			setAdapter();
			invalidateOptionsMenu();
		}

		@Override
		public void handleError(String msg) {
			message(msg, true);
		}
	}

	class ParticipantPinAccessStatus implements ParticipantPinAccess.ParticipantPinAccessListener {

		@Override
		public void onResult(CallDetails result) {

			// Replaces the call with the server's copy and ends it if no one is active. Otherwise
			// it redraws and fetches a participant nonce, and a positive nonce leads back to
			// startMonitorCall.
			call = result;
			boolean found = false;
			for (ConferenceParticipant p : call
					.getParticipants()) {
				if (p.getStatus().equals(
						ConferenceParticipant.CallStatus.CONNECTED)
						|| p.getStatus().equals(
								ConferenceParticipant.CallStatus.CONNECTING)) {
					found = true;
				}
			}

			if (!found) {
				finishCall();
				return;
			}

			setAdapter();
			invalidateOptionsMenu();

			new GetParticipantNonce(new GetParticipantNonceStatus(), prefs).execute(call);
		}

		@Override
		public void handleError(String msg) {
			// Pin access failure ends the call without showing the message.
			finishCall();
		}

	}

}
