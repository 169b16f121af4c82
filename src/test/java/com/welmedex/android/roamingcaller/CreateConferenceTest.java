/*
 * Drives the conference creation screens under Robolectric against a ConferenceServer, with an
 * account signed in through UserProxy before each case. Each case builds activities with run() or
 * open() and switches tabs with tab(). It fills forms through the Screens helpers and the picker
 * dialogs. It then checks what the server returns through read(), or what one screen hands back to
 * another through back(). The started intent must be taken with getNextStartedActivity before the
 * child screen is built, because back() needs it to deliver the result. The default time zone is
 * shared JVM state: it is set per case and restored afterwards, and several expected values depend
 * on which zone is current when a form is saved or reopened.
 */
package com.welmedex.android.roamingcaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.welmedex.android.roamingcaller.Screens.await;
import static com.welmedex.android.roamingcaller.Screens.menu;
import static com.welmedex.android.roamingcaller.Screens.message;
import static com.welmedex.android.roamingcaller.Screens.prefs;
import static com.welmedex.android.roamingcaller.Screens.press;
import static com.welmedex.android.roamingcaller.Screens.quick;
import static com.welmedex.android.roamingcaller.Screens.startSignedOut;
import static com.welmedex.android.roamingcaller.Screens.type;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.welmedex.android.model.CallDetails;
import com.welmedex.android.model.ConferenceParticipant;
import com.welmedex.android.model.Phone;
import com.welmedex.android.model.RecurrenceInfo;
import com.welmedex.android.model.ScheduledConference;
import com.welmedex.android.model.UserProxy;
import com.welmedex.android.model.task.ReadSchedules;
import com.welmedex.android.roamingcaller.fragment.ParticipantsFragment;
import com.welmedex.android.roamingcaller.fragment.ScheduleFragment;

import server.ConferenceServer;

