/*
 * Drives the call-control screen end to end under Robolectric against a local conference server.
 * Each test signs in, opens a call through the create screen, a PIN join or a push notification,
 * then waits on the participant statuses read from the screen's list adapter. The screen keeps its
 * running tasks in static fields of CallControllActivity, so setup clears them by reflection and
 * teardown waits for the monitor poll to end. Helpers send raw requests as the host's phone to the
 * server's callback endpoint to change the conference from outside the app, and hand queued pushes
 * to the app one at a time.
 */
package com.welmedex.android.roamingcaller;

import static com.welmedex.android.model.ConferenceParticipant.CallStatus.CONNECTED;
import static com.welmedex.android.model.ConferenceParticipant.CallStatus.CONNECTED_OPTIONAL;
import static com.welmedex.android.model.ConferenceParticipant.CallStatus.CONNECTING;
import static com.welmedex.android.model.ConferenceParticipant.CallStatus.DISCONNECTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.welmedex.android.roamingcaller.Screens.await;
import static com.welmedex.android.roamingcaller.Screens.choose;
import static com.welmedex.android.roamingcaller.Screens.field;
import static com.welmedex.android.roamingcaller.Screens.idle;
import static com.welmedex.android.roamingcaller.Screens.menu;
import static com.welmedex.android.roamingcaller.Screens.message;
import static com.welmedex.android.roamingcaller.Screens.prefs;
import static com.welmedex.android.roamingcaller.Screens.press;
import static com.welmedex.android.roamingcaller.Screens.runPushService;
import static com.welmedex.android.roamingcaller.Screens.startSignedOut;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.sip.SipAudioCall;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import com.google.android.gcm.GCMRegistrar;
import com.welmedex.android.model.CallDetails;
import com.welmedex.android.model.ConferenceParticipant;
import com.welmedex.android.model.Phone;
import com.welmedex.android.model.UserProxy;
import com.welmedex.android.roamingcaller.fragment.ParticipantsFragment;

import server.ConferenceServer;
import server.ConferenceServer.User;

