package com.welmedex.android.roamingcaller;

import static com.welmedex.android.model.ConferenceParticipant.CallStatus.CONNECTED;
import static com.welmedex.android.model.ConferenceParticipant.CallStatus.CONNECTED_OPTIONAL;
import static com.welmedex.android.model.ConferenceParticipant.CallStatus.DISCONNECTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.net.sip.SipAudioCall;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import com.welmedex.android.model.CallDetails;
import com.welmedex.android.model.ConferenceParticipant;
import com.welmedex.android.model.Phone;
import com.welmedex.android.model.UserProxy;

import server.ConferenceServer;
import server.ConferenceServer.User;

/** The call jobs: the call screen, its tasks and pushes against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {

	private ConferenceServer server;
	private UserProxy user;

	@Before
	public void start() throws Exception {
		for (String name : new String[] { "sip", "startMonitorCallTask", "startSingleCallTask", "prepareConfTask" }) {
			Field field = CallControllActivity.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		Field instance = UserProxy.class.getDeclaredField("_instance");
		instance.setAccessible(true);
		instance.set(null, null);
		server = ConferenceServer.start();
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void twoPartyCallIsDialledAnsweredAndStopped() {
		signIn("ann@example.com", "+15550001");
		CallControllActivity screen = open(callTo(CallDetails.Action.START_CALLBACK, "Bob", "+15550002"));
		await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(screen.getString(R.string.dialing)));
		await(() -> statuses(screen).equals(Arrays.asList(CONNECTED, CONNECTED)));

		shadowOf(screen).clickMenuItem(CallControllActivity.STOP_ID);
		press(AlertDialog.BUTTON_POSITIVE);
		await(screen::isFinishing);
		assertEquals(screen.getString(R.string.call_end), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void conferenceRunsWithQuickActionsAndStops() {
		signIn("ann@example.com", "+15550001");
		CallControllActivity screen = open(callTo(CallDetails.Action.START_CALLBACK, "Bob", "+15550002", "Carol", "+15550003"));
		await(() -> statuses(screen).equals(Arrays.asList(CONNECTED, CONNECTED, CONNECTED)));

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
		press(AlertDialog.BUTTON_POSITIVE);
		await(() -> screen.getString(R.string.invited).equals(ShadowToast.getTextOfLatestToast()));
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("+15550003", sms.getDestinationAddress());
		assertTrue(sms.getText(), sms.getText().startsWith("Ann invites you") && sms.getText().contains("+12125550140"));
		tap(screen, 2, "Call");
		await(() -> statuses(screen).equals(Arrays.asList(CONNECTED, CONNECTED, CONNECTED)));

		shadowOf(screen).clickMenuItem(CallControllActivity.CALL_ID);
		await(() -> statuses(screen).get(0) == DISCONNECTED);
		shadowOf(screen).clickMenuItem(CallControllActivity.STOP_ID);
		press(AlertDialog.BUTTON_POSITIVE);
		await(screen::isFinishing);
	}

	@Test
	public void participantsAddedToATwoPartyCallMakeItAConference() {
		signIn("ann@example.com", "+15550001");
		CallControllActivity screen = open(callTo(CallDetails.Action.START_CALLBACK, "Bob", "+15550002"));
		await(() -> statuses(screen).equals(Arrays.asList(CONNECTED, CONNECTED)));

		shadowOf(screen).clickMenuItem(CallControllActivity.ADD_ID);
		Intent contacts = shadowOf(screen).getNextStartedActivity();
		assertEquals("com.welmedex.android.roamingcaller.ContactsActivity", contacts.getComponent().getClassName());
		ArrayList<ConferenceParticipant> picked = callTo(null, "Bob", "+15550002", "Carol", "+15550003").getParticipants();
		picked.remove(0);
		shadowOf(screen).receiveResult(contacts, Activity.RESULT_OK,
				new Intent().putExtra("com.welmedex.android.roamingcaller.Conference.Participants", picked));
		assertEquals(Arrays.asList(CONNECTED, CONNECTED, DISCONNECTED), statuses(screen));
		await(() -> call(screen).getRoomID() != null);
		tap(screen, 2, "Call");
		await(() -> statuses(screen).equals(Arrays.asList(CONNECTED, CONNECTED, CONNECTED)));
	}

	@Test
	public void audioOptionsDialCallOverInternetAndCallMe() {
		User ann = signIn("ann@example.com", "+15550001");
		CallControllActivity screen = open(callTo(CallDetails.Action.START_CALLBACK, "Bob", "+15550002", "Carol", "+15550003"));
		await(() -> statuses(screen).equals(Arrays.asList(CONNECTED, CONNECTED, CONNECTED)));
		shadowOf(screen).clickMenuItem(CallControllActivity.CALL_ID);
		await(() -> statuses(screen).get(0) == DISCONNECTED);

		audioOption(screen, R.id.qco_dial_btn);
		Intent dial = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:+12125550140", dial.getDataString());

		audioOption(screen, R.id.qco_call_internet_btn);
		assertEquals(ann.pin, SipAudioCall.getLastCall().getSentDtmf());
		assertTrue(SipAudioCall.getLastCall().isInCall());
		assertEquals(1, shadowOf((NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE)).size());

		audioOption(screen, R.id.qco_call_me_btn);
		await(() -> statuses(screen).equals(Arrays.asList(CONNECTED, CONNECTED, CONNECTED)));
	}

	@Test
	public void guestJoinsByPinConnectsAndLeaves() throws Exception {
		account("ann@example.com", "+15550001");
		String carol = ann("5&sNumExt=1&sConfExt0=%2B15550003&sName0=Carol", "conf-participant-pin0");
		PanatonActivity launcher = Robolectric.setupActivity(PanatonActivity.class);
		joinByPin(launcher, carol);
		await(() -> launcher.getString(R.string.hint_conf_not_started).equals(message()));
		joinByPin(launcher, "999");
		await(() -> "No conference has this PIN.".equals(message()));

		ann("6&sRoom=7001", null);
		ann("3&sRoom=7001", null);
		String bob = ann("31&sRoom=7001&sNumber=%2B15550002&sName=Bob", "conf-participant-pin");
		joinByPin(launcher, bob);
		await(() -> shadowOf(launcher).peekNextStartedActivity() != null);
		CallControllActivity screen = Robolectric.buildActivity(CallControllActivity.class,
				shadowOf(launcher).getNextStartedActivity()).setup().get();
		assertEquals(Arrays.asList(CONNECTED, CONNECTED, DISCONNECTED), statuses(screen));
		await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.qco_call_me_btn) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.qco_call_me_btn).performClick();
		await(() -> statuses(screen).get(2) == CONNECTED);
		assertEquals("+15550001,+15550003,+15550002", ann("3&sRoom=7001", "conf-participants"));
		long renewed = System.currentTimeMillis() + 1500;
		await(() -> System.currentTimeMillis() > renewed);
		ann("12&sRoom=7001&sNumber=%2B15550003", null);
		await(() -> statuses(screen).equals(Arrays.asList(CONNECTED, DISCONNECTED, CONNECTED)));

		shadowOf(screen).clickMenuItem(CallControllActivity.STOP_ID);
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(screen.isFinishing());
		await(() -> "+15550001".equals(ann("3&sRoom=7001", "conf-participants")));
	}

	// ------------------------------------------------------------------ helpers

	/** A request of Ann's phone to roamingcaller_cb.php (sService and parameters); one answer header. */
	private String ann(final String service, final String header) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(server.url()
					+ "/clicktodial/roamingcaller_cb.php?sExt=%2B15550001&sPassword=secret&sService=" + service).openConnection();
			assertEquals(null, c.getHeaderField("error-response"));
			return c.getHeaderField(header);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The launcher's join by PIN. */
	private static void joinByPin(final PanatonActivity launcher, final String pin) {
		launcher.findViewById(R.id.wBtnJoin).performClick();
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dep_text)).setText(pin);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	/** The message of the latest alert dialog. */
	private static String message() {
		TextView text = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
		return text == null ? null : text.getText().toString();
	}

	/** Opens the audio options (Dial in the menu) and presses one of them. */
	private static void audioOption(final CallControllActivity screen, final int button) {
		Dialog before = ShadowDialog.getLatestDialog();
		shadowOf(screen).clickMenuItem(CallControllActivity.CALL_ID);
		await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
		assertTrue(ShadowDialog.getLatestDialog().findViewById(button).isShown());
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a participant's row and then the QuickAction item titled choice; returns the titles. */
	private static List<String> tap(final CallControllActivity screen, final int row, final String choice) {
		ListView list = screen.getListView();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
		list.performItemClick(list.getChildAt(row), row, row);
		ViewGroup items = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.qa_tracks);
		List<String> titles = new ArrayList<String>();
		View chosen = null;
		for (int i = 0; i < items.getChildCount(); i++) {
			titles.add(((TextView) items.getChildAt(i).findViewById(R.id.qa_title)).getText().toString());
			chosen = titles.get(i).equals(choice) ? items.getChildAt(i) : chosen;
		}
		chosen.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return titles;
	}

	/** An account with a callback plan, signed in on this device. */
	private User signIn(final String email, final String phone) {
		User account = account(email, phone);
		user = UserProxy.instance(RuntimeEnvironment.getApplication()
				.getSharedPreferences("ROAMING_CALLER", Context.MODE_PRIVATE));
		assertEquals("", user.logon(email, "secret"));
		return account;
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
		account.endTime = System.currentTimeMillis() + 86400000L;
		account.phones.add(phone);
		server.users.add(account);
		return account;
	}

	/** The call CreateActivity starts: the user first, then the participants (name, phone pairs). */
	private CallDetails callTo(final CallDetails.Action action, final String... people) {
		CallDetails call = new CallDetails(null, null, "Weekly", user.getOwnNumber(), null, false,
				new ArrayList<ConferenceParticipant>());
		call.getParticipants().add(participant(user.getClientId(), user.getName(), user.getOwnNumber()));
		for (int i = 0; i < people.length; i += 2) {
			call.getParticipants().add(participant(String.valueOf(i), people[i], people[i + 1]));
		}
		call.setAction(action);
		return call;
	}

	private static ConferenceParticipant participant(final String id, final String name, final String phone) {
		ConferenceParticipant p = new ConferenceParticipant();
		p.setId(id);
		p.setName(name);
		p.setEmail(name.toLowerCase() + "@example.com");
		p.setPhone(new Phone(phone, "primary"));
		return p;
	}

	private static CallControllActivity open(final CallDetails call) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CallControllActivity.class);
		intent.putExtra("com.welmedex.android.roamingcaller.Conference.CallDetails", call);
		return Robolectric.buildActivity(CallControllActivity.class, intent).setup().get();
	}

	/** The call the screen shows (its room appears once the server made the call a conference). */
	private static CallDetails call(final CallControllActivity screen) {
		try {
			Field call = CallControllActivity.class.getDeclaredField("call");
			call.setAccessible(true);
			return (CallDetails) call.get(screen);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static List<ConferenceParticipant.CallStatus> statuses(final CallControllActivity screen) {
		ListAdapter rows = screen.getListAdapter();
		List<ConferenceParticipant.CallStatus> statuses = new ArrayList<ConferenceParticipant.CallStatus>();
		for (int i = 0; i < rows.getCount(); i++) {
			statuses.add(((ConferenceParticipant) rows.getItem(i)).getStatus());
		}
		return statuses;
	}

	private static void press(final int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (the app's work runs on other threads). */
	private static void await(final BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