/** Creating and scheduling conferences against the conference server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CreateConferenceTest {

	/** How far the main looper's clock moves on at each idle here. */
	private static final Duration STEP = Duration.ofMillis(50);

	/**
	 * Started signed-out for each case; its users list holds the accounts logon can succeed with,
	 * and stop() shuts it down after the case.
	 */
	private ConferenceServer server;
	/**
	 * Signed in by signIn(); startACallNow signs in again through it after changing the account on
	 * the server.
	 */
	private UserProxy user;
	private final TimeZone zone = TimeZone.getDefault();

	/**
	 * Registers one account with a phone, PIN, dial-in number, recording and SMS, then signs in
	 * through UserProxy; the assertion expects an empty string from logon, so any other return
	 * fails the case before it starts.
	 */
	@Before
	public void signIn() throws Exception {
		// A zone of the app's own table: the Schedule tab puts any other into that (static) table.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		server = startSignedOut();
		ConferenceServer.User account = new ConferenceServer.User();
		account.email = "ann@example.com";
		account.password = "secret";
		account.name = "Ann";
		account.phones.add("+15550001");
		account.pin = "4242";
		account.dialIn = "+18005550100";
		account.recording = true;
		account.sms = true;
		// The account must be in server.users before logon runs, or the sign-in below has nothing
		// to match.
		server.users.add(account);
		user = UserProxy.instance(prefs());
		assertEquals("", user.logon("ann@example.com", "secret"));
	}

	@After
	public void stop() {
		// The zone is restored first, since every case changes the JVM-wide default.
		TimeZone.setDefault(zone);
		server.stop();
	}

	/**
	 * Walks a one-off conference through Home's create item: saving is refused first without a
	 * name, then without participants. After date, time, zone, duration, reminder and four check
	 * boxes are set, the save succeeds and Home lists the conference with each of those values.
	 */
	@Test
	public void oneOffConference() throws Exception {
		HomeActivity home = run(HomeActivity.class, null);
		menu(STEP, home, home.getString(R.string.create));
		// Taken here because back() needs the same intent later to return the create screen's
		// result to Home.
		Intent request = shadowOf(home).getNextStartedActivity();
		ActivityController<CreateActivity> opened = Robolectric.buildActivity(CreateActivity.class, request).setup();
		CreateActivity create = opened.get();
		// Tab 1 is the Schedule tab and tab 0 the participants list, as the saves and addByHand
		// calls in this class show.
		tab(create, 1);
		menu(STEP, create, ScheduleFragment.SAVE_ID);
		assertEquals(create.getString(R.string.err_no_conf_name), message());
		type(create, R.id.ScheduledConfDescription, "Budget review");
		menu(STEP, create, ScheduleFragment.SAVE_ID);
		assertEquals(create.getString(R.string.no_participants), message());
		tab(create, 0);
		// On the "bg" network that addByHand sets, "888123456" is stored as "+359888123456", which
		// the last assertion checks.
		addByHand(create, "Bob", "bob@example.com", "888123456");
		tab(create, 1);
		create.findViewById(R.id.scheduleDate).performClick();
		idle();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar.MAY is passed because the picker counts months from zero.
		date.updateDate(2031, Calendar.MAY, 20);
		date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		idle();
		create.findViewById(R.id.scheduleTime).performClick();
		idle();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(14, 30);
		time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		idle();
		Spinner zones = (Spinner) create.findViewById(R.id.TimeZones);
		// The zone is chosen by its label's position in the adapter, not a fixed index; the saved
		// conference must carry "America/Denver" for it.
		select(create, R.id.TimeZones, ((ArrayAdapter<String>) zones.getAdapter()).getPosition("Mountain Time (-7)"));
		// Position 45 of the duration spinner and position 15 of the reminder spinner are expected
		// back as 45 and 15 minutes.
		select(create, R.id.durationSpinner, 45);
		select(create, R.id.reminderSpinner, 15);
		// Each click toggles its box. Record, e-mail and SMS end checked, and wait-for-host, which
		// the form starts checked, ends unchecked, as the assertions below require.
		for (int box : new int[] {R.id.shouldRecordScheduledConf, R.id.ShouldSendEmail, R.id.shouldSendSMS,
				R.id.scheduleWaitHostCheckBox}) {
			create.findViewById(box).performClick();
		}
		// The save is sent and the activity recreated while the lock is held, so the result has to
		// reach the recreated instance. create is reassigned so that the wait and the result check
		// look at that instance.
		synchronized (server) { // the server answers once the screen has turned
			menu(STEP, create, ScheduleFragment.SAVE_ID);
			create = opened.recreate().get();
		}
		await(STEP, create::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());

		// Calendar.getInstance keeps the current milliseconds, so the comparison below is to the
		// whole second. It also uses the default zone (New York here), so the expected instant is
		// 14:30 in the device's zone, not in Mountain Time.
		Calendar start = Calendar.getInstance();
		start.set(2031, Calendar.MAY, 20, 14, 30, 0);
		// Handing the result to Home makes it read the list again; rows() is -1 until list and
		// adapter exist, so the wait cannot pass early.
		back(home, request, create);
		await(STEP, () -> rows(list(home)) == 1);
		ScheduledConference conf = (ScheduledConference) home.getListAdapter().getItem(0);
		assertEquals("Budget review", conf.getName());
		assertEquals(start.getTimeInMillis() / 1000, conf.getStartTime() / 1000);
		assertEquals("America/Denver", conf.getTimeZoneID());
		assertEquals(45, conf.getDurationInMinutes());
		assertEquals(15, conf.getAlertMinutes());
		assertTrue(conf.shouldRecord() && conf.isShouldSendEmail() && conf.isShouldSendSMS());
		assertFalse(conf.isShouldWaitHost());
		assertEquals(null, conf.getRecurrence());
		assertEquals("Bob", conf.getParticipants().get(0).getName());
		assertEquals("+359888123456", conf.getParticipants().get(0).getPhone().getPhone());
	}

	/**
	 * Saves one conference per row of cases and checks each rule's readable text and end date as
	 * read back from the server, then reopens it in another zone.
	 */
	@Test
	public void everyRecurrenceIsSavedAndReadBackAlike() throws Exception {
		// schedule() interprets each middle cell. "id=2" picks list item 2, "id=2031-07-04" sets
		// the date picker, "id=02:00" sets the time picker, and a bare id is just clicked. For
		// example, item 2 of dayIntervalButton yields "Every 3 days".
		String[][] cases = { // spinner position, then taps "button=item" or "radio", expected rule
				{"1", "dayIntervalButton=2", "Every 3 days"},
				{"1", "weekdayRadioButton", "Every weekday"},
				{"1", "scheduleDate=2031-01-15", "scheduleTime=02:00", "Every 1 day"}, // at midnight GMT
				{"2", "weekRecurButton=1", "moCheckBox", "weCheckBox", "Every 2 weeks; on Monday , Wednesday"},
				{"3", "dayOfMonthButton=14", "Every 1 month; on day 15"},
				{"3", "monthButton=2", "whichDayOfWeekRadio", "whichDayOfWeekButton=1", "dayOfWeekButton=2",
						"Every 3 months; on the second Tuesday"},
				{"4", "dayMonthButton=2031-07-04", "repeatUntilRadio", "repeatDateButton=2035-01-31",
						"Every 1 year; on  July 4"},
				{"4", "whichDayOfYearRadio", "whichDayOfWeekYear=4", "dayOfWeekYear=5", "whichMonth=2",
						"Every 1 year; on the last Friday of March"}};
		for (int n = 0; n < cases.length; n++) {
			String[] c = cases[n];
			TimeZone.setDefault(TimeZone.getTimeZone("Europe/Helsinki")); // saved east of GMT, opened west of it
			// copyOfRange(c, 1, c.length - 1) drops the spinner position and the expected rule,
			// leaving only the taps; for the first row that is {"dayIntervalButton=2"}.
			CreateActivity create = schedule("Series " + n, Integer.parseInt(c[0]), Arrays.copyOfRange(c, 1, c.length - 1));
			save(create);
			ScheduledConference conf = find(read(), "Series " + n);
			String rule = c[c.length - 1];
			assertEquals(rule, conf.getRecurrence().getReadableRule());
			// Only the yearly row whose rule contains "July" taps repeatUntilRadio, so that word
			// marks the one case expecting an end date of 2035-01-31; every other case expects
			// null.
			boolean until = rule.contains("July");
			assertEquals(until ? "2035-01-31" : null, conf.getRecurrence().getRangeEndDate() == null ? null
					: RecurrenceInfo.dateFmtGMT.format(conf.getRecurrence().getRangeEndDate()));
			// Each saved series must still have an occurrence after now, whatever start date its
			// taps chose.
			assertTrue(conf.getRecurrence().getNextScheduledTime() > System.currentTimeMillis());
			// Opened again, the form shows the same rule.
			TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
			// open() builds the form from the conference as read back, now in New York time, the
			// way Home's edit does.
			create = open(conf);
			tab(create, 1);
			// The end-date button must show the saved date exactly when the rule has one.
			assertEquals(until, ((TextView) create.findViewById(R.id.repeatDateButton)).getText().equals("2035-01-31"));
			tab(create, 0);
			// The rule is checked again after the form has loaded it and the tabs have switched.
			assertEquals(rule, conf.getRecurrence().getReadableRule());
			assertEquals(until, conf.getRecurrence().getRangeEndDate() != null);
		}
	}

	/**
	 * Edits a two-day series first as a whole, then one occurrence of it. The occurrence must come
	 * back as its own conference without a rule, linked to the series. Reusing its list row for
	 * the series must hide the exception icon.
	 */
	@Test
	public void editTheSeriesOrOneOccurrenceFromHome() throws Exception {
		// LocalDate.toString gives the yyyy-MM-dd form that schedule() splits on "-"; item 1 of
		// dayIntervalButton is read back below as "Every 2 days".
		save(schedule("Standup", 1, "dayIntervalButton=1", "scheduleDate=" + LocalDate.now().minusDays(14)));
		HomeActivity home = run(HomeActivity.class, null);
		await(STEP, () -> rows(list(home)) == 1);
		quick(STEP, list(home), 0, home.getString(R.string.edit));
		// The positive answer opens the whole series for editing; the negative answer, used later,
		// opens one occurrence.
		press(STEP, AlertDialog.BUTTON_POSITIVE);
		Intent edit = shadowOf(home).getNextStartedActivity();
		CreateActivity create = run(CreateActivity.class, edit);
		tab(create, 1);
		type(create, R.id.ScheduledConfDescription, "Standup, room 2");
		select(create, R.id.durationSpinner, 20);
		save(create);
		// Captured before back() so that the wait below can tell when Home has replaced the item
		// with a freshly read one.
		Object shown = home.getListAdapter().getItem(0); // the object the form edited
		back(home, edit, create);
		await(STEP, () -> home.getListAdapter().getItem(0) != shown);
		ScheduledConference series = (ScheduledConference) home.getListAdapter().getItem(0);
		assertEquals(20, series.getDurationInMinutes());
		assertEquals("Every 2 days", series.getRecurrence().getReadableRule());

		quick(STEP, list(home), 0, home.getString(R.string.edit));
		press(STEP, AlertDialog.BUTTON_NEGATIVE);
		edit = shadowOf(home).getNextStartedActivity();
		create = run(CreateActivity.class, edit);
		tab(create, 1);
		// When a single occurrence is edited, the repetition spinner must be disabled.
		assertFalse(create.findViewById(R.id.RepetitionSpinner).isEnabled());
		type(create, R.id.ScheduledConfDescription, "Standup, moved");
		save(create);
		back(home, edit, create);
		await(STEP, () -> home.getListAdapter().getCount() == 2);
		ArrayList<ScheduledConference> listed = read();
		ScheduledConference moved = find(listed, "Standup, moved");
		// The moved occurrence points at the series through getParentId, has no rule of its own,
		// and starts at what was the series' next occurrence when series was read.
		assertEquals(series.getId(), moved.getParentId());
		assertEquals(null, moved.getRecurrence());
		assertEquals(series.getRecurrence().getNextScheduledTime() / 1000, moved.getStartTime() / 1000);
		// After the exception, the remaining series' next occurrence must come later than the
		// moved one.
		assertTrue(find(listed, "Standup, room 2").getRecurrence().getNextScheduledTime() > moved.getStartTime());
		// The moved occurrence's row, reused for the series, shows the series' icon only.
		int at = moved.getName().equals(((ScheduledConference) home.getListAdapter().getItem(0)).getName()) ? 0 : 1;
		// The inner getView draws the moved occurrence's row, which is then passed as convertView
		// for the series' row at index 1 - at.
		View row = home.getListAdapter().getView(1 - at, home.getListAdapter().getView(at, null, list(home)), list(home));
		assertEquals(View.GONE, row.findViewById(R.id.recurrence_exception_image).getVisibility());
	}

	/**
	 * Picks participants from a contacts provider by tapping, searching and using the starred tab.
	 * Then it checks the participant limit and the add screen's e-mail checks, and finally edits
	 * and removes participants from the list.
	 */
	@Test
	public void participantsFromContactsByHandAndTheirOptions() throws Exception {
		// Registers ContactsProvider under ContactsContract.AUTHORITY, so queries to that
		// authority are answered from its in-memory tables.
		ContactsProvider contacts = Robolectric.setupContentProvider(ContactsProvider.class,
				android.provider.ContactsContract.AUTHORITY);
		// The first contact has two phones; the options screen later picks the second by spinner
		// position 1.
		contacts.add(1, "Bob Stone", true, "bob@example.com", "+359888111", "+359888222");
		contacts.add(2, "Carol King", false, "carol@example.com", "+359888333");
		// Only contacts 1 and 3 are starred, which is why the starred tab shows 2 rows; contact 3
		// gets no e-mail row.
		contacts.add(3, "Dave Miller", true, null, "+359888444");
		CreateActivity create = run(CreateActivity.class, null);
		menu(STEP, create, ParticipantsFragment.CONTACTS_ID);
		Intent request = shadowOf(create).getNextStartedActivity();
		ContactsActivity book = run(ContactsActivity.class, request);
		await(STEP, () -> rows(list(book)) == 3);
		clickRow(list(book), "Bob Stone");
		list(book).getAdapter().getView(0, null, list(book)); // Bob's row drawn again
		// "car" narrows the list to the one matching contact; the empty query afterwards brings
		// back the full list before the tab switch.
		searchFor(book, "car");
		await(STEP, () -> rows(list(book)) == 1);
		clickRow(list(book), "Carol King");
		searchFor(book, "");
		tab(book, 1);
		await(STEP, () -> rows(list(book)) == 2); // starred: Bob and Dave
		clickRow(list(book), "Dave Miller");
		menu(STEP, book, 1);
		// All three picks, made across the search and the starred tab, come back together in one
		// serialized list under this extra.
		assertEquals(3, ((ArrayList<?>) shadowOf(book).getResultIntent()
				.getSerializableExtra("com.welmedex.android.roamingcaller.Conference.Participants")).size());
		back(create, request, book);
		assertEquals(3, rows(list(create)));
		ConferenceParticipant bob = (ConferenceParticipant) list(create).getAdapter().getItem(0);
		assertEquals("Bob Stone", bob.getName());
		assertEquals("bob@example.com", bob.getEmail());
		assertEquals(2, bob.getPhones().size());

		// MaxUsers is 4: the organizer and 3 participants.
		addByHand(create, "Eve", "eve@example.com", "888123456");
		assertEquals(create.getString(R.string.hint_maximum_users), ShadowToast.getTextOfLatestToast());
		assertEquals(3, rows(list(create)));

		// The add screen's checks, with no network country known.
		shadowOf((TelephonyManager) create.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso(null);
		menu(STEP, create, ParticipantsFragment.ADD_ID);
		// started() checks that the add item opened ParticipantAddActivity before building it from
		// that intent.
		ParticipantAddActivity add = started(create, ParticipantAddActivity.class);
		menu(STEP, add, 1);
		assertEquals(add.getString(R.string.err_no_email), message());
		type(add, R.id.ap_email, "eve@");
		menu(STEP, add, 1);
		assertEquals(add.getString(R.string.err_not_valid_email), message());
		type(add, R.id.ap_email, "eve@example.com");
		menu(STEP, add, 1);
		// With a valid e-mail the screen finishes even though no name or number was typed.
		assertTrue(add.isFinishing());

		quick(STEP, list(create), 0, create.getString(R.string.options));
		request = shadowOf(create).getNextStartedActivity();
		ParticipantOptionsActivity options = run(ParticipantOptionsActivity.class, request);
		// Position 1 selects the contact's second phone, "+359888222", which the assertion below
		// expects.
		select(options, R.id.po_phones, 1);
		type(options, R.id.po_email, "bob@work.example.com");
		options.findViewById(R.id.po_send_sms).performClick();
		menu(STEP, options, 1);
		back(create, request, options);
		bob = (ConferenceParticipant) list(create).getAdapter().getItem(0);
		assertEquals("+359888222", bob.getPhone().getPhone());
		assertEquals("bob@work.example.com", bob.getEmail());
		assertTrue(bob.shouldSendSMS());

		// Removing row 1 drops the second contact, so the third one moves up to index 1.
		quick(STEP, list(create), 1, create.getString(R.string.remove));
		assertEquals(2, rows(list(create)));
		assertEquals("Dave Miller", ((ConferenceParticipant) list(create).getAdapter().getItem(1)).getName());
	}

	/**
	 * Adds two participants by hand and marks only the last one for SMS. Saving must send that
	 * participant an SMS with the invitation text.
	 */
	@Test
	public void smsInvitationsGoToTheMarkedParticipants() throws Exception {
		CreateActivity create = schedule("Launch", 0);
		tab(create, 0);
		addByHand(create, "Carl", "", "888100200");
		addByHand(create, "Dina", "", "888300400");
		// Row 2 is the second participant added here, after the one preset by schedule() and the
		// first hand-added one.
		quick(STEP, list(create), 2, create.getString(R.string.options));
		Intent request = shadowOf(create).getNextStartedActivity();
		ParticipantOptionsActivity options = run(ParticipantOptionsActivity.class, request);
		options.findViewById(R.id.po_send_sms).performClick();
		menu(STEP, options, 1);
		back(create, request, options);
		tab(create, 1);
		save(create);
		ScheduledConference conf = find(read(), "Launch");
		assertEquals("+359888100200", conf.getParticipants().get(1).getPhone().getPhone());
		// Only the last sent message is visible, so the assertion checks that the marked
		// participant's SMS was the last one sent.
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault())
				.getLastSentTextMessageParams();
		assertEquals("+359888300400", sms.getDestinationAddress());
		// The expected text formats sms_message with the organizer's name, the start with its
		// zone, the account's dial-in number and that participant's PIN.
		assertEquals(create.getString(R.string.sms_message, "Ann", conf.getStartTimeWithZone(), "+18005550100",
				conf.getParticipants().get(2).getPin()), sms.getText());
	}

	/**
	 * A zone 14 hours ahead lies east of every entry in the app's zone table; the saved conference
	 * must keep that zone's own ID.
	 */
	@Test
	public void aZoneEastOfEveryListedOneIsKept() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati")); // +14
		save(schedule("Island", 0));
		assertEquals("Pacific/Kiritimati", find(read(), "Island").getTimeZoneID());
	}

	/**
	 * Dials from the create screen. With no participants it refuses. Without callback it asks
	 * about SMS, saves a conference a minute ahead and opens the audio options. With callback it
	 * opens the call screen at once.
	 */
	@Test
	public void startACallNow() throws Exception {
		CreateActivity create = run(CreateActivity.class, null);
		menu(STEP, create, ParticipantsFragment.DIAL_ID);
		assertEquals(create.getString(R.string.no_participants), ShadowToast.getTextOfLatestToast());

		// Without callback: asks about SMS, saves it as starting now, opens the audio options.
		create = schedule("", 0);
		tab(create, 0);
		// This participant has no number, so the SMS asserted below goes to the preset
		// participant's number.
		addByHand(create, "Eve", "eve@example.com", "");
		menu(STEP, create, ParticipantsFragment.DIAL_ID);
		assertEquals(create.getString(R.string.sms_send_confirm), message());
		press(STEP, AlertDialog.BUTTON_POSITIVE);
		// The lambda needs an effectively final reference, and create is reassigned further down.
		final CreateActivity c = create;
		await(STEP, () -> shadowOf(c).peekNextStartedActivity() != null);
		// The call lists the organizer's source phone first and the preset participant second.
		CallDetails call = call(shadowOf(create).getNextStartedActivity());
		assertEquals(CallDetails.Action.SHOW_AUDIO_OPTIONS, call.getAction());
		assertEquals("+15550001", call.getParticipants().get(0).getPhone().getPhone());
		assertEquals("Bob", call.getParticipants().get(1).getName());
		// An empty name is saved as the app's name, which is how the conference is found here.
		ScheduledConference conf = find(read(), create.getString(R.string.app_name));
		// The start must be about one minute after now: |start − now − 60000| must stay under
		// 10000 ms, so, for example, a start 62 s ahead passes.
		assertTrue(Math.abs(conf.getStartTime() - System.currentTimeMillis() - 60000) < 10000);
		assertEquals("+359888123456", shadowOf(SmsManager.getDefault())
				.getLastSentTextMessageParams().getDestinationAddress());

		// With callback: the call screen opens at once.
		server.users.get(0).callback = true;
		// Signing in again is what lets the app see the callback flag just set on the server
		// account.
		assertEquals("", user.logon("ann@example.com", "secret"));
		create = schedule("Quick call", 0);
		tab(create, 0);
		menu(STEP, create, ParticipantsFragment.DIAL_ID);
		call = call(shadowOf(create).getNextStartedActivity());
		assertEquals(CallDetails.Action.START_CALLBACK, call.getAction());
		assertEquals("Quick call", call.getName());
		// Two participants: the organizer first, then the preset participant.
		assertEquals(2, call.getParticipants().size());
		assertEquals("Ann", call.getParticipants().get(0).getName());
	}

	// ---- helpers

	/** A contacts provider on the device: contacts with their phones and emails. */
	public static class ContactsProvider extends ContentProvider {
		/**
		 * Created in onCreate and used by add() and query(), so the provider must be set up before
		 * add() is called.
		 */
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// A null path gives an in-memory database, which holds nothing beyond this provider's
			// lifetime.
			db = SQLiteDatabase.create(null);
			// Columns are named as in ContactsContract, so projections, selections and sort orders
			// written against it run on these tables.
			db.execSQL("create table contacts (_id integer primary key, display_name text, starred integer)");
			db.execSQL("create table phones (contact_id integer, display_name text, data1 text, data2 integer)");
			db.execSQL("create table emails (contact_id integer, data1 text)");
			return true;
		}

		/**
		 * Inserts one contacts row, one phone row per number, each repeating the name with type 2,
		 * and an e-mail row only when email isn't null.
		 */
		void add(final int id, final String name, final boolean starred, final String email, final String... phones) {
			db.execSQL("insert into contacts values (?, ?, ?)", new Object[] {id, name, starred ? 1 : 0});
			for (String phone : phones) {
				db.execSQL("insert into phones values (?, ?, ?, 2)", new Object[] {id, name, phone});
			}
			if (email != null) {
				db.execSQL("insert into emails values (?, ?)", new Object[] {id, email});
			}
		}

		@Override
		public Cursor query(final Uri uri, final String[] projection,
				final String selection, final String[] args, final String order) {
			List<String> path = uri.getPathSegments();
			// Accepts a single segment such as "contacts", or "data" followed by one more segment
			// such as "data/phones". Any other shape returns null, and the last segment names the
			// table.
			if (path.size() != (path.get(0).equals("data") ? 2 : 1)) {
				return null; // photos
			}
			// " COLLATE LOCALIZED" is removed from the sort order so SQLite gets a plain ORDER BY;
			// a null order means no ordering.
			return db.query(path.get(path.size() - 1), projection, selection, args, null, null,
					order == null ? null : order.replace(" COLLATE LOCALIZED", ""));
		}

		/**
		 * The remaining operations do nothing; contacts are only written through add().
		 */
		public String getType(final Uri uri) { return null; }
		public Uri insert(final Uri uri, final ContentValues v) { return null; }
		public int delete(final Uri uri, final String s, final String[] a) { return 0; }
		public int update(final Uri uri, final ContentValues v, final String s, final String[] a) { return 0; }
	}

	/** The list the screen shows. */
	private static ListView list(final Activity activity) {
		ArrayDeque<View> views = new ArrayDeque<View>();
		views.add(activity.getWindow().getDecorView());
		while (!views.isEmpty()) {
			View v = views.poll();
			if (v instanceof ListView && v.isShown()) {
				return (ListView) v;
			}
			// The instanceof test in the loop condition makes leaf views add nothing to the queue.
			for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
				views.add(((ViewGroup) v).getChildAt(i));
			}
		}
		return null;
	}

	private static int rows(final ListView list) {
		// -1 means no list or no adapter yet, so waits such as rows(...) == 1 keep polling instead
		// of failing on null.
		return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getCount();
	}

	/** Taps the row showing the text. */
	private static void clickRow(final ListView list, final String text) {
		// populateItems makes the ListView create its child rows so findViewById can reach them;
		// every row must contain R.id.contact_name.
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = (TextView) list.getChildAt(i).findViewById(R.id.contact_name);
			if (name.getText().toString().equals(text)) {
				shadowOf(list).performItemClick(i);
				idle();
				return;
			}
		}
		// Reached when no created row shows exactly that text.
		throw new AssertionError("no row " + text);
	}

	/** Types into the search field in the action bar. */
	static void searchFor(final ContactsActivity book, final String text) {
		// A fresh MenuBuilder is filled by onCreatePanelMenu to reach the SearchView action view.
		// setQuery(text, false) changes the query without submitting it, and idle() lets the
		// filtered list load.
		MenuBuilder menu = new MenuBuilder(book);
		book.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getActionView() instanceof SearchView) {
				((SearchView) menu.getItem(i).getActionView()).setQuery(text, false);
			}
		}
		idle();
	}

	/**
	 * Takes the next started intent from `from`, so it must follow right after the action that
	 * started the screen; the class check fails at once if another screen was started.
	 */
	private static <T extends Activity> T started(final Activity from, final Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return run(type, intent);
	}

	private static <T extends Activity> T run(final Class<T> type, final Intent intent) {
		// setup() takes the activity through create, start and resume, so its views and menus
		// exist on return.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Hands the screen's result back to the one that started it. */
	private static void back(final Activity to, final Intent request, final Activity from) {
		// Calls onActivityResult on `to` with `from`'s result code and intent; request must be the
		// intent that `to` started `from` with.
		shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		idle();
	}

	private static CallDetails call(final Intent intent) {
		// Fails unless the intent targets CallControllActivity, then returns its CallDetails
		// extra.
		assertEquals("com.welmedex.android.roamingcaller.CallControllActivity", intent.getComponent().getClassName());
		return (CallDetails) intent.getSerializableExtra("com.welmedex.android.roamingcaller.Conference.CallDetails");
	}

	/** The create screen with Bob as participant; name and recurrence set on the Schedule tab. */
	private static CreateActivity schedule(final String name, final int recurrence, final String... taps) {
		// The starting conference has id -1 and starts one hour (3600000 ms) ahead in the current
		// default zone, so the zone must be set before this is called.
		ScheduledConference conf = new ScheduledConference(-1, "", System.currentTimeMillis() + 3600000,
				TimeZone.getDefault().getID(), 0, 0, false, false, false, true, 30);
		// The source phone equals the signed-in account's phone, which the call assertions expect
		// first.
		conf.setSourcePhone("+15550001");
		ConferenceParticipant bob = new ConferenceParticipant();
		bob.setId("7");
		bob.setName("Bob");
		bob.setPhone(new Phone("+359888123456", "mobile"));
		bob.getPhones().add(bob.getPhone());
		conf.getParticipants().add(bob);
		CreateActivity create = open(conf);
		tab(create, 1);
		type(create, R.id.ScheduledConfDescription, name);
		select(create, R.id.RepetitionSpinner, recurrence);
		for (String t : taps) {
			String[] v = t.split("=");
			// Tap names are resolved to view ids by getIdentifier, so each must match an id name
			// in the app's resources.
			int id = create.getResources().getIdentifier(v[0], "id", create.getPackageName());
			create.findViewById(id).performClick();
			idle();
			// Values with "-" are checked first as dates, with one subtracted from the month:
			// "2035-01-31" becomes updateDate(2035, 0, 31). Values with ":" are times: "02:00"
			// becomes updateTime(2, 0) through substring(0, 2) and substring(3).
			if (v.length > 1 && v[1].contains("-")) {
				String[] d = v[1].split("-");
				DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
				dialog.updateDate(Integer.parseInt(d[0]), Integer.parseInt(d[1]) - 1, Integer.parseInt(d[2]));
				dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
			} else if (v.length > 1 && v[1].contains(":")) {
				TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
				dialog.updateTime(Integer.parseInt(v[1].substring(0, 2)), Integer.parseInt(v[1].substring(3)));
				dialog.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
			} else if (v.length > 1) {
				// Any other value is the index of an item in the list dialog that the tap opened.
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(Integer.parseInt(v[1]));
			}
			// Idling after each tap lets the dialog's choice reach the form before the next tap.
			idle();
		}
		return create;
	}

	/** Opens the create screen with a conference, as Home's new and edit do. */
	private static CreateActivity open(final ScheduledConference conf) {
		// The conference goes in serialized under the extra key the create screen reads, as Home's
		// new and edit do.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateActivity.class)
				.putExtra("com.welmedex.android.roamingcaller.Conference.scheduledConference", conf);
		return run(CreateActivity.class, intent);
	}

	/**
	 * Returns the first conference with exactly that name, and throws AssertionError when none
	 * matches.
	 */
	private static ScheduledConference find(final ArrayList<ScheduledConference> list, final String name) {
		for (ScheduledConference conf : list) {
			if (conf.getName().equals(name)) {
				return conf;
			}
		}
		throw new AssertionError("not listed: " + name);
	}

	/** Adds a participant by hand, on a Bulgarian network. */
	private static void addByHand(final CreateActivity create, final String name, final String email,
			final String number) {
		// The country is set after the add item is pressed and before ParticipantAddActivity is
		// built, so that screen sees "bg"; "888123456" then comes back as "+359888123456". Menu
		// item 1 confirms the add screen.
		menu(STEP, create, ParticipantsFragment.ADD_ID);
		Intent request = shadowOf(create).getNextStartedActivity();
		shadowOf((TelephonyManager) create.getSystemService(Context.TELEPHONY_SERVICE))
				.setNetworkCountryIso("bg");
		ParticipantAddActivity add = run(ParticipantAddActivity.class, request);
		type(add, R.id.ap_name, name);
		type(add, R.id.ap_email, email);
		type(add, R.id.ap_number, number);
		menu(STEP, add, 1);
		back(create, request, add);
	}

	/** Saves and waits for the screen to close. */
	private static void save(final CreateActivity create) throws Exception {
		// Finishing is awaited because the save goes to the server first; RESULT_OK then shows it
		// succeeded.
		menu(STEP, create, ScheduleFragment.SAVE_ID);
		await(STEP, () -> create.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
	}

	/** The conferences the server lists, read as Home reads them. */
	private static ArrayList<ScheduledConference> read() throws Exception {
		// The list collects the listener's result, since the anonymous class can only capture
		// effectively final locals.
		final List<ArrayList<ScheduledConference>> got = new ArrayList<ArrayList<ScheduledConference>>();
		new ReadSchedules(new ReadSchedules.ReadSchedulesListener() {
			public void onResult(final ArrayList<ScheduledConference> result) {
				got.add(result);
			}

			public void handleError(final String errMsg) {
				// A server error fails the calling case with the server's message.
				throw new AssertionError(errMsg);
			}
		}, prefs()).execute();
		// Polls until the listener has delivered; the first delivered list is returned.
		await(STEP, () -> !got.isEmpty());
		return got.get(0);
	}

	private static void select(final Activity activity, final int id, final int position) {
		((Spinner) activity.findViewById(id)).setSelection(position);
		idle();
	}

	private static void idle() {
		// Advances the main looper by STEP, as every wait in this class does.
		Screens.idle(STEP);
	}

	private static void tab(final SherlockFragmentActivity activity, final int index) {
		// Selecting the navigation item switches the shown fragment; idle() lets that switch
		// complete.
		activity.getSupportActionBar().setSelectedNavigationItem(index);
		idle();
	}
}