/** The call jobs: the call screen, its tasks and pushes against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {

	/**
	 * A new signed-out server for each test, made in start() and stopped in stop().
	 */
	private ConferenceServer server;
	/** The call screen the create screen opened last. */
	private static ActivityController<CallControllActivity> calling;

	/**
	 * Static fields belong to the class, not to one screen, so they outlive a test. Clearing them
	 * makes waits such as startMonitorCallTask != null see only tasks started by the current test.
	 */
	@Before
	public void start() throws Exception {
		// Field.set(null, ...) works only for static fields. Renaming any of these fields makes
		// getDeclaredField throw NoSuchFieldException, which fails every test at setup.
		for (String name : new String[] { "sip", "startMonitorCallTask", "startSingleCallTask", "prepareConfTask", "stopCallTask" }) {
			Field field = CallControllActivity.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		CallControllActivity.isActive = false;
		server = startSignedOut();
		// The ann helper hardcodes sExt=%2B15550001 and sPassword=secret, so this phone number and
		// the password set in account() must stay in step with it.
		account("ann@example.com", "+15550001");
	}

	/** Stops the server, then lets a screen still following its call find out, so no poll outlives the test. */
	@After
	public void stop() {
		server.stop();
		// Both parts of the condition must hold: at least 1500 ms have passed, and the monitor
		// task is null or FINISHED. Teardown therefore always lasts at least 1.5 s, which gives a
		// running poll time to fail against the stopped server.
		long end = System.currentTimeMillis() + 1500;
		await(() -> System.currentTimeMillis() > end && (CallControllActivity.startMonitorCallTask == null
				|| CallControllActivity.startMonitorCallTask.getStatus() == android.os.AsyncTask.Status.FINISHED));
	}

	@Test
	public void twoPartyCallFromCreateIsDialledAnsweredAndStopped() {
		// A call screen built without an intent has nothing to show and finishes during create.
		assertTrue(Robolectric.buildActivity(CallControllActivity.class).create().get().isFinishing()); // no call to show
		signIn("ann@example.com");
		final CallControllActivity screen;
		synchronized (server) { // the server answers once the screen has turned
			startFromCreate("Bob", "5550002");
			// recreate() stands for a rotation; the new instance is the one whose toasts and rows
			// are checked.
			screen = calling.recreate().get();
		}
		await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(screen.getString(R.string.dialing)));
		// The second condition proves the screen is still following the call once both rows are
		// connected.
		await(() -> statuses(screen).equals(Arrays.asList(CONNECTED, CONNECTED))
				&& CallControllActivity.startMonitorCallTask.getStatus() != android.os.AsyncTask.Status.FINISHED);

		final CallControllActivity turned;
		synchronized (server) { // the server stops the call once the screen has turned
			menu(screen, CallControllActivity.STOP_ID, "Stop the call");
			press(AlertDialog.BUTTON_POSITIVE);
			turned = calling.recreate().get();
		}
		// The static progress dialog must end up on the recreated activity, not the destroyed one;
		// shownOn unwraps the dialog's context to find which.
		assertEquals(turned, shownOn(CallControllActivity.dialog));
		await(turned::isFinishing);
		assertFalse(CallControllActivity.dialog.isShowing());
		assertEquals(screen.getString(R.string.call_end), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void conferenceRunsWithQuickActionsAndStops() {
		signIn("ann@example.com");
		// Rows follow the adapter order: row 0 is the host, rows 1 and 2 the invitees in the order
		// they were added.
		CallControllActivity screen = startFromCreate("Bob", "5550002", "Carol", "5550003");
		await(() -> statuses(screen).equals(Arrays.asList(CONNECTED, CONNECTED, CONNECTED)));

		// tap returns the QuickAction titles offered for the row's current status. Traced here:
		// CONNECTED offers only Hang up, DISCONNECTED offers Call, Private call and Invite, and
		// CONNECTED_OPTIONAL offers Connect and Disconnect.
		assertEquals(Arrays.asList("Hang up"), tap(screen, 1, "Hang up"));
		await(() -> statuses(screen).get(1) == DISCONNECTED);
		assertEquals(Arrays.asList("Call", "Private call", "Invite"), tap(screen, 1, "Private call"));
		await(() -> statuses(screen).get(1) == CONNECTED_OPTIONAL);
		assertEquals(Arrays.asList("Connect", "Disconnect"), tap(screen, 1, "Connect"));
		await(() -> statuses(screen).get(1) == CONNECTED);

		tap(screen, 2, "Hang up");
		await(() -> statuses(screen).get(2) == DISCONNECTED);
		tap(screen, 2, "Private call");
		await(() -> statuses(screen).get(2) == CONNECTED_OPTIONAL);
		tap(screen, 2, "Disconnect");
		await(() -> statuses(screen).get(2) == DISCONNECTED);
		tap(screen, 2, "Invite");
		// Invite asks for confirmation first. The SMS goes to the number entered as 5550003, now
		// +15550003, and carries the host's name and dial-in number from account().
		press(AlertDialog.BUTTON_POSITIVE);
		await(() -> screen.getString(R.string.invited).equals(ShadowToast.getTextOfLatestToast()));
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("+15550003", sms.getDestinationAddress());
		assertTrue(sms.getText(), sms.getText().startsWith("Ann invites you") && sms.getText().contains("+12125550140"));
		tap(screen, 2, "Call");
		await(() -> statuses(screen).equals(Arrays.asList(CONNECTED, CONNECTED, CONNECTED)));

		// For the host's own row the CALL_ID item is titled Hang up while connected.
		menu(screen, CallControllActivity.CALL_ID, "Hang up");
		await(() -> statuses(screen).get(0) == DISCONNECTED);
		menu(screen, CallControllActivity.STOP_ID, "Stop the call");
		press(AlertDialog.BUTTON_POSITIVE);
		await(screen::isFinishing);
	}

	@Test
	public void theHostIsToldWhenTheConferenceEventsCannotBeFetched() {
		// Every service-27 request now fails as a dropped connection. HttpURLConnection reports
		// that as the error text awaited below.
		dropNonce(27);
		signIn("ann@example.com");
		startFromCreate("Bob", "5550002", "Carol", "5550003");
		await(() -> "Unexpected end of file from server".equals(message()));
	}

	@Test
	public void aGuestIsToldWhenTheConferenceEventsCannotBeFetched() {
		dropNonce(43);
		// These requests set up room 7001 before the launcher joins. Service 31's response header
		// yields the guest PIN used for the join.
		ann("5&sNumExt=1&sConfExt0=%2B15550003&sName0=Carol", null);
		ann("6&sRoom=7001", null);
		ann("3&sRoom=7001", null);
		PanatonActivity launcher = Robolectric.setupActivity(PanatonActivity.class);
		joinByPin(launcher, ann("31&sRoom=7001&sNumber=%2B15550002&sName=Bob", "conf-participant-pin"));
		await(() -> shadowOf(launcher).peekNextStartedActivity() != null);
		Robolectric.buildActivity(CallControllActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
		await(() -> "Unexpected end of file from server".equals(message()));
	}

	@Test
	public void participantsAddedToATwoPartyCallMakeItAConference() {
		signIn("ann@example.com");
		CallControllActivity screen = startFromCreate("Bob", "5550002");
		await(() -> statuses(screen).equals(Arrays.asList(CONNECTED, CONNECTED)));

		menu(screen, CallControllActivity.ADD_ID, "Add participant");
		Intent contacts = shadowOf(screen).getNextStartedActivity();
		assertEquals(ContactsActivity.class.getName(), contacts.getComponent().getClassName());
		ArrayList<ConferenceParticipant> picked = new ArrayList<ConferenceParticipant>(call(screen).getParticipants());
		ConferenceParticipant carol = new ConferenceParticipant();
		carol.setId("7");
		carol.setName("Carol");
		carol.setPhone(new Phone("+15550003", "mobile"));
		picked.add(carol);
		shadowOf(screen).receiveResult(contacts, Activity.RESULT_OK,
				new Intent().putExtra("com.welmedex.android.roamingcaller.Conference.Participants", picked));
		// The added row shows at once as DISCONNECTED (no await), while the room ID appears only
		// after the server has answered.
		assertEquals(Arrays.asList(CONNECTED, CONNECTED, DISCONNECTED), statuses(screen));
		await(() -> call(screen).getRoomID() != null);
		tap(screen, 2, "Call");
		await(() -> statuses(screen).equals(Arrays.asList(CONNECTED, CONNECTED, CONNECTED)));

		// The status read after a hang-up is refused once the password changed: its error shows as text.
		ann("12&sRoom=" + call(screen).getRoomID() + "&sNumber=%2B15550003", null);
		// The service-12 request above was sent with the old password. Changing it afterwards
		// makes the screen's follow-up read fail.
		server.userByEmail("ann@example.com").password = "changed";
		await(() -> "Wrong phone number or password.".equals(message()));
	}

	@Test
	public void audioOptionsDialCallOverInternetAndCallMe() {
		User ann = signIn("ann@example.com");
		CallControllActivity screen = startFromCreate("Bob", "5550002", "Carol", "5550003");
		await(() -> statuses(screen).equals(Arrays.asList(CONNECTED, CONNECTED, CONNECTED)));
		menu(screen, CallControllActivity.CALL_ID, "Hang up");
		await(() -> statuses(screen).get(0) == DISCONNECTED);

		// Dial places an ACTION_CALL to the dial-in number set in account().
		audioOption(screen, R.id.qco_dial_btn);
		Intent dial = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:+12125550140", dial.getDataString());

		audioOption(screen, R.id.qco_call_internet_btn);
		// The internet option sends the account's PIN as DTMF over the last SIP call and posts
		// exactly one notification.
		assertEquals(ann.pin, SipAudioCall.getLastCall().getSentDtmf());
		assertTrue(SipAudioCall.getLastCall().isInCall());
		assertEquals(1, shadowOf((NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE)).size());

		// Call me has the server ring the host back, which returns row 0 to CONNECTED.
		audioOption(screen, R.id.qco_call_me_btn);
		await(() -> statuses(screen).equals(Arrays.asList(CONNECTED, CONNECTED, CONNECTED)));
	}

	@Test
	public void guestJoinsByPinConnectsAndLeaves() {
		// The PIN is read before the conference starts, so the first join gets the not-started
		// hint.
		String carol = ann("5&sNumExt=1&sConfExt0=%2B15550003&sName0=Carol", "conf-participant-pin0");
		ActivityController<PanatonActivity> started = Robolectric.buildActivity(PanatonActivity.class).setup();
		final PanatonActivity launcher;
		synchronized (server) { // the server answers once the launcher has turned
			joinByPin(started.get(), carol);
			launcher = started.recreate().get();
		}
		await(() -> launcher.getString(R.string.hint_conf_not_started).equals(message()));
		assertEquals(launcher, shownOn(ShadowAlertDialog.getLatestAlertDialog()));
		// An unknown PIN is rejected with the server's own message.
		joinByPin(launcher, "999");
		await(() -> "No conference has this PIN.".equals(message()));

		ann("6&sRoom=7001", null);
		ann("3&sRoom=7001", null);
		String bob = ann("31&sRoom=7001&sNumber=%2B15550002&sName=Bob", "conf-participant-pin");
		joinByPin(launcher, bob);
		await(() -> shadowOf(launcher).peekNextStartedActivity() != null);
		CallControllActivity screen = Robolectric.buildActivity(CallControllActivity.class,
				shadowOf(launcher).getNextStartedActivity()).setup().get();
		// The guest is row 2 and starts DISCONNECTED. The conf-participants header then lists the
		// host, the invitee and the guest in that order.
		assertEquals(Arrays.asList(CONNECTED, CONNECTED, DISCONNECTED), statuses(screen));
		await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.qco_call_me_btn) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.qco_call_me_btn).performClick();
		await(() -> statuses(screen).get(2) == CONNECTED);
		assertEquals("+15550001,+15550003,+15550002", ann("3&sRoom=7001", "conf-participants"));
		// The screen keeps following the conference after the server asked to renew the nonce.
		long renewed = System.currentTimeMillis() + 1500;
		await(() -> System.currentTimeMillis() > renewed);
		ann("12&sRoom=7001&sNumber=%2B15550003", null);
		// Hanging up +15550003 drops row 1, so row 1 is the invitee and row 2 the guest.
		await(() -> statuses(screen).equals(Arrays.asList(CONNECTED, DISCONNECTED, CONNECTED)));

		menu(screen, CallControllActivity.STOP_ID, "Stop the call");
		press(AlertDialog.BUTTON_POSITIVE);
		// For the guest, Stop finishes the screen at once (no await). The server then lists only
		// the host.
		assertTrue(screen.isFinishing());
		await(() -> "+15550001".equals(ann("3&sRoom=7001", "conf-participants")));
	}

	@Test
	public void pushesOpenUpdateAndCloseTheCallScreen() {
		signIn("ann@example.com");
		Robolectric.buildActivity(HomeActivity.class).setup();
		// The first HomeActivity plus the push service registers with GCM and sends the
		// registration ID to the server. The second HomeActivity lets the registrar record it as
		// registered on the server.
		runPushService();
		await(() -> server.push.registrationId("+15550001") != null);
		Robolectric.buildActivity(HomeActivity.class).setup();
		await(() -> GCMRegistrar.isRegisteredOnServer(app()));

		ann("5&sNumExt=2&sConfExt0=%2B15550002&sName0=Bob&sConfExt1=%2B15550003&sName1=Carol", null);
		ann("6&sRoom=7001", null);
		// Pushes queued by the two requests above yield one notification. Its content intent opens
		// a screen whose rows stay CONNECTING until the next pushes arrive.
		deliverPushes();
		NotificationManager notes = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		await(() -> shadowOf(notes).size() == 1);
		Notification note = shadowOf(notes).getAllNotifications().get(0);
		CallControllActivity screen = Robolectric.buildActivity(CallControllActivity.class,
				shadowOf(note.contentIntent).getSavedIntent()).setup().get();
		assertEquals(Arrays.asList(CONNECTING, CONNECTING, CONNECTING), statuses(screen));
		deliverPushes();
		await(() -> statuses(screen).equals(Arrays.asList(CONNECTED, CONNECTED, CONNECTED)));
		tap(screen, 1, "Hang up");
		await(() -> statuses(screen).get(1) == DISCONNECTED);
		tap(screen, 1, "Private call");
		await(() -> statuses(screen).get(1) == CONNECTED_OPTIONAL);
		tap(screen, 1, "Connect");
		await(() -> statuses(screen).get(1) == CONNECTED);
		// Service 30 queues a push that closes the open screen.
		ann("30&sRoom=7001", null);
		deliverPushes();
		await(screen::isFinishing);

		CallControllActivity call = startFromCreate("Bob", "5550002");
		await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(call.getString(R.string.dialing)));
		// The app's own tasks make the server push; deliver each push as it comes.
		await(() -> {
			deliverPushes();
			return statuses(call).equals(Arrays.asList(CONNECTED, CONNECTED));
		});
		menu(call, CallControllActivity.STOP_ID, "Stop the call");
		press(AlertDialog.BUTTON_POSITIVE);
		await(() -> {
			deliverPushes();
			return call.isFinishing();
		});
		// The count still being one shows that the second call, started from the app, posted no
		// further notification.
		assertEquals(1, shadowOf(notes).size());
	}

	@Test
	public void aGuestOpensTheConferenceFromItsNotification() {
		// A second account with phone +15550002; its pushes are taken with the phone-number
		// overload.
		account("bob@example.com", "+15550002");
		signIn("bob@example.com");
		ann("5&sNumExt=1&sConfExt0=%2B15550002&sName0=Bob", null);
		ann("6&sRoom=7001", null);
		deliverPushes("+15550002");
		NotificationManager notes = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		await(() -> shadowOf(notes).size() == 1);
		CallControllActivity screen = Robolectric.buildActivity(CallControllActivity.class,
				shadowOf(shadowOf(notes).getAllNotifications().get(0).contentIntent).getSavedIntent()).setup().get();
		await(() -> CallControllActivity.startMonitorCallTask != null || ShadowAlertDialog.getLatestAlertDialog() != null);
		// Both waits end if an alert appears. Comparing its text with null puts any unexpected
		// alert message into the failure.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog() == null ? null : message());
		ann("12&sRoom=7001&sNumber=%2B15550002", null); // Ann hangs up Bob: his screen follows
		await(() -> statuses(screen).equals(Arrays.asList(CONNECTED, DISCONNECTED)));
	}

	// ------------------------------------------------------------------ helpers

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** An account on the server with a callback plan. */
	private User account(final String email, final String phone) {
		User account = new User();
		account.email = email;
		account.password = "secret";
		account.name = email.substring(0, 1).toUpperCase() + email.substring(1, email.indexOf('@'));
		account.pin = server.newPin();
		account.dialIn = "+12125550140";
		account.callback = true;
		// 86400000 ms is one day, so the plan stays current for the whole run.
		account.endTime = System.currentTimeMillis() + 86400000L;
		account.phones.add(phone);
		server.users.add(account);
		return account;
	}

	private User signIn(final String email) {
		UserProxy user = UserProxy.instance(prefs());
		// The test expects logon to return an empty string. The server record is returned so tests
		// can read fields such as pin.
		assertEquals("", user.logon(email, "secret"));
		return server.userByEmail(email);
	}

	/** Adds the participants (name, US number) by hand on the create screen and starts the call. */
	private static CallControllActivity startFromCreate(final String... people) {
		// Numbers are typed without a prefix, and 5550003 reaches the server as +15550003.
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("us");
		CreateActivity create = Robolectric.buildActivity(CreateActivity.class).setup().get();
		// people holds name and number pairs. An odd count makes people[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < people.length; i += 2) {
			menu(create, ParticipantsFragment.ADD_ID);
			Intent request = shadowOf(create).getNextStartedActivity();
			ParticipantAddActivity add = Robolectric.buildActivity(ParticipantAddActivity.class, request).setup().get();
			((EditText) add.findViewById(R.id.ap_name)).setText(people[i]);
			((EditText) add.findViewById(R.id.ap_email)).setText(people[i].toLowerCase() + "@example.com");
			((EditText) add.findViewById(R.id.ap_number)).setText(people[i + 1]);
			menu(add, 1);
			// Robolectric does not pass results between activities by itself, so the add screen's
			// result is handed to the create screen by hand.
			shadowOf(create).receiveResult(request, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		}
		menu(create, ParticipantsFragment.DIAL_ID);
		// The controller is kept in calling so tests can recreate the screen later.
		calling = Robolectric.buildActivity(CallControllActivity.class, shadowOf(create).getNextStartedActivity()).setup();
		return calling.get();
	}

	/** Taps a participant's row and then the QuickAction item titled choice; returns the titles. */
	private static List<String> tap(final CallControllActivity screen, final int row, final String choice) {
		ListView list = screen.getListView();
		// The short idle lets the list lay out its children. getChildAt(row) counts only visible
		// children and returns null for a row not laid out.
		idle(Duration.ofMillis(50));
		list.performItemClick(list.getChildAt(row), row, row);
		return choose(Duration.ZERO, choice);
	}

	/** The activity a dialog shows on. */
	private static Context shownOn(final Dialog dialog) {
		Context shown = dialog.getContext();
		// Walks ContextWrapper layers down to the Activity. A base context that is neither would
		// throw ClassCastException.
		while (!(shown instanceof Activity)) {
			shown = ((ContextWrapper) shown).getBaseContext();
		}
		return shown;
	}

	/** Opens the audio options (Dial in the menu) and presses one of them. */
	private static void audioOption(final CallControllActivity screen, final int button) {
		// Without remembering the earlier dialog, an audio dialog left from a previous call would
		// satisfy the wait at once.
		Dialog before = ShadowDialog.getLatestDialog();
		menu(screen, CallControllActivity.CALL_ID, "Dial");
		await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
		assertTrue(ShadowDialog.getLatestDialog().findViewById(button).isShown());
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		idle();
	}

	/** A request of Ann's phone to roamingcaller_cb.php (sService and parameters); one answer header. */
	private String ann(final String service, final String header) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(server.url()
					+ "/clicktodial/roamingcaller_cb.php?sExt=%2B15550001&sPassword=secret&sService=" + service).openConnection();
			// getHeaderField performs the request. Any error-response header fails the test, and a
			// missing requested header returns null.
			assertEquals(null, c.getHeaderField("error-response"));
			return c.getHeaderField(header);
		} catch (java.io.IOException e) {
			// Wrapped unchecked so await lambdas can call ann.
			throw new IllegalStateException(e);
		}
	}

	/** The server drops the connection of a nonce request, the host's (27) or a participant's (43). */
	private void dropNonce(final int service) {
		// The route matches only requests whose sService equals the given number; other services
		// keep their normal handling.
		server.route("/clicktodial/roamingcaller_cb.php", service, e -> {
			throw new IOException("the connection drops");
		});
	}

	/** The launcher's join by PIN. */
	private static void joinByPin(final PanatonActivity launcher, final String pin) {
		launcher.findViewById(R.id.wBtnJoin).performClick();
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dep_text)).setText(pin);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	/** Delivers the server's pushes to a phone, Ann's unless named, as GCM RECEIVE broadcasts, one at a time. */
	private void deliverPushes() {
		deliverPushes("+15550001");
	}

	private void deliverPushes(final String phone) {
		// Each payload is broadcast and handled by the push service before the next, so pushes
		// keep their order.
		for (String payload : server.calls.takePushes(phone)) {
			app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app().getPackageName())
					.addCategory(app().getPackageName()).putExtra("payload", payload));
			runPushService();
		}
	}

	/** The call the screen shows (its room appears once the server made the call a conference). */
	private static CallDetails call(final CallControllActivity screen) {
		// Read by reflection from the screen's call field.
		return (CallDetails) field(screen, "call");
	}

	private static List<ConferenceParticipant.CallStatus> statuses(final CallControllActivity screen) {
		// Reads each row's status in adapter order, row 0 first.
		ListAdapter rows = screen.getListAdapter();
		List<ConferenceParticipant.CallStatus> statuses = new ArrayList<ConferenceParticipant.CallStatus>();
		for (int i = 0; i < rows.getCount(); i++) {
			statuses.add(((ConferenceParticipant) rows.getItem(i)).getStatus());
		}
		return statuses;
	}
}
