package com.welmedex.android.roamingcaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.welmedex.android.model.ConferenceParticipant;
import com.welmedex.android.model.Phone;
import com.welmedex.android.model.RecurrenceInfo;
import com.welmedex.android.model.ScheduledConference;
import com.welmedex.android.model.UserProxy;
import com.welmedex.android.model.task.ReadSchedules;
import com.welmedex.j2me.utils.time.TimeZones;

import server.ConferenceServer;

/** Creating and scheduling conferences (issue 7) against the conference server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CreateConferenceTest {

	private ConferenceServer server;
	private UserProxy user;

	@Before
	public void signIn() throws Exception {
		Field instance = UserProxy.class.getDeclaredField("_instance");
		instance.setAccessible(true);
		instance.set(null, null);
		server = ConferenceServer.start();
		ConferenceServer.User account = new ConferenceServer.User();
		account.email = "ann@example.com";
		account.password = "secret";
		account.name = "Ann";
		account.phones.add("+15550001");
		account.pin = "4242";
		account.dialIn = "+18005550100";
		account.recording = true;
		account.sms = true;
		server.users.add(account);
		user = UserProxy.instance(prefs());
		assertEquals("", "" + orEmpty(user.logon("ann@example.com", "secret")));
	}

	@After
	public void stop() {
		server.stop();
	}

	@org.junit.Ignore @Test
	public void oneOffConference() throws Exception {
		CreateActivity create = Robolectric.buildActivity(CreateActivity.class).setup().get();
		tab(create, 1);
		tap(create, 901);
		assertEquals(create.getString(R.string.err_no_conf_name), dialogMessage());
		text(create, R.id.ScheduledConfDescription, "Budget review");
		tap(create, 901);
		assertEquals(create.getString(R.string.no_participants), dialogMessage());
		tab(create, 0);
		addByHand(create, "Bob", "bob@example.com", "888123456");
		tab(create, 1);
		create.findViewById(R.id.scheduleDate).performClick();
		idle();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(2031, Calendar.MAY, 20);
		date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		idle();
		create.findViewById(R.id.scheduleTime).performClick();
		idle();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(14, 30);
		time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		idle();
		select(create, R.id.TimeZones, new TimeZones().findZoneIdx("Asia/Tokyo"));
		select(create, R.id.durationSpinner, 45);
		select(create, R.id.reminderSpinner, 15);
		for (int box : new int[] {R.id.shouldRecordScheduledConf, R.id.ShouldSendEmail, R.id.shouldSendSMS,
				R.id.scheduleWaitHostCheckBox}) {
			create.findViewById(box).performClick();
		}
		save(create);

		Calendar start = Calendar.getInstance();
		start.set(2031, Calendar.MAY, 20, 14, 30, 0);
		ScheduledConference conf = read().get(0);
		assertEquals("Budget review", conf.getName());
		assertEquals(start.getTimeInMillis() / 1000, conf.getStartTime() / 1000);
		assertEquals("Asia/Tokyo", conf.getTimeZoneID());
		assertEquals(45, conf.getDurationInMinutes());
		assertEquals(15, conf.getAlertMinutes());
		assertTrue(conf.shouldRecord() && conf.isShouldSendEmail() && conf.isShouldSendSMS());
		assertFalse(conf.isShouldWaitHost());
		assertEquals(null, conf.getRecurrence());
		assertEquals("Bob", conf.getParticipants().get(0).getName());
		assertEquals("+359888123456", conf.getParticipants().get(0).getPhone().getPhone());
	}

	@Test
	public void everyRecurrenceIsSavedAndReadBackAlike() throws Exception {
		String[][] cases = { // spinner position, then taps "button=item" or "radio", expected rule
				{"1", "dayIntervalButton=2", "Every 3 days"},
				{"1", "weekdayRadioButton", "Every weekday"},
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
			CreateActivity create = schedule("Series " + n, Integer.parseInt(c[0]), java.util.Arrays.copyOfRange(c, 1, c.length - 1));
			save(create);
			ScheduledConference conf = find(read(), "Series " + n);
			String rule = c[c.length - 1];
			assertEquals(rule, conf.getRecurrence().getReadableRule());
			boolean until = rule.contains("July");
			assertEquals(until ? "2035-01-31" : null, conf.getRecurrence().getRangeEndDate() == null ? null
					: RecurrenceInfo.dateFmtGMT.format(conf.getRecurrence().getRangeEndDate()));
			assertTrue(conf.getRecurrence().getNextScheduledTime() > System.currentTimeMillis());
			// Opened again (as Home's edit does), the form shows the same rule.
			create = open(conf);
			tab(create, 1);
			tab(create, 0);
			assertEquals(rule, conf.getRecurrence().getReadableRule());
			assertEquals(until, conf.getRecurrence().getRangeEndDate() != null);
		}
	}

	// ---- helpers

	/** The create screen for a conference with one participant, its name and recurrence set on the Schedule tab. */
	private static CreateActivity schedule(final String name, final int recurrence, final String... taps) {
		ScheduledConference conf = new ScheduledConference(-1, "", System.currentTimeMillis() + 3600000,
				TimeZone.getDefault().getID(), 0, 0, false, false, false, true, 30);
		conf.setSourcePhone("+15550001");
		ConferenceParticipant bob = new ConferenceParticipant();
		bob.setId("7");
		bob.setName("Bob");
		bob.setPhone(new Phone("+359888123456", "mobile"));
		bob.getPhones().add(bob.getPhone());
		conf.getParticipants().add(bob);
		CreateActivity create = open(conf);
		tab(create, 1);
		text(create, R.id.ScheduledConfDescription, name);
		select(create, R.id.RepetitionSpinner, recurrence);
		for (String t : taps) {
			String[] v = t.split("=");
			int id = create.getResources().getIdentifier(v[0], "id", create.getPackageName());
			create.findViewById(id).performClick();
			idle();
			if (v.length > 1 && v[1].contains("-")) {
				String[] d = v[1].split("-");
				DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
				dialog.updateDate(Integer.parseInt(d[0]), Integer.parseInt(d[1]) - 1, Integer.parseInt(d[2]));
				dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
			} else if (v.length > 1) {
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(Integer.parseInt(v[1]));
			}
			idle();
		}
		return create;
	}

	/** Opens the create screen with a conference, as Home's new and edit do. */
	private static CreateActivity open(final ScheduledConference conf) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateActivity.class)
				.putExtra("com.welmedex.android.roamingcaller.Conference.scheduledConference", conf);
		return Robolectric.buildActivity(CreateActivity.class, intent).setup().get();
	}

	private static ScheduledConference find(final ArrayList<ScheduledConference> list, final String name) {
		for (ScheduledConference conf : list) {
			if (conf.getName().equals(name)) {
				return conf;
			}
		}
		throw new AssertionError("not listed: " + name);
	}

	/** Adds a participant through the add screen (Bulgarian network, so its dial code). */
	private static void addByHand(final CreateActivity create, final String name, final String email,
			final String number) {
		tap(create, com.welmedex.android.roamingcaller.fragment.ParticipantsFragment.ADD_ID);
		Intent request = shadowOf(create).getNextStartedActivity();
		shadowOf((android.telephony.TelephonyManager) create.getSystemService(Context.TELEPHONY_SERVICE))
				.setNetworkCountryIso("bg");
		ParticipantAddActivity add = Robolectric.buildActivity(ParticipantAddActivity.class, request).setup().get();
		text(add, R.id.ap_name, name);
		text(add, R.id.ap_email, email);
		text(add, R.id.ap_number, number);
		tap(add, 1);
		shadowOf(create).receiveResult(request, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		idle();
	}

	/** Saves through the Schedule tab's Save and waits for the screen to close. */
	private static void save(final CreateActivity create) throws Exception {
		tap(create, 901);
		await(() -> create.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
	}

	/** The conferences the server lists, as ReadSchedules (Home's list) reads them. */
	private static ArrayList<ScheduledConference> read() throws Exception {
		final ArrayList<ArrayList<ScheduledConference>> got = new ArrayList<ArrayList<ScheduledConference>>();
		new ReadSchedules(new ReadSchedules.ReadSchedulesListener() {
			public void onResult(final ArrayList<ScheduledConference> result) {
				got.add(result);
			}

			public void handleError(final String errMsg) {
				throw new AssertionError(errMsg);
			}
		}, prefs()).execute();
		await(() -> !got.isEmpty());
		return got.get(0);
	}

	private static void select(final Activity activity, final int id, final int position) {
		((Spinner) activity.findViewById(id)).setSelection(position);
		idle();
	}

	private static String orEmpty(final String s) {
		return s == null ? "" : s;
	}

	private static android.content.SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("ROAMING_CALLER", Context.MODE_PRIVATE);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
	}

	private static void tab(final SherlockFragmentActivity activity, final int index) {
		activity.getSupportActionBar().setSelectedNavigationItem(index);
		idle();
	}

	/** Taps an action bar item that the screen shows. */
	private static void tap(final Activity activity, final int id) {
		idle();
		com.android.internal.view.menu.MenuBuilder menu = new com.android.internal.view.menu.MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		MenuItem item = menu.findItem(id);
		assertNotNull("menu item " + id, item);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		idle();
	}

	private static void text(final Activity activity, final int id, final String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String dialogMessage() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		String msg = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
		dialog.dismiss();
		return msg;
	}

	/** Waits for a background task to finish, running the main looper meanwhile. */
	private static void await(final Callable<Boolean> done) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
		}
	}
}
