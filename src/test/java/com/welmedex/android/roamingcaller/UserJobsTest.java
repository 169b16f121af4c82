/*
 * Runs the account and home-screen jobs end to end against a ConferenceServer that is started
 * fresh before each test and stopped after it. Each test builds activities with Robolectric, types
 * into their fields, and clicks buttons, menu items or QuickAction entries. It then waits, through
 * Screens.await, for the result that background work posts back, and checks the dialog text, the
 * shared preferences and the user records the server holds. The helpers at the end add accounts
 * straight into the server, sign in through UserProxy, and schedule conferences through
 * SaveSchedule. They also wait for the next real alert dialog, and turnedWhile holds the server's
 * monitor so a screen can be recreated before its request completes.
 */
package com.welmedex.android.roamingcaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.welmedex.android.roamingcaller.Screens.await;
import static com.welmedex.android.roamingcaller.Screens.idle;
import static com.welmedex.android.roamingcaller.Screens.menu;
import static com.welmedex.android.roamingcaller.Screens.message;
import static com.welmedex.android.roamingcaller.Screens.prefs;
import static com.welmedex.android.roamingcaller.Screens.press;
import static com.welmedex.android.roamingcaller.Screens.quick;
import static com.welmedex.android.roamingcaller.Screens.runPushService;
import static com.welmedex.android.roamingcaller.Screens.startSignedOut;
import static com.welmedex.android.roamingcaller.Screens.type;

import java.util.Arrays;
import java.util.TimeZone;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.android.gcm.GCMRegistrar;
import com.welmedex.android.model.ConferenceParticipant;
import com.welmedex.android.model.ParamConstants;
import com.welmedex.android.model.Phone;
import com.welmedex.android.model.RecurrenceInfo;
import com.welmedex.android.model.RecurrenceInfoDaily;
import com.welmedex.android.model.ScheduledConference;
import com.welmedex.android.model.task.SaveSchedule;

import com.welmedex.android.model.UserProxy;

import server.ConferenceServer;
import server.ConferenceServer.User;

/** The jobs of sign in, sign up, the home list, sign out, profile and settings, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class UserJobsTest {

	private ConferenceServer server;

	@Before
	public void start() throws Exception {
		// Clearing the static UserProxy first keeps a sign-in from an earlier test in the same JVM
		// from leaking into this one.
		server = startSignedOut();
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void signInOpensHomeOrShowsTheError() {
		// The helper derives a name from the email; overwriting it with a non-ASCII name
		// containing an apostrophe checks that the "Name" preference stores it unchanged.
		account("ann@example.com", "secret", "+15550001", "+15550002").name = "\u017deljka O'Neill";
		PanatonActivity welcome = Robolectric.setupActivity(PanatonActivity.class);
		// Robolectric only records the intent the click starts, so the test builds the next
		// activity from that intent itself.
		welcome.findViewById(R.id.wBtnSignin).performClick();
		Intent next = shadowOf(welcome).getNextStartedActivity();
		SigninActivity signin = Robolectric.buildActivity(SigninActivity.class, next).setup().get();

		type(signin, R.id.LoginEmail, "ann@example.com");
		type(signin, R.id.LoginPassword, "wrong");
		assertEquals("Wrong email or password.", dialogOf(signin.findViewById(R.id.BtnSignIn)));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		type(signin, R.id.LoginPassword, "secret");
		// The confirmation names the account's first phone, the one added first by account.
		assertTrue(dialogOf(signin.findViewById(R.id.BtnSignIn)).contains("The system will use +15550001,"));
		press(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(HomeActivity.class.getName(), shadowOf(signin).getNextStartedActivity().getComponent().getClassName());
		assertEquals("\u017deljka O'Neill", prefs().getString("Name", null));

		signin.findViewById(R.id.LinkForgot).performClick();
		Intent forgot = shadowOf(signin).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, forgot.getAction());
		assertTrue(forgot.getDataString().endsWith("/forgotpass.jsp"));

		ActivityController<SigninActivity> turned = Robolectric.buildActivity(SigninActivity.class).setup();
		type(turned.get(), R.id.LoginEmail, "ann@example.com");
		type(turned.get(), R.id.LoginPassword, "secret");
		// turned.get() returns the recreated instance after recreate. The dialog and the finishing
		// check therefore apply to the screen that exists once the answer arrives, not to the one
		// that sent the request.
		assertTrue(turnedWhile(turned, R.id.BtnSignIn).contains("The system will use"));
		press(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(turned.get().isFinishing()); // for Home
	}

	@Test
	public void signUpChecksItsFieldsAndCreatesTheAccount() {
		PanatonActivity welcome = Robolectric.setupActivity(PanatonActivity.class);
		welcome.findViewById(R.id.wBtnSignup).performClick();
		SignupActivity signup = Robolectric.buildActivity(SignupActivity.class,
				shadowOf(welcome).getNextStartedActivity()).setup().get();
		// Each row is email, password, verify, phone and the expected error's string id written as
		// text (parsed below), or null for success. Each row fixes one more field than the row
		// before, so the table also fixes the order in which the screen reports its errors.
		String[][] checks = {{"", "", "", "", R.string.err_no_email + ""},
				{"bob@", "", "", "", R.string.err_not_valid_email + ""},
				{"bob@example.com", "", "", "", R.string.err_no_password + ""},
				{"bob@example.com", "pw", "", "", R.string.err_no_password_verification + ""},
				{"bob@example.com", "pw", "px", "", R.string.err_pass_not_match + ""},
				{"bob@example.com", "pw", "pw", "", R.string.err_no_primary_phone + ""},
				{"bob@example.com", "pw", "pw", "7700900123", null}};
		// The label uses a non-breaking space. With this country selected, the ten digits typed in
		// the last row come back from the server prefixed with +44. The loop keeps the last
		// matching entry.
		Spinner countries = (Spinner) signup.findViewById(R.id.SignupCC);
		for (int i = 0; i < countries.getCount(); i++) {
			if (countries.getItemAtPosition(i).toString().startsWith("United\u00a0Kingdom ")) {
				countries.setSelection(i);
			}
		}
		// The name is set once, outside the table, because no row checks it.
		type(signup, R.id.SignupName, "Bob");
		for (String[] check : checks) {
			type(signup, R.id.SignupEmail, check[0]);
			type(signup, R.id.SignupPass, check[1]);
			type(signup, R.id.SignupVerify, check[2]);
			type(signup, R.id.SignupNumber, check[3]);
			assertEquals(check[4] == null ? "You've successfully registered your account!"
					: signup.getString(Integer.parseInt(check[4])), dialogOf(signup.findViewById(R.id.BtnSignup)));
		}
		press(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(HomeActivity.class.getName(), shadowOf(signup).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Bob", server.userByPhone("+447700900123").name);
		assertEquals("+447700900123", prefs().getString("OwnNumber", null));

		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		ActivityController<SignupActivity> turned = Robolectric.buildActivity(SignupActivity.class).setup();
		// Building a second sign-up screen shows no dialog, so the latest dialog is still the
		// success dialog from before.
		assertSame(done, ShadowAlertDialog.getLatestAlertDialog()); // opened again, no earlier result
		type(turned.get(), R.id.SignupEmail, "cy@example.com");
		type(turned.get(), R.id.SignupPass, "pw");
		type(turned.get(), R.id.SignupVerify, "pw");
		type(turned.get(), R.id.SignupNumber, "7700900124");
		assertEquals("You've successfully registered your account!", turnedWhile(turned, R.id.BtnSignup));
		press(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(turned.get().isFinishing()); // for Home
	}

	@Test
	public void homeListsEditsAndDeletesTheConferences() throws Exception {
		signedIn();
		// Rounds to whole hours, adds 50, floors to a multiple of 24 and adds 10, giving 10:00 UTC
		// at least a day ahead. For example, 100 hours plus 50 is 150, which floors to 144; 144
		// plus 10 gives 154 hours. Both conferences then fall in the future on the same UTC date.
		long start = (System.currentTimeMillis() / HOUR + 50) / 24 * 24 * HOUR + 10 * HOUR;
		save("Budget", start + HOUR, null);
		// A daily series starting at the same instant, so its first occurrence sorts before the
		// one-off meeting an hour later.
		save("Standup", start, new RecurrenceInfoDaily("d", 1, start, null, 0, -1));
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// rows reports -1 until an adapter is set, so this waits through the first load rather
		// than matching an empty list.
		await(() -> rows(home) == 2);
		assertEquals(start, row(home, 0).getRecurrence().getNextScheduledTime());
		ListView list = home.getListView();
		shadowOf(list).populateItems();
		// Row 1 shares row 0's date. Passing row 0's view as convertView checks that a reused view
		// hides the date header it showed before.
		View first = home.getListAdapter().getView(0, null, list); // drawn again, then reused for the same date
		assertEquals(View.VISIBLE, first.findViewById(R.id.confDateTitle).getVisibility());
		assertEquals(View.GONE, home.getListAdapter().getView(1, first, list).findViewById(R.id.confDateTitle).getVisibility());
		ScheduledConference budget = row(home, 1);
		ConferenceParticipant carl = budget.getParticipants().get(0);
		// The conference has made a round trip through the server, and these are the values save
		// passed in.
		assertEquals("Budget UTC 10 45 true +15550001 Carl +15550009", budget.getName() + " " + budget.getTimeZoneID() + " "
				+ budget.getAlertMinutes() + " " + budget.getDurationInMinutes() + " " + budget.isShouldWaitHost() + " "
				+ budget.getSourcePhone() + " " + carl.getName() + " " + carl.getPhone().getPhone());
		assertEquals(1, budget.getParticipants().size());

		quick(home.getListView(), 1, "Edit");
		Intent edit = shadowOf(home).getNextStartedActivity();
		assertEquals(CreateActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("Budget", conference(edit).getName());
		// A recurring row asks first. The negative button edits one occurrence, whose exception
		// date is the occurrence's time; the positive button edits the whole series, marked by -1.
		quick(home.getListView(), 0, "Edit");
		assertEquals(home.getString(R.string.edit), message());
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(start, conference(shadowOf(home).getNextStartedActivity()).getExceptionDate());
		quick(home.getListView(), 0, "Edit"); // that form left unsaved, the series
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(-1, conference(shadowOf(home).getNextStartedActivity()).getExceptionDate());

		// The negative button deletes only this occurrence. The series stays in the list, moved
		// one day on, and now sorts after the one-off meeting.
		quick(home.getListView(), 0, "Delete");
		press(AlertDialog.BUTTON_NEGATIVE);
		await(() -> rows(home) == 2 && row(home, 0).getName().equals("Budget"));
		assertEquals(home.getString(R.string.scheduled_deleted), ShadowToast.getTextOfLatestToast());
		assertEquals(start + 24 * HOUR, row(home, 1).getRecurrence().getNextScheduledTime());
		// The one-off row has no confirmation dialog, so the delete goes straight to the server.
		quick(home.getListView(), 0, "Delete");
		await(() -> rows(home) == 1);

		// Saved behind the screen's back, so the list only shows it after the Refresh menu item
		// reloads it.
		save("Review", start + 2 * HOUR, null);
		menu(home, "Refresh");
		await(() -> rows(home) == 2);
		// Row 1 is the series, whose next occurrence is a day later. The positive button deletes
		// the whole series, leaving only the meeting saved last.
		quick(home.getListView(), 1, "Delete");
		press(AlertDialog.BUTTON_POSITIVE);
		await(() -> rows(home) == 1 && row(home, 0).getName().equals("Review"));

		// Turned while deleting, then while loading, the screen shown gets the list.
		ActivityController<HomeActivity> turned = Robolectric.buildActivity(HomeActivity.class).setup();
		await(() -> rows(turned.get()) == 1);
		// While this thread holds the server's monitor, any server code synchronized on it waits.
		// The request started by the delete cannot be answered until the activity has been
		// recreated.
		synchronized (server) {
			quick(turned.get().getListView(), 0, "Delete");
			turned.recreate();
		}
		await(() -> rows(turned.get()) == 0);
		save("Retro", start, null);
		// The same hold for a reload: the refreshed list must reach the recreated screen.
		synchronized (server) {
			menu(turned.get(), "Refresh");
			turned.recreate();
		}
		await(() -> rows(turned.get()) == 1);
	}

	@Test
	public void signOutAsksClearsTheAccountAndDropsThePushId() throws Exception {
		signedIn();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The first run delivers the registration intent, whose id the server then records for the
		// signed-in number.
		runPushService();
		await(() -> server.push.registrationId("+15550001") != null);
		// Empty files under these names let the check below show that signing out deletes them.
		home.openFileOutput("PlaxoContacts", 0).close();
		home.openFileOutput("SForceLeads", 0).close();

		menu(home, "Sign out");
		assertEquals(home.getString(R.string.sign_out_confirm), message());
		press(AlertDialog.BUTTON_POSITIVE);
		Intent welcome = shadowOf(home).getNextStartedActivity();
		assertEquals(PanatonActivity.class.getName(), welcome.getComponent().getClassName());
		assertTrue(home.isFinishing());
		// The password is gone as soon as the dialog is confirmed. The rest of the preferences are
		// cleared only by the later wait.
		assertNull(prefs().getString("Password", null));
		assertFalse(home.getFileStreamPath("PlaxoContacts").exists() || home.getFileStreamPath("SForceLeads").exists());
		// The unregistration intent started by signing out reaches the server only when the push
		// service runs again.
		runPushService();
		await(() -> server.push.registrationId("+15550001") == null && prefs().getAll().isEmpty());
		assertNotNull(Robolectric.buildActivity(PanatonActivity.class, welcome).setup().get().findViewById(R.id.wBtnSignin));
	}

	@Test
	public void homeRegistersForPushAndTheServerKeepsTheId() {
		signedIn();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		runPushService();
		await(() -> server.push.registrationId("+15550001") != null);
		assertEquals(GCMRegistrar.getRegistrationId(home), server.push.registrationId("+15550001"));
		// The first home screen alone leaves this flag unset. Building a second home screen is
		// what the wait below needs before the flag is set.
		assertFalse(GCMRegistrar.isRegisteredOnServer(home));
		Robolectric.buildActivity(HomeActivity.class).setup();
		await(() -> GCMRegistrar.isRegisteredOnServer(home));
	}

	@Test
	public void profileSavesTheAccountAndThePhones() {
		User ann = signedIn();
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		type(profile, R.id.pa_email, "ann@work.example");
		type(profile, R.id.pa_name, "Ann Lee");
		type(profile, R.id.pa_new_pass, "n3w");
		type(profile, R.id.pa_verify_pass, "n3x");
		// Save is a menu item, not a view, so the Runnable form of dialogOf wraps the menu
		// selection.
		assertEquals(profile.getString(R.string.err_pass_not_match), dialogOf(() -> menu(profile, "Save")));
		type(profile, R.id.pa_verify_pass, "n3w");
		menu(profile, "Save");
		await(() -> "n3w".equals(prefs().getString("Password", null)));
		// The server's user record is updated in place, so its fields are read directly.
		assertEquals("ann@work.example Ann Lee n3w", ann.email + " " + ann.name + " " + ann.password);

		// Page 1 of the navigation is the phones page. idle runs what the switch posted before its
		// views are looked up.
		profile.getSupportActionBar().setSelectedNavigationItem(1);
		idle();
		ViewGroup phones = (ViewGroup) profile.findViewById(R.id.pp_phones_box);
		profile.findViewById(R.id.pp_add_phone_btn).performClick();
		((EditText) ((ViewGroup) ((ViewGroup) phones.getChildAt(2)).getChildAt(0)).getChildAt(0)).setText("+1 555 0003");
		((ViewGroup) phones.getChildAt(0)).getChildAt(1).performClick();
		((Spinner) profile.findViewById(R.id.pp_primary_phone)).setSelection(1);
		// The added row's text has spaces. The server stores it as a normalized number, and the
		// first phone, removed above, no longer appears.
		menu(profile, "Save");
		await(() -> ann.phones.equals(Arrays.asList("+15550002", "+15550003")));
		assertEquals("+15550002", prefs().getString("OwnNumber", null));

		// The number as typed becomes the primary one, by which the server then knows the caller.
		ProfileActivity again = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		again.getSupportActionBar().setSelectedNavigationItem(1);
		idle();
		((Spinner) again.findViewById(R.id.pp_primary_phone)).setSelection(1);
		menu(again, "Save");
		await(() -> "+1 555 0003".equals(prefs().getString("OwnNumber", null)));
		// Zero rather than -1 means the list loaded for the number now stored as OwnNumber, spaces
		// included.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		await(() -> rows(home) == 0);

		ActivityController<ProfileActivity> turned = Robolectric.buildActivity(ProfileActivity.class).setup();
		type(turned.get(), R.id.pa_name, "Ann Smith"); // and the screen turned
		turned.recreate();
		// After recreation only one page's view sits in the content view, not a second copy
		// stacked on the first.
		assertEquals(1, ((ViewGroup) turned.get().findViewById(android.R.id.content)).getChildCount()); // one page shown
		menu(turned.get(), "Save");
		await(() -> "Ann Smith".equals(ann.name));
	}

	@Test
	public void settingsAboutAndHelpOpenAndTheSettingsAreTheDefaultsOfANewConference() {
		signedIn();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		menu(home, "Conference settings");
		ListView settings = Robolectric.buildActivity(PreferenceActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get().getListView();
		shadowOf(settings).populateItems();
		shadowOf(settings).clickFirstItemContainingText("Invite by email");
		shadowOf(settings).clickFirstItemContainingText("Participants wait for the host");
		shadowOf(settings).clickFirstItemContainingText(home.getString(R.string.pr_record_title));
		// The settings item starts this activity, and the intent is read from the application's
		// shadow.
		assertEquals(RecordNameActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedActivity().getComponent().getClassName());

		menu(home, "About");
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(home).getNextStartedActivity())
				.setup().get();
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
		menu(home, "Help");
		assertEquals(Intent.ACTION_VIEW, shadowOf(home).getNextStartedActivity().getAction());

		// A device zone of the app's zone table, which the Schedule tab would otherwise change for every later test.
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Dublin"));
		try {
			menu(home, "Create");
			CreateActivity create = Robolectric.buildActivity(CreateActivity.class,
					shadowOf(home).getNextStartedActivity()).setup().get();
			// Page 1 is the Schedule tab. Its two checkboxes reflect the two settings clicked
			// earlier.
			create.getSupportActionBar().setSelectedNavigationItem(1);
			idle();
			assertTrue(((CheckBox) create.findViewById(R.id.ShouldSendEmail)).isChecked());
			assertFalse(((CheckBox) create.findViewById(R.id.scheduleWaitHostCheckBox)).isChecked());
		} finally {
			// Restored in finally so that a failed assertion still leaves the original zone for
			// later tests.
			TimeZone.setDefault(zone);
		}
	}

	// ------------------------------------------------------------------ helpers

	private static final long HOUR = 3600000L;

	/** Signs in as Ann, whose phones are +15550001 and +15550002. */
	private User signedIn() {
		// The account is added to the server before logon so that the server can find it.
		User ann = account("ann@example.com", "secret", "+15550001", "+15550002");
		assertEquals("", UserProxy.instance(prefs()).logon(ann.email, ann.password));
		return ann;
	}

	/** Schedules a conference of Ann's with Carl through SaveSchedule, as CreateActivity does. */
	private static void save(final String name, final long start, final RecurrenceInfo recurrence) throws Exception {
		// Besides the name and start, the home test reads back the UTC zone, 10 alert minutes, 45
		// minutes of duration, the wait-for-host flag and the source phone.
		ScheduledConference conf = new ScheduledConference(-1, name, start, "UTC", 10, 0, false, true, false, true, 45);
		conf.setSourcePhone("+15550001");
		ConferenceParticipant carl = new ConferenceParticipant();
		carl.setName("Carl");
		carl.setPhone(new Phone("+15550009", "mobile"));
		conf.getParticipants().add(carl);
		conf.setRecurrence(recurrence);
		// get() blocks until the task finishes, so the conference is on the server before the
		// caller continues. A false result fails the test.
		assertTrue(new SaveSchedule(null, prefs(), "%s %s %s %s").execute(conf).get());
	}

	private static int rows(final HomeActivity home) {
		// -1 before any adapter is set, so a wait for 0 rows cannot pass before the first load.
		return home.getListAdapter() == null ? -1 : home.getListAdapter().getCount();
	}

	private static ScheduledConference row(final HomeActivity home, final int position) {
		return (ScheduledConference) home.getListAdapter().getItem(position);
	}

	private static ScheduledConference conference(final Intent intent) {
		return (ScheduledConference) intent.getSerializableExtra(ParamConstants.SCHEDULED_CONFERENCE_PARAM);
	}

	private User account(final String email, final String password, final String... phones) {
		User user = new User();
		user.email = email;
		user.password = password;
		// The first character is upper-cased and the rest of the local part is kept, so an address
		// whose local part is "ann" becomes "Ann".
		user.name = email.substring(0, 1).toUpperCase() + email.substring(1, email.indexOf('@'));
		user.pin = server.newPin();
		user.dialIn = "18005550100";
		// The end time is one day ahead of now.
		user.endTime = System.currentTimeMillis() + 86400000L;
		for (String phone : phones) {
			user.phones.add(phone);
		}
		server.users.add(user);
		return user;
	}

	/** Clicks the button and turns the screen before the server answers; returns the new alert dialog's message. */
	private String turnedWhile(final ActivityController<?> screen, final int button) {
		// The click and the recreate both happen while the server's monitor is held. The answer,
		// and so the dialog, can only arrive once the screen has been rebuilt.
		return dialogOf(() -> {
			synchronized (server) {
				screen.get().findViewById(button).performClick();
				screen.recreate();
			}
		});
	}

	/** Clicks the view, waits for a new alert dialog and returns its message. */
	private static String dialogOf(final View view) {
		return dialogOf(view::performClick);
	}

	/** Does the action, waits for a new alert dialog and returns its message. */
	private static String dialogOf(final Runnable action) {
		// The dialog is captured before the action, so the wait notices a new dialog by identity
		// even when its text is the same as before.
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		action.run();
		// A progress dialog shown while the request runs is skipped, so the wait continues until
		// the result dialog appears. If none appears, await fails after 15 s.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return message();
	}
}
